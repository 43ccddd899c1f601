package com.fendatro.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.MyGPS;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a "seen" event for each stop id in the "stop_ids" extra, one at a time: the next request
 * is queued only after the previous one has answered or failed.
 */
public class OrderSeenService extends IntentService implements WebConstants {

    JSONArray jsonArray;
    int totalLength = 0;
    int currentIndex = 0;
    CountDownLatch chainDone;
    MyGPS myGPS;
    UserDataSource userDataSource;

    public OrderSeenService() {
        super("service");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        myGPS = new MyGPS(this);
        userDataSource = UserDataSource.sharedInstance(this);
        try {
            // "stop_ids" must hold a JSON array as a string; if it does not parse, the service
            // stops without sending anything.
            jsonArray = new JSONArray(intent.getExtras().getString("stop_ids"));
            totalLength = jsonArray.length();
            // Starts the chain at index 0. Each response, success or error, moves it forward
            // through recurApiCall. The next intent waits until this chain has ended.
            currentIndex = 0;
            chainDone = new CountDownLatch(1);
            stopSeenApi(jsonArray.getString(currentIndex));
            chainDone.await();
        } catch (JSONException | InterruptedException e) {
            e.printStackTrace();
            this.stopSelf();
        }
    }

    // Sends the next stop id, or ends the chain once all have been sent; the service stops itself
    // when no intent is left
    private void recurApiCall() {
        try {
            // The index is advanced before the bound check. With three ids, indices 0, 1 and 2 are
            // sent, and the fourth call ends the chain.
            currentIndex++;
            if (currentIndex < totalLength) {
                stopSeenApi(jsonArray.getString(currentIndex));
            } else {
                chainDone.countDown();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void stopSeenApi(final String stopId) {

        final JSONObject bodyJsonObject = new JSONObject();
        final String endpoint = "https://app.routedesk.example/api/v2/mobile-app/stops/"+stopId+"/seen";

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                recurApiCall();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The body may still be empty here if the request failed before getBody was
                // called.
                parseVolleyErrorAlert(error, endpoint, bodyJsonObject.toString());
                // An error still moves the chain forward, so one failed stop does not hold back
                // the rest.
                recurApiCall();
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    // The body is filled when Volley asks for it, so the timestamp and position
                    // are taken at send time, not when the request was queued.
                    bodyJsonObject.put("timestamp", currentTimeStamp());
                    bodyJsonObject.put("latitude", myGPS.getLatitude());
                    bodyJsonObject.put("longitude", myGPS.getLongitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return bodyJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("Authorization", userDataSource.getAccessToken());
                paramsMap.put("Content-Type", "application/json");
                return paramsMap;
            }
        };
        BaseActivity.getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    private String currentTimeStamp() {
        // The instant in UTC, as the "Z" says, whatever the device's zone.
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT_TZ, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

}
