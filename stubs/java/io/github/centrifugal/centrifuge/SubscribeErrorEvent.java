package io.github.centrifugal.centrifuge;

/** Stand-in for centrifuge-java's SubscribeErrorEvent (not served). */
public class SubscribeErrorEvent {

    private final String message;

    SubscribeErrorEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
