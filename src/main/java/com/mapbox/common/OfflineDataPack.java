/*
 * Immutable value holding an offline data pack's status, error, path and size in bytes. equals and
 * hashCode both cover all four fields, and toString formats each field through RecordUtils.
 */
package com.mapbox.common;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Objects;

public final class OfflineDataPack implements Serializable {

  private final OfflineDataPackStatus status;
  private final OfflineDataError error;
  private final String path;
  private final long bytes;

  public OfflineDataPack(
    OfflineDataPackStatus status,
    OfflineDataError error,
    String path,
    long bytes) {
    this.status = status;
    this.error = error;
    this.path = path;
    this.bytes = bytes;
  }

  public OfflineDataPackStatus getStatus() {
    return this.status;
  }

  public OfflineDataError getError() {
    return this.error;
  }

  public String getPath() {
    return this.path;
  }

  public long getBytes() {
    return this.bytes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Null and objects of other classes are unequal; the object fields below go through
    // Objects.equals, so two null values match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OfflineDataPack that = (OfflineDataPack) o;
    if (!Objects.equals(status, that.status)) {
      return false;
    }
    if (!Objects.equals(error, that.error)) {
      return false;
    }
    if (!Objects.equals(path, that.path)) {
      return false;
    }
    if (bytes != that.bytes) {
      return false;
    }
    return true;
  }

  /**
   * Built from the same four fields that equals compares, so equal packs always hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(status, error, path, bytes);
  }

  @Override
  public String toString() {
    // Renders as a bracketed, comma-separated list of name: value pairs in declaration order.
    return
      "[" +
        "status: " + RecordUtils.fieldToString(status) + ", " +
        "error: " + RecordUtils.fieldToString(error) + ", " +
        "path: " + RecordUtils.fieldToString(path) + ", " +
        "bytes: " + RecordUtils.fieldToString(bytes) +
        "]";
  }
}
