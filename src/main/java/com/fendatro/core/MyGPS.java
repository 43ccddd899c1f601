package com.fendatro.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * The device's last known position, read once from the GPS and network providers (the newer fix
 * wins). Without location permission or a fix it stays at 0,0 and getLocationObj is null.
 */
public class MyGPS {

    private LocationManager locationManager;
    private Location location;

    public MyGPS(Context context) {
        // The application context avoids holding on to the activity that creates this.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The newer fix wins. A GPS fix at t=100 and a network fix at t=200 give the network
            // one; with neither fix this is null.
            location = gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public boolean isGpsEnabled() {
        // Reads the provider's current state on every call.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void updateLocation(Location location) {
        // Null is accepted and brings the coordinates back to 0,0.
        this.location = location;
    }

    public Location getLocationObj() {
        return location;
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public LatLng getLatLng() {
        // Without a fix this is LatLng(0, 0).
        return new LatLng(getLatitude(), getLongitude());
    }
}
