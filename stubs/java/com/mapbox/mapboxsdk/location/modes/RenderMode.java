package com.mapbox.mapboxsdk.location.modes;

/** Stand-in for the Mapbox maps SDK's RenderMode constants. */
public final class RenderMode {
    public static final int NORMAL = 18;

    private RenderMode() {
    }
}
