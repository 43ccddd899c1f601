package com.mapbox.navigation.ui;

import android.content.Context;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.navigation.ui.listeners.NavigationListener;

/** Stand-in for the Mapbox navigation UI's NavigationViewOptions: the route to follow and who hears about it. */
public class NavigationViewOptions {

    private final DirectionsRoute directionsRoute;
    private final NavigationListener navigationListener;

    NavigationViewOptions(Builder builder) {
        directionsRoute = builder.directionsRoute;
        navigationListener = builder.navigationListener;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public DirectionsRoute directionsRoute() {
        return directionsRoute;
    }

    public NavigationListener navigationListener() {
        return navigationListener;
    }

    public static class Builder {
        private DirectionsRoute directionsRoute;
        private NavigationListener navigationListener;

        public Builder directionsRoute(DirectionsRoute directionsRoute) {
            this.directionsRoute = directionsRoute;
            return this;
        }

        /** The stand-in never simulates a drive. */
        public Builder shouldSimulateRoute(boolean shouldSimulateRoute) {
            return this;
        }

        public Builder navigationListener(NavigationListener navigationListener) {
            this.navigationListener = navigationListener;
            return this;
        }

        public NavigationViewOptions build() {
            return new NavigationViewOptions(this);
        }
    }
}
