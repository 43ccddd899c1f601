// Stand-in for the Mapbox native bindings' RecordUtils (not served): the text of one record field.
package com.mapbox.bindgen;

public final class RecordUtils {

  private RecordUtils() {
  }

  public static String fieldToString(Object value) {
    return String.valueOf(value);
  }
}
