/*
 * Issues navigation SKU tokens from SharedPreferences and renews them only when the stored
 * timestamp is older than intervalSeconds. Each key it owns is built from the prefix, a dot and a
 * constant, so instances with different prefixes keep separate timestamp, user id and token
 * entries. generateToken checks the timestamp through isExpired and, when it is stale, saves the
 * current time and calls refreshSkuToken. initializeSKU does the same without checking, and
 * onNavigationEnd zeroes the timestamp so that the next generateToken renews the token.
 */
package com.mapbox.android.accounts.navigation.sku.v1;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mapbox.android.accounts.v1.MapboxAccounts;

public class MauSku implements SkuGenerator {

  private static final String PREF_KEY_MAPBOX_MAU_TIMESTAMP = "com.mapbox.navigation.accounts.mau.timestamp";
  private static final String PREF_KEY_MAPBOX_MAU_SKU_TOKEN = "com.mapbox.navigation.accounts.mau.skutoken";
  private static final String PREF_KEY_MAPBOX_MAU_USER_ID = "com.mapbox.navigation.accounts.mau.userid";
  private static final String PREF_KEY_MAPBOX_ACCOUNTS_SKU_TOKEN = "com.mapbox.mapboxsdk.accounts.skutoken";

  public SharedPreferences preferences;
  public String prefix;
  public long intervalSeconds;

  public MauSku(SharedPreferences preferences, long intervalSeconds, String prefix) {
    this.preferences = preferences;
    this.prefix = prefix;
    this.intervalSeconds = intervalSeconds;
  }

  @Override
  public void initializeSKU() {
    saveTimestamp(System.currentTimeMillis());
    refreshSkuToken();
  }

  @Override
  public void onNavigationStart() {

  }

  @Override
  public void onNavigationEnd() {
    // A zero timestamp makes the elapsed time equal the whole epoch time, so the next
    // generateToken renews unless intervalSeconds is larger still.
    saveTimestamp(0L);
  }

  @Override
  public String generateToken() {
    // A missing timestamp defaults to 0 and so counts as expired.
    long previousTimestamp = preferences.getLong(Concat.concat(
      new StringBuilder(),
      prefix,
      ".",
      PREF_KEY_MAPBOX_MAU_TIMESTAMP),
      0L);
    boolean expired = isExpired(previousTimestamp);
    if (expired) {
      saveTimestamp(System.currentTimeMillis());
      refreshSkuToken();
    }

    // Returns an empty string when no token is stored under this prefix.
    return preferences.getString(
      Concat.concat(
        new StringBuilder(),
        prefix,
        ".",
        PREF_KEY_MAPBOX_MAU_SKU_TOKEN),
      "");
  }

  public final void refreshSkuToken() {
    String userId = preferences.getString(
      Concat.concat(
        new StringBuilder(),
        prefix,
        ".",
        PREF_KEY_MAPBOX_MAU_USER_ID),
      "");
    // The user id is created once and is then reused by every later refresh under this prefix.
    if (TextUtils.isEmpty(userId)) {
      userId = MapboxAccounts.obtainEndUserId();
      preferences.edit().putString(
        Concat.concat(
          new StringBuilder(),
          prefix,
          ".",
          PREF_KEY_MAPBOX_MAU_USER_ID),
        userId)
        .apply();
    }

    String skuToken = MapboxAccounts.obtainNavigationSkuUserToken(userId);
    preferences.edit().putString(
      Concat.concat(
        new StringBuilder(),
        prefix,
        ".",
        PREF_KEY_MAPBOX_MAU_SKU_TOKEN),
      skuToken)
      .apply();

    // store sku token in sdk shared preferences as well
    preferences.edit().putString(PREF_KEY_MAPBOX_ACCOUNTS_SKU_TOKEN, skuToken).apply();
  }

  public final boolean isExpired(long previousTimestamp) {
    long currentTimestamp = System.currentTimeMillis();
    long diff = currentTimestamp - previousTimestamp;
    // Milliseconds are truncated to whole seconds and compared strictly: 90999 ms gives 90, so
    // with intervalSeconds 90 the token is not yet expired.
    return (diff / 1000L) > intervalSeconds;
  }

  public final void saveTimestamp(long timestamp) {
    preferences.edit().putLong(
      Concat.concat(
        new StringBuilder(),
        prefix,
        ".",
        PREF_KEY_MAPBOX_MAU_TIMESTAMP),
      timestamp)
      .apply();
  }
}
