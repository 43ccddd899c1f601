/*
 * Loads the product list from the server and shows it as a single-choice checklist with a text
 * filter. The chosen product goes to AddPackageActivity together with the order_id this screen was
 * started with. The full list, fetched again on every resume, is kept in mainObjectJSONArray.
 * Filter text is posted to a Handler that builds a matching subset, and clearing the filter shows
 * the full list again. A 401 on the product request starts a token refresh; on success the refresh
 * stores the new tokens and requests products again, and on failure it clears stored user and
 * settings data and restarts at SplashActivity.
 */
package com.fendatro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.adapters.ProductCheckListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickProductActivity extends BaseActivity implements WebConstants {

    RecyclerView activityAddProductRV;
    TextView activityAddProductDoneTV, activityAddProductCancelTV;
    CardView activityAddProductDoneCV, activityAddProductCancelCV;
    UserDataSource userDataSource;
    ProgressDialog progressDialog;
    ProductCheckListAdapter productCheckListAdapter;
    EditText activityPickProductFilterET;
    JSONObject productJsonObject = new JSONObject();
    /**
     * Done checks this flag, not the contents of productJsonObject. It is set only after the
     * adapter has been told the selected id, so a tapped object without "id" leaves it unchanged.
     */
    boolean isProductSelected = false;

    /**
     * Full list from the latest successful fetch; it is null until the first response arrives.
     */
    JSONArray mainObjectJSONArray;
    /**
     * Assigned the same array reference as mainObjectJSONArray, not a copy;
     * searchedObjectJSONArray is rebuilt for every query.
     */
    JSONArray tempObjectJSONArray;
    JSONArray searchedObjectJSONArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_product);

        //====change status bar color=========//
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //status bar color change
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            //navigation bar color change
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            //change status bar icon color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                //change status bar and navigation bar icon color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    );
                }
            }
        }
        progressDialog = new ProgressDialog(PickProductActivity.this);
        userDataSource = UserDataSource.sharedInstance(PickProductActivity.this);

        activityAddProductRV = findViewById(R.id.activityAddProductRV);
        activityAddProductDoneTV = findViewById(R.id.activityAddProductDoneTV);
        activityAddProductCancelTV = findViewById(R.id.activityAddProductCancelTV);
        activityAddProductDoneCV = findViewById(R.id.activityAddProductDoneCV);
        activityAddProductCancelCV = findViewById(R.id.activityAddProductCancelCV);
        activityPickProductFilterET = findViewById(R.id.activityPickProductFilterET);

        // The adapter starts with an empty array so the RecyclerView has content before the
        // network response, which later replaces it through notifyList.
        productCheckListAdapter = new ProductCheckListAdapter(new JSONArray());
        activityAddProductRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityAddProductRV.setAdapter(productCheckListAdapter);
        productCheckListAdapter.setOnSelectListener(new ProductCheckListAdapter.OnSelectListener() {
            @Override
            public void onSelect(JSONObject object) {
                try {
                    productJsonObject = object;
                    productCheckListAdapter.notifySelection(object.getString("id"));
                    isProductSelected = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //=========== Asynchronous Filter Searching Technique ====//
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                String query = (String) msg.obj;
                try {
                    // Empty queries are skipped here because the text watcher restores the full
                    // list itself when the field is empty.
                    if (query.length() > 0) {

                        tempObjectJSONArray = mainObjectJSONArray;
                        searchedObjectJSONArray = new JSONArray();

                        // While no fetch has succeeded the array is null, so length() throws, the
                        // catch below absorbs it, and the visible list stays as it is.
                        for (int i = 0; i < tempObjectJSONArray.length(); i++) {
                            String productName = tempObjectJSONArray.getJSONObject(i).getString("name").toLowerCase().trim();
                            // Matching is a case-insensitive substring test. For example, the
                            // query "Bolt" becomes "bolt" and matches the name "  Steel Bolt ",
                            // which is lowercased and trimmed to "steel bolt".
                            if (productName.contains(query.toLowerCase())) {
                                searchedObjectJSONArray.put(tempObjectJSONArray.getJSONObject(i));
                            }
                        }
                        // Only the matches are shown; mainObjectJSONArray is never changed, so
                        // clearing the filter can restore everything.
                        productCheckListAdapter.notifyList(searchedObjectJSONArray);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        activityPickProductFilterET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reports each keystroke through onUserInteraction, which the framework otherwise
                // calls only for key, touch and trackball events.
                onUserInteraction();
                if (s.toString().length() > 0) {
                    Message message = new Message();
                    message.obj = s.toString();
                    // Every change posts its own message, so each typed character produces one
                    // filter pass over the whole list.
                    handler.sendMessage(message);

                } else {
                    productCheckListAdapter.notifyList(mainObjectJSONArray);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        activityAddProductDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProductSelected) {
                    Intent i = new Intent(getApplicationContext(), AddPackageActivity.class);
                    i.putExtra("data", productJsonObject.toString());
                    // order_id is read from the Intent that opened this screen and passed on to
                    // AddPackageActivity unchanged.
                    i.putExtra("order_id", getIntent().getExtras().getString("order_id"));
                    startActivity(i);
                    // Finishing removes the picker from the back stack, so leaving
                    // AddPackageActivity returns to the screen that opened the picker.
                    finish();
                } else {
                    showErrorAlert(PickProductActivity.this, getResources().getString(R.string.alert),
                            getResources().getString(R.string.pick_product_msg));
                }
            }
        });

        activityAddProductCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        activityAddProductDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityAddProductDoneTV.performClick();
            }
        });

        activityAddProductCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityAddProductCancelTV.performClick();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fetch runs on every resume, including the first, and its response shows the full
        // list whatever text is already in the filter.
        getProductListApi();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void refreshTokenApi() {
        progressDialog.show();
        // The org and role ids go in the query string, and the refresh token and sequence go in
        // the JSON body built by getBody.
        String url = "https://app.fleetapp.example/api/v2/authenticate/refresh?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // A null or empty body only dismisses the dialog: no tokens are stored and the
                // product request is not retried.
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject object = new JSONObject(response);
                        userDataSource.updateRefreshToken(object);
                        // The retry picks up the refreshed token because getProductListApi's
                        // getHeaders reads the access token when the request is sent.
                        getProductListApi();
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
                // Any refresh failure, including a plain network error, clears the stored user and
                // settings data and sends the user back through SplashActivity.
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public byte[] getBody() {
                JSONObject object = new JSONObject();
                try {
                    object.put("token", userDataSource.getRefreshToken());
                    object.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // String.getBytes() uses the platform default charset, which on Android is UTF-8.
                return object.toString().getBytes();
            }
        };
        RequestQueue requestQueue = getRequestQueue(getApplicationContext());
        // The shared queue's cache is cleared before the refresh request is added.
        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    //======== Product List ==========
    private void getProductListApi() {
        progressDialog.show();
        String url = "https://app.fleetapp.example/api/v1/products";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        // The body is passed through decodeUTFString before parsing and must be a
                        // JSON array at top level; anything else throws, the catch absorbs it, and
                        // the previous list stays.
                        mainObjectJSONArray = new JSONArray(decodeUTFString(response));
                        productCheckListAdapter.notifyList(mainObjectJSONArray);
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
                // Every failure is reported through parseVolleyErrorAlert with the URL and an
                // empty JSON object standing for the request body.
                parseVolleyErrorAlert(error, url, new JSONObject().toString());
                // A refresh runs only when the server answered with 401; timeouts and connection
                // errors have no networkResponse, so they only produce the alert.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    refreshTokenApi();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The access token is read at send time, so a request issued after a refresh
                // carries the new token.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue requestQueue = getRequestQueue(getApplicationContext());
        requestQueue.add(request);
    }

}
