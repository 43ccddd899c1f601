/*
 * Records a waiting-time note for a set of orders, made of a description, an approver name, a
 * minute count and a signature, and uploads it in two requests. onCreate reads the orders JSON and
 * the delivery/pickup flag from the intent. It keeps the minute field and the up/down buttons in
 * step through the shared waitingMinutes counter, and it listens on a local broadcast for the
 * signature that SignatureActivity returns. Done validates the form and, for waits of 15 minutes
 * or more, confirms through a re-plan dialog first. addDocumentApi posts the note as JSON. The
 * document ids in its reply form the URL for multiPartFileUpload, which attaches the approver name
 * and signature image and then closes the activity.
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

public class NoteAddTimeActivity extends BaseActivity implements WebConstants {

    AppCompatImageView activityNoteAddTimeSignIV;
    EditText activityNoteAddTimeNameET, activityNoteAddTimeDescET, activityNoteAddTimeWaitingMinuteET;
    TextView activityNoteAddTimeDoneTV, activityNoteAddTimeCancelTV, activityNoteAddTimeTapSignTV;
    ProgressDialog progressDialog;
    UserDataSource userDataSource;
    /**
     * Read by the 15-minute checks in the Done handler and the upload listeners, and sent in the
     * request body. The text watcher and the stepper buttons both write it.
     */
    int waitingMinutes = 0;
    CardView activityNoteAddTimeDoneCV, activityNoteAddTimeCancelCV, activityNoteAddTimeHourUpCV, activityNoteAddTimeHourDownCV;
    /**
     * Overwritten in onCreate by the "isDelivery" extra, which gives false when that key is
     * absent. It only picks the wording of the re-plan dialog.
     */
    boolean isDelivery = true;
    BroadcastReceiver broadcastReceiver;
    /**
     * Stays empty until a signature broadcast arrives; Done asks for a signature while it is
     * empty.
     */
    String currentSignatureFilePath = "";
    /**
     * Sent as the body's "orders" array. It stays empty when the "data" extra does not parse as
     * JSON.
     */
    JSONArray currentOrdersArray = new JSONArray();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_add_time);

        // From API 21 the status and navigation bars take the solid colour. From 23 the status bar
        // icons turn dark. On 26 and later the second call replaces the first with both light
        // flags combined, so the navigation bar icons turn dark too.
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

        // Only JSONException is caught. If "data" fails to parse, isDelivery has already been read
        // but the orders array stays empty.
        try {
            isDelivery = getIntent().getExtras().getBoolean("isDelivery");
            currentOrdersArray = new JSONArray(getIntent().getExtras().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        activityNoteAddTimeSignIV = findViewById(R.id.activityNoteAddTimeSignIV);
        activityNoteAddTimeNameET = findViewById(R.id.activityNoteAddTimeNameET);
        activityNoteAddTimeDescET = findViewById(R.id.activityNoteAddTimeDescET);
        activityNoteAddTimeDoneTV = findViewById(R.id.activityNoteAddTimeDoneTV);
        activityNoteAddTimeCancelTV = findViewById(R.id.activityNoteAddTimeCancelTV);
        activityNoteAddTimeTapSignTV = findViewById(R.id.activityNoteAddTimeTapSignTV);
        activityNoteAddTimeWaitingMinuteET = findViewById(R.id.activityNoteAddTimeWaitingMinuteET);
        activityNoteAddTimeDoneCV = findViewById(R.id.activityNoteAddTimeDoneCV);
        activityNoteAddTimeCancelCV = findViewById(R.id.activityNoteAddTimeCancelCV);
        activityNoteAddTimeHourUpCV = findViewById(R.id.activityNoteAddTimeHourUpCV);
        activityNoteAddTimeHourDownCV = findViewById(R.id.activityNoteAddTimeHourDownCV);

        activityNoteAddTimeWaitingMinuteET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty field counts as zero; otherwise the text is parsed into the counter on
                // every edit.
                if (charSequence.length() > 0) {
                    waitingMinutes = Integer.parseInt(charSequence.toString());
                } else {
                    waitingMinutes = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        activityNoteAddTimeHourUpCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new count is written back to the field, and the watcher parses it again, so
                // the field and counter stay equal. For example, 14 becomes 15 and the field shows
                // "15".
                ++waitingMinutes;
                activityNoteAddTimeWaitingMinuteET.setText(String.valueOf(waitingMinutes));
            }
        });

        activityNoteAddTimeHourDownCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The down button stops at zero, so the buttons never make the count negative.
                if (waitingMinutes > 0) {
                    --waitingMinutes;
                    activityNoteAddTimeWaitingMinuteET.setText(String.valueOf(waitingMinutes));
                }
            }
        });

        activityNoteAddTimeTapSignTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the signature screen with an empty order id. Its result comes back through
                // BROADCAST_SIGNATURE_RETURNED, not as an activity result.
                startActivity(
                        new Intent(getApplicationContext(), SignatureActivity.class).
                                putExtra("order_id", ""));
            }
        });

        activityNoteAddTimeDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A description is checked first, then the approver name, then the signature.
                // Waits of 15 minutes or more go through the stop re-plan dialog before submitting.
                if (activityNoteAddTimeDescET.getText().length() > 0) {
                    if(activityNoteAddTimeNameET.getText().length() > 0) {

                        if (currentSignatureFilePath.isEmpty()) {
                            showErrorAlert(NoteAddTimeActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.please_sign));
                        } else if (waitingMinutes >= 15) {
                            showStopRePlanAlert();
                        } else {
                            addDocumentApi();
                        }

                    } else {
                        showErrorAlert(NoteAddTimeActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.please_enter_approved_by));

                    }
                } else {
                    showErrorAlert(NoteAddTimeActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.please_enter_some_description));
                }
            }
        });

        // The card wrappers forward taps to the text views, so each pair shares one handler and
        // one validation path.
        activityNoteAddTimeDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityNoteAddTimeDoneTV.performClick();
            }
        });

        activityNoteAddTimeCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        activityNoteAddTimeCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityNoteAddTimeCancelTV.performClick();
            }
        });


        // The "data" extra carries the signature as base64. It is decoded to a bitmap and saved to
        // a file, whose path becomes currentSignatureFilePath and unlocks Done. The same file is
        // then shown in the image view.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {

                        case BROADCAST_SIGNATURE_RETURNED:

                            currentSignatureFilePath = saveBitmap(getApplicationContext(), base64toBitmap(intent.getExtras().getString("data")));
                            Picasso.get().load(new File(currentSignatureFilePath)).into(activityNoteAddTimeSignIV);

                            break;
                    }
                }
            }
        };

        // Registered here for this one action and unregistered in onDestroy, so signatures are
        // received only while the activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_SIGNATURE_RETURNED));
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel and closes without sending anything.
        activityNoteAddTimeCancelTV.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }


    /**
     * First request of the submission. Only when its reply yields document ids does the signature
     * upload follow.
     */
    private void addDocumentApi() {

        // Both listeners dismiss this dialog, and multiPartFileUpload shows it again for the
        // second request.
        progressDialog.show();

        // Created outside the request so that the error listener can report the same body that
        // getBody filled.
        final JSONObject bodyJsonObject = new JSONObject();

        StringRequest strRequest = new StringRequest(Request.Method.POST,
                "https://app.tms-backend.example/api/v2/mobile-app/documentations", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                // An empty or null reply only dismisses the dialog; the activity stays open and no
                // upload happens.
                if (!(response == null) && !(response.equals(""))) {

                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        StringBuilder documentIdString = new StringBuilder();
                        JSONArray jsonArray = jsonObject.getJSONArray("ids");

                        // The ids are joined with commas. Replies with documentation_id values 7
                        // and 9 give "7,9", and a single id 7 gives "7".
                        for (int i = 0; i < jsonArray.length(); i++) {

                            if (jsonArray.length() == 1) {
                                documentIdString = new StringBuilder(jsonArray.getJSONObject(i).getString("documentation_id"));
                            } else {
                                if (i > 0) {
                                    documentIdString.append(",");
                                }
                                documentIdString.append(jsonArray.getJSONObject(i).getString("documentation_id"));
                            }
                        }

                        String signatureURL = "https://app.tms-backend.example/api/v2/mobile-app/documentations/<DOCUMENT_ID>/sign";
                        // The placeholder is replaced by the whole joined list, so one upload
                        // signs every document created by the note.
                        signatureURL = signatureURL.replace("<DOCUMENT_ID>", documentIdString);

                        multiPartFileUpload(signatureURL, new File(currentSignatureFilePath));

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
                // The error, the URL and the JSON body are handed to the base activity's
                // parseVolleyErrorAlert.
                parseVolleyErrorAlert(error, "https://app.tms-backend.example/api/v2/mobile-app/documentations", bodyJsonObject.toString());
            }
        }) {

            @Override
            public byte[] getBody() {

                try {

                    bodyJsonObject.put("comment", activityNoteAddTimeDescET.getText().toString());
                    bodyJsonObject.put("orders", currentOrdersArray);
                    bodyJsonObject.put("type", "waiting_time");
                    bodyJsonObject.put("time_in_minutes", waitingMinutes);
                    bodyJsonObject.put("latitude", String.valueOf(myGPS.getLatitude()));
                    bodyJsonObject.put("longitude", String.valueOf(myGPS.getLongitude()));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return bodyJsonObject.toString().getBytes();
            }

            @SuppressWarnings("RedundantThrows")
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        getRequestQueue(getApplicationContext()).add(strRequest);
    }

    /**
     * Shown for waits of 15 minutes or more. Stop submits the note and closes the dialog. Back, or
     * tapping outside since the dialog is cancelable, closes only the dialog and leaves the form
     * open for editing.
     */
    private void showStopRePlanAlert() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_alert_replan);

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(true);
        dialog.show();

        CardView stopCV = dialog.findViewById(R.id.dialogAlertRePlanStopCV);
        CardView backCV = dialog.findViewById(R.id.dialogAlertRePlanBackCV);
        TextView descriptionTV = dialog.findViewById(R.id.dialogAlertRePlanDescriptionTV);

        // Only the wording differs between delivery and pickup; both choices lead to the same
        // submission.
        if (isDelivery) {
            descriptionTV.setText(getResources().getString(R.string.stop_replan_delivery));
        } else {
            descriptionTV.setText(getResources().getString(R.string.stop_replan_pickup));
        }

        stopCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addDocumentApi();

                dialog.dismiss();
            }
        });

        backCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Second request: attaches the signature to the documents named in the URL. Success and
     * failure both close the activity. With a wait of 15 minutes or more, both also broadcast
     * BROADCAST_RETURN_TO_MAP_FRAGMENT, so the map screen reacts whether or not the image arrived.
     */
    private void multiPartFileUpload(String URL, File file) {

        progressDialog.show();
        Map<String, String> headers = new HashMap<>();

        headers.put("Authorization", userDataSource.getAccessToken());
        MultipartRequest multipartRequest = new MultipartRequest(URL, headers, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                progressDialog.dismiss();

                if (waitingMinutes >= 15) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).
                            sendBroadcast(new Intent(BROADCAST_RETURN_TO_MAP_FRAGMENT));
                }

                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                if (waitingMinutes >= 15) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).
                            sendBroadcast(new Intent(BROADCAST_RETURN_TO_MAP_FRAGMENT));
                }

                error.printStackTrace();
                // Only failure shows a message. The note itself was already stored by the first
                // request.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.signature_not_sent), Toast.LENGTH_LONG).show();
                finish();
            }
        });

        // The approver name goes in the "signee" form field. The signature file is read fully into
        // memory and sent as signature.jpeg in the "image" part.
        multipartRequest.addPart(new MultipartRequest.FormPart("signee", activityNoteAddTimeNameET.getText().toString()));
        MultipartRequest.FilePart filePart = new MultipartRequest.FilePart("image", "image/jpeg", "signature.jpeg", fileToBytes(file));
        multipartRequest.addPart(filePart);

        getRequestQueue(getApplicationContext()).add(multipartRequest);
    }
}
