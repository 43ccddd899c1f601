/*
 * Pairs a road segment name with a flag for shield assets, as a value compared, hashed and printed
 * by both fields.
 */
package com.mapbox.navigator;

import androidx.annotation.NonNull;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Road segment name information
 */
public final class RoadNameInfo implements Serializable {

  /**
   * Name of road segment
   */
  @NonNull
  private final String name;

  /**
   * Whether name has shield assets (render set of digits in corresponding shield)
   */
  private final boolean shielded;

  public RoadNameInfo(@NonNull String name,
                      boolean shielded) {
    this.name = name;
    this.shielded = shielded;
  }

  @NonNull
  public String getName() {
    return name;
  }

  public boolean getShielded() {
    return shielded;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null || getClass() != o.getClass()) return false;

    RoadNameInfo otherObj = (RoadNameInfo)o;

    
    if (!Objects.equals(name, otherObj.name))
      return false;
  
    // The boolean is boxed for Objects.equals, which amounts to a plain equality check here. An
    // equal name with a differing shielded flag still returns false.
    if (!(Objects.equals(shielded, otherObj.shielded)))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    
    // Hashes the same two fields that equals compares, so equal objects always get equal hash
    // codes.
    return Objects.hash(name, shielded);
  }

  @Override
  public String toString() {
    StringBuilder _sb = new StringBuilder();
    _sb.append("[");

    _sb.append("name");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(name));
  
    _sb.append(", shielded");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(shielded));
  
    _sb.append("]");
    return _sb.toString();
  }
}
