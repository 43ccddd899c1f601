// Stand-in for the Mapbox native SDK's RouteAlertTollCollectionInfo (not served): the smallest type the tree's code runs against.
package com.mapbox.navigator;

import java.io.Serializable;

public final class RouteAlertTollCollectionInfo implements Serializable {
}
