/*
 * Lets the user choose, for each delivery stop of an order, which packages to register, then
 * reports that choice back through a local broadcast. onCreate reads the order JSON and any
 * earlier selected and removed maps from the intent, sets up a summary list and a package list
 * with their adapters, and listens for package-added and package-removed broadcasts that edit the
 * removed map. Each onResume posts the order's stop ids to the packages endpoint; the response
 * fills stopsJsonArray, seeds the removed map when it is empty, and refreshes both adapters. A 401
 * triggers a token refresh that retries the fetch, while a failed refresh deletes stored user and
 * settings data and restarts at SplashActivity. Done sends a stop-to-package-id JSON array, the
 * unregistered count and both maps, then closes.
 */
package com.fendatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.fendatro.adapters.PackageCountListAdapter;
import com.fendatro.adapters.PackageListAdapter;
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

public class RegisterPackageActivity extends BaseActivity implements WebConstants {

    //region Variables
    RecyclerView activityRegisterPackageFlexRV,activityRegisterPackageMainRV;
    CardView activityRegisterPackageDoneCV,activityRegisterPackageCancelCV;
    TextView activityRegisterPackageDoneTV,activityRegisterPackageCancelTV;

    BroadcastReceiver broadcastReceiver;
    UserDataSource userDataSource;

    PackageListAdapter packageListAdapter;
    PackageCountListAdapter packageCountListAdapter;

    /**
     * Stop id to the package ids chosen for it, both as strings; handed to the package adapter and
     * replaced by the adapter's current selection inside getUnRegisteredPackagesCount before it is
     * sent back.
     */
    HashMap<String, List<String>> selectedPackagesMap = new HashMap<>();
    /**
     * Stop id to the ids of packages marked removed; filled from intent extras, from the first
     * server response, or by the added and removed broadcasts, and pushed to the adapter after
     * each change.
     */
    HashMap<String, List<String>> removedPackagesMap = new HashMap<>();
    /**
     * Last "stops" array from the packages endpoint; it stays empty until a response arrives, so
     * the unregistered count is 0 if Done is pressed earlier.
     */
    JSONArray stopsJsonArray = new JSONArray();

    /**
     * Order passed in the "data" extra; its "stop_ids" array becomes the request body of every
     * packages fetch.
     */
    JSONObject currentOrderObject = new JSONObject();

    ProgressDialog progressDialog;
    //endregion

    //region OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_package);

        // Status and navigation bar colours can only be set from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));

            // Dark status bar icons need API 23; on API 26 and up the second call replaces the
            // flags so both the status and navigation bars get dark icons.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }


        progressDialog = new ProgressDialog(this);

        userDataSource = UserDataSource.sharedInstance(this);

        activityRegisterPackageFlexRV = findViewById(R.id.activityRegisterPackageFlexRV);
        activityRegisterPackageMainRV = findViewById(R.id.activityRegisterPackageMainRV);
        activityRegisterPackageDoneCV = findViewById(R.id.activityRegisterPackageDoneCV);
        activityRegisterPackageCancelCV = findViewById(R.id.activityRegisterPackageCancelCV);
        activityRegisterPackageDoneTV = findViewById(R.id.activityRegisterPackageDoneTV);
        activityRegisterPackageCancelTV = findViewById(R.id.activityRegisterPackageCancelTV);

        try {
            // Expects extras with a JSON "data" string; if parsing fails, the catch at the end
            // skips all adapter setup, so the adapters stay null and the Done handler's null check
            // makes it do nothing.
            currentOrderObject = new JSONObject(getIntent().getExtras().getString("data"));

            // When the screen is reopened with saved data, the maps sent by an earlier Done
            // broadcast restore the previous choices.
            if (getIntent().getExtras().getBoolean("hasSavedData")){
                removedPackagesMap = (HashMap<String, List<String>>) getIntent().getSerializableExtra("removedIds");
                selectedPackagesMap = (HashMap<String, List<String>>) getIntent().getSerializableExtra("selectedIds");
            }

            packageCountListAdapter = new PackageCountListAdapter(new JSONArray());
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getApplicationContext(),FlexDirection.ROW,FlexWrap.WRAP);
            activityRegisterPackageFlexRV.setLayoutManager(flexboxLayoutManager);
            activityRegisterPackageFlexRV.setAdapter(packageCountListAdapter);

            // The adapter receives both maps so it can mark rows as selected or removed.
            packageListAdapter = new PackageListAdapter(this,new JSONArray(),selectedPackagesMap,removedPackagesMap);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL,false);
            activityRegisterPackageMainRV.setLayoutManager(linearLayoutManager);
            activityRegisterPackageMainRV.setAdapter(packageListAdapter);

            // Tapping a package opens EditPackageActivity with the package JSON, its stop, its
            // removed flag and the order id; addPackage opens PickProductActivity for the same
            // order.
            packageListAdapter.setOnClickListener(new PackageListAdapter.OnClickListener() {
                @Override
                public void onClick(JSONObject jsonObject, String stopId,boolean isRemoved) {
                    try {
                        Intent intent = new Intent(getApplicationContext(),EditPackageActivity.class);
                        intent.putExtra("data",jsonObject.toString());
                        intent.putExtra("stop_id",stopId);
                        intent.putExtra("isRemoved",isRemoved);
                        intent.putExtra("order_id",jsonObject.getString("order_id"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void addPackage(JSONObject jsonObject) {
                    try {
                        startActivity(new Intent(getApplicationContext(),PickProductActivity.class)
                                .putExtra("order_id",jsonObject.getString("order_id")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        activityRegisterPackageCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Turns the adapter's selection into an array of stop objects with numeric ids, e.g.
        // {"12":["5","7"]} becomes [{"stop_id":12,"packages":[5,7]}].
        activityRegisterPackageDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (packageListAdapter!=null){
                    Map<String, List<String>> selectedPackagesMap = packageListAdapter.getSelectedItems();

                    List<String> keys = new ArrayList<>(selectedPackagesMap.keySet());

                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < keys.size(); i++){
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // Stop ids and package ids must be numeric strings; Integer.parseInt
                            // throws NumberFormatException, which the JSONException handler does
                            // not catch.
                            jsonObject.put("stop_id", Integer.parseInt(keys.get(i)));
                            List<Integer> selectedIds = new ArrayList<>();
                            for (String id : selectedPackagesMap.get(keys.get(i))) {
                                selectedIds.add(Integer.valueOf(id));
                            }


                            jsonObject.put("packages",new JSONArray(selectedIds));
                            jsonArray.put(jsonObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Intent intent = new Intent(BROADCAST_REGISTER_PACKAGE_RETURNED);
                    intent.putExtra("data",jsonArray.toString());
                    // Must run before the selectedIds extra is filled, because it reassigns the
                    // selectedPackagesMap field to the adapter's current selection.
                    intent.putExtra("count",getUnRegisteredPackagesCount());
                    intent.putExtra("removedIds",removedPackagesMap);
                    // Qualified with the activity so it reaches the field rather than the local
                    // map of the same name.
                    intent.putExtra("selectedIds",RegisterPackageActivity.this.selectedPackagesMap);
                    LocalBroadcastManager.getInstance(RegisterPackageActivity.this).sendBroadcast(intent);

                    finish();
                }
            }
        });

        // Both card taps forward to their text views, so each action has one handler.
        activityRegisterPackageCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRegisterPackageCancelTV.performClick();
            }
        });

        activityRegisterPackageDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRegisterPackageDoneTV.performClick();
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction()!=null){
                    switch (intent.getAction()){

                        // Appends the package id to its stop's removed list, creating the list
                        // when absent; add does not check for duplicates, so a repeated broadcast
                        // stores the id twice. The stop and package are then passed to the
                        // adapter's selected list, and the updated map is pushed to it.
                        case BROADCAST_PACKAGE_REMOVED:
                            try {
                                JSONObject jsonObject = new JSONObject(intent.getExtras().getString("data"));

                                List<String> removedList = removedPackagesMap.get(jsonObject.getString("stop_id"));
                                if (removedList==null){
                                    removedList = new ArrayList<>();
                                }
                                removedList.add(jsonObject.getString("package_id"));
                                removedPackagesMap.put(jsonObject.getString("stop_id"),removedList);

                                packageListAdapter.notifySelectedList(jsonObject.getString("stop_id"),jsonObject.getString("package_id"));
                                packageListAdapter.notifyRemovedList(removedPackagesMap);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        // Drops the package id from its stop's removed list; if the stop has no
                        // list, nothing changes and the adapter is not notified. List.remove
                        // deletes only the first copy of a duplicated id.
                        case BROADCAST_PACKAGE_ADDED:
                            try {
                                JSONObject jsonObject = new JSONObject(intent.getExtras().getString("data"));

                                List<String> removedList = removedPackagesMap.get(jsonObject.getString("stop_id"));
                                if (removedList!=null){
                                    removedList.remove(jsonObject.getString("package_id"));
                                    removedPackagesMap.put(jsonObject.getString("stop_id"),removedList);
                                    packageListAdapter.notifyRemovedList(removedPackagesMap);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                }
            }
        };

        // The same receiver is registered once per action and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,new IntentFilter(BROADCAST_PACKAGE_ADDED));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,new IntentFilter(BROADCAST_PACKAGE_REMOVED));

    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Runs on every resume, including returns from the edit and pick screens, so the lists
            // are refetched each time; a missing "stop_ids" key means no request is sent.
            getPackagesListApi(currentOrderObject.getJSONArray("stop_ids"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
    //endregion

    //region APIs
    // refresh token api
    private void refreshTokenApi(JSONArray jsonArray) {
        // Posts the stored refresh token and sequence as JSON; on success the new tokens are saved
        // and the packages fetch is retried with the same body.
        progressDialog.show();

        String refreshUrl = "https://app.fleetops.example/api/v2/authenticate/refresh?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();
        // updating access token
        StringRequest request = new StringRequest(Request.Method.POST, refreshUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                // An empty or null response only closes the dialog, so no retry happens.
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        userDataSource.updateRefreshToken(jsonObject);
                        getPackagesListApi(jsonArray);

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
                // Any refresh failure logs the user out by wiping stored data and restarting at
                // the splash screen.
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();

                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject jsonObject = new JSONObject();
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
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue queue = getRequestQueue(getApplicationContext());
        // Clears the shared queue's cache before the refresh request is queued.
        queue.getCache().clear();
        queue.add(request);
    }

    // packages list api
    private void getPackagesListApi(JSONArray jsonArray) {
        // Posts the stop id array and, on success, loads the summary and stop lists into the two
        // adapters.
        progressDialog.show();

         StringRequest request = new StringRequest(Request.Method.POST, "https://app.fleetops.example/api/v2/mobile-app/packages", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        // The response passes through decodeUTFString before parsing; any parse or
                        // key error is caught below and leaves the lists unchanged.
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));

                        stopsJsonArray = jsonObject.getJSONArray("stops");

                        // Seeds the removed map only when it is empty, so restored or
                        // broadcast-edited entries survive later fetches. Example: stop "3" with
                        // packages {id 8, status removed} and {id 9, status pending} gives
                        // {"3":["8"]}. A stop with packages but none removed still gets an empty
                        // list, which makes the map non-empty and stops later seeding; stops
                        // without packages get no entry.
                        if (removedPackagesMap.size()==0){
                            for (int i = 0 ; i < stopsJsonArray.length(); i++){

                                JSONObject stopObject = stopsJsonArray.getJSONObject(i);
                                JSONArray packagesJsonArray = stopObject.getJSONArray("packages");

                                if (packagesJsonArray.length() > 0){

                                    List<String> idsList = new ArrayList<>();
                                    for (int j = 0; j < packagesJsonArray.length(); j++){
                                        JSONObject  packageObject = packagesJsonArray.getJSONObject(j);
                                        if (packageObject.getString("status").equals("removed")){
                                            idsList.add(packageObject.getString("id"));
                                        }
                                    }
                                    removedPackagesMap.put(stopObject.getString("stop_id"),idsList);
                                }
                            }
                        }

                        packageCountListAdapter.notifyList(jsonObject.getJSONArray("summary"));
                        packageListAdapter.notifyList(jsonObject.getJSONArray("stops"));
                        // The removed map is pushed after the stops so the adapter marks the newly
                        // loaded rows.
                        packageListAdapter.notifyRemovedList(removedPackagesMap);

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
                parseVolleyErrorAlert(error, "https://app.fleetops.example/api/v2/mobile-app/packages", jsonArray.toString());
                // Only a 401 leads to a token refresh; other errors are only reported through
                // parseVolleyErrorAlert.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    refreshTokenApi(jsonArray);
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is the stop id array as JSON text, encoded with the platform default
                // charset.
                return jsonArray.toString().getBytes();
            }


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The stored access token is sent as the header value exactly as saved.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        RequestQueue requestQueue = getRequestQueue(getApplicationContext());
        requestQueue.add(request);
    }
    //endregion

    //region Functions
    private int getUnRegisteredPackagesCount(){

        // Side effect: the field now holds the adapter's selection, which the Done handler sends
        // next.
        selectedPackagesMap = packageListAdapter.getSelectedItems();

        int count = 0;

        try {
            for (int i = 0 ; i < stopsJsonArray.length(); i++){
                JSONObject jsonObject = stopsJsonArray.getJSONObject(i);
                JSONArray packagesJsonArray = jsonObject.getJSONArray("packages");
                // Stops with no packages add nothing; missing map entries are treated as empty
                // lists.
                if (packagesJsonArray.length() > 0){

                    List<String> removedList = removedPackagesMap.get(jsonObject.getString("stop_id"));
                    if (removedList==null){
                        removedList = new ArrayList<>();
                    }

                    List<String> selectedList = selectedPackagesMap.get(jsonObject.getString("stop_id"));
                    if (selectedList==null){
                        selectedList = new ArrayList<>();
                    }

                    for (int j = 0; j < packagesJsonArray.length(); j++){
                        JSONObject packageObject = packagesJsonArray.getJSONObject(j);
                        // Ids are compared as strings, matching how both maps store them.
                        if (!removedList.contains(packageObject.getString("id")) && !selectedList.contains(packageObject.getString("id"))){
                            count++;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return count;
    }
    //endregion
}
