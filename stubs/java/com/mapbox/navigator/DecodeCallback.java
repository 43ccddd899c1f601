package com.mapbox.navigator;

/** Stand-in for the Mapbox navigator's DecodeCallback (native callback, not served): the name only. */
public interface DecodeCallback {
}
