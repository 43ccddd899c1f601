package com.mapbox.navigation.ui;

/** Stand-in for the Mapbox navigation UI's OnNavigationReadyCallback. */
public interface OnNavigationReadyCallback {
    void onNavigationReady(boolean isRunning);
}
