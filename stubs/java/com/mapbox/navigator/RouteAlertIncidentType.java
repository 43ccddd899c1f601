package com.mapbox.navigator;

/** Stand-in for the Mapbox navigator's RouteAlertIncidentType (Mapbox native library type, not served): the name only. */
public enum RouteAlertIncidentType {
}
