/*
 * Lets the user pick a driver for a new document, creates that document on the server, then
 * uploads a signature image for it. onCreate reads the signee name, signature file path and
 * document JSON from the intent extras, and onResume reloads the driver list each time the screen
 * comes back. Done calls addDocumentApi only once a driver is selected; its POST body is the
 * document JSON plus the chosen driver id. The documentation ids in the response are put into the
 * sign URL, and multiPartFileUpload sends the signee and image there. Whether that upload succeeds
 * or fails, two local broadcasts go out and the screen closes.
 */
package com.fendatro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.adapters.DriverCheckListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.hardill.volley.multipart.MultipartRequest;

public class PickDriverActivity extends BaseActivity implements WebConstants {

    TextView activityPickDriverDoneTV,activityPickDriverCancelTV;
    RecyclerView activityPickDriverRV;
    CardView activityPickDriverDoneCV,activityPickDriverCancelCV;

    UserDataSource userDataSource;
    ProgressDialog progressDialog;
    DriverCheckListAdapter driverCheckListAdapter;
    /**
     * Both start empty and are replaced from the intent extras in onCreate; they are used only by
     * the final multipart upload.
     */
    String currentSignatureSignee = "", currentSignatureFilePath = "";
    /**
     * selectedObject starts empty, so has("driver_id") is false until a row is tapped.
     * documentDataObject is both the POST body and the text shown by the error alert, and getBody
     * adds the driver id to it.
     */
    JSONObject selectedObject = new JSONObject(), documentDataObject = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_driver);

        /** To set status and navigation bar colors */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }

        // classes object
        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        try {
            // Signee and path are read before the JSON is parsed, so malformed "data" still leaves
            // them set while documentDataObject stays empty.
            currentSignatureSignee = getIntent().getExtras().getString("signee");
            currentSignatureFilePath = getIntent().getExtras().getString("image");
            documentDataObject = new JSONObject(getIntent().getExtras().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // find ids
        activityPickDriverRV = findViewById(R.id.activityPickDriverRV);
        activityPickDriverDoneTV = findViewById(R.id.activityPickDriverDoneTV);
        activityPickDriverCancelTV = findViewById(R.id.activityPickDriverCancelTV);
        activityPickDriverDoneCV = findViewById(R.id.activityPickDriverDoneCV);
        activityPickDriverCancelCV = findViewById(R.id.activityPickDriverCancelCV);

        // action on activity
        driverCheckListAdapter = new DriverCheckListAdapter(new JSONArray(),"");
        activityPickDriverRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityPickDriverRV.setAdapter(driverCheckListAdapter);
        driverCheckListAdapter.setOnSelectListener(new DriverCheckListAdapter.OnSelectListener() {
            @Override
            public void onSelect(JSONObject object) {
                try {
                    // The whole row object is kept for the driver id, and the adapter is told
                    // which driver_id to mark; a row with driver_id 42 passes "42".
                    selectedObject = object;
                    driverCheckListAdapter.notifySelectedItem(selectedObject.getString("driver_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        activityPickDriverDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A driver must be picked first, so the body always carries "assign_to_driver_id".
                if (selectedObject.has("driver_id")) {
                    addDocumentApi();
                } else {
                    showErrorAlert(PickDriverActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.pick_driver_msg));
                }
            }
        });
        activityPickDriverCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        activityPickDriverDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cards forward to their text views' performClick, so each pair shares one
                // handler.
                activityPickDriverDoneTV.performClick();
            }
        });
        activityPickDriverCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityPickDriverCancelTV.performClick();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The driver list is fetched on every resume, not just on first creation, so it refreshes
        // after returning from another screen; each fetch shows the progress dialog.
        getDriverApi();
    }

    //---------------------------------------------------- Activity Override Methods ---------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back closes the screen directly, the same as Cancel, without sending anything.
        finish();
    }

    //-------------------------------------------------------- Network APIs -----------------------------------------------------------------
    /** API : To get drivers list */
    private void getDriverApi() {
        progressDialog.show();
        // The response must be a top-level JSON array; after decodeUTFString it replaces the
        // adapter's list. An empty or null body leaves the list unchanged, and a parse error is
        // only logged.
        final StringRequest stringRequest = new StringRequest(Request.Method.GET,"https://app.fleetportal.example/api/v2/mobile-app/drivers", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if(response!=null && !response.equals("")) {
                    try{
                        response = decodeUTFString(response);
                        JSONArray responseArray = new JSONArray(response);
                        driverCheckListAdapter.notifyList(responseArray);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // The error helper receives the request URL and "{}" as the body text, since a GET
                // sends none.
                parseVolleyErrorAlert(error,"https://app.fleetportal.example/api/v2/mobile-app/drivers",new JSONObject().toString());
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

    /** API : To add document */
    private void addDocumentApi() {
        progressDialog.show();
        // On success the dialog is dismissed and the signature upload starts; on failure the error
        // alert gets the URL and the document JSON.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,"https://app.fleetportal.example/api/v2/mobile-app/documentations", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if(response!=null && !response.equals("")) {
                    try{
                        response = decodeUTFString(response);
                        JSONObject responseObject = new JSONObject(response);
                        StringBuilder documentIdsString = new StringBuilder();
                        JSONArray idsArray = responseObject.getJSONArray("ids");
                        // Ids are joined as in the note screen: one id is used as is, and ids 7
                        // and 9 give "7,9".
                        for (int i=0;i<idsArray.length();i++){
                            if(idsArray.length()==1)
                                documentIdsString = new StringBuilder(idsArray.getJSONObject(i).getString("documentation_id"));
                            else {
                                if(documentIdsString.length()>0)
                                    documentIdsString.append(",");
                                documentIdsString.append(idsArray.getJSONObject(i).getString("documentation_id"));
                            }
                        }
                        String signatureURL = "https://app.fleetportal.example/api/v2/mobile-app/documentations/<DOCUMENT_ID>/sign";
                        // The placeholder segment is replaced by the joined ids, so ids 7 and 9
                        // address "documentations/7,9/sign".
                        signatureURL = signatureURL.replace("<DOCUMENT_ID>",documentIdsString);
                        multiPartFileUpload(signatureURL,new File(currentSignatureFilePath));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                parseVolleyErrorAlert(error,"https://app.fleetportal.example/api/v2/mobile-app/documentations",documentDataObject.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    // Volley calls getBody when it sends, and the driver id is written into the
                    // shared documentDataObject, so the error alert shows it too. A driver_id that
                    // cannot be read as an int is caught, and the body then goes out without it.
                    documentDataObject.put("assign_to_driver_id",selectedObject.getInt("driver_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getBytes uses the platform default charset for the JSON text.
                return documentDataObject.toString().getBytes();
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

    /** Function to upload image attachment as multipart */
    private void multiPartFileUpload(String imageUploadUrl, File attachmentFile) {
        // The dialog is shown again because addDocumentApi's success callback dismissed it before
        // calling this method.
        progressDialog.show();

        Map<String, String> headers = new HashMap<>();
        // Only the token is set here; the JSON Content-Type used elsewhere would not match a
        // multipart body.
        headers.put("Authorization", userDataSource.getAccessToken());

        MultipartRequest mMultipartRequest = new MultipartRequest(imageUploadUrl,
                headers,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        progressDialog.dismiss();
                        // Local receivers registered for these two actions are told to finish and
                        // to go back to the map, then this screen closes too.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_FINISH_ACTIVITY));
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_RETURN_TO_MAP_FRAGMENT));
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        error.printStackTrace();
                        // On failure the user gets a toast and the same broadcasts and close
                        // follow, so the document created by the POST stays without its signature.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.signature_not_sent), Toast.LENGTH_LONG).show();
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_FINISH_ACTIVITY));
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_RETURN_TO_MAP_FRAGMENT));
                        finish();
                    }
                });
        // The multipart Content-Type is set by hand with the request's own boundary, and this
        // header travels with the request.
        headers.put("Content-Type",mMultipartRequest.getBodyContentType());
        // The form field "signee" carries the signee name from the extras, and the "image" part
        // carries the file's bytes as a JPEG named signature.jpeg.
        mMultipartRequest.addPart(new MultipartRequest.FormPart("signee",currentSignatureSignee));
        mMultipartRequest.addPart(new MultipartRequest.FilePart("image","image/jpeg","signature.jpeg",fileToBytes(attachmentFile)));
        getRequestQueue(getApplicationContext()).add(mMultipartRequest);
    }

}
