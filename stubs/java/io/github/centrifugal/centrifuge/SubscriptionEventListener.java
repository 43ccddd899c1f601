package io.github.centrifugal.centrifuge;

/** Stand-in for centrifuge-java's SubscriptionEventListener (not served): events of a Subscription. */
public abstract class SubscriptionEventListener {

    /**
     * The library has more subscription callbacks; only these three exist here.
     */
    public void onSubscribeSuccess(Subscription sub, SubscribeSuccessEvent event) {
    }

    public void onSubscribeError(Subscription sub, SubscribeErrorEvent event) {
    }

    public void onPublish(Subscription sub, PublishEvent event) {
    }
}
