package com.mapbox.navigator;

/** Stand-in for the Mapbox navigator's ActiveGuidanceMode (Mapbox native library type, not served): the name only. */
public enum ActiveGuidanceMode {
}
