/*
 * Holds the inputs that start an active guidance session: the mode, the geometry encoding and the
 * waypoint list, each in a final field. Instances compare and hash by all three fields. Two
 * separately built options with equal contents are therefore interchangeable as map keys or set
 * members.
 */
package com.mapbox.navigator;

import androidx.annotation.NonNull;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Initialization parameters for active guidance navigation session
 */
public final class ActiveGuidanceOptions implements Serializable {

  @NonNull
  private final ActiveGuidanceMode mode;

  @NonNull
  private final ActiveGuidanceGeometryEncoding geometryEncoding;

  /**
   * List of waypoints along the route
   */
  @NonNull
  private final List<Waypoint> waypoints;

  /**
   * Stores each argument as given, with no checks. The waypoint list is kept by reference, not
   * copied, so later changes to the caller's list show up here and change what equals and hashCode
   * return.
   */
  public ActiveGuidanceOptions(@NonNull ActiveGuidanceMode mode,
                                      @NonNull ActiveGuidanceGeometryEncoding geometryEncoding,
                                      @NonNull List<Waypoint> waypoints) {
    this.mode = mode;
    this.geometryEncoding = geometryEncoding;
    this.waypoints = waypoints;
  }

  @NonNull
  public ActiveGuidanceMode getMode() {
    return mode;
  }

  @NonNull
  public ActiveGuidanceGeometryEncoding getGeometryEncoding() {
    return geometryEncoding;
  }

  @NonNull
  public List<Waypoint> getWaypoints() {
    return waypoints;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null || getClass() != o.getClass()) return false;

    ActiveGuidanceOptions otherObj = (ActiveGuidanceOptions)o;

    
    if (!Objects.equals(mode, otherObj.mode))
      return false;
  
    if (!Objects.equals(geometryEncoding, otherObj.geometryEncoding))
      return false;
  
    // List equality is element by element and order-sensitive, so waypoints A,B and B,A make two
    // options unequal.
    if (!Objects.equals(waypoints, otherObj.waypoints))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    
    return Objects.hash(mode, geometryEncoding, waypoints);
  }

  @Override
  public String toString() {
    StringBuilder _sb = new StringBuilder();
    _sb.append("[");

    _sb.append("mode");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(mode));
  
    _sb.append(", geometryEncoding");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(geometryEncoding));
  
    _sb.append(", waypoints");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(waypoints));
  
    _sb.append("]");
    return _sb.toString();
  }
}
