package com.mapbox.navigator;

import java.io.Serializable;

/** Stand-in for the Mapbox navigator's RouteAlertTunnelInfo (Mapbox native library record, not served): the name only. */
public final class RouteAlertTunnelInfo implements Serializable {
}
