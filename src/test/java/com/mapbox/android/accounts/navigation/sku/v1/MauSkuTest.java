/*
 * Runs MauSku under Robolectric against a shared "sku" preferences file and checks two rules. A
 * token stays the same until the saved timestamp is older than the interval or navigation ends.
 * Each prefix keeps its own stored user id, and tokens do not cross between prefixes. The tests
 * read the stored id directly by joining the prefix and USER_ID.
 */
package com.mapbox.android.accounts.navigation.sku.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MauSkuTest {

  private static final String USER_ID = ".com.mapbox.navigation.accounts.mau.userid";
  private SharedPreferences preferences;

  @Before
  public void setUp() {
    preferences = RuntimeEnvironment.getApplication()
      .getSharedPreferences("sku", Context.MODE_PRIVATE);
  }

  @Test
  public void tokenIsKeptUntilTheIntervalPassesOrNavigationEnds() {
    SkuGenerator sku = new MauSku(preferences, 3600, "nav");
    sku.initializeSKU();
    String token = sku.generateToken();
    assertFalse(token.isEmpty());
    assertEquals(token, sku.generateToken());

    ((MauSku) sku).saveTimestamp(System.currentTimeMillis() - 3_601_000L);
    String afterInterval = sku.generateToken();
    assertNotEquals(token, afterInterval);

    // Ending navigation must also force a new token, even though the interval has not passed
    // again.
    sku.onNavigationEnd();
    assertNotEquals(afterInterval, sku.generateToken());
  }

  @Test
  public void userIdIsMadeOnceAndPrefixesStayApart() {
    MauSku first = new MauSku(preferences, 3600, "one");
    MauSku second = new MauSku(preferences, 3600, "two");
    first.initializeSKU();
    String userId = preferences.getString("one" + USER_ID, "");
    first.onNavigationEnd();
    String token = first.generateToken();
    assertEquals(userId, preferences.getString("one" + USER_ID, ""));
    assertEquals(token, first.generateToken());

    // The "two" instance shares the same preferences but was never initialized, so its key must
    // not hold the "one" id. Its token must differ, and generating it must leave the "one" token
    // unchanged.
    assertNotEquals(userId, preferences.getString("two" + USER_ID, ""));
    assertNotEquals(token, second.generateToken());
    assertEquals(token, first.generateToken());
  }
}
