package com.mapbox.navigation.ui.map;

/** Stand-in for the Mapbox navigation UI's NavigationMapboxMap (a renderer; the app only holds it). */
public class NavigationMapboxMap {
}
