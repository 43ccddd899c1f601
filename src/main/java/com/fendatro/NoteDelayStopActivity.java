/*
 * Collects a stop report that is sent with type no_one_there: a description, an approver name, a
 * signature, a waiting time in hours and a return-to-terminal flag. The launching intent supplies
 * the orders array and whether the stop is a delivery. The signature comes back from
 * SignatureActivity through a local broadcast and is kept as the path of a saved image file.
 * Tapping done checks the fields, asks for confirmation in a dialog, and then posts the report as
 * JSON; the document ids in the reply build the URL that the signature image is uploaded to as
 * multipart. Once that upload ends, whether it succeeds or fails, a broadcast is sent to return to
 * the map fragment and the activity finishes.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.hardill.volley.multipart.MultipartRequest;

public class NoteDelayStopActivity extends BaseActivity implements WebConstants {

    AppCompatImageView activityNoteDelayStopSignIV;
    EditText activityNoteDelayStopNameET,activityNoteDelayStopDescET;
    CardView activityNoteDelayStopDoneCV,activityNoteDelayStopCancelCV;
    TextView activityNoteDelayStopDoneTV,activityNoteDelayStopCancelTV;
    TextView activityNoteDelayStopReturnTV,activityNoteDelayStopTapSignTV;
    EditText activityNoteDelayStopWaitingMinuteET;
    CardView activityNoteDelayStopHourUpCV,activityNoteDelayStopHourDownCV, activityNoteDelayStopReturnCV;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    /**
     * Counted in whole hours and never below zero through the buttons; addDocumentApi multiplies
     * it by 60 to send minutes.
     */
    int waitingHours = 0;
    /**
     * Overwritten in onCreate from the intent; it only chooses which confirmation text the re-plan
     * dialog shows.
     */
    boolean isDelivery = true;
    /**
     * Starts false and is flipped by the return card; it is sent as return_to_terminal.
     */
    boolean returnToTerminal = false;

    /**
     * Stays empty until a signature broadcast arrives; the done check treats an empty path as not
     * signed yet.
     */
    String currentSignatureFilePath = "";

    BroadcastReceiver broadcastReceiver;
    /**
     * Starts empty so the request body still has an orders array if the intent's data string fails
     * to parse.
     */
    JSONArray currentOrdersArray = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_delay_stop);


        // Each newer API level adds to the styling: bar colours from Lollipop, a light status bar
        // from M, and from O a light navigation bar too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // setSystemUiVisibility replaces the flags rather than adding to them, so the
                    // status bar flag is passed again with the navigation bar flag.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        try {
            // getBoolean yields false when the key is missing, so a missing extra means a pickup
            // rather than keeping the field's default of true.
            isDelivery = getIntent().getExtras().getBoolean("isDelivery");
            // If this parse throws, isDelivery is already set and currentOrdersArray keeps its
            // empty array.
            currentOrdersArray = new JSONArray(getIntent().getExtras().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        activityNoteDelayStopSignIV = findViewById(R.id.activityNoteDelayStopSignIV);
        activityNoteDelayStopNameET = findViewById(R.id.activityNoteDelayStopNameET);
        activityNoteDelayStopDescET = findViewById(R.id.activityNoteDelayStopDescET);
        activityNoteDelayStopDoneTV = findViewById(R.id.activityNoteDelayStopDoneTV);
        activityNoteDelayStopReturnTV = findViewById(R.id.activityNoteDelayStopReturnTV);
        activityNoteDelayStopCancelTV = findViewById(R.id.activityNoteDelayStopCancelTV);
        activityNoteDelayStopTapSignTV = findViewById(R.id.activityNoteDelayStopTapSignTV);
        activityNoteDelayStopWaitingMinuteET = findViewById(R.id.activityNoteDelayStopWaitingMinuteET);
        activityNoteDelayStopDoneCV = findViewById(R.id.activityNoteDelayStopDoneCV);
        activityNoteDelayStopReturnCV = findViewById(R.id.activityNoteDelayStopReturnCV);
        activityNoteDelayStopCancelCV = findViewById(R.id.activityNoteDelayStopCancelCV);
        activityNoteDelayStopHourUpCV = findViewById(R.id.activityNoteDelayStopHourUpCV);
        activityNoteDelayStopHourDownCV = findViewById(R.id.activityNoteDelayStopHourDownCV);

        activityNoteDelayStopWaitingMinuteET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps waitingHours in step with typed text; clearing the field resets it to 0.
                if (s.length() > 0){
                    waitingHours = Integer.parseInt(s.toString());
                } else {
                    waitingHours = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        activityNoteDelayStopHourUpCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing the text also fires onTextChanged, which parses the same number back, so
                // the field and the counter stay equal.
                waitingHours += 1;
                activityNoteDelayStopWaitingMinuteET.setText(String.valueOf(waitingHours));
            }
        });

        activityNoteDelayStopHourDownCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lower bound is zero, so at 0 a tap does nothing and the text is left as it
                // is.
                if (waitingHours > 0){
                    waitingHours -= 1;
                    activityNoteDelayStopWaitingMinuteET.setText(String.valueOf(waitingHours));
                }
            }
        });

        activityNoteDelayStopReturnCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and swaps the label between its two strings; the flag's value at
                // send time is what goes into the body.
                if (returnToTerminal) {
                    returnToTerminal = false;
                    activityNoteDelayStopReturnTV.setText(getResources().getString(R.string.return_it_to_depo));
                } else {
                    returnToTerminal = true;
                    activityNoteDelayStopReturnTV.setText(getResources().getString(R.string.do_not_return_to_depo));
                }
            }
        });

        activityNoteDelayStopTapSignTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty order_id is passed; the drawn signature comes back through
                // BROADCAST_SIGNATURE_RETURNED and not as an activity result.
                startActivity(new Intent(getApplicationContext(), SignatureActivity.class).putExtra("order_id",""));
            }
        });

        activityNoteDelayStopDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is checked before the approver name and the signature, so only
                // the first missing field is reported.
                if (activityNoteDelayStopDescET.getText().length() > 0){
                    // With a description present: a name but no signature asks for a signature, a
                    // name and a signature open the confirmation, and no name asks who approved.
                    // For example, name "Ann" and an empty path shows please_sign.
                    if (activityNoteDelayStopNameET.getText().length() > 0 && currentSignatureFilePath.isEmpty()){
                        showErrorAlert(NoteDelayStopActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.please_sign));
                    } else if (activityNoteDelayStopNameET.getText().length() > 0){
                        showStopRePlanAlert();
                    } else {
                        showErrorAlert(NoteDelayStopActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.please_enter_approved_by));
                    }
                } else {
                    showErrorAlert(NoteDelayStopActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.please_enter_some_description));
                }
            }
        });

        activityNoteDelayStopDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card and its label share one handler, so validation lives only in the
                // label's listener.
                activityNoteDelayStopDoneTV.performClick();
            }
        });

        activityNoteDelayStopCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        activityNoteDelayStopCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityNoteDelayStopCancelTV.performClick();
            }
        });

        // Decodes the base64 image in the data extra, saves it through saveBitmap, stores the
        // returned path for the done check and the upload, and shows the file in the sign view.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null){
                    switch (intent.getAction()){
                        case BROADCAST_SIGNATURE_RETURNED:
                            currentSignatureFilePath = saveBitmap(getApplicationContext(), base64toBitmap(intent.getExtras().getString("data")));
                            Picasso.get().load(new File(currentSignatureFilePath)).into(activityNoteDelayStopSignIV);
                            break;
                    }
                }
            }
        };

        // Registered only for the signature action and removed again in onDestroy, so the receiver
        // lasts exactly as long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,new IntentFilter(BROADCAST_SIGNATURE_RETURNED));
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel label, so it simply finishes the activity with nothing
        // sent.
        activityNoteDelayStopCancelTV.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    //        API Methods
    private void addDocumentApi(){
        // The dialog is dismissed in both listeners; on success multiPartFileUpload shows it again
        // for the second request.
        progressDialog.show();

        // Final and shared with getBody and the error listener, so a failed request reports the
        // same body that was built for sending.
        final JSONObject bodyJsonObject = new JSONObject();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.delivery-platform.example/api/v2/mobile-app/documentations", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // An empty or null reply leaves the activity open with nothing uploaded.
                if (response != null && !response.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        String currentDocumentID = "";

                        // Comma-separated list of all returned documentation ids
                        JSONArray jsonArray = jsonObject.getJSONArray("ids");
                        // For ids [{"documentation_id":"7"},{"documentation_id":"9"}] the loop
                        // builds "7,9"; with one entry the result is just "7". An empty array
                        // leaves the id empty.
                        for(int j = 0; j<jsonArray.length(); j++) {
                            if (jsonArray.length() == 1){
                                currentDocumentID =  jsonArray.getJSONObject(j).getString("documentation_id");
                            } else {
                                currentDocumentID =  (j == 0 ? "" : currentDocumentID+",")+jsonArray.getJSONObject(j).getString("documentation_id");
                            }
                        }

                        // The id string, comma-joined when there are several, is substituted for
                        // the placeholder in the signing path.
                        String requestURL = "https://app.delivery-platform.example/api/v2/mobile-app/documentations/<DOCUMENT_ID>/sign".replace("<DOCUMENT_ID>", currentDocumentID);

                        // The signature is uploaded only after the report request succeeds,
                        // because its URL needs the returned ids.
                        multiPartFileUpload(requestURL, new File(currentSignatureFilePath));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                error.printStackTrace();
                parseVolleyErrorAlert(error, "https://app.delivery-platform.example/api/v2/mobile-app/documentations", bodyJsonObject.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    // The fields are read when Volley asks for the body, so the values used are
                    // those at send time and not at the moment of the tap.
                    bodyJsonObject.put("comment",activityNoteDelayStopDescET.getText().toString());
                    bodyJsonObject.put("orders",currentOrdersArray);
                    bodyJsonObject.put("type","no_one_there");
                    // Hours become minutes here: 2 hours are sent as 120.
                    bodyJsonObject.put("time_in_minutes",(waitingHours*60));
                    bodyJsonObject.put("return_to_terminal",returnToTerminal);
                    // Coordinates are sent as strings taken from myGPS when the body is built.
                    bodyJsonObject.put("latitude", String.valueOf(myGPS.getLatitude()));
                    bodyJsonObject.put("longitude", String.valueOf(myGPS.getLongitude()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return bodyJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The stored access token is sent as the Authorization value as it stands, with no
                // scheme prefix added here.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

//    UI Methods
    private void showStopRePlanAlert() {

        // A cancelable confirmation dialog: the stop card sends the report and closes the dialog,
        // and the back card only closes it.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_alert_replan);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        CardView dialogAlertRePlanStopCV, dialogAlertRePlanBackCV;
        TextView dialogAlertRePlanDescriptionTV;

        dialogAlertRePlanStopCV = dialog.findViewById(R.id.dialogAlertRePlanStopCV);
        dialogAlertRePlanBackCV = dialog.findViewById(R.id.dialogAlertRePlanBackCV);
        dialogAlertRePlanDescriptionTV = dialog.findViewById(R.id.dialogAlertRePlanDescriptionTV);

        // Only the description differs between the two cases; both buttons act the same way for a
        // delivery or a pickup.
        if (isDelivery) {
            dialogAlertRePlanDescriptionTV.setText(getResources().getString(R.string.stop_replan_delivery));
        } else {
            dialogAlertRePlanDescriptionTV.setText(getResources().getString(R.string.stop_replan_pickup));
        }

        dialogAlertRePlanStopCV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request is queued before the dialog closes, and results come back through
                // Volley's listeners, so closing the dialog has no effect on the request.
                addDocumentApi();
                dialog.dismiss();
            }
        });

        dialogAlertRePlanBackCV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //        Asynchronous API call
    private void multiPartFileUpload(String API, File file) {
        // Sends the signature to the signing URL that addDocumentApi built; only the Authorization
        // header is set here, since the multipart request supplies its own body type.
        progressDialog.show();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", userDataSource.getAccessToken());

        MultipartRequest multipartRequest = new MultipartRequest(API, headers, new Response.Listener<NetworkResponse>() {
            public void onResponse(NetworkResponse response) {
                progressDialog.dismiss();

                // On success and on failure alike the map fragment is told to come back and the
                // activity finishes; failure also shows a toast that the signature was not sent.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_RETURN_TO_MAP_FRAGMENT));

                finish();
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_RETURN_TO_MAP_FRAGMENT));

                error.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.signature_not_sent), Toast.LENGTH_LONG).show();

                finish();
            }
        });

        // The approver name goes in the form part signee, and the saved signature file is read
        // into bytes and sent as the image part signature.jpeg.
        multipartRequest.addPart(new MultipartRequest.FormPart("signee", activityNoteDelayStopNameET.getText().toString()));
        multipartRequest.addPart(new MultipartRequest.FilePart("image", "image/jpeg", "signature.jpeg", fileToBytes(file)));

        getRequestQueue(getApplicationContext()).add(multipartRequest);
    }
}
