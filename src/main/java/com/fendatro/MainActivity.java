/*
 * Runs a four-page pager switched by four tab cards, and turns a local "order completed" broadcast
 * into a confirmation dialog with a cancellable countdown before the stop status is posted to the
 * backend. The tabs are repainted from four stored colour resource IDs each time the page changes,
 * and a single receiver handles colour changes, online state and completions. The countdown state
 * (handler, runnable, revertProgress) is shared by the dialog, onResume and onDestroy. When the
 * countdown ends it calls updateStopStatusApi. A 401 reply from that call goes through
 * refreshTokenApi, which repeats the post with the same arguments. While offline, only the profile
 * page can be reached.
 */
package com.fendatro;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mapbox.mapboxsdk.Mapbox;
import com.fendatro.adapters.MainViewPagerAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.CViewPager;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;
import com.fendatro.services.UpdateSignatureService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebConstants so the broadcast action names and DATE_TIME_FORMAT can be used
 * unqualified.
 */
public class MainActivity extends BaseActivity implements WebConstants {

    /**
     * These two drive the revert countdown and are both non-null only while a countdown exists.
     * The finishing tick, the Revert button and a newly opened dialog set them back to null, which
     * is what onResume and the Revert button test.
     */
    Handler handler;
    Runnable runnable;
    /**
     * The countdown goes from 0 to 100 ticks, and the tick that finds 100 sends the stop status.
     * Next stop sets it straight to 100 to end the wait early.
     */
    int revertProgress = 0;

    /**
     * Index of the shown page, 0 to 3, matching the map, order, completed-order and profile tab
     * cards. Tab clicks and onPageSelected set it; setScreenColor and the colour broadcast read
     * it.
     */
    int currentSelectedPage = 0;

    RelativeLayout activityMainBGRL;
    CViewPager activityMainCViewPager;

    CardView activityMainMapCV;
    CardView activityMainOrderCV;
    CardView activityMainProfileCV;
    CardView activityMainCompletedOrderCV;

    AppCompatImageView activityMainMapIV;
    AppCompatImageView activityMainOrderIV;
    AppCompatImageView activityMainProfileIV;
    AppCompatImageView activityMainCompletedOrderIV;

    BroadcastReceiver broadcastReceiver;
    /**
     * Public static flag. A shown completion dialog clears it, and it goes back to true only on
     * Revert or on a successful status post, not on Next stop.
     */
    public static boolean isCompleteOrderDialogClosed = true;

    UserDataSource userDataSource;

    /**
     * Raised elevation given to the selected tab; unselected tabs get 0.
     */
    float cardElevation = 0;

    ProgressDialog progressDialog;

    /**
     * These are colour resource IDs, not ARGB values. They are resolved through
     * getResources().getColor on every repaint.
     */
    int mainBG;
    int mainAccent;
    int mainSelection;
    int mainIconColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mapbox is initialised before the layout, and the pages it holds, are inflated.
        Mapbox.getInstance(getApplicationContext(), getResources().getString(R.string.map_box_key));
        setContentView(R.layout.activity_main);

        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        activityMainCViewPager = findViewById(R.id.activityMainCViewPager);
        activityMainBGRL = findViewById(R.id.activityMainBGRL);

        activityMainMapCV = findViewById(R.id.activityMainMapCV);
        activityMainOrderCV = findViewById(R.id.activityMainOrderCV);
        activityMainProfileCV = findViewById(R.id.activityMainProfileCV);
        activityMainCompletedOrderCV = findViewById(R.id.activityMainCompletedOrderCV);

        activityMainMapIV = findViewById(R.id.activityMainMapIV);
        activityMainOrderIV = findViewById(R.id.activityMainOrderIV);
        activityMainProfileIV = findViewById(R.id.activityMainProfileIV);
        activityMainCompletedOrderIV = findViewById(R.id.activityMainCompletedOrderIV);

        // Read from the map card's layout value before setScreenColor or onPageSelected set any
        // card to 0.
        cardElevation = activityMainMapCV.getCardElevation();

        // Default palette. makeStatusLight restores these same four IDs on every page change.
        setScreenColor(R.color.solid4, R.color.solid, R.color.buttonBG, R.color.solid5);

        MainViewPagerAdapter mainViewPagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager());
        activityMainCViewPager.setAdapter(mainViewPagerAdapter);

        activityMainCViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stored before the repaint so that setScreenColor, reached through
                // makeStatusLight, sees the new page. For page 0 it already paints the tabs; for
                // other pages it leaves them alone.
                currentSelectedPage = position;
                // Every case does the same thing for one tab. The chosen card gets the accent
                // icon, the saved elevation and the selection background; the other three get the
                // icon colour, zero elevation and the screen background. Page 0 gets a dark status
                // bar and the others a light one.
                switch (currentSelectedPage) {
                    case 0:
                        makeStatusLight(false);
                        activityMainMapIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainAccent), PorterDuff.Mode.SRC_IN);
                        activityMainOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainCompletedOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainProfileIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainMapCV.setCardElevation(cardElevation);
                        activityMainOrderCV.setCardElevation(0);
                        activityMainCompletedOrderCV.setCardElevation(0);
                        activityMainProfileCV.setCardElevation(0);
                        activityMainMapCV.setCardBackgroundColor(getResources().getColor(mainSelection));
                        activityMainOrderCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        activityMainCompletedOrderCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        activityMainProfileCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        break;
                    case 1:
                        makeStatusLight(true);
                        activityMainMapIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainAccent), PorterDuff.Mode.SRC_IN);
                        activityMainCompletedOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainProfileIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainMapCV.setCardElevation(0);
                        activityMainOrderCV.setCardElevation(cardElevation);
                        activityMainCompletedOrderCV.setCardElevation(0);
                        activityMainProfileCV.setCardElevation(0);
                        activityMainMapCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        activityMainOrderCV.setCardBackgroundColor(getResources().getColor(mainSelection));
                        activityMainCompletedOrderCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        activityMainProfileCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        break;
                    case 2:
                        makeStatusLight(true);
                        activityMainMapIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainCompletedOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainAccent), PorterDuff.Mode.SRC_IN);
                        activityMainProfileIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainMapCV.setCardElevation(0);
                        activityMainOrderCV.setCardElevation(0);
                        activityMainCompletedOrderCV.setCardElevation(cardElevation);
                        activityMainProfileCV.setCardElevation(0);
                        activityMainMapCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        activityMainOrderCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        activityMainCompletedOrderCV.setCardBackgroundColor(getResources().getColor(mainSelection));
                        activityMainProfileCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        break;
                    case 3:
                        makeStatusLight(true);
                        activityMainMapIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainCompletedOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
                        activityMainProfileIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainAccent), PorterDuff.Mode.SRC_IN);
                        activityMainMapCV.setCardElevation(0);
                        activityMainOrderCV.setCardElevation(0);
                        activityMainCompletedOrderCV.setCardElevation(0);
                        activityMainProfileCV.setCardElevation(cardElevation);
                        activityMainMapCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        activityMainOrderCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        activityMainCompletedOrderCV.setCardBackgroundColor(getResources().getColor(mainBG));
                        activityMainProfileCV.setCardBackgroundColor(getResources().getColor(mainSelection));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Offline, the first three tabs are dimmed and disabled, swiping is turned off and the
        // pager is forced to page 3, so only the profile page is reachable. Online, everything is
        // enabled and page 0 is shown. The same block runs again on BROADCAST_USER_ONLINE.
        if (userDataSource.isUserOnline()) {
            // enable everything
            activityMainMapIV.setAlpha(1.0F);
            activityMainOrderIV.setAlpha(1.0F);
            activityMainCompletedOrderIV.setAlpha(1.0F);
            activityMainMapCV.setEnabled(true);
            activityMainOrderCV.setEnabled(true);
            activityMainCompletedOrderCV.setEnabled(true);
            activityMainCViewPager.setPagingEnabled(true);
            // The page-0 tab look at start comes from the setScreenColor call above, which paints
            // the tabs while currentSelectedPage is 0.
            activityMainCViewPager.setCurrentItem(0, false);
        } else {
            // disable everything
            activityMainMapIV.setAlpha(0.5F);
            activityMainOrderIV.setAlpha(0.5F);
            activityMainCompletedOrderIV.setAlpha(0.5F);
            activityMainMapCV.setEnabled(false);
            activityMainOrderCV.setEnabled(false);
            activityMainCompletedOrderCV.setEnabled(false);
            activityMainCViewPager.setPagingEnabled(false);
            // Jumping to a different page fires onPageSelected, which records page 3 and paints
            // the profile tab as selected.
            activityMainCViewPager.setCurrentItem(3, false);
        }

        activityMainMapCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard skips a jump to the page already shown. The jump itself fires
                // onPageSelected, which repaints the tabs. Disabled cards take no taps, so offline
                // only the profile card responds to the user.
                if (currentSelectedPage != 0) {
                    currentSelectedPage = 0;
                    activityMainCViewPager.setCurrentItem(currentSelectedPage, false);
                }
            }
        });

        activityMainOrderCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSelectedPage != 1) {
                    currentSelectedPage = 1;
                    activityMainCViewPager.setCurrentItem(currentSelectedPage, false);
                }
            }
        });

        activityMainCompletedOrderCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSelectedPage != 2) {
                    currentSelectedPage = 2;
                    activityMainCViewPager.setCurrentItem(currentSelectedPage, false);
                }
            }
        });

        activityMainProfileCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSelectedPage != 3) {
                    currentSelectedPage = 3;
                    activityMainCViewPager.setCurrentItem(currentSelectedPage, false);
                }
            }
        });

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver serves the three actions registered below. The action is
                // null-checked because switching on a null String throws.
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case BROADCAST_MAIN_COLOR_CHANGE:
                            // Colour changes apply only while page 0 is shown. The extras must be
                            // colour resource IDs, since setScreenColor resolves them through
                            // getResources().
                            if (currentSelectedPage == 0) {
                                Bundle mainColorBundle = intent.getExtras();
                                if (mainColorBundle != null) {
                                    setScreenColor(mainColorBundle.getInt("mainBG"), mainColorBundle.getInt("mainAccent"),
                                            mainColorBundle.getInt("mainSelection"), mainColorBundle.getInt("mainIconColor"));
                                }
                            }
                            break;
                        case BROADCAST_USER_ONLINE:
                            if (userDataSource.isUserOnline()) {
                                activityMainMapIV.setAlpha(1.0F);
                                activityMainOrderIV.setAlpha(1.0F);
                                activityMainCompletedOrderIV.setAlpha(1.0F);
                                activityMainMapCV.setEnabled(true);
                                activityMainOrderCV.setEnabled(true);
                                activityMainCompletedOrderCV.setEnabled(true);
                                activityMainCViewPager.setPagingEnabled(true);
                                activityMainCViewPager.setCurrentItem(0, false);
                            } else {
                                activityMainMapIV.setAlpha(0.5F);
                                activityMainOrderIV.setAlpha(0.5F);
                                activityMainCompletedOrderIV.setAlpha(0.5F);
                                activityMainMapCV.setEnabled(false);
                                activityMainOrderCV.setEnabled(false);
                                activityMainCompletedOrderCV.setEnabled(false);
                                activityMainCViewPager.setPagingEnabled(false);
                                activityMainCViewPager.setCurrentItem(3, false);
                            }
                            break;
                        case BROADCAST_ORDER_COMPLETED:
                            try {
                                // Goes to page 0 through the map card's own click handler, which
                                // does nothing if that page is already shown. It then tells other
                                // listeners to hide the main order before the dialog opens.
                                activityMainMapCV.performClick();
                                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(BROADCAST_HIDE_MAIN_ORDER));
                                // The extras carry two flags plus two JSON strings: "data" fills
                                // the dialog and "bodyObject" is the body posted later. If either
                                // string is malformed, control lands in the catch and no dialog is
                                // shown.
                                boolean hasSignature = intent.getExtras().getBoolean("hasSignature");
                                boolean upcomingStopCompleted = intent.getExtras().getBoolean("upcomingStop");
                                JSONObject object = new JSONObject(intent.getExtras().getString("data"));
                                JSONObject bodyObject = new JSONObject(intent.getExtras().getString("bodyObject"));
                                completeOrderDialog(object, bodyObject, upcomingStopCompleted, hasSignature, intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        };
        // Registered three times, one filter each. The single unregisterReceiver call in onDestroy
        // removes all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_USER_ONLINE));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ORDER_COMPLETED));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_MAIN_COLOR_CHANGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This restarts the pending countdown from 0 whenever the activity resumes, so the revert
        // window starts over after the screen comes back. Once the countdown has been cancelled by
        // the revert button or has posted the status, handler and runnable are null and nothing
        // restarts.
        if (handler != null && runnable != null) {
            revertProgress = 0;
            runnable.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering only here keeps the receiver listening while the screen is paused or
        // stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // A revert countdown still running ends with the screen, whose dialog it draws on.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Shows a non-cancellable summary of the completed stop from jsonObject and starts a 100-tick
     * countdown. When the countdown runs out, bodyObject is posted through updateStopStatusApi
     * together with the flags and the original intent, which carries the signature extras. Revert
     * ends it before anything is sent.
     */
    private void completeOrderDialog(JSONObject jsonObject, JSONObject bodyObject, final boolean upcomingStop, final boolean hasSignature, final Intent intent) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_complete_order);
        // A transparent window background means only the layout's own card shapes are drawn.
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps cannot close it; only Next stop and Revert do.
        dialog.setCancelable(false);
        dialog.show();
        isCompleteOrderDialogClosed = false;

        final TextView dialogCompleteOrderNameTV = dialog.findViewById(R.id.dialogCompleteOrderNameTV);
        final TextView dialogCompleteOrderHeaderTV = dialog.findViewById(R.id.dialogCompleteOrderHeaderTV);
        final TextView dialogCompleteOrderAddressTV = dialog.findViewById(R.id.dialogCompleteOrderAddressTV);
        final TextView dialogCompleteOrderStopTypeTV = dialog.findViewById(R.id.dialogCompleteOrderStopTypeTV);
        final TextView dialogCompleteOrderEstimatedTimeTV = dialog.findViewById(R.id.dialogCompleteOrderEstimatedTimeTV);
        final TextView dialogCompleteOrderEstimatedArrivalTV = dialog.findViewById(R.id.dialogCompleteOrderEstimatedArrivalTV);
        final TextView dialogCompleteOrderWeightTV = dialog.findViewById(R.id.dialogCompleteOrderWeightTV);
        final TextView dialogCompleteOrderVolumeTV = dialog.findViewById(R.id.dialogCompleteOrderVolumeTV);
        final TextView dialogCompleteOrderPackageTV = dialog.findViewById(R.id.dialogCompleteOrderPackageTV);
        final CardView dialogCompleteOrderRevertCV = dialog.findViewById(R.id.dialogCompleteOrderRevertCV);
        final CardView dialogCompleteOrderStopTypeCV = dialog.findViewById(R.id.dialogCompleteOrderStopTypeCV);
        final CardView dialogCompleteOrderNextStopCV = dialog.findViewById(R.id.dialogCompleteOrderNextStopCV);
        CardView dialogCompleteOrderUpdateLocationCV = dialog.findViewById(R.id.dialogCompleteOrderUpdateLocationCV);
        final ProgressBar dialogCompleteOrderProgressBar = dialog.findViewById(R.id.dialogCompleteOrderProgressBar);
        final View dialogCompleteOrderRevertDividerView = dialog.findViewById(R.id.dialogCompleteOrderRevertDividerView);
        final AppCompatImageView dialogCompleteOrderStopTypeIV = dialog.findViewById(R.id.dialogCompleteOrderStopTypeIV);

        // A missing field or wrong type jumps to the catch, leaving every field after it at its
        // layout default.
        try {
            dialogCompleteOrderNameTV.setText(jsonObject.getString("stop_name"));
            dialogCompleteOrderAddressTV.setText(getAddress(jsonObject.getJSONObject("address")));
            // The value is shown as given, so "12" becomes "12 min".
            dialogCompleteOrderEstimatedTimeTV.setText(jsonObject.getString("estimated_time_on_stop") + " min");
            // convertedTime gives local HH:mm text, or an empty string if parsing fails.
            dialogCompleteOrderEstimatedArrivalTV.setText(convertedTime(jsonObject.getString("estimated_arrival")));
            // isNull is true both for an absent key and for a JSON null, and either case shows
            // zero totals.
            if (!jsonObject.isNull("package_info")) {
                // total_packages is read as text, so 3 shows as "3 colli". Volume and weight get
                // their text from getVolumeTrimmed and getWeightTrimmed.
                dialogCompleteOrderPackageTV.setText(jsonObject.getJSONObject("package_info").getString("total_packages") + " colli");
                dialogCompleteOrderVolumeTV.setText(getVolumeTrimmed(jsonObject.getJSONObject("package_info").getDouble("total_volume")));
                dialogCompleteOrderWeightTV.setText(getWeightTrimmed(jsonObject.getJSONObject("package_info").getDouble("total_weight")));
            } else {
                dialogCompleteOrderVolumeTV.setText("0.0 m3");
                dialogCompleteOrderWeightTV.setText("0.0 kg");
                dialogCompleteOrderPackageTV.setText("0 colli");
            }

            // pickup and batch_pickup share the pickup header and colours. delivery and every
            // other value share the delivery header and colours. Within each pair only the icon
            // and the label differ.
            switch (jsonObject.getString("stop_type")) {
                case "pickup":
                    dialogCompleteOrderStopTypeIV.setImageResource(R.drawable.image_pickup);
                    dialogCompleteOrderStopTypeTV.setText(getResources().getString(R.string.pick_up));
                    dialogCompleteOrderStopTypeTV.setTextColor(getResources().getColor(R.color.textColor7));
                    dialogCompleteOrderHeaderTV.setText(getResources().getString(R.string.pickup_completed));
                    dialogCompleteOrderStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid7));
                    break;
                case "delivery":
                    dialogCompleteOrderStopTypeIV.setImageResource(R.drawable.image_delivery);
                    dialogCompleteOrderStopTypeTV.setText(getResources().getString(R.string.delivery));
                    dialogCompleteOrderStopTypeTV.setTextColor(getResources().getColor(R.color.textColor11));
                    dialogCompleteOrderHeaderTV.setText(getResources().getString(R.string.delivery_completed));
                    dialogCompleteOrderStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid23));
                    break;
                case "batch_pickup":
                    dialogCompleteOrderStopTypeIV.setImageResource(R.drawable.image_batch_pickup);
                    dialogCompleteOrderStopTypeTV.setText(getResources().getString(R.string.batch_pickup));
                    dialogCompleteOrderStopTypeTV.setTextColor(getResources().getColor(R.color.textColor7));
                    dialogCompleteOrderHeaderTV.setText(getResources().getString(R.string.pickup_completed));
                    dialogCompleteOrderStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid7));
                    break;
                default:
                    dialogCompleteOrderStopTypeIV.setImageResource(R.drawable.image_batch_delivery);
                    dialogCompleteOrderStopTypeTV.setText(getResources().getString(R.string.batch_delivery));
                    dialogCompleteOrderStopTypeTV.setTextColor(getResources().getColor(R.color.textColor11));
                    dialogCompleteOrderHeaderTV.setText(getResources().getString(R.string.delivery_completed));
                    dialogCompleteOrderStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid23));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Opens LocationUpdateActivity for the first id in stop_ids only. An empty or absent array
        // throws into the catch and nothing opens. The dialog stays open either way.
        dialogCompleteOrderUpdateLocationCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONArray orderUUIDs = jsonObject.getJSONArray("stop_ids");
                    Intent locationActivity = new Intent(getApplicationContext(), LocationUpdateActivity.class);
                    locationActivity.putExtra("stop_id", orderUUIDs.getString(0));
                    startActivity(locationActivity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        dialogCompleteOrderNextStopCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A visible Revert button means the countdown is still running. Setting
                // revertProgress to 100 makes the next tick, at most 70 ms later, send the status
                // at once. Once the countdown has finished, the button is hidden and the status
                // already sent, so only the upcoming-stop refresh is broadcast here.
                if (dialogCompleteOrderRevertCV.getVisibility() != View.VISIBLE) {
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(BROADCAST_UPDATE_UPCOMING_STOP));
                } else {
                    revertProgress = 100;
                }
            }
        });

        // stop any revert timer that is still running
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            // Only one countdown exists at a time, so a dialog opened while another is counting
            // drops the earlier dialog's pending send.
            handler = null;
            runnable = null;
        }

        revertProgress = 0;

        // The no-argument Handler binds to the looper of the calling thread. Here that is the main
        // thread, so ticks may touch the dialog's views.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick adds 1 and reposts itself 70 ms later. Starting from 0, the send
                // therefore happens after 100 delays, about 7 seconds. The progress bar is set to
                // the count on each tick.
                if (revertProgress != 100) {
                    revertProgress++;
                    // The animated setProgress overload exists only from API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dialogCompleteOrderProgressBar.setProgress(revertProgress, true);
                    } else {
                        dialogCompleteOrderProgressBar.setProgress(revertProgress);
                    }
                    handler.postDelayed(runnable, 70);
                } else {
                    // Nulling the fields stops onResume from restarting the countdown and leaves
                    // Revert nothing to cancel. Hiding Revert also tells Next stop that the status
                    // has already been sent.
                    handler.removeCallbacks(runnable);
                    handler = null;
                    runnable = null;
                    dialogCompleteOrderRevertCV.setVisibility(View.GONE);
                    dialogCompleteOrderRevertDividerView.setVisibility(View.GONE);

                    updateStopStatusApi(bodyObject, upcomingStop, hasSignature, intent);
                }
            }
        };

        // The first tick runs immediately, moving the count to 1.
        runnable.run();

        dialogCompleteOrderRevertCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Revert cancels any pending tick, then closes the dialog without calling
                // updateStopStatusApi. It still marks the dialog closed and broadcasts the
                // upcoming-stop refresh.
                if (handler != null && runnable != null) {
                    handler.removeCallbacks(runnable);
                    handler = null;
                    runnable = null;
                }
                isCompleteOrderDialogClosed = true;
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(BROADCAST_UPDATE_UPCOMING_STOP));
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts the prepared body as JSON with the stored access token. On success it closes out the
     * completion: it sets the flag, broadcasts the refresh, optionally uploads the signature and
     * removes the saved upcoming stop. On a 401 it refreshes the token and retries through
     * refreshTokenApi.
     */
    private void updateStopStatusApi(final JSONObject body, final boolean upcomingStop, final boolean hasSignature, final Intent intent) {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.tms-backend.example/api/v2/mobile-app/stops/batch-with-packages",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response text is not read; reaching this listener is enough.
                        progressDialog.dismiss();

                        // close dialog after completed
                        isCompleteOrderDialogClosed = true;
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(BROADCAST_UPDATE_UPCOMING_STOP));

                        // upload signature
                        if (hasSignature) {
                            Intent uploadSignatureService = new Intent(getApplicationContext(), UpdateSignatureService.class);
                            uploadSignatureService.putExtra("signature_base64", intent.getExtras().getString("signature_base64"));
                            uploadSignatureService.putExtra("signature_name", intent.getExtras().getString("signature_name"));
                            uploadSignatureService.putExtra("stop_ids", intent.getExtras().getString("stop_ids"));
                            startService(uploadSignatureService);
                        }

                        // remove upcoming stop after completed
                        if (upcomingStop) {
                            userDataSource.removeUserData("upcomingStop");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // The request URL and body are passed to the inherited alert helper.
                        parseVolleyErrorAlert(error, "https://app.tms-backend.example/api/v2/mobile-app/stops/batch-with-packages", body.toString());
                        error.printStackTrace();
                        // networkResponse is null when no server reply arrived, so only a real 401
                        // leads to the refresh and retry. Other failures leave
                        // isCompleteOrderDialogClosed false.
                        if (error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 401) {
                                refreshTokenApi(body, upcomingStop, hasSignature, intent);
                            }
                        }
                    }
                }) {
            @Override
            public byte[] getBody() {
                // The JSON text is sent as the raw body, and getHeaders sets the matching
                // Content-Type.
                return body.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The stored token is used as the whole Authorization value; no scheme prefix is
                // added here.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Exchanges the stored refresh token for new credentials and, on a non-empty reply, stores
     * them and repeats updateStopStatusApi with the same arguments. If the refresh itself fails,
     * the user and settings data are wiped and the app restarts at SplashActivity.
     */
    private void refreshTokenApi(final JSONObject body, final boolean upcomingStop, final boolean hasSignature, final Intent intent) {
        progressDialog.show();
        // The organisation and role IDs go in the query string, and the token goes in the body.
        String apiPath = "https://app.tms-backend.example/api/v2/authenticate/refresh?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // An empty or null reply ends here with no retry and no sign-out. A reply
                        // that fails to parse or store is only logged.
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject object = new JSONObject(response);
                                userDataSource.updateRefreshToken(object);
                                updateStopStatusApi(body, upcomingStop, hasSignature, intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        error.printStackTrace();
                        // Any refresh failure counts as signed out, not just a 401.
                        userDataSource.deleteUserData();
                        settingsDataSource.deleteSettingsData();
                        startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                        finish();
                    }
                }) {
            @Override
            public byte[] getBody() {
                // The body is {"token": refresh token, "seq": sequence}. If a put fails it is
                // logged, and whatever the object already holds is still sent.
                JSONObject params = new JSONObject();
                try {
                    params.put("token", userDataSource.getRefreshToken());
                    params.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return params.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                // Only the content type is set; the credential travels in the body.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue requestQueue = getRequestQueue(getApplicationContext());
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    /**
     * Stores the four colour resource IDs and paints the background, status bar and navigation bar
     * with mainBG. It repaints the tabs only when page 0 is shown; other pages keep their tab
     * colours until the next page change.
     */
    private void setScreenColor(int mainBG, int mainAccent, int mainSelection, int mainIconColor) {
        this.mainBG = mainBG;
        this.mainAccent = mainAccent;
        this.mainSelection = mainSelection;
        this.mainIconColor = mainIconColor;
        activityMainBGRL.setBackgroundColor(getResources().getColor(mainBG));
        // setStatusBarColor and setNavigationBarColor exist from API 21. They take effect only
        // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(mainBG));
            window.setNavigationBarColor(getResources().getColor(mainBG));
        }

        // This is the same page-0 paint as case 0 in onPageSelected, so a colour change that
        // arrives while the map page is shown also updates the selected tab.
        if (currentSelectedPage == 0) {
            activityMainMapIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainAccent), PorterDuff.Mode.SRC_IN);
            activityMainOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
            activityMainCompletedOrderIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
            activityMainProfileIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), mainIconColor), PorterDuff.Mode.SRC_IN);
            activityMainMapCV.setCardElevation(cardElevation);
            activityMainOrderCV.setCardElevation(0);
            activityMainCompletedOrderCV.setCardElevation(0);
            activityMainProfileCV.setCardElevation(0);
            activityMainMapCV.setCardBackgroundColor(getResources().getColor(mainSelection));
            activityMainOrderCV.setCardBackgroundColor(getResources().getColor(mainBG));
            activityMainCompletedOrderCV.setCardBackgroundColor(getResources().getColor(mainBG));
            activityMainProfileCV.setCardBackgroundColor(getResources().getColor(mainBG));
        }
    }

    /**
     * Resets the default palette first, so colours pushed by BROADCAST_MAIN_COLOR_CHANGE last only
     * until the next page change. It then overrides the status bar: light mode uses R.color.solid
     * with dark icons, and dark mode uses R.color.solid4.
     */
    private void makeStatusLight(boolean isLight) {
        setScreenColor(R.color.solid4, R.color.solid, R.color.buttonBG, R.color.solid5);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (isLight) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.solid));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Replaces every system-UI flag with just the light-status-bar flag, which
                    // exists from API 23.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.solid4));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // XOR flips only the light-status-bar bit in the current flags and keeps the
                    // other bits as they are.
                    int flags = getWindow().getDecorView().getSystemUiVisibility();
                    flags ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    window.getDecorView().setSystemUiVisibility(flags);
                }
            }
            window.setNavigationBarColor(getResources().getColor(R.color.solid4));
        }
    }

    /**
     * Turns a GMT timestamp string into local HH:mm text, or an empty string if it cannot be
     * parsed.
     */
    private String convertedTime(String timeUTC) {
        // T and Z are replaced by spaces before parsing with DATE_TIME_FORMAT. parse(String) reads
        // from the start and does not need to consume trailing text.
        timeUTC = timeUTC.replace("T", " ");
        timeUTC = timeUTC.replace("Z", " ");
        SimpleDateFormat utcFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        // The parser reads the text as GMT, while Calendar.getInstance uses the device zone, so
        // the hour and minute below are local. For example, 14:05 in the text gives 16:05 on a
        // device two hours ahead of GMT.
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Calendar calendar = Calendar.getInstance();

        String localTime;
        try {
            calendar.setTime(utcFormat.parse(timeUTC));

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // DecimalFormat("00") pads each part to two digits, so hour 9 and minute 5 give
            // "09:05".
            localTime = new DecimalFormat("00").format(hour) + ":" + new DecimalFormat("00").format(minute);
        } catch (Exception ex) {
            ex.printStackTrace();
            localTime = "";
        }
        return localTime;
    }
}
