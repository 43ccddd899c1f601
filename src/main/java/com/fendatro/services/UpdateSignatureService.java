/*
 * Posts one signature to each stop id in an intent, sending one request at a time. onHandleIntent
 * reads the signature name, the base64 image and a JSON array of stop ids from the extras, sends
 * the first id, then blocks its worker thread on a latch. Every response, success or error, calls
 * recurApiCall, which sends the next id or counts the latch down once the ids run out. So the next
 * queued intent is handled only after every request for the current one has finished. The fields
 * hold the current intent's state and are overwritten by each new intent.
 */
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

public class UpdateSignatureService extends IntentService implements WebConstants {

    JSONArray jsonArray;
    int totalLength = 0;
    int currentIndex = 0;
    CountDownLatch chainDone;
    MyGPS myGPS;
    UserDataSource userDataSource;
    /**
     * Set from the extras for each intent and read in getBody when each request is sent, so every
     * stop in the chain gets the same name and image.
     */
    String signatureName;
    String signatureBase64;


    public UpdateSignatureService(){
        super("service");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        myGPS = new MyGPS(this);
        userDataSource = UserDataSource.sharedInstance(this);
        try{
            signatureName = intent.getExtras().getString("signature_name");
            signatureBase64 = intent.getExtras().getString("signature_base64");
            jsonArray = new JSONArray(intent.getExtras().getString("stop_ids"));
            totalLength = jsonArray.length();
            // The next intent waits until this chain has ended.
            currentIndex = 0;
            chainDone = new CountDownLatch(1);
            // With an empty array, getString(0) throws JSONException, which is caught below: no
            // request is sent and stopSelf is called.
            stopSignatureApi(jsonArray.getString(currentIndex));
            // Volley delivers responses on the main thread, so the chain keeps moving while this
            // worker thread waits.
            chainDone.await();
        }catch (JSONException | InterruptedException e){
            e.printStackTrace();
            this.stopSelf();
        }
    }

    // Sends the next stop id, or ends the chain once all have been sent; the service stops itself
    // when no intent is left
    private void recurApiCall(){
        try{
            // The index is advanced before the bound check. With three ids, indices 0, 1 and 2 are
            // sent, and the fourth call ends the chain.
            currentIndex++;
            if(currentIndex < totalLength){
                stopSignatureApi(jsonArray.getString(currentIndex));
            }else{
                chainDone.countDown();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void stopSignatureApi(final String stopId) {

        // One body object per request; getBody fills it, and the error listener reports the same
        // object.
        final JSONObject bodyJsonObject = new JSONObject();
        final String endpoint = "https://app.routedesk.example/api/v2/mobile-app/stops/"+stopId+"/sign";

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
                parseVolleyErrorAlert(error, endpoint, bodyJsonObject.toString());
                // A failed stop is reported and then skipped, so one error does not halt the rest
                // of the chain.
                recurApiCall();
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    // Location is read from MyGPS when the body is built, so each stop carries the
                    // position at its own send time.
                    bodyJsonObject.put("signature_name", signatureName);
                    bodyJsonObject.put("timestamp", currentTimeStamp());
                    bodyJsonObject.put("latitude", myGPS.getLatitude());
                    bodyJsonObject.put("longitude", myGPS.getLongitude());
                    bodyJsonObject.put("signature_base64", signatureBase64);
                }catch (JSONException e){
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
        // Uses the request queue kept by BaseActivity, so these requests share it with other parts
        // of the app.
        BaseActivity.getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    private String currentTimeStamp(){
        // The instant in UTC, as the "Z" says, whatever the device's zone.
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT_TZ, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

}
