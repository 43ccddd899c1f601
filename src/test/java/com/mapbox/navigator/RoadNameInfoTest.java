/*
 * Checks that RoadNameInfo prints as "[name: ..., shielded: ...]" and that equality and hash codes
 * depend on both fields, so a different shielded flag makes two values unequal.
 */
package com.mapbox.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class RoadNameInfoTest {

  @Test
  public void recordsPrintTheirFieldsAndCompareByValue() {
    RoadNameInfo road = new RoadNameInfo("Main St", true);
    assertEquals("[name: Main St, shielded: true]", road.toString());
    assertEquals(new RoadNameInfo("Main St", true), road);
    assertEquals(new RoadNameInfo("Main St", true).hashCode(), road.hashCode());
    assertNotEquals(new RoadNameInfo("Main St", false), road);
  }
}
