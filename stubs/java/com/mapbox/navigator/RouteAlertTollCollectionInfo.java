package com.mapbox.navigator;

import java.io.Serializable;

/** Stand-in for the Mapbox navigator's RouteAlertTollCollectionInfo (Mapbox native library record, not served): the name only. */
public final class RouteAlertTollCollectionInfo implements Serializable {
}
