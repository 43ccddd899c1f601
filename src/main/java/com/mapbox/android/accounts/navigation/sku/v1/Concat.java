/*
 * Appends three strings to the given builder and returns its whole text, including anything
 * already in it.
 */
package com.mapbox.android.accounts.navigation.sku.v1;

public class Concat {

  public static String concat(StringBuilder builder, String a, String b, String c) {
    builder.append(a);
    builder.append(b);
    builder.append(c);
    return builder.toString();
  }
}
