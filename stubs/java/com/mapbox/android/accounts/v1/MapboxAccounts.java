package com.mapbox.android.accounts.v1;

import java.util.UUID;

/** Stand-in for mapbox-android-accounts' MapboxAccounts (not served): makes an end-user id and SKU tokens locally. */
public final class MapboxAccounts {

    private MapboxAccounts() {
    }

    public static String obtainEndUserId() {
        return UUID.randomUUID().toString();
    }

    public static String obtainNavigationSkuUserToken(String userId) {
        return userId + "-" + System.currentTimeMillis();
    }
}
