package io.github.centrifugal.centrifuge;

/** Stand-in for centrifuge-java's Options (not served): the app sets none. */
public class Options {
}
