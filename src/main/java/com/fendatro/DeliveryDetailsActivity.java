/*
 * Collects a recipient name and a signature for one delivery stop, then reports completion to
 * other screens through local broadcasts. onCreate reads the stop JSON, the shared data JSON and
 * the upcoming-stop flag from the launching intent, wires the buttons, and registers a receiver
 * for BROADCAST_SIGNATURE_RETURNED that stores and shows the signature. Tapping the sign text
 * opens SignatureActivity for the stop's first order id. Done, or the delivered card that forwards
 * to it, sends BROADCAST_ORDER_COMPLETED and then BROADCAST_SUCCESS_FINISH and closes. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.fendatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;
import com.fendatro.services.UpdateSignatureService;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryDetailsActivity extends BaseActivity implements WebConstants {

    /**Views*/
    EditText activityDeliveryDetailsNameET;
    AppCompatImageView activityDeliveryDetailsSignIV;
    TextView activityDeliveryDetailsTapSignTV;
    TextView activityDeliveryDetailsDoneTV;
    TextView activityDeliveryDetailsCancelTV;
    CardView activityDeliveryDetailsCancelCV;
    CardView activityDeliveryDetailsDeliveredCV;
    UserDataSource userDataSource;
    /**Helping Variables*/
    ProgressDialog progressDialog;
    /**
     * Holds the signature string from the most recent BROADCAST_SIGNATURE_RETURNED; the Done
     * handler uses isEmpty() on it to tell whether the user has signed yet.
     */
    String signatureBase64 = "";
    /**
     * Starts as an empty object rather than null, so if parsing the intent fails, later toString()
     * calls still work instead of throwing.
     */
    JSONObject dataObject = new JSONObject();
    /**
     * The stop's JSON; it must contain an "order_id" array for signing and a "stop_ids" array for
     * completing, otherwise those handlers throw JSONException and do nothing.
     */
    JSONObject currentStopDeliveryObject = new JSONObject();
    /**
     * Read from the intent and forwarded unchanged in the completion broadcast.
     */
    boolean isUpcomingStop = false;
    /**Broadcast receiver*/
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_details);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));

            /**Light status bar so its icons are drawn dark*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                /**Light navigation bar as well*/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        /**Initialize variables*/
        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);
        /**Views Initializing*/
        activityDeliveryDetailsNameET = findViewById(R.id.activityDeliveryDetailsNameET);
        activityDeliveryDetailsSignIV = findViewById(R.id.activityDeliveryDetailsSignIV);
        activityDeliveryDetailsDoneTV = findViewById(R.id.activityDeliveryDetailsDoneTV);
        activityDeliveryDetailsCancelTV = findViewById(R.id.activityDeliveryDetailsCancelTV);
        activityDeliveryDetailsTapSignTV = findViewById(R.id.activityDeliveryDetailsTapSignTV);
        activityDeliveryDetailsCancelCV = findViewById(R.id.activityDeliveryDetailsCancelCV);
        activityDeliveryDetailsDeliveredCV = findViewById(R.id.activityDeliveryDetailsDeliveredCV);

        /**Data from previous activity**/
        try {
            // The fields are assigned in order, so if "bodyObject" fails to parse, dataObject and
            // isUpcomingStop are already set and only currentStopDeliveryObject stays an empty
            // object.
            dataObject = new JSONObject(getIntent().getExtras().getString("data"));
            isUpcomingStop = getIntent().getExtras().getBoolean("upcomingStop");
            currentStopDeliveryObject = new JSONObject(getIntent().getExtras().getString("bodyObject"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /**Button Listeners*/
        /**Listener for sign*/
        activityDeliveryDetailsTapSignTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only index 0 of the order_id array is passed; for ["A1","A2"] the signature
                    // screen gets "A1". If the key is missing, the JSONException is caught and no
                    // screen opens.
                    startActivity(
                            new Intent(getApplicationContext(), SignatureActivity.class)
                                    .putExtra("order_id", currentStopDeliveryObject.getJSONArray("order_id").getString(0))
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


        activityDeliveryDetailsCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        activityDeliveryDetailsCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel card delegates to the cancel text, so both close the screen through
                // one handler.
                activityDeliveryDetailsCancelTV.performClick();
            }
        });


        activityDeliveryDetailsDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name and then a signature are required before completing; signatureBase64
                // stays the empty string it starts as until a signature comes back.
                if (activityDeliveryDetailsNameET.getText().length() > 0 && signatureBase64.isEmpty()) {
                    Toast.makeText(DeliveryDetailsActivity.this.getApplicationContext(), getResources().getString(R.string.please_sign), Toast.LENGTH_SHORT).show();
                } else if (activityDeliveryDetailsNameET.getText().length() > 0) {
                    try {
                        // The stop_ids extra is evaluated while the intent is built, so a missing
                        // stop_ids array throws before anything is sent: neither broadcast goes
                        // out and the screen stays open. hasSignature is always true on this path.
                        LocalBroadcastManager.getInstance(DeliveryDetailsActivity.this)
                                .sendBroadcast(new Intent(BROADCAST_ORDER_COMPLETED)
                                        .putExtra("bodyObject", currentStopDeliveryObject.toString())
                                        .putExtra("upcomingStop", isUpcomingStop)
                                        .putExtra("hasSignature", true)
                                        .putExtra("signature_base64", signatureBase64)
                                        .putExtra("signature_name", activityDeliveryDetailsNameET.getText().toString())
                                        .putExtra("stop_ids", currentStopDeliveryObject.getJSONArray("stop_ids").toString())
                                        .putExtra("data", dataObject.toString())
                                );
                        // Sent only after the completion broadcast has been handed to
                        // LocalBroadcastManager, and only when building that intent did not throw.
                        LocalBroadcastManager.getInstance(DeliveryDetailsActivity.this).sendBroadcast(new Intent(BROADCAST_SUCCESS_FINISH));
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(DeliveryDetailsActivity.this.getApplicationContext(), "Please enter a name", Toast.LENGTH_SHORT).show();
                }

            }
        });

        activityDeliveryDetailsDeliveredCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityDeliveryDetailsDoneTV.performClick();
            }
        });

        /**Broadcast*/
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents with a null action are ignored; the switch handles only the signature
                // action, which is the only one the filter registers.
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case BROADCAST_SIGNATURE_RETURNED:
                            /**Variables*/
                            signatureBase64 = intent.getExtras().getString("data");
                            activityDeliveryDetailsSignIV.setImageBitmap(base64toBitmap(signatureBase64));
                            break;
                    }
                }
            }
        };
        // Registered in onCreate rather than onResume, so it still receives the signature while
        // SignatureActivity is in front of this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_SIGNATURE_RETURNED));

    }

    @Override
    public void onBackPressed() {
        // Back only closes the screen and sends no broadcast, the same as Cancel.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Starts UpdateSignatureService with the same signature, name and stop_ids that the completion
     * broadcast carries; if stop_ids is missing, the service is not started.
     */
    private void submitSignature() {
        try {
            Intent intent = new Intent(getApplicationContext(), UpdateSignatureService.class);
            intent.putExtra("signature_base64", signatureBase64);
            intent.putExtra("signature_name", activityDeliveryDetailsNameET.getText().toString());
            intent.putExtra("stop_ids", currentStopDeliveryObject.getJSONArray("stop_ids").toString());
            startService(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
