package com.fendatro;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sets the driver's own address ("driverAddress", stored at start-up) with LocationAddressActivity's
 * street search, and saves it to the addresses endpoint instead of a stop location.
 */
public class MyAddressActivity extends LocationAddressActivity {

    /**
     * Replaces the parent's search endpoint for the driver's own address.
     */
    public MyAddressActivity() {
        searchUrl = "https://app.fleetdriver.example/address-search/search?query=";
    }

    @Override
    void showCurrentAddress() {
        activityLocationAddressTitleTV.setText(getResources().getString(R.string.my_address));
        // An address that was never set is stored as an empty object, and getAddress then gives "".
        if (userDataSource.getUserAddress() != null) {
            activityLocationAddressCurrentTV.setText(getAddress(userDataSource.getUserAddress()));
        }
    }

    @Override
    void saveAddress(JSONObject addressObject) {
        // Kept in the field because getBody and the error alert read it later, after this method
        // has returned.
        currentJsonObject = addressObject;
        updateDriverAddressApi();
    }

    private void updateDriverAddressApi() {
        progressDialog.show();

        final String url = "https://app.fleetdriver.example/api/v2/mobile-app/addresses";

        // PUT with the chosen address object as the JSON body.
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // Stored again under the key the start-up fills, so the new address is
                        // shown next time without a reload.
                        if (response != null && !response.equals("")) {
                            try {
                                userDataSource.addUserData("driverAddress", new JSONObject(decodeUTFString(response)).toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Closes even when the answer can't be parsed; the stored address then
                        // stays as it was.
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        error.printStackTrace();
                        parseVolleyErrorAlert(error, url, currentJsonObject.toString());
                    }
                }) {
            @Override
            public byte[] getBody() {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                return currentJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        getRequestQueue(getApplicationContext()).add(stringRequest);
    }
}
