/*
 * Lets the user tick product groups from a server list and sends the chosen ones back through a
 * local broadcast. onCreate pre-ticks the groups passed in as a JSON array in the 'data' extra.
 * Every onResume fetches the group list with the stored access token. A 401 starts a token refresh
 * that retries the fetch, while a failed refresh clears stored data and returns to SplashActivity.
 * Each tap keeps two shared structures in step, selectedItem for order and selectedObjects for
 * lookup by id, and Done turns both into the payload through objectToArray.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.adapters.ProductGroupCheckListAdapter;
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

public class PickProductGroupActivity extends BaseActivity implements WebConstants {

    CardView activityPickProductGroupDoneCV, activityPickProductGroupCancelCV;
    RecyclerView activityPickProductGroupRV;
    TextView activityPickProductGroupDoneTV, activityPickProductGroupCancelTV;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    ProductGroupCheckListAdapter productGroupCheckListAdapter;
    /**
     * Ids of the ticked groups in the order they were picked. The same list instance is given to
     * the adapter so rows can show their checked state, and it fixes the order of the returned
     * array.
     */
    List<String> selectedItem = new ArrayList<>();
    /**
     * Maps each ticked id to its full group object so the payload carries whole objects, not only
     * ids. It must hold a key for every id in selectedItem, or objectToArray stops early.
     */
    JSONObject selectedObjects = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_product_group);
        // From API 21 both bars are drawn in the solid colour. From 23 the status bar gets dark
        // icons, and from 26 the second call replaces the first so the navigation bar gets dark
        // icons too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Update Status Bar and Navigation Bar
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }
        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        activityPickProductGroupRV = findViewById(R.id.activityPickProductGroupRV);
        activityPickProductGroupDoneTV = findViewById(R.id.activityPickProductGroupDoneTV);
        activityPickProductGroupCancelTV = findViewById(R.id.activityPickProductGroupCancelTV);
        activityPickProductGroupDoneCV = findViewById(R.id.activityPickProductGroupDoneCV);
        activityPickProductGroupCancelCV = findViewById(R.id.activityPickProductGroupCancelCV);

        // The 'data' extra must be a JSON array string of objects that each have an 'id', and each
        // one starts ticked. A parse error is only logged, which keeps the entries read before it.
        try {
            JSONArray jsonArray = new JSONArray(getIntent().getExtras().getString("data"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject single = jsonArray.getJSONObject(i);
                selectedItem.add(single.getString("id"));
                selectedObjects.put(single.getString("id"), single);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter starts with an empty list and is filled when getProductGroupListApi answers,
        // but it already has the pre-ticked ids.
        productGroupCheckListAdapter = new ProductGroupCheckListAdapter(new JSONArray(), selectedItem);
        activityPickProductGroupRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL,false));
        activityPickProductGroupRV.setAdapter(productGroupCheckListAdapter);
        productGroupCheckListAdapter.setOnSelectListener(new ProductGroupCheckListAdapter.OnSelectListener() {
            @Override
            public void onSelect(JSONObject object) {
                try {
                    // Toggles the tapped row: a known id is dropped from both structures, a new
                    // one is appended to both, and then the adapter redraws the check marks from
                    // the updated list.
                    if (selectedItem.contains(object.getString("id"))) {
                        // remove(Object) drops only the first matching id. The else branch adds
                        // only ids that are not present, so tapping alone never creates
                        // duplicates.
                        selectedItem.remove(object.getString("id"));
                        selectedObjects.remove(object.getString("id"));
                    } else {
                        selectedItem.add(object.getString("id"));
                        selectedObjects.put(object.getString("id"), object);
                    }
                    productGroupCheckListAdapter.notifyCheckList(selectedItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        activityPickProductGroupDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Packs the selection as a JSON string under 'data', sends it in-process to
                // receivers registered with LocalBroadcastManager for this action, and then closes
                // the screen.
                Intent intent = new Intent(BROADCAST_PRODUCT_GROUP_RETURNED);
                intent.putExtra("data", returnData());
                LocalBroadcastManager.getInstance(PickProductGroupActivity.this).sendBroadcast(intent); // <- Broadcast
                finish();
            }
        });
        activityPickProductGroupCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the screen without sending a broadcast, so no selection is sent.
                finish();
            }
        });

        activityPickProductGroupDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card forwards to the text view's handler so both surfaces run one shared
                // action.
                activityPickProductGroupDoneTV.performClick();
            }
        });
        activityPickProductGroupCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityPickProductGroupCancelTV.performClick();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the list each time the screen comes back
        // to the foreground, which replaces the adapter's data.
        getProductGroupListApi();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel: the screen closes and no broadcast is sent.
        finish();
    }

    /**
     * Trades the stored refresh token and sequence for new credentials. It is only called after a
     * 401 from the list request, and it retries that request on success.
     */
    private void refreshTokenApi() {
        progressDialog.show();
        String url = "https://app.example/api/v2/authenticate/refresh?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        userDataSource.updateRefreshToken(jsonObject);
                        // Retries the list with the token just stored. An empty reply only closes
                        // the dialog.
                        getProductGroupListApi();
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
                // A failed refresh wipes the stored user and settings data and restarts at
                // SplashActivity, closing this screen.
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject req = new JSONObject();
                try {
                    req.put("token", userDataSource.getRefreshToken());
                    req.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The body is the JSON object {"token": ..., "seq": ...}, encoded with the
                // platform default charset.
                return req.toString().getBytes();
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        RequestQueue requestQueue = getRequestQueue(getApplicationContext());
        // Clears every cached response in the shared queue before the refresh request is added.
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    private void getProductGroupListApi() {
        progressDialog.show();
        String url = "https://app.example/api/v1/groups?group_type=product";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        // The body goes through decodeUTFString before parsing. Any failure,
                        // including a body that is not an array, is logged and leaves the list
                        // unchanged.
                        JSONArray jsonArray = new JSONArray(decodeUTFString(response));
                        productGroupCheckListAdapter.notifyList(jsonArray);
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
                // Every error is first reported through parseVolleyErrorAlert with an empty JSON
                // body string. Only a 401 that carries a network response then starts a refresh;
                // other failures stop here.
                parseVolleyErrorAlert(error, url, new JSONObject().toString());
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    refreshTokenApi();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The stored access token is sent as the whole Authorization value, with no scheme
                // prefix added here.
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Builds the payload array in selectedItem order by looking up each id in selectedObjects. A
     * missing key throws, which ends the loop and returns the objects gathered so far. An empty
     * selection gives an empty array.
     */
    private JSONArray objectToArray() {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < selectedItem.size(); i++) {
                array.put(selectedObjects.getJSONObject(selectedItem.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Joins the 'name' of each selected object with ", ": names Tea, Milk and Rice give "Tea,
     * Milk, Rice", one name gives that name, and none give an empty string. An object without a
     * name stops the join and keeps the names before it.
     */
    public String getUserProductGroupString() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            JSONArray array = objectToArray();
            for (int i = 0; i < array.length(); i++) {
                if (i == 0) {
                    // The first name starts a fresh builder, so no leading separator appears.
                    stringBuilder = new StringBuilder(array.getJSONObject(i).getString("name"));
                } else {
                    stringBuilder.append(", ").append(array.getJSONObject(i).getString("name"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Produces {"productGroups": [...], "productGroupString": "..."}. objectToArray runs twice,
     * once directly and once inside getUserProductGroupString, and both runs read the same
     * selection.
     */
    private String returnData() {
        JSONObject object = new JSONObject();
        try {
            object.put("productGroups", objectToArray());
            object.put("productGroupString", getUserProductGroupString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return object.toString();
    }

}
