package com.mapbox.navigator;

/** Stand-in for the Mapbox navigator's RouteAlertType (Mapbox native library type, not served): the name only. */
public enum RouteAlertType {
}
