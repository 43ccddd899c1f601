package com.mapbox.mapboxsdk.style.layers;

/** Stand-in for the Mapbox maps SDK's Property constants. */
public final class Property {
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";

    private Property() {
    }
}
