package com.mapbox.navigator;

/** Stand-in for the Mapbox navigator's Standard (Mapbox native library type, not served): the name only. */
public enum Standard {
}
