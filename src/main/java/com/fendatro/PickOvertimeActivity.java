/*
 * Shows the user's stored overtime options as a vertical single-choice list and returns the chosen
 * option to any in-app listener through a local broadcast. The selection starts as the stored
 * preference object from UserDataSource. Each tap from the adapter replaces it and tells the
 * adapter the tapped id, so the checked row moves. Done broadcasts the current selection as a JSON
 * string under "data" and closes the screen. Cancel and Back only close it, and each card wrapper
 * forwards to its text view's handler.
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

import com.fendatro.adapters.OverTimeCheckListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import org.json.JSONException;
import org.json.JSONObject;

public class PickOvertimeActivity extends BaseActivity implements WebConstants {

    RecyclerView activityPickOvertimeRV;
    TextView activityPickOvertimeDoneTV, activityPickOvertimeCancelTV;
    CardView activityPickOvertimeDoneCV, activityPickOvertimeCancelCV;
    OverTimeCheckListAdapter overTimeCheckListAdapter;
    UserDataSource userDataSource;
    /**
     * Holds what Done sends. The empty object is replaced in onCreate by the stored preference, so
     * pressing Done without tapping a row returns the stored preference unchanged.
     */
    JSONObject selectedObject = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_overtime);

        //====change status bar color=========//
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //status bar color change
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            //navigation bar color change
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            //change status bar icon color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                //change status bar and navigation bar icon color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and up this second call replaces the flags set just above, so the
                    // light status bar flag has to be passed again alongside the light navigation
                    // bar flag.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    );
                }
            }
        }
        userDataSource = UserDataSource.sharedInstance(PickOvertimeActivity.this);

        activityPickOvertimeRV = findViewById(R.id.activityPickOvertimeRV);
        activityPickOvertimeDoneTV = findViewById(R.id.activityPickOvertimeDoneTV);
        activityPickOvertimeCancelTV = findViewById(R.id.activityPickOvertimeCancelTV);
        activityPickOvertimeDoneCV = findViewById(R.id.activityPickOvertimeDoneCV);
        activityPickOvertimeCancelCV = findViewById(R.id.activityPickOvertimeCancelCV);

        // The selection is seeded before any tap so Done always has a value to send, and the
        // adapter receives the stored id so it can mark the initially checked row.
        selectedObject = userDataSource.getUserOvertimePrefObject();
        overTimeCheckListAdapter = new OverTimeCheckListAdapter(userDataSource.getUserOvertimePrefList(),
                userDataSource.getUserOvertimePrefId());
        activityPickOvertimeRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityPickOvertimeRV.setAdapter(overTimeCheckListAdapter);
        overTimeCheckListAdapter.setOnSelectListener(new OverTimeCheckListAdapter.OnSelectListener() {
            @Override
            public void onSelect(JSONObject object) {
                try {
                    selectedObject = object;
                    // selectedObject is assigned before getString, so if the tapped object has no
                    // "id" the selection still changes but the caught exception leaves the list's
                    // checked row where it was.
                    overTimeCheckListAdapter.notifyList(object.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        activityPickOvertimeDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver for BROADCAST_OVERTIME_RETURNED gets the selection as text and has
                // to parse it back into a JSONObject; LocalBroadcastManager delivers it only
                // inside this app's process.
                Intent i = new Intent(BROADCAST_OVERTIME_RETURNED);
                i.putExtra("data", selectedObject.toString());
                LocalBroadcastManager.getInstance(PickOvertimeActivity.this).sendBroadcast(i);
                finish();
            }
        });

        activityPickOvertimeCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        activityPickOvertimeDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card forwards to the text view so both share one Done path and a change to
                // the text view's handler covers both.
                activityPickOvertimeDoneTV.performClick();
            }
        });

        activityPickOvertimeCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityPickOvertimeCancelTV.performClick();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel: the screen closes and nothing is broadcast.
        finish();
    }

}
