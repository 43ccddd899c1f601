package io.github.centrifugal.centrifuge;

/** Stand-in for centrifuge-java's Subscription (not served): one channel of a Client. */
public class Subscription {

    final String channel;
    final SubscriptionEventListener listener;
    private final Client client;

    Subscription(Client client, String channel, SubscriptionEventListener listener) {
        this.client = client;
        this.channel = channel;
        this.listener = listener;
    }

    public void subscribe() {
        client.subscribe(this);
    }
}
