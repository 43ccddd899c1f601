package com.mapbox.navigator;

/** Stand-in for the Mapbox navigator's CacheHandle (native handle, not served): the name only. */
public class CacheHandle {
}
