package com.mapbox.navigator;

/** Stand-in for the Mapbox navigator's NavNativeStaticInitializer (loads the native library, not served): does nothing. */
public final class NavNativeStaticInitializer {

    private NavNativeStaticInitializer() {
    }

    public static void loadRequiredDependencies() {
    }
}
