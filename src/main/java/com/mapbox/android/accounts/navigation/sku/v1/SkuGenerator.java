/*
 * Lifecycle for SKU token sources: initialize, navigation start and end, token retrieval.
 */
package com.mapbox.android.accounts.navigation.sku.v1;

public interface SkuGenerator {
  void initializeSKU();

  void onNavigationStart();

  void onNavigationEnd();

  String generateToken();
}
