package com.mapbox.common;

import androidx.annotation.NonNull;
import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * The components used to compose the User-Agent during runtime of the application.
 *
 */
public final class UserAgentComponents implements Serializable {
  private final String appName;
  private final String appVersion;
  private final String appIdentifier;
  private final String appBuildNumber;
  private final String osName;
  private final String osVersion;
  private final String sdkName;
  private final String sdkVersion;
  private final String sdkIdentifier;
  private final String sdkBuildNumber;

  /**
   * Private so that instances come only from Builder.build(), which guarantees that no field is
   * null. The stored Strings are immutable, so an instance never changes after construction.
   */
  private UserAgentComponents(@NonNull String appName, @NonNull String appVersion, @NonNull String appIdentifier, @NonNull String appBuildNumber, @NonNull String osName, @NonNull String osVersion, @NonNull String sdkName, @NonNull String sdkVersion, @NonNull String sdkIdentifier, @NonNull String sdkBuildNumber) {
    this.appName = appName;
    this.appVersion = appVersion;
    this.appIdentifier = appIdentifier;
    this.appBuildNumber = appBuildNumber;
    this.osName = osName;
    this.osVersion = osVersion;
    this.sdkName = sdkName;
    this.sdkVersion = sdkVersion;
    this.sdkIdentifier = sdkIdentifier;
    this.sdkBuildNumber = sdkBuildNumber;
  }

  /**
   * Gets the application name.
   */
  @NonNull
  public String getAppName() {
    return appName;
  }
  /**
   * Gets the application version.
   */
  @NonNull
  public String getAppVersion() {
    return appVersion;
  }
  /**
   * Gets the application identifier.
   */
  @NonNull
  public String getAppIdentifier() {
    return appIdentifier;
  }
  /**
   * Gets the application build number.
   */
  @NonNull
  public String getAppBuildNumber() {
    return appBuildNumber;
  }
  /**
   * Gets the OS name.
   */
  @NonNull
  public String getOsName() {
    return osName;
  }
  /**
   * Gets the OS version.
   */
  @NonNull
  public String getOsVersion() {
    return osVersion;
  }
  /**
   * Gets the SDK name.
   */
  @NonNull
  public String getSdkName() {
    return sdkName;
  }
  /**
   * Gets the SDK version.
   */
  @NonNull
  public String getSdkVersion() {
    return sdkVersion;
  }
  /**
   * Gets the SDK identifier.
   */
  @NonNull
  public String getSdkIdentifier() {
    return sdkIdentifier;
  }
  /**
   * Gets the SDK build number.
   */
  @NonNull
  public String getSdkBuildNumber() {
    return sdkBuildNumber;
  }

  /**
   * Two instances are equal only when all ten fields match and both are exactly this class. Any
   * new field must be added here and to hashCode together, or equal objects could hash
   * differently.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    // The exact class comparison, rather than instanceof, is consistent because the class is final
    // and cannot have subclasses.
    if ((o == null) || (getClass() != o.getClass())) { return false; }
    UserAgentComponents c = (UserAgentComponents)o;
    if (!Objects.equals(this.appName, c.appName)) { return false; }
    if (!Objects.equals(this.appVersion, c.appVersion)) { return false; }
    if (!Objects.equals(this.appIdentifier, c.appIdentifier)) { return false; }
    if (!Objects.equals(this.appBuildNumber, c.appBuildNumber)) { return false; }
    if (!Objects.equals(this.osName, c.osName)) { return false; }
    if (!Objects.equals(this.osVersion, c.osVersion)) { return false; }
    if (!Objects.equals(this.sdkName, c.sdkName)) { return false; }
    if (!Objects.equals(this.sdkVersion, c.sdkVersion)) { return false; }
    if (!Objects.equals(this.sdkIdentifier, c.sdkIdentifier)) { return false; }
    if (!Objects.equals(this.sdkBuildNumber, c.sdkBuildNumber)) { return false; }
    return true;
  }

  @Override
  public int hashCode() {
    // Objects.hash includes the same ten fields that equals compares, which keeps hashes stable
    // for equal instances used as map keys.
    return Objects.hash(this.appName, this.appVersion, this.appIdentifier, this.appBuildNumber, this.osName, this.osVersion, this.sdkName, this.sdkVersion, this.sdkIdentifier, this.sdkBuildNumber);
  }

  @Override
  @NonNull
  public String toString() {
    // Field formatting is delegated to RecordUtils.fieldToString. Output has the form "[appName:
    // ..., appVersion: ..., ..., sdkBuildNumber: ...]", with ", " between entries and none after
    // the last one.
    return "[" +
      "appName: " + RecordUtils.fieldToString(this.appName) + ", " +
      "appVersion: " + RecordUtils.fieldToString(this.appVersion) + ", " +
      "appIdentifier: " + RecordUtils.fieldToString(this.appIdentifier) + ", " +
      "appBuildNumber: " + RecordUtils.fieldToString(this.appBuildNumber) + ", " +
      "osName: " + RecordUtils.fieldToString(this.osName) + ", " +
      "osVersion: " + RecordUtils.fieldToString(this.osVersion) + ", " +
      "sdkName: " + RecordUtils.fieldToString(this.sdkName) + ", " +
      "sdkVersion: " + RecordUtils.fieldToString(this.sdkVersion) + ", " +
      "sdkIdentifier: " + RecordUtils.fieldToString(this.sdkIdentifier) + ", " +
      "sdkBuildNumber: " + RecordUtils.fieldToString(this.sdkBuildNumber) +
      "]";
  }

  /**
   * The basic builder.
   */

  public static final class Builder {
    /**
     * Every field starts as "unknown", so build() on a fresh builder succeeds and no setter is
     * required. An unset field cannot be told apart from one explicitly set to "unknown".
     */
    @NonNull
    private String appName = "unknown";
    @NonNull
    private String appVersion = "unknown";
    @NonNull
    private String appIdentifier = "unknown";
    @NonNull
    private String appBuildNumber = "unknown";
    @NonNull
    private String osName = "unknown";
    @NonNull
    private String osVersion = "unknown";
    @NonNull
    private String sdkName = "unknown";
    @NonNull
    private String sdkVersion = "unknown";
    @NonNull
    private String sdkIdentifier = "unknown";
    @NonNull
    private String sdkBuildNumber = "unknown";

    /**
     * Sets the application name.
     *
     * @param appName  The application name. Default value is "unknown".
     */
    @NonNull
    public Builder appName(@NonNull String appName) {
      // A setter only records the value and returns the same builder, so calls can be chained in
      // any order and the last call for a field wins. One builder can produce several instances,
      // and each one takes the values current when build() is called.
      this.appName = appName;
      return this;
    }

    /**
     * Sets the application version.
     *
     * @param appVersion  The application version. Default value is "unknown".
     */
    @NonNull
    public Builder appVersion(@NonNull String appVersion) {
      this.appVersion = appVersion;
      return this;
    }

    /**
     * Sets the application identifier.
     *
     * @param appIdentifier  The application identifier. Default value is "unknown".
     */
    @NonNull
    public Builder appIdentifier(@NonNull String appIdentifier) {
      this.appIdentifier = appIdentifier;
      return this;
    }

    /**
     * Sets the application build number.
     *
     * @param appBuildNumber  The application build number. Default value is "unknown".
     */
    @NonNull
    public Builder appBuildNumber(@NonNull String appBuildNumber) {
      this.appBuildNumber = appBuildNumber;
      return this;
    }

    /**
     * Sets the OS name.
     *
     * @param osName  The OS name. Default value is "unknown".
     */
    @NonNull
    public Builder osName(@NonNull String osName) {
      this.osName = osName;
      return this;
    }

    /**
     * Sets the OS version.
     *
     * @param osVersion  The OS version. Default value is "unknown".
     */
    @NonNull
    public Builder osVersion(@NonNull String osVersion) {
      this.osVersion = osVersion;
      return this;
    }

    /**
     * Sets the SDK name.
     *
     * @param sdkName  The SDK name. Default value is "unknown".
     */
    @NonNull
    public Builder sdkName(@NonNull String sdkName) {
      this.sdkName = sdkName;
      return this;
    }

    /**
     * Sets the SDK version.
     *
     * @param sdkVersion  The SDK version. Default value is "unknown".
     */
    @NonNull
    public Builder sdkVersion(@NonNull String sdkVersion) {
      this.sdkVersion = sdkVersion;
      return this;
    }

    /**
     * Sets the SDK identifier.
     *
     * @param sdkIdentifier  The SDK identifier. Default value is "unknown".
     */
    @NonNull
    public Builder sdkIdentifier(@NonNull String sdkIdentifier) {
      this.sdkIdentifier = sdkIdentifier;
      return this;
    }

    /**
     * Sets the SDK build number.
     *
     * @param sdkBuildNumber  The SDK build number. Default value is "unknown".
     */
    @NonNull
    public Builder sdkBuildNumber(@NonNull String sdkBuildNumber) {
      this.sdkBuildNumber = sdkBuildNumber;
      return this;
    }

    /**
     * Build the object.
     */
    @NonNull
    public UserAgentComponents build() {
      // Nulls are caught here, not in the setters: a null passed to any setter is stored as is and
      // fails only when build() runs, with a NullPointerException naming that field. Checks run in
      // field order, so with several nulls only the first one is reported.
      String appName = this.appName;
      Objects.requireNonNull(appName, "appName shouldn't be null");
      String appVersion = this.appVersion;
      Objects.requireNonNull(appVersion, "appVersion shouldn't be null");
      String appIdentifier = this.appIdentifier;
      Objects.requireNonNull(appIdentifier, "appIdentifier shouldn't be null");
      String appBuildNumber = this.appBuildNumber;
      Objects.requireNonNull(appBuildNumber, "appBuildNumber shouldn't be null");
      String osName = this.osName;
      Objects.requireNonNull(osName, "osName shouldn't be null");
      String osVersion = this.osVersion;
      Objects.requireNonNull(osVersion, "osVersion shouldn't be null");
      String sdkName = this.sdkName;
      Objects.requireNonNull(sdkName, "sdkName shouldn't be null");
      String sdkVersion = this.sdkVersion;
      Objects.requireNonNull(sdkVersion, "sdkVersion shouldn't be null");
      String sdkIdentifier = this.sdkIdentifier;
      Objects.requireNonNull(sdkIdentifier, "sdkIdentifier shouldn't be null");
      String sdkBuildNumber = this.sdkBuildNumber;
      Objects.requireNonNull(sdkBuildNumber, "sdkBuildNumber shouldn't be null");
      // The arguments must stay in the constructor's parameter order. All ten are Strings, so
      // swapping two compiles cleanly and silently puts one value in the wrong field.
      return new UserAgentComponents(
        appName,
        appVersion,
        appIdentifier,
        appBuildNumber,
        osName,
        osVersion,
        sdkName,
        sdkVersion,
        sdkIdentifier,
        sdkBuildNumber
      );
    }
  }

}
