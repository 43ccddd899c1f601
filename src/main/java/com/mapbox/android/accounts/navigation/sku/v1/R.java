package com.mapbox.android.accounts.navigation.sku.v1;

public final class R {

  private R() {
  }
}
