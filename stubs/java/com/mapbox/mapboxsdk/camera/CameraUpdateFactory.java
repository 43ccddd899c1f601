package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/** Stand-in for the Mapbox maps SDK's CameraUpdateFactory (no renderer: bounds move to their centre, zoom kept). */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        return map -> new CameraPosition(bounds.getCenter(), map.getCameraPosition().zoom, 0, 0);
    }
}
