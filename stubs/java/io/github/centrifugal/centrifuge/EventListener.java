package io.github.centrifugal.centrifuge;

/** Stand-in for centrifuge-java's EventListener (not served): connection events of a Client. */
public abstract class EventListener {

    /**
     * The library has more connection callbacks; only these two exist here.
     */
    public void onConnect(Client client, ConnectEvent event) {
    }

    public void onDisconnect(Client client, DisconnectEvent event) {
    }
}
