// Stand-in for the Mapbox accounts service (mapbox-android-accounts, not served): user ids and
// sku tokens are made here instead of by the service.
package com.mapbox.android.accounts.v1;

import java.time.Instant;
import java.util.UUID;

public final class MapboxAccounts {

  private MapboxAccounts() {
  }

  public static String obtainEndUserId() {
    return UUID.randomUUID().toString();
  }

  public static String obtainNavigationSkuUserToken(String userId) {
    Instant now = Instant.now();
    return userId + "." + Long.toString(now.getEpochSecond(), 36) + "." + Long.toString(now.getNano(), 36);
  }
}
