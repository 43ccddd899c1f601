/*
 * Common base for the app's activities. Before anything else it switches the context to the stored
 * language, English or the "nb" locale. In onCreate it then fills settingsDataSource and myGPS, so
 * subclasses can use them once their own super.onCreate returns. It also holds a single Volley
 * request queue for the whole app, along with static helpers for network state and e-mail checks.
 */
package com.fendatro.core;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fendatro.databases.SettingsDataSource;

import java.util.Locale;

/**
 * Base of every screen: gives each one the settings store and a MyGPS before its own onCreate
 * body runs, and the shared request queue and network check.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Full screen: system bars hidden until swiped in.
     */
    public static final int SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Returned by the pre-Marshmallow branch of getConnectionStatus; NETWORK_STATUS_NOT_CONNECTED
     * is the result when there is no usable network or any failure.
     */
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_MOBILE = 2;
    private static final int NETWORK_STATUS_NOT_CONNECTED = -1010;

    /**
     * Shared by every activity; created on first use in getRequestQueue and kept for the life of
     * the process.
     */
    private static RequestQueue mQueue;

    protected SettingsDataSource settingsDataSource;
    protected MyGPS myGPS;

    /**
     * Shows every screen, and the dialogs and fragments made from it, in the stored language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // A copy, so the incoming context's own configuration is not changed.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.setLocale(new Locale(SettingsDataSource.sharedInstance(newBase).isUserIsEnglish() ? "en" : "nb"));
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsDataSource = SettingsDataSource.sharedInstance(this);
        // MyGPS reads the last known position once here, so each screen sees the fix from the
        // moment it was created.
        myGPS = new MyGPS(this);
    }

    /**
     * One queue for the whole app, built on first use from the application context.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // synchronized stops two callers on different threads from both building a queue, and the
        // application context keeps the queue from holding on to an activity.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mQueue;
    }

    /**
     * Same check as UpdateGpsService: Wi-Fi or mobile, otherwise NETWORK_STATUS_NOT_CONNECTED.
     */
    public static int getConnectionStatus(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // From Marshmallow the active network's transports are checked, Wi-Fi first, so a
                // network offering both counts as Wi-Fi; other transports fall through to not
                // connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Network activeNetwork = connectivityManager.getActiveNetwork();
                    final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return ConnectivityManager.TYPE_WIFI;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return ConnectivityManager.TYPE_MOBILE;
                    }
                } else {
                    // Older versions use the NetworkInfo type of the active network; null means
                    // there is no network at all.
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
        } catch (Exception e) {
            // Any exception while asking is printed, and the method then reports not connected.
            e.printStackTrace();
        }
        return NETWORK_STATUS_NOT_CONNECTED;
    }

    public boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
