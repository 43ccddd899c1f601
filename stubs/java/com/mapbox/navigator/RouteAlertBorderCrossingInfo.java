package com.mapbox.navigator;

import java.io.Serializable;

/** Stand-in for the Mapbox navigator's RouteAlertBorderCrossingInfo (Mapbox native library record, not served): the name only. */
public final class RouteAlertBorderCrossingInfo implements Serializable {
}
