/*
 * Runs the sign-in screen: phone login with an SMS code, email login with a password, and an email
 * password-reset form, all on one layout whose panels click handlers show and hide. Each action
 * posts a JSON body through the shared Volley queue. A successful email or code login stores the
 * whole reply through UserDataSource, sets the logged-in flag and opens SplashActivity. The phone
 * flow keeps the token from the first reply and sends it back with the code, which the SMS
 * retriever and its receiver can fill in and submit. A map behind the form follows the activity
 * lifecycle and, once location permission is granted, pans to the device position.
 */
package com.fendatro;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.MyGPS;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.SMSBroadcastReceiver;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * myGPS is assigned below but not declared in this class, so it comes from BaseActivity, the
 * superclass that also supplies the helpers and data sources used here.
 */
public class LoginActivity extends BaseActivity implements WebConstants
{
    // View
    EditText activityLoginOtpET;
    EditText activityLoginMobileNumberET;

    EditText activityLoginFPEmailET;

    EditText activityLoginEmailET;
    EditText activityLoginPasswordET;

    CardView activityLoginSendCodeCV;
    CardView activityLoginConfirmCodeCV;
    CardView activityLoginEmailCV;
    CardView activityLoginResetPasswordCV;

    LinearLayout activityLoginOTPLL;
    LinearLayout activityLoginEmailLL;
    LinearLayout activityLoginMobileNumberLL;
    LinearLayout activityLoginResetPasswordLL;
    LinearLayout activityLoginForgotPasswordLL;

    RelativeLayout activityLoginTryAgainRL;

    TextView activityLoginToggleTV;
    TextView activityLoginGoToLoginTV;
    TextView activityLoginCheckEmailTV;
    TextView activityLoginMainHeaderTV;
    TextView activityLoginForgotPasswordTV;

    /**
     * Created once by initBroadCast and then reused. onResume registers it and onPause unregisters
     * it, so it must exist before the first onResume; onCreate ensures that by calling
     * initBroadCast.
     */
    private SMSBroadcastReceiver appSMSBroadcastReceiver;
    /**
     * Rebuilt on every initBroadCast call. Registration uses whichever filter is held at onResume
     * time, and every one matches the same SMS_RETRIEVED_ACTION.
     */
    private IntentFilter intentFilter;

    MapView activityLoginMapView;
    /**
     * Set only when the map is ready. enableLocationComponent and its delayed camera move use it,
     * and both run from the style callback, after it is assigned.
     */
    MapboxMap mainMapBoxMap;

    //Progress dialog and database singleton
    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    /**
     * True while phone login is the active mode. The forgot-password and go-to-login links do
     * nothing unless it is false.
     */
    boolean isMobileLogin= true;
    /**
     * Token from the SMS authenticate reply, sent back with the typed code by verifyOTPApi. It
     * stays null until a code request succeeds, and each new successful request overwrites it.
     */
    String otpVerifyToken;

    /**
     * Created only when location permission is missing at the time the map style loads.
     */
    PermissionsManager permissionsManager;
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Mapbox access token is configured here. This needs to be called either in your application
        // object or in the same activity which contains the mapview.
        Mapbox.getInstance(getApplicationContext(), getResources().getString(R.string.map_box_key));

        // This contains the MapView in XML and needs to be called after the access token is configured.
        setContentView(R.layout.activity_login);

        //Progress Dialog
        progressDialog = new ProgressDialog(LoginActivity.this);

        //Database singleton
        userDataSource = UserDataSource.sharedInstance(this);

        //MapView
        activityLoginMapView = findViewById(R.id.activityLoginMapView);

        //TextViews
        activityLoginToggleTV = findViewById(R.id.activityLoginToggleTV);
        activityLoginGoToLoginTV = findViewById(R.id.activityLoginGoToLoginTV);
        activityLoginCheckEmailTV = findViewById(R.id.activityLoginCheckEmailTV);
        activityLoginMainHeaderTV = findViewById(R.id.activityLoginMainHeaderTV);
        activityLoginForgotPasswordTV = findViewById(R.id.activityLoginForgotPasswordTV);

        //RelativeLayouts
        activityLoginTryAgainRL = findViewById(R.id.activityLoginTryAgainRL);

        //EditTexts
        activityLoginOtpET = findViewById(R.id.activityLoginOtpET);
        activityLoginEmailET = findViewById(R.id.activityLoginEmailET);
        activityLoginFPEmailET = findViewById(R.id.activityLoginFPEmailET);
        activityLoginPasswordET = findViewById(R.id.activityLoginPasswordET);
        activityLoginMobileNumberET = findViewById(R.id.activityLoginMobileNumberET);

        //CardViews
        activityLoginEmailCV = findViewById(R.id.activityLoginEmailCV);
        activityLoginSendCodeCV = findViewById(R.id.activityLoginSendCodeCV);
        activityLoginConfirmCodeCV = findViewById(R.id.activityLoginConfirmCodeCV);
        activityLoginResetPasswordCV = findViewById(R.id.activityLoginResetPasswordCV);

        //LinearLayouts
        activityLoginOTPLL = findViewById(R.id.activityLoginOTPLL);
        activityLoginEmailLL = findViewById(R.id.activityLoginEmailLL);
        activityLoginMobileNumberLL = findViewById(R.id.activityLoginMobileNumberLL);
        activityLoginResetPasswordLL = findViewById(R.id.activityLoginResetPasswordLL);
        activityLoginForgotPasswordLL = findViewById(R.id.activityLoginForgotPasswordLL);

        // Start the SMS retriever and prepare the receiver for incoming SMS
        startSmsRetriever();
        // Runs before onResume, so both appSMSBroadcastReceiver and intentFilter are non-null when
        // the receiver is first registered.
        initBroadCast();

        activityLoginSendCodeCV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only emptiness is checked here. The digits go to mobileAuthenticateApi as typed,
                // and that method adds the +47 prefix itself.
                if (activityLoginMobileNumberET.getText().length() > 0)
                    mobileAuthenticateApi(activityLoginMobileNumberET.getText().toString());
                else
                    showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.enter_valid_phone));
            }
        });

        activityLoginTryAgainRL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns to the number panel. otpVerifyToken is kept until the next successful
                // code request replaces it.
                activityLoginOTPLL.setVisibility(View.GONE);
                activityLoginMobileNumberLL.setVisibility(View.VISIBLE);
            }
        });

        activityLoginToggleTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both branches hide the OTP and forgot-password panels and reset the header text.
                // Switching from any state therefore leaves only one of the phone and email panels
                // visible, with the link text naming the other mode.
                if (isMobileLogin) {
                    isMobileLogin = false;

                    activityLoginOTPLL.setVisibility(View.GONE);
                    activityLoginEmailLL.setVisibility(View.VISIBLE);
                    activityLoginMobileNumberLL.setVisibility(View.GONE);

                    activityLoginMainHeaderTV.setVisibility(View.VISIBLE);
                    activityLoginForgotPasswordLL.setVisibility(View.GONE);
                    activityLoginMainHeaderTV.setText(getResources().getString(R.string.log_in));

                    activityLoginToggleTV.setText(getResources().getString(R.string.mobile_login));
                } else {
                    isMobileLogin =true;

                    activityLoginOTPLL.setVisibility(View.GONE);
                    activityLoginEmailLL.setVisibility(View.GONE);
                    activityLoginMainHeaderTV.setVisibility(View.VISIBLE);
                    activityLoginForgotPasswordLL.setVisibility(View.GONE);
                    activityLoginMobileNumberLL.setVisibility(View.VISIBLE);

                    activityLoginMainHeaderTV.setText(getResources().getString(R.string.log_in));

                    activityLoginToggleTV.setText(getResources().getString(R.string.email_login));
                }
            }
        });

        activityLoginForgotPasswordTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignored in phone mode. Hides the check-email text left by an earlier reset and
                // shows the reset form again, so the form can be reused.
                if (!isMobileLogin) {
                    activityLoginEmailLL.setVisibility(View.GONE);
                    activityLoginCheckEmailTV.setVisibility(View.GONE);
                    activityLoginMobileNumberLL.setVisibility(View.GONE);

                    activityLoginResetPasswordLL.setVisibility(View.VISIBLE);
                    activityLoginForgotPasswordLL.setVisibility(View.VISIBLE);
                    activityLoginMainHeaderTV.setText(getResources().getString(R.string.reset_password));
                }
            }
        });

        activityLoginResetPasswordCV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty field and a malformed address both lead to the same alert. Only a
                // well-formed address reaches resetPasswordApi.
                if (activityLoginFPEmailET.getText().length() > 0) {
                    if (isValidEmail(activityLoginFPEmailET.getText()))
                        resetPasswordApi(activityLoginFPEmailET.getText().toString());
                    else
                        showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.enter_valid_email));
                } else
                    showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.enter_valid_email));
            }
        });

        activityLoginGoToLoginTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Restores only the email panel and the header. The reset form and the check-email
                // text keep their state until the forgot-password link resets them.
                if (!isMobileLogin) {
                    activityLoginEmailLL.setVisibility(View.VISIBLE);
                    activityLoginMobileNumberLL.setVisibility(View.GONE);

                    activityLoginMainHeaderTV.setVisibility(View.VISIBLE);
                    activityLoginForgotPasswordLL.setVisibility(View.GONE);
                    activityLoginMainHeaderTV.setText(getResources().getString(R.string.log_in));
                }
            }
        });

        activityLoginConfirmCodeCV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Runs on a tap or on the SMS listener's performClick, so a code filled in from an
                // SMS passes the same empty check.
                if (activityLoginOtpET.getText().length() > 0)
                    verifyOTPApi(activityLoginOtpET.getText().toString());
                else
                    showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.enter_valid_otp));
            }
        });

        activityLoginEmailCV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in order: email non-empty, email well formed, password non-empty. The
                // first failure shows its alert and nothing is sent.
                if (activityLoginEmailET.getText().length() > 0) {
                    //Check Email Validity
                    if (isValidEmail(activityLoginEmailET.getText())) {
                        if (activityLoginPasswordET.getText().length() > 0)
                            emailAuthenticateApi(activityLoginEmailET.getText().toString(), activityLoginPasswordET.getText().toString());
                        else
                            showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.enter_valid_password));
                    } else
                        showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.enter_valid_email));
                } else
                    showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.enter_valid_email));
            }
        });

        // Location handling starts only after both the map and its style have loaded, because
        // enableLocationComponent needs mainMapBoxMap.
        activityLoginMapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(MapboxMap mapboxMap)
            {
                mainMapBoxMap = mapboxMap;
                mainMapBoxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded()
                {
                    @Override
                    public void onStyleLoaded(Style style)
                    {
                        enableLocationComponent(style);
                    }
                });
            }
        });
    }


    // Add the mapView's own lifecycle methods to the activity's lifecycle methods
    @Override
    public void onStart()
    {
        super.onStart();
        // MapView must receive every activity lifecycle event, so each override below forwards its
        // event after the super call.
        activityLoginMapView.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        activityLoginMapView.onResume();

        // Registered on every resume and unregistered on every pause, so SMS messages are handled
        // only while the screen is in front. The filter used is the one most recently built by
        // initBroadCast.
        registerReceiver(appSMSBroadcastReceiver, intentFilter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        activityLoginMapView.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is caught and only logged, so a pause without a matching
        // registration does not crash.
        try {
            if (appSMSBroadcastReceiver != null)
                unregisterReceiver(appSMSBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        activityLoginMapView.onStop();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        activityLoginMapView.onLowMemory();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        activityLoginMapView.onDestroy();
    }

    @SuppressWarnings( {"MissingPermission"})
    private void enableLocationComponent(Style loadedMapStyle) {
        // Check if permissions are enabled and if not request
        if (PermissionsManager.areLocationPermissionsGranted(this))
        {
            // Granted branch: waits 1000 ms on the current thread's looper, then animates over
            // 7000 ms to the GPS position at zoom 13, with bearing 0 and tilt 0.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Move the camera to the current location
                    CameraPosition position = new CameraPosition.Builder()
                            .target(myGPS.getLatLng())
                            .bearing(0)
                            .zoom(13)
                            .tilt(0)
                            .build();

                    mainMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 7000);
                }
            }, 1000);

        } else {
            // Permission not yet granted: request it. On grant, myGPS is created and this method
            // runs again with the current style, this time taking the granted branch. On denial
            // the activity closes.
            permissionsManager = new PermissionsManager(new PermissionsListener()
            {
                @Override
                public void onExplanationNeeded(List<String> permissionsToExplain)
                {
                    Toast.makeText(getApplicationContext(), "Permission not set", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPermissionResult(boolean granted)
                {
                    if (granted) {
                        myGPS = new MyGPS(LoginActivity.this.getApplicationContext());

                        mainMapBoxMap.getStyle(new Style.OnStyleLoaded()
                        {
                            @Override
                            public void onStyleLoaded(Style style)
                            {
                                enableLocationComponent(style);
                            }
                        });
                    } else {
                        Toast.makeText(getApplicationContext(), "Location Permission Denied", Toast.LENGTH_LONG).show();
                        // After the toast, finish ends the login screen.
                        finish();
                    }
                }
            });
            permissionsManager.requestLocationPermissions(LoginActivity.this);
        }
    }

    private void emailAuthenticateApi(final String emailAddress, final String password)
    {
        // Both the success and the error listener dismiss this dialog.
        progressDialog.show();

        // Filled in getBody when Volley sends the request. The error listener reads it again, so
        // the failure report carries the same body that was sent.
        final JSONObject bodyJsonObject = new JSONObject();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.fleet-portal.example/api/v2/authenticate?type=password", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                progressDialog.dismiss();

                // A null or empty reply only dismisses the dialog: nothing is stored and no alert
                // appears.
                if (response != null && !response.equals(""))
                {
                    try {
                        // If the reply does not parse as JSON, the catch below shows the
                        // incorrect-login alert.
                        JSONObject responseJSON = new JSONObject(response);

                        //Delete Last User details
                        userDataSource.deleteUserData();

                        //Add User details to Database
                        userDataSource.addUserData("authentication", responseJSON.toString());

                        //Report responses that carry no refresh token
                        if (userDataSource.getRefreshToken() == null)
                            Sentry.captureMessage("Authentication response without refresh token");

                        // Reads the role back from the stored record rather than from
                        // responseJSON. A reply that cannot be stored or carries no role makes
                        // this throw, and the catch leaves the user on this screen with an alert.
                        if (userDataSource.getRoleId().equals("3")) {
                            // Role 3 is the only role accepted. The logged-in flag is set before
                            // SplashActivity starts, and finish removes the login screen from the
                            // back stack.
                            settingsDataSource.setUserLoggedIn(true);

                            startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                            finish();
                        } else {
                            //Delete Last User details
                            userDataSource.deleteUserData();

                            // The rejected account's record was deleted just above, so no stored
                            // user remains. The alert is the same one shown for bad credentials.
                            showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.incorrect_email_login));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.incorrect_email_login));
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                progressDialog.dismiss();
                error.printStackTrace();

                // Reports the failure with its endpoint and body before showing the generic alert.
                // That alert appears for every error, network or HTTP.
                parseVolleyErrorAlert(error, "https://app.fleet-portal.example/api/v2/authenticate?type=password", bodyJsonObject.toString());

                showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.incorrect_email_login));
            }
        })
        {
            /*
             * Passing all information in request body
             */
            @Override
            public byte[] getBody()
            {
                try
                {
                    // getBody can run more than once, for example on a retry. put replaces the
                    // same keys, so every call yields the same body.
                    bodyJsonObject.put("email", emailAddress);
                    bodyJsonObject.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // String.getBytes uses the platform default charset, which is UTF-8 on Android.
                return bodyJsonObject.toString().getBytes();
            }

            /*
             * Registering Json Content type
             */
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> defaultHeaders = new HashMap<String, String>();
                // Replaces Volley's empty default header map. The JSON content type tells the
                // server how to read the bytes from getBody.
                defaultHeaders.put("Content-Type", "application/json");
                return defaultHeaders;
            }
        };

        // Volley delivers both listeners on the main thread, which is why they can change views
        // directly.
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    private void resetPasswordApi(final String emailAddress)
    {
        progressDialog.show();

        final JSONObject bodyJsonObject = new JSONObject();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.fleet-portal.example/api/v1/users/password-reset", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                progressDialog.dismiss();

                // Any successful reply, whatever its body, hides the header and the form and shows
                // the check-email text. The reply itself is never parsed.
                activityLoginMainHeaderTV.setVisibility(View.GONE);
                activityLoginCheckEmailTV.setVisibility(View.VISIBLE);
                activityLoginResetPasswordLL.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                progressDialog.dismiss();
                error.printStackTrace();

                // Failures go only to parseVolleyErrorAlert. Unlike the login calls, no
                // showErrorAlert follows.
                parseVolleyErrorAlert(error, "https://app.fleet-portal.example/api/v1/users/password-reset", bodyJsonObject.toString());
            }
        })
        {
            /*
             * Passing all information in request body
             */
            @Override
            public byte[] getBody()
            {
                try
                {
                    // The reset endpoint takes the address under email_address, while the login
                    // body uses email.
                    bodyJsonObject.put("email_address", emailAddress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return bodyJsonObject.toString().getBytes();
            }

            /*
             * Registering Json Content type
             */
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> defaultHeaders = new HashMap<String, String>();
                defaultHeaders.put("Content-Type", "application/json");
                return defaultHeaders;
            }
        };

        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    private void mobileAuthenticateApi(final String phoneNumber)
    {
        progressDialog.show();

        final JSONObject bodyJsonObject = new JSONObject();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.fleet-portal.example/api/v2/authenticate?type=sms", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                progressDialog.dismiss();

                // An empty reply changes nothing on screen; the number panel stays visible.
                if (response != null && !response.equals(""))
                {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        // getString throws if the reply has no token. The catch only logs that
                        // case, so the number panel stays in place.
                        otpVerifyToken = responseJSON.getString("token");

                        // Switch to the code panel and clear any code left from an earlier
                        // attempt.
                        activityLoginOTPLL.setVisibility(View.VISIBLE);
                        activityLoginMobileNumberLL.setVisibility(View.GONE);

                        activityLoginOtpET.setText("");

                        // Start the SMS retriever and prepare the receiver for incoming SMS
                        startSmsRetriever();
                        // Restarting the retriever for each new code lets the next incoming SMS be
                        // matched. initBroadCast reuses the registered receiver and only swaps its
                        // listener.
                        initBroadCast();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                progressDialog.dismiss();
                error.printStackTrace();

                parseVolleyErrorAlert(error, "https://app.fleet-portal.example/api/v2/authenticate?type=sms", bodyJsonObject.toString());

                // Every failure of the code request, network errors included, is shown as an
                // invalid phone number.
                showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.invalid_phone_number));
            }
        })
        {
            /*
             * Passing all information in request body
             */
            @Override
            public byte[] getBody()
            {
                try
                {
                    // The typed digits get the +47 prefix, so 41234567 is sent as +4741234567. The
                    // field therefore expects the number without a prefix.
                    bodyJsonObject.put("phone_number", "+47" + phoneNumber);
                    bodyJsonObject.put("app_signing_hash", "YOUR_APP_SIGNING_HASH");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return bodyJsonObject.toString().getBytes();
            }

            /*
             * Registering Json Content type
             */
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> defaultHeaders = new HashMap<String, String>();
                defaultHeaders.put("Content-Type", "application/json");
                return defaultHeaders;
            }
        };

        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    private void verifyOTPApi(final String otp)
    {
        progressDialog.show();

        final JSONObject bodyJsonObject = new JSONObject();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.fleet-portal.example/api/v2/authenticate/tfa", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                progressDialog.dismiss();

                if (response != null && !response.equals(""))
                {
                    try {
                        // Stores the reply with the same steps as the email login, but with no
                        // role check, so any reply that parses as JSON logs the user in.
                        JSONObject responseJSON = new JSONObject(response);

                        //Delete Last User details
                        userDataSource.deleteUserData();

                        //Add User details to Database
                        userDataSource.addUserData("authentication", responseJSON.toString());

                        //Report responses that carry no refresh token
                        if (userDataSource.getRefreshToken() == null)
                            Sentry.captureMessage("Authentication response without refresh token");

                        // The logged-in flag is set before SplashActivity starts, and finish drops
                        // the login screen from the back stack.
                        settingsDataSource.setUserLoggedIn(true);
                        startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                        finish();
                    } catch (Exception e) {
                        // Parse and storage errors are only logged. The dialog is already
                        // dismissed and the code panel stays on screen with no alert.
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                progressDialog.dismiss();
                error.printStackTrace();

                parseVolleyErrorAlert(error, "https://app.fleet-portal.example/api/v2/authenticate/tfa", bodyJsonObject.toString());
                // Every verification failure, network errors included, is reported as an invalid
                // code.
                showErrorAlert(LoginActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.enter_valid_otp));
            }
        })
        {
            /*
             * Passing all information in request body
             */
            @Override
            public byte[] getBody()
            {
                try
                {
                    bodyJsonObject.put("code", otp);
                    // otpVerifyToken is read when the body is built, so the request carries the
                    // token from the latest successful code request.
                    bodyJsonObject.put("token", otpVerifyToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return bodyJsonObject.toString().getBytes();
            }

            /*
             * Registering Json Content type
             */
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> defaultHeaders = new HashMap<String, String>();
                defaultHeaders.put("Content-Type", "application/json");
                return defaultHeaders;
            }
        };

        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Starts SmsRetriever, which waits for a matching SMS message. The matching
     * SMS message will be sent via a Broadcast Intent with action
     * SmsRetriever#SMS_RETRIEVED_ACTION.
     */
    private void startSmsRetriever() {
        // The task this returns is not observed, so whether the retriever actually started is not
        // checked here.
        SmsRetriever.getClient(this).startSmsRetriever();
    }

    /**
     * Replaces the filter and the receiver's listener on each call; the receiver is made once, so
     * the one onResume registered is the one onPause unregisters.
     */
    private void initBroadCast() {
        intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        if (appSMSBroadcastReceiver == null)
            appSMSBroadcastReceiver = new SMSBroadcastReceiver();
        // Each call installs a fresh listener on the same receiver, replacing the previous one.
        appSMSBroadcastReceiver.setOnSmsReceiveListener(new SMSBroadcastReceiver.OnSmsReceiveListener() {
            @Override
            public void onReceive(String message) {
                // group(0) is the whole match, which is the first run of four digits anywhere in
                // the message, because the empty alternative lets a match start at any position.
                // For example, "Your code is 4821." yields 4821 and "123456" yields 1234.
                Pattern pattern = Pattern.compile("(|^)\\d{4}");

                // Null or empty messages are ignored, and a message with no four-digit run leaves
                // the field unchanged.
                if (message != null && !message.isEmpty()) {
                    Matcher matcher = pattern.matcher(message);
                    if (matcher.find()) {
                        activityLoginOtpET.setText(matcher.group(0));
                        // performClick runs the confirm handler, so a matched code is checked and
                        // sent to verifyOTPApi without a tap.
                        activityLoginConfirmCodeCV.performClick();
                    }
                }
            }
        });
    }
}
