/*
 * Collects a new contact for a stop's location and saves it to the server with a PUT request.
 * onCreate styles the system bars, binds the views, parses the "data" extra into currentJsonObject
 * and wires Cancel and Done. The card views and the back button only forward to the text views'
 * clicks, so each action has one handler. Done checks the four fields in order, appends the new
 * contact to the "contacts" array read from "data", and stores that array in currentJsonObject. It
 * then calls updateLocationDetailsApi, which sends the whole object and closes the screen only on
 * success.
 */
package com.fendatro;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Every view field is bound in onCreate, and the click handlers depend on that.
 */
public class LocationContactActivity extends BaseActivity implements WebConstants {

    TextView activityLocationContactDoneTV;
    TextView activityLocationContactCancelTV;

    CardView activityLocationContactDoneCV;
    CardView activityLocationContactCancelCV;

    EditText activityLocationContactFirstNameET;
    EditText activityLocationContactLastNameET;
    EditText activityLocationContactPhoneNoET;
    EditText activityLocationContactEmailET;

    /**
     * Starts empty and is replaced in onCreate by the parsed "data" extra; if that parse throws
     * JSONException it stays empty.
     */
    JSONObject currentJsonObject = new JSONObject();

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_contact);

        // Bar colours are set only from API 21 on, and light status-bar icons from 23. From 26 the
        // second call replaces the first, because setSystemUiVisibility sets the whole flag value,
        // so both light flags are passed together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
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
        // The token is read from this data source in getHeaders, at send time, not here.
        userDataSource = UserDataSource.sharedInstance(this);
        activityLocationContactDoneTV = findViewById(R.id.activityLocationContactDoneTV);
        activityLocationContactCancelTV = findViewById(R.id.activityLocationContactCancelTV);
        activityLocationContactDoneCV = findViewById(R.id.activityLocationContactDoneCV);
        activityLocationContactCancelCV = findViewById(R.id.activityLocationContactCancelCV);
        activityLocationContactEmailET = findViewById(R.id.activityLocationContactEmailET);
        activityLocationContactPhoneNoET = findViewById(R.id.activityLocationContactPhoneNoET);
        activityLocationContactLastNameET = findViewById(R.id.activityLocationContactLastNameET);
        activityLocationContactFirstNameET = findViewById(R.id.activityLocationContactFirstNameET);

        // Only JSONException is caught; the Done handler reads the same extra again for its
        // "contacts" array.
        try {
            currentJsonObject = new JSONObject(getIntent().getExtras().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        activityLocationContactCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Forwarding through performClick keeps the text view's listener as the single Cancel
        // path.
        activityLocationContactCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityLocationContactCancelTV.performClick();
            }
        });

        activityLocationContactDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are checked in the order first name, last name, phone, email, and only
                // the first empty one gets a toast; nothing is sent then. Only emptiness is
                // tested, so any non-empty text, such as "x" for the email, passes.
                if(activityLocationContactFirstNameET.getText().length() > 0) {
                    if(activityLocationContactLastNameET.getText().length() > 0) {
                        if(activityLocationContactPhoneNoET.getText().length() > 0) {
                            if(activityLocationContactEmailET.getText().length() > 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("first_name", activityLocationContactFirstNameET.getText().toString());
                                    jsonObject.put("last_name", activityLocationContactLastNameET.getText().toString());
                                    jsonObject.put("phone_number", activityLocationContactPhoneNoET.getText().toString());
                                    jsonObject.put("email_address", activityLocationContactEmailET.getText().toString());

                                    // getJSONArray throws JSONException when "data" has no
                                    // "contacts" array; the catch below then logs it and no
                                    // request is made.
                                    JSONArray jsonArray = new JSONObject(getIntent().getExtras().getString("data")).getJSONArray("contacts");
                                    // The array is read afresh from "data" on each Done, so a
                                    // second Done after a failed or still running request adds
                                    // the contact once, not a second time.
                                    jsonArray.put(jsonObject);

                                    // Replaces "contacts" with the received contacts plus the new
                                    // one.
                                    currentJsonObject.put("contacts", jsonArray);

                                    // The body is the received location object with its other keys
                                    // unchanged and "contacts" replaced.
                                    updateLocationDetailsApi();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_valid_phone), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_valid_last_name), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_valid_first_name), Toast.LENGTH_SHORT).show();
                }
            }
        });

        activityLocationContactDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityLocationContactDoneTV.performClick();
            }
        });
    }

    /**
     * Back goes through Cancel, so it finishes without saving.
     */
    @Override
    public void onBackPressed() {
        activityLocationContactCancelTV.performClick();
    }

    /**
     * The progress dialog shown here is dismissed in both callbacks. Only success finishes the
     * activity; on error the filled fields stay, so Done can be pressed again.
     */
    private void updateLocationDetailsApi() {
        progressDialog.show();

        // String.replace substitutes the "stop_id" extra for every occurrence of REPLACE_STOP_ID.
        final String url = "https://api.routeplanner.example/api/v2/mobile-app/stops/<STOP_ID>/location"
                                 .replace(REPLACE_STOP_ID, getIntent().getExtras().getString("stop_id"));

        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,

                 new Response.Listener<String>() {
                     @Override
                     public void onResponse(String response) {
                         // The response body is not read; any success response closes the screen.
                         progressDialog.dismiss();
                         finish();
                     }
                 },

                 new Response.ErrorListener() {
                     @Override
                     public void onErrorResponse(VolleyError error) {
                         progressDialog.dismiss();
                         error.printStackTrace();

                         // The error, URL and serialized body are handed to parseVolleyErrorAlert.
                         parseVolleyErrorAlert(error, url, currentJsonObject.toString());
                     }
                 })

        {
            @Override
            public byte[] getBody() {
                // Serialized when Volley builds the request, so it reflects currentJsonObject at
                // send time; getBytes() uses the platform default charset, which is UTF-8 on
                // Android.
                return  currentJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The stored token is sent as the header value with no prefix added here.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };

        // Volley delivers both callbacks on the main thread, so they can touch the dialog and
        // finish().
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }
}
