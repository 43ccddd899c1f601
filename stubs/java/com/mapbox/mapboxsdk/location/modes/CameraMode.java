package com.mapbox.mapboxsdk.location.modes;

/** Stand-in for the Mapbox maps SDK's CameraMode constants. */
public final class CameraMode {
    public static final int TRACKING = 24;

    private CameraMode() {
    }
}
