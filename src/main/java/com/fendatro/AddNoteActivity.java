/*
 * Builds a note about one or more stops. On start it loads the stops behind the stop_ids extra and
 * marks all of them chosen, and on each resume it reloads the notes already made for those stops.
 * A type button either opens another note screen with the orders of the chosen stops, or shows the
 * compose area. Done then checks the text and either sends a damage or comment note, with a
 * picture upload after it when there are pictures, or passes an unable-to-handle note with its
 * signee and signature on to pick a driver. The chosen stop ids, the type, the signature path and
 * the picture paths live in fields that the Done path reads, and a local broadcast receiver
 * updates them while the screen is open.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.fendatro.adapters.ChooseLocationListAdapter;
import com.fendatro.adapters.ImageGridAdapter;
import com.fendatro.adapters.NoteListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.hardill.volley.multipart.MultipartRequest;

/**
 * The notes of a stop: the notes already made for its stops, the stops a new note is about, and
 * the five note types. Waiting time and no one there have their own screens, unable to handle goes
 * on to pick a driver, and damage and comment are sent from here.
 */
public class AddNoteActivity extends BaseActivity implements WebConstants {

    /**
     * Request code passed to startCamera and matched again in onActivityResult.
     */
    static final int REQUEST_CAMERA = 1;

    TextView activityAddNoteDoneTV, activityAddNoteCancelTV, activityAddNoteTapSignTV;
    TextView activityAddNoteWaitingTimeTV, activityAddNoteNoOneThereTV, activityAddNoteDamageTV, activityAddNoteCommentTV, activityAddNoteUnableTV;
    CardView activityAddNoteDoneCV, activityAddNoteCancelCV;
    RecyclerView activityAddNoteNotesRV, activityAddNoteStopsRV, activityAddNoteImagesRV;
    LinearLayout activityAddNoteComposeLL, activityAddNoteSignLL;
    EditText activityAddNoteCommentET, activityAddNoteSigneeET;
    AppCompatImageView activityAddNoteSignIV;

    NoteListAdapter noteListAdapter;
    ChooseLocationListAdapter chooseLocationListAdapter;
    ImageGridAdapter imageGridAdapter;
    BroadcastReceiver broadcastReceiver;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    /**
     * Stays true if the extra is missing. It is handed unchanged to the waiting time and no one
     * there screens.
     */
    boolean isDelivery = true;
    /**
     * currentType is set only by showCompose and stays empty until a compose button is pressed.
     * The signature path stays empty until a signature broadcast arrives, and the unable-to-handle
     * check treats an empty path as not signed.
     */
    String currentType = "", currentSignatureFilePath = "";
    /**
     * The file the camera is told to write to; onActivityResult reads the picture back from it.
     */
    File cameraFile;
    /**
     * The stop ids from the intent are the request body for both list calls, the stops array holds
     * the server's stops, and the images array holds local file paths of the damage pictures.
     */
    JSONArray currentStopIdsArray = new JSONArray(), currentStopsArray = new JSONArray(), currentImagesArray = new JSONArray();
    /**
     * Ids of the chosen stops. Taps toggle them, and each stop load resets the list to every stop.
     */
    List<String> selectedStopIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);

        // Colours the system bars. The light icon flags are set only on API levels that have them,
        // and on O and later the second call replaces the first to add the navigation bar flag.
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

        // isDelivery is read before the stop ids are parsed, so it keeps its value when stop_ids
        // is not valid JSON; in that case currentStopIdsArray stays the empty array.
        try {
            isDelivery = getIntent().getExtras().getBoolean("isDelivery");
            currentStopIdsArray = new JSONArray(getIntent().getExtras().getString("stop_ids"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        activityAddNoteDoneTV = findViewById(R.id.activityAddNoteDoneTV);
        activityAddNoteCancelTV = findViewById(R.id.activityAddNoteCancelTV);
        activityAddNoteTapSignTV = findViewById(R.id.activityAddNoteTapSignTV);
        activityAddNoteWaitingTimeTV = findViewById(R.id.activityAddNoteWaitingTimeTV);
        activityAddNoteNoOneThereTV = findViewById(R.id.activityAddNoteNoOneThereTV);
        activityAddNoteDamageTV = findViewById(R.id.activityAddNoteDamageTV);
        activityAddNoteCommentTV = findViewById(R.id.activityAddNoteCommentTV);
        activityAddNoteUnableTV = findViewById(R.id.activityAddNoteUnableTV);
        activityAddNoteDoneCV = findViewById(R.id.activityAddNoteDoneCV);
        activityAddNoteCancelCV = findViewById(R.id.activityAddNoteCancelCV);
        activityAddNoteNotesRV = findViewById(R.id.activityAddNoteNotesRV);
        activityAddNoteStopsRV = findViewById(R.id.activityAddNoteStopsRV);
        activityAddNoteImagesRV = findViewById(R.id.activityAddNoteImagesRV);
        activityAddNoteComposeLL = findViewById(R.id.activityAddNoteComposeLL);
        activityAddNoteSignLL = findViewById(R.id.activityAddNoteSignLL);
        activityAddNoteCommentET = findViewById(R.id.activityAddNoteCommentET);
        activityAddNoteSigneeET = findViewById(R.id.activityAddNoteSigneeET);
        activityAddNoteSignIV = findViewById(R.id.activityAddNoteSignIV);

        // Starts empty and is filled by getNotesListApi from onResume. Tapping a note opens its
        // details with the note's JSON.
        noteListAdapter = new NoteListAdapter(this, new JSONArray());
        activityAddNoteNotesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityAddNoteNotesRV.setAdapter(noteListAdapter);
        noteListAdapter.setOnClickListener(new NoteListAdapter.OnClickListener() {
            @Override
            public void onSelect(JSONObject jsonObject) {
                startActivity(new Intent(getApplicationContext(), NoteDetailsActivity.class).putExtra("data", jsonObject.toString()));
            }
        });

        // The adapter gets the initial empty array; getDisplayStopsApi later replaces
        // currentStopsArray and pushes the new one through notifyList.
        chooseLocationListAdapter = new ChooseLocationListAdapter(this, currentStopsArray);
        activityAddNoteStopsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityAddNoteStopsRV.setAdapter(chooseLocationListAdapter);
        chooseLocationListAdapter.setOnClickListener(new ChooseLocationListAdapter.OnClickListener() {
            @Override
            public void onSelect(JSONObject data) {
                try {
                    // A tap toggles the stop. For example, with [A, B] chosen, tapping B gives [A]
                    // and tapping it again gives [A, B]; the adapter is then given the list to
                    // redraw its checks.
                    String stopId = data.getJSONObject("display_stop").getString("stop_id");
                    if (selectedStopIds.contains(stopId)) {
                        selectedStopIds.remove(stopId);
                    } else {
                        selectedStopIds.add(stopId);
                    }
                    chooseLocationListAdapter.notifySelectedList(selectedStopIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Each tile is a quarter of the screen width to match the four columns; for example, 1080
        // px gives 270 px tiles.
        imageGridAdapter = new ImageGridAdapter(currentImagesArray, getResources().getDisplayMetrics().widthPixels / 4);
        activityAddNoteImagesRV.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        activityAddNoteImagesRV.setAdapter(imageGridAdapter);
        imageGridAdapter.setOnClickListener(new ImageGridAdapter.OnClickListener() {
            @Override
            public void onSelect(int position, String url, boolean isUrl) {
                Intent intent = new Intent(getApplicationContext(), ImageFullScreenActivity.class);
                intent.putExtra("isUrl", isUrl);
                intent.putExtra("position", position);
                intent.putExtra("image", url);
                startActivity(intent);
            }

            @Override
            public void choosePicture() {
                // The returned file is kept so onActivityResult knows where the picture was
                // written.
                cameraFile = startCamera(AddNoteActivity.this, REQUEST_CAMERA);
            }
        });

        activityAddNoteWaitingTimeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These two types are made on their own screens. Those screens receive only the
                // orders of the chosen stops as JSON text, not the comment or pictures typed here.
                startActivity(new Intent(getApplicationContext(), NoteAddTimeActivity.class)
                        .putExtra("isDelivery", isDelivery)
                        .putExtra("data", getSelectedOrders().toString()));
            }
        });

        activityAddNoteNoOneThereTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), NoteDelayStopActivity.class)
                        .putExtra("isDelivery", isDelivery)
                        .putExtra("data", getSelectedOrders().toString()));
            }
        });

        activityAddNoteDamageTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCompose("damage");
            }
        });

        activityAddNoteCommentTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCompose("comment");
            }
        });

        activityAddNoteUnableTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCompose("unable_to_handle");
            }
        });

        activityAddNoteTapSignTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order id is sent empty. The signature comes back through the
                // BROADCAST_SIGNATURE_RETURNED broadcast, not as a result.
                startActivity(new Intent(getApplicationContext(), SignatureActivity.class).putExtra("order_id", ""));
            }
        });

        activityAddNoteDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: the text must not be empty, then the unable-to-handle type
                // needs a signee and a signature, and every other type goes straight to
                // addDocumentApi.
                if (activityAddNoteCommentET.getText().length() > 0) {
                    if (currentType.equals("unable_to_handle")) {
                        // A signee name without a signature is caught first, so the next branch
                        // runs only when both are present.
                        if (activityAddNoteSigneeET.getText().length() > 0 && currentSignatureFilePath.isEmpty()) {
                            showErrorAlert(AddNoteActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.please_sign));
                        } else if (activityAddNoteSigneeET.getText().length() > 0) {
                            // The driver who takes over is picked on the next screen, which
                            // creates and signs the note.
                            startActivity(new Intent(getApplicationContext(), PickDriverActivity.class)
                                    .putExtra("signee", activityAddNoteSigneeET.getText().toString())
                                    .putExtra("image", currentSignatureFilePath)
                                    .putExtra("data", getNoteObject().toString()));
                        } else {
                            // Reached when the signee name is empty, whether or not a signature
                            // was made.
                            showErrorAlert(AddNoteActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.please_enter_signee_name));
                        }
                    } else {
                        addDocumentApi();
                    }
                } else {
                    showErrorAlert(AddNoteActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.please_enter_some_description));
                }
            }
        });

        activityAddNoteDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card forwards to the text view so both share one validation path.
                activityAddNoteDoneTV.performClick();
            }
        });

        activityAddNoteCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back also ends here through onBackPressed.
                finish();
            }
        });

        activityAddNoteCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityAddNoteCancelTV.performClick();
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without an action are ignored.
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {

                        case BROADCAST_SIGNATURE_RETURNED:
                            // The signature arrives as a base64 string in "data", is decoded and
                            // saved to a file, and its path both marks the note as signed and is
                            // loaded into the preview. A later signature replaces the path.
                            currentSignatureFilePath = saveBitmap(getApplicationContext(), base64toBitmap(intent.getExtras().getString("data")));
                            Picasso.get().load(new File(currentSignatureFilePath)).into(activityAddNoteSignIV);
                            break;

                        case BROADCAST_DELETE_IMAGE_POSITION:
                            // The position counts the add tile of the grid.
                            currentImagesArray.remove(intent.getExtras().getInt("position") - 1);
                            // The picture file itself is removed too, using the path from the
                            // image extra.
                            new File(intent.getExtras().getString("image")).delete();
                            imageGridAdapter.notifyList(currentImagesArray);
                            break;

                        // Both actions close this screen.
                        case BROADCAST_FINISH_ACTIVITY:
                        case BROADCAST_RETURN_TO_MAP_FRAGMENT:
                            finish();
                            break;
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(BROADCAST_SIGNATURE_RETURNED);
        intentFilter.addAction(BROADCAST_DELETE_IMAGE_POSITION);
        intentFilter.addAction(BROADCAST_FINISH_ACTIVITY);
        intentFilter.addAction(BROADCAST_RETURN_TO_MAP_FRAGMENT);
        // Receives local broadcasts only; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

        // Stops are loaded once per creation, while notes reload on every resume.
        getDisplayStopsApi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume, so a note made on one of the note screens shows on return.
        getNotesListApi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful camera result is used, so a cancelled camera leaves the grid
        // unchanged.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            String filePath = keepCameraPicture(getApplicationContext(), cameraFile);
            // An empty path means no picture was kept, so the grid never gets an empty entry.
            if (!filePath.equals("")) {
                currentImagesArray.put(filePath);
                imageGridAdapter.notifyList(currentImagesArray);
            }
        }
    }

    @Override
    public void onBackPressed() {
        activityAddNoteCancelTV.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * The type is remembered for Done and for the request body. The picture grid shows only for
     * damage and the signing area only for unable-to-handle; calling this again with another type
     * switches both and keeps the typed text.
     */
    private void showCompose(String type) {
        currentType = type;
        activityAddNoteComposeLL.setVisibility(View.VISIBLE);
        activityAddNoteDoneCV.setVisibility(View.VISIBLE);
        activityAddNoteImagesRV.setVisibility(type.equals("damage") ? View.VISIBLE : View.GONE);
        activityAddNoteSignLL.setVisibility(type.equals("unable_to_handle") ? View.VISIBLE : View.GONE);
    }

    /**
     * The orders of the chosen stops, which is what the note screens send as "orders".
     */
    private JSONArray getSelectedOrders() {
        // Walks the stops in server order and keeps the order_id of each stop whose display_stop
        // id is chosen. For example, stops A (order 1) and B (order 2) with [B] chosen give [2].
        // The result is empty if nothing is chosen or the stops are not loaded yet.
        JSONArray ordersArray = new JSONArray();
        for (int i = 0; i < currentStopsArray.length(); i++) {
            JSONObject stopObject = currentStopsArray.optJSONObject(i);
            if (stopObject != null && selectedStopIds.contains(stopObject.optJSONObject("display_stop").optString("stop_id"))) {
                ordersArray.put(stopObject.opt("order_id"));
            }
        }
        return ordersArray;
    }

    /**
     * The GPS coordinates are sent as strings. The same object is the body of addDocumentApi and
     * the data passed to the driver screen.
     */
    private JSONObject getNoteObject() {
        JSONObject bodyJsonObject = new JSONObject();
        try {
            bodyJsonObject.put("comment", activityAddNoteCommentET.getText().toString());
            bodyJsonObject.put("orders", getSelectedOrders());
            bodyJsonObject.put("type", currentType);
            bodyJsonObject.put("latitude", String.valueOf(myGPS.getLatitude()));
            bodyJsonObject.put("longitude", String.valueOf(myGPS.getLongitude()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bodyJsonObject;
    }

    private void getNotesListApi() {
        // POSTs the stop ids as JSON. A JSON array of notes in the response replaces the whole
        // list.
        final String url = "https://app.tms-backend.example/api/v2/mobile-app/documentations/list";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty response leaves the list as it was, and a parse failure is only logged.
                if (response != null && !response.equals("")) {
                    try {
                        noteListAdapter.notifyList(new JSONArray(decodeUTFString(response)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                parseVolleyErrorAlert(error, url, currentStopIdsArray.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                return currentStopIdsArray.toString().getBytes();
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

    private void getDisplayStopsApi() {
        // The dialog stays up until either the response or the error handler dismisses it.
        progressDialog.show();
        final String url = "https://app.tms-backend.example/api/v2/mobile-app/stops/display-stops";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        currentStopsArray = new JSONArray(decodeUTFString(response));
                        // Every stop of the order detail is chosen at first.
                        selectedStopIds = new ArrayList<>();
                        for (int i = 0; i < currentStopsArray.length(); i++) {
                            selectedStopIds.add(currentStopsArray.getJSONObject(i).getJSONObject("display_stop").getString("stop_id"));
                        }
                        chooseLocationListAdapter.notifyList(currentStopsArray);
                        chooseLocationListAdapter.notifySelectedList(selectedStopIds);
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
                parseVolleyErrorAlert(error, url, currentStopIdsArray.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                return currentStopIdsArray.toString().getBytes();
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
     * Sends a damage or comment note; a damage note's pictures then go to its images.
     */
    private void addDocumentApi() {
        progressDialog.show();
        // Built once before sending, so the error alert reports the same body that was sent.
        final JSONObject bodyJsonObject = getNoteObject();
        final String url = "https://app.tms-backend.example/api/v2/mobile-app/documentations";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        // The returned ids are joined with commas into the image path. For
                        // example, ids [{documentation_id: 7}, {documentation_id: 9}] give "7,9".
                        JSONArray idsArray = new JSONObject(decodeUTFString(response)).getJSONArray("ids");
                        StringBuilder documentIdsString = new StringBuilder();
                        for (int i = 0; i < idsArray.length(); i++) {
                            if (i > 0) {
                                documentIdsString.append(",");
                            }
                            documentIdsString.append(idsArray.getJSONObject(i).getString("documentation_id"));
                        }

                        // Only a damage note that has pictures uploads them; a comment, or a
                        // damage note without pictures, closes the screen here.
                        if (currentType.equals("damage") && currentImagesArray.length() > 0) {
                            multiPartFileUpload("https://app.tms-backend.example/api/v2/mobile-app/documentations/<DOCUMENT_ID>/images"
                                    .replace("<DOCUMENT_ID>", documentIdsString));
                        } else {
                            finish();
                        }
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
                parseVolleyErrorAlert(error, url, bodyJsonObject.toString());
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

    private void multiPartFileUpload(final String url) {
        // Only the Authorization header is set, since the multipart request carries its own
        // content type.
        progressDialog.show();
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", userDataSource.getAccessToken());

        MultipartRequest multipartRequest = new MultipartRequest(url, headers, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                progressDialog.dismiss();
                // After the upload, each local picture is deleted, then the image folder, and then
                // the screen closes.
                for (int i = 0; i < currentImagesArray.length(); i++) {
                    new File(currentImagesArray.optString(i)).delete();
                }
                dropImageFolder(getApplicationContext());
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // The note itself is made, so the screen closes as the other note screens do.
                finish();
            }
        });

        for (int i = 0; i < currentImagesArray.length(); i++) {
            // Each picture is read into memory as a part named "image". File names count up from
            // the index, as image0, image1 and so on, each followed by EXT_IMAGE.
            multipartRequest.addPart(new MultipartRequest.FilePart("image", "image/jpeg", "image" + i + EXT_IMAGE, fileToBytes(new File(currentImagesArray.optString(i)))));
        }
        getRequestQueue(getApplicationContext()).add(multipartRequest);
    }
}
