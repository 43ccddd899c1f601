/*
 * Shows one note, passed in as JSON through the "data" intent extra, and lets the user close it or
 * archive it. onCreate parses that JSON once into currentNoteObject. It fills the title, comment,
 * author, location and formatted creation time, and, from the first entry of the note's "ids"
 * array, the first signature and a horizontal strip of images. Tapping an image opens
 * ImageFullScreenActivity on that image's download URL. The archive button is shown only when
 * "can_delete" is true; its handler reads currentNoteObject again to build the id list for
 * archiveDocumentApi, which sends a DELETE and closes the screen on success.
 */
package com.fendatro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.fendatro.adapters.ImageUrlListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteDetailsActivity extends BaseActivity implements WebConstants {

    TextView activityNoteDetailsTitleTV,activityNoteDetailsCancelTV,activityNoteDetailsArchiveTV,activityNoteDetailsAddedAtTV,activityNoteDetailsAddedByTV,activityNoteDetailsAddedDateTV,activityNoteDetailsApprovedByTV,activityNoteDetailsDescriptionTV;
    RecyclerView activityNoteDetailsImagesRV;
    CardView activityNoteDetailsCancelCV,activityNoteDetailsArchiveCV;
    AppCompatImageView activityNoteDetailsSignatureIV;

    /**
     * Starts as an empty object rather than null, so the archive handler run after a failed parse
     * meets a caught JSONException instead of a NullPointerException.
     */
    JSONObject currentNoteObject = new JSONObject();
    UserDataSource userDataSource;
    ProgressDialog progressDialog;
    ImageUrlListAdapter imageUrlListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_details);

        /** To set status and navigation bar colors */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            // On API 23 and up the status bar icons turn dark to contrast with the solid bar
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // setSystemUiVisibility replaces the earlier flags rather than adding to them, so
                // on API 26 and up the light status flag must be passed again together with the
                // light navigation flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }

        // classes object
        progressDialog = new ProgressDialog(this);
        // Shared store that supplies the access token placed in the Authorization header of the
        // archive request.
        userDataSource = UserDataSource.sharedInstance(this);

        // find ids
        activityNoteDetailsTitleTV = findViewById(R.id.activityNoteDetailsTitleTV);
        activityNoteDetailsCancelTV = findViewById(R.id.activityNoteDetailsCancelTV);
        activityNoteDetailsArchiveTV = findViewById(R.id.activityNoteDetailsArchiveTV);
        activityNoteDetailsAddedAtTV = findViewById(R.id.activityNoteDetailsAddedAtTV);
        activityNoteDetailsAddedByTV = findViewById(R.id.activityNoteDetailsAddedByTV);
        activityNoteDetailsAddedDateTV = findViewById(R.id.activityNoteDetailsAddedDateTV);
        activityNoteDetailsApprovedByTV = findViewById(R.id.activityNoteDetailsApprovedByTV);
        activityNoteDetailsDescriptionTV = findViewById(R.id.activityNoteDetailsDescriptionTV);
        activityNoteDetailsImagesRV = findViewById(R.id.activityNoteDetailsImagesRV);
        activityNoteDetailsCancelCV = findViewById(R.id.activityNoteDetailsCancelCV);
        activityNoteDetailsArchiveCV = findViewById(R.id.activityNoteDetailsArchiveCV);
        activityNoteDetailsSignatureIV = findViewById(R.id.activityNoteDetailsSignatureIV);

        // action on activity
        try {
            currentNoteObject = new JSONObject(getIntent().getExtras().getString("data"));
            // The title is "View " followed by the note's type, so a type of "Damage" gives "View
            // Damage".
            activityNoteDetailsTitleTV.setText("View "+currentNoteObject.getString("type"));
            activityNoteDetailsDescriptionTV.setText(currentNoteObject.getString("comment"));
            JSONObject object = currentNoteObject.getJSONObject("created_by_contact");
            String addedByTxt = object.getString("first_name");
            // The last name is appended after one space only when the key exists and is not JSON
            // null; otherwise the first name stands alone.
            if(!object.isNull("last_name"))
                addedByTxt = addedByTxt + " " + object.getString("last_name");
            // Only the first entry of "ids" supplies the signature and images shown here, while
            // the archive handler below uses every entry.
            if(!currentNoteObject.isNull("ids") && currentNoteObject.getJSONArray("ids").length()>0){
                JSONObject idsObject = currentNoteObject.getJSONArray("ids").getJSONObject(0);
                if(!idsObject.isNull("signatures") && idsObject.getJSONArray("signatures").length()>0) {
                    JSONObject signatureObject = idsObject.getJSONArray("signatures").getJSONObject(0);
                    // The approved-by label is set only when a signature exists; without one it
                    // keeps its layout text and no image is loaded. Picasso fetches the signature
                    // image asynchronously into the view.
                    activityNoteDetailsApprovedByTV.setText(signatureObject.getString("signee_name"));
                    Picasso.get().load(signatureObject.getJSONObject("signature").getString("download_url"))
                            .into(activityNoteDetailsSignatureIV);
                }
                if(!idsObject.isNull("images") && idsObject.getJSONArray("images").length()>0) {
                    final JSONArray imagesArray = idsObject.getJSONArray("images");
                    imageUrlListAdapter = new ImageUrlListAdapter(imagesArray);
                    // Images scroll sideways in one row.
                    activityNoteDetailsImagesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
                    activityNoteDetailsImagesRV.setAdapter(imageUrlListAdapter);
                    imageUrlListAdapter.setOnClickListener(new ImageUrlListAdapter.OnClickListener() {
                        @Override
                        public void onSelect(int position) {
                            try {
                                Intent intent = new Intent(getApplicationContext(),ImageFullScreenActivity.class);
                                intent.putExtra("isUrl",true);
                                intent.putExtra("position",position);
                                // The position indexes the same imagesArray the adapter was built
                                // from, so the URL sent matches the tapped thumbnail.
                                intent.putExtra("image",imagesArray.getJSONObject(position).getString("download_url"));
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }
            activityNoteDetailsAddedByTV.setText(addedByTxt);
            activityNoteDetailsAddedAtTV.setText(currentNoteObject.getString("location_name"));
            activityNoteDetailsAddedDateTV.setText(getDate(currentNoteObject.getString("created_at")));
            // Both the archive text and its card follow this flag; a missing or non-boolean
            // "can_delete" throws, and both then keep their layout visibility.
            if(currentNoteObject.getBoolean("can_delete")){
                activityNoteDetailsArchiveTV.setVisibility(View.VISIBLE);
                activityNoteDetailsArchiveCV.setVisibility(View.VISIBLE);
            }else{
                activityNoteDetailsArchiveTV.setVisibility(View.GONE);
                activityNoteDetailsArchiveCV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activityNoteDetailsCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The card forwards to the text view's performClick, so both share the one close handler;
        // the archive card below does the same.
        activityNoteDetailsCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityNoteDetailsCancelTV.performClick();
            }
        });
        activityNoteDetailsArchiveTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Builds a comma-joined list of documentation ids, for example ids 12 and 15
                    // give "12,15". A single id is used as is. An empty "ids" array gives an empty
                    // string, and then no request is sent, as it would target the collection URL.
                    StringBuilder documentIdsString = new StringBuilder();
                    JSONArray idsArray = currentNoteObject.getJSONArray("ids");
                    for (int i=0;i<idsArray.length();i++){
                        if(idsArray.length()==1)
                            documentIdsString = new StringBuilder(idsArray.getJSONObject(i).getString("documentation_id"));
                        else {
                            if(documentIdsString.length()>0)
                                documentIdsString.append(",");
                            documentIdsString.append(idsArray.getJSONObject(i).getString("documentation_id"));
                        }
                    }
                    if (documentIdsString.length() > 0) archiveDocumentApi(documentIdsString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        activityNoteDetailsArchiveCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityNoteDetailsArchiveTV.performClick();
            }
        });
    }

    //-------------------------------------------------------- Network APIs -----------------------------------------------------------------
    /** API : To Archive Document */
    private void archiveDocumentApi(final StringBuilder documentIdsString) {
        // The progress dialog is dismissed in both callbacks, so it never stays up after the
        // request ends.
        progressDialog.show();
        // The joined ids are appended to the documentations path, so ids 12 and 15 address
        // "documentations/12,15" in one DELETE with no body. On success the screen closes.
        final StringRequest stringRequest = new StringRequest(Request.Method.DELETE,"https://app.fleetportal.example/api/v2/mobile-app/documentations/"+documentIdsString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // The error helper receives the same URL and "{}" as the body text, since this
                // request sends none.
                parseVolleyErrorAlert(error,"https://app.fleetportal.example/api/v2/mobile-app/documentations/"+documentIdsString,new JSONObject().toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // getHeaders runs when Volley sends the request, so the token is read at send
                // time, not when the button is pressed.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    //---------------------------------------------------- Custom Methods --------------------------------------------------------------------
    /** Change date format to proper format */
    public String getDate(String dateString){
        // The ISO-style "T" separator and trailing "Z" are removed, so the string must then match
        // DATE_TIME_FORMAT. It is parsed as GMT and reformatted in the device's default zone and
        // locale. For example, 10:15 GMT shows as "11:15" followed by day, abbreviated month and
        // year on a GMT+1 device.
        dateString = dateString.replace("T"," ");
        dateString = dateString.replace("Z","");
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT,Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm dd. MMM yyyy", Locale.getDefault());
            return sdf2.format(Objects.requireNonNull(sdf.parse(dateString)));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Any parse failure, including a string that does not match DATE_TIME_FORMAT, yields "-"
        // instead of a date.
        return "-";
    }

}
