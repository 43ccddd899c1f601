package com.fendatro.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.databases.UserDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a GET on the given queue and reports the answer to the listener; the listener is read
 * only when the answer arrives, so it may be set after get().
 */
public class ApiHandler {

    /**
     * Kept so the token is read from the store each time headers are built.
     */
    private Context context;
    private RequestQueue requestQueue;
    private OnResponse onResponse;

    public ApiHandler(Context context, RequestQueue requestQueue) {
        this.context = context;
        this.requestQueue = requestQueue;
    }

    /**
     * withToken adds the stored access token as the Authorization header.
     */
    public void get(String url, final boolean withToken) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (onResponse != null) {
                    onResponse.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (onResponse != null) {
                    onResponse.onFailure(error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if (withToken) {
                    headers.put("Authorization", UserDataSource.sharedInstance(context).getAccessToken());
                }
                return headers;
            }
        };
        // Every get() on this handler reports to the same single listener. With none set, the
        // answer is dropped.
        requestQueue.add(stringRequest);
    }

    public void setOnResponseListener(OnResponse onResponse) {
        this.onResponse = onResponse;
    }

    public interface OnResponse {
        void onSuccess(String response);

        void onFailure(VolleyError error);
    }
}
