/*
 * Gates app start on fine-location permission, then, with GPS on and a user logged in, tags crash
 * reports with that user and runs a chain of network calls that fills the local user store before
 * opening the main screen; without a login it opens the login screen instead. The chain starts
 * with an update check, which may show a once-a-day update dialog. It then fetches driver details,
 * status, vehicles, addresses, statistics, stops, today's completed orders and the day's work
 * schedule in that fixed order, and each step calls the next from both its success and its error
 * callback. A 401 on the details call renews the token and restarts from details, while a failed
 * renewal wipes stored user and settings data and relaunches this screen. Permission denial shows
 * a dialog that can open the app's system settings, and coming back from there runs the checks
 * again.
 */
package com.fendatro;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fendatro.core.ApiHandler;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;
import com.fendatro.services.UpdateGpsService;

import io.sentry.Sentry;
import io.sentry.protocol.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants such as DATE_FORMAT and SYSTEM_UI_FLAGS, and the members settingsDataSource, myGPS and
 * getRequestQueue, are not declared in this class and come from its supertypes.
 */
public class SplashActivity extends BaseActivity implements WebConstants {

    /**
     * Shared store for the session: tokens, org and role ids, and the JSON text each fetch writes
     * under keys such as driverDetails and stopsList.
     */
    UserDataSource userDataSource;

    /**
     * Guards init so its body runs once per reset; it is cleared on first entry and set back to
     * true only in onResume, when settingsDataSource reports a return from settings.
     */
    boolean isNotInit = true;
    boolean isNotPaused = true;
    /**
     * Set when the user leaves through the settings dialog; nothing in this class sets it back, so
     * every later onResume rechecks the location permission.
     */
    boolean fromSettings = false;

    /**
     * updatePrefs holds the day the update alert was last shown; currentDayPrefs holds today's
     * formatted date written in onCreate, which the update check compares against.
     */
    SharedPreferences updatePrefs, currentDayPrefs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        userDataSource = UserDataSource.sharedInstance(this);

        // Runtime permission checks exist only from API 23 (M); older versions grant the
        // permission at install, so init runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 0 is the one onRequestPermissionsResult matches to continue into
                // init or to show the settings dialog.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            } else {
                init();
            }
        } else {
            init();
        }

        // Today's date, formatted with DATE_FORMAT, is stored under currentDate for the update
        // check. init runs before these lines, so the update request may already be queued when
        // they execute; its callback reads currentDayPrefs only later.
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        String currentDateFormat = dateFormat.format(currentDate);
        currentDayPrefs = getSharedPreferences("currentDate", MODE_PRIVATE);
        currentDayPrefs.edit().putString("currentDate", currentDateFormat).apply();
    }

    /**
     * set up crash reporting for the user and start loading data, or go to login when not logged in
     */
    private void init() {
        // Later calls from onRequestPermissionsResult, checkLocationPermission or onResume do
        // nothing until onResume resets the flag.
        if (isNotInit) {
            // The flag is cleared before the GPS check, so with GPS off nothing runs and further
            // calls are ignored unless onResume resets isNotInit.
            isNotInit = false;

            if (myGPS.isGpsEnabled()) {
                if (settingsDataSource.isUserLoggedIn()) {
                    // Sentry gets the driver id plus org_id as an extra field, and Crashlytics
                    // gets the same driver id, so later crash reports name the logged-in driver.
                    User user = new User();
                    Map<String, String> map = new HashMap<>();
                    user.setId(userDataSource.getUserDriverId());
                    map.put("org_id", userDataSource.getOrgId());
                    user.setOthers(map);
                    Sentry.setUser(user);

                    FirebaseCrashlytics.getInstance().setUserId(userDataSource.getUserDriverId());

                    // The update check leads on either to getDriverDetailsApi or to the update
                    // dialog, whose Not now button continues the chain.
                    checkUpdateAvailableApi();
                } else {
                    // Clearing the user means reports sent after logout are not tied to an earlier
                    // driver.
                    Sentry.setUser(null);
                    FirebaseCrashlytics.getInstance().setUserId("Unknown");

                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    // finish removes the splash from the back stack, so Back from the login screen
                    // does not return here.
                    finish();
                }

            }
        }
    }

    /**
     * showErrorAlertSettings layout alert method with custom layout (if there is an error message)
     *
     * @param message -> the message wanted to show
     */
    private void showErrorAlertSettings(String message) {
        // The dialog is not cancelable, so Back or an outside tap cannot dismiss it, and its two
        // buttons are the only ways out.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_location_alert);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();

        CardView closeCardView = dialog.findViewById(R.id.dialogAlertCloseCV);
        CardView goToSettingsCardView = dialog.findViewById(R.id.dialogAlertGoToSettingsCV);
        TextView errorMessageTV = dialog.findViewById(R.id.dialogAlertMessageTV);

        errorMessageTV.setText(message);

        goToSettingsCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens this app's details page in system settings, addressed by a package Uri
                // built from the app's own package name.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                dialog.dismiss();
                // Marks the trip out so that onResume, on return, rechecks the permission through
                // checkLocationPermission.
                fromSettings = true;
            }
        });

        closeCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Close ends the splash entirely, since without the permission the loading chain
                // never starts.
                finish();
            }
        });
    }

    /**
     * refreshToken api if its 401
     */
    private void refreshTokenApi() {

        // Org and role ids go in the query string, while the refresh token and sequence go in the
        // JSON body built by getBody.
        final String refreshUrl = "https://app.fleetdriver.example/api/v2/authenticate/refresh" + "?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();

        final StringRequest refreshTokenRequest = new StringRequest(Request.Method.POST, refreshUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    if (!response.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The reply is handed whole to updateRefreshToken, and the details
                            // call is retried; its getHeaders reads the access token afresh, so
                            // the retry sends the renewed one.
                            userDataSource.updateRefreshToken(jsonObject);
                            getDriverDetailsApi();
                        } catch (Exception e) {
                            // A reply that cannot be read renews nothing, so it ends as a failed
                            // refresh does.
                            e.printStackTrace();
                            userDataSource.deleteUserData();
                            settingsDataSource.deleteSettingsData();

                            startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                            finish();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Wiping stored user and settings data and relaunching this activity restarts the
                // whole flow, from the permission check onward, on the cleared data.
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();

                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        })
        {
            @Override
            public byte[] getBody() {

                // The body is an object with token and seq fields; if a put throws JSONException,
                // filling stops and whatever was already put is sent.
                JSONObject bodyJson = new JSONObject();
                try {
                    bodyJson.put("token", userDataSource.getRefreshToken());
                    bodyJson.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // getBytes uses the platform default charset, which is UTF-8 on Android.
                return bodyJson.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue requestQueue = getRequestQueue(getApplicationContext());
        // Clearing the shared queue's cache drops every cached reply, not only ones for this
        // request.
        requestQueue.getCache().clear();
        requestQueue.add(refreshTokenRequest);
    }

    /**
     * get driver details, refreshing the token on 401
     */
    private void getDriverDetailsApi() {

        final String driverDetailsUrl = "https://app.fleetdriver.example/api/v2/mobile-app/details";

        final StringRequest driverDetailsRequest = new StringRequest(Request.Method.GET, driverDetailsUrl,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    if (!response.equals("")) {
                        try {
                            // Each fetch decodes the body, parses it to confirm it is JSON, and
                            // stores the re-serialized text; a parse failure is only logged, and
                            // the value stored before stays in place.
                            String decodedResponse = decodeUTFString(response);
                            JSONObject jsonObject = new JSONObject(decodedResponse);
                            userDataSource.addUserData("driverDetails", jsonObject.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached after success and after an empty reply or parse failure alike, so a bad
                // details payload does not halt loading.
                getDriverStatusApi();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // parseVolleyErrorAlert gets the error, the URL and an empty JSON body for every
                // failure, including a 401 that is then retried.
                parseVolleyErrorAlert(error, driverDetailsUrl, new JSONObject().toString());
                // A 401 sends the flow to refreshTokenApi, which calls this method again once the
                // token is renewed. Any other HTTP status, or no reply at all, skips ahead to the
                // status call.
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {
                        refreshTokenApi();
                    } else {
                        getDriverStatusApi();
                    }
                } else {
                    getDriverStatusApi();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Volley asks for headers when it sends the request, so a retry after
                // refreshTokenApi carries the renewed token.
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(driverDetailsRequest);
    }

    /**
     * Stores the user-status reply as driverStatus, then moves on to the vehicle list after
     * success and after errors.
     */
    private void getDriverStatusApi() {
        final String driverStatusUrl = "https://app.fleetdriver.example/api/v1/mobile-app/user-status";
        final StringRequest driverStatusRequest = new StringRequest(Request.Method.GET, driverStatusUrl,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    if (!response.equals("")){
                        try {
                            String decodedResponse = decodeUTFString(response);
                            JSONObject jsonObject = new JSONObject(decodedResponse);
                            userDataSource.addUserData("driverStatus", jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                getVehicleListApi();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Here and in the later error handlers, the next fetch is queued before the error
                // goes to parseVolleyErrorAlert; a 401 on these calls is not refreshed, and the
                // chain simply continues.
                getVehicleListApi();
                parseVolleyErrorAlert(error, driverStatusUrl, new JSONObject().toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(driverStatusRequest);
    }

    /**
     * get vehicle details
     */
    private void getVehicleListApi() {
        final String vehiclesUrl = "https://app.fleetdriver.example/api/v2/mobile-app/driver/vehicles";
        final StringRequest vehicleListRequest = new StringRequest(Request.Method.GET, vehiclesUrl,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    if (!response.equals("")){
                        try {
                            String decodedResponse = decodeUTFString(response);
                            // Vehicles are parsed as a JSON array; a reply that is an object
                            // throws, is only logged, and leaves the stored vehicleDetails
                            // unchanged.
                            JSONArray jsonArray = new JSONArray(decodedResponse);
                            userDataSource.addUserData("vehicleDetails", jsonArray.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                getDriverAddressesApi();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                getDriverAddressesApi();
                parseVolleyErrorAlert(error, vehiclesUrl, new JSONObject().toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(vehicleListRequest);
    }

    /**
     * get all driver addresses
     */
    private void getDriverAddressesApi() {
        final String addressesUrl = "https://app.fleetdriver.example/api/v2/mobile-app/addresses";
        final StringRequest driverAddressesRequest = new StringRequest(Request.Method.GET, addressesUrl,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    if (!response.equals("")){
                        try {
                            String decodedResponse = decodeUTFString(response);
                            JSONObject jsonObject = new JSONObject(decodedResponse);
                            userDataSource.addUserData("driverAddress", jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Addresses go on to statistics on both paths, keeping the fixed order of the
                // chain.
                getDriverStatisticsApi();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                getDriverStatisticsApi();
                parseVolleyErrorAlert(error, addressesUrl, new JSONObject().toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(driverAddressesRequest);
    }

    /**
     * Stores upcoming statistics under driverStatistics, then continues to the stops list on
     * success or failure.
     */
    private void getDriverStatisticsApi() {
        final String statisticsUrl = "https://app.fleetdriver.example/api/v2/mobile-app/upcoming/statistics";
        final StringRequest driverStatisticsRequest = new StringRequest(Request.Method.GET, statisticsUrl,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    if (!response.equals("")) {
                        try {
                            String decodedResponse = decodeUTFString(response);
                            JSONObject jsonObject = new JSONObject(decodedResponse);
                            userDataSource.addUserData("driverStatistics", jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                getStopsListApi();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                getStopsListApi();
                parseVolleyErrorAlert(error, statisticsUrl, new JSONObject().toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(driverStatisticsRequest);
    }

    /**
     * get list of all work day stops including breaks
     */
    private void getStopsListApi() {
        final String stopsUrl = "https://app.fleetdriver.example/api/v2/mobile-app/stops?includeBreaks=true";
        final StringRequest stopListRequest = new StringRequest(Request.Method.GET, stopsUrl,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Unlike the other fetches, an empty or null reply removes the stored stopsList,
                // so no list from an earlier load is left behind; a failed parse still keeps the
                // old value.
                if (response != null && !response.equals("")) {
                    try {
                        String decodedResponse = decodeUTFString(response);
                        JSONArray jsonArray = new JSONArray(decodedResponse);
                        userDataSource.addUserData("stopsList", jsonArray.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    userDataSource.removeUserData("stopsList");
                }
                getCompletedStopsListApi();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                getCompletedStopsListApi();
                parseVolleyErrorAlert(error, stopsUrl, new JSONObject().toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(stopListRequest);
    }

    /**
     * get list of today's completed orders
     */
    private void getCompletedStopsListApi() {
        // Today's date in DATE_FORMAT with the default locale; it is passed on to
        // getWorkScheduleApi, so both calls ask for the same day even if midnight passes between
        // them.
        String dateOrdersParam = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
                .format(new Date(System.currentTimeMillis()));
        final String completedOrdersUrl = "https://app.fleetdriver.example/api/v2/mobile-app/orders/complete" + "?date=" + dateOrdersParam;
        final StringRequest completedOrdersRequest = new StringRequest(Request.Method.GET, completedOrdersUrl,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    if (!response.equals("")) {
                        try {
                            String decodedResponse = decodeUTFString(response);
                            JSONArray jsonArray = new JSONArray(decodedResponse);
                            // Completed orders are stored as an array under completedOrders, with
                            // the same keep-old-value rule on parse failure.
                            userDataSource.addUserData("completedOrders", jsonArray.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                getWorkScheduleApi(dateOrdersParam);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                getWorkScheduleApi(dateOrdersParam);
                parseVolleyErrorAlert(error, completedOrdersUrl, new JSONObject().toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(completedOrdersRequest);
    }

    /**
     * get list of work day operation, then open the main screen
     */
    private void getWorkScheduleApi(String dateParam) {
        // whole day range in URL-encoded ISO form with a fixed +02:00 offset
        String completeDateParams = dateParam + "T00%3A00%3A00%2B02%3A00&endTime=" + dateParam + "T23%3A59%3A59%2B02%3A00";
        // The endTime parameter is already inside completeDateParams, so appending it after
        // startTime= yields both query parameters; decoded, they read
        // startTime=<date>T00:00:00+02:00 and endTime=<date>T23:59:59+02:00.
        String scheduleUrl = "https://app.fleetdriver.example/api/v1/mobile-app/workdays" + "?startTime=" + completeDateParams;
        final StringRequest scheduleRequest = new StringRequest(Request.Method.GET, scheduleUrl,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    if (!response.equals("")) {
                        try {
                            String decodedResponse = decodeUTFString(response);
                            JSONArray jsonArray = new JSONArray(decodedResponse);
                            userDataSource.addUserData("workDays", jsonArray.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Last step of the chain: when userDataSource.isUserOnline() is true, the GPS
                // service starts, and then MainActivity opens and this screen finishes, whatever
                // the schedule call returned.
                if (userDataSource.isUserOnline()) {
                    startService(new Intent(getApplicationContext(), UpdateGpsService.class));
                }

                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                parseVolleyErrorAlert(error, scheduleUrl, new JSONObject().toString());

                // Mirrors the success path, so a failed schedule fetch still reaches the main
                // screen.
                if (userDataSource.isUserOnline()) {
                    startService(new Intent(getApplicationContext(), UpdateGpsService.class));
                }

                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(scheduleRequest);
    }

    private void checkUpdateAvailableApi() {
        String updateUrl = "https://updates.fleetdriver.example/driver-update-api/raw/main/android/driver.json";
        // ApiHandler reports through the OnResponse listener set below: onSuccess with the body
        // text, onFailure with the VolleyError.
        ApiHandler apiHandler = new ApiHandler(this, getRequestQueue(this));
        apiHandler.get(updateUrl, false);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    if (!response.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getDouble throws if latest_version is missing or not numeric; that
                            // lands in the catch, and loading continues.
                            double latestVersion = jsonObject.getDouble("latest_version");
                            String appCurrentVersion = "1.42";
                            // Versions are compared as doubles: a latest_version of 1.5 is greater
                            // than 1.42, so the alert path runs, while 1.42 itself or 1.4 go
                            // straight to getDriverDetailsApi.
                            double currentVersion = Double.parseDouble(appCurrentVersion);

                            //app version logic: show the update alert at most once a day
                            updatePrefs = getSharedPreferences("updateDate", MODE_PRIVATE);

                            if (latestVersion > currentVersion) {
                                // The first time an update is seen, today's date is saved and the
                                // alert shows at once.
                                if (!updatePrefs.contains("updateDate")) {
                                    updatePrefs.edit().putString("updateDate", currentDayPrefs.getString("currentDate", "")).apply();
                                    // showUpdateAlert does not continue the chain itself; loading
                                    // resumes only from its Not now button.
                                    showUpdateAlert();
                                } else {
                                    // Otherwise the alert shows again only when today's date
                                    // string sorts after the saved one by compareTo; on the same
                                    // day compareTo returns 0, so loading continues without the
                                    // dialog.
                                    if (currentDayPrefs.getString("currentDate", "").compareTo(updatePrefs.getString("updateDate", "")) > 0) {
                                        updatePrefs.edit().putString("updateDate", currentDayPrefs.getString("currentDate", "")).apply();
                                        showUpdateAlert();
                                    } else {
                                        getDriverDetailsApi();
                                    }
                                }

                            } else {
                                getDriverDetailsApi();
                            }

                        } catch (Exception e) {
                            // A malformed update file is only logged here, and loading goes on as
                            // if no update were available.
                            e.printStackTrace();
                            getDriverDetailsApi();
                        }
                    } else {
                        getDriverDetailsApi();
                    }
                }
            }


            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();

                // A failed update check is treated like no update being available.
                getDriverDetailsApi();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 0 is the one onCreate requests; code 1 is handled the same way.
        if (requestCode == 0) {
            // Granting permission continues into init. Denial, or a request cut short with no
            // result, shows the settings dialog instead of ending silently.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                showErrorAlertSettings("Location Permission Denied Manually, Please enable location permission from system settings");
            }
        } else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                showErrorAlertSettings("Location Permission Denied Manually, Please enable location permission from system settings");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flags are reapplied each time the screen returns to the front, because the platform
        // can clear system UI visibility flags while the window is in the background.
        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAGS);

        // After a trip to app settings, the permission is checked again; the isNotInit guard keeps
        // repeated checks from restarting loading once it has begun.
        if (fromSettings) {
            checkLocationPermission();
        }

        // The flag is cleared first so it takes effect once, and isNotInit is reset so the guard
        // lets init run again.
        if (settingsDataSource.isFromSettings()) {
            settingsDataSource.setUserFromSettings(false);
            isNotInit = true;
            init();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isNotPaused = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        isNotPaused = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        isNotPaused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isNotPaused = false;
    }

    /**
     * Called from onResume after the settings trip. A granted permission runs init; otherwise the
     * same settings dialog reopens, so the user goes round until the permission is granted or
     * Close is pressed.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                showErrorAlertSettings("Location Permission Denied Manually, Please enable location permission from system settings");
            }
        } else {
            init();
        }
    }

    private void showUpdateAlert() {
        // Like the settings dialog, this one cannot be cancelled, so the user must pick Update or
        // Not now.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_update_alert);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();

        CardView updateCardView = dialog.findViewById(R.id.dialogUpdateAlertUpdateCV);
        CardView notNowCardView = dialog.findViewById(R.id.dialogUpdateAlertNotNowCV);

        updateCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = getPackageName();
                // The dialog stays open after Update, so on coming back it is still showing and
                // Not now remains the only way on.
                try {
                    // The market scheme opens the installed store app on this package's page; with
                    // no app for that scheme, ActivityNotFoundException falls back to the store's
                    // web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });

        notNowCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Not now continues the loading chain that the update check paused.
                getDriverDetailsApi();
            }
        });
    }
}
