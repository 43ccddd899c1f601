/*
 * Immutable description of an offline region: its id and revision, display text, last update time,
 * a GeoJSON geometry and metadata for its map and navigation packs. Equality, hashing and toString
 * cover all eight fields. The two packs are compared through OfflineDataPackMetadata's
 * field-by-field equals, and the geography through Geometry's own equals.
 */
package com.mapbox.common;

import com.mapbox.bindgen.RecordUtils;
import com.mapbox.geojson.Geometry;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public final class OfflineDataRegionMetadata implements Serializable {

  private final String id;
  private final int revision;
  private final String name;
  private final String description;
  /**
   * The Date is stored and returned as the same reference, so a caller that mutates it after
   * construction or after getLast_updated changes this record's equality and hash.
   */
  private final Date last_updated;
  private final Geometry geography;
  /**
   * Nothing here rejects null for either pack, and equals and hashCode treat a null pack as an
   * ordinary value.
   */
  private final OfflineDataPackMetadata mapPack;
  private final OfflineDataPackMetadata navigationPack;

  public OfflineDataRegionMetadata(
    String id,
    int revision,
    String name,
    String description,
    Date last_updated,
    Geometry geography,
    OfflineDataPackMetadata mapPack,
    OfflineDataPackMetadata navigationPack) {
    this.id = id;
    this.revision = revision;
    this.name = name;
    this.description = description;
    this.last_updated = last_updated;
    this.geography = geography;
    this.mapPack = mapPack;
    this.navigationPack = navigationPack;
  }

  public String getId() {
    return this.id;
  }

  public int getRevision() {
    return this.revision;
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

  public Date getLast_updated() {
    return this.last_updated;
  }

  public Geometry getGeography() {
    return this.geography;
  }

  public OfflineDataPackMetadata getMapPack() {
    return this.mapPack;
  }

  public OfflineDataPackMetadata getNavigationPack() {
    return this.navigationPack;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Regions with the same id but different revisions, such as 3 and 4, are unequal.
    OfflineDataRegionMetadata that = (OfflineDataRegionMetadata) o;
    if (!Objects.equals(id, that.id)) {
      return false;
    }
    if (revision != that.revision) {
      return false;
    }
    if (!Objects.equals(name, that.name)) {
      return false;
    }
    if (!Objects.equals(description, that.description)) {
      return false;
    }
    if (!Objects.equals(last_updated, that.last_updated)) {
      return false;
    }
    if (!Objects.equals(geography, that.geography)) {
      return false;
    }
    if (!Objects.equals(mapPack, that.mapPack)) {
      return false;
    }
    if (!Objects.equals(navigationPack, that.navigationPack)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Every field that equals compares feeds the hash, including the hashes of the nested pack
    // metadata.
    return Objects.hash(id, revision, name, description, last_updated, geography, mapPack, navigationPack);
  }

  @Override
  public String toString() {
    // The nested packs are formatted by RecordUtils.fieldToString like every other field.
    return
      "[" +
        "id: " + RecordUtils.fieldToString(id) + ", " +
        "revision: " + RecordUtils.fieldToString(revision) + ", " +
        "name: " + RecordUtils.fieldToString(name) + ", " +
        "description: " + RecordUtils.fieldToString(description) + ", " +
        "last_updated: " + RecordUtils.fieldToString(last_updated) + ", " +
        "geography: " + RecordUtils.fieldToString(geography) + ", " +
        "mapPack: " + RecordUtils.fieldToString(mapPack) + ", " +
        "navigationPack: " + RecordUtils.fieldToString(navigationPack) +
        "]";
  }
}
