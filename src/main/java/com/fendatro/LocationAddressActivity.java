/*
 * Sets an address on a stop's location. The user types a search, picks a street from the results
 * and then one of its house numbers. Each text change queries the search service, and a reply is
 * used only if the search text still matches it. Picking a street fills the number spinner and
 * clears the number choice. Done builds an address from the chosen street and number, puts it into
 * the location object from the "data" extra under addressKey, and PUTs the whole object for the
 * stop_id extra, closing the screen once the request succeeds.
 */
package com.fendatro;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.adapters.StreetNameSpinnerAdapter;
import com.fendatro.adapters.StreetNumberSpinnerAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the stop location's address from the street search: a street, then one of its numbers.
 * LocationParkingActivity sets the parking address the same way, under its own key and titles, and
 * MyAddressActivity the driver's own address.
 */
public class LocationAddressActivity extends BaseActivity implements WebConstants {

    TextView activityLocationAddressDoneTV, activityLocationAddressCancelTV, activityLocationAddressTitleTV, activityLocationAddressCurrentTV;
    CardView activityLocationAddressDoneCV, activityLocationAddressCancelCV;
    EditText activityLocationAddressSearchET;
    Spinner activityLocationAddressStreetSpinner, activityLocationAddressNumberSpinner;

    StreetNameSpinnerAdapter streetNameSpinnerAdapter;
    StreetNumberSpinnerAdapter streetNumberSpinnerAdapter;

    /**
     * The full location received in the "data" extra; saveAddress adds the new address to it and
     * it becomes the PUT body.
     */
    JSONObject currentJsonObject = new JSONObject();
    JSONArray streetsArray = new JSONArray(), numbersArray = new JSONArray();
    /**
     * Both stay null until chosen. A number is taken only from the chosen street's numbers, so a
     * non-null number comes with a chosen street.
     */
    JSONObject selectedStreet = null, selectedNumber = null;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    /**
     * The search prefix, the key the address sits under and the two titles are fields that
     * showCurrentAddress, saveAddress and searchAddressApi read.
     */
    String searchUrl = "https://api.routeplanner.example/address-search/search?query=";
    String addressKey = "address";
    int editTitle = R.string.edit_address, addTitle = R.string.add_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_address);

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
        userDataSource = UserDataSource.sharedInstance(this);
        activityLocationAddressDoneTV = findViewById(R.id.activityLocationAddressDoneTV);
        activityLocationAddressCancelTV = findViewById(R.id.activityLocationAddressCancelTV);
        activityLocationAddressTitleTV = findViewById(R.id.activityLocationAddressTitleTV);
        activityLocationAddressCurrentTV = findViewById(R.id.activityLocationAddressCurrentTV);
        activityLocationAddressDoneCV = findViewById(R.id.activityLocationAddressDoneCV);
        activityLocationAddressCancelCV = findViewById(R.id.activityLocationAddressCancelCV);
        activityLocationAddressSearchET = findViewById(R.id.activityLocationAddressSearchET);
        activityLocationAddressStreetSpinner = findViewById(R.id.activityLocationAddressStreetSpinner);
        activityLocationAddressNumberSpinner = findViewById(R.id.activityLocationAddressNumberSpinner);

        showCurrentAddress();

        streetNameSpinnerAdapter = new StreetNameSpinnerAdapter(this, streetsArray);
        activityLocationAddressStreetSpinner.setAdapter(streetNameSpinnerAdapter);
        activityLocationAddressStreetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt, so the street is entry position - 1.
                selectedNumber = null;
                if (position != 0) {
                    selectedStreet = streetsArray.optJSONObject(position - 1);
                    // The chosen street's "numbers" array feeds the number spinner.
                    numbersArray = selectedStreet.optJSONArray("numbers");
                } else {
                    selectedStreet = null;
                    numbersArray = new JSONArray();
                }
                streetNumberSpinnerAdapter.notifyList(numbersArray);
                // Puts the number spinner back on its prompt after its list changes.
                activityLocationAddressNumberSpinner.setSelection(0);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        streetNumberSpinnerAdapter = new StreetNumberSpinnerAdapter(this, numbersArray);
        activityLocationAddressNumberSpinner.setAdapter(streetNumberSpinnerAdapter);
        activityLocationAddressNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt here too, which means no number.
                selectedNumber = position != 0 ? numbersArray.optJSONObject(position - 1) : null;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        activityLocationAddressSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every change that leaves text sends a search; clearing the field sends none and
                // keeps the last results.
                if (charSequence.length() > 0) {
                    searchAddressApi(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        activityLocationAddressCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        activityLocationAddressCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityLocationAddressCancelTV.performClick();
            }
        });

        activityLocationAddressDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done needs a chosen number. Otherwise it shows a toast and sends nothing.
                if (selectedNumber != null) {
                    try {
                        JSONObject addressObject = new JSONObject();
                        // Street, postal code and region come from the street entry; the number
                        // and the coordinates come from the number entry.
                        addressObject.put("address_1", selectedStreet.getString("street"));
                        addressObject.put("address_number", selectedNumber.getString("streetNumber"));
                        addressObject.put("postal_code", selectedStreet.getString("postal_code"));
                        addressObject.put("address_region", selectedStreet.getString("address_region"));
                        addressObject.put("latitude", selectedNumber.getDouble("latitude"));
                        addressObject.put("longitude", selectedNumber.getDouble("longitude"));

                        saveAddress(addressObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.choose_location), Toast.LENGTH_SHORT).show();
                }
            }
        });

        activityLocationAddressDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityLocationAddressDoneTV.performClick();
            }
        });
    }

    @Override
    public void onBackPressed() {
        activityLocationAddressCancelTV.performClick();
    }

    void showCurrentAddress() {
        try {
            // The location arrives as JSON text. When isEditable is set, the existing address
            // under addressKey is shown with the edit title; otherwise only the add title is set.
            currentJsonObject = new JSONObject(getIntent().getExtras().getString("data"));
            if (getIntent().getExtras().getBoolean("isEditable")) {
                activityLocationAddressTitleTV.setText(getResources().getString(editTitle));
                activityLocationAddressCurrentTV.setText(getAddress(currentJsonObject.getJSONObject(addressKey)));
            } else {
                activityLocationAddressTitleTV.setText(getResources().getString(addTitle));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void saveAddress(JSONObject addressObject) throws JSONException {
        // The whole location goes back with the new address, as the other location screens do.
        currentJsonObject.put(addressKey, addressObject);
        updateLocationDetailsApi();
    }

    private void searchAddressApi(String searchText) {
        String url = searchUrl;
        try {
            // Spaces and symbols are encoded; for example, "Main St 5" becomes "Main+St+5". If
            // encoding fails, the bare prefix is requested.
            url = url + URLEncoder.encode(searchText, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A final copy for the listeners below; it hides the field of the same name within this
        // method.
        final String searchUrl = url;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, searchUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply is applied only if the field still holds the text it was
                        // searched with. For example, after typing "Ma" and then "Mai", a late
                        // reply for "Ma" is dropped. Applying a reply resets the street spinner to
                        // its prompt, which also clears the chosen street and number.
                        if (response != null && !response.equals("") && searchText.equals(activityLocationAddressSearchET.getText().toString())) {
                            try {
                                streetsArray = new JSONArray(decodeUTFString(response));
                                streetNameSpinnerAdapter.notifyList(streetsArray);
                                activityLocationAddressStreetSpinner.setSelection(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        parseVolleyErrorAlert(error, searchUrl, new JSONObject().toString());
                    }
                }) {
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

    private void updateLocationDetailsApi() {
        progressDialog.show();

        // The stop_id extra goes into the path in place of REPLACE_STOP_ID.
        final String url = "https://api.routeplanner.example/api/v2/mobile-app/stops/<STOP_ID>/location"
                .replace(REPLACE_STOP_ID, getIntent().getExtras().getString("stop_id"));

        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // Any successful response closes the screen; its body is not read.
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        error.printStackTrace();
                        // Failures stay on this screen, so the user can choose again and retry.
                        parseVolleyErrorAlert(error, url, currentJsonObject.toString());
                    }
                }) {
            @Override
            public byte[] getBody() {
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
