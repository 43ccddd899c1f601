package com.mapbox.bindgen;

/** Stand-in for Mapbox bindgen's RecordUtils (native-binding runtime, not served): field text for record toString(). */
public final class RecordUtils {

    private RecordUtils() {
    }

    public static String fieldToString(Object field) {
        return String.valueOf(field);
    }
}
