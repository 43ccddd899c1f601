/*
 * Lets the user view and change four whole-number vehicle limits for a stop's location, then sends
 * the whole location record back to the server. onCreate parses the location JSON passed in the
 * intent, fills the width, length, weight and height boxes from the first vehicle_constraints
 * entry, and ties each box to an int field. Typing in a box and pressing its up or down card both
 * keep the field and the box in step. Done writes the four fields into currentJsonObject and calls
 * updateLocationDetailsApi, which PUTs that object and closes the screen on success.
 */
package com.fendatro;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationVehicleActivity extends BaseActivity implements WebConstants {

    TextView activityLocationVehicleDoneTV, activityLocationVehicleTitleTV, activityLocationVehicleCancelTV;
    EditText activityLocationVehicleWidthET, activityLocationVehicleLengthET, activityLocationVehicleWeightET, activityLocationVehicleHeightET;
    CardView activityLocationVehicleDoneCV, activityLocationVehicleCancelCV,
            activityLocationVehicleWidthUpCV, activityLocationVehicleLengthUpCV, activityLocationVehicleWeightUpCV, activityLocationVehicleHeightUpCV,
            activityLocationVehicleWidthDownCV, activityLocationVehicleLengthDownCV, activityLocationVehicleWeightDownCV, activityLocationVehicleHeightDownCV;
    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    /**
     * Holds the location record received in the "data" extra. If that extra fails to parse, this
     * stays an empty object, and Done then sends only the vehicle_constraints key it adds.
     */
    JSONObject currentJsonObject = new JSONObject();
    /**
     * Current value of each dimension, shared by the text watchers, the up and down cards and the
     * Done handler. 0 stands for an empty box or a value that was never set.
     */
    int width=0, length = 0, weight = 0, height = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_vehicle);

        // On API 21 and up both system bars take the solid colour, and on 23 and up the status bar
        // gets dark icons. On 26 and up the second setSystemUiVisibility call replaces the first
        // rather than adding to it, so it repeats the light status flag along with the light
        // navigation flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                decorView
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        activityLocationVehicleDoneTV = findViewById(R.id.activityLocationVehicleDoneTV);
        activityLocationVehicleTitleTV = findViewById(R.id.activityLocationVehicleTitleTV);
        activityLocationVehicleCancelTV = findViewById(R.id.activityLocationVehicleCancelTV);

        activityLocationVehicleWidthET = findViewById(R.id.activityLocationVehicleWidthET);
        activityLocationVehicleLengthET = findViewById(R.id.activityLocationVehicleLengthET);
        activityLocationVehicleWeightET = findViewById(R.id.activityLocationVehicleWeightET);
        activityLocationVehicleHeightET = findViewById(R.id.activityLocationVehicleHeightET);

        activityLocationVehicleDoneCV = findViewById(R.id.activityLocationVehicleDoneCV);
        activityLocationVehicleCancelCV = findViewById(R.id.activityLocationVehicleCancelCV);

        activityLocationVehicleWidthUpCV = findViewById(R.id.activityLocationVehicleWidthUpCV);
        activityLocationVehicleLengthUpCV = findViewById(R.id.activityLocationVehicleLengthUpCV);
        activityLocationVehicleWeightUpCV = findViewById(R.id.activityLocationVehicleWeightUpCV);
        activityLocationVehicleHeightUpCV = findViewById(R.id.activityLocationVehicleHeightUpCV);

        activityLocationVehicleWidthDownCV = findViewById(R.id.activityLocationVehicleWidthDownCV);
        activityLocationVehicleLengthDownCV = findViewById(R.id.activityLocationVehicleLengthDownCV);
        activityLocationVehicleWeightDownCV = findViewById(R.id.activityLocationVehicleWeightDownCV);
        activityLocationVehicleHeightDownCV = findViewById(R.id.activityLocationVehicleHeightDownCV);

        try {
            currentJsonObject = new JSONObject(getIntent().getExtras().getString("data"));
            // The isEditable extra only picks the title text; the boxes stay editable either way.
            if (getIntent().getExtras().getBoolean("isEditable"))
                activityLocationVehicleTitleTV.setText(getResources().getString(R.string.edit_vehicle_dimensions));
            else
                activityLocationVehicleTitleTV.setText(getResources().getString(R.string.add_vehicle_dimensions));

            // Only the first element of vehicle_constraints is read, and an empty array makes
            // getJSONObject throw. If any of the four keys is missing or not an int, getInt
            // throws. The fields read before that key keep their values, the rest stay 0, and no
            // box is filled.
            if(!currentJsonObject.isNull("vehicle_constraints") && currentJsonObject.has("vehicle_constraints")){
                JSONObject vehicleConstraintsJO = currentJsonObject.getJSONArray("vehicle_constraints").getJSONObject(0);
                width = vehicleConstraintsJO.getInt("max_width");
                length = vehicleConstraintsJO.getInt("max_length");
                weight = vehicleConstraintsJO.getInt("max_weight");
                height = vehicleConstraintsJO.getInt("max_height");

                // These setText calls run before the text watchers below are attached, so they are
                // not parsed again; the fields were already set directly above.
                activityLocationVehicleWidthET.setText(String.valueOf(width));
                activityLocationVehicleLengthET.setText(String.valueOf(length));
                activityLocationVehicleWeightET.setText(String.valueOf(weight));
                activityLocationVehicleHeightET.setText(String.valueOf(height));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each of the four boxes follows the same pattern. The watcher copies the text into its
        // int field, the up card adds one, and the down card subtracts one but stops at zero.
        activityLocationVehicleWidthET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    // Empty text resets width to 0. Text that is not a valid int throws
                    // NumberFormatException, for example "3000000000", which is beyond the int
                    // range. The exception is logged and width keeps its last good value.
                    if (s.length() > 0) {
                        width = Integer.parseInt(s.toString());
                    }
                    else
                        width = 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        activityLocationVehicleWidthUpCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText fires the watcher, which parses the same number back into width, so the
                // field and the box stay equal. For example, width 7 becomes 8 and the box shows
                // "8".
                width++;
                activityLocationVehicleWidthET.setText(String.valueOf(width));
            }
        });

        activityLocationVehicleWidthDownCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A width of 0, or a negative typed value, is left unchanged, so this card never
                // pushes the value below zero.
                if(width>0) {
                    width--;
                    activityLocationVehicleWidthET.setText(String.valueOf(width));
                }
            }
        });

        // Length, weight and height repeat the width logic exactly, each with its own field.
        activityLocationVehicleLengthET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (s.length() > 0) {
                        length = Integer.parseInt(s.toString());
                    }
                    else
                        length = 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        activityLocationVehicleLengthUpCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                length++;
                activityLocationVehicleLengthET.setText(String.valueOf(length));
            }
        });

        activityLocationVehicleLengthDownCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(length>0) {
                    length--;
                    activityLocationVehicleLengthET.setText(String.valueOf(length));
                }
            }
        });

        activityLocationVehicleWeightET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (s.length() > 0) {
                        weight = Integer.parseInt(s.toString());
                    }
                    else
                        weight = 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        activityLocationVehicleWeightUpCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weight++;
                activityLocationVehicleWeightET.setText(String.valueOf(weight));
            }
        });

        activityLocationVehicleWeightDownCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(weight>0) {
                    weight--;
                    activityLocationVehicleWeightET.setText(String.valueOf(weight));
                }
            }
        });

        activityLocationVehicleHeightET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (s.length() > 0) {
                        height = Integer.parseInt(s.toString());
                    }
                    else
                        height = 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        activityLocationVehicleHeightUpCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                height++;
                activityLocationVehicleHeightET.setText(String.valueOf(height));
            }
        });

        activityLocationVehicleHeightDownCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(height>0) {
                    height--;
                    activityLocationVehicleHeightET.setText(String.valueOf(height));
                }
            }
        });

        // Cancel closes the screen without saving. The cancel card and the back key both reach
        // this handler through performClick, so all three exits behave the same.
        activityLocationVehicleCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        activityLocationVehicleCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityLocationVehicleCancelTV.performClick();
            }
        });

        activityLocationVehicleDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The four current field values become a single-element vehicle_constraints
                    // array. It replaces any existing array, and every other key of the received
                    // record is kept for the PUT.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("max_width",width);
                    jsonObject.put("max_weight",weight);
                    jsonObject.put("max_length",length);
                    jsonObject.put("max_height",height);

                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jsonObject);

                    currentJsonObject.put("vehicle_constraints",jsonArray);

                    updateLocationDetailsApi();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The Done card forwards to the Done text, so both trigger the same save.
        activityLocationVehicleDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityLocationVehicleDoneTV.performClick();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel: the screen closes and no request is made.
        activityLocationVehicleCancelTV.performClick();
    }

    //-------------------------- Update Api Call --------------------------
    private void updateLocationDetailsApi() {
        // The progress dialog stays up until one of the Volley callbacks dismisses it.
        progressDialog.show();

        // The stop_id extra is substituted for the REPLACE_STOP_ID token in the URL template.
        final String url = "https://app.fleetroutes.example/api/v2/mobile-app/stops/<STOP_ID>/location"
                .replace(REPLACE_STOP_ID,getIntent().getExtras().getString("stop_id"));
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Success finishes the screen without reading the response body.
                progressDialog.dismiss();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // The screen stays open on failure, with currentJsonObject still holding the
                // edited values, so pressing Done again resends the same body.
                parseVolleyErrorAlert(error,url,currentJsonObject.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is built from currentJsonObject when Volley asks for it. It is encoded
                // with the platform default charset, since getBytes is called without one.
                return currentJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The stored access token is sent as the Authorization value as is; no scheme
                // prefix is added here.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Adding to the queue starts the request asynchronously, and this method returns at once;
        // the result arrives only through the listeners above.
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }
}
