/*
 * Shows one route stop, passed in as JSON, and moves its status from arrival to completion.
 * onCreate fills the views from that JSON and wires the buttons. Tapping Arrived posts the new
 * status through Volley, then loads the stop's packages to count those not yet registered; the
 * package registration screen later replaces that count through a local broadcast. Completion
 * opens a signature screen for stop types that need one, or broadcasts the completed body and
 * closes for the rest, and it is held behind a dialog while the count is above zero. Each onResume
 * reconnects a centrifuge subscription that can offer a reload and reloads the stop's location
 * images, and onPause disconnects it. A 401 on the status or packages call triggers a token
 * refresh and a retry, while a failed refresh deletes the stored user and settings data and
 * restarts at SplashActivity.
 */
package com.fendatro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.adapters.ContactListAdapter;
import com.fendatro.adapters.ImageUrlListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;
import com.fendatro.services.OrderSeenService;

import io.github.centrifugal.centrifuge.Client;
import io.github.centrifugal.centrifuge.ConnectEvent;
import io.github.centrifugal.centrifuge.DisconnectEvent;
import io.github.centrifugal.centrifuge.EventListener;
import io.github.centrifugal.centrifuge.Options;
import io.github.centrifugal.centrifuge.PublishEvent;
import io.github.centrifugal.centrifuge.SubscribeErrorEvent;
import io.github.centrifugal.centrifuge.SubscribeSuccessEvent;
import io.github.centrifugal.centrifuge.Subscription;
import io.github.centrifugal.centrifuge.SubscriptionEventListener;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing WebConstants brings its constants into scope unqualified, so the broadcast action
 * names and date format names below can be used without a prefix.
 */
public class OrderDetailActivity extends BaseActivity implements WebConstants {

    /**
     * View references are bound once in onCreate by id. Every later handler reads them without
     * null checks, so they must be assigned before any listener can fire.
     */
    LinearLayout activityOrderDetailInfoLL;
    LinearLayout activityOrderDetailBackLL;
    LinearLayout activityOrderDetailNotesLL;
    LinearLayout activityOrderDetailAssetsLL;
    RelativeLayout activityOrderDetailHeaderRL;

    CardView activityOrderDetailNotesCV;
    CardView activityOrderDetailStatusCV;
    CardView activityOrderDetailDocumentCV;
    CardView activityOrderDetailRegisterCV;
    CardView activityOrderDetailStopTypeCV;
    CardView activityOrderDetailSAArrivedCV;
    CardView activityOrderDetailSACompleteCV;
    CardView activityOrderDetailRegisterInnerCV;
    CardView activityOrderDetailSACompleteInnerCV;

    RecyclerView activityOrderDetailImageRV;
    RecyclerView activityOrderDetailContactRV;

    AppCompatImageView activityOrderDetailInfoIV;
    AppCompatImageView activityOrderDetailStopTypeIV;
    AppCompatImageView activityOrderDetailNavigationIV;

    TextView activityOrderDetailNameTV;
    TextView activityOrderDetailStatusTV;
    TextView activityOrderDetailVolumeTV;
    TextView activityOrderDetailWeightTV;
    TextView activityOrderDetailAddressTV;
    TextView activityOrderDetailPackageTV;
    TextView activityOrderDetailRegisterTV;
    TextView activityOrderDetailReadMoreTV;
    TextView activityOrderDetailStopTypeTV;
    TextView activityOrderDetailNoContactTV;
    TextView activityOrderDetailSACompleteTV;
    TextView activityOrderDetailContactMoreTV;
    TextView activityOrderDetailInstructionsTV;
    TextView activityOrderDetailEstimatedTimeTV;
    TextView activityOrderDetailEstimatedArrivalTV;

    TextView activityOrderDetailDateTV;
    TextView activityOrderDetailHandleTV;
    TextView activityOrderDetailNumbersTV;
    TextView activityOrderDetailEstWaitTV;
    TextView activityOrderDetailEstArrivalTV;
    TextView activityOrderDetailEstCompleteTV;

    ProgressDialog progressDialog;
    ImageUrlListAdapter imageUrlListAdapter;

    /**
     * Created in onCreate and registered for three local actions. onDestroy unregisters it, which
     * removes all three registrations at once.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Replaced by a new connection on every onResume. onPause and onDestroy disconnect whichever
     * instance is current at that moment.
     */
    Client client;

    /**
     * Last stops array returned by the packages endpoint. Each entry carries a stop_id and a
     * packages list whose items have an id and a status. Only getUnRegisteredPackagesCount reads
     * it.
     */
    JSONArray stopsJsonArray = new JSONArray();
    /**
     * Sent as the stops field of every status body. It starts as one empty entry per stop id from
     * emptyStopObjects and is replaced wholesale by the data array that the registration screen
     * broadcasts back.
     */
    JSONArray stopsObject = new JSONArray();
    /**
     * Images currently shown in the strip. The click handler looks up download_url by adapter
     * position, so this must hold the same array the adapter was last given.
     */
    JSONArray currentImagesArray = new JSONArray();

    /**
     * The stop JSON from the launching intent. Its status is rewritten to arrived locally after a
     * successful arrival call, and its text form is forwarded as the data extra to each follow-up
     * screen.
     */
    JSONObject currentOrderObject = new JSONObject();

    /**
     * Maps a stop id to the package ids whose status is removed. The packages response overwrites
     * each stop's entry, and the registration screen's broadcast replaces the whole map. Ids in it
     * are not counted as unregistered.
     */
    HashMap<String, List<String>> removedPackagesMap = new HashMap<>();
    /**
     * Carried to the registration screen and replaced by what that screen broadcasts back; nothing
     * in this class reads its contents.
     */
    HashMap<String, List<String>> selectedPackagesMap = new HashMap<>();

    UserDataSource userDataSource;

    /**
     * Set from stop_type and only forwarded to AddNoteActivity.
     */
    boolean isDelivery = true;
    /**
     * True for delivery and for every stop type other than the two pickup kinds. It chooses
     * between the signature screen and the direct completion broadcast.
     */
    boolean hasSignature = false;
    /**
     * Read from the launching intent and passed unchanged to whichever path completes the stop.
     */
    boolean isUpcomingStop = false;
    /**
     * Set once the subscription shows its refresh dialog and never cleared, so the subscription
     * shows that dialog at most once per instance. Calls to showRefreshDialog from the status
     * error path do not consult it.
     */
    boolean isRefreshShown = false;

    /**
     * Gate for completion: zero lets Complete proceed, and any other value opens the unregistered
     * packages dialog. It stays zero until the packages call or the registration broadcast sets
     * it.
     */
    int unRegisteredPackagesCount = 0;

    /**
     * First entry of stop_ids, used as the path id for the images request.
     */
    String currentStopId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        // From Lollipop on, the status and navigation bars take the solid colour. Drawing their
        // backgrounds needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // setSystemUiVisibility replaces the whole flag set instead of adding to it. On O
                // and later the light status flag is therefore repeated alongside the light
                // navigation bar flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        activityOrderDetailInfoLL = findViewById(R.id.activityOrderDetailInfoLL);
        activityOrderDetailBackLL = findViewById(R.id.activityOrderDetailBackLL);
        activityOrderDetailNotesLL = findViewById(R.id.activityOrderDetailNotesLL);
        activityOrderDetailAssetsLL = findViewById(R.id.activityOrderDetailAssetsLL);
        activityOrderDetailHeaderRL = findViewById(R.id.activityOrderDetailHeaderRL);

        activityOrderDetailNotesCV = findViewById(R.id.activityOrderDetailNotesCV);
        activityOrderDetailStatusCV = findViewById(R.id.activityOrderDetailStatusCV);
        activityOrderDetailDocumentCV = findViewById(R.id.activityOrderDetailDocumentCV);
        activityOrderDetailRegisterCV = findViewById(R.id.activityOrderDetailRegisterCV);
        activityOrderDetailStopTypeCV = findViewById(R.id.activityOrderDetailStopTypeCV);
        activityOrderDetailSAArrivedCV = findViewById(R.id.activityOrderDetailSAArrivedCV);
        activityOrderDetailSACompleteCV = findViewById(R.id.activityOrderDetailSACompleteCV);
        activityOrderDetailRegisterInnerCV = findViewById(R.id.activityOrderDetailRegisterInnerCV);
        activityOrderDetailSACompleteInnerCV = findViewById(R.id.activityOrderDetailSACompleteInnerCV);

        activityOrderDetailImageRV = findViewById(R.id.activityOrderDetailImageRV);
        activityOrderDetailContactRV = findViewById(R.id.activityOrderDetailContactRV);

        activityOrderDetailInfoIV = findViewById(R.id.activityOrderDetailInfoIV);
        activityOrderDetailStopTypeIV = findViewById(R.id.activityOrderDetailStopTypeIV);
        activityOrderDetailNavigationIV = findViewById(R.id.activityOrderDetailNavigationIV);

        activityOrderDetailNameTV = findViewById(R.id.activityOrderDetailNameTV);
        activityOrderDetailStatusTV = findViewById(R.id.activityOrderDetailStatusTV);
        activityOrderDetailVolumeTV = findViewById(R.id.activityOrderDetailVolumeTV);
        activityOrderDetailWeightTV = findViewById(R.id.activityOrderDetailWeightTV);
        activityOrderDetailAddressTV = findViewById(R.id.activityOrderDetailAddressTV);
        activityOrderDetailPackageTV = findViewById(R.id.activityOrderDetailPackageTV);
        activityOrderDetailRegisterTV = findViewById(R.id.activityOrderDetailRegisterTV);
        activityOrderDetailReadMoreTV = findViewById(R.id.activityOrderDetailReadMoreTV);
        activityOrderDetailStopTypeTV = findViewById(R.id.activityOrderDetailStopTypeTV);
        activityOrderDetailNoContactTV = findViewById(R.id.activityOrderDetailNoContactTV);
        activityOrderDetailSACompleteTV = findViewById(R.id.activityOrderDetailSACompleteTV);
        activityOrderDetailContactMoreTV = findViewById(R.id.activityOrderDetailContactMoreTV);
        activityOrderDetailInstructionsTV = findViewById(R.id.activityOrderDetailInstructionsTV);
        activityOrderDetailEstimatedTimeTV = findViewById(R.id.activityOrderDetailEstimatedTimeTV);
        activityOrderDetailEstimatedArrivalTV = findViewById(R.id.activityOrderDetailEstimatedArrivalTV);

        activityOrderDetailDateTV = findViewById(R.id.activityOrderDetailDateTV);
        activityOrderDetailHandleTV = findViewById(R.id.activityOrderDetailHandleTV);
        activityOrderDetailNumbersTV = findViewById(R.id.activityOrderDetailNumbersTV);
        activityOrderDetailEstWaitTV = findViewById(R.id.activityOrderDetailEstWaitTV);
        activityOrderDetailEstArrivalTV = findViewById(R.id.activityOrderDetailEstArrivalTV);
        activityOrderDetailEstCompleteTV = findViewById(R.id.activityOrderDetailEstCompleteTV);

        // Everything that reads the intent JSON sits in one try. A missing or mistyped key throws
        // JSONException and skips the rest of this block, so later views stay unfilled and later
        // buttons get no listener. The navigation, back and broadcast wiring after the block is
        // set up regardless.
        try {
            isUpcomingStop = getIntent().getExtras().getBoolean("upcomingStop");
            currentOrderObject = new JSONObject(getIntent().getExtras().getString("data"));

            // Must run after currentOrderObject is parsed, because emptyStopObjects reads its
            // stop_ids.
            stopsObject = emptyStopObjects();

            activityOrderDetailNameTV.setText(currentOrderObject.getString("stop_name"));
            // Only the first stop id is kept here. The images request uses it even when the stop
            // groups several ids.
            currentStopId = currentOrderObject.getJSONArray("stop_ids").getString(0);
            activityOrderDetailAddressTV.setText(getAddress(currentOrderObject.getJSONObject("address")));
            // Minutes on stop are shown raw with a suffix. The arrival time goes through
            // convertedTime, which returns an empty string when parsing fails.
            activityOrderDetailEstimatedTimeTV.setText(currentOrderObject.getString("estimated_time_on_stop") + " min");
            activityOrderDetailEstimatedArrivalTV.setText(convertedTime(currentOrderObject.getString("estimated_arrival")));

            // infoTimeConverter adds the day, month name and year to the clock time for the
            // expandable info panel. A value it cannot parse leaves only the label text.
            activityOrderDetailHandleTV.setText(getResources().getString(R.string.can_handle) + " " + infoTimeConverter(currentOrderObject.getString("estimated_start")));
            activityOrderDetailEstWaitTV.setText(getResources().getString(R.string.est_arrival) + " " + infoTimeConverter(currentOrderObject.getString("estimated_arrival")));
            activityOrderDetailEstArrivalTV.setText(getResources().getString(R.string.est_waiting) + " " + currentOrderObject.getString("estimated_time_on_stop") + " Minute(s)");
            activityOrderDetailEstCompleteTV.setText(getResources().getString(R.string.est_completion) + " " + infoTimeConverter(currentOrderObject.getString("estimated_completion")));
            // getString on an array returns its JSON text, so stripping the brackets lists the
            // ids: [12,13] becomes 12,13.
            activityOrderDetailNumbersTV.setText(getResources().getString(R.string.order_numbers) + " " + currentOrderObject.getString("stop_ids").replace("[", "").replace("]", ""));
            activityOrderDetailDateTV.setText(getResources().getString(R.string.date) + " " + infoTimeConverter(currentOrderObject.getString("estimated_arrival")) + " - " + infoTimeConverter(currentOrderObject.getString("estimated_completion")));

            // Notes appear only for a non-null, non-empty instructions string. isNull is also true
            // for a missing key, so that case hides the notes instead of throwing.
            if (!currentOrderObject.isNull("instructions") && !currentOrderObject.getString("instructions").isEmpty()) {
                activityOrderDetailNotesLL.setVisibility(View.VISIBLE);
                activityOrderDetailInstructionsTV.setText(currentOrderObject.getString("instructions"));

                // The line count is only known after layout. The check therefore waits for the
                // first global layout, and the listener removes itself so it runs once.
                activityOrderDetailInstructionsTV.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                activityOrderDetailInstructionsTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // More than two lines: clamp to two with an ending ellipsis and
                                // offer the read more toggle. Otherwise apply the same clamp with
                                // no toggle.
                                if (activityOrderDetailInstructionsTV.getLineCount() > 2) {
                                    activityOrderDetailInstructionsTV.setMaxLines(2);
                                    activityOrderDetailInstructionsTV.setEllipsize(TextUtils.TruncateAt.END);
                                    activityOrderDetailReadMoreTV.setVisibility(View.VISIBLE);
                                    activityOrderDetailReadMoreTV.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The toggle uses the current line count to tell the
                                            // collapsed state apart. At two lines it expands to at
                                            // most ten and shows read less; otherwise it clamps
                                            // back to two and shows read more.
                                            if (activityOrderDetailInstructionsTV.getLineCount() == 2) {
                                                activityOrderDetailReadMoreTV.setText(getResources().getString(R.string.read_less));
                                                activityOrderDetailInstructionsTV.setMaxLines(10);
                                            } else {
                                                activityOrderDetailReadMoreTV.setText(getResources().getString(R.string.read_more));
                                                activityOrderDetailInstructionsTV.setMaxLines(2);
                                            }
                                        }
                                    });
                                } else {
                                    activityOrderDetailInstructionsTV.setMaxLines(2);
                                    activityOrderDetailReadMoreTV.setVisibility(View.GONE);
                                    activityOrderDetailInstructionsTV.setEllipsize(TextUtils.TruncateAt.END);
                                }
                            }
                        }
                );
            } else {
                activityOrderDetailNotesLL.setVisibility(View.GONE);
            }

            // The package_info totals feed the colli, volume and weight labels. A null or missing
            // package_info shows zero for all three.
            if (!currentOrderObject.isNull("package_info")) {
                activityOrderDetailPackageTV.setText(currentOrderObject.getJSONObject("package_info").getString("total_packages") + " colli");
                activityOrderDetailVolumeTV.setText(getVolumeTrimmed(currentOrderObject.getJSONObject("package_info").getDouble("total_volume")));
                activityOrderDetailWeightTV.setText(getWeightTrimmed(currentOrderObject.getJSONObject("package_info").getDouble("total_weight")));
            } else {
                activityOrderDetailVolumeTV.setText("0.0 m3");
                activityOrderDetailWeightTV.setText("0.0 kg");
                activityOrderDetailPackageTV.setText("0 colli");
            }

            // Status decides which action cards appear. Planned and dispatched offer Arrived.
            // Arrived offers Register and Complete and starts the package fetch. Complete and any
            // unknown status hide all three, and unknown ones are labelled pending.
            switch (currentOrderObject.getString("status")) {
                case "planned":
                    activityOrderDetailRegisterCV.setVisibility(View.GONE);
                    activityOrderDetailSACompleteCV.setVisibility(View.GONE);
                    activityOrderDetailSAArrivedCV.setVisibility(View.VISIBLE);

                    activityOrderDetailStatusTV.setText(getResources().getString(R.string.planned));
                    activityOrderDetailStatusCV.setCardBackgroundColor(getResources().getColor(R.color.solid22));
                    break;
                case "dispatched":
                    activityOrderDetailRegisterCV.setVisibility(View.GONE);
                    activityOrderDetailSACompleteCV.setVisibility(View.GONE);
                    activityOrderDetailSAArrivedCV.setVisibility(View.VISIBLE);

                    activityOrderDetailStatusTV.setText(getResources().getString(R.string.dispatched));
                    activityOrderDetailStatusCV.setCardBackgroundColor(getResources().getColor(R.color.solid12));
                    break;
                case "arrived":
                    activityOrderDetailSAArrivedCV.setVisibility(View.GONE);

                    activityOrderDetailRegisterCV.setVisibility(View.VISIBLE);
                    activityOrderDetailSACompleteCV.setVisibility(View.VISIBLE);

                    activityOrderDetailStatusTV.setText(getResources().getString(R.string.arrived));
                    activityOrderDetailStatusCV.setCardBackgroundColor(getResources().getColor(R.color.solid13));

                    // Arrived stops fetch their packages here so the unregistered count reflects
                    // the server before Complete is pressed.
                    getPackagesListApi(currentOrderObject.getJSONArray("stop_ids"));
                    break;
                case "complete":
                    activityOrderDetailRegisterCV.setVisibility(View.GONE);
                    activityOrderDetailSACompleteCV.setVisibility(View.GONE);
                    activityOrderDetailSAArrivedCV.setVisibility(View.GONE);

                    activityOrderDetailStatusTV.setText(getResources().getString(R.string.complete));
                    activityOrderDetailStatusCV.setCardBackgroundColor(getResources().getColor(R.color.solid8));
                    break;
                default:
                    activityOrderDetailRegisterCV.setVisibility(View.GONE);
                    activityOrderDetailSACompleteCV.setVisibility(View.GONE);
                    activityOrderDetailSAArrivedCV.setVisibility(View.GONE);

                    activityOrderDetailStatusTV.setText(getResources().getString(R.string.pending));
                    activityOrderDetailStatusCV.setCardBackgroundColor(getResources().getColor(R.color.solid4));
                    break;
            }

            // Stop type sets the icon, label, colours and the two flags. Pickup and batch_pickup
            // need no signature, while delivery and every other value are shown as a delivery that
            // needs one.
            switch (currentOrderObject.getString("stop_type")) {
                case "batch_pickup":
                    isDelivery = false;
                    hasSignature = false;

                    activityOrderDetailStopTypeIV.setImageResource(R.drawable.image_batch_pickup);
                    activityOrderDetailStopTypeTV.setText(getResources().getString(R.string.batch_pickup));
                    activityOrderDetailStopTypeTV.setTextColor(getResources().getColor(R.color.textColor7));
                    activityOrderDetailStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid7));
                    break;
                case "pickup":
                    isDelivery = false;
                    hasSignature = false;

                    activityOrderDetailStopTypeIV.setImageResource(R.drawable.image_pickup);
                    activityOrderDetailStopTypeTV.setText(getResources().getString(R.string.pick_up));
                    activityOrderDetailStopTypeTV.setTextColor(getResources().getColor(R.color.textColor7));
                    activityOrderDetailStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid7));
                    break;
                case "delivery":
                    isDelivery = true;
                    hasSignature = true;

                    activityOrderDetailStopTypeIV.setImageResource(R.drawable.image_delivery);
                    activityOrderDetailStopTypeTV.setText(getResources().getString(R.string.delivery));
                    activityOrderDetailStopTypeTV.setTextColor(getResources().getColor(R.color.textColor11));
                    activityOrderDetailStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid23));
                    break;
                default:
                    isDelivery = true;
                    hasSignature = true;

                    activityOrderDetailStopTypeIV.setImageResource(R.drawable.image_batch_delivery);
                    activityOrderDetailStopTypeTV.setText(getResources().getString(R.string.batch_delivery));
                    activityOrderDetailStopTypeTV.setTextColor(getResources().getColor(R.color.textColor11));
                    activityOrderDetailStopTypeCV.setCardBackgroundColor(getResources().getColor(R.color.solid23));
                    break;
            }

            try {
                // OrderSeenService gets the stop ids as JSON text. startService throws
                // IllegalStateException when the platform refuses a background start; that is
                // logged and the screen still opens.
                startService(new Intent(getApplicationContext(), OrderSeenService.class).putExtra("stop_ids", currentOrderObject.getJSONArray("stop_ids").toString()));
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }

            // The contacts list appears only when the array exists and is non-empty. Otherwise the
            // no-contacts text takes its place and the more toggle is hidden.
            if (!currentOrderObject.isNull("contacts") && currentOrderObject.getJSONArray("contacts").length() > 0) {
                activityOrderDetailNoContactTV.setVisibility(View.GONE);

                ContactListAdapter contactListAdapter = new ContactListAdapter(currentOrderObject.getJSONArray("contacts"));
                activityOrderDetailContactRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
                activityOrderDetailContactRV.setAdapter(contactListAdapter);
                contactListAdapter.setOnSelectListener(new ContactListAdapter.OnSelectListener() {
                    @Override
                    public void onCall(String phone) {
                        // From M on, CALL_PHONE is a runtime permission. Without it, the
                        // permission is requested with code 0 and this tap ends.
                        // onRequestPermissionsResult handles a denial. After a grant, the user has
                        // to tap again to dial.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            OrderDetailActivity.this.requestPermissions(
                                    new String[]{Manifest.permission.CALL_PHONE}, 0);
                            return;
                        }
                        // ACTION_CALL places the call at once instead of opening the dialer, which
                        // is why the permission check comes first.
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
                    }
                });

                // The more toggle is offered only beyond two contacts. Each tap flips the
                // adapter's collapsed flag.
                if (currentOrderObject.getJSONArray("contacts").length() > 2) {
                    activityOrderDetailContactMoreTV.setVisibility(View.VISIBLE);
                } else {
                    activityOrderDetailContactMoreTV.setVisibility(View.GONE);
                }

                activityOrderDetailContactMoreTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contactListAdapter.setCollapsed(!contactListAdapter.getCollapsed());
                    }
                });

            } else {
                activityOrderDetailContactMoreTV.setVisibility(View.GONE);
                activityOrderDetailNoContactTV.setVisibility(View.VISIBLE);
            }

            // The image strip starts empty. getImagesApi fills it from onResume, which runs after
            // onCreate.
            imageUrlListAdapter = new ImageUrlListAdapter(new JSONArray());
            activityOrderDetailImageRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
            activityOrderDetailImageRV.setAdapter(imageUrlListAdapter);
            imageUrlListAdapter.setOnClickListener(new ImageUrlListAdapter.OnClickListener() {
                @Override
                public void onSelect(int position) {
                    try {
                        Intent intent = new Intent(getApplicationContext(), ImageFullScreenActivity.class);
                        intent.putExtra("isUrl", true);
                        intent.putExtra("position", position);
                        // The position indexes currentImagesArray, whose entries nest the url
                        // under image.download_url. A missing key is logged and nothing opens.
                        intent.putExtra("image", currentImagesArray.getJSONObject(position).getJSONObject("image").getString("download_url"));
                        startActivity(intent);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // The header toggles the info panel. Its arrow icon is turned 180 degrees while the
            // panel is open and reset to 0 when it closes.
            activityOrderDetailHeaderRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityOrderDetailInfoLL.getVisibility() == View.VISIBLE) {
                        activityOrderDetailInfoIV.setRotation(0);
                        activityOrderDetailInfoLL.setVisibility(View.GONE);
                    } else {
                        activityOrderDetailInfoIV.setRotation(180);
                        activityOrderDetailInfoLL.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Registration gets the stop JSON plus both id maps so it can restore earlier choices.
            // Its results come back through the BROADCAST_REGISTER_PACKAGE_RETURNED broadcast, not
            // as an activity result.
            activityOrderDetailRegisterCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), RegisterPackageActivity.class);
                    intent.putExtra("data", currentOrderObject.toString());
                    intent.putExtra("hasSavedData", true);
                    intent.putExtra("removedIds", removedPackagesMap);
                    intent.putExtra("selectedIds", selectedPackagesMap);
                    startActivity(intent);
                }
            });

            activityOrderDetailNotesCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(getApplicationContext(), AddNoteActivity.class);
                        // Notes are tied to all stop ids of this stop, passed as JSON text
                        // together with the delivery flag.
                        intent.putExtra("stop_ids", currentOrderObject.getJSONArray("stop_ids").toString());
                        intent.putExtra("isDelivery", isDelivery);
                        startActivity(intent);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });

            activityOrderDetailDocumentCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(getApplicationContext(), DocumentActivity.class);
                        // documents is passed in its string form. getString throws when the key is
                        // absent, and the tap then only logs.
                        intent.putExtra("data", currentOrderObject.getString("documents"));
                        startActivity(intent);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Arrived sends the new status with the stop's package_info. get throws when
            // package_info is missing, and then nothing is sent. updateStopStatusApi adds stops,
            // timestamp, position and stop_ids when the request body is built.
            activityOrderDetailSAArrivedCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject bodyObject = new JSONObject();
                        bodyObject.put("new_status", "arrived");
                        bodyObject.put("package_info", currentOrderObject.get("package_info"));
                        updateStopStatusApi(bodyObject);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });

            activityOrderDetailSACompleteCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Completion proceeds only when no package is left unregistered. Otherwise the
                    // dialog lets the user either register the packages or complete anyway.
                    if (unRegisteredPackagesCount == 0) {
                        try {
                            JSONObject bodyObject = new JSONObject();
                            // packages is sent as an empty array on both paths; per-stop package
                            // data travels in stops instead.
                            bodyObject.put("packages", new JSONArray());
                            bodyObject.put("new_status", "complete");

                            // Signature stops add order_id and hand the body to
                            // DeliveryDetailsActivity, leaving this screen open. The other path
                            // broadcasts BROADCAST_ORDER_COMPLETED locally with hasSignature false
                            // and closes at once, leaving the update to whatever listens for that
                            // action.
                            if (hasSignature) {
                                bodyObject.put("stops", stopsObject);
                                // The timestamp and the GPS position are captured at tap time, not
                                // when the stop was opened.
                                bodyObject.put("timestamp", currentTimeStamp());
                                bodyObject.put("latitude", myGPS.getLatitude());
                                bodyObject.put("longitude", myGPS.getLongitude());
                                bodyObject.put("order_id", currentOrderObject.getJSONArray("order_id"));
                                bodyObject.put("stop_ids", currentOrderObject.getJSONArray("stop_ids"));

                                Intent intent = new Intent(getApplicationContext(), DeliveryDetailsActivity.class);
                                intent.putExtra("bodyObject", bodyObject.toString());
                                intent.putExtra("upcomingStop", isUpcomingStop);
                                intent.putExtra("data", currentOrderObject.toString());
                                startActivity(intent);
                            } else {
                                bodyObject.put("stops", stopsObject);
                                bodyObject.put("timestamp", currentTimeStamp());
                                bodyObject.put("latitude", myGPS.getLatitude());
                                bodyObject.put("longitude", myGPS.getLongitude());
                                bodyObject.put("stop_ids", currentOrderObject.getJSONArray("stop_ids"));

                                Intent intent = new Intent(BROADCAST_ORDER_COMPLETED);
                                intent.putExtra("bodyObject", bodyObject.toString());
                                intent.putExtra("upcomingStop", isUpcomingStop);
                                intent.putExtra("hasSignature", false);
                                intent.putExtra("data", currentOrderObject.toString());
                                LocalBroadcastManager.getInstance(OrderDetailActivity.this).sendBroadcast(intent);

                                finish();
                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        showAlertDialog();
                    }
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Set up outside the JSON try, so navigation is wired even when setup failed. Coordinates
        // are read at tap time, and a missing address is only logged. A settings flag chooses the
        // in-app NavigationActivity or an external maps app.
        activityOrderDetailNavigationIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (settingsDataSource.isUserNavigationIsInapp()) {
                        startActivity(new Intent(getApplicationContext(), NavigationActivity.class)
                                .putExtra("latitude", currentOrderObject.getJSONObject("address").getDouble("latitude"))
                                .putExtra("longitude", currentOrderObject.getJSONObject("address").getDouble("longitude")));
                    } else {
                        externalNavigation(currentOrderObject.getJSONObject("address").getDouble("latitude"), currentOrderObject.getJSONObject("address").getDouble("longitude"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        activityOrderDetailBackLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One receiver serves three local actions. Success-finish and return-to-map both close
        // this screen. The registration result refreshes the count, the stops payload and both id
        // maps.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case BROADCAST_SUCCESS_FINISH:
                            finish();
                            break;
                        case BROADCAST_RETURN_TO_MAP_FRAGMENT:
                            finish();
                            break;
                        case BROADCAST_REGISTER_PACKAGE_RETURNED:
                            try {
                                // count is stored before data is parsed. If data is not a JSON
                                // array, the count has already changed but stopsObject, the maps
                                // and the colours keep their old values.
                                unRegisteredPackagesCount = intent.getExtras().getInt("count");
                                stopsObject = new JSONArray(intent.getExtras().getString("data"));
                                // The casts are unchecked. A missing extra makes the field null,
                                // and that null is then forwarded on the next trip to the
                                // registration screen.
                                removedPackagesMap = (HashMap<String, List<String>>) intent.getSerializableExtra("removedIds");
                                selectedPackagesMap = (HashMap<String, List<String>>) intent.getSerializableExtra("selectedIds");

                                // Zero remaining moves the highlight: Register loses its filled
                                // look and Complete gains it. Any other count keeps Register
                                // highlighted and Complete plain.
                                if (unRegisteredPackagesCount == 0) {
                                    activityOrderDetailRegisterTV.setTextColor(getResources().getColor(R.color.solid13));
                                    activityOrderDetailSACompleteTV.setTextColor(getResources().getColor(R.color.solid));
                                    activityOrderDetailRegisterInnerCV.setCardBackgroundColor(getResources().getColor(R.color.solid));
                                    activityOrderDetailSACompleteInnerCV.setCardBackgroundColor(getResources().getColor(R.color.solid13));
                                } else {
                                    activityOrderDetailRegisterTV.setTextColor(getResources().getColor(R.color.solid));
                                    activityOrderDetailSACompleteTV.setTextColor(getResources().getColor(R.color.solid13));
                                    activityOrderDetailRegisterInnerCV.setCardBackgroundColor(getResources().getColor(R.color.solid13));
                                    activityOrderDetailSACompleteInnerCV.setCardBackgroundColor(getResources().getColor(R.color.solid));
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            break;
                    }
                }
            }
        };
        // The same receiver is registered three times, once per action. The single
        // unregisterReceiver call in onDestroy removes them all.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_SUCCESS_FINISH));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_RETURN_TO_MAP_FRAGMENT));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_REGISTER_PACKAGE_RETURNED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen returns to the front, for example after the registration or
        // notes screens. The subscription is rebuilt and the images are reloaded each time.
        initPubSub();
        getImagesApi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the new client made in onResume, so a screen in the background holds no
        // socket.
        if (client != null)
            client.disconnect();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered in onDestroy rather than onPause, so registration results broadcast while
        // another screen is on top still arrive.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        if (client != null)
            client.disconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 0 is the CALL_PHONE request from the contact list. Only a denial is acted
        // on, by pointing the user to the app settings. An empty result array, as after a
        // cancelled request, is ignored.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showSettingsAlert();
        }
    }

    /**
     * Shown when Complete is tapped with packages still unregistered. It offers registration, or
     * completion anyway with the same body the Complete button builds.
     */
    private void showAlertDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_alert_unregistered_packages);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame. requireNonNull fails fast if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        TextView dialogAlertUnregisteredPackagesTitleTV = dialog.findViewById(R.id.dialogAlertUnregisteredPackagesTitleTV);
        TextView dialogAlertUnregisteredPackagesDescriptionTV = dialog.findViewById(R.id.dialogAlertUnregisteredPackagesDescriptionTV);

        CardView dialogAlertUnregisteredPackagesGoToRegPackageCV = dialog.findViewById(R.id.dialogAlertUnregisteredPackagesGoToRegPackageCV);
        CardView dialogAlertUnregisteredPackagesRemoveFromOrderCV = dialog.findViewById(R.id.dialogAlertUnregisteredPackagesRemoveFromOrderCV);

        dialogAlertUnregisteredPackagesTitleTV.setText(getResources().getString(R.string.missed_count_title));
        // The <COUNT> placeholder in the description is replaced by the count, so three
        // unregistered packages put 3 into the text.
        dialogAlertUnregisteredPackagesDescriptionTV.setText(getResources().getString(R.string.missed_count_desc).replace("<COUNT>", String.valueOf(unRegisteredPackagesCount)));

        // Builds the same completion body and takes the same path as the Complete button, but does
        // not check the count.
        dialogAlertUnregisteredPackagesRemoveFromOrderCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject bodyObject = new JSONObject();
                    bodyObject.put("packages", new JSONArray());
                    bodyObject.put("new_status", "complete");

                    if (hasSignature) {
                        bodyObject.put("stops", stopsObject);
                        bodyObject.put("timestamp", currentTimeStamp());
                        bodyObject.put("latitude", myGPS.getLatitude());
                        bodyObject.put("longitude", myGPS.getLongitude());
                        bodyObject.put("order_id", currentOrderObject.getJSONArray("order_id"));
                        bodyObject.put("stop_ids", currentOrderObject.getJSONArray("stop_ids"));

                        Intent intent = new Intent(getApplicationContext(), DeliveryDetailsActivity.class);
                        intent.putExtra("bodyObject", bodyObject.toString());
                        intent.putExtra("upcomingStop", isUpcomingStop);
                        intent.putExtra("data", currentOrderObject.toString());
                        startActivity(intent);
                    } else {
                        bodyObject.put("stops", stopsObject);
                        bodyObject.put("timestamp", currentTimeStamp());
                        bodyObject.put("latitude", myGPS.getLatitude());
                        bodyObject.put("longitude", myGPS.getLongitude());
                        bodyObject.put("stop_ids", currentOrderObject.getJSONArray("stop_ids"));

                        Intent intent = new Intent(BROADCAST_ORDER_COMPLETED);
                        intent.putExtra("bodyObject", bodyObject.toString());
                        intent.putExtra("upcomingStop", isUpcomingStop);
                        intent.putExtra("hasSignature", false);
                        intent.putExtra("data", currentOrderObject.toString());
                        LocalBroadcastManager.getInstance(OrderDetailActivity.this).sendBroadcast(intent);

                        finish();
                    }

                    // Dismissed after either path runs. On the path without a signature, the
                    // activity is already finishing by then.
                    dialog.dismiss();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Sends the same extras as the Register card so earlier choices can be restored, then
        // closes the dialog.
        dialogAlertUnregisteredPackagesGoToRegPackageCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RegisterPackageActivity.class);
                intent.putExtra("data", currentOrderObject.toString());
                intent.putExtra("hasSavedData", true);
                intent.putExtra("removedIds", removedPackagesMap);
                intent.putExtra("selectedIds", selectedPackagesMap);
                startActivity(intent);

                dialog.dismiss();
            }
        });
    }

    /**
     * Reached after a 401 from the status call. It exchanges the stored refresh token and sequence
     * for new tokens, stores them, and retries updateStopStatusApi with the same body object.
     */
    private void getUpdateRefreshTokenApi(JSONObject bodyObject) {
        progressDialog.show();
        String endpoint = "https://app.fleetroute.example/api/v2/authenticate/refresh" + "?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // An empty response body ends the chain with no retry and no sign-out. A body that
                // fails to parse or store is only logged.
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject tokenObject = new JSONObject(response);
                        userDataSource.updateRefreshToken(tokenObject);
                        updateStopStatusApi(bodyObject);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any refresh error deletes the user and settings data, opens SplashActivity and
                // closes this screen, so the session has to start again.
                progressDialog.dismiss();
                error.printStackTrace();
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The refresh body carries the refresh token and the sequence number; a
                    // failure to build it still sends whatever was added before the error.
                    jsonObject.put("token", userDataSource.getRefreshToken());
                    jsonObject.put("seq", userDataSource.getSequence());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return jsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                // No Authorization header is sent here; the refresh token travels in the body
                // instead.
                header.put("Content-Type", "application/json");
                return header;
            }
        };
        RequestQueue queue = getRequestQueue(getApplicationContext());
        queue.getCache().clear();
        queue.add(stringRequest);
    }

    /**
     * Posts a batch status change for this stop's ids. It is only reached with new_status arrived.
     * On success it switches the screen to the arrived layout, marks the local JSON arrived and
     * loads the packages, without reading the response body.
     */
    private void updateStopStatusApi(JSONObject bodyObject) {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.fleetroute.example/api/v2/mobile-app/stops/batch", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                activityOrderDetailSAArrivedCV.setVisibility(View.GONE);
                activityOrderDetailRegisterCV.setVisibility(View.VISIBLE);
                activityOrderDetailSACompleteCV.setVisibility(View.VISIBLE);
                activityOrderDetailStatusTV.setText(getResources().getString(R.string.arrived));
                activityOrderDetailStatusCV.setCardBackgroundColor(getResources().getColor(R.color.solid13));

                try {
                    currentOrderObject.put("status", "arrived");
                    getPackagesListApi(currentOrderObject.getJSONArray("stop_ids"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // Every error is first passed to parseVolleyErrorAlert with the endpoint and body.
                // A 401 then starts a token refresh that retries this call. A 400 whose error text
                // matches either the illegal action message or the unknown stop id message offers
                // the refresh dialog.
                parseVolleyErrorAlert(error, "https://app.fleetroute.example/api/v2/mobile-app/stops/batch", bodyObject.toString());
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        getUpdateRefreshTokenApi(bodyObject);
                    } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {

                        // The 400 body is decoded as UTF-8 JSON. A body that is not JSON, or has
                        // no error key, is logged and ignored.
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getString("error").equals("illegal action")) {
                                showRefreshDialog();
                            } else if (jsonObject.getString("error").equals("one or more stops ids provided could not be found, please check if the stop id is correct")) {
                                showRefreshDialog();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }) {

            @Override
            public byte[] getBody() {
                // getBody runs when Volley sends the request, so stops, timestamp, position and
                // stop_ids are added at send time. A retry after a refresh reuses the same
                // bodyObject, and these keys are overwritten with fresh values.
                try {
                    bodyObject.put("stops", stopsObject);
                    bodyObject.put("timestamp", currentTimeStamp());
                    bodyObject.put("latitude", myGPS.getLatitude());
                    bodyObject.put("longitude", myGPS.getLongitude());
                    bodyObject.put("stop_ids", currentOrderObject.getJSONArray("stop_ids"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return bodyObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                // The access token is placed in Authorization as stored, with no scheme prefix
                // added here.
                header.put("Authorization", userDataSource.getAccessToken());
                header.put("Content-Type", "application/json");
                return header;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Same refresh exchange as getUpdateRefreshTokenApi, but on success it retries
     * getPackagesListApi with the original stop id array.
     */
    private void getPackageRefreshTokenApi(JSONArray bodyArray) {
        progressDialog.show();
        String endpoint = "https://app.fleetroute.example/api/v2/authenticate/refresh" + "?orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject tokenObject = new JSONObject(response);
                        userDataSource.updateRefreshToken(tokenObject);
                        getPackagesListApi(bodyArray);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finish();
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("token", userDataSource.getRefreshToken());
                    jsonObject.put("seq", userDataSource.getSequence());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return jsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/json");
                return header;
            }
        };
        RequestQueue queue = getRequestQueue(getApplicationContext());
        queue.getCache().clear();
        queue.add(stringRequest);
    }

    /**
     * Posts the stop id array and reads back the per-stop packages. It records each stop's removed
     * package ids and then derives unRegisteredPackagesCount from the response. The progress
     * dialog covers the request.
     */
    private void getPackagesListApi(JSONArray bodyArray) {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.fleetroute.example/api/v2/mobile-app/packages", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        stopsJsonArray = jsonObject.getJSONArray("stops");

                        // Stops whose packages list is empty are skipped and keep any entry they
                        // already had in removedPackagesMap.
                        for (int i = 0; i < stopsJsonArray.length(); i++) {
                            JSONObject singleObject = stopsJsonArray.getJSONObject(i);
                            JSONArray packagesArray = singleObject.getJSONArray("packages");

                            if (packagesArray.length() > 0) {
                                List<String> ids = new ArrayList<>();
                                for (int j = 0; j < packagesArray.length(); j++) {
                                    JSONObject singlePackage = packagesArray.getJSONObject(j);
                                    if (singlePackage.getString("status").equals("removed")) {
                                        ids.add(singlePackage.getString("id"));
                                    }
                                }

                                // put replaces the stop's list, so the server's removed ids win
                                // over any earlier entry for that stop. The list can be empty when
                                // nothing is removed.
                                removedPackagesMap.put(singleObject.getString("stop_id"), ids);
                            }
                        }

                        // Recomputed only when the whole response parsed. Any error earlier in the
                        // loop leaves the previous count in place.
                        unRegisteredPackagesCount = getUnRegisteredPackagesCount();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();

                parseVolleyErrorAlert(error, "https://app.fleetroute.example/api/v2/mobile-app/packages", bodyArray.toString());

                // Only a 401 leads to a retry, through a token refresh. Other errors stop after
                // the alert.
                if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                    getPackageRefreshTokenApi(bodyArray);
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is the bare stop id array, such as [12,13].
                return bodyArray.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Authorization", userDataSource.getAccessToken());
                header.put("Content-Type", "application/json");
                return header;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Fetches the location images of the first stop id with a GET. A non-empty response replaces
     * currentImagesArray and the adapter's list together, so click positions keep matching. An
     * error is logged and passed to parseVolleyErrorAlert with an empty JSON body, and there is no
     * retry.
     */
    private void getImagesApi() {
        String endpoint = "https://app.fleetroute.example/api/v2/mobile-app/stops/<STOP_ID>/location/images".replace("<STOP_ID>", currentStopId);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        currentImagesArray = new JSONArray(decodeUTFString(response));
                        imageUrlListAdapter.notifyList(currentImagesArray);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                parseVolleyErrorAlert(error, endpoint, new JSONObject().toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Authorization", userDataSource.getAccessToken());
                header.put("Content-Type", "application/json");
                return header;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Counts every package in stopsJsonArray whose id is not listed as removed for its stop.
     * Example: stop 12 has packages a, b and c, with a removed; the count is 2. A stop with no
     * entry in the map counts all of its packages.
     */
    private int getUnRegisteredPackagesCount() {
        int count = 0;
        try {
            for (int i = 0; i < stopsJsonArray.length(); i++) {
                JSONObject stopObject = stopsJsonArray.getJSONObject(i);
                // A stop without a packages key throws. The catch sits outside the loop, so
                // counting stops there and the total so far is returned.
                JSONArray packagesArray = stopObject.getJSONArray("packages");

                if (packagesArray.length() > 0) {
                    List<String> ids = removedPackagesMap.get(stopObject.getString("stop_id"));
                    if (ids == null)
                        ids = new ArrayList<>();

                    for (int j = 0; j < packagesArray.length(); j++) {
                        JSONObject singlePackage = packagesArray.getJSONObject(j);
                        if (!ids.contains(singlePackage.getString("id"))) {
                            count++;
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Builds a new centrifuge client with the access token, connects it, and subscribes to the
     * driver's upcoming-stop channel. Published events of action R may offer the refresh dialog.
     * Connection and subscription results are only logged.
     */
    private void initPubSub() {
        client = new Client(
                "wss://app.fleetroute.example/pubsub/pubsub?format=protobuf",
                new Options(),
                new EventListener() {
                    @Override
                    public void onConnect(Client client, ConnectEvent event) {
                        Log.d("PS-UpcomingStops", "Connected");
                    }

                    @Override
                    public void onDisconnect(Client client, DisconnectEvent event) {
                        Log.d("PS-UpcomingStops", "Disconnected: " + event.getReason());
                    }
                }
        );

        client.setToken(userDataSource.getAccessToken());
        client.connect();

        // The channel path is built from the org id and the driver id, so each driver receives
        // only their own updates.
        String channel = "org/" + userDataSource.getOrgId() + "/upcoming-stop-with-breaks" + "/" + userDataSource.getUserDriverId();

        Subscription subscription = client.newSubscription(
                channel,
                new SubscriptionEventListener() {
                    @Override
                    public void onSubscribeSuccess(Subscription sub, SubscribeSuccessEvent event) {
                        Log.d("PS-UpcomingStops", "Subscribed");
                    }

                    @Override
                    public void onSubscribeError(Subscription sub, SubscribeErrorEvent event) {
                        Log.d("PS-UpcomingStops", "Subscription-Error: " + event.getMessage());
                    }

                    @Override
                    public void onPublish(Subscription sub, PublishEvent event) {
                        // Event data is UTF-8 JSON, with the action under a and its payload under
                        // d. Any parse error is logged and the event is dropped.
                        String data = new String(event.getData(), StandardCharsets.UTF_8);
                        Log.d("PS-UpcomingStops", "Data: " + data);

                        try {
                            JSONObject eventObject = new JSONObject(data);
                            // A refresh event for other stops than the shown ones asks the user to reload
                            if (eventObject.getString("a").equals("R")) {
                                JSONObject messageObject = eventObject.getJSONObject("d");
                                // When the id counts match, the ids are compared by their JSON
                                // text, which depends on order. [12,13] against the same ids stays
                                // silent, but [13,12] offers a reload. A null list or a different
                                // count always offers it, unless the screen is finishing.
                                if (!messageObject.isNull("stop_ids") && messageObject.getJSONArray("stop_ids").length() == currentOrderObject.getJSONArray("stop_ids").length()) {
                                    if (messageObject.getJSONArray("stop_ids").toString().equals(currentOrderObject.getJSONArray("stop_ids").toString()) || isFinishing())
                                        return;

                                    // Publish callbacks arrive off the UI thread, so the dialog is
                                    // posted to it. The flag is checked and set there, so two
                                    // quick events show one dialog.
                                    runOnUiThread(() -> {
                                        if (!isRefreshShown) {
                                            isRefreshShown = true;
                                            showRefreshDialog();
                                        }
                                    });
                                } else {
                                    if (isFinishing())
                                        return;

                                    runOnUiThread(() -> {
                                        if (!isRefreshShown) {
                                            isRefreshShown = true;
                                            showRefreshDialog();
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
        );
        subscription.subscribe();
    }

    /**
     * Confirming closes this screen; cancelling only dismisses the dialog. Tapping outside also
     * dismisses it, because the dialog is cancelable.
     */
    private void showRefreshDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_refresh);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        CardView dialogRefreshCV = dialog.findViewById(R.id.dialogRefreshCV);
        CardView dialogRefreshCancelCV = dialog.findViewById(R.id.dialogRefreshCancelCV);

        dialogRefreshCV.setOnClickListener(view -> finish());

        dialogRefreshCancelCV.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Replaces T and Z with spaces, parses the result with DATE_TIME_FORMAT as GMT, and reads the
     * hour and minute in the device's default zone, because Calendar.getInstance uses it.
     * DecimalFormat 00 pads both parts, so hour 9 and minute 5 give 09:05. Any parse error returns
     * an empty string.
     */
    private String convertedTime(String time) {
        String returnValue = "";
        String myTime = time.replace("T", " ").replace("Z", " ");
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calendar = Calendar.getInstance();

        try {
            calendar.setTime(sdf.parse(myTime));
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            DecimalFormat df = new DecimalFormat("00");
            returnValue = df.format(hourOfDay) + ":" + df.format(minute);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Parses like convertedTime, then appends the day, the month name and the year. The month name
     * comes from settingsDataSource.monthOfYear, indexed by the zero-based Calendar month. For
     * example, hour 14, minute 3, day 7 and month index 2 give 14:03 7. followed by the third
     * entry and the year. Errors return an empty string.
     */
    private String infoTimeConverter(String time) {
        String returnValue = "";
        String myTime = time.replace("T", " ").replace("Z", " ");
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calendar = Calendar.getInstance();

        try {
            calendar.setTime(sdf.parse(myTime));
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String dayNumber = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            String monthName = settingsDataSource.monthOfYear()[calendar.get(Calendar.MONTH)];
            int yearName = calendar.get(Calendar.YEAR);

            DecimalFormat df = new DecimalFormat("00");
            returnValue = df.format(hourOfDay) + ":" + df.format(minute) + " " + dayNumber + ". " + monthName + " " + yearName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return returnValue;
    }

    /**
     * The current instant in UTC, with milliseconds, as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", whatever
     * the device zone.
     */
    private String currentTimeStamp() {
        // Locale.US keeps the digits ASCII whatever the device language, so the stamp parses the
        // same on every device.
        SimpleDateFormat stamp = new SimpleDateFormat(DATE_TIME_FORMAT_TZ, Locale.US);
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        return stamp.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Builds one entry per stop id with an empty packages list. For example, stop_ids [12,13]
     * becomes two objects with stop_id 12 and 13. It serves as the stops payload until the
     * registration screen sends real data.
     */
    private JSONArray emptyStopObjects() {
        JSONArray returnArray = new JSONArray();
        try {
            List<String> ids = toStringList(currentOrderObject.getJSONArray("stop_ids"));
            for (int i = 0; i < ids.size(); i++) {
                try {
                    JSONObject emptyStopObject = new JSONObject();
                    // Integer.valueOf turns each text id into a number, so the stop_id is sent as
                    // 12 rather than the string 12. An entry that fails to build is logged and
                    // left out.
                    emptyStopObject.put("stop_id", Integer.valueOf(ids.get(i)));
                    emptyStopObject.put("packages", new JSONArray());
                    returnArray.put(emptyStopObject);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return returnArray;
    }

    /**
     * Opens a maps web address for driving to the given point with ACTION_VIEW, and the system
     * picks the app that handles it. For example, lat 10.5 and lng 20.25 give the destination
     * 10.5,20.25.
     */
    private void externalNavigation(double lat, double lng) {
        myGPS.getLatitude();
        myGPS.getLongitude();
        String daddr = lat + "," + lng;
        String url = "http://maps.google.com/maps?" + "daddr=" + daddr + "&mode=driving";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shown after the call permission is denied. Its positive button opens this app's details page
     * in the system settings, where the permission can be granted by hand.
     */
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(getResources().getString(R.string.call_settings));
        alertDialog.setMessage(getResources().getString(R.string.give_phone_permission));
        alertDialog.setPositiveButton(getResources().getString(R.string.go_to_settings), (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        });
        alertDialog.show();
    }
}
