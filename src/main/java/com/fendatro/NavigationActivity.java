/*
 * Guides the driver turn by turn from the current GPS position to a destination on a
 * NavigationView. onCreate initializes Mapbox, centres a camera on myGPS and initializes the view
 * with this activity as its ready callback. onNavigationReady picks the destination, either from
 * the intent's latitude/longitude extras or from the user's upcoming stop in UserDataSource, and
 * calls fetchRoute. fetchRoute requests directions asynchronously and hands the first route to
 * startNavigation, which starts guidance with this activity as the listener. Each lifecycle
 * callback is forwarded to the view, and cancelling guidance stops it and closes the activity.
 */
package com.fendatro;

import android.os.Bundle;
import android.widget.Toast;

import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.navigation.ui.NavigationView;
import com.mapbox.navigation.ui.NavigationViewOptions;
import com.mapbox.navigation.ui.OnNavigationReadyCallback;
import com.mapbox.navigation.ui.listeners.NavigationListener;
import com.mapbox.navigation.ui.map.NavigationMapboxMap;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NavigationActivity extends BaseActivity implements OnNavigationReadyCallback, NavigationListener, WebConstants {

    /**
     * Filled in onNavigationReady from the view once the view reports it is ready.
     */
    NavigationMapboxMap navigationMapboxMap;
    NavigationView activityNavigationView;
    UserDataSource userDataSource;
    /**
     * The route most recently received; each successful directions reply overwrites it before
     * guidance starts.
     */
    DirectionsRoute directionsRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mapbox must be initialized with the access token before setContentView, because
        // inflating the layout creates the map view that needs it.
        Mapbox.getInstance(getApplicationContext(), getResources().getString(R.string.map_box_key));
        setContentView(R.layout.activity_navigation);

        userDataSource = UserDataSource.sharedInstance(this);

        // Initialize the NavigationView
        activityNavigationView = findViewById(R.id.activityNavigationView);
        activityNavigationView.setCameraDistance(5);

        // Initial camera before any route exists: centred on the current fix, zoom 15, tilted 20
        // degrees.
        CameraPosition position = new CameraPosition.Builder()
                .target(myGPS.getLatLng())
                .zoom(15)
                .tilt(20)
                .build();
        // The view's onCreate is forwarded before initialize. initialize registers this activity
        // so that onNavigationReady is called later, and that is where the route request starts.
        activityNavigationView.onCreate(savedInstanceState);
        activityNavigationView.initialize(this, position);
    }


    /**
     * This and the following lifecycle overrides forward each activity state to the navigation
     * view, so its map starts, pauses and is released together with the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        activityNavigationView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        activityNavigationView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        activityNavigationView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        activityNavigationView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        activityNavigationView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activityNavigationView.onDestroy();
    }

    /**
     * Builds a route from the current position to a point 0.5 degrees of latitude north on the
     * same longitude, about 55 km away. Its navigation listener has empty callbacks, so cancelling
     * or finishing does nothing here.
     */
    private void originalStartNavigation() {

        // fromLngLat takes longitude first, then latitude.
        Point origin = Point.fromLngLat(myGPS.getLongitude(), myGPS.getLatitude());
        Point dest = Point.fromLngLat(myGPS.getLongitude(), myGPS.getLatitude() + 0.5);

        NavigationRoute.builder(getApplicationContext())
                .accessToken(getString(R.string.map_box_key))
                .origin(origin)
                .destination(dest)
                .build()
                .getRoute(new Callback<DirectionsResponse>() {
                    @Override
                    public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                        // The first route is the one followed; an error status (null body) or no
                        // route starts nothing.
                        if (response.body() == null || response.body().routes().isEmpty()) {
                            return;
                        }
                        directionsRoute = response.body().routes().get(0);

                        // Guidance uses real location updates (simulation off). Unlike
                        // startNavigation, it starts without checking that the navigation map
                        // exists.
                        NavigationViewOptions options = NavigationViewOptions.builder(getApplicationContext())
                                .directionsRoute(directionsRoute)
                                .shouldSimulateRoute(false)
                                .navigationListener(new NavigationListener() {
                                    @Override
                                    public void onCancelNavigation() {

                                    }

                                    @Override
                                    public void onNavigationFinished() {

                                    }

                                    @Override
                                    public void onNavigationRunning() {

                                    }
                                })
                                .build();

                        activityNavigationView.startNavigation(options);
                    }

                    // A network failure is dropped without any message.
                    @Override
                    public void onFailure(Call<DirectionsResponse> call, Throwable t) {

                    }
                });
    }

    @Override
    public void onNavigationReady(boolean isRunning) {
        // The intent's "latitude" extra alone decides the branch. "longitude" is then read with
        // getDouble, which gives 0.0 if that key is missing. Without the extra, the stored
        // upcoming stop is the destination.
        fetchRoute(
                Point.fromLngLat(myGPS.getLongitude(), myGPS.getLatitude()),
                getIntent().hasExtra("latitude") ? Point.fromLngLat(getIntent().getExtras().getDouble("longitude"), getIntent().getExtras().getDouble("latitude")) : Point.fromLngLat(userDataSource.getUserUpcomingStopLongitude(), userDataSource.getUserUpcomingStopLatitude())
        );
        // The route request is asynchronous, so this runs before its reply arrives.
        navigationMapboxMap = activityNavigationView.retrieveNavigationMapboxMap();
    }

    @Override
    public void onCancelNavigation() {
        activityNavigationView.stopNavigation();
        finish();
    }

    /**
     * Finishing and running need no action here; only cancel is handled.
     */
    @Override
    public void onNavigationFinished() {

    }

    @Override
    public void onNavigationRunning() {

    }

    /**
     * Requests a route from origin to destination and starts guidance on the first route returned.
     * A reply with no routes, an error status or a network failure only shows a toast.
     */
    private void fetchRoute(Point origin, Point destination) {
        NavigationRoute.builder(NavigationActivity.this)
                .accessToken(getResources().getString(R.string.map_box_key))
                .origin(origin)
                .destination(destination)
                .build()
                .getRoute(new Callback<DirectionsResponse>() {
                    @Override
                    public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                        List<DirectionsRoute> routes = response.body() != null ? response.body().routes() : null;

                        // An empty route list would make get(0) throw, and an error status leaves
                        // no body, so both are turned into a user message instead.
                        if (routes != null && routes.size() > 0) {
                            directionsRoute = routes.get(0);
                            startNavigation(directionsRoute);
                        } else {
                            Toast.makeText(getApplicationContext(), "Error fetching route", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
                        Toast.makeText(getApplicationContext(), "Error fetching route", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Passing this activity as the listener is what routes a cancel tap to onCancelNavigation.
     */
    private void startNavigation(DirectionsRoute directionsRoute) {
        NavigationViewOptions options = NavigationViewOptions.builder(getApplicationContext())
                .directionsRoute(directionsRoute)
                .shouldSimulateRoute(false)
                .navigationListener(this)
                .build();

        // Only start once the navigation map is available
        if (activityNavigationView.retrieveNavigationMapboxMap() != null) {
            // When the map is null, the fetched route stays in directionsRoute but guidance does
            // not start and no message is shown.
            activityNavigationView.startNavigation(options);
        }
    }
}
