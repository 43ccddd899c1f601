package com.mapbox.navigation.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.navigation.ui.map.NavigationMapboxMap;

/**
 * Stand-in for the Mapbox navigation UI's NavigationView (a renderer and guidance engine): an empty
 * view that reports ready on the main thread after initialize, then follows the route it is given
 * until stopped. Lifecycle calls do nothing.
 */
public class NavigationView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NavigationMapboxMap navigationMap;
    private DirectionsRoute route;

    public NavigationView(Context context) {
        super(context);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void initialize(OnNavigationReadyCallback callback, CameraPosition initialPosition) {
        handler.post(() -> {
            navigationMap = new NavigationMapboxMap();
            callback.onNavigationReady(route != null);
        });
    }

    public NavigationMapboxMap retrieveNavigationMapboxMap() {
        return navigationMap;
    }

    public void startNavigation(NavigationViewOptions options) {
        route = options.directionsRoute();
        if (options.navigationListener() != null)
            options.navigationListener().onNavigationRunning();
    }

    public void stopNavigation() {
        route = null;
    }

    /** The route being followed, or null when not navigating. */
    public DirectionsRoute getRoute() {
        return route;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        stopNavigation();
    }
}
