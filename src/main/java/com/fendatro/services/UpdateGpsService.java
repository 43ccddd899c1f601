/*
 * Reports the device's position to the server while the user is online and not on a break, as a
 * started service that cannot be bound. In onCreate, when fine location permission is granted, it
 * subscribes to GPS and network location updates, goes foreground with a notification, registers
 * one receiver for connectivity changes and for the offline broadcast, and starts a heartbeat on a
 * Handler that reschedules itself. Each location update is stored in currentLocation and sent with
 * a PUT through updateGpsApi. A 401 reply triggers refreshTokenApi, which saves the new token and
 * sends currentLocation again. The heartbeat, the offline broadcast and onDestroy share handler,
 * runnable and broadcastReceiver to stop the service and tear it down.
 */
package com.fendatro.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fendatro.R;
import com.fendatro.SplashActivity;
import com.fendatro.core.MyGPS;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.SettingsDataSource;
import com.fendatro.databases.UserDataSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGpsService extends Service implements WebConstants, LocationListener {

    UserDataSource userDataSource;
    SettingsDataSource settingsDataSource;
    MyGPS myGPS;
    LocationManager locationManager;
    /**
     * Latest position. It is seeded from the last known location in onCreate and replaced in
     * onLocationChanged, and it is what a reconnect and a token refresh send; it stays null until
     * some fix exists.
     */
    Location currentLocation;
    String notificationTitle,notificationContent;
    /**
     * This class's own codes, returned by getConnectivityStatus only below API 23; on API 23 and
     * up the ConnectivityManager constants are returned instead, so callers should only compare
     * against NETWORK_STATUS_NOT_CONNECTED.
     */
    int TYPE_WIFI = 1;
    int TYPE_MOBILE = 2;
    Handler handler;
    Runnable runnable;
    /**
     * Heartbeat period in milliseconds: 15000 means the online and break checks run every 15
     * seconds.
     */
    int heartbeatInterval = 15000;
    BroadcastReceiver broadcastReceiver;
    /**
     * Written only by the connectivity receiver and starting false, so the heartbeat logs that it
     * is waiting for Internet until a connectivity broadcast reports a network.
     */
    private boolean isNetworkConnected = false;

    /**
     * Sentinel from getConnectivityStatus when neither Wi-Fi nor cellular is found, or when the
     * lookup throws.
     */
    private final int NETWORK_STATUS_NOT_CONNECTED = -1010;
    private final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Created lazily by getRequestQueue and stopped in onDestroy; the local of the same name in
     * refreshTokenApi refers to this same queue.
     */
    private RequestQueue mQueue = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myGPS = new MyGPS(this);
        userDataSource = UserDataSource.sharedInstance(this);
        settingsDataSource = SettingsDataSource.sharedInstance(this);

        // Without fine location permission, onCreate skips all of this: no updates, no foreground
        // notification, no receivers and no heartbeat.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Updates come at most every 10000 ms (10 s) and only after a move of at least 5
                // m; both providers report to this one listener, so onLocationChanged can receive
                // fixes from either.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5, this);
                // Seeds currentLocation so that a reconnect can send a position before the first
                // update arrives; this can be null when the network provider has no fix yet.
                currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                currentLocation = myGPS.getLocationObj();
            }
            // A non-null break means the user is on a break, so the else branch stops the service
            // without going foreground.
            if (userDataSource.getUserBreak() == null) {
                // Notification channels exist only from API 26 (O) on, where a foreground
                // notification needs one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startNotification();
                } else {
                    // Before API 26 the service goes foreground with id 1 and an empty
                    // notification.
                    startForeground(1, new Notification());
                }

                // One receiver serves both the system connectivity broadcast and the app-local
                // offline broadcast; it is registered twice below, so onReceive dispatches on the
                // action.
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (ACTION_CONNECTIVITY_CHANGE.equals(intent.getAction())) {
                            if (getConnectivityStatus(context) == NETWORK_STATUS_NOT_CONNECTED) {
                                isNetworkConnected = false;
                                gpsLogs("Network Disconnected");
                            } else {
                                isNetworkConnected = true;
                                // On reconnect, the last known position is sent at once, but only
                                // for a logged-in user who is not on a break, once there is one.
                                if (settingsDataSource.isUserLoggedIn() && userDataSource.getUserBreak() == null && currentLocation != null) {
                                    updateGpsApi(currentLocation);
                                    gpsLogs("Network Connected");
                                }
                            }
                        } else if (BROADCAST_USER_OFFLINE.equals(intent.getAction())) {
                            // Offline: the heartbeat is cancelled first so it cannot reschedule
                            // itself; onDestroy then removes the receivers and the location
                            // updates.
                            handler.removeCallbacks(runnable);
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                };
                // Connectivity changes arrive through the system registration and the offline
                // signal through LocalBroadcastManager; each registration only sees its own kind
                // of broadcast.
                registerReceiver(broadcastReceiver, new IntentFilter(ACTION_CONNECTIVITY_CHANGE));
                LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_USER_OFFLINE));
                // The Handler binds to the thread running onCreate, so the heartbeat runs on that
                // thread.
                handler = new Handler();
                // Heartbeat: keeps running while the user is online and not on a break
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(userDataSource.isUserOnline()) {
                            if(userDataSource.getUserBreak() == null) {
                                if(!isNetworkConnected){
                                    gpsLogs("Waiting for Internet...");
                                }
                                // The heartbeat sends no location itself; it only checks state,
                                // logs and reschedules itself.
                                handler.postDelayed(runnable, heartbeatInterval);
                            }else {
                                // On a break, or when the user is offline in the else branch
                                // below, the heartbeat cancels itself and stops the service.
                                handler.removeCallbacks(runnable);
                                stopForeground(true);
                                stopSelf();
                            }
                        }else {
                            handler.removeCallbacks(runnable);
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                };
                // The first run happens synchronously inside onCreate, so a user already offline
                // or on a break stops the service right here.
                runnable.run();
            } else {
                this.stopSelf();
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY makes the system recreate the service after killing it, which runs onCreate
        // again and repeats the permission and break checks.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationManager is null when permission was missing, since no updates were requested
        // then.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, as when permission was missing or the user was on a break; catching it
            // lets the rest of the teardown run.
            unregisterReceiver(broadcastReceiver);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (mQueue != null) {
            // Stops the service's own Volley queue, so requests still queued are not sent.
            mQueue.stop();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void startNotification() {
        // Chooses the English text when settings say so, and the other language's text otherwise.
        if(settingsDataSource.isUserIsEnglish()){
            notificationTitle = "Currently Online";
            notificationContent = "Your location is currently visible to your administrator";
        }else{
            notificationTitle = "Du er satt p\u00e5 jobb";
            notificationContent = "Du er p\u00e5 jobb og dermed er sporing av deg p\u00e5sl\u00e5tt";
        }
        // The same channel id goes to the channel and to the builder, so the notification is
        // posted to this channel.
        final String channelId = "zd.location";
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        // Request code 1: this intent opens the splash screen when the notification is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // High importance; private lock-screen visibility hides the text on a secure lock screen.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "Status notification",
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentIntent(pendingIntent)
                .setChannelId(channelId)
                .setOngoing(true)
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The channel must exist before startForeground posts the notification, which is why
            // this method runs only on API 26 and up.
            manager.createNotificationChannel(notificationChannel);
        }
        // Id 2 here, while the pre-26 path uses id 1.
        startForeground(2, notification);
    }

    private int getConnectivityStatus(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // On API 23 and up, only the transports of the active network count, so a network
                // that is neither Wi-Fi nor cellular falls through to not connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Network activeNetwork = connectivityManager.getActiveNetwork();
                    final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    // With no active network the capabilities are null, and the exception this
                    // raises is caught below, giving not connected.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return ConnectivityManager.TYPE_WIFI;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return ConnectivityManager.TYPE_MOBILE;
                    }

                } else {
                    // Below API 23 the legacy NetworkInfo type is mapped to this class's own
                    // codes.
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        int type = activeNetwork.getType();
                        if (type == ConnectivityManager.TYPE_MOBILE) {
                            return TYPE_MOBILE;
                        } else if (type == ConnectivityManager.TYPE_WIFI) {
                            return TYPE_WIFI;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return NETWORK_STATUS_NOT_CONNECTED;
    }

    @SuppressLint("MissingPermission")
    private void requestLocation(){
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if(location != null){
                        myGPS.updateLocation(location);
                        updateGpsApi(location);
                    }else {
                        requestLocation();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    requestLocation();
                }
            });
        }
    }

    private void updateGpsApi(final Location location) {
        // The body is filled in getBody at send time, so the timestamp marks when the request was
        // sent, not when the fix was taken.
        final JSONObject bodyJsonObject = new JSONObject();
        final String endpoint = "https://app.routedesk.example/api/v1/mobile-app/gps";

        StringRequest stringRequest = new StringRequest(Request.Method.PUT,
                endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                gpsLogs("Updated location: "+location.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                parseVolleyErrorAlert(error, endpoint, bodyJsonObject.toString());
                // Only a 401 starts a token refresh; errors without a response, such as timeouts
                // or no connection, leave networkResponse null and are only reported.
                if(error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {
                        refreshTokenApi();
                    }
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    bodyJsonObject.put("timestamp", currentTimeStamp());
                    bodyJsonObject.put("latitude", location.getLatitude());
                    bodyJsonObject.put("longitude", location.getLongitude());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                return bodyJsonObject.toString().getBytes();
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> paramsMap = new HashMap<>();
                // The access token goes into the Authorization header as it is stored.
                paramsMap.put("Authorization", userDataSource.getAccessToken());
                paramsMap.put("Content-Type", "application/json");
                return paramsMap;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    private void refreshTokenApi() {

        // POSTs the refresh token and sequence, with org and role ids in the query.
        String endpoint = "https://app.routedesk.example/api/v2/authenticate/refresh?orgid="+userDataSource.getOrgId()+"&roleid="+userDataSource.getRoleId();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null){
                    // An empty reply is ignored, leaving the stored tokens as they were.
                    if(!response.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            userDataSource.updateRefreshToken(jsonObject);
                            // After saving, the latest currentLocation is sent again, not
                            // necessarily the location whose request failed.
                            updateGpsApi(currentLocation);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("token",userDataSource.getRefreshToken());
                    jsonObject.put("seq",userDataSource.getSequence());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                return jsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> paramsMap = new HashMap<>();
                // No Authorization header here; the refresh token travels in the body.
                paramsMap.put("Content-Type", "application/json");

                return paramsMap;
            }
        };
        RequestQueue mQueue = getRequestQueue(getApplicationContext());
        // Clears the shared queue's cache before the refresh request is added.
        mQueue.getCache().clear();
        mQueue.add(stringRequest);
    }

    private String currentTimeStamp(){
        // The instant in UTC, as the "Z" says, whatever the device's zone.
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT_TZ, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private void gpsLogs(String text){
        Log.d("GPS",text);
    }

    /**
     * Synchronized so concurrent callers get a single queue, built from the application context
     * passed in.
     */
    public synchronized RequestQueue getRequestQueue(Context context) {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }
        return mQueue;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Stored before sending, so a later reconnect or token refresh resends the newest fix.
        currentLocation = location;
        updateGpsApi(currentLocation);
        gpsLogs("New location: "+location.toString());
    }
}
