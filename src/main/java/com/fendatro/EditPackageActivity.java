/*
 * Shows one package of an order for editing, fills its fields from the JSON in the launching
 * intent, and on Done sends the edited JSON to the server with a PATCH. Unit choices start from a
 * server catalog that getUnitListApi splits into units already on the package (the RecyclerView
 * list) and the rest (the spinner, behind a placeholder). The spinner and list callbacks move
 * units between those two arrays, while typed quantities feed selectedSpecialUnitList and
 * selectedSpecialUnitMap, which getSpecialUnitArray turns into the units payload. Product groups
 * come back from PickProductGroupActivity through a local broadcast, and adding or removing the
 * package is announced by broadcast with its package id and stop id. Each of the three authorized
 * requests that gets HTTP 401 refreshes the token and calls itself again after a successful
 * refresh, while a failed refresh deletes stored user and settings data and returns to
 * SplashActivity.
 */
package com.fendatro;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing WebConstants lets the BROADCAST_* action names be used here without qualification.
 */
public class EditPackageActivity extends BaseActivity implements WebConstants {

    ProgressDialog progressDialog;
    UserDataSource userDataSource;
    BroadcastReceiver broadcastReceiver;

    TextView activityEditPackageNameTV;
    TextView activityEditPackageDoneTV;
    TextView activityEditPackageCancelTV;
    TextView activityEditPackageQuantityTV;
    TextView activityEditPackageProductGroupTV;

    EditText activityEditPackageNameET;
    EditText activityEditPackageWidthET;
    EditText activityEditPackageLengthET;
    EditText activityEditPackageWeightET;
    EditText activityEditPackageHeightET;
    EditText activityEditPackageDescriptionET;

    CardView activityEditPackageAddCV;
    CardView activityEditPackageDoneCV;
    CardView activityEditPackageCancelCV;
    CardView activityEditPackageRemoveCV;
    CardView activityEditPackageAddQuantityCV;
    CardView activityEditPackageRemoveQuantityCV;

    CardView activityEditPackageSpecialUnitCV;

    RecyclerView activityEditPackageSpecialUnitRV;

    Spinner activityEditPackageUnitsSpinner;
    UnitSpinnerAdapter unitSpinnerAdapter;

    UnitListAdapter unitListAdapter;

    /**
     * Package JSON from the intent's "data" extra; Done writes the edited fields into it, and the
     * same object is serialized as the PATCH body, so a retry after a token refresh sends the
     * latest edits.
     */
    JSONObject currentJsonObject = new JSONObject();
    String currentId;
    String currentOrderId;
    /**
     * Set by the caller: true shows the Add card and hides Remove, false does the reverse.
     */
    boolean isRemoved;
    /**
     * Spinner source: index 0 holds the "Pick one" placeholder added by getUnitListApi, and the
     * rest are units not on the package.
     */
    JSONArray currentUnitJsonArray = new JSONArray();

    /**
     * Units on the package, shown in the RecyclerView; a unit moves between this array and
     * currentUnitJsonArray as the user picks or deletes it.
     */
    JSONArray selectedUnitJsonArray = new JSONArray();
    JSONArray selectedProductGroups = new JSONArray();

    /**
     * Unit ids that have a typed quantity, in the order first entered; getSpecialUnitArray walks
     * this list and looks up each quantity in selectedSpecialUnitMap, so the two must always
     * change together.
     */
    List<Integer> selectedSpecialUnitList = new ArrayList<>();
    Map<Integer, Integer> selectedSpecialUnitMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_package);

        //status bar settings...
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // set status bar color
            window.setStatusBarColor(this.getResources().getColor(R.color.solid));
            // also set navigation bar color...
            window.setNavigationBarColor(this.getResources().getColor(R.color.solid));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }

        progressDialog = new ProgressDialog(EditPackageActivity.this);
        userDataSource = UserDataSource.sharedInstance(EditPackageActivity.this);

        activityEditPackageNameTV = findViewById(R.id.activityEditPackageNameTV);
        activityEditPackageDoneTV = findViewById(R.id.activityEditPackageDoneTV);
        activityEditPackageCancelTV = findViewById(R.id.activityEditPackageCancelTV);
        activityEditPackageQuantityTV = findViewById(R.id.activityEditPackageQuantityTV);
        activityEditPackageProductGroupTV = findViewById(R.id.activityEditPackageProductGroupTV);

        activityEditPackageNameET = findViewById(R.id.activityEditPackageNameET);
        activityEditPackageWidthET = findViewById(R.id.activityEditPackageWidthET);
        activityEditPackageLengthET = findViewById(R.id.activityEditPackageLengthET);
        activityEditPackageWeightET = findViewById(R.id.activityEditPackageWeightET);
        activityEditPackageHeightET = findViewById(R.id.activityEditPackageHeightET);
        activityEditPackageDescriptionET = findViewById(R.id.activityEditPackageDescriptionET);

        activityEditPackageAddCV = findViewById(R.id.activityEditPackageAddCV);
        activityEditPackageDoneCV = findViewById(R.id.activityEditPackageDoneCV);
        activityEditPackageCancelCV = findViewById(R.id.activityEditPackageCancelCV);
        activityEditPackageRemoveCV = findViewById(R.id.activityEditPackageRemoveCV);
        activityEditPackageAddQuantityCV = findViewById(R.id.activityEditPackageAddQuantityCV);
        activityEditPackageRemoveQuantityCV = findViewById(R.id.activityEditPackageRemoveQuantityCV);

        activityEditPackageSpecialUnitCV = findViewById(R.id.activityEditPackageSpecialUnitCV);

        activityEditPackageSpecialUnitRV = findViewById(R.id.activityEditPackageSpecialUnitRV);

        activityEditPackageUnitsSpinner = findViewById(R.id.activityEditPackageUnitsSpinner);

        // The "id", "groups" and "name" keys are read with get methods that throw when absent, so
        // a missing one skips the rest of this block, including the adapter and listener setup
        // below that getUnitListApi later calls into.
        try {
            currentJsonObject = new JSONObject( getIntent().getExtras().getString("data") );
            currentOrderId = getIntent().getExtras().getString("order_id");
            isRemoved = getIntent().getExtras().getBoolean("isRemoved");

            currentId = currentJsonObject.getString("id");

            selectedProductGroups = currentJsonObject.getJSONArray("groups");
            activityEditPackageProductGroupTV.setText(getUserProductGroupString());

            activityEditPackageNameTV.setText(currentJsonObject.getString("name"));
            activityEditPackageNameET.setText(currentJsonObject.getString("name"));

            // isNull is true for a missing key as well as a JSON null, so either case leaves the
            // field with its layout content.
            if(!currentJsonObject.isNull("width")) activityEditPackageWidthET.setText(currentJsonObject.getString("width"));
            if(!currentJsonObject.isNull("length")) activityEditPackageLengthET.setText(currentJsonObject.getString("length"));
            if(!currentJsonObject.isNull("weight")) activityEditPackageWeightET.setText(currentJsonObject.getString("weight"));
            if(!currentJsonObject.isNull("height")) activityEditPackageHeightET.setText(currentJsonObject.getString("height"));
            if(!currentJsonObject.isNull("quantity")) activityEditPackageQuantityTV.setText(currentJsonObject.getString("quantity"));
            if(!currentJsonObject.isNull("description")) activityEditPackageDescriptionET.setText(currentJsonObject.getString("description"));

            if(isRemoved) {
                activityEditPackageAddCV.setVisibility(View.VISIBLE);
                activityEditPackageRemoveCV.setVisibility(View.GONE);
            } else {
                activityEditPackageAddCV.setVisibility(View.GONE);
                activityEditPackageRemoveCV.setVisibility(View.VISIBLE);
            }

            // Both adapters start empty; getUnitListApi fills them once the catalog arrives.
            unitSpinnerAdapter = new UnitSpinnerAdapter(getApplicationContext(), new JSONArray());
            activityEditPackageUnitsSpinner.setAdapter(unitSpinnerAdapter);

            activityEditPackageUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Position 0 is the placeholder, and showOrHideUnitSpinner resets the
                    // selection to it, so that reset never moves a unit. Example: with [Pick one,
                    // A, B], picking B at position 2 moves B to the selected list and leaves [Pick
                    // one, A].
                    if(position != 0) {
                        try {
                            // The unit is read before it is removed, since remove shifts every
                            // later entry down by one.
                            selectedUnitJsonArray.put(currentUnitJsonArray.get(position));
                            currentUnitJsonArray.remove(position);
                            unitSpinnerAdapter.notifyList(currentUnitJsonArray);
                            unitListAdapter.notifyList(selectedUnitJsonArray);
                            showOrHideUnitSpinner();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            unitListAdapter = new UnitListAdapter(new JSONArray());
            activityEditPackageSpecialUnitRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
            activityEditPackageSpecialUnitRV.setAdapter(unitListAdapter);
            unitListAdapter.setOnSelectListener(new UnitListAdapter.OnSelectListener() {
                @Override
                public void onDelete(int position) {
                    try {
                        // The unit goes back to the end of the spinner list, not to its old place,
                        // so the spinner order can change after a delete. Its quantity leaves the
                        // payload with it.
                        currentUnitJsonArray.put(selectedUnitJsonArray.get(position));
                        selectedSpecialUnitMap.remove(selectedUnitJsonArray.getJSONObject(position).getInt("id"));
                        // Integer.valueOf makes List.remove drop the id by value; with a bare int
                        // it would remove by index.
                        selectedSpecialUnitList.remove(Integer.valueOf(selectedUnitJsonArray.getJSONObject(position).getInt("id")));
                        // Removed last, because the two lines above still read the id at this
                        // position.
                        selectedUnitJsonArray.remove(position);
                        unitListAdapter.notifyList(selectedUnitJsonArray);
                        unitSpinnerAdapter.notifyList(currentUnitJsonArray);
                        showOrHideUnitSpinner();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onQuantityAdded(int id, String qty) {
                    // An empty quantity takes the unit out of the payload; Integer.valueOf below
                    // again forces removal by value rather than by index.
                    if(qty.isEmpty()) {
                        selectedSpecialUnitMap.remove(id);
                        selectedSpecialUnitList.remove(Integer.valueOf(id));
                    } else {
                        // The list keeps one entry per id, so a new quantity for an id already
                        // present only updates the map. Example: "3" then "5" for id 7 leaves list
                        // [7] and map {7=5}. The text goes through Integer.parseInt, so it has to
                        // be a whole number.
                        if(!selectedSpecialUnitList.contains(id)) {
                            selectedSpecialUnitList.add(id);
                        }
                        selectedSpecialUnitMap.put(id, Integer.parseInt(qty));
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }


        activityEditPackageAddQuantityCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The TextView text is the only store of the count until Done reads it, so each
                // click parses it back first.
                int qty = Integer.parseInt(activityEditPackageQuantityTV.getText().toString()) + 1;
                activityEditPackageQuantityTV.setText(String.valueOf(qty));
            }
        });

        activityEditPackageRemoveQuantityCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is decremented down to 1.
                int qty = Integer.parseInt(activityEditPackageQuantityTV.getText().toString()) - 1;
                if(qty > 0) activityEditPackageQuantityTV.setText(String.valueOf(qty));
            }
        });

        activityEditPackageProductGroupTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current groups so the picker can start from them; its result comes
                // back through broadcastReceiver.
                startActivity(new Intent(getApplicationContext(), PickProductGroupActivity.class).putExtra("data", selectedProductGroups.toString()));
            }
        });
        
        activityEditPackageCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        activityEditPackageDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each field only overwrites its key when non-empty, so a cleared field keeps
                    // the value that came in with the intent.
                    if(activityEditPackageNameET.getText().length() > 0) currentJsonObject.put("name", activityEditPackageNameET.getText().toString());
                    // A decimal comma such as "1,5" reads as a point; text that still fails to parse
                    // (a lone ".") leaves the package unsent.
                    if(activityEditPackageWidthET.getText().length() > 0) currentJsonObject.put("width", Double.parseDouble(activityEditPackageWidthET.getText().toString().replace(',', '.')));
                    if(activityEditPackageLengthET.getText().length() > 0) currentJsonObject.put("length", Double.parseDouble(activityEditPackageLengthET.getText().toString().replace(',', '.')));
                    if(activityEditPackageWeightET.getText().length() > 0) currentJsonObject.put("weight", Double.parseDouble(activityEditPackageWeightET.getText().toString().replace(',', '.')));
                    if(activityEditPackageHeightET.getText().length() > 0) currentJsonObject.put("height", Double.parseDouble(activityEditPackageHeightET.getText().toString().replace(',', '.')));
                    if(activityEditPackageQuantityTV.getText().length() > 0) currentJsonObject.put("quantity", Integer.parseInt(activityEditPackageQuantityTV.getText().toString()));
                    if(activityEditPackageDescriptionET.getText().length() > 0) currentJsonObject.put("description", activityEditPackageDescriptionET.getText().toString());

                    // Groups come from the last picker result or the intent, units only from
                    // quantities typed on this screen, and product_id is sent as 0.
                    currentJsonObject.put("groups", selectedProductGroups);
                    currentJsonObject.put("units", getSpecialUnitArray());
                    currentJsonObject.put("product_id", 0);

                    // Reached only if every parse above succeeded; otherwise the catch below
                    // leaves the screen open with nothing sent.
                    editOrderPackageApi();
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        activityEditPackageRemoveCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemovePackageDialog();
            }
        });

        // Shown only when isRemoved is true; it re-adds the package by broadcasting its package id
        // and stop id, sends no request from here, and closes.
        activityEditPackageAddCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(BROADCAST_PACKAGE_ADDED);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("package_id", currentId);
                    jsonObject.put("stop_id", getIntent().getExtras().getString("stop_id"));
                    intent.putExtra("data", jsonObject.toString());
                    LocalBroadcastManager.getInstance(EditPackageActivity.this).sendBroadcast(intent);

                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        // Both cards forward to their TextView so each action keeps a single handler.
        activityEditPackageCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityEditPackageCancelTV.performClick();
            }
        });

        activityEditPackageDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityEditPackageDoneTV.performClick();
            }
        });

        // Replaces the selected groups and their label with what the picker broadcast back; the
        // new array is what Done later sends.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case BROADCAST_PRODUCT_GROUP_RETURNED :
                            try {
                                JSONObject jsonObject = new JSONObject(intent.getExtras().getString("data"));
                                selectedProductGroups = jsonObject.getJSONArray("productGroups");
                                activityEditPackageProductGroupTV.setText(jsonObject.getString("productGroupString"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        };
        
        getUnitListApi();

        // Registered in onCreate and unregistered in onDestroy, so picker results reach this
        // screen for its whole lifetime, even while the picker is in front.
        LocalBroadcastManager.getInstance(EditPackageActivity.this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_PRODUCT_GROUP_RETURNED));
    }

    /**
     * Back closes the screen the same way Cancel does, with no prompt and nothing sent.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(EditPackageActivity.this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Asks for confirmation before removing; Yes only broadcasts BROADCAST_PACKAGE_REMOVED with
     * the package and stop ids and closes both the dialog and the screen, with no request sent
     * from here.
     */
    private void showRemovePackageDialog() {
        final Dialog dialog = new Dialog( EditPackageActivity.this);
        dialog.setContentView(R.layout.dialog_remove_package);
        // Clears the dialog window's default background so only the layout draws its own shape.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        CardView dialogRemovePackageYesCV = dialog.findViewById(R.id.dialogRemovePackageYesCV);
        CardView dialogRemovePackageNoCV = dialog.findViewById(R.id.dialogRemovePackageNoCV);

        dialogRemovePackageYesCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(BROADCAST_PACKAGE_REMOVED);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("package_id", currentId);
                    jsonObject.put("stop_id", getIntent().getExtras().getString("stop_id"));
                    intent.putExtra("data", jsonObject.toString());
                    LocalBroadcastManager.getInstance(EditPackageActivity.this).sendBroadcast(intent);

                    dialog.dismiss();
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        dialogRemovePackageNoCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Exchanges the stored refresh token and sequence for new credentials and then repeats the
     * unit-list load; it is reached only from a 401 in getUnitListApi.
     */
    private void refreshTokenApi() {
        progressDialog.show();

        String url = "https://app.tms-portal.example/api/v2/authenticate/refresh" + "?orgid=" + userDataSource.getOrgId()
                + "&roleid=" + userDataSource.getRoleId();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                // An empty success body dismisses the dialog but retries nothing.
                if(response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        userDataSource.updateRefreshToken(jsonObject);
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

                // Any failure of the refresh, including a network error, ends the session: stored
                // user and settings data are deleted and the app restarts from SplashActivity.
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject params = new JSONObject();
                try {
                    params.put("token", userDataSource.getRefreshToken());
                    params.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return params.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = getRequestQueue( getApplicationContext() );
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the unit catalog and splits it between the package's list and the picker spinner; it
     * also runs again after a successful token refresh.
     */
    private void getUnitListApi() {
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://app.tms-portal.example/api/v1/units", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                if(response != null && !response.equals("")) {
                    try {
                        JSONArray jsonArray = new JSONArray(decodeUTFString(response));
                        // The placeholder goes in first so spinner position 0 is never a real
                        // unit, which the selection listener depends on.
                        currentUnitJsonArray.put( new JSONObject().put("name", "Pick one") );
                        List<Integer> packageUnitIds = new ArrayList<>();
                        Map<Integer, Integer> packageUnitQuantities = new HashMap<>();
                        // Each entry of the package's "units" must have an integer "id" and
                        // "quantity". Example: catalog units 1, 2 and 3 with package units [{id 2,
                        // quantity 4}] give a list holding unit 2 with quantity 4 and a spinner of
                        // [Pick one, 1, 3].
                        JSONArray currentArray = currentJsonObject.getJSONArray("units");
                        for (int i = 0; i < currentArray.length(); i++) {
                            JSONObject unitObj = currentArray.getJSONObject(i);
                            packageUnitQuantities.put(unitObj.getInt("id"), unitObj.getInt("quantity"));
                            packageUnitIds.add(unitObj.getInt("id"));
                        }

                        for(int i=0; i<jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if(packageUnitIds.contains(jsonObject.getInt("id"))) {
                                jsonObject.put("quantity", packageUnitQuantities.get(jsonObject.getInt("id")));
                                selectedUnitJsonArray.put(jsonObject);
                            } else {
                                currentUnitJsonArray.put(jsonObject);
                            }
                        }
                        unitListAdapter.notifyList(selectedUnitJsonArray);
                        unitSpinnerAdapter.notifyList(currentUnitJsonArray);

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
                parseVolleyErrorAlert(error, "https://app.tms-portal.example/api/v1/units", new JSONObject().toString());

                // Only a 401 triggers a token refresh; other failures stop after the alert.
                if(error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    refreshTokenApi();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = getRequestQueue( getApplicationContext() );
        requestQueue.add(stringRequest);
    }

    /**
     * Same refresh request as refreshTokenApi, but on success it repeats the PATCH from
     * editOrderPackageApi, which sends currentJsonObject as it stands then.
     */
    private void editOrderRefreshTokenApi() {
        progressDialog.show();

        String url = "https://app.tms-portal.example/api/v2/authenticate/refresh" + "?orgid=" + userDataSource.getOrgId()
                + "&roleid=" + userDataSource.getRoleId();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                if(response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        userDataSource.updateRefreshToken(jsonObject);

                        editOrderPackageApi();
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

                // A failed refresh ends the session here too, and the unsent edits are lost with
                // the closed screen.
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject params = new JSONObject();
                try {
                    params.put("token", userDataSource.getRefreshToken());
                    params.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return params.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = getRequestQueue( getApplicationContext() );
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    /**
     * PATCHes the edited package to its order; the path replaces the order placeholder with
     * currentOrderId and appends currentId, so order 42 and package 7 end it in
     * orders/42/order-products/7.
     */
    private void editOrderPackageApi() {
        progressDialog.show();

        String url = "https://app.tms-portal.example/api/v1/orders/<ORDER_ID>/order-products";
        url = url.replace("<ORDER_ID>", currentOrderId);
        url = url + "/" + currentId;

        // An effectively final copy is needed because url was reassigned and the anonymous error
        // listener below reads it.
        String finalUrl = url;
        StringRequest stringRequest = new StringRequest(Request.Method.PATCH, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                // Closes only when the body is a non-empty JSON object; an empty or non-object
                // body keeps the screen open with the dialog dismissed.
                if(response != null && !response.equals("")) {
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
                // The alert gets the body that was sent along with the URL.
                parseVolleyErrorAlert(error, finalUrl, currentJsonObject.toString());

                if(error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    editOrderRefreshTokenApi();
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                // Read when the queue sends the request, so it reflects currentJsonObject at that
                // moment rather than when the request was built.
                return currentJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = getRequestQueue( getApplicationContext() );
        requestQueue.add(stringRequest);
    }

    /**
     * Same refresh request again, but on success it repeats removeOrderPackageApi.
     */
    private void removeOrderRefreshTokenApi() {
        progressDialog.show();

        String url = "https://app.tms-portal.example/api/v2/authenticate/refresh" + "?orgid=" + userDataSource.getOrgId()
                + "&roleid=" + userDataSource.getRoleId();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                if(response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        userDataSource.updateRefreshToken(jsonObject);

                        removeOrderPackageApi();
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
                JSONObject params = new JSONObject();
                try {
                    params.put("token", userDataSource.getRefreshToken());
                    params.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return params.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = getRequestQueue( getApplicationContext() );
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    /**
     * DELETEs the package from the order, with the path built the same way as in
     * editOrderPackageApi but under the mobile-app orders route.
     */
    private void removeOrderPackageApi() {
        progressDialog.show();

        String url = "https://app.tms-portal.example/api/v2/mobile-app/orders/<ORDER_ID>/packages";
        url = url.replace("<ORDER_ID>", currentOrderId);
        url = url + "/" + currentId;

        String finalUrl = url;
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                // Any success response, even an empty one, broadcasts the removal with the package
                // and stop ids and then closes the screen.
                try {
                    Intent intent = new Intent(BROADCAST_PACKAGE_REMOVED);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("package_id", currentId);
                    jsonObject.put("stop_id", getIntent().getExtras().getString("stop_id"));
                    intent.putExtra("data", jsonObject.toString());
                    LocalBroadcastManager.getInstance(EditPackageActivity.this).sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                error.printStackTrace();
                parseVolleyErrorAlert(error, finalUrl, new JSONObject().toString());

                // As in the other requests, only a 401 leads to a refresh and retry.
                if(error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    removeOrderRefreshTokenApi();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = getRequestQueue( getApplicationContext() );
        requestQueue.add(stringRequest);
    }

    /**
     * Hides the picker card when the spinner holds at most the placeholder, otherwise resets it to
     * "Pick one" and shows it. Example: [Pick one] has length 1 and hides the card, while [Pick
     * one, A] shows it.
     */
    private void showOrHideUnitSpinner() {
        if(currentUnitJsonArray.length() <= 1) {
            activityEditPackageSpecialUnitCV.setVisibility(View.GONE);
        } else {
            activityEditPackageUnitsSpinner.setSelection(0);
            activityEditPackageSpecialUnitCV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the units payload in first-entry order. Example: list [7, 3] with map {7=5, 3=1}
     * gives [{unit_id 7, quantity 5}, {unit_id 3, quantity 1}].
     */
    private JSONArray getSpecialUnitArray() {
        JSONArray jsonArray = new JSONArray();
        for(int i=0; i< selectedSpecialUnitList.size(); i++) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("unit_id", selectedSpecialUnitList.get(i));
                jsonObject.put("quantity", selectedSpecialUnitMap.get(selectedSpecialUnitList.get(i)));
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Joins the group names with ", ", so groups Food and Frozen give "Food, Frozen"; no groups
     * give an empty string, and a group without "name" stops the join at the names read so far.
     */
    public String getUserProductGroupString() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for(int i=0; i<selectedProductGroups.length(); i++) {
                if(i == 0) {
                    stringBuilder = new StringBuilder(selectedProductGroups.getJSONObject(i).getString("name"));
                } else {
                    stringBuilder.append(", ").append(selectedProductGroups.getJSONObject(i).getString("name"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

}
