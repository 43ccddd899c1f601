package io.github.centrifugal.centrifuge;

/** Stand-in for centrifuge-java's DisconnectEvent (not served). */
public class DisconnectEvent {

    private final String reason;

    DisconnectEvent(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
