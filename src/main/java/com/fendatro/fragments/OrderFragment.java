/*
 * Renders a driver's stop dashboard from data held in UserDataSource: weight, distance, stops
 * left, estimated finish, and three expandable lists of today's, future and missed stops. Network
 * calls only write fresh JSON into UserDataSource. The views are redrawn when initData runs at the
 * end of the statistics request, so a stops-list refresh, whether from resume, pull-to-refresh or
 * a pub-sub push, ends by requesting statistics. Picking a stop opens its detail screen, or a
 * break dialog whose buttons post a break status and then reload the stops or the upcoming stop. A
 * 401 on the stops list triggers a token refresh and a retry, and a failed refresh wipes stored
 * data and restarts at SplashActivity.
 */
package com.fendatro.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.OrderDetailActivity;
import com.fendatro.R;
import com.fendatro.SplashActivity;
import com.fendatro.adapters.UpcomingStopsListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.SettingsDataSource;
import com.fendatro.databases.UserDataSource;
import com.fendatro.services.UpdateGpsService;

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

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers called here without a qualifier, such as decodeUTFString, parseVolleyErrorAlert,
 * showErrorAlert, DATE_TIME_FORMAT and BROADCAST_USER_OFFLINE, come through WebConstants, since
 * Fragment declares none of them.
 */
public class OrderFragment extends Fragment implements WebConstants {

    /**
     * View references are bound in onCreateView, so every method that touches them must run after
     * the view exists.
     */
    RelativeLayout fragmentOrderTodaysStopRL, fragmentOrderFutureStopRL, fragmentOrderMissedStopRL, fragmentOrderWeightProgressLeftRL, fragmentOrderWeightProgressRightRL;
    TextView fragmentOrderDistanceTV, fragmentOrderStopsLeftTV, fragmentOrderMaxWeightTV, fragmentOrderCurrentWeightTV, fragmentOrderEstimatedDoneTV, fragmentOrderTodaysStopCountTV, fragmentOrderFutureStopCountTV, fragmentOrderMissedStopCountTV, fragmentOrderTodaysStopToggleTV, fragmentOrderFutureStopToggleTV, fragmentOrderMissedStopToggleTV;
    RecyclerView fragmentOrderTodaysStopsRecyclerView, fragmentOrderFutureStopsRecyclerView, fragmentOrderMissedStopsRecyclerView;
    LinearLayout fragmentOrderFutureStopLL, fragmentOrderMissedStopLL;
    SwipeRefreshLayout fragmentOrderSwipeRefreshLayout;
    CardView fragmentOrderTodaysStopCountCV, fragmentOrderFutureStopCountCV, fragmentOrderMissedStopCountCV;
    /**
     * One dialog is shared by the statistics, break-status and upcoming-stop requests, each
     * showing and dismissing it in its own callbacks, so when calls overlap the first one to
     * finish hides it for all.
     */
    ProgressDialog progressDialog;
    UserDataSource userDataSource;
    SettingsDataSource settingsDataSource;
    /**
     * Fixed capacity in kg, not reassigned in this class; it is the label's maximum and the
     * divisor in getPercentage, so it must stay non-zero.
     */
    int maxWeight = 1000;
    /**
     * Sentinel compared against the value returned by BaseActivity.getConnectionStatus to detect
     * that no network is available.
     */
    private final int NETWORK_STATUS_NOT_CONNECTED = -1010;
    /**
     * Replaced with a new client on every onResume and disconnected in onPause and onDestroy; the
     * field keeps the last instance after it is disconnected.
     */
    Client client;

    public OrderFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout, binds all views, wires pull-to-refresh and starts the first statistics
     * load; the stops list itself is requested from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, container, false);

        progressDialog = new ProgressDialog(getContext());
        userDataSource = UserDataSource.sharedInstance(getContext());
        settingsDataSource = SettingsDataSource.sharedInstance(getContext());
        fragmentOrderDistanceTV = view.findViewById(R.id.fragmentOrderDistanceTV);
        fragmentOrderStopsLeftTV = view.findViewById(R.id.fragmentOrderStopsLeftTV);
        fragmentOrderMaxWeightTV = view.findViewById(R.id.fragmentOrderMaxWeightTV);
        fragmentOrderCurrentWeightTV = view.findViewById(R.id.fragmentOrderCurrentWeightTV);
        fragmentOrderEstimatedDoneTV = view.findViewById(R.id.fragmentOrderEstimatedDoneTV);
        fragmentOrderTodaysStopCountTV = view.findViewById(R.id.fragmentOrderTodaysStopCountTV);
        fragmentOrderFutureStopCountTV = view.findViewById(R.id.fragmentOrderFutureStopCountTV);
        fragmentOrderMissedStopCountTV = view.findViewById(R.id.fragmentOrderMissedStopCountTV);
        fragmentOrderTodaysStopToggleTV = view.findViewById(R.id.fragmentOrderTodaysStopToggleTV);
        fragmentOrderFutureStopToggleTV = view.findViewById(R.id.fragmentOrderFutureStopToggleTV);
        fragmentOrderMissedStopToggleTV = view.findViewById(R.id.fragmentOrderMissedStopToggleTV);
        fragmentOrderTodaysStopCountCV = view.findViewById(R.id.fragmentOrderTodaysStopCountCV);
        fragmentOrderFutureStopCountCV = view.findViewById(R.id.fragmentOrderFutureStopCountCV);
        fragmentOrderMissedStopCountCV = view.findViewById(R.id.fragmentOrderMissedStopCountCV);
        fragmentOrderSwipeRefreshLayout = view.findViewById(R.id.fragmentOrderSwipeRefreshLayout);
        fragmentOrderFutureStopLL = view.findViewById(R.id.fragmentOrderFutureStopLL);
        fragmentOrderMissedStopLL = view.findViewById(R.id.fragmentOrderMissedStopLL);
        fragmentOrderTodaysStopsRecyclerView = view.findViewById(R.id.fragmentOrderTodaysStopsRecyclerView);
        fragmentOrderFutureStopsRecyclerView = view.findViewById(R.id.fragmentOrderFutureStopsRecyclerView);
        fragmentOrderMissedStopsRecyclerView = view.findViewById(R.id.fragmentOrderMissedStopsRecyclerView);
        fragmentOrderTodaysStopRL = view.findViewById(R.id.fragmentOrderTodaysStopRL);
        fragmentOrderFutureStopRL = view.findViewById(R.id.fragmentOrderFutureStopRL);
        fragmentOrderMissedStopRL = view.findViewById(R.id.fragmentOrderMissedStopRL);
        fragmentOrderWeightProgressLeftRL = view.findViewById(R.id.fragmentOrderWeightProgressLeftRL);
        fragmentOrderWeightProgressRightRL = view.findViewById(R.id.fragmentOrderWeightProgressRightRL);

        // A pull reloads the stops list, which then chains into statistics and initData; the
        // spinner is cleared in either callback of the stops request.
        fragmentOrderSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getStopsListApi();
            }
        });

        // The first render comes from this request's callbacks calling initData, using whatever
        // stop lists are already stored locally, even when the request fails.
        getDriverStatisticsApi(true);

        return view;
    }

    /**
     * Opens the live stop feed, reloads the stops, then shows a connectivity alert if offline; the
     * requests are queued before the check, so they still run and fail through their own error
     * handlers.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A fresh client is needed here because onPause disconnected the previous one.
        initPubSub();
        getStopsListApi();
        int networkStatus = BaseActivity.getConnectionStatus(getContext());
        if(networkStatus == NETWORK_STATUS_NOT_CONNECTED){
            showErrorAlert(getActivity(), getResources().getString(R.string.error), "Please check your internet connection & try again");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(client != null)
            client.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(client != null)
            client.disconnect();
    }

    /**
     * Redraws the whole screen from UserDataSource, building new adapters and click listeners on
     * each call. Everything sits in one try block, so an exception at any step skips all the
     * rendering after it.
     */
    private void initData() {
        try {
            fragmentOrderMaxWeightTV.setText(maxWeight+" kg max");
            // getDateWithoutYear shows "-" when the stored end time cannot be parsed.
            fragmentOrderEstimatedDoneTV.setText(getDateWithoutYear(userDataSource.getStatisticEndTimeMin()));
            fragmentOrderDistanceTV.setText(userDataSource.getStatisticRemainingDistance()+" km");
            fragmentOrderCurrentWeightTV.setText(userDataSource.getStatisticCurrentWeight()+ " kg");
            fragmentOrderStopsLeftTV.setText(String.valueOf(userDataSource.getStatisticStopsLeft()));

            // Integer percentage of capacity; for example 250 kg of 1000 gives 25, and 999 kg
            // gives 99 because the division truncates.
            int percentage = getPercentage(userDataSource.getStatisticCurrentWeight(), maxWeight);
            // Clamp the weights so both halves of the weight bar stay visible
            float progress1 = 0f;
            float progress2 = 0f;
            // With 25 percent the halves get weights 25 and 75; 20 kg gives 2 percent and is
            // raised to 4/96; 1200 kg gives 120 and is lowered to 96/4.
            if (percentage < 4) {
                progress1 = 4.0f;
                progress2 = 96.0f;
            } else if (percentage > 96) {
                progress1 = 96.0f;
                progress2 = 4.0f;
            } else {
                progress1 = percentage;
                progress2 = 100 - percentage;
            }
            // A width of 0 lets the parent LinearLayout split the row by weight, so the two
            // weights act as shares of the bar.
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progress1);
            fragmentOrderWeightProgressLeftRL.setLayoutParams(layoutParams1);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progress2);
            // The right half gets a start margin of dp_16, which leaves a visible gap between the
            // two halves.
            layoutParams.setMarginStart((int) getResources().getDimension(R.dimen.dp_16));
            fragmentOrderWeightProgressRightRL.setLayoutParams(layoutParams);

            // The count is shown even when it is zero, but the expand toggle appears only when
            // there is at least one stop; the header click handler checks that toggle.
            JSONArray todaysStopListArray = userDataSource.getUserTodaysStopList();
            if(todaysStopListArray.length() > 0)
                fragmentOrderTodaysStopToggleTV.setVisibility(View.VISIBLE);
            else
                fragmentOrderTodaysStopToggleTV.setVisibility(View.GONE);
            fragmentOrderTodaysStopCountTV.setText(String.valueOf(todaysStopListArray.length()));
            UpcomingStopsListAdapter todaysStopListAdapter = new UpcomingStopsListAdapter(getContext(), todaysStopListArray);
            fragmentOrderTodaysStopsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            fragmentOrderTodaysStopsRecyclerView.setAdapter(todaysStopListAdapter);
            // While a break stored under "break" is running, any selection reopens the
            // running-break dialog, so no other stop can be opened during a break. Otherwise a
            // "break" stop opens the start-break dialog and any other stop opens
            // OrderDetailActivity with its JSON as "data". A stop without "stop_type" throws and
            // the tap does nothing.
            todaysStopListAdapter.setOnSelectListener(new UpcomingStopsListAdapter.OnSelectListener() {
                @Override
                public void onSelect(JSONObject jsonObject) {
                    if(userDataSource.getUserBreak() != null){
                        breakDialog(true, userDataSource.getUserBreak());
                    }else {
                        try {
                            if (jsonObject.getString("stop_type").equals("break"))
                                breakDialog(false, jsonObject);
                            else {
                                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                                intent.putExtra("data", jsonObject.toString());
                                intent.putExtra("upcomingStop", false);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Toggles between expanded and collapsed and swaps the label; it does nothing while
            // the toggle is hidden, which is the case for an empty list.
            fragmentOrderTodaysStopRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(fragmentOrderTodaysStopToggleTV.getVisibility() == View.VISIBLE) {
                        if (fragmentOrderTodaysStopsRecyclerView.getVisibility() == View.VISIBLE) {
                            fragmentOrderTodaysStopToggleTV.setText(getResources().getString(R.string.expand));
                            fragmentOrderTodaysStopsRecyclerView.setVisibility(View.GONE);
                        } else {
                            fragmentOrderTodaysStopToggleTV.setText(getResources().getString(R.string.collapse));
                            fragmentOrderTodaysStopsRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Unlike today's section, the whole future section container is hidden when the list
            // is empty.
            JSONArray futureStopListArray = userDataSource.getUserUpcomingStopList();
            if(futureStopListArray.length() > 0) {
                fragmentOrderFutureStopLL.setVisibility(View.VISIBLE);
                fragmentOrderFutureStopToggleTV.setVisibility(View.VISIBLE);
            }
            else {
                fragmentOrderFutureStopLL.setVisibility(View.GONE);
                fragmentOrderFutureStopToggleTV.setVisibility(View.GONE);
            }
            fragmentOrderFutureStopCountTV.setText(String.valueOf(futureStopListArray.length()));
            UpcomingStopsListAdapter futureStopListAdapter = new UpcomingStopsListAdapter(getContext(), futureStopListArray);
            fragmentOrderFutureStopsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            fragmentOrderFutureStopsRecyclerView.setAdapter(futureStopListAdapter);
            // Same selection rule as today's list, including the running-break override.
            futureStopListAdapter.setOnSelectListener(new UpcomingStopsListAdapter.OnSelectListener() {
                @Override
                public void onSelect(JSONObject jsonObject) {
                    if(userDataSource.getUserBreak() != null){
                        breakDialog(true, userDataSource.getUserBreak());
                    }else {
                        try {
                            if (jsonObject.getString("stop_type").equals("break"))
                                breakDialog(false, jsonObject);
                            else {
                                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                                intent.putExtra("data", jsonObject.toString());
                                intent.putExtra("upcomingStop", false);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Same expand/collapse behaviour as today's header, gated on the future toggle being
            // visible.
            fragmentOrderFutureStopRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(fragmentOrderFutureStopToggleTV.getVisibility() == View.VISIBLE) {
                        if (fragmentOrderFutureStopsRecyclerView.getVisibility() == View.VISIBLE) {
                            fragmentOrderFutureStopToggleTV.setText(getResources().getString(R.string.expand));
                            fragmentOrderFutureStopsRecyclerView.setVisibility(View.GONE);
                        } else {
                            fragmentOrderFutureStopToggleTV.setText(getResources().getString(R.string.collapse));
                            fragmentOrderFutureStopsRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Missed stops follow the future-stops pattern: the section is hidden entirely when
            // empty.
            JSONArray missedStopListArray = userDataSource.getUserMissedStopList();
            if(missedStopListArray.length() > 0) {
                fragmentOrderMissedStopLL.setVisibility(View.VISIBLE);
                fragmentOrderMissedStopToggleTV.setVisibility(View.VISIBLE);
            }
            else {
                fragmentOrderMissedStopLL.setVisibility(View.GONE);
                fragmentOrderMissedStopToggleTV.setVisibility(View.GONE);
            }
            fragmentOrderMissedStopCountTV.setText(String.valueOf(missedStopListArray.length()));
            UpcomingStopsListAdapter missedStopListAdapter = new UpcomingStopsListAdapter(getContext(), missedStopListArray);
            fragmentOrderMissedStopsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            fragmentOrderMissedStopsRecyclerView.setAdapter(missedStopListAdapter);
            // Same selection rule as the other two lists.
            missedStopListAdapter.setOnSelectListener(new UpcomingStopsListAdapter.OnSelectListener() {
                @Override
                public void onSelect(JSONObject jsonObject) {
                    if(userDataSource.getUserBreak() != null){
                        breakDialog(true, userDataSource.getUserBreak());
                    }else {
                        try {
                            if (jsonObject.getString("stop_type").equals("break"))
                                breakDialog(false, jsonObject);
                            else {
                                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                                intent.putExtra("data", jsonObject.toString());
                                intent.putExtra("upcomingStop", false);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Expand/collapse for the missed list, gated on its toggle being visible.
            fragmentOrderMissedStopRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(fragmentOrderMissedStopToggleTV.getVisibility() == View.VISIBLE) {
                        if (fragmentOrderMissedStopsRecyclerView.getVisibility() == View.VISIBLE) {
                            fragmentOrderMissedStopToggleTV.setText(getResources().getString(R.string.expand));
                            fragmentOrderMissedStopsRecyclerView.setVisibility(View.GONE);
                        } else {
                            fragmentOrderMissedStopToggleTV.setText(getResources().getString(R.string.collapse));
                            fragmentOrderMissedStopsRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows one of two dialog modes. A running break shows only OK plus the minutes left. A
     * planned break shows Start and Jump over plus its length. All three buttons are wired in both
     * modes, but only the visible ones can be tapped.
     */
    private void breakDialog(boolean isRunningBreak, JSONObject jsonObject) {
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_break);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();
        CardView okCV = dialog.findViewById(R.id.dialogBreakOkCV);
        CardView startCV = dialog.findViewById(R.id.dialogBreakStartCV);
        CardView jumpOverCV = dialog.findViewById(R.id.dialogBreakJumpOverCV);
        TextView titleTV = dialog.findViewById(R.id.dialogBreakTitleTV);
        TextView descriptionTV = dialog.findViewById(R.id.dialogBreakDescriptionTV);
        if(isRunningBreak){
            startCV.setVisibility(View.GONE);
            okCV.setVisibility(View.VISIBLE);
            jumpOverCV.setVisibility(View.GONE);
        }else{
            okCV.setVisibility(View.GONE);
            startCV.setVisibility(View.VISIBLE);
            jumpOverCV.setVisibility(View.VISIBLE);
        }

        // If parsing fails, the title and description keep their layout defaults while the buttons
        // below still work.
        try {
            if (isRunningBreak) {
                titleTV.setText(getResources().getString(R.string.you_are_on_a_break));
                // Break end equals "estimated_start" plus "estimated_time_on_stop" minutes; for
                // example, a start of 10:00 UTC with 30 minutes ends at 10:30, and at 10:12 the
                // dialog reports 18 minutes left.
                int leftMinutes = jsonObject.getInt("estimated_time_on_stop");
                // The ISO "T" and "Z" are stripped so the text can be parsed with
                // DATE_TIME_FORMAT, and the time zone is pinned to GMT because "Z" marks UTC.
                String dateFinal = jsonObject.getString("estimated_start").replace("T", " ").replace("Z", "");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = simpleDateFormat.parse(dateFinal);
                Calendar calendarBreakEnd=Calendar.getInstance();
                calendarBreakEnd.setTime(date);
                calendarBreakEnd.add(Calendar.MINUTE,leftMinutes);

                Date endDateTime=calendarBreakEnd.getTime();

                Calendar calendarCurrentTime=Calendar.getInstance();
                Date currentTime=calendarCurrentTime.getTime();


                if(currentTime.before(endDateTime)){
                    // The millisecond difference is divided by 60000 with integer division, so 18
                    // minutes 50 seconds shows as 18.
                    int remainingTime= (int) ((calendarBreakEnd.getTimeInMillis() - calendarCurrentTime.getTimeInMillis())/60000);
                    descriptionTV.setText(getResources().getString(R.string.running_break_desc).replace("<MINUTE>", String.valueOf(remainingTime)));
                }else{
                    descriptionTV.setText(getResources().getString(R.string.break_time_elapsed));
                }

            } else {
                String breakDesc = getResources().getString(R.string.start_break_desc);
                // The raw minute string from the stop is used both in the title and for the
                // <MINUTE> placeholder in the description.
                titleTV.setText(jsonObject.getString("estimated_time_on_stop") + " " + getResources().getString(R.string.min_break));
                descriptionTV.setText(breakDesc.replace("<MINUTE>", jsonObject.getString("estimated_time_on_stop")));
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        // Start sends the first entry of "stop_ids" as the break id with status "arrived"; the
        // dialog is passed along and is dismissed only after a successful response.
        startCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int stopId = 0;
                try {
                    stopId = jsonObject.getJSONArray("stop_ids").getInt(0);
                    submitBreakStatusApi(dialog, stopId, "arrived", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        okCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Jump over opens a confirmation dialog and closes this one at once, whatever the user
        // later chooses.
        jumpOverCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int stopId = 0;
                try {
                    stopId = jsonObject.getJSONArray("stop_ids").getInt(0);
                    cancelBreakDialog(stopId, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks the user to confirm skipping a break. It cannot be dismissed by tapping outside, so the
     * user must choose. "Yes" posts status "cancelled" and closes immediately without waiting for
     * the response.
     */
    private void cancelBreakDialog(int stopId, JSONObject jsonObject) {
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_alert_cancel_break);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();
        CardView noCV = dialog.findViewById(R.id.dialogAlertCancelBreakNoCV);
        CardView yesCV = dialog.findViewById(R.id.dialogAlertCancelBreakYesCV);

        yesCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitBreakStatusApi(dialog, stopId, "cancelled", jsonObject);
                dialog.dismiss();
            }
        });

        noCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts a break status change with the token as the Authorization header. On success it
     * dismisses the given dialog and reloads the data that the new status affects. On error it
     * hands the URL and body to parseVolleyErrorAlert.
     */
    private void submitBreakStatusApi(Dialog dialog, int breakId, String breakStatus, JSONObject jsonObject) {
        progressDialog.show();
        // Created outside the request so the error handler can report the same body; its fields
        // are filled only when getBody runs.
        JSONObject bodyObject = new JSONObject();
        StringRequest stringRequest =new StringRequest(Request.Method.POST, "https://dispatch.fleet-service.example/api/v2/mobile-app/break",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        if(dialog != null)
                            dialog.dismiss();
                        // After "cancelled" the full stops list is reloaded; after "arrived" the
                        // upcoming stop is fetched, which stores the break and shows the
                        // running-break dialog. Any other status clears the stored break and
                        // starts UpdateGpsService.
                        if(breakStatus.equals("cancelled"))
                            getStopsListApi();
                        else if(breakStatus.equals("arrived"))
                            getUpcomingStopsApi();
                        else {
                            userDataSource.removeUserData("break");
                            getActivity().startService(new Intent(getActivity(), UpdateGpsService.class));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                parseVolleyErrorAlert(error, "https://dispatch.fleet-service.example/api/v2/mobile-app/break", bodyObject.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    bodyObject.put("break_id", breakId);
                    bodyObject.put("new_status", breakStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return bodyObject.toString().getBytes();
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = BaseActivity.getRequestQueue(getContext());
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the next stop and stores it under "upcomingStop". An arrived break is also saved
     * under "break", which switches every list selection to the running-break dialog, then an
     * offline broadcast is sent and the dialog shown. A break not yet arrived is dropped; any
     * other stop stays stored.
     */
    private void getUpcomingStopsApi() {
        progressDialog.show();
        StringRequest stringRequest =new StringRequest(Request.Method.GET, "https://dispatch.fleet-service.example/api/v2/mobile-app/stops/upcoming?includeBreaks=true",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        if (response != null && !response.equals("")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                                        // The stop is saved before it is inspected, because the
                                        // checks below read it back through getUserUpcomingStop.
                                        userDataSource.addUserData("upcomingStop", jsonObject.toString());
                                        if(userDataSource.getUserUpcomingStop().getString("stop_type").equals("break")){
                                            if (userDataSource.getUserUpcomingStop().getString("status").equals("arrived")){
                                                userDataSource.addUserData("break", userDataSource.getUserUpcomingStop().toString());
                                                // Sent through LocalBroadcastManager, so only
                                                // receivers registered in this app process get it.
                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BROADCAST_USER_OFFLINE));
                                                breakDialog(true, userDataSource.getUserBreak());
                                            }else {
                                                userDataSource.removeUserData("upcomingStop");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        userDataSource.removeUserData("upcomingStop");
                                    }
                        }else{
                            userDataSource.removeUserData("upcomingStop");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                parseVolleyErrorAlert(error, "https://dispatch.fleet-service.example/api/v2/mobile-app/stops/upcoming?includeBreaks=true",
                         new JSONObject().toString());

                // A failed request also clears the stored upcoming stop, just as an empty response
                // does.
                userDataSource.removeUserData("upcomingStop");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = BaseActivity.getRequestQueue(getContext());
        requestQueue.add(stringRequest);
    }

    /**
     * Exchanges the stored refresh token and sequence for new tokens. On success it saves them and
     * retries the stops list, so each new 401 there leads to another refresh. On failure it wipes
     * user and settings data, opens SplashActivity and finishes the host activity.
     */
    private void refreshTokenForStopListApi(){
        fragmentOrderSwipeRefreshLayout.setRefreshing(true);
        // Organisation and role ids from UserDataSource go into the query string, not the body.
        String url ="https://dispatch.fleet-service.example/api/v2/authenticate/refresh?orgid="+userDataSource.getOrgId()+"&roleid="+userDataSource.getRoleId();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fragmentOrderSwipeRefreshLayout.setRefreshing(false);
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                userDataSource.updateRefreshToken(jsonObject);
                                getStopsListApi();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();
                startActivity(new Intent(getContext(), SplashActivity.class));
                getActivity().finish();

            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("token", userDataSource.getRefreshToken());
                    jsonObject.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jsonObject.toString().getBytes();
            }
            @Override
            public Map<String, String> getHeaders() {
                // No Authorization header is sent here; the refresh token in the body identifies
                // the session.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = BaseActivity.getRequestQueue(getContext());
        // The request queue's cache is cleared before the refresh is queued, so cached responses
        // are dropped.
        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    /**
     * Loads all stops with breaks included and stores the array under "stopsList". An empty
     * response removes the stored list, while a parse failure keeps the previous one. Either way
     * it then requests statistics with the progress dialog, which redraws the lists.
     */
    private void getStopsListApi() {
        fragmentOrderSwipeRefreshLayout.setRefreshing(true);
        StringRequest stringRequest =new StringRequest(Request.Method.GET, "https://dispatch.fleet-service.example/api/v2/mobile-app/stops?includeBreaks=true",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fragmentOrderSwipeRefreshLayout.setRefreshing(false);
                        if (response != null && !response.equals("")) {
                            try {
                                JSONArray jsonArray = new JSONArray(decodeUTFString(response));
                                userDataSource.addUserData("stopsList", jsonArray.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            userDataSource.removeUserData("stopsList");
                        }
                        // Runs on every successful response, including a parse failure, so the
                        // screen is redrawn from whatever list is stored.
                        getDriverStatisticsApi(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                parseVolleyErrorAlert(error, "https://dispatch.fleet-service.example/api/v2/mobile-app/stops?includeBreaks=true",
                         new JSONObject().toString());
                // Only a 401 that carries a network response starts a token refresh; other errors
                // leave the stored list and the screen as they are.
                if(error.networkResponse!=null && error.networkResponse.statusCode ==401){
                  refreshTokenForStopListApi();
                }
                // The spinner is cleared right after the refresh is queued;
                // refreshTokenForStopListApi sets it again while the refresh runs.
                fragmentOrderSwipeRefreshLayout.setRefreshing(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = BaseActivity.getRequestQueue(getContext());
        requestQueue.add(stringRequest);
    }

    /**
     * Math.abs keeps negative weights as positive percentages; y is the divisor and must be
     * non-zero.
     */
    private int getPercentage(int x, int y) {
        return Math.abs(x * 100 / y);
    }
    /**
     * Opens a pub-sub connection authorised with the access token and subscribes to the driver's
     * stop channel. A message whose "a" field is "R" carries the full list in "d", which replaces
     * "stopsList" before a statistics reload without the progress dialog. Other messages are
     * ignored, and connection events are only logged.
     */
    private void initPubSub(){
        client = new Client("wss://dispatch.fleet-service.example/pubsub/pubsub?format=protobuf", new Options(), new EventListener() {
            @Override
            public void onConnect(Client client, ConnectEvent event) {
                Log.d("PS-ListStops", "Connected");
            }

            @Override
            public void onDisconnect(Client client, DisconnectEvent event) {
                Log.d("PS-ListStops", "Disconnected: "+event.getReason());
            }
        });

        client.setToken(userDataSource.getAccessToken());
        client.connect();

        // The channel is built from the organisation id and the driver id, so each driver receives
        // only their own stop updates.
        String channel = "org/"+userDataSource.getOrgId()+"/stops-with-breaks/"+userDataSource.getUserDriverId();
        Subscription subscription = client.newSubscription(channel, new SubscriptionEventListener() {
            @Override
            public void onSubscribeSuccess(Subscription sub, SubscribeSuccessEvent event) {
                Log.d("PS-ListStops", "Subscribed");
            }

            @Override
            public void onSubscribeError(Subscription sub, SubscribeErrorEvent event) {
                Log.d("PS-ListStops", "Subscription-Error: "+event.getMessage());
            }

            @Override
            public void onPublish(Subscription sub, PublishEvent event) {
                // The payload bytes are read as UTF-8 JSON text.
                String data = new String(event.getData(), StandardCharsets.UTF_8);
                Log.d("PS-ListStops", "Data: "+data);
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    if(jsonObject.getString("a").equals("R")){
                        userDataSource.addUserData("stopsList", jsonObject.getJSONArray("d").toString());
                        // The refresh is posted to the main thread, where the fragment's views
                        // live. If the fragment is detached, getActivity() returns null, the
                        // exception is caught below, and the list stays stored but is not redrawn.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getDriverStatisticsApi(false);
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        subscription.subscribe();
    }

    /**
     * Fetches driver statistics and stores them under "driverStatistics", showing the progress
     * dialog only when isProgress is true. initData runs after both success and error, so the
     * screen always redraws from the stored values. A parse failure keeps the previous statistics.
     */
    private void getDriverStatisticsApi(boolean isProgress) {
        if(isProgress){
            progressDialog.show();
        }

        StringRequest stringRequest =new StringRequest(Request.Method.GET, "https://dispatch.fleet-service.example/api/v2/mobile-app/upcoming/statistics",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(isProgress){progressDialog.dismiss();}
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                                userDataSource.addUserData("driverStatistics", jsonObject.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        initData();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isProgress){progressDialog.dismiss();}
                error.printStackTrace();
                // Redraws before showing the error alert, so cached figures appear even when the
                // request fails.
                initData();
                parseVolleyErrorAlert(error, "https://dispatch.fleet-service.example/api/v2/mobile-app/upcoming/statistics",
                         new JSONObject().toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue requestQueue = BaseActivity.getRequestQueue(getContext());
        requestQueue.add(stringRequest);
    }

    /**
     * Turns a UTC ISO timestamp into "HH:mm dd. MMM" text with a short month name in the default
     * locale. The input is parsed as GMT, but the output formatter has no zone set, so it shows
     * the device's local time. Any parse failure returns "-".
     */
    public String getDateWithoutYear(String isoDate) {
        String dateFinal = isoDate.replace("T", " ").replace("Z", "");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd. MMM", Locale.getDefault());
            Date date = simpleDateFormat.parse(dateFinal);
            Objects.requireNonNull(date);
            return dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }
}
