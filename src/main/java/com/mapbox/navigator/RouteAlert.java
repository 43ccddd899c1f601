/*
 * Describes one alert along a route: its type, the distance from the current location to its
 * start, and an optional length for the affected stretch. Its start and end are given both as
 * coordinates and as geometry indices. Five optional detail records (incident, tunnel, border
 * crossing, toll collection, service area) may each be null. Nothing here ties which detail record
 * is set to the alert type, because the constructor stores whatever it receives. equals, hashCode
 * and toString all walk the twelve fields in declaration order, so adding a field means updating
 * all three.
 */
package com.mapbox.navigator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.bindgen.RecordUtils;
import com.mapbox.geojson.Point;

import java.io.Serializable;
import java.util.Objects;

/**
 * Alert regarding some point or segment along a route
 */
public final class RouteAlert implements Serializable {

  /**
   * Type of the alert
   */
  @NonNull
  private final RouteAlertType type;

  /**
   * Distance from the current location to the start of the alert in the meters
   */
  private final double distance;

  /**
   * Length of alert area in meters
   */
  @Nullable
  private final Double length;

  /**
   * Coordinate of the start of the alert
   */
  @NonNull
  private final Point beginCoordinate;

  /**
   * Geometry index of start of alert
   */
  private final int beginGeometryIndex;

  /**
   * Coordinate of the end of the alert
   */
  @NonNull
  private final Point endCoordinate;

  /**
   * Geometry index of end of alert
   */
  private final int endGeometryIndex;

  /**
   * Incident information
   */
  @Nullable
  private final RouteAlertIncidentInfo incidentInfo;

  /**
   * Tunnel information
   */
  @Nullable
  private final RouteAlertTunnelInfo tunnelInfo;

  /**
   * Border crossing info
   */
  @Nullable
  private final RouteAlertBorderCrossingInfo borderCrossingInfo;

  /**
   * Toll collection info
   */
  @Nullable
  private final RouteAlertTollCollectionInfo tollCollectionInfo;

  /**
   * Service area information
   */
  @Nullable
  private final RouteAlertServiceAreaInfo serviceAreaInfo;

  public RouteAlert(@NonNull RouteAlertType type,
                            double distance,
                            @Nullable Double length,
                            @NonNull Point beginCoordinate,
                            int beginGeometryIndex,
                            @NonNull Point endCoordinate,
                            int endGeometryIndex,
                            @Nullable RouteAlertIncidentInfo incidentInfo,
                            @Nullable RouteAlertTunnelInfo tunnelInfo,
                            @Nullable RouteAlertBorderCrossingInfo borderCrossingInfo,
                            @Nullable RouteAlertTollCollectionInfo tollCollectionInfo,
                            @Nullable RouteAlertServiceAreaInfo serviceAreaInfo) {
    this.type = type;
    this.distance = distance;
    this.length = length;
    this.beginCoordinate = beginCoordinate;
    this.beginGeometryIndex = beginGeometryIndex;
    this.endCoordinate = endCoordinate;
    this.endGeometryIndex = endGeometryIndex;
    this.incidentInfo = incidentInfo;
    this.tunnelInfo = tunnelInfo;
    this.borderCrossingInfo = borderCrossingInfo;
    this.tollCollectionInfo = tollCollectionInfo;
    this.serviceAreaInfo = serviceAreaInfo;
  }

  @NonNull
  public RouteAlertType getType() {
    return type;
  }

  public double getDistance() {
    return distance;
  }

  /**
   * Returns the boxed value, which is null when the alert was built without a length. Unboxing it
   * straight into a double without a null check throws NullPointerException.
   */
  @Nullable
  public Double getLength() {
    return length;
  }

  @NonNull
  public Point getBeginCoordinate() {
    return beginCoordinate;
  }

  public int getBeginGeometryIndex() {
    return beginGeometryIndex;
  }

  @NonNull
  public Point getEndCoordinate() {
    return endCoordinate;
  }

  public int getEndGeometryIndex() {
    return endGeometryIndex;
  }

  @Nullable
  public RouteAlertIncidentInfo getIncidentInfo() {
    return incidentInfo;
  }

  @Nullable
  public RouteAlertTunnelInfo getTunnelInfo() {
    return tunnelInfo;
  }

  @Nullable
  public RouteAlertBorderCrossingInfo getBorderCrossingInfo() {
    return borderCrossingInfo;
  }

  @Nullable
  public RouteAlertTollCollectionInfo getTollCollectionInfo() {
    return tollCollectionInfo;
  }

  @Nullable
  public RouteAlertServiceAreaInfo getServiceAreaInfo() {
    return serviceAreaInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null || getClass() != o.getClass()) return false;

    RouteAlert otherObj = (RouteAlert)o;

    
    if (!Objects.equals(type, otherObj.type))
      return false;
  
    // distance is boxed to Double, whose equals compares bit patterns. Two NaN distances therefore
    // count as equal, while 0.0 and -0.0 do not, which is the reverse of what the == operator
    // gives for both cases.
    if (!(Objects.equals(distance, otherObj.distance)))
      return false;
  
    // Either side may be null here. Objects.equals treats two nulls as equal, and null against 5.0
    // as unequal.
    if (!(Objects.equals(length, otherObj.length)))
      return false;
  
    if (!Objects.equals(beginCoordinate, otherObj.beginCoordinate))
      return false;
  
    // Geometry indices compare as boxed Integers, which gives the same result as == on the ints.
    if (!(Objects.equals(beginGeometryIndex, otherObj.beginGeometryIndex)))
      return false;
  
    if (!Objects.equals(endCoordinate, otherObj.endCoordinate))
      return false;
  
    if (!(Objects.equals(endGeometryIndex, otherObj.endGeometryIndex)))
      return false;
  
    // Each optional detail record is compared by its own equals method, and a null on both sides
    // counts as a match.
    if (!Objects.equals(incidentInfo, otherObj.incidentInfo))
      return false;
  
    if (!Objects.equals(tunnelInfo, otherObj.tunnelInfo))
      return false;
  
    if (!Objects.equals(borderCrossingInfo, otherObj.borderCrossingInfo))
      return false;
  
    if (!Objects.equals(tollCollectionInfo, otherObj.tollCollectionInfo))
      return false;
  
    if (!Objects.equals(serviceAreaInfo, otherObj.serviceAreaInfo))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    
    // Objects.hash boxes distance and the indices the same way equals does. This keeps hashes
    // consistent with equals, including the NaN and signed-zero cases for distance.
    return Objects.hash(type, distance, length, beginCoordinate, beginGeometryIndex, endCoordinate, endGeometryIndex,
            incidentInfo, tunnelInfo, borderCrossingInfo, tollCollectionInfo, serviceAreaInfo);
  }

  @Override
  public String toString() {
    // Builds a bracketed list of name: value pairs in declaration order, like [type: …, distance:
    // …, …]. Each value is rendered through RecordUtils.fieldToString, and nullable fields are
    // passed to it unchanged.
    StringBuilder _sb = new StringBuilder();
    _sb.append("[");

    _sb.append("type");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(type));
  
    _sb.append(", distance");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(distance));
  
    _sb.append(", length");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(length));
  
    _sb.append(", beginCoordinate");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(beginCoordinate));
  
    _sb.append(", beginGeometryIndex");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(beginGeometryIndex));
  
    _sb.append(", endCoordinate");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(endCoordinate));
  
    _sb.append(", endGeometryIndex");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(endGeometryIndex));
  
    _sb.append(", incidentInfo");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(incidentInfo));
  
    _sb.append(", tunnelInfo");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(tunnelInfo));
  
    _sb.append(", borderCrossingInfo");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(borderCrossingInfo));
  
    _sb.append(", tollCollectionInfo");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(tollCollectionInfo));
  
    _sb.append(", serviceAreaInfo");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(serviceAreaInfo));
  
    _sb.append("]");
    return _sb.toString();
  }
}
