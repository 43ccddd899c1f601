/*
 * Lists documents passed in as a JSON array string and downloads a tapped one into the public
 * Downloads folder through the system DownloadManager. onCreate parses the "data" extra, gives the
 * array to DocumentListAdapter, and sets the adapter's onSelect callback, which receives one
 * document object with "name", "extension" and "download_url". The back layout and the system back
 * button both close the screen through the same listener.
 */
package com.fendatro;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.adapters.DocumentListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentActivity extends BaseActivity implements WebConstants {

    /**Views*/
    LinearLayout activityDocumentBackLL;
    RecyclerView activityDocumentRV;
    RelativeLayout activityDocumentEmptyRL;

    /**Variables*/
    JSONArray currentDocumentArray = new JSONArray();
    UserDataSource userDataSource;
    DocumentListAdapter documentListAdapter;

    /**Helping Variables*/
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);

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
        /**Views initializing*/
        activityDocumentRV = findViewById(R.id.activityDocumentRV);
        activityDocumentBackLL = findViewById(R.id.activityDocumentBackLL);
        activityDocumentEmptyRL = findViewById(R.id.activityDocumentEmptyRL);

        /**Get bundle data*/
        try {
            // If the "data" string is not a valid JSON array, the catch skips all of the adapter
            // setup, so the RecyclerView gets no adapter and shows nothing.
            currentDocumentArray = new JSONArray(getIntent().getExtras().getString("data"));
            /**Recycler view*/
            documentListAdapter = new DocumentListAdapter(getApplicationContext(), currentDocumentArray);
            activityDocumentRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            activityDocumentRV.setAdapter(documentListAdapter);
            documentListAdapter.setOnClickListener(new DocumentListAdapter.OnClickListener() {
                @Override
                public void onSelect(JSONObject data) {
                    try {
                        String fileName = data.getString("name").replace(" ", "").trim();
                        new File(getFilesDir(), "/Documents/" + fileName + "." + data.getString("extension"));
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri uri = Uri.parse(data.getString("download_url"));
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // Wi-Fi and mobile data are allowed but not roaming. The notification
                        // stays after completion. The destination uses the raw name plus
                        // extension, so name "Delivery Note" with extension "pdf" saves as
                        // Downloads/Delivery Note.pdf. A missing key throws before enqueue, so
                        // nothing is queued.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false)
                                .setTitle(data.getString("name"))
                                .setMimeType("*/*")
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, File.separator + data.getString("name") + "." + data.getString("extension"));
                        // The returned download id is not kept, so this screen does not track
                        // progress; the system service carries on after the activity closes.
                        downloadManager.enqueue(request);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }





        /**Button listeners*/
        activityDocumentBackLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Delegates to the back layout's listener so both exits share one finish() path.
        activityDocumentBackLL.performClick();
    }
}
