/*
 * Immutable metadata for an offline pack: its URL, MD5 checksum, size in bytes, numeric format and
 * data version. Instances compare and hash by all five fields, so two records with the same URL
 * but different data versions are distinct.
 */
package com.mapbox.common;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Objects;

public final class OfflineDataPackMetadata implements Serializable {

  private final String url;
  private final String md5_checksum;
  private final long bytes;
  private final int format;
  private final String data_version;

  public OfflineDataPackMetadata(
    String url,
    String md5_checksum,
    long bytes,
    int format,
    String data_version) {
    this.url = url;
    this.md5_checksum = md5_checksum;
    this.bytes = bytes;
    this.format = format;
    this.data_version = data_version;
  }

  public String getUrl() {
    return this.url;
  }

  public String getMd5_checksum() {
    return this.md5_checksum;
  }

  public long getBytes() {
    return this.bytes;
  }

  public int getFormat() {
    return this.format;
  }

  public String getData_version() {
    return this.data_version;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      // The identity check skips field comparison when both references are the same instance.
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Fields are checked in declaration order, and the first mismatch returns false at once.
    OfflineDataPackMetadata that = (OfflineDataPackMetadata) o;
    if (!Objects.equals(url, that.url)) {
      return false;
    }
    if (!Objects.equals(md5_checksum, that.md5_checksum)) {
      return false;
    }
    if (bytes != that.bytes) {
      return false;
    }
    if (format != that.format) {
      return false;
    }
    if (!Objects.equals(data_version, that.data_version)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Objects.hash boxes the long and int values; the fields are the same set that equals checks.
    return Objects.hash(url, md5_checksum, bytes, format, data_version);
  }

  @Override
  public String toString() {
    // Uses the same bracketed name: value layout as the other records, with field names spelled as
    // declared, underscores included.
    return
      "[" +
        "url: " + RecordUtils.fieldToString(url) + ", " +
        "md5_checksum: " + RecordUtils.fieldToString(md5_checksum) + ", " +
        "bytes: " + RecordUtils.fieldToString(bytes) + ", " +
        "format: " + RecordUtils.fieldToString(format) + ", " +
        "data_version: " + RecordUtils.fieldToString(data_version) +
        "]";
  }
}
