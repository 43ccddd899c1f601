/*
 * Lets the user review a stop location's pictures and add new ones before uploading them.
 * currentImagesArray holds both kinds side by side: the entries read from the "data" extra and,
 * appended after them, the String file paths of camera pictures kept in onActivityResult. The grid
 * adapter, the full-screen view's delete broadcast and the Done button all work on this one array,
 * and Done sends only its String entries in a single multipart request. After a successful upload
 * the local files and their folder are removed and the screen closes; on failure it stays open
 * with the array unchanged, so Done can be pressed again.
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
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fendatro.adapters.ImageGridAdapter;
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

import uk.me.hardill.volley.multipart.MultipartRequest;

/**
 * The stop location's pictures: the uploaded ones from "data" and new camera pictures, kept as
 * file paths until Done uploads them.
 */
public class LocationPicturesActivity extends BaseActivity implements WebConstants {

    /**
     * Request code that onActivityResult matches to know the result comes from the camera started
     * in choosePicture.
     */
    static final int REQUEST_CAMERA = 1;

    TextView activityLocationPicturesDoneTV, activityLocationPicturesCancelTV, activityLocationPicturesTitleTV;
    CardView activityLocationPicturesDoneCV, activityLocationPicturesCancelCV;
    RecyclerView activityLocationPicturesRV;

    ImageGridAdapter imageGridAdapter;
    /**
     * Starts empty, so "data" that cannot be parsed leaves an empty grid rather than a null array.
     */
    JSONArray currentImagesArray = new JSONArray();
    /**
     * Target file of the running camera request; set when the camera starts and read back in
     * onActivityResult.
     */
    File cameraFile;
    BroadcastReceiver broadcastReceiver;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_pictures);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // setSystemUiVisibility replaces all flags, so the Android O call repeats the
                // light status bar flag alongside the light navigation bar flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);
        activityLocationPicturesDoneTV = findViewById(R.id.activityLocationPicturesDoneTV);
        activityLocationPicturesCancelTV = findViewById(R.id.activityLocationPicturesCancelTV);
        activityLocationPicturesTitleTV = findViewById(R.id.activityLocationPicturesTitleTV);
        activityLocationPicturesDoneCV = findViewById(R.id.activityLocationPicturesDoneCV);
        activityLocationPicturesCancelCV = findViewById(R.id.activityLocationPicturesCancelCV);
        activityLocationPicturesRV = findViewById(R.id.activityLocationPicturesRV);

        try {
            currentImagesArray = new JSONArray(getIntent().getExtras().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the title depends on this flag; the grid and buttons behave the same in both cases.
        if (getIntent().getExtras().getBoolean("isEditable")) {
            activityLocationPicturesTitleTV.setText(getResources().getString(R.string.edit_pictures));
        } else {
            activityLocationPicturesTitleTV.setText(getResources().getString(R.string.add_pictures));
        }

        // Each cell gets a third of the screen width to match the three grid columns, e.g. a
        // 1080-pixel-wide screen gives 360-pixel cells.
        imageGridAdapter = new ImageGridAdapter(currentImagesArray, getResources().getDisplayMetrics().widthPixels / 3);
        activityLocationPicturesRV.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        activityLocationPicturesRV.setAdapter(imageGridAdapter);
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
                // The returned file is kept so onActivityResult can hand it to keepCameraPicture
                // once the camera returns.
                cameraFile = startCamera(LocationPicturesActivity.this, REQUEST_CAMERA);
            }
        });

        activityLocationPicturesCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        activityLocationPicturesCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card and its label share one handler, so Cancel behaves the same wherever it
                // is tapped.
                activityLocationPicturesCancelTV.performClick();
            }
        });

        activityLocationPicturesDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the new pictures (file paths) are uploaded; the uploaded ones are objects.
                List<String> newImages = new ArrayList<>();
                for (int i = 0; i < currentImagesArray.length(); i++) {
                    if (currentImagesArray.opt(i) instanceof String) {
                        newImages.add(currentImagesArray.optString(i));
                    }
                }
                // With no new pictures there is nothing to send, so Done just closes the screen.
                if (newImages.size() > 0) {
                    multiPartFileUpload(newImages);
                } else {
                    finish();
                }
            }
        });

        activityLocationPicturesDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards to the label so both run the same upload check.
                activityLocationPicturesDoneTV.performClick();
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sent by the full screen view for a new picture; its position counts the add tile.
                currentImagesArray.remove(intent.getExtras().getInt("position") - 1);
                new File(intent.getExtras().getString("image")).delete();
                imageGridAdapter.notifyList(currentImagesArray);
            }
        };

        // Registered in onCreate and unregistered in onDestroy, so deletions are heard for as long
        // as this screen exists, including while the full-screen view is on top of it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_DELETE_IMAGE_POSITION));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed camera run leaves the grid unchanged.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            String filePath = keepCameraPicture(getApplicationContext(), cameraFile);
            // keepCameraPicture gives an empty path when no picture was kept, and then nothing is
            // added.
            if (!filePath.equals("")) {
                // New pictures go at the end as plain path strings, which is how Done tells them
                // apart from the entries read from "data".
                currentImagesArray.put(filePath);
                imageGridAdapter.notifyList(currentImagesArray);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts as Cancel: the screen closes without uploading.
        activityLocationPicturesCancelTV.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Sends every new picture in one multipart request to the stop's images endpoint, authorised
     * with the stored access token; the progress dialog covers the screen until Volley answers.
     */
    private void multiPartFileUpload(final List<String> newImages) {
        progressDialog.show();

        final String url = "https://app.fleetapi.example/api/v2/mobile-app/stops/<STOP_ID>/location/images"
                .replace(REPLACE_STOP_ID, getIntent().getExtras().getString("stop_id"));

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", userDataSource.getAccessToken());

        MultipartRequest multipartRequest = new MultipartRequest(url, headers, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                progressDialog.dismiss();
                // The folder is removed only once empty, so the uploaded files go first.
                for (String filePath : newImages) {
                    new File(filePath).delete();
                }
                dropImageFolder(getApplicationContext());
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // The screen stays open and the array is untouched, so Done can retry the same
                // pictures; the path list is passed to the alert along with the address.
                parseVolleyErrorAlert(error, url, newImages.toString());
            }
        });

        for (int i = 0; i < newImages.size(); i++) {
            // Each file is read fully into memory and sent as a part named "image" with a numbered
            // JPEG file name, e.g. two pictures give image0 and image1, each followed by
            // EXT_IMAGE.
            multipartRequest.addPart(new MultipartRequest.FilePart("image", "image/jpeg", "image" + i + EXT_IMAGE, fileToBytes(new File(newImages.get(i)))));
        }

        // Added to the app-wide queue, whose callbacks Volley delivers on the main thread, so the
        // dialog and finish calls above run there.
        getRequestQueue(getApplicationContext()).add(multipartRequest);
    }
}
