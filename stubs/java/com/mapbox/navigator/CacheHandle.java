// Stand-in for the Mapbox native SDK's CacheHandle (not served): the smallest type the tree's code runs against.
package com.mapbox.navigator;

public class CacheHandle {
}
