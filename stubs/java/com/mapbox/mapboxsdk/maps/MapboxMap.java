package com.mapbox.mapboxsdk.maps;

import android.os.Handler;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Mapbox maps SDK's MapboxMap: keeps its style, camera position and location
 * component; a style set by URI loads at once and calls back on the main thread.
 */
public final class MapboxMap {

    private final Handler handler;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();
    private Style style;
    private Style loading;
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();

    MapboxMap(Handler handler) {
        this.handler = handler;
    }

    public void setStyle(String styleUri, Style.OnStyleLoaded callback) {
        Style next = new Style(styleUri);
        style = null;
        loading = next;
        // Nothing is fetched, so the style counts as loaded on the next main-thread turn.
        handler.post(() -> {
            if (loading != next)
                return;
            style = next;
            callback.onStyleLoaded(next);
            List<Style.OnStyleLoaded> awaiting = new ArrayList<>(awaitingStyle);
            awaitingStyle.clear();
            for (Style.OnStyleLoaded waiting : awaiting)
                waiting.onStyleLoaded(next);
        });
    }

    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null)
            callback.onStyleLoaded(style);
        else
            awaitingStyle.add(callback);
    }

    /** The loaded style, or null while none is. */
    public Style getStyle() {
        return style;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /**
     * The duration is ignored and the camera jumps at once, where the SDK animates the move.
     */
    public void easeCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getCameraPosition(this);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getCameraPosition(this);
    }
}
