package com.mapbox.mapboxsdk;

import android.content.Context;

/** Stand-in for the Mapbox maps SDK's Mapbox (its renderer cannot load here): keeps the context and token. */
public final class Mapbox {

    private static Mapbox instance;
    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    /**
     * accessToken is dropped and only the context is kept, while the SDK stores the token for
     * getAccessToken.
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null)
            instance = new Mapbox(context);
        return instance;
    }

    public static Context getApplicationContext() {
        return instance.context;
    }
}
