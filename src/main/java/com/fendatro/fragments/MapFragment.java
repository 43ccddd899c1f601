/*
 * Shows the upcoming stop or break on a Mapbox map. It refreshes that stop from a REST endpoint,
 * from a Centrifuge pub/sub channel and from local broadcasts. Each refresh stores the stop in
 * UserDataSource under "upcomingStop", fetches the stop's location images when it is not a break,
 * and then calls init(). init() is the single place that chooses between the order panel, the
 * break card and the empty panel. Break start, skip and end are posted back to the server, and
 * each post triggers a fresh reload. Lifecycle callbacks forward to the MapView and stop the break
 * countdown and the pub/sub client while the fragment is paused.
 */
package com.fendatro.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.MapboxDirections;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.fendatro.ImageFullScreenActivity;
import com.fendatro.MainActivity;
import com.fendatro.NavigationActivity;
import com.fendatro.OrderDetailActivity;
import com.fendatro.R;
import com.fendatro.adapters.ImageUrlListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.MyGPS;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.SettingsDataSource;
import com.fendatro.databases.UserDataSource;
import com.fendatro.services.OrderReceivedService;
import com.fendatro.services.UpdateGpsService;

import io.github.centrifugal.centrifuge.Client;
import io.github.centrifugal.centrifuge.ConnectEvent;
import io.github.centrifugal.centrifuge.DisconnectEvent;
import io.github.centrifugal.centrifuge.EventListener;
import io.github.centrifugal.centrifuge.Options;
import io.github.centrifugal.centrifuge.PublishEvent;
import io.github.centrifugal.centrifuge.SubscribeErrorEvent;
import io.github.centrifugal.centrifuge.SubscribeSuccessEvent;
import io.github.centrifugal.centrifuge.Subscription;
import io.github.centrifugal.centrifuge.SubscriptionEventListener;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Implementation of {@link Fragment} which displays a Map With order information
 */
public class MapFragment extends Fragment implements WebConstants {

    MapView fragmentMapView;
    LinearLayout fragmentMapOrderLL, fragmentMapNoOrderLL, fragmentMapOrderNotesLL;
    LinearLayout fragmentMapOrderDetailsLL;
    RecyclerView fragmentMapOrderImageRV;
    AppCompatImageView fragmentMapOrderStopTypeIV;
    /**
     * Starts empty and is replaced wholesale by getImagesApi before it calls init(). The adapter
     * built in init() and its click handler both read whatever array is current at that moment.
     */
    JSONArray currentImagesArray = new JSONArray();
    MyGPS myGPS;
    TextView fragmentMapOrderNameTV, fragmentMapOrderVolumeTV, fragmentMapOrderWeightTV, fragmentMapOrderPackageTV, fragmentMapStartOrderTV, fragmentMapOrderAddressTV, fragmentMapOrderStopTypeTV, fragmentMapOrderReadMoreTV, fragmentMapUpcomingBreakDescriptionTV;
    TextView fragmentMapUpcomingBreakTitleTV;
    TextView fragmentMapOrderInstructionsTV, fragmentMapOrderEstimatedTimeTV, fragmentMapOrderEstimatedArrivalTV;
    RelativeLayout fragmentMapOrderToggleRL, fragmentMapOrderDetailRL;
    CardView fragmentMapDirectionCV, fragmentMapStartOrderCV;
    CardView fragmentMapOrderStopTypeCV, fragmentMapUpcomingOrderCV, fragmentMapUpcomingBreakCV, fragmentMapUpcomingBreakEndCV, fragmentMapUpcomingBreakStartCV, fragmentMapUpcomingBreakJumpOverCV;
    MapboxMap mainMapBoxMap;
    SettingsDataSource settingsDataSource;
    ProgressDialog progressDialog;
    UserDataSource userDataSource;
    PermissionsManager permissionsManager;
    String ROUTE_LAYER_ID = "route-layer-id";
    String ROUTE_SOURCE_ID = "route-source-id";
    String ICON_SOURCE_ID = "icon-source-id";
    BroadcastReceiver broadcastReceiver;
    /**
     * Milliseconds left in the running break countdown. The runnable in breakInProgress lowers it
     * by 1000 on each tick, and disableBreakTimer resets it to 0.
     */
    long remainingMillis = 0L;

    /**
     * Holds the first route of the most recent directions response. It is set in the enqueueCall
     * callback and read from the style callback nested inside it.
     */
    DirectionsRoute directionsRoute;
    /**
     * A new client is built on each onResume by initPubSub, and onPause and onDestroy disconnect
     * it.
     */
    Client client;
    /**
     * Compared against the status returned by BaseActivity.getConnectionStatus in onResume to
     * decide whether to show the offline alert.
     */
    private final int NETWORK_STATUS_NOT_CONNECTED = -1010;
    /**
     * handler and runnable are set together by breakInProgress and cleared together by
     * disableBreakTimer. The runnable reposts itself through handler, so losing either reference
     * would leave a tick scheduled that cannot be removed.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Creates the view from fragment_map.xml
     * Connects the ui elements from .xml file to code
     */
    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is returned to the fragment manager rather than attached here, which is why
        // attachToRoot is false.
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        myGPS = new MyGPS(getContext());
        progressDialog = new ProgressDialog(getContext());
        userDataSource = UserDataSource.sharedInstance(getContext());
        settingsDataSource = SettingsDataSource.sharedInstance(getContext());
        fragmentMapView = view.findViewById(R.id.fragmentMapView);
        fragmentMapOrderLL = view.findViewById(R.id.fragmentMapOrderLL);
        fragmentMapNoOrderLL = view.findViewById(R.id.fragmentMapNoOrderLL);
        fragmentMapOrderNotesLL = view.findViewById(R.id.fragmentMapOrderNotesLL);
        fragmentMapOrderDetailsLL = view.findViewById(R.id.fragmentMapOrderDetailsLL);
        fragmentMapOrderImageRV = view.findViewById(R.id.fragmentMapOrderImageRV);
        fragmentMapOrderStopTypeIV = view.findViewById(R.id.fragmentMapOrderStopTypeIV);
        fragmentMapDirectionCV = view.findViewById(R.id.fragmentMapDirectionCV);
        fragmentMapStartOrderCV = view.findViewById(R.id.fragmentMapStartOrderCV);
        fragmentMapOrderStopTypeCV = view.findViewById(R.id.fragmentMapOrderStopTypeCV);
        fragmentMapUpcomingOrderCV = view.findViewById(R.id.fragmentMapUpcomingOrderCV);
        fragmentMapUpcomingBreakCV = view.findViewById(R.id.fragmentMapUpcomingBreakCV);
        fragmentMapUpcomingBreakEndCV = view.findViewById(R.id.fragmentMapUpcomingBreakEndCV);
        fragmentMapUpcomingBreakStartCV = view.findViewById(R.id.fragmentMapUpcomingBreakStartCV);
        fragmentMapUpcomingBreakJumpOverCV = view.findViewById(R.id.fragmentMapUpcomingBreakJumpOverCV);
        fragmentMapOrderNameTV = view.findViewById(R.id.fragmentMapOrderNameTV);
        fragmentMapStartOrderTV = view.findViewById(R.id.fragmentMapStartOrderTV);
        fragmentMapOrderVolumeTV = view.findViewById(R.id.fragmentMapOrderVolumeTV);
        fragmentMapOrderWeightTV = view.findViewById(R.id.fragmentMapOrderWeightTV);
        fragmentMapOrderPackageTV = view.findViewById(R.id.fragmentMapOrderPackageTV);
        fragmentMapOrderAddressTV = view.findViewById(R.id.fragmentMapOrderAddressTV);
        fragmentMapOrderStopTypeTV = view.findViewById(R.id.fragmentMapOrderStopTypeTV);
        fragmentMapOrderReadMoreTV = view.findViewById(R.id.fragmentMapOrderReadMoreTV);
        fragmentMapOrderInstructionsTV = view.findViewById(R.id.fragmentMapOrderInstructionsTV);
        fragmentMapUpcomingBreakTitleTV = view.findViewById(R.id.fragmentMapUpcomingBreakTitleTV);
        fragmentMapOrderEstimatedTimeTV = view.findViewById(R.id.fragmentMapOrderEstimatedTimeTV);
        fragmentMapOrderEstimatedArrivalTV = view.findViewById(R.id.fragmentMapOrderEstimatedArrivalTV);
        fragmentMapUpcomingBreakDescriptionTV = view.findViewById(R.id.fragmentMapUpcomingBreakDescriptionTV);
        fragmentMapOrderToggleRL = view.findViewById(R.id.fragmentMapOrderToggleRL);
        fragmentMapOrderDetailRL = view.findViewById(R.id.fragmentMapOrderDetailRL);
        // mainMapBoxMap stays null until this callback runs. For that reason init() and fetchRoute
        // both check it before touching the map.
        fragmentMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                mainMapBoxMap = mapboxMap;
                // The location component needs a loaded style to activate, so it is enabled only
                // inside the style-loaded callback.
                mapboxMap.setStyle(settingsDataSource.getMapBoxStyle(), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        enableLocationComponent(style);
                    }
                });
            }
        });
        fragmentMapOrderToggleRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (fragmentMapOrderDetailsLL.getVisibility() == View.VISIBLE) {
                    fragmentMapOrderDetailsLL.setVisibility(View.GONE);
                } else {
                    fragmentMapOrderDetailsLL.setVisibility(View.VISIBLE);
                }
            }
        });
        // The toggle runs when the finger lifts (ACTION_UP). Returning true claims every event of
        // the gesture for this listener.
        fragmentMapOrderToggleRL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (fragmentMapOrderDetailsLL.getVisibility() == View.VISIBLE) {
                        fragmentMapOrderDetailsLL.setVisibility(View.GONE);
                    } else {
                        fragmentMapOrderDetailsLL.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });
        fragmentMapOrderDetailRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no stored upcoming stop, toString on the null result throws
                // NullPointerException. The exception is caught, so the tap opens nothing.
                try {
                    Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                    intent.putExtra("data", userDataSource.getUserUpcomingStop().toString());
                    intent.putExtra("upcomingStop", true);
                    startActivity(intent);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        fragmentMapStartOrderCV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The settings flag picks in-app navigation; otherwise the stored stop coordinates
                // go to an external maps app through externalNavigation.
                if (settingsDataSource.isUserNavigationIsInapp()) {
                    Intent intent = new Intent(getContext(), NavigationActivity.class);
                    startActivity(intent);
                } else {
                    externalNavigation(userDataSource.getUserUpcomingStopLatitude(), userDataSource.getUserUpcomingStopLongitude());
                }
            }
        });
        // A view built again for the same fragment drops the receiver of the view before.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        }
        // The same receiver serves both actions. A hide request only collapses the order card. An
        // update request shows the card again and reloads the stop without the progress dialog, so
        // a background refresh does not block the screen.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case BROADCAST_HIDE_MAIN_ORDER:
                            fragmentMapUpcomingOrderCV.setVisibility(View.GONE);
                            break;
                        case BROADCAST_UPDATE_UPCOMING_STOP:
                            fragmentMapUpcomingOrderCV.setVisibility(View.VISIBLE);
                            getUpcomingStopsApi(false);
                            break;
                    }
                }
            }
        };
        // Each filter carries one action and is registered for the same receiver, so a single
        // unregister in onDestroy removes both.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_HIDE_MAIN_ORDER));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_UPDATE_UPCOMING_STOP));
        return view;
    }

    /**
     * Forwards the start to the map view
     */
    @Override
    public void onStart() {
        super.onStart();
        // The MapView has to receive each fragment lifecycle event itself; the same forwarding is
        // repeated in every callback below.
        fragmentMapView.onStart();
    }

    /**
     * Reconnects live updates, refreshes the upcoming stop if needed and checks the connection
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume because onPause disconnects the client; a new client is built and
        // subscribed each time.
        initPubSub();
        // The upcoming stop is reloaded on resume only when this flag is set. Otherwise the
        // pub/sub channel opened just above is relied on to push changes, and a stored running
        // break is rebuilt so that its countdown, stopped in onPause, starts again.
        if (MainActivity.isCompleteOrderDialogClosed) {
            getUpcomingStopsApi(true);
        } else if (userDataSource.getUserBreak() != null) {
            breakInProgress();
        }
        fragmentMapView.onResume();
        // The alert only informs the user. Map and pub/sub setup above have already run whatever
        // the result.
        int networkStatus = BaseActivity.getConnectionStatus(getContext());
        if (networkStatus == NETWORK_STATUS_NOT_CONNECTED) {
            showErrorAlert(getActivity(), getResources().getString(R.string.error), "Please check your internet connection & try again");
        }
    }

    /**
     * Stops the break timer and live updates while the fragment is paused
     */
    @Override
    public void onPause() {
        super.onPause();
        // The countdown is cancelled here so no tick touches views while paused. onResume rebuilds
        // it from the stored break.
        disableBreakTimer();
        if (client != null) {
            client.disconnect();
        }
        fragmentMapView.onPause();
    }

    /**
     * Stops the break timer when the fragment is no longer visible
     */
    @Override
    public void onStop() {
        super.onStop();
        disableBreakTimer();
        fragmentMapView.onStop();
    }

    /**
     * When memory is low during app open state
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        fragmentMapView.onLowMemory();
    }

    /**
     * Releases the timer, live updates, map and broadcast receiver
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // disableBreakTimer is also called here, since destroy can follow without the timer having
        // been cleared before.
        disableBreakTimer();
        if (client != null) {
            client.disconnect();
        }
        fragmentMapView.onDestroy();
        // Unregisters the receiver created by the most recent onCreateView; older ones were
        // already dropped there.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Shows the break card in its "not started" state, with start and skip buttons. The duration
     * is read from the upcoming stop, not from the stored break.
     */
    private void nextBreakInit() {
        try {
            fragmentMapUpcomingBreakEndCV.setVisibility(View.GONE);
            fragmentMapUpcomingBreakStartCV.setVisibility(View.VISIBLE);
            fragmentMapUpcomingBreakJumpOverCV.setVisibility(View.VISIBLE);
            fragmentMapUpcomingBreakDescriptionTV.setVisibility(View.VISIBLE);
            try {
                JSONObject statusJson = userDataSource.getUserUpcomingStop();
                // For estimated_time_on_stop "15" the title becomes "15" followed by the min_break
                // string.
                fragmentMapUpcomingBreakTitleTV.setText(statusJson.getString("estimated_time_on_stop") + " " + getResources().getString(R.string.min_break));
                String descriptionString = getResources().getString(R.string.start_break_desc);
                // The description resource contains a <MINUTE> placeholder that is swapped for the
                // same minute value as the title.
                descriptionString = descriptionString.replace("<MINUTE>", statusJson.getString("estimated_time_on_stop"));
                fragmentMapUpcomingBreakDescriptionTV.setText(descriptionString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragmentMapUpcomingBreakStartCV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Starting the break posts "arrived" for the first id in stop_ids. The
                        // reload that follows sees status "arrived", and init() then switches to
                        // breakInProgress.
                        submitBreakStatusApi(userDataSource.getUserUpcomingStop().getJSONArray("stop_ids").getInt(0), "arrived");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            fragmentMapUpcomingBreakJumpOverCV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (userDataSource.getUserUpcomingStop() != null) {
                            // Skipping goes through a confirmation dialog, which posts "cancelled"
                            // for the first stop id only when the user confirms.
                            cancelBreakDialog(userDataSource.getUserUpcomingStop().getJSONArray("stop_ids").getInt(0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the running break and counts down to its planned end. It reads the break stored under
     * "break", so it works from onResume without a network reload. The end button posts
     * "complete".
     */
    private void breakInProgress() {
        fragmentMapOrderLL.setVisibility(View.GONE);
        fragmentMapNoOrderLL.setVisibility(View.GONE);
        fragmentMapUpcomingBreakCV.setVisibility(View.VISIBLE);
        fragmentMapUpcomingBreakStartCV.setVisibility(View.GONE);
        fragmentMapUpcomingBreakEndCV.setVisibility(View.VISIBLE);
        fragmentMapUpcomingBreakJumpOverCV.setVisibility(View.GONE);
        fragmentMapUpcomingBreakDescriptionTV.setVisibility(View.GONE);
        JSONObject breakStatusJsonObject = userDataSource.getUserBreak();
        // Any earlier countdown is removed first. Otherwise two runnables would both lower the
        // shared remainingMillis and the label would fall two seconds per second.
        disableBreakTimer();
        try {
            int minutes = breakStatusJsonObject.getInt("estimated_time_on_stop");
            String estimatedStart = breakStatusJsonObject.getString("estimated_start");
            // The timestamp is reduced to a "date time" form without T and Z and parsed as GMT
            // using DATE_TIME_FORMAT. If it does not parse, ParseException skips the timer and
            // leaves the title unchanged.
            estimatedStart = estimatedStart.replace("T", " ");
            estimatedStart = estimatedStart.replace("Z", "");
            Date estimatedStartDate;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            estimatedStartDate = simpleDateFormat.parse(estimatedStart);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(estimatedStartDate);
            // End of break = estimated_start plus estimated_time_on_stop minutes. For example, a
            // 15-minute break that started 5 minutes ago ends 10 minutes from now.
            calendar.add(Calendar.MINUTE, minutes);
            Date estimatedStartWithAdd = calendar.getTime();
            Calendar now = Calendar.getInstance();
            if (now.getTime().before(estimatedStartWithAdd)) {
                Calendar end = Calendar.getInstance();
                end.setTime(estimatedStartWithAdd);
                // In that example the first value is about 600000 ms.
                remainingMillis = end.getTimeInMillis() - now.getTimeInMillis();
                handler = new Handler();
                runnable = new Runnable() {
                    public void run() {
                        // The decrement comes before the display, so the first label shown is one
                        // second below the computed remainder: 600000 becomes 599000.
                        remainingMillis = remainingMillis - 1000;
                        if (remainingMillis > 0) {
                            // 599000 ms gives 599 seconds, which is minute 9 and seconds 59, shown
                            // as "09:59".
                            int seconds = (int) (remainingMillis / 1000);
                            int minute = (seconds / 60);
                            seconds = seconds - (minute * 60);
                            String timeString = (new DecimalFormat("00")).format(minute) + ":" + (new DecimalFormat("00")).format(seconds);
                            // Under one minute the seconds-left wording is used, singular only at
                            // exactly 1 second. For example, 1500 ms becomes 500 after the
                            // decrement, shows "00:00" with the plural label, and the next tick
                            // shows the elapsed text.
                            if (minute == 0) {
                                if (seconds == 1) {
                                    fragmentMapUpcomingBreakTitleTV.setText(timeString + " " + getResources().getString(R.string.second_left));
                                } else {
                                    fragmentMapUpcomingBreakTitleTV.setText(timeString + " " + getResources().getString(R.string.seconds_left));
                                }
                            } else {
                                fragmentMapUpcomingBreakTitleTV.setText(timeString + " " + getResources().getString(R.string.time_left));
                            }
                            // The tick re-arms itself one second later while time remains. The
                            // else branch stops the chain.
                            handler.postDelayed(runnable, 1000);
                        } else {
                            fragmentMapUpcomingBreakTitleTV.setText(getResources().getString(R.string.break_time_elapsed));
                            handler.removeCallbacks(runnable);
                        }
                    }
                };
                // The first tick runs right away on the calling thread, so the label updates
                // without waiting one second.
                runnable.run();
            } else {
                // A break whose planned end is already past shows the elapsed text and starts no
                // timer.
                fragmentMapUpcomingBreakTitleTV.setText(getResources().getString(R.string.break_time_elapsed));
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        fragmentMapUpcomingBreakEndCV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    disableBreakTimer();
                    // The timer is stopped before posting, so the label does not keep counting
                    // while the request is in flight. A missing stored break throws
                    // NullPointerException, which is caught here.
                    submitBreakStatusApi(userDataSource.getUserBreak().getJSONArray("stop_ids").getInt(0), "complete");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears state only when both the handler and the runnable are set. After this call
     * breakInProgress can build a new countdown from zero.
     */
    private void disableBreakTimer() {
        if (handler != null) {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
                remainingMillis = 0;
            }
        }
    }

    /**
     * Set the datasets to UI items which are retrieved from database or apis
     */
    private void init() {
        // Reads the stored upcoming stop and chooses one of three states: a break card, the order
        // panel, or the empty panel. All three callers reach it only after the stored stop has
        // been updated.
        try {
            if (userDataSource.getUserUpcomingStop() != null) {
                try {
                    String stopTypeString = userDataSource.getUserUpcomingStop().getString("stop_type");
                    // Break stops never show the order panel. The server status alone picks
                    // between the running and not-yet-started break views.
                    if (stopTypeString.equals("break")) {
                        JSONObject statusJson = userDataSource.getUserUpcomingStop();
                        fragmentMapOrderLL.setVisibility(View.GONE);
                        fragmentMapNoOrderLL.setVisibility(View.GONE);
                        fragmentMapUpcomingBreakCV.setVisibility(View.VISIBLE);
                        if (statusJson.getString("status").equals("arrived")) {
                            // A break with status "arrived" is copied under "break" so that
                            // onResume can rebuild its countdown. BROADCAST_USER_OFFLINE is then
                            // sent to the rest of the app.
                            userDataSource.addUserData("break", statusJson.toString());
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BROADCAST_USER_OFFLINE));
                            breakInProgress();
                        } else {
                            // A break that has not started must not leave an older running break
                            // stored, or onResume would restart a countdown for it.
                            userDataSource.removeUserData("break");
                            nextBreakInit();
                        }
                    } else {
                        // Any non-break stop clears the stored break for the same reason before
                        // filling the order panel.
                        userDataSource.removeUserData("break");
                        fragmentMapNoOrderLL.setVisibility(View.GONE);
                        fragmentMapOrderLL.setVisibility(View.VISIBLE);
                        fragmentMapUpcomingBreakCV.setVisibility(View.GONE);
                        fragmentMapOrderNameTV.setText(userDataSource.getUserUpcomingStop().getString("stop_name"));
                        fragmentMapOrderAddressTV.setText(getAddress(userDataSource.getUserUpcomingStop().getJSONObject("address")));
                        fragmentMapOrderEstimatedTimeTV.setText(userDataSource.getUserUpcomingStop().getString("estimated_time_on_stop") + " min");
                        // Shows the estimated arrival as HH:mm in the device's zone; an unparsable
                        // value leaves the text empty.
                        fragmentMapOrderEstimatedArrivalTV.setText(convertedTime(userDataSource.getUserUpcomingStop().getString("estimated_arrival")));
                        // Instructions that are JSON null or an empty string hide the notes block
                        // completely.
                        if (!userDataSource.getUserUpcomingStop().isNull("instructions") && !userDataSource.getUserUpcomingStop().getString("instructions").isEmpty()) {
                            fragmentMapOrderNotesLL.setVisibility(View.VISIBLE);
                            // The limit is lifted before the text is set, so the next layout
                            // measures every line of the instructions.
                            fragmentMapOrderInstructionsTV.setMaxLines(Integer.MAX_VALUE);
                            fragmentMapOrderInstructionsTV.setText(userDataSource.getUserUpcomingStop().getString("instructions"));
                            // This count is read before layout has run, so it reflects the
                            // previous layout of the view. The listener below sets the final label
                            // and limit.
                            if (fragmentMapOrderInstructionsTV.getLineCount() == 2) {
                                fragmentMapOrderReadMoreTV.setText(getResources().getString(R.string.read_less));
                            } else {
                                fragmentMapOrderReadMoreTV.setText(getResources().getString(R.string.read_more));
                            }
                            fragmentMapOrderInstructionsTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Removing the listener first makes it run once per init()
                                    // call, instead of on every later layout pass.
                                    fragmentMapOrderInstructionsTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    // Text longer than two lines is cut to two with an ellipsis
                                    // and gets the read-more toggle. Shorter text is capped at two
                                    // lines and the toggle is hidden.
                                    if (fragmentMapOrderInstructionsTV.getLineCount() > 2) {
                                        fragmentMapOrderInstructionsTV.setMaxLines(2);
                                        fragmentMapOrderInstructionsTV.setEllipsize(TextUtils.TruncateAt.END);
                                        fragmentMapOrderReadMoreTV.setVisibility(View.VISIBLE);
                                        fragmentMapOrderReadMoreTV.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // The toggle reads the current line count. At 2
                                                // lines it expands to at most 10; otherwise it
                                                // collapses to 2. Instructions that wrap to 5 lines
                                                // therefore alternate between 2 and 5.
                                                if (fragmentMapOrderInstructionsTV.getLineCount() == 2) {
                                                    fragmentMapOrderReadMoreTV.setText(getResources().getString(R.string.read_less));
                                                    fragmentMapOrderInstructionsTV.setMaxLines(10);
                                                } else {
                                                    fragmentMapOrderReadMoreTV.setText(getResources().getString(R.string.read_more));
                                                    fragmentMapOrderInstructionsTV.setMaxLines(2);
                                                }
                                            }
                                        });
                                    } else {
                                        fragmentMapOrderInstructionsTV.setMaxLines(2);
                                        fragmentMapOrderReadMoreTV.setVisibility(View.GONE);
                                        fragmentMapOrderInstructionsTV.setEllipsize(TextUtils.TruncateAt.END);
                                    }
                                }
                            });
                        } else {
                            fragmentMapOrderNotesLL.setVisibility(View.GONE);
                        }
                        // Without package_info the three fields show zero placeholders instead of
                        // keeping values from an earlier stop.
                        if (!userDataSource.getUserUpcomingStop().isNull("package_info")) {
                            fragmentMapOrderPackageTV.setText(userDataSource.getUserUpcomingStop().getJSONObject("package_info").getString("total_packages") + " colli");
                            fragmentMapOrderVolumeTV.setText(getVolumeTrimmed(userDataSource.getUserUpcomingStop().getJSONObject("package_info").getDouble("total_volume")));
                            fragmentMapOrderWeightTV.setText(getWeightTrimmed(userDataSource.getUserUpcomingStop().getJSONObject("package_info").getDouble("total_weight")));
                        } else {
                            fragmentMapOrderVolumeTV.setText("0.0 m3");
                            fragmentMapOrderWeightTV.setText("0.0 kg");
                            fragmentMapOrderPackageTV.setText("0 colli");
                        }
                        String stopType = userDataSource.getUserUpcomingStop().getString("stop_type");
                        // Any stop_type other than pickup, delivery or batch_pickup gets the batch
                        // delivery icon, label and colours.
                        switch (stopType) {
                            case "pickup":
                                fragmentMapOrderStopTypeIV.setImageResource(R.drawable.image_pickup);
                                fragmentMapOrderStopTypeTV.setText(getResources().getString(R.string.pick_up));
                                fragmentMapOrderStopTypeTV.setTextColor(getResources().getColor(R.color.textColor7));
                                fragmentMapOrderStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid7));
                                break;
                            case "delivery":
                                fragmentMapOrderStopTypeIV.setImageResource(R.drawable.image_delivery);
                                fragmentMapOrderStopTypeTV.setText(getResources().getString(R.string.delivery));
                                fragmentMapOrderStopTypeTV.setTextColor(getResources().getColor(R.color.textColor11));
                                fragmentMapOrderStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid23));
                                break;
                            case "batch_pickup":
                                fragmentMapOrderStopTypeIV.setImageResource(R.drawable.image_batch_pickup);
                                fragmentMapOrderStopTypeTV.setText(getResources().getString(R.string.batch_pickup));
                                fragmentMapOrderStopTypeTV.setTextColor(getResources().getColor(R.color.textColor7));
                                fragmentMapOrderStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid7));
                                break;
                            default:
                                fragmentMapOrderStopTypeIV.setImageResource(R.drawable.image_batch_delivery);
                                fragmentMapOrderStopTypeTV.setText(getResources().getString(R.string.batch_delivery));
                                fragmentMapOrderStopTypeTV.setTextColor(getResources().getColor(R.color.textColor11));
                                fragmentMapOrderStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid23));
                                break;
                        }
                        // A new adapter is created on each init() over the array getImagesApi just
                        // stored. The visibility of the list itself is set in getImagesApi, not
                        // here.
                        ImageUrlListAdapter orderImageAdapter = new ImageUrlListAdapter(currentImagesArray);
                        fragmentMapOrderImageRV.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                        fragmentMapOrderImageRV.setAdapter(orderImageAdapter);
                        orderImageAdapter.setOnClickListener(new ImageUrlListAdapter.OnClickListener() {
                            @Override
                            public void onSelect(int position) {
                                try {
                                    Intent intent = new Intent(getContext(), ImageFullScreenActivity.class);
                                    intent.putExtra("isUrl", true);
                                    intent.putExtra("position", position);
                                    // position indexes the same array the adapter shows. Each item
                                    // must hold image.download_url, or JSONException is caught and
                                    // nothing opens.
                                    intent.putExtra("image", currentImagesArray.getJSONObject(position).getJSONObject("image").getString("download_url"));
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Draw the route to the upcoming stop after a short delay
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The coordinates are read when the delayed task runs, so
                                        // a stop replaced within that second is the one routed to.
                                        fetchRoute(userDataSource.getUserUpcomingStopLatitude(), userDataSource.getUserUpcomingStopLongitude());
                                    }
                                }, 1000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With no stored stop the empty panel is shown, and the style is reloaded when the
                // map is ready. Reloading drops the route source and layer added by fetchRoute,
                // and the location component is then re-enabled on the new style.
                fragmentMapOrderLL.setVisibility(View.GONE);
                fragmentMapNoOrderLL.setVisibility(View.VISIBLE);
                fragmentMapUpcomingBreakCV.setVisibility(View.GONE);
                if (mainMapBoxMap != null) {
                    mainMapBoxMap.setStyle(settingsDataSource.getMapBoxStyle(), new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(@NonNull Style style) {
                            enableLocationComponent(style);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GETs the upcoming stop, breaks included, and stores it. Every path ends in init(), either
     * directly or after getImagesApi. activeProgress only decides whether the blocking dialog is
     * shown and dismissed.
     */
    private void getUpcomingStopsApi(boolean activeProgress) {
        if (activeProgress) {
            progressDialog.show();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://app.tms-host.example/api/v2/mobile-app/stops/upcoming?includeBreaks=true", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (activeProgress) {
                    progressDialog.dismiss();
                }
                // An empty body means no upcoming stop; the stored one is removed so init() shows
                // the empty panel.
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject responseJSON = new JSONObject(decodeUTFString(response));
                        userDataSource.addUserData("upcomingStop", responseJSON.toString());
                        if (!userDataSource.getUserUpcomingStop().getString("stop_type").equals("break")) {
                            // For order stops OrderReceivedService is started with the stop_ids
                            // array as a JSON string; breaks skip it.
                            getActivity().startService(new Intent(getContext(), OrderReceivedService.class).putExtra("stop_ids", userDataSource.getUserUpcomingStop().getJSONArray("stop_ids").toString()));
                        }
                    } catch (Exception urlError) {
                        // Any parse or field error also clears the stored stop, so a bad response
                        // is shown as "no order" rather than as stale data.
                        urlError.printStackTrace();
                        userDataSource.removeUserData("upcomingStop");
                    }
                } else {
                    userDataSource.removeUserData("upcomingStop");
                }
                if (userDataSource.getUserUpcomingStop() != null) {
                    try {
                        String stopTypeString = userDataSource.getUserUpcomingStop().getString("stop_type");
                        if (!stopTypeString.equals("break")) {
                            if (userDataSource.getUserUpcomingStop() != null) {
                                getImagesApi(userDataSource.getUserUpcomingStop().getJSONArray("stop_ids").getString(0));
                            } else {
                                init();
                            }
                        } else {
                            init();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        init();
                    }
                } else {
                    init();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (activeProgress) {
                    progressDialog.dismiss();
                }
                error.printStackTrace();
                // On a failed request the error is reported with an empty JSON object as the body,
                // the stored stop is cleared, and the empty panel follows.
                parseVolleyErrorAlert(error, "https://app.tms-host.example/api/v2/mobile-app/stops/upcoming?includeBreaks=true", new JSONObject().toString());
                userDataSource.removeUserData("upcomingStop");
                init();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The stored access token is sent unchanged as the Authorization value; no scheme
                // prefix is added here.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        BaseActivity.getRequestQueue(getContext()).add(stringRequest);
    }

    /**
     * Loads the location images for one stop id and then always calls init(), whether the request
     * succeeds, fails or returns nothing.
     */
    private void getImagesApi(String stopId) {
        String urlString = "https://app.tms-host.example/api/v2/mobile-app/stops/<STOP_ID>/location/images".replace("<STOP_ID>", stopId);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        // The array is replaced only when parsing succeeds, and the list is hidden
                        // when the server returns zero images.
                        currentImagesArray = new JSONArray(decodeUTFString(response));
                        if (currentImagesArray.length() > 0) {
                            fragmentMapOrderImageRV.setVisibility(View.VISIBLE);
                        } else {
                            fragmentMapOrderImageRV.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An empty or unparsable body still shows the stop, with the previous image array.
                init();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On error the array and list keep their previous contents, and the stop is shown
                // anyway.
                parseVolleyErrorAlert(error, urlString, new JSONObject().toString());
                init();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        BaseActivity.getRequestQueue(getContext()).add(stringRequest);
    }

    /**
     * Asks for confirmation before skipping a break. breakId is the first stop id of the upcoming
     * break.
     */
    private void cancelBreakDialog(final int breakId) {
        final Dialog alertDialog = new Dialog(getContext());
        alertDialog.setContentView(R.layout.dialog_alert_cancel_break);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the two buttons close it; "yes" posts the cancellation before
        // dismissing.
        alertDialog.setCancelable(false);
        alertDialog.show();
        CardView cancelBreakNoCV = alertDialog.findViewById(R.id.dialogAlertCancelBreakNoCV);
        CardView cancelBreakYesCV = alertDialog.findViewById(R.id.dialogAlertCancelBreakYesCV);
        cancelBreakYesCV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitBreakStatusApi(breakId, "cancelled");
                alertDialog.dismiss();
            }
        });
        cancelBreakNoCV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * POSTs break_id and new_status ("arrived", "cancelled" or "complete"). On success the stored
     * break is cleared and the stop is reloaded with the progress dialog; on error only an alert
     * is shown.
     */
    private void submitBreakStatusApi(final int breakId, final String breakStatus) {
        progressDialog.show();
        final JSONObject bodyJsonObject = new JSONObject();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.tms-host.example/api/v2/mobile-app/break", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (breakStatus.equals("cancelled")) {
                    userDataSource.removeUserData("break");
                    getUpcomingStopsApi(true);
                } else if (breakStatus.equals("arrived")) {
                    userDataSource.removeUserData("break");
                    getUpcomingStopsApi(true);
                } else {
                    userDataSource.removeUserData("break");
                    // Only the "complete" outcome starts UpdateGpsService; the other two statuses
                    // go straight to the reload.
                    getActivity().startService(new Intent(getActivity(), UpdateGpsService.class));
                    getUpcomingStopsApi(true);
                }
            }
        },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    error.printStackTrace();
                    // The error report uses the same object that getBody fills, so it contains
                    // break_id and new_status once the body has been built.
                    parseVolleyErrorAlert(error, "https://app.tms-host.example/api/v2/mobile-app/break", bodyJsonObject.toString());
                }
            }) {
            @Override
            public byte[] getBody() {
                try {
                    // Fields are written when Volley asks for the body. Repeated calls overwrite
                    // the same two keys, so the body stays the same.
                    bodyJsonObject.put("break_id", breakId);
                    bodyJsonObject.put("new_status", breakStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getBytes without a charset uses the platform default, which on Android is UTF-8.
                return bodyJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue requestQueue = BaseActivity.getRequestQueue(getContext());
        requestQueue.add(stringRequest);
    }

    @SuppressWarnings({"MissingPermission"})
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        if (mainMapBoxMap != null) {
            if (PermissionsManager.areLocationPermissionsGranted(requireContext())) {
                // The start view is the last position known to MyGPS, at zoom 14, facing north and
                // flat.
                CameraPosition position = new CameraPosition.Builder().target(myGPS.getLatLng()).bearing(0).zoom(14).tilt(0).build();
                // Activate LocationComponent
                LocationComponentOptions locationComponentOptions = LocationComponentOptions.builder(getContext()).elevation(2f).accuracyAlpha(0.6f).accuracyAnimationEnabled(true).foregroundDrawable(R.drawable.image_my_location).build();
                LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions.builder(getContext(), loadedMapStyle).locationComponentOptions(locationComponentOptions).build();
                LocationComponent locationComponent = mainMapBoxMap.getLocationComponent();
                locationComponent.activateLocationComponent(locationComponentActivationOptions);
                // Enable to make component visible
                locationComponent.setLocationComponentEnabled(true);
                // Set the component's camera mode
                locationComponent.setCameraMode(CameraMode.TRACKING);
                // Set the component's render mode
                locationComponent.setRenderMode(RenderMode.NORMAL);
                mainMapBoxMap.setCameraPosition(position);
            } else {
                permissionsManager = new PermissionsManager(new PermissionsListener() {
                    @Override
                    public void onExplanationNeeded(List<String> permissionsToExplain) {
                        Toast.makeText(getContext(), "Permission not set", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionResult(boolean granted) {
                        if (granted) {
                            // A new MyGPS is built after the grant, so positions come from a
                            // helper created with permission in place.
                            myGPS = new MyGPS(getContext());
                            mainMapBoxMap.getStyle(new Style.OnStyleLoaded() {
                                @Override
                                public void onStyleLoaded(@NonNull Style style) {
                                    enableLocationComponent(style);
                                }
                            });
                        } else {
                            Toast.makeText(getContext(), "Location Permission Denied", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                permissionsManager.requestLocationPermissions(getActivity());
            }
        }
    }

    /**
     * Draws a driving route from the current MyGPS position to the given stop. The style is
     * reloaded first, so the sources and layer can be added again without clashing with ones from
     * an earlier call.
     */
    private void fetchRoute(double latitude, double longitude) {
        if (mainMapBoxMap != null) {
            mainMapBoxMap.setStyle(settingsDataSource.getMapBoxStyle(), new Style.OnStyleLoaded() {
                @Override
                public void onStyleLoaded(@NonNull final Style style) {
                    // Point takes longitude first, unlike LatLng; both points are built from
                    // separate latitude and longitude arguments.
                    final Point originPoint = Point.fromLngLat(myGPS.getLongitude(), myGPS.getLatitude());
                    final Point destinationPoint = Point.fromLngLat(longitude, latitude);
                    // The sources must exist before initLayers adds the line layer that refers to
                    // ROUTE_SOURCE_ID.
                    initSource(style, originPoint, destinationPoint);
                    initLayers(style);
                    // Get the directions route from the Mapbox Directions API
                    MapboxDirections client = MapboxDirections.builder()
                        .origin(originPoint)
                        .destination(destinationPoint)
                        .overview(DirectionsCriteria.OVERVIEW_FULL)
                        .profile(DirectionsCriteria.PROFILE_DRIVING)
                        .accessToken(getString(R.string.map_box_key))
                        .build();
                    // The request runs asynchronously. The route is written to the style later,
                    // inside the callback.
                    client.enqueueCall(new Callback<DirectionsResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<DirectionsResponse> call, @NonNull retrofit2.Response<DirectionsResponse> response) {
                            // A missing body returns silently; an empty routes list shows a toast
                            // and draws nothing.
                            if (response.body() == null) {
                                return;
                            } else if (response.body().routes().size() < 1) {
                                Toast.makeText(getContext(), "Error fetching route", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            directionsRoute = response.body().routes().get(0);
                            mainMapBoxMap.getStyle(new Style.OnStyleLoaded() {
                                @Override
                                public void onStyleLoaded(@NonNull Style style) {
                                    // Retrieve and update the source designated for showing the directions route
                                    GeoJsonSource source = style.getSourceAs(ROUTE_SOURCE_ID);
                                    if (source != null) {
                                        // The route geometry is decoded as an encoded polyline
                                        // with six decimal places of precision, matching
                                        // PRECISION_6.
                                        source.setGeoJson(LineString.fromPolyline(directionsRoute.geometry(), Constants.PRECISION_6));
                                    }
                                    // Fit the camera to the origin and destination points
                                    LatLngBounds latLngBounds = new LatLngBounds.Builder().include(new LatLng(originPoint.latitude(), originPoint.longitude())).include(new LatLng(destinationPoint.latitude(), destinationPoint.longitude())).build();
                                    // Padding is left 100, top 100, right 100 and bottom 1200
                                    // pixels, so both points fit in the upper part of the map. The
                                    // camera moves over 5000 ms.
                                    mainMapBoxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100, 100, 100, 1200), 5000);
                                }
                            });
                        }

                        // A failed request leaves the route source empty and shows nothing to the
                        // user.
                        @Override
                        public void onFailure(@NonNull Call<DirectionsResponse> call, @NonNull Throwable throwable) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Moves the camera to the MyGPS position at zoom 17 with a 60-degree tilt. It assumes
     * mainMapBoxMap is already set.
     */
    private void resetMapPosition() {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(myGPS.getLatLng()).bearing(0).zoom(17).tilt(60).build();
        mainMapBoxMap.setCameraPosition(cameraPosition);
    }

    private void externalNavigation(double latitude, double longitude) {
        // For latitude 52.1 and longitude 4.3 the destination parameter is "52.1,4.3", and driving
        // mode is requested.
        String latLong = latitude + "," + longitude;
        // Only the destination is passed. The current position is not part of the link.
        String urlString = "http://maps.google.com/maps?daddr=" + latLong + "&mode=driving";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        startActivity(intent);
    }

    /**
     * Adds an empty route source, which fetchRoute fills later, and an icon source holding the
     * origin and destination as two point features.
     */
    private void initSource(@NonNull Style loadedMapStyle, Point originPoint, Point destinationPoint) {
        loadedMapStyle.addSource(new GeoJsonSource(ROUTE_SOURCE_ID));
        GeoJsonSource iconGeoJsonSource = new GeoJsonSource(ICON_SOURCE_ID, FeatureCollection.fromFeatures(new Feature[]{Feature.fromGeometry(originPoint), Feature.fromGeometry(destinationPoint)}));
        loadedMapStyle.addSource(iconGeoJsonSource);
    }

    private void initLayers(@NonNull Style loadedMapStyle) {
        // Draws the route source as a 6-pixel line with round caps and joins.
        LineLayer routeLayer = new LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID);
        // Add the LineLayer to the map. This layer will display the directions route.
        routeLayer.setProperties(PropertyFactory.lineCap(Property.LINE_CAP_ROUND), PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND), PropertyFactory.lineWidth(6f), PropertyFactory.lineColor(Color.parseColor("#0049D6")));
        loadedMapStyle.addLayer(routeLayer);
    }

    /**
     * Subscribes to live updates of the upcoming stop on a per-driver channel. Handled messages go
     * through the same store-then-images-then-init path as the REST reload.
     */
    private void initPubSub() {
        client = new Client("wss://app.tms-host.example/pubsub/pubsub?format=protobuf", new Options(), new EventListener() {
            @Override
            public void onConnect(Client client, ConnectEvent event) {
                Log.d("PS-UpcomingStops", "Connected");
            }

            @Override
            public void onDisconnect(Client client, DisconnectEvent event) {
                Log.d("PS-UpcomingStops", "Disconnected: " + event.getReason());
            }
        });
        // The token is set before connect. The subscription is created after connect is requested,
        // and subscribe is called last.
        client.setToken(userDataSource.getAccessToken());
        client.connect();
        // For org id 7 and driver id 42 the channel is "org/7/upcoming-stop-with-breaks/42".
        String subName = "org/" + userDataSource.getOrgId() + "/upcoming-stop-with-breaks/" + userDataSource.getUserDriverId();
        Subscription subscription = client.newSubscription(subName, new SubscriptionEventListener() {
            @Override
            public void onSubscribeSuccess(Subscription sub, SubscribeSuccessEvent event) {
                Log.d("PS-UpcomingStops", "Subscribed");
            }

            @Override
            public void onSubscribeError(Subscription sub, SubscribeErrorEvent event) {
                Log.d("PS-UpcomingStops", "Subscription-Error: " + event.getMessage());
            }

            @Override
            public void onPublish(Subscription sub, PublishEvent event) {
                // The payload bytes are decoded as UTF-8 JSON. Messages that do not parse are
                // caught and ignored.
                final String data = new String(event.getData(), StandardCharsets.UTF_8);
                Log.d("PS-UpcomingStops", "Data: " + data);
                try {
                    JSONObject responseJSON = new JSONObject(data);
                    // Only messages whose "a" field is "R" change anything; their "d" object is
                    // the new stop.
                    if (responseJSON.getString("a").equals("R")) {
                        JSONObject stopJSON = responseJSON.getJSONObject("d");
                        // A null or empty stop_ids array means there is no upcoming stop, so the
                        // stored one is removed.
                        if (!stopJSON.isNull("stop_ids") && stopJSON.getJSONArray("stop_ids").length() > 0) {
                            userDataSource.addUserData("upcomingStop", stopJSON.toString());
                        } else {
                            userDataSource.removeUserData("upcomingStop");
                        }
                        // Storage is updated on the callback thread. Image loading and init(),
                        // which touch views, are moved to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (userDataSource.getUserUpcomingStop() != null) {
                                    try {
                                        String stopTypeString = userDataSource.getUserUpcomingStop().getString("stop_type");
                                        if (!stopTypeString.equals("break")) {
                                            if (userDataSource.getUserUpcomingStop() != null) {
                                                getImagesApi(userDataSource.getUserUpcomingStop().getJSONArray("stop_ids").getString(0));
                                            } else {
                                                init();
                                            }
                                        } else {
                                            init();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        init();
                                    }
                                } else {
                                    init();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        subscription.subscribe();
    }

    /**
     * Turns a timestamp into "HH:mm" in the device's time zone, or returns "" if it cannot be
     * parsed.
     */
    private String convertedTime(String dateTime) {
        dateTime = dateTime.replace("T", " ");
        // Here Z becomes a trailing space rather than being removed. DateFormat.parse(String) does
        // not require the text to be fully consumed, so the space is left unread.
        dateTime = dateTime.replace("Z", " ");
        Date estimatedArrivalTime;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The parsed instant is GMT, but the Calendar uses the default zone. On a device at GMT+2,
        // 14:30 GMT is returned as "16:30".
        Calendar modifiedDate = Calendar.getInstance();
        String toReturn = "";
        try {
            estimatedArrivalTime = simpleDateFormat.parse(dateTime);
            modifiedDate.setTime(estimatedArrivalTime);
            int hour = modifiedDate.get(Calendar.HOUR_OF_DAY);
            int minute = modifiedDate.get(Calendar.MINUTE);
            toReturn = (new DecimalFormat("00")).format(hour) + ":" + (new DecimalFormat("00")).format(minute);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }
}
