package com.mapbox.common;

import java.io.Serializable;

/** Stand-in for Mapbox common's OfflineDataError (Mapbox native library record, not served): the name only. */
public final class OfflineDataError implements Serializable {
}
