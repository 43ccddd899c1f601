/*
 * Lets the signed-in user view and edit account details and add a verified phone number. init
 * fills the form and phone list from userDataSource and seeds updateAccountObject. The skills and
 * overtime broadcasts and the Done button then add to that object before updateDriverDetailsApi
 * sends it as a PUT. Adding a number is a chain: the number dialog, addNewPhoneNumberApi (which
 * returns a token), the OTP dialog, verifyPhoneNumberApi, and then getDriverDetailsApi(false),
 * which reloads the details and reruns init. A 401 on the add or the update starts a matching
 * refresh-token request that stores the new tokens and repeats the call; if the refresh itself
 * fails, user and settings data are deleted and the app restarts at SplashActivity.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.adapters.PhoneNumberListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetailsActivity extends BaseActivity implements WebConstants {

    TextView activityAccountDetailsOPTV, activityAccountDetailsDoneTV,
            activityAccountDetailsNameTV, activityAccountDetailsCancelTV,
            activityAccountDetailsSkillsTV, activityAccountDetailsAddPhoneTV,
            activityAccountDetailsInitialsTV;
    CardView activityAccountDetailsDoneCV, activityAccountDetailsCancelCV;
    RecyclerView activityAccountDetailsPhoneRV;
    EditText activityAccountDetailsEmailET, activityAccountDetailsLastNameET,
            activityAccountDetailsFirstNameET;

    /**
     * Phone list shown in the RecyclerView. init replaces it with the stored numbers. A row delete
     * removes the entry from this same array, which is then handed back to the adapter.
     */
    JSONArray phoneNumberJsonArray = new JSONArray();
    UserDataSource userDataSource;

    ProgressDialog progressDialog;

    /**
     * Body of the PUT in updateDriverDetailsApi, built up while the screen is open. init seeds
     * phone_numbers, skills and overtime_preference. The receiver overwrites skills or
     * overtime_preference, and Done adds last_name, email_address and first_name. Because it is a
     * field, getBody and the error alert read its state at send time, including when the request
     * is repeated after a token refresh.
     */
    JSONObject updateAccountObject = new JSONObject();
    PhoneNumberListAdapter phoneNumberListAdapter;

    /**
     * Handles the two local broadcasts that carry a picked skills list or overtime preference. It
     * is registered at the end of onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);
        // Bar colors need API 21, light status bar icons need API 23 and light navigation bar
        // icons need API 26, so each level is checked in turn. On API 26 and above, the second
        // setSystemUiVisibility call replaces the flags set by the first with both light flags.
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
        // Both must be set before init runs, because init reads every stored field through
        // userDataSource and each request shows progressDialog.
        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(AccountDetailsActivity.this);
        activityAccountDetailsOPTV = findViewById(R.id.activityAccountDetailsOPTV);
        activityAccountDetailsDoneTV = findViewById(R.id.activityAccountDetailsDoneTV);
        activityAccountDetailsNameTV = findViewById(R.id.activityAccountDetailsNameTV);
        activityAccountDetailsCancelTV = findViewById(R.id.activityAccountDetailsCancelTV);
        activityAccountDetailsSkillsTV = findViewById(R.id.activityAccountDetailsSkillsTV);
        activityAccountDetailsAddPhoneTV = findViewById(R.id.activityAccountDetailsAddPhoneTV);
        activityAccountDetailsInitialsTV = findViewById(R.id.activityAccountDetailsInitialsTV);
        activityAccountDetailsDoneCV = findViewById(R.id.activityAccountDetailsDoneCV);
        activityAccountDetailsCancelCV = findViewById(R.id.activityAccountDetailsCancelCV);
        activityAccountDetailsPhoneRV = findViewById(R.id.activityAccountDetailsPhoneRV);
        activityAccountDetailsEmailET = findViewById(R.id.activityAccountDetailsEmailET);
        activityAccountDetailsLastNameET = findViewById(R.id.activityAccountDetailsLastNameET);
        activityAccountDetailsFirstNameET = findViewById(R.id.activityAccountDetailsFirstNameET);

        activityAccountDetailsAddPhoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPhoneNumberDialog();
            }
        });

        // The picker's result is not read here; this screen picks up skills only through the
        // BROADCAST_SKILLS_RETURNED case of broadcastReceiver.
        activityAccountDetailsSkillsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), PickSkillsActivity.class));
            }
        });

        // The overtime choice likewise comes back only through the BROADCAST_OVERTIME_RETURNED
        // case of broadcastReceiver.
        activityAccountDetailsOPTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), PickOvertimeActivity.class));
            }
        });

        activityAccountDetailsCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        activityAccountDetailsDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // last_name is always put, even when empty. The request goes out only when both
                // first name and email are non-empty. For example, first name "Ana" with an empty
                // email puts last_name and then stops, with no message shown.
                try {
                    updateAccountObject.put("last_name", activityAccountDetailsLastNameET.getText().toString());
                    if (activityAccountDetailsFirstNameET.getText().length() > 0
                            && activityAccountDetailsEmailET.getText().length() > 0) {
                        updateAccountObject.put("email_address", activityAccountDetailsEmailET.getText().toString());
                        updateAccountObject.put("first_name", activityAccountDetailsFirstNameET.getText().toString());
                        updateDriverDetailsApi();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The card wrappers forward taps to their text views, so each pair shares one handler.
        activityAccountDetailsDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityAccountDetailsDoneTV.performClick();
            }
        });

        activityAccountDetailsCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityAccountDetailsCancelTV.performClick();
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked for null before the switch, since switching on a null
                // string throws. The same receiver instance serves both actions.
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case BROADCAST_SKILLS_RETURNED:
                            try {
                                // The data extra is a JSON string holding a skills array, which
                                // becomes the request's skills, and a skillString, which becomes
                                // the label. A missing key throws JSONException, which is logged,
                                // and the steps after the failing one are skipped.
                                JSONObject skillObj = new JSONObject(intent.getExtras().getString("data"));
                                updateAccountObject.put("skills", skillObj.getJSONArray("skills"));
                                activityAccountDetailsSkillsTV.setText(skillObj.getString("skillString"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case BROADCAST_OVERTIME_RETURNED:
                            try {
                                // The whole overtime object is stored as overtime_preference, and
                                // only its description field is displayed.
                                JSONObject overtimeObj = new JSONObject(intent.getExtras().getString("data"));
                                updateAccountObject.put("overtime_preference", overtimeObj);
                                activityAccountDetailsOPTV.setText(overtimeObj.getString("description"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        };

        // init runs before the receivers are registered, so its seeded skills and
        // overtime_preference are in place before any broadcast can overwrite them.
        init();

        LocalBroadcastManager.getInstance(AccountDetailsActivity.this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_SKILLS_RETURNED));
        LocalBroadcastManager.getInstance(AccountDetailsActivity.this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_OVERTIME_RETURNED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One unregister call removes this receiver for both actions it was registered with.
        LocalBroadcastManager.getInstance(AccountDetailsActivity.this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without sending anything, as Cancel does.
        finish();
    }

    /**
     * Reloads the screen from userDataSource. It runs in onCreate and again after
     * getDriverDetailsApi finishes without isClose, or fails. Each run builds a new adapter and
     * delete listener over a freshly read phone array, so any local row deletions are replaced by
     * the stored numbers.
     */
    private void init() {
        phoneNumberJsonArray = userDataSource.getUserPhoneNumbers();
        activityAccountDetailsEmailET.setText(userDataSource.getUserEmail());
        activityAccountDetailsNameTV.setText(userDataSource.getUserFullName());
        activityAccountDetailsOPTV.setText(userDataSource.getUserOvertimePrefDesc());
        activityAccountDetailsInitialsTV.setText(userDataSource.getUserInitial());
        activityAccountDetailsLastNameET.setText(userDataSource.getUserLastName());
        activityAccountDetailsFirstNameET.setText(userDataSource.getUserFirstName());
        activityAccountDetailsSkillsTV.setText(userDataSource.getUserSkillsString());

        phoneNumberListAdapter = new PhoneNumberListAdapter(phoneNumberJsonArray);
        activityAccountDetailsPhoneRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityAccountDetailsPhoneRV.setAdapter(phoneNumberListAdapter);
        phoneNumberListAdapter.setOnSelectListener(new PhoneNumberListAdapter.OnSelectListener() {
            @Override
            public void onDelete(int position) {
                // position comes from the adapter. The entry is removed from the array the adapter
                // was built with, then notifyList redraws the list with it.
                phoneNumberJsonArray.remove(position);
                phoneNumberListAdapter.notifyList(phoneNumberJsonArray);
            }
        });

        // phone_numbers is seeded empty, while skills and overtime_preference take the stored
        // values. As a result, Done without visiting the pickers resends the current skills and
        // overtime preference. A rerun of init resets these three keys and keeps any name or email
        // keys already put.
        try {
            updateAccountObject.put("phone_numbers", new JSONArray());
            updateAccountObject.put("skills", userDataSource.getUserSkills());
            updateAccountObject.put("overtime_preference", userDataSource.getUserOvertimePrefObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of adding a number. The dialog is dismissed before the raw field text is passed
     * on, and the OTP dialog opens only after the server returns a token.
     */
    private void addPhoneNumberDialog() {
        Dialog dialog = new Dialog(AccountDetailsActivity.this);
        dialog.setContentView(R.layout.dialog_add_phone_number);
        // With a transparent window background, only the layout's own views are drawn, with no
        // default dialog frame.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        EditText dialogAddPhoneNumberET = dialog.findViewById(R.id.dialogAddPhoneNumberET);

        CardView dialogAddPhoneNumberAddCV = dialog.findViewById(R.id.dialogAddPhoneNumberAddCV);
        dialogAddPhoneNumberAddCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                addNewPhoneNumberApi(dialogAddPhoneNumberET.getText().toString());
            }
        });
    }

    /**
     * Second step of adding a number. token is the value returned by addNewPhoneNumberApi, and it
     * is paired with the typed code in the verify body.
     */
    private void addPhoneNumberOtpDialog(String token) {
        Dialog dialog = new Dialog(AccountDetailsActivity.this);
        dialog.setContentView(R.layout.dialog_add_phone_number_otp);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        EditText dialogAddPhoneNumberOTPET = dialog.findViewById(R.id.dialogAddPhoneNumberOTPET);

        CardView dialogAddPhoneNumberOTPEnterCV = dialog.findViewById(R.id.dialogAddPhoneNumberOTPEnterCV);
        dialogAddPhoneNumberOTPEnterCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Only a code of exactly 4 characters is accepted. For example, 1234 goes to
                    // verifyPhoneNumberApi and closes the dialog, while 123 or 12345 shows a toast
                    // and keeps the dialog open for another try.
                    if (dialogAddPhoneNumberOTPET.getText().length() == 4) {
                        JSONObject verifyPhoneObj = new JSONObject();
                        verifyPhoneObj.put("token", token);
                        verifyPhoneObj.put("code", dialogAddPhoneNumberOTPET.getText().toString());
                        verifyPhoneNumberApi(verifyPhoneObj);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), "Invalid One time password", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called only when addNewPhoneNumberApi gets a 401. On a non-empty response, the new tokens
     * are stored and the add is repeated with the same number; an empty response only dismisses
     * the progress dialog. On any error, stored user and settings data are deleted and
     * SplashActivity is started in place of this screen.
     */
    private void refreshTokenForAddNewPhoneNumberApi(String phoneNumber) {
        progressDialog.show();
        // The values of getOrgId and getRoleId are appended to the query string.
        String url = "https://app.fleetdesk.example/api/v2/authenticate/refresh?orgid=" +
                userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                userDataSource.updateRefreshToken(jsonObject);
                                addNewPhoneNumberApi(phoneNumber);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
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
                JSONObject param = new JSONObject();
                try {
                    param.put("token", userDataSource.getRefreshToken());
                    param.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return param.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue requestQueue = getRequestQueue(getApplicationContext());
        // This clears the queue's whole response cache, not just one entry, before the refresh is
        // queued.
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    private void addNewPhoneNumberApi(String phoneNumber) {
        progressDialog.show();
        JSONObject bodyJsonObject = new JSONObject();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.fleetdesk.example/api/v1/phone-number",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The response must contain a token, which is handed to the OTP
                            // dialog. Without one, the exception is logged and no dialog opens.
                            addPhoneNumberOtpDialog(jsonObject.getString("token"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        parseVolleyErrorAlert(error, "https://app.fleetdesk.example/api/v1/phone-number", bodyJsonObject.toString());
                        error.printStackTrace();
                        // A status is only available when the server answered. Only a 401 leads to
                        // a token refresh; other statuses, and errors with no response, end after
                        // the alert.
                        if (error.networkResponse != null) {
                            switch (error.networkResponse.statusCode) {
                                case 401:
                                    refreshTokenForAddNewPhoneNumberApi(phoneNumber);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }) {
            @Override
            public byte[] getBody() {
                try {
                    bodyJsonObject.put("country_code", "+47");
                    bodyJsonObject.put("phone_number", phoneNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return bodyJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The stored access token is read each time the headers are built, so a request
                // repeated after a refresh reads the token as stored at that point.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Third step of adding a number. The response body is ignored. On success,
     * getDriverDetailsApi(false) reloads the stored details and reruns init, so the list shows
     * whatever numbers the server now returns. This path has no 401 refresh, and the OTP dialog is
     * already closed when it runs.
     */
    private void verifyPhoneNumberApi(JSONObject bodyJsonObject) {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.fleetdesk.example/api/v1/phone-number/verify",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        getDriverDetailsApi(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        parseVolleyErrorAlert(error, "https://app.fleetdesk.example/api/v1/phone-number/verify", bodyJsonObject.toString());
                        error.printStackTrace();
                    }
                }) {
            @Override
            public byte[] getBody() {
                return bodyJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Fetches the account details and stores the raw JSON under the driverDetails key. isClose
     * decides what follows: true (after a successful update) closes the screen, and false (after
     * verification) reruns init. An empty or unparsable response stores nothing but still proceeds
     * to finish or init. On error, init reruns from whatever is stored, even when isClose was
     * true, so the screen stays open.
     */
    private void getDriverDetailsApi(final boolean isClose) {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://app.fleetdesk.example/api/v2/mobile-app/details",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                userDataSource.addUserData("driverDetails", responseJson.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (isClose) {
                            finish();
                        } else {
                            init();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        error.printStackTrace();
                        parseVolleyErrorAlert(error, "https://app.fleetdesk.example/api/v2/mobile-app/details", new JSONObject().toString());
                        init();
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
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * On success, the details are reloaded with isClose true, so the stored data is refreshed
     * before the screen closes. On a 401, refreshTokenForUpdateDriverDetailsApi calls this method
     * again, which sends updateAccountObject as it stands at that moment.
     */
    private void updateDriverDetailsApi() {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, "https://app.fleetdesk.example/api/v2/mobile-app/details",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        getDriverDetailsApi(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        error.printStackTrace();
                        parseVolleyErrorAlert(error, "https://app.fleetdesk.example/api/v2/mobile-app/details", updateAccountObject.toString());
                        if (error.networkResponse != null) {
                            switch (error.networkResponse.statusCode) {
                                case 401:
                                    refreshTokenForUpdateDriverDetailsApi();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }) {
            @Override
            public byte[] getBody() {
                // Serializes the shared updateAccountObject each time the body is requested, so
                // later changes to the object appear in a repeated request.
                return updateAccountObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Works the same way as refreshTokenForAddNewPhoneNumberApi, but runs only after
     * updateDriverDetailsApi gets a 401, and repeats the update instead of the phone add. A failed
     * refresh here likewise deletes user and settings data and restarts at SplashActivity.
     */
    private void refreshTokenForUpdateDriverDetailsApi() {
        progressDialog.show();
        String url = "https://app.fleetdesk.example/api/v2/authenticate/refresh?orgid=" +
                userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                userDataSource.updateRefreshToken(jsonObject);
                                updateDriverDetailsApi();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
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
                JSONObject param = new JSONObject();
                try {
                    param.put("token", userDataSource.getRefreshToken());
                    param.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return param.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue requestQueue = getRequestQueue(getApplicationContext());
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    /**
     * Joins the name of each skill object with a comma and a space: a list of objects named A, B
     * and C gives "A, B, C", and an empty array gives an empty string. The first element starts a
     * new builder instead of appending. If an element lacks name, the exception is logged and the
     * names joined so far are returned, for example "A" when the second element has no name.
     * skills must not be null, since a null array throws before the try can catch it.
     */
    public String getUserSkillsString(JSONArray skills) {
        StringBuilder skillsBuilder = new StringBuilder();
        try {
            for (int i = 0; i < skills.length(); i++) {
                if (i == 0) {
                    skillsBuilder = new StringBuilder(skills.getJSONObject(i).getString("name"));
                } else {
                    skillsBuilder.append(", ").append(skills.getJSONObject(i).getString("name"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return skillsBuilder.toString();
    }

}
