// Stand-in for the Mapbox native SDK's DecodeCallback (not served): the smallest type the tree's code runs against.
package com.mapbox.navigator;

public interface DecodeCallback {
}
