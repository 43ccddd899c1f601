/*
 * Lets the user tick skills from a server list and sends the chosen set back through a local
 * broadcast. onCreate pre-ticks the skills already stored for the user in UserDataSource. Every
 * onResume fetches the full skill list with the stored access token. A 401 leads to a token
 * refresh that retries the fetch, and a failed refresh clears stored data and goes to
 * SplashActivity. Each tap keeps selectedItem (order) and selectedObjects (id to object) in step,
 * and Done turns both into the payload through objectToArray.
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
import com.fendatro.adapters.SkillsCheckListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickSkillsActivity extends BaseActivity implements WebConstants {

    CardView activityPickSkillsDoneCV, activityPickSkillsCancelCV;
    RecyclerView activityPickSkillsRV;
    TextView activityPickSkillsDoneTV, activityPickSkillsCancelTV;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    SkillsCheckListAdapter skillsCheckListAdapter;
    /**
     * Ticked skill ids in the order they were picked. The adapter holds this same list, so it both
     * drives the check marks and fixes the order of the payload.
     */
    List<String> selectedItem = new ArrayList<>();
    /**
     * Full skill object for each ticked id. Every id in selectedItem needs a key here, or
     * objectToArray stops at the first gap.
     */
    JSONObject selectedObjects = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_skills);
        // API 21 and up colour both bars. API 23 and up add dark status-bar icons, and API 26 and
        // up replace that flag with one that also darkens the navigation-bar icons.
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

        activityPickSkillsRV = findViewById(R.id.activityPickSkillsRV);
        activityPickSkillsDoneTV = findViewById(R.id.activityPickSkillsDoneTV);
        activityPickSkillsCancelTV = findViewById(R.id.activityPickSkillsCancelTV);
        activityPickSkillsDoneCV = findViewById(R.id.activityPickSkillsDoneCV);
        activityPickSkillsCancelCV = findViewById(R.id.activityPickSkillsCancelCV);

        // Seeds the selection from the stored user skills, and each object needs an 'id'.
        // getUserSkills is read again on every pass, for the bound and for the element. A parse
        // error is logged and keeps the entries read before it.
        try {
            for (int i = 0; i < userDataSource.getUserSkills().length(); i++) {
                JSONObject single = userDataSource.getUserSkills().getJSONObject(i);
                selectedItem.add(single.getString("id"));
                selectedObjects.put(single.getString("id"), single);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter starts with no rows but already shares the pre-ticked id list; rows arrive
        // with getSkillListApi.
        skillsCheckListAdapter = new SkillsCheckListAdapter(new JSONArray(), selectedItem);
        activityPickSkillsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL,false));
        activityPickSkillsRV.setAdapter(skillsCheckListAdapter);
        skillsCheckListAdapter.setOnSelectListener(new SkillsCheckListAdapter.OnSelectListener() {
            @Override
            public void onSelect(JSONObject object) {
                try {
                    // A tap on a ticked skill unticks it in both structures. Any other tap appends
                    // the skill to both, and the adapter is then told to redraw its checks.
                    if (selectedItem.contains(object.getString("id"))) {
                        // removeAll with a singleton clears every copy of the id, so even an id
                        // stored twice is fully unticked by one tap.
                        selectedItem.removeAll(Collections.singleton(object.getString("id")));
                        selectedObjects.remove(object.getString("id"));
                    } else {
                        selectedItem.add(object.getString("id"));
                        selectedObjects.put(object.getString("id"), object);
                    }
                    skillsCheckListAdapter.notifyCheckList(selectedItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        activityPickSkillsDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the selection as a JSON string under 'data' to local receivers registered
                // for this action, then closes the screen.
                Intent intent = new Intent(BROADCAST_SKILLS_RETURNED);
                intent.putExtra("data", returnData());
                LocalBroadcastManager.getInstance(PickSkillsActivity.this).sendBroadcast(intent); // <- Broadcast
                finish();
            }
        });
        activityPickSkillsCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen without a broadcast, so no selection is sent.
                finish();
            }
        });

        activityPickSkillsDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the card runs the same handler as the Done text.
                activityPickSkillsDoneTV.performClick();
            }
        });
        activityPickSkillsCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityPickSkillsCancelTV.performClick();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground, so the skill list is fetched again and replaces
        // the adapter's rows.
        getSkillListApi();
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen without sending anything, the same as Cancel.
        finish();
    }

    /**
     * Sends the refresh token and sequence to renew credentials. It is reached only from a 401 in
     * getSkillListApi, which it calls again once new tokens are stored.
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
                        // Retries the skill fetch with the renewed token. An empty reply only
                        // dismisses the dialog.
                        getSkillListApi();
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
                // If the refresh fails, stored user and settings data are deleted and the app
                // restarts at SplashActivity.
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
                // The request body is {"token": ..., "seq": ...}, turned into bytes with the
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
        // Every cached response in the shared queue is cleared before the refresh request is
        // added.
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    private void getSkillListApi() {
        progressDialog.show();
        String url = "https://app.example/api/v1/skills";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        // The body is parsed as a JSON array with no further decoding. Any parse
                        // error is logged and leaves the current rows in place.
                        JSONArray jsonArray = new JSONArray(response);
                        skillsCheckListAdapter.notifyList(jsonArray);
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
                // The error is always passed to parseVolleyErrorAlert with an empty JSON body. A
                // refresh follows only when the server answered 401.
                parseVolleyErrorAlert(error, url, new JSONObject().toString());
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    refreshTokenApi();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The access token is the full Authorization header value.
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Returns the selected objects in the order of selectedItem, looked up by id. A missing key
     * throws, ending the loop with a partial array. No selection gives an empty array.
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
     * Concatenates the 'name' of each selected skill with ", ": Java then SQL gives "Java, SQL", a
     * single skill gives its name, and none gives an empty string. A missing name keeps the names
     * joined before it.
     */
    public String getUserSkillsString() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            JSONArray array = objectToArray();
            for (int i = 0; i < array.length(); i++) {
                if (i == 0) {
                    // The first name replaces the empty builder, so the text never starts with a
                    // separator.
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
     * Produces {"skills": [...], "skillString": "..."}, and both values are built from the same
     * current selection.
     */
    private String returnData() {
        JSONObject object = new JSONObject();
        try {
            object.put("skills", objectToArray());
            object.put("skillString", getUserSkillsString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return object.toString();
    }


}
