package io.github.centrifugal.centrifuge;

/** Stand-in for centrifuge-java's SubscribeSuccessEvent (not served). */
public class SubscribeSuccessEvent {
}
