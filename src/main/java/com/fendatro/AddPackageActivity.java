/*
 * Edits a product received as JSON in the "data" extra and posts it as a package to the order
 * named by the "order_id" extra. onCreate fills the form from that JSON and strips keys that must
 * not be posted back, then loads the unit list. Units move from the spinner list into a selected
 * list, and each per-unit quantity is tracked in a list and a map. Product groups arrive by local
 * broadcast, and Done merges all of it into currentJsonObject and posts it. A 401 triggers a token
 * refresh that retries the failed call; if the refresh itself fails, stored user data is cleared
 * and the app restarts at SplashActivity.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.fendatro.adapters.UnitListAdapter;
import com.fendatro.adapters.UnitSpinnerAdapter;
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

public class AddPackageActivity extends BaseActivity implements WebConstants {
    TextView activityAddPackageNameTV;
    TextView activityAddPackageDoneTV;
    TextView activityAddPackageCancelTV;

    CardView activityAddPackageDoneCV;
    CardView activityAddPackageCancelCV;
    CardView activityAddPackageAddQuantityCV;
    CardView activityAddPackageRemoveQuantityCV;
    CardView activityAddPackageSpecialUnitCV;

    EditText activityAddPackageNameET;
    EditText activityAddPackageWidthET;
    EditText activityAddPackageLengthET;
    EditText activityAddPackageWeightET;
    EditText activityAddPackageHeightET;
    EditText activityAddPackageDescriptionET;

    Spinner activityAddPackageUnitsSpinner;

    TextView activityAddPackageQuantityTV;
    TextView activityAddPackageProductGroupTV;

    RecyclerView activityAddPackageSpecialUnitRV;

    BroadcastReceiver broadcastReceiver;
    UnitSpinnerAdapter unitSpinnerAdapter;
    UnitListAdapter unitListAdapter;
    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    /**
     * Starts as the product from the "data" extra and is edited in place. The request body is
     * whatever this object holds when the request is sent, so edits left from a failed Done remain
     * in it.
     */
    JSONObject currentJsonObject = new JSONObject();
    /**
     * Units still offered by the spinner. Once the list has loaded, index 0 is the placeholder, so
     * a spinner position is used directly as an index into this array.
     */
    JSONArray currentUnitJsonArray = new JSONArray();
    /**
     * Units moved out of the spinner and shown in the recycler; a recycler position is used
     * directly as an index here.
     */
    JSONArray selectedUnitJsonArray = new JSONArray();
    /**
     * Replaced wholesale by each product-group broadcast, never merged. It is sent as "groups" and
     * handed back to the picker as its "data" extra.
     */
    JSONArray selectedProductGroups = new JSONArray();

    /**
     * Ids of units that have a non-empty quantity, in the order they were first entered; this
     * order sets the order of the "units" payload. The list and the map below are always changed
     * together, so every id in the list has a map entry.
     */
    List<Integer> selectedSpecialUnitList = new ArrayList<>();
    Map<Integer, Integer> selectedSpecialUnitMap = new HashMap<>();

    String currentOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_package);

        // setSystemUiVisibility replaces the whole flag set, so the O branch repeats
        // LIGHT_STATUS_BAR alongside LIGHT_NAVIGATION_BAR instead of adding to the earlier call.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = getWindow();
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.setStatusBarColor( getResources().getColor( R.color.solid ) );
            window.setNavigationBarColor( getResources().getColor( R.color.solid ) );

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }

        progressDialog = new ProgressDialog(AddPackageActivity.this);
        userDataSource = UserDataSource.sharedInstance(AddPackageActivity.this);

        activityAddPackageNameTV = findViewById(R.id.activityAddPackageNameTV);
        activityAddPackageDoneTV = findViewById(R.id.activityAddPackageDoneTV);
        activityAddPackageCancelTV = findViewById(R.id.activityAddPackageCancelTV);
        activityAddPackageQuantityTV = findViewById(R.id.activityAddPackageQuantityTV);
        activityAddPackageProductGroupTV = findViewById(R.id.activityAddPackageProductGroupTV);

        activityAddPackageNameET = findViewById(R.id.activityAddPackageNameET);
        activityAddPackageWidthET = findViewById(R.id.activityAddPackageWidthET);
        activityAddPackageLengthET = findViewById(R.id.activityAddPackageLengthET);
        activityAddPackageWeightET = findViewById(R.id.activityAddPackageWeightET);
        activityAddPackageHeightET = findViewById(R.id.activityAddPackageHeightET);
        activityAddPackageDescriptionET = findViewById(R.id.activityAddPackageDescriptionET);

        activityAddPackageDoneCV = findViewById(R.id.activityAddPackageDoneCV);
        activityAddPackageCancelCV = findViewById(R.id.activityAddPackageCancelCV);
        activityAddPackageAddQuantityCV = findViewById(R.id.activityAddPackageAddQuantityCV);
        activityAddPackageRemoveQuantityCV = findViewById(R.id.activityAddPackageRemoveQuantityCV);
        activityAddPackageSpecialUnitCV = findViewById(R.id.activityAddPackageSpecialUnitCV);
        activityAddPackageSpecialUnitRV = findViewById(R.id.activityAddPackageSpecialUnitRV);

        activityAddPackageUnitsSpinner = findViewById(R.id.activityAddPackageUnitsSpinner);

        // A JSONException, for example a missing "name" or "id", skips the rest of the prefill and
        // the key stripping below, but the screen still opens with whatever was set so far.
        try {
            currentJsonObject = new JSONObject(getIntent().getExtras().getString("data"));
            currentOrderId = getIntent().getExtras().getString("order_id");

            activityAddPackageNameET.setText(currentJsonObject.getString("name"));

            // isNull is true both for an absent key and for a JSON null, so either case leaves the
            // field blank.
            if (!currentJsonObject.isNull("width")) {
                activityAddPackageWidthET.setText(currentJsonObject.getString("width"));
            }

            if (!currentJsonObject.isNull("length")) {
                activityAddPackageLengthET.setText(currentJsonObject.getString("length"));
            }

            if (!currentJsonObject.isNull("weight")) {
                activityAddPackageWeightET.setText(currentJsonObject.getString("weight"));
            }

            if (!currentJsonObject.isNull("height")) {
                activityAddPackageHeightET.setText(currentJsonObject.getString("height"));
            }

            if (!currentJsonObject.isNull("quantity")) {
                activityAddPackageQuantityTV.setText(currentJsonObject.getString("quantity"));
            }

            if (!currentJsonObject.isNull("description")) {
                activityAddPackageDescriptionET.setText(currentJsonObject.getString("description"));
            }

            // getString turns a numeric id such as 42 into "42", which parseInt reads back as 42.
            // The value moves to "product_id", and the removed keys are left out of the object
            // that becomes the request body.
            currentJsonObject.put("product_id", Integer.parseInt(currentJsonObject.getString("id")));
            currentJsonObject.remove("barcode_type");
            currentJsonObject.remove("barcode_id");
            currentJsonObject.remove("created_at");
            currentJsonObject.remove("updated_at");
            currentJsonObject.remove("id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts empty; the spinner is filled only when getUnitListApi returns.
        unitSpinnerAdapter = new UnitSpinnerAdapter(getApplicationContext(), new JSONArray());
        activityAddPackageUnitsSpinner.setAdapter(unitSpinnerAdapter);
        activityAddPackageUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder and does nothing. Because showOrHideUnitSpinner
                // resets the spinner to 0 after each pick, the same position can be picked again.
                // For example, with [Pick one, Box, Pallet], picking 2 moves Pallet to the
                // selected list and leaves [Pick one, Box].
                if (position != 0) {
                    try {
                        // The unit must be read before it is removed, because remove shifts every
                        // later entry down one place.
                        selectedUnitJsonArray.put(currentUnitJsonArray.get(position));
                        currentUnitJsonArray.remove(position);

                        unitSpinnerAdapter.notifyList(currentUnitJsonArray);
                        // unitListAdapter is assigned a few lines below, still inside onCreate.
                        // The spinner's first callback carries position 0, which is skipped, so
                        // this line only runs after the adapter exists.
                        unitListAdapter.notifyList(selectedUnitJsonArray);

                        showOrHideUnitSpinner();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        unitListAdapter = new UnitListAdapter(new JSONArray());
        activityAddPackageSpecialUnitRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityAddPackageSpecialUnitRV.setAdapter(unitListAdapter);
        unitListAdapter.setOnSelectListener(new UnitListAdapter.OnSelectListener() {
            @Override
            public void onDelete(int position) {
                try {
                    // The id is read from the entry before the removal at the end, because after
                    // that the index points at the next unit.
                    currentUnitJsonArray.put(selectedUnitJsonArray.get(position));
                    // The unit goes back to the end of the spinner list, not to its old position,
                    // so the spinner order can change after a delete and re-add. Its quantity
                    // leaves the payload with it.
                    selectedSpecialUnitMap.remove(selectedUnitJsonArray.getJSONObject(position).getInt("id"));
                    // The cast makes this List.remove(Object), which removes the id, instead of
                    // remove(int), which would remove by index.
                    selectedSpecialUnitList.remove((Integer) selectedUnitJsonArray.getJSONObject(position).getInt("id"));
                    selectedUnitJsonArray.remove(position);
                    unitListAdapter.notifyList(selectedUnitJsonArray);
                    unitSpinnerAdapter.notifyList(currentUnitJsonArray);

                    showOrHideUnitSpinner();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onQuantityAdded(int id, String quantity) {
                if (quantity.isEmpty()) {
                    selectedSpecialUnitMap.remove(id);
                    selectedSpecialUnitList.remove((Integer) id);
                } else {
                    if (!selectedSpecialUnitList.contains(id)) {
                        selectedSpecialUnitList.add(id);
                    }

                    selectedSpecialUnitMap.put(id, Integer.parseInt(quantity));
                }
            }
        });

        activityAddPackageAddQuantityCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count starts from the "quantity" value put in the view. If the view is
                // empty, parseInt throws. Decrementing stops at 1.
                int newQuantityValue = Integer.parseInt(activityAddPackageQuantityTV.getText().toString()) + 1;
                activityAddPackageQuantityTV.setText(String.valueOf(newQuantityValue));
            }
        });

        activityAddPackageRemoveQuantityCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int newQuantityValue = Integer.parseInt(activityAddPackageQuantityTV.getText().toString()) - 1;
                if (newQuantityValue > 0) {
                    activityAddPackageQuantityTV.setText(String.valueOf(newQuantityValue));
                }
            }
        });

        activityAddPackageProductGroupTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker's choice does not come back as an activity result. It arrives through
                // the BROADCAST_PRODUCT_GROUP_RETURNED receiver registered below.
                startActivity(
                        new Intent(getApplicationContext(), PickProductGroupActivity.class)
                                .putExtra("data", selectedProductGroups.toString())
                );
            }
        });

        activityAddPackageCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without sending anything; back press does the same.
                finish();
            }
        });

        activityAddPackageDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Empty fields keep whatever value came in with "data" rather than clearing
                    // it. A decimal comma reads as a point; number fields that still fail to parse
                    // leave the package unsent.
                    if (activityAddPackageNameET.getText().length() > 0) {
                        currentJsonObject.put("name", activityAddPackageNameET.getText().toString());
                    }

                    if (activityAddPackageWidthET.getText().length() > 0) {
                        currentJsonObject.put("width", Double.parseDouble(activityAddPackageWidthET.getText().toString().replace(',', '.')));
                    }

                    if (activityAddPackageLengthET.getText().length() > 0) {
                        currentJsonObject.put("length", Double.parseDouble(activityAddPackageLengthET.getText().toString().replace(',', '.')));
                    }

                    if (activityAddPackageWeightET.getText().length() > 0) {
                        currentJsonObject.put("weight", Double.parseDouble(activityAddPackageWeightET.getText().toString().replace(',', '.')));
                    }

                    if (activityAddPackageHeightET.getText().length() > 0) {
                        currentJsonObject.put("height", Double.parseDouble(activityAddPackageHeightET.getText().toString().replace(',', '.')));
                    }

                    // The count is sent as an integer rather than as the view's text.
                    if (activityAddPackageQuantityTV.getText().length() > 0) {
                        currentJsonObject.put("quantity", Integer.parseInt(activityAddPackageQuantityTV.getText().toString()));
                    }

                    if (activityAddPackageDescriptionET.getText().length() > 0) {
                        currentJsonObject.put("description", activityAddPackageDescriptionET.getText().toString());
                    }

                    // "groups" and "units" are always written, as empty arrays when nothing was
                    // chosen, so they replace any such keys that came in with "data".
                    currentJsonObject.put("groups", selectedProductGroups);
                    currentJsonObject.put("units", getSpecialUnitArray());

                    // Reached only if every put and parse above succeeded. Fields put before a
                    // failing one stay changed in currentJsonObject, so the next Done starts from
                    // them.
                    createOrderPackageApi();

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        activityAddPackageCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cards delegate to the text views so both share one handler.
                activityAddPackageCancelTV.performClick();
            }
        });

        activityAddPackageDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityAddPackageDoneTV.performClick();
            }
        });

        // The broadcast's "data" extra must be a JSON object with a "productGroups" array and a
        // "productGroupString" label. If the label is missing, the groups have already been
        // replaced but the text is not updated.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case BROADCAST_PRODUCT_GROUP_RETURNED:

                            try {
                                JSONObject dataObject = new JSONObject(intent.getExtras().getString("data"));
                                selectedProductGroups = dataObject.getJSONArray("productGroups");
                                activityAddPackageProductGroupTV.setText(dataObject.getString("productGroupString"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            break;
                    }
                }
            }
        };

        // Units are fetched once per onCreate and appended to currentUnitJsonArray.
        getUnitListApi();

        // Registration lasts from onCreate to onDestroy, so a group choice made while this screen
        // is in the background still reaches it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_PRODUCT_GROUP_RETURNED));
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

    /**
     * Called only after the unit list returns 401. On success it stores the new tokens and retries
     * getUnitListApi. Any error here clears user and settings data and restarts at SplashActivity.
     */
    private void refreshTokenApi() {
        progressDialog.show();

        // The organisation and role ids from the user store are passed as query parameters.
        String url = "https://app.logistics.example/api/v2/authenticate/refresh?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        // An empty body dismisses the dialog but retries nothing, leaving the unit
                        // list unloaded.
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject responseObject = new JSONObject(response);

                                // The whole response object is handed to the user store before the
                                // retry, so the retried request reads the new access token in its
                                // getHeaders.
                                userDataSource.updateRefreshToken(responseObject);

                                getUnitListApi();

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

            // The body holds the stored refresh token and sequence; getBytes uses the platform
            // default charset.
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
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        RequestQueue queue = getRequestQueue(getApplicationContext());
        // This empties the cache of the whole shared queue, not only the entry for this request.
        queue.getCache().clear();
        queue.add(stringRequest);
    }

    /**
     * Fetches the unit list with the stored access token placed as-is in the Authorization header;
     * nothing is prefixed here.
     */
    private void getUnitListApi() {
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://app.logistics.example/api/v1/units",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        if (response != null && !response.equals("")) {
                            try {

                                // The response goes through decodeUTFString before it is parsed as
                                // a JSON array.
                                JSONArray responseArray = new JSONArray(decodeUTFString(response));

                                // Index 0 is the spinner's placeholder entry
                                currentUnitJsonArray.put(new JSONObject().put("name", "Pick one"));
                                // Server entries are appended after the placeholder, so server
                                // index i lands at spinner position i + 1.
                                for (int i = 0; i < responseArray.length(); i++) {
                                    currentUnitJsonArray.put(responseArray.getJSONObject(i));
                                }

                                unitSpinnerAdapter.notifyList(currentUnitJsonArray);
                                // If the server returned no units, only the placeholder is left
                                // and the unit card is hidden.
                                showOrHideUnitSpinner();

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

                // A GET has no body, so the alert is given an empty JSON object in its place.
                parseVolleyErrorAlert(error, "https://app.logistics.example/api/v1/units", new JSONObject().toString());

                // Only a 401 starts a refresh; other statuses, and failures with no response at
                // all, only show the alert.
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {
                        refreshTokenApi();
                    }
                }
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

        RequestQueue queue = getRequestQueue(getApplicationContext());
        queue.add(stringRequest);
    }

    /**
     * Works like refreshTokenApi, but on success it retries createOrderPackageApi. The retry posts
     * currentJsonObject as it stands at that moment.
     */
    private void createOrderRefreshTokenApi() {
        progressDialog.show();

        String url = "https://app.logistics.example/api/v2/authenticate/refresh?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject responseObject = new JSONObject(response);

                                userDataSource.updateRefreshToken(responseObject);

                                createOrderPackageApi();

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
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        RequestQueue queue = getRequestQueue(getApplicationContext());
        queue.getCache().clear();
        queue.add(stringRequest);
    }

    /**
     * Posts the edited product to the order's products endpoint. Volley calls getBody when it
     * sends the request, so the body reflects currentJsonObject at send time, not at build time.
     */
    private void createOrderPackageApi() {
        progressDialog.show();

        // The order id from the intent is substituted into the path placeholder.
        final String END_POINT = "https://app.logistics.example/api/v1/orders/<ORDER_ID>/order-products".replace("<ORDER_ID>", currentOrderId);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, END_POINT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        // Success needs a non-empty body that parses as a JSON object. Anything
                        // else dismisses the dialog and leaves the screen open for another try.
                        if (response != null && !response.equals("")) {
                            try {
                                new JSONObject(response);
                                finish();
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

                // The alert gets the endpoint and the exact body that was posted.
                parseVolleyErrorAlert(error, END_POINT, currentJsonObject.toString());

                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {
                        createOrderRefreshTokenApi();
                    }
                }
            }
        }) {

            @Override
            public byte[] getBody() {
                return currentJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        RequestQueue queue = getRequestQueue(getApplicationContext());
        queue.add(stringRequest);
    }

    /**
     * A length of 1 or less means only the placeholder is left, or nothing has loaded, so there is
     * nothing to pick. Otherwise the spinner is reset to the placeholder, and the callback that
     * follows for position 0 is ignored.
     */
    private void showOrHideUnitSpinner() {
        if (currentUnitJsonArray.length() <= 1) {
            activityAddPackageSpecialUnitCV.setVisibility(View.GONE);
        } else {
            activityAddPackageUnitsSpinner.setSelection(0);
            activityAddPackageSpecialUnitCV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the "units" payload in the order of selectedSpecialUnitList. For example, list [7, 3]
     * with map {7=2, 3=10} gives [{"unit_id":7,"quantity":2},{"unit_id":3,"quantity":10}].
     * Selected units with no quantity typed are left out.
     */
    private JSONArray getSpecialUnitArray() {
        JSONArray specialUnitJsonArray = new JSONArray();

        for (int i = 0; i < selectedSpecialUnitList.size(); i++) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("unit_id", selectedSpecialUnitList.get(i));
                // This lookup does not return null because the list and the map are updated
                // together.
                jsonObject.put("quantity", selectedSpecialUnitMap.get(selectedSpecialUnitList.get(i)));

                specialUnitJsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return specialUnitJsonArray;
    }
}
