package com.mapbox.common;

/** Stand-in for Mapbox common's OfflineDataPackStatus (Mapbox native library type, not served): the name only. */
public enum OfflineDataPackStatus {
}
