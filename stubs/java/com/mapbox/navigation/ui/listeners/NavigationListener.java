package com.mapbox.navigation.ui.listeners;

/** Stand-in for the Mapbox navigation UI's NavigationListener. */
public interface NavigationListener {
    void onCancelNavigation();

    void onNavigationFinished();

    void onNavigationRunning();
}
