package com.mapbox.mapboxsdk.location;

import android.content.Context;

/** Stand-in for the Mapbox maps SDK's LocationComponentOptions (only drawing settings, so nothing is kept). */
public final class LocationComponentOptions {

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        /**
         * Each setter here ignores its value, where the SDK's options keep them.
         */
        public Builder elevation(float elevation) {
            return this;
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            return this;
        }

        public Builder accuracyAnimationEnabled(boolean enabled) {
            return this;
        }

        public Builder foregroundDrawable(int drawableRes) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
