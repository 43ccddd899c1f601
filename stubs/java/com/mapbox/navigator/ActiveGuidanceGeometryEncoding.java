package com.mapbox.navigator;

/** Stand-in for the Mapbox navigator's ActiveGuidanceGeometryEncoding (Mapbox native library type, not served): the name only. */
public enum ActiveGuidanceGeometryEncoding {
}
