// Stand-in for the Mapbox native SDK's OfflineDataError (not served): the smallest type the tree's code runs against.
package com.mapbox.common;

import java.io.Serializable;

public final class OfflineDataError implements Serializable {
}
