/*
 * Carries the two ISO 3166-1 country/region codes for an alert, the three-letter and the
 * two-letter forms, and compares, hashes and prints the object by both.
 */
package com.mapbox.navigator;

import androidx.annotation.NonNull;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Administrative Information about point or segment along a route
 */
public final class RouteAlertAdminInfo implements Serializable {

  /**
   * ISO 3166-1 alpha-3 code for the country/region of the alert
   */
  @NonNull
  private final String iso_3166_1_alpha3;

  /**
   * ISO 3166-1 alpha-2 code for the country/region of the alert
   */
  @NonNull
  private final String iso_3166_1;

  /**
   * Stores both codes without checking their length or letter case. Nothing here ensures the two
   * codes name the same country or region.
   */
  public RouteAlertAdminInfo(@NonNull String iso_3166_1_alpha3,
                             @NonNull String iso_3166_1) {
    this.iso_3166_1_alpha3 = iso_3166_1_alpha3;
    this.iso_3166_1 = iso_3166_1;
  }

  @NonNull
  public String getIso_3166_1_alpha3() {
    return iso_3166_1_alpha3;
  }

  @NonNull
  public String getIso_3166_1() {
    return iso_3166_1;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null || getClass() != o.getClass()) return false;

    RouteAlertAdminInfo otherObj = (RouteAlertAdminInfo)o;

    
    // String comparison is case-sensitive, so codes that differ only in letter case make the
    // objects unequal.
    if (!Objects.equals(iso_3166_1_alpha3, otherObj.iso_3166_1_alpha3))
      return false;
  
    if (!Objects.equals(iso_3166_1, otherObj.iso_3166_1))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    
    // Hashes exactly the two fields equals compares, in the same order, keeping equal objects'
    // hash codes equal.
    return Objects.hash(iso_3166_1_alpha3, iso_3166_1);
  }

  @Override
  public String toString() {
    StringBuilder _sb = new StringBuilder();
    _sb.append("[");

    _sb.append("iso_3166_1_alpha3");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(iso_3166_1_alpha3));
  
    _sb.append(", iso_3166_1");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(iso_3166_1));
  
    _sb.append("]");
    return _sb.toString();
  }
}
