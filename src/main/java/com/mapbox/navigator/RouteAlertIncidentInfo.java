/*
 * Describes an incident attached to a route alert through its incident field. It records the
 * incident's identity and type, its start, end and creation times, a country/region code, blocked
 * lanes, a closure flag and congestion. It also holds a required description, optional impact and
 * subtype text, and a list of AlertC codes. All fourteen fields are final and set once by the
 * constructor. equals, hashCode and toString each go through the fields in declaration order, so
 * any change to the field list must be mirrored in all three.
 */
package com.mapbox.navigator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Route alert incident information
 */
public final class RouteAlertIncidentInfo implements Serializable {

  /**
   * Incident identifier
   */
  @NonNull
  private final String id;

  /**
   * Type of the incident
   */
  @NonNull
  private final RouteAlertIncidentType type;

  /**
   * Start time of the incident
   */
  @NonNull
  private final Date startTime;

  /**
   * End time of the incident
   */
  @Nullable
  private final Date endTime;

  /**
   * Creation time of the incident
   */
  @NonNull
  private final Date creationTime;

  /**
   * ISO 3166-1 alpha-2 code of the country/region of the incident
   */
  @NonNull
  private final String iso_3166_1_alpha2;

  /**
   * Indicates lanes that are blocked
   */
  @NonNull
  private final List<String> lanesBlocked;

  /**
   * Indicates the road is closed
   */
  private final boolean closed;

  /**
   * Indicates the congestion of traffic
   */
  @NonNull
  private final RouteAlertIncidentCongestionInfo congestion;

  /**
   * Indicates the direction(s) of the road that the incident affects
   */
  @Nullable
  private final String impact;

  /**
   * Description of the incident
   */
  @NonNull
  private final String description;

  /**
   * More specific information about the type
   */
  @Nullable
  private final String subType;

  /**
   * Description of the subType
   */
  @Nullable
  private final String subTypeDescription;

  /**
   * AlertC location codes for RDS-TMC
   */
  @NonNull
  private final List<Integer> alertcCodes;

  /**
   * Keeps the three Date objects and both lists by reference. Date is mutable, so calling setTime
   * on a passed-in startTime afterwards changes this object's equality and hash. No order between
   * startTime, endTime and creationTime is checked, and neither are the non-null annotations.
   */
  public RouteAlertIncidentInfo(@NonNull String id,
                                        @NonNull RouteAlertIncidentType type,
                                        @NonNull Date startTime,
                                        @Nullable Date endTime,
                                        @NonNull Date creationTime,
                                        @NonNull String iso_3166_1_alpha2,
                                        @NonNull List<String> lanesBlocked,
                                        boolean closed,
                                        @NonNull RouteAlertIncidentCongestionInfo congestion,
                                        @Nullable String impact,
                                        @NonNull String description,
                                        @Nullable String subType,
                                        @Nullable String subTypeDescription,
                                        @NonNull List<Integer> alertcCodes) {
    this.id = id;
    this.type = type;
    this.startTime = startTime;
    this.endTime = endTime;
    this.creationTime = creationTime;
    this.iso_3166_1_alpha2 = iso_3166_1_alpha2;
    this.lanesBlocked = lanesBlocked;
    this.closed = closed;
    this.congestion = congestion;
    this.impact = impact;
    this.description = description;
    this.subType = subType;
    this.subTypeDescription = subTypeDescription;
    this.alertcCodes = alertcCodes;
  }

  @NonNull
  public String getId() {
    return id;
  }

  @NonNull
  public RouteAlertIncidentType getType() {
    return type;
  }

  @NonNull
  public Date getStartTime() {
    return startTime;
  }

  /**
   * May return null when the incident was built without an end time, so callers must check before
   * calling methods on the result.
   */
  @Nullable
  public Date getEndTime() {
    return endTime;
  }

  @NonNull
  public Date getCreationTime() {
    return creationTime;
  }

  @NonNull
  public String getIso_3166_1_alpha2() {
    return iso_3166_1_alpha2;
  }

  @NonNull
  public List<String> getLanesBlocked() {
    return lanesBlocked;
  }

  public boolean getClosed() {
    return closed;
  }

  @NonNull
  public RouteAlertIncidentCongestionInfo getCongestion() {
    return congestion;
  }

  @Nullable
  public String getImpact() {
    return impact;
  }

  @NonNull
  public String getDescription() {
    return description;
  }

  @Nullable
  public String getSubType() {
    return subType;
  }

  @Nullable
  public String getSubTypeDescription() {
    return subTypeDescription;
  }

  @NonNull
  public List<Integer> getAlertcCodes() {
    return alertcCodes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null || getClass() != o.getClass()) return false;

    RouteAlertIncidentInfo otherObj = (RouteAlertIncidentInfo)o;

    
    if (!Objects.equals(id, otherObj.id))
      return false;
  
    if (!Objects.equals(type, otherObj.type))
      return false;
  
    // Date.equals compares millisecond timestamps, so two distinct Date instances for the same
    // instant match.
    if (!Objects.equals(startTime, otherObj.startTime))
      return false;
  
    if (!Objects.equals(endTime, otherObj.endTime))
      return false;
  
    if (!Objects.equals(creationTime, otherObj.creationTime))
      return false;
  
    if (!Objects.equals(iso_3166_1_alpha2, otherObj.iso_3166_1_alpha2))
      return false;
  
    // Blocked lanes compare element by element in order: lists A,B and B,A are unequal.
    if (!Objects.equals(lanesBlocked, otherObj.lanesBlocked))
      return false;
  
    // closed is boxed to Boolean for Objects.equals, which gives the same result as == on the two
    // flags.
    if (!(Objects.equals(closed, otherObj.closed)))
      return false;
  
    if (!Objects.equals(congestion, otherObj.congestion))
      return false;
  
    // impact, subType and subTypeDescription may each be null, and a null matches only another
    // null.
    if (!Objects.equals(impact, otherObj.impact))
      return false;
  
    if (!Objects.equals(description, otherObj.description))
      return false;
  
    if (!Objects.equals(subType, otherObj.subType))
      return false;
  
    if (!Objects.equals(subTypeDescription, otherObj.subTypeDescription))
      return false;
  
    // alertcCodes compare as lists of boxed Integers, so [1, 2] equals [1, 2] but not [2, 1] or
    // [1, 2, 2].
    if (!Objects.equals(alertcCodes, otherObj.alertcCodes))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    
    // Hashes all fourteen fields equals compares. The Dates hash from their millisecond value and
    // the lists from their elements in order, which keeps the hash consistent with equals.
    return Objects.hash(id, type, startTime, endTime, creationTime, iso_3166_1_alpha2, lanesBlocked, closed, congestion,
            impact, description, subType, subTypeDescription, alertcCodes);
  }

  @Override
  public String toString() {
    // Builds a bracketed name: value list in declaration order, rendering every field through
    // RecordUtils.fieldToString, including the Dates, the lists and the nullable strings.
    StringBuilder _sb = new StringBuilder();
    _sb.append("[");

    _sb.append("id");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(id));
  
    _sb.append(", type");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(type));
  
    _sb.append(", startTime");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(startTime));
  
    _sb.append(", endTime");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(endTime));
  
    _sb.append(", creationTime");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(creationTime));
  
    _sb.append(", iso_3166_1_alpha2");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(iso_3166_1_alpha2));
  
    _sb.append(", lanesBlocked");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(lanesBlocked));
  
    _sb.append(", closed");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(closed));
  
    _sb.append(", congestion");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(congestion));
  
    _sb.append(", impact");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(impact));
  
    _sb.append(", description");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(description));
  
    _sb.append(", subType");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(subType));
  
    _sb.append(", subTypeDescription");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(subTypeDescription));
  
    _sb.append(", alertcCodes");
    _sb.append(": ");
    _sb.append(RecordUtils.fieldToString(alertcCodes));
  
    _sb.append("]");
    return _sb.toString();
  }
}
