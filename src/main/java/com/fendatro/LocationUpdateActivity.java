/*
 * Loads a stop's location profile from the server and shows six sections (opening hours, contacts,
 * vehicle limits, address, parking address, pictures), each as filled or missing, plus a two-part
 * progress bar. Every resume runs a details request and then, only after the details parse, an
 * images request, and initData renders both results. The parsed JSON and one edit flag per section
 * are kept in fields, and each action button reads them at click time to start the matching
 * editing screen with the stop id. Before the first successful load, the buttons pass the initial
 * empty JSON and false flags.
 */
package com.fendatro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class LocationUpdateActivity extends BaseActivity implements WebConstants {

    LinearLayout activityLocationUpdateBackLL;

    TextView activityLocationUpdateContactTV;
    TextView activityLocationUpdateAddressTV;
    TextView activityLocationUpdateVehicleTV;
    TextView activityLocationUpdateParkingTV;
    TextView activityLocationUpdatePicturesTV;
    TextView activityLocationUpdateOpenHoursTV;

    TextView activityLocationUpdateActionContactTV;
    TextView activityLocationUpdateActionAddressTV;
    TextView activityLocationUpdateActionVehicleTV;
    TextView activityLocationUpdateActionParkingTV;
    TextView activityLocationUpdateActionPicturesTV;
    TextView activityLocationUpdateActionOpenHoursTV;

    RelativeLayout activityLocationUpdateProgressLeftRL;
    RelativeLayout activityLocationUpdateProgressRightRL;
    TextView activityLocationUpdateDetailsProgressTV;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    /**
     * Read once from the "stop_id" extra in onCreate, then substituted into both request URLs and
     * forwarded to every editing screen.
     */
    String currentStopId = "";

    /**
     * Replaced only by a parsed images response and passed only to the pictures screen; until then
     * it serialises as an empty array.
     */
    JSONArray currentLocationImagesArray = new JSONArray();
    /**
     * Replaced by each parsed details response; five of the six action buttons send its string
     * form, so before the first load they send an empty object.
     */
    JSONObject currentLocationDetailsObject = new JSONObject();

    /**
     * These flags are written only by initData, true when the matching section has data, and are
     * sent as the "isEditable" extra. Contacts has no flag and its screen gets no such extra.
     */
    boolean isPictureEdit = false;
    boolean isOpenHoursEdit = false;
    boolean isParkingSpotEdit = false;
    boolean isMaxDimensionsEdit = false;
    boolean isLocationAddressEdit = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_location);

        // The checks are nested because bar colours need API 21, the light status bar flag needs
        // API 23, and the light navigation bar flag needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Changing the status bar icons color to dark
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The two flags are separate bits, so adding them equals OR-ing them. This
                    // call replaces the value set just above rather than adding to it, which is
                    // why the status bar flag is repeated.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR + View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        activityLocationUpdateBackLL = findViewById(R.id.activityLocationUpdateBackLL);
        activityLocationUpdateContactTV = findViewById(R.id.activityLocationUpdateContactTV);
        activityLocationUpdateAddressTV = findViewById(R.id.activityLocationUpdateAddressTV);
        activityLocationUpdateVehicleTV = findViewById(R.id.activityLocationUpdateVehicleTV);
        activityLocationUpdateParkingTV = findViewById(R.id.activityLocationUpdateParkingTV);
        activityLocationUpdatePicturesTV = findViewById(R.id.activityLocationUpdatePicturesTV);
        activityLocationUpdateOpenHoursTV = findViewById(R.id.activityLocationUpdateOpenHoursTV);
        activityLocationUpdateActionContactTV = findViewById(R.id.activityLocationUpdateActionContactTV);
        activityLocationUpdateActionAddressTV = findViewById(R.id.activityLocationUpdateActionAddressTV);
        activityLocationUpdateActionVehicleTV = findViewById(R.id.activityLocationUpdateActionVehicleTV);
        activityLocationUpdateActionParkingTV = findViewById(R.id.activityLocationUpdateActionParkingTV);
        activityLocationUpdateActionPicturesTV = findViewById(R.id.activityLocationUpdateActionPicturesTV);
        activityLocationUpdateActionOpenHoursTV = findViewById(R.id.activityLocationUpdateActionOpenHoursTV);
        activityLocationUpdateProgressLeftRL = findViewById(R.id.activityLocationUpdateProgressLeftRL);
        activityLocationUpdateProgressRightRL = findViewById(R.id.activityLocationUpdateProgressRightRL);
        activityLocationUpdateDetailsProgressTV = findViewById(R.id.activityLocationUpdateDetailsProgressTV);

        // The starting intent must carry a "stop_id" extra. It is read only here, so later resumes
        // reuse the same id.
        currentStopId = getIntent().getExtras().getString("stop_id");

        // Each listener reads the fields when clicked, not when registered, so it forwards
        // whatever the most recent load stored.
        activityLocationUpdateActionContactTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent locationContactIntent = new Intent(getApplicationContext(), LocationContactActivity.class);
                locationContactIntent.putExtra("data", currentLocationDetailsObject.toString());
                locationContactIntent.putExtra("stop_id", currentStopId);
                startActivity(locationContactIntent);
            }
        });

        activityLocationUpdateActionAddressTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike contacts, this and the following screens also receive the section's edit
                // flag, which tells them whether data already exists.
                Intent locationAddressIntent = new Intent(getApplicationContext(), LocationAddressActivity.class);
                locationAddressIntent.putExtra("data", currentLocationDetailsObject.toString());
                locationAddressIntent.putExtra("isEditable", isLocationAddressEdit);
                locationAddressIntent.putExtra("stop_id", currentStopId);
                startActivity(locationAddressIntent);
            }
        });

        activityLocationUpdateActionVehicleTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent locationVehicleIntent = new Intent(getApplicationContext(), LocationVehicleActivity.class);
                locationVehicleIntent.putExtra("data", currentLocationDetailsObject.toString());
                locationVehicleIntent.putExtra("isEditable", isMaxDimensionsEdit);
                locationVehicleIntent.putExtra("stop_id", currentStopId);
                startActivity(locationVehicleIntent);
            }
        });

        activityLocationUpdateActionParkingTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent locationParkingIntent = new Intent(getApplicationContext(), LocationParkingActivity.class);
                locationParkingIntent.putExtra("data", currentLocationDetailsObject.toString());
                locationParkingIntent.putExtra("isEditable", isParkingSpotEdit);
                locationParkingIntent.putExtra("stop_id", currentStopId);
                startActivity(locationParkingIntent);
            }
        });

        activityLocationUpdateActionPicturesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pictures is the only screen that gets the images array instead of the details
                // object.
                Intent locationPicturesIntent = new Intent(getApplicationContext(), LocationPicturesActivity.class);
                locationPicturesIntent.putExtra("data", currentLocationImagesArray.toString());
                locationPicturesIntent.putExtra("isEditable", isPictureEdit);
                locationPicturesIntent.putExtra("stop_id", currentStopId);
                startActivity(locationPicturesIntent);
            }
        });

        activityLocationUpdateActionOpenHoursTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent locationOpenHoursIntent = new Intent(getApplicationContext(), LocationOpenHoursActivity.class);
                locationOpenHoursIntent.putExtra("data", currentLocationDetailsObject.toString());
                locationOpenHoursIntent.putExtra("isEditable", isOpenHoursEdit);
                locationOpenHoursIntent.putExtra("stop_id", currentStopId);
                startActivity(locationOpenHoursIntent);
            }
        });


        // Back navigation just finishes this screen; returning here from an editing screen goes
        // through onResume, which reloads.
        activityLocationUpdateBackLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running the fetch here rather than in onCreate means it happens on first display and
        // again after every editing screen closes, so shown data reflects saved changes.
        getLocationDetailsApi();

    }

    @Override
    public void onBackPressed() {

        // The system back key is routed through the on-screen back button so both paths close the
        // screen the same way.
        activityLocationUpdateBackLL.performClick();

    }


    private void getLocationDetailsApi() {

        // The dialog is dismissed in both callbacks; on success the images request shows it again
        // right away.
        progressDialog.show();

        // The REPLACE_STOP_ID token from WebConstants is replaced with the current stop id to
        // build the per-stop URL.
        final String url = "https://app.fleetapi.example/api/v2/mobile-app/stops/<STOP_ID>/location".replace(REPLACE_STOP_ID, currentStopId);

        StringRequest getLocationDetailsRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        // A null or empty body leaves everything unchanged: no images request is
                        // sent and the views keep their previous contents.
                        if (response != null && !response.equals("")) {

                            try {

                                // The decoded body must be a JSON object. If parsing throws, the
                                // exception is only printed, the field keeps its old value, and
                                // the images request is skipped.
                                currentLocationDetailsObject = new JSONObject(decodeUTFString(response));
                                // The details are passed as an argument so the images callback can
                                // render both without reading the field again.
                                getLocationDetailsImagesApi(currentLocationDetailsObject);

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

                // Failure handling goes to the inherited alert helper with the URL and an empty
                // JSON body. No rendering happens, so the sections stay as they were.
                parseVolleyErrorAlert(error, url, new JSONObject().toString());


            }
        }


        ) {


            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();

                // The stored access token is sent as-is as the Authorization value; the GET
                // carries no body, so Content-Type is only a header.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Volley runs the request off the main thread and delivers both callbacks on the main
        // thread, where the views are touched.
        getRequestQueue(getApplicationContext()).add(getLocationDetailsRequest);

    }

    private void getLocationDetailsImagesApi(final JSONObject locationDetails) {

        progressDialog.show();

        final String url = "https://app.fleetapi.example/api/v2/mobile-app/stops/<STOP_ID>/location/images".replace(REPLACE_STOP_ID, currentStopId);

        StringRequest getLocationDetailsImagesRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        if (response != null && !response.equals("")) {

                            try {

                                // The images body must be a JSON array; a parse failure prints the
                                // exception and nothing is rendered for this load.
                                currentLocationImagesArray = new JSONArray(decodeUTFString(response));
                                initData(locationDetails, currentLocationImagesArray);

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
                parseVolleyErrorAlert(error, url, new JSONObject().toString());
                // Even when images fail, the details are rendered, using a new empty array, so the
                // pictures section shows as missing.
                initData(locationDetails, new JSONArray());

            }
        }


        ) {


            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();

                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        getRequestQueue(getApplicationContext()).add(getLocationDetailsImagesRequest);

    }


    /**
     * Each of the six sections either shows data in textColor3 or shows the missing text in
     * textColor4. Where it has an action label, that label becomes edit or add, and the edit flag
     * is set to match. The count of filled sections then sizes the progress bar.
     */
    private void initData(JSONObject locationDetails, JSONArray imageDetails) {

        // The getBoolean and getJSONArray calls throw when "has_opening_times", "contacts" or
        // "vehicle_constraints" is absent or of the wrong type. Rendering then stops at that
        // point, so later sections and the progress bar keep their previous state.
        try {

            // Each of the six sections below adds at most 1, so this ends between 0 and 6.
            float filledSections = 0f;

            if (locationDetails.getBoolean("has_opening_times")) {

                // Builds two lines from the "opens" and "closes" values, each formatted by the
                // inherited getTime and prefixed with its label.
                String openHours = getResources().getString(R.string.opens) + " - " + getTime(locationDetails.getString("opens")) + "\n" + getResources().getString(R.string.closes) + " - " + getTime(locationDetails.getString("closes"));

                isOpenHoursEdit = true;
                activityLocationUpdateOpenHoursTV.setText(openHours);
                activityLocationUpdateActionOpenHoursTV.setText(getResources().getString(R.string.edit));
                activityLocationUpdateOpenHoursTV.setTextColor(getResources().getColor(R.color.textColor3));

                filledSections = filledSections + 1f;

            } else {

                isOpenHoursEdit = false;
                activityLocationUpdateOpenHoursTV.setText(getResources().getString(R.string.missing));
                activityLocationUpdateActionOpenHoursTV.setText(getResources().getString(R.string.add));
                activityLocationUpdateOpenHoursTV.setTextColor(getResources().getColor(R.color.textColor4));

            }

            // An empty contacts array counts as missing. The contacts action label is never
            // changed here, unlike the other sections.
            if (locationDetails.getJSONArray("contacts").length() > 0) {

                JSONArray contactDetails = locationDetails.getJSONArray("contacts");

                String contactString = "";

                // Produces one "first_name phone_number" line per contact, joined by newlines. For
                // example, two contacts give "nameA 111\nnameB 222".
                for (int i = 0; i < contactDetails.length(); i++) {

                    if (i == 0) {

                        contactString = contactDetails.getJSONObject(i).getString("first_name") + " " + contactDetails.getJSONObject(i).getString("phone_number");

                    } else {

                        contactString = contactString + "\n" + contactDetails.getJSONObject(i).getString("first_name") + " " + contactDetails.getJSONObject(i).getString("phone_number");

                    }

                }

                activityLocationUpdateContactTV.setText(contactString);
                activityLocationUpdateContactTV.setTextColor(getResources().getColor(R.color.textColor3));

                filledSections = filledSections + 1f;

            } else {

                activityLocationUpdateContactTV.setText(getResources().getString(R.string.missing));
                activityLocationUpdateContactTV.setTextColor(getResources().getColor(R.color.textColor4));

            }

            if (locationDetails.getJSONArray("vehicle_constraints").length() > 0) {

                JSONArray vehicleDetails = locationDetails.getJSONArray("vehicle_constraints");
                // Only the first constraint entry is shown, even if the array holds several.
                JSONObject vehicleConstraintJSON = vehicleDetails.getJSONObject(0);

                // The values are read as strings and shown as sent; kg and cm are appended as
                // fixed unit labels.
                String vehicleConstraint = getResources().getString(R.string.weight) + " " + vehicleConstraintJSON.getString("max_weight") + " kg" + "\n" +
                        getResources().getString(R.string.length) + " " + vehicleConstraintJSON.getString("max_length") + " cm" + "\n" +
                        getResources().getString(R.string.width) + " " + vehicleConstraintJSON.getString("max_width") + " cm" + "\n" +
                        getResources().getString(R.string.height) + " " + vehicleConstraintJSON.getString("max_height") + " cm";

                isMaxDimensionsEdit = true;
                activityLocationUpdateVehicleTV.setText(vehicleConstraint);
                activityLocationUpdateActionVehicleTV.setText(getResources().getString(R.string.edit));
                activityLocationUpdateVehicleTV.setTextColor(getResources().getColor(R.color.textColor3));

                filledSections = filledSections + 1f;

            } else {

                isMaxDimensionsEdit = false;
                activityLocationUpdateVehicleTV.setText(getResources().getString(R.string.missing));
                activityLocationUpdateActionVehicleTV.setText(getResources().getString(R.string.add));
                activityLocationUpdateVehicleTV.setTextColor(getResources().getColor(R.color.textColor4));

            }

            // org.json's isNull is already true for an absent key, so both an absent key and an
            // explicit null take the missing branch.
            if (locationDetails.isNull("address") || !locationDetails.has("address")) {

                isLocationAddressEdit = false;
                activityLocationUpdateAddressTV.setText(getResources().getString(R.string.missing));
                activityLocationUpdateActionAddressTV.setText(getResources().getString(R.string.add));
                activityLocationUpdateAddressTV.setTextColor(getResources().getColor(R.color.textColor4));

            } else {

                filledSections = filledSections + 1f;

                isLocationAddressEdit = true;
                // The inherited getAddress formats the nested address object into display text;
                // the same helper is used for the parking address.
                activityLocationUpdateAddressTV.setText(getAddress(locationDetails.getJSONObject("address")));
                activityLocationUpdateActionAddressTV.setText(getResources().getString(R.string.edit));
                activityLocationUpdateAddressTV.setTextColor(getResources().getColor(R.color.textColor3));

            }

            if (locationDetails.isNull("parking_address") || !locationDetails.has("parking_address")) {

                isParkingSpotEdit = false;
                activityLocationUpdateParkingTV.setText(getResources().getString(R.string.missing));
                activityLocationUpdateActionParkingTV.setText(getResources().getString(R.string.add));
                activityLocationUpdateParkingTV.setTextColor(getResources().getColor(R.color.textColor4));

            } else {

                filledSections = filledSections + 1f;

                isParkingSpotEdit = true;
                activityLocationUpdateParkingTV.setText(getAddress(locationDetails.getJSONObject("parking_address")));
                activityLocationUpdateActionParkingTV.setText(getResources().getString(R.string.edit));
                activityLocationUpdateParkingTV.setTextColor(getResources().getColor(R.color.textColor3));

            }

            if (imageDetails.length() > 0) {

                filledSections = filledSections + 1f;

                isPictureEdit = true;

                // Chooses singular or plural wording. For example, 1 image shows "1 " plus
                // image_collected, and 3 images show "3 " plus images_collected.
                if (imageDetails.length() == 1) {

                    activityLocationUpdatePicturesTV.setText(imageDetails.length() + " " + getResources().getString(R.string.image_collected));

                } else {

                    activityLocationUpdatePicturesTV.setText(imageDetails.length() + " " + getResources().getString(R.string.images_collected));

                }

                activityLocationUpdateActionPicturesTV.setText(getResources().getString(R.string.edit));
                activityLocationUpdatePicturesTV.setTextColor(getResources().getColor(R.color.textColor3));

            } else {

                isPictureEdit = false;
                activityLocationUpdatePicturesTV.setText(getResources().getString(R.string.missing));
                activityLocationUpdateActionPicturesTV.setText(getResources().getString(R.string.add));
                activityLocationUpdatePicturesTV.setTextColor(getResources().getColor(R.color.textColor4));

            }

            // Converts the filled count to a percentage of six. For example, 4 filled gives 66.67
            // left and 33.33 right.
            float leftWeight = (filledSections / 6f) * 100f;
            float rightWeight;

            // To fit the progress bar from 4f to 96f, otherwise it will overlap each other...
            if (leftWeight < 4f) {

                leftWeight = 4f;
                rightWeight = 96f;

            } else if (leftWeight > 96f) {

                leftWeight = 96f;
                rightWeight = 4f;

            } else {

                rightWeight = 100f - leftWeight;

            }

            // A zero width with a weight makes the parent LinearLayout share its space by weight
            // alone. This requires both views to be direct children of a horizontal LinearLayout.
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, leftWeight);
            activityLocationUpdateProgressLeftRL.setLayoutParams(leftParams);

            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, rightWeight);

            // The 16dp start margin keeps a gap between the two bars; it is taken from the space
            // before the remainder is split by weight.
            rightParams.setMarginStart((int) getResources().getDimension(R.dimen.dp_16));
            activityLocationUpdateProgressRightRL.setLayoutParams(rightParams);

        } catch (JSONException e) {

            // A JSON error is only logged; views updated before the failing key keep their new
            // values.
            e.printStackTrace();

        }


    }


}
