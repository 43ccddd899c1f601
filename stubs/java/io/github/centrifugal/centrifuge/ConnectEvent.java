package io.github.centrifugal.centrifuge;

/** Stand-in for centrifuge-java's ConnectEvent (not served). */
public class ConnectEvent {
}
