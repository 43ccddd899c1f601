/*
 * Immutable connection settings for an offline service: username, access token and base URL,
 * compared and hashed by all three.
 */
package com.mapbox.common;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Objects;

public final class OfflineServiceOptions implements Serializable {

  private final String username;
  /**
   * toString includes this token's value in its output.
   */
  private final String accessToken;
  private final String baseURL;

  /**
   * No argument is checked, and nulls are stored as given.
   */
  public OfflineServiceOptions(
    String username,
    String accessToken,
    String baseURL) {
    this.username = username;
    this.accessToken = accessToken;
    this.baseURL = baseURL;
  }

  public String getUsername() {
    return this.username;
  }

  public String getAccessToken() {
    return this.accessToken;
  }

  public String getBaseURL() {
    return this.baseURL;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // All three strings must match through Objects.equals, where a null field equals only another
    // null field.
    OfflineServiceOptions that = (OfflineServiceOptions) o;
    if (!Objects.equals(username, that.username)) {
      return false;
    }
    if (!Objects.equals(accessToken, that.accessToken)) {
      return false;
    }
    if (!Objects.equals(baseURL, that.baseURL)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The hash uses the same three strings that equals compares.
    return Objects.hash(username, accessToken, baseURL);
  }

  @Override
  public String toString() {
    // Produces a bracketed name: value list in declaration order.
    return
      "[" +
        "username: " + RecordUtils.fieldToString(username) + ", " +
        "accessToken: " + RecordUtils.fieldToString(accessToken) + ", " +
        "baseURL: " + RecordUtils.fieldToString(baseURL) +
        "]";
  }
}
