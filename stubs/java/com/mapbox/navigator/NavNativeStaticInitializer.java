// Stand-in for the Mapbox navigator's native loader (the native engine is not on these machines):
// loading does nothing, so classes that call it at load time still load.
package com.mapbox.navigator;

public final class NavNativeStaticInitializer {

  private NavNativeStaticInitializer() {
  }

  public static void loadRequiredDependencies() {
  }
}
