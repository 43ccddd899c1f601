/*
 * Lets the driver choose which fleet vehicles are assigned to them and saves that choice to the
 * server. onCreate seeds the selection from the vehicles already stored for the user. onResume
 * fetches the full vehicle list into the checklist adapter, and each tap toggles an id through the
 * adapter's select listener. Done sends the selection as a PUT and, on success, stores it locally
 * and closes; Cancel and back just close. A 401 from either request goes through refreshTokenApi,
 * which repeats the failed request once the new tokens are stored.
 */
package com.fendatro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.adapters.VehicleCheckListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickVehicleActivity extends BaseActivity implements WebConstants {
    RecyclerView activityPickVehicleRV;
    TextView activityPickVehicleDoneTV,activityPickVehicleCancelTV;
    CardView activityPickVehicleDoneCV,activityPickVehicleCancelCV;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    VehicleCheckListAdapter vehicleCheckListAdapter;
    /**
     * Selected vehicle ids in selection order, kept in step with selectedObjects so objectToArray
     * can map each id back to its full vehicle object.
     */
    List<String> selectedItem = new ArrayList<>();
    /**
     * Vehicle objects keyed by id, with an entry for each id held in selectedItem.
     */
    JSONObject selectedObjects =new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_vehicle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            // On API 23 and up dark status-bar icons are requested. On 26 and up the next call
            // replaces these flags with a set that also darkens navigation-bar icons, since
            // setSystemUiVisibility overwrites rather than adds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }
        progressDialog = new ProgressDialog(this);
        userDataSource =UserDataSource.sharedInstance(this);

        activityPickVehicleRV =findViewById(R.id.activityPickVehicleRV);
        activityPickVehicleDoneTV =findViewById(R.id.activityPickVehicleDoneTV);
        activityPickVehicleCancelTV=findViewById(R.id.activityPickVehicleCancelTV);
        activityPickVehicleDoneCV=findViewById(R.id.activityPickVehicleDoneCV);
        activityPickVehicleCancelCV=findViewById(R.id.activityPickVehicleCancelCV);

        // Every vehicle already stored for the user starts out selected; a malformed entry stops
        // the loop, leaving the earlier ones selected.
        try {
            for (int i = 0; i< userDataSource.getUserVehicleList().length(); i++){
                JSONObject vehicle=userDataSource.getUserVehicleList().getJSONObject(i);
                selectedItem.add(vehicle.getString("id"));
                selectedObjects.put(vehicle.getString("id"),vehicle);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        // The adapter starts with an empty list, and its rows arrive in onResume via
        // getVehicleListApi; the selected id list is handed to it now.
        vehicleCheckListAdapter=new VehicleCheckListAdapter(new JSONArray(),selectedItem);
        activityPickVehicleRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityPickVehicleRV.setAdapter(vehicleCheckListAdapter);
        vehicleCheckListAdapter.setOnSelectListener(new VehicleCheckListAdapter.OnSelectListener() {
            @Override
            public void onSelect(JSONObject jsonObject) {
                try {
                    // Toggles the tapped vehicle: a selected id is dropped from both collections,
                    // and an unselected one is appended to both. The adapter is then given the
                    // updated list. remove here takes the String id, so it removes that value
                    // rather than an index.
                    if (selectedItem.contains(jsonObject.getString("id"))) {
                        selectedItem.remove(jsonObject.getString("id"));
                        selectedObjects.remove(jsonObject.getString("id"));
                    } else {
                        selectedItem.add(jsonObject.getString("id"));
                        selectedObjects.put(jsonObject.getString("id"),jsonObject);
                    }
                    vehicleCheckListAdapter.notifyCheckList(selectedItem);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        activityPickVehicleCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each card forwards its click to the label inside it, so card and label share one
        // handler.
        activityPickVehicleCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityPickVehicleCancelTV.performClick();
            }
        });
        activityPickVehicleDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDriverVehicleApi();
            }
        });
        activityPickVehicleDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityPickVehicleDoneTV.performClick();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, refetching the vehicle list while the selection
        // held in the fields is kept.
        getVehicleListApi();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Obtains new tokens after a 401. update picks which request to repeat afterwards: true for
     * the PUT from Done, false for the list fetch. If the refresh itself fails, stored user and
     * settings data are deleted and the app restarts at SplashActivity, which ends this screen.
     */
    private void refreshTokenApi(final boolean update) {
        progressDialog.show();

        String url = "https://app.fleet-portal.example/api/v2/authenticate/refresh?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                userDataSource.updateRefreshToken(responseObject);
                                // The retry is started only after updateRefreshToken has run, so
                                // the repeated request builds its headers from the updated stored
                                // tokens.
                                if(update) {
                                    updateDriverVehicleApi();
                                }else {
                                    getVehicleListApi();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject jsonObject = new JSONObject();
                // The body carries the stored refresh token and sequence value as a JSON object; a
                // put failure is printed and the partial object is still sent.
                try {
                    jsonObject.put("token", userDataSource.getRefreshToken());
                    jsonObject.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue requestQueue = getRequestQueue(getApplicationContext());
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }
    private void getVehicleListApi() {
        progressDialog.show();
        String GET_VEHICLE_LIST = "https://app.fleet-portal.example/api/v2/mobile-app/vehicles";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, GET_VEHICLE_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // A null or empty body leaves the list unchanged. Otherwise the body must
                        // parse as a JSON array of vehicles, which replaces the adapter's rows; a
                        // parse failure is only printed.
                        if (response != null && !response.equals("")) {
                            try {
                                JSONArray responseArray = new JSONArray(response);
                                vehicleCheckListAdapter.notifyList(responseArray);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // Every error is passed to parseVolleyErrorAlert with the URL and an empty JSON
                // body. Only a 401 also triggers a token refresh and then a fresh fetch.
                parseVolleyErrorAlert(error, GET_VEHICLE_LIST, new JSONObject().toString());
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    refreshTokenApi(false);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The stored access token is sent as the whole Authorization value, with no prefix
                // added here.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    private void updateDriverVehicleApi() {
        progressDialog.show();
        String UPDATE_VEHICLE_LIST = "https://app.fleet-portal.example/api/v2/mobile-app/driver/vehicles";
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, UPDATE_VEHICLE_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // The response body is ignored: any success stores the same array that was
                        // sent, under the vehicleDetails key, before the screen closes.
                        userDataSource.addUserData("vehicleDetails", objectToArray().toString());
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // Errors other than 401 only dismiss the dialog, leaving the screen open for
                // another try; a 401 refreshes tokens and repeats this PUT.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    refreshTokenApi(true);
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is rebuilt from the current selection each time it is read.
                return objectToArray().toString().getBytes();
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

    /**
     * Builds the request and storage payload in selectedItem order: with selectedItem ["7","3"]
     * the result is [vehicle 7, vehicle 3]. An id with no object in selectedObjects throws, which
     * stops the loop and returns only the vehicles before it.
     */
    private JSONArray objectToArray(){
        JSONArray jsonArray=new JSONArray();
        try {
            for (int i=0; i< selectedItem.size(); i++){
                jsonArray.put(selectedObjects.getJSONObject(selectedItem.get(i)));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonArray;
    }

}
