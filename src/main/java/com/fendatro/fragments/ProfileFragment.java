/*
 * Shows the driver's profile screen, filled from UserDataSource with name, initials, company,
 * vehicles and today's work status, and lets the driver switch between online and offline with a
 * POST to the user-status endpoint. A tap on the status card checks either the stop list (when
 * online) or the notification channel (when offline), then calls updateDriverStatusApi. Its
 * success handler flips the stored status, repaints the status views, and either starts
 * UpdateGpsService or broadcasts going offline. A 401 goes through refreshTokenApi, which stores
 * new tokens and repeats the status call with the same dialog and unassign flag, or wipes stored
 * data and returns to the splash screen if the refresh fails.
 */
package com.fendatro.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mapbox.mapboxsdk.Mapbox;
import com.fendatro.AccountDetailsActivity;
import com.fendatro.MoreSettingsActivity;
import com.fendatro.PickVehicleActivity;
import com.fendatro.R;
import com.fendatro.SplashActivity;
import com.fendatro.WorkScheduleActivity;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.SettingsDataSource;
import com.fendatro.databases.UserDataSource;
import com.fendatro.services.UpdateGpsService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebConstants so the broadcast action constants used in the status success handler can
 * be named without a qualifier.
 */
public class ProfileFragment extends Fragment implements WebConstants {

    /**
     * Shown before each of the two network requests and dismissed in both the success and error
     * callbacks of each.
     */
    ProgressDialog progressDialog;
    /**
     * Every online/offline decision in this class reads isUserOnline from this source, not from
     * the views. It also supplies the stop list, the tokens and the profile fields.
     */
    UserDataSource userDataSource;
    /**
     * Keeps a copy of the online flag, written through setUserOnline each time init or a
     * successful status update runs.
     */
    SettingsDataSource settingsDataSource;

    TextView fragmentProfileNameTV;
    TextView fragmentProfileLogoutTV;
    TextView fragmentProfileGoOnlineTV;
    TextView fragmentProfileInitialsTV;
    TextView fragmentProfileGoOnlineTV2;
    TextView fragmentProfileTodayWorkTV;
    TextView fragmentProfileCurrentCarTV;
    TextView fragmentProfileCompanyNameTV;
    TextView fragmentProfileOnlineStatusTV;
    TextView fragmentProfileAccountDetailsTV;
    TextView fragmentProfileOnlineStatusMsgTV;

    CardView fragmentProfileGoOnlineCV;
    AppCompatImageView fragmentProfileOnlineStatusIV;

    RelativeLayout fragmentProfilePickCarRL;
    RelativeLayout fragmentProfileWorkScheduleRL;
    RelativeLayout fragmentProfileMoreSettingsRL;
    View fragmentProfileOnlineStatusView;

    /**
     * Compared with the value from BaseActivity.getConnectionStatus in onResume; only an exact
     * match shows the no-connection alert.
     */
    private final int NETWORK_STATUS_NOT_CONNECTED = -1010;

    /**
     * Binds every view before calling init, then attaches the listeners, so the labels already
     * show the stored status when the screen is first drawn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view        = inflater.inflate(R.layout.fragment_profile, container, false);
        // The progress dialog and both shared data sources come from getContext here and are
        // reused by every request this fragment makes.
        progressDialog   = new ProgressDialog(getContext());
        userDataSource   = UserDataSource.sharedInstance(getContext());
        settingsDataSource   = SettingsDataSource.sharedInstance(getContext());

        fragmentProfileNameTV = view.findViewById(R.id.fragmentProfileNameTV);
        fragmentProfileLogoutTV = view.findViewById(R.id.fragmentProfileLogoutTV);
        fragmentProfileGoOnlineTV = view.findViewById(R.id.fragmentProfileGoOnlineTV);
        fragmentProfileInitialsTV = view.findViewById(R.id.fragmentProfileInitialsTV);
        fragmentProfileGoOnlineTV2 = view.findViewById(R.id.fragmentProfileGoOnlineTV2);
        fragmentProfileTodayWorkTV = view.findViewById(R.id.fragmentProfileTodayWorkTV);
        fragmentProfileCurrentCarTV = view.findViewById(R.id.fragmentProfileCurrentCarTV);
        fragmentProfileCompanyNameTV = view.findViewById(R.id.fragmentProfileCompanyNameTV);
        fragmentProfileOnlineStatusTV = view.findViewById(R.id.fragmentProfileOnlineStatusTV);
        fragmentProfileAccountDetailsTV = view.findViewById(R.id.fragmentProfileAccountDetailsTV);
        fragmentProfileOnlineStatusMsgTV = view.findViewById(R.id.fragmentProfileOnlineStatusMsgTV);

        fragmentProfileGoOnlineCV = view.findViewById(R.id.fragmentProfileGoOnlineCV);
        fragmentProfileOnlineStatusIV = view.findViewById(R.id.fragmentProfileOnlineStatusIV);

        fragmentProfilePickCarRL = view.findViewById(R.id.fragmentProfilePickCarRL);
        fragmentProfileWorkScheduleRL = view.findViewById(R.id.fragmentProfileWorkScheduleRL);
        fragmentProfileMoreSettingsRL = view.findViewById(R.id.fragmentProfileMoreSettingsRL);
        fragmentProfileOnlineStatusView = view.findViewById(R.id.fragmentProfileOnlineStatusView);

        // Must run after all findViewById calls above, because init writes to every status and
        // profile view; called earlier it would hit null fields.
        init();

        // send the user status to API.
        fragmentProfileGoOnlineCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When online with stops still assigned, the dialog asks whether to unassign or
                // just go offline. With an empty stop list, the request goes out at once with
                // unassign false and no dialog.
                if(userDataSource.isUserOnline()) {

                    // show alert, if user have stops from API status.
                    if(userDataSource.getUserStopList().length() > 0) {
                        showLogoutDialog();
                    } else {
                        // Update the user status
                        updateDriverStatusApi(null, false);
                    }
                } else {
                    // Notification settings, if the status is offline.
                    boolean isNotificationChannelEnabled = isNotificationChannelEnabled();
                    // Going online requires the notification channel to be enabled. Otherwise the
                    // settings alert opens and no request is sent, so the driver has to tap again
                    // after returning.
                    if (!isNotificationChannelEnabled) {
                        showSettingsAlert();
                    } else {
                        // Update the user status
                        updateDriverStatusApi(null, false);
                    }
                }
            }
        });

        // change user status to online/Offline.
        fragmentProfileGoOnlineTV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the card so both controls run exactly the same checks and request.
                fragmentProfileGoOnlineCV.performClick();
            }
        });

        // logout button action, driver can logout the app if user status is offline
        fragmentProfileLogoutTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logout is allowed only while offline. It deletes the user and settings data,
                // opens the splash screen and finishes the host activity so Back cannot return to
                // this profile.
                if(!userDataSource.isUserOnline()) {
                    UserDataSource.sharedInstance(Mapbox.getApplicationContext()).deleteUserData();
                    SettingsDataSource.sharedInstance(Mapbox.getApplicationContext()).deleteSettingsData();
                    startActivity(new Intent(getActivity(), SplashActivity.class));
                    getActivity().finish();
                } else {
                    // show alert that the user cannot logout while online.
                    showErrorAlert(getActivity(), getResources().getString(R.string.alert), getResources().getString(R.string.cannot_logout));
                }

            }
        });

        // open the user details screen
        fragmentProfileAccountDetailsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AccountDetailsActivity.class));
            }
        });

        // open the pick vehicles screen.
        fragmentProfilePickCarRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PickVehicleActivity.class));
            }
        });

        // open the work schedule screen.
        fragmentProfileWorkScheduleRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), WorkScheduleActivity.class));
            }
        });

        // open the more settings screen
        fragmentProfileMoreSettingsRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MoreSettingsActivity.class));
            }
        });

        return view;
    }

    /**
     * Re-runs init on each resume so changes made in other screens, such as a newly picked vehicle
     * or an edited schedule, appear on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        // initialize all the views.
        init();

        // The connection check only shows an alert; it does not block any of the controls.
        int networkStatus = BaseActivity.getConnectionStatus(getContext());

        // if no network, show alert
        if (networkStatus == NETWORK_STATUS_NOT_CONNECTED) {
            showErrorAlert(getActivity(), getResources().getString(R.string.error), "Please check your internet connection & try again");
        }
    }

    /**
     * Repaints the status views from the stored flag and copies that flag into settingsDataSource.
     * Online paints the icon, message and indicator view with solid13 and the second label text
     * with solid3; offline swaps the two colours. The button labels name the action available, so
     * an online driver sees go_offline.
     */
    private void init() {

        // check user online or offline.
        if(userDataSource.isUserOnline()){
            settingsDataSource.setUserOnline(true);
            // set user online text and views.
            fragmentProfileGoOnlineTV2.setTextColor(getResources().getColor(R.color.solid3));
            fragmentProfileOnlineStatusIV.setColorFilter(getResources().getColor(R.color.solid13));
            fragmentProfileOnlineStatusMsgTV.setTextColor(getResources().getColor(R.color.solid13));
            fragmentProfileOnlineStatusView.setBackgroundColor(getResources().getColor(R.color.solid13));
            fragmentProfileGoOnlineTV.setText(getContext().getResources().getString(R.string.go_offline));
            fragmentProfileGoOnlineTV2.setText(getContext().getResources().getString(R.string.go_offline));
            fragmentProfileOnlineStatusTV.setText(getContext().getResources().getString(R.string.ur_online));
            fragmentProfileOnlineStatusMsgTV.setText(getContext().getResources().getString(R.string.online_text));
        } else {
            settingsDataSource.setUserOnline(false);
            // set user offline text and views.
            fragmentProfileGoOnlineTV2.setTextColor(getResources().getColor(R.color.solid13));
            fragmentProfileOnlineStatusIV.setColorFilter(getResources().getColor(R.color.solid3));
            fragmentProfileOnlineStatusMsgTV.setTextColor(getResources().getColor(R.color.solid3));
            fragmentProfileOnlineStatusView.setBackgroundColor(getResources().getColor(R.color.solid3));
            fragmentProfileGoOnlineTV.setText(getContext().getResources().getString(R.string.go_online));
            fragmentProfileGoOnlineTV2.setText(getContext().getResources().getString(R.string.go_online));
            fragmentProfileOnlineStatusTV.setText(getContext().getResources().getString(R.string.ur_offline));
            fragmentProfileOnlineStatusMsgTV.setText(getContext().getResources().getString(R.string.offline_text));
        }

        // show user info
        fragmentProfileNameTV.setText(userDataSource.getUserFullName());
        fragmentProfileInitialsTV.setText(userDataSource.getUserInitial());
        fragmentProfileCompanyNameTV.setText(userDataSource.getCompanyName());
        fragmentProfileCurrentCarTV.setText(userDataSource.getUserVehiclesString());

        // present day work should be updated.
        if(userDataSource.getUserTodayWorkDayStatus() != null) {
            fragmentProfileTodayWorkTV.setText(userDataSource.getUserTodayWorkDayStatus());
        } else {
            fragmentProfileTodayWorkTV.setText(getResources().getString(R.string.no_work_hours));
        }
    }

    // Show alert to user. User can unassign from current vehicle or go offline after sending the user status.
    private void showLogoutDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_logout_alert);
        // requireNonNull throws here if the dialog has no window. The transparent background
        // replaces the default window background behind the layout.
        Window window = Objects.requireNonNull(dialog.getWindow());
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        // dialog views
        TextView cancelTV = dialog.findViewById(R.id.dialogLogoutCancelTV);
        CardView unassignCV = dialog.findViewById(R.id.dialogLogoutUnassignCV);
        CardView goOfflineCV = dialog.findViewById(R.id.dialogLogoutGoOfflineCV);

        // if User click the action key, user can unassign from vehicle. API call for change user status. (unassign :- true)
        unassignCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // user status update api call
                updateDriverStatusApi(dialog, true);
            }
        });

        // if User click the action key, user can go offline mode. API call for change user status. (unassign :- false)
        goOfflineCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // user status update api call
                updateDriverStatusApi(dialog, false);
            }
        });

        // if User click the dialog cancel button, just dismiss the dialog.
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // user status update. Pass the boolean value for API. (true :- unassign, false :- go offline)
    private void updateDriverStatusApi(final Dialog dialog, final boolean unAssignStatus) {
        // Volley calls getBody when it sends the request, so the requested status is read from the
        // stored flag at send time. Example: stored online and unassign true gives the body
        // {"status":"offline","unassign":true}.
        progressDialog.show();
        // Shared between getBody and the error listener, so an error report carries the body that
        // was actually sent.
        final JSONObject bodyJsonObject = new JSONObject();

        StringRequest driverStatusUpdateReq = new StringRequest(Request.Method.POST, "https://app.tms.example/api/v1/mobile-app/user-status",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // Null when the status card called this method directly without showing
                        // the stop dialog.
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // check user status and update into DB.
                        if(userDataSource.isUserOnline()) {
                            userDataSource.updateDriverStatus("offline");
                        } else {
                            userDataSource.updateDriverStatus("online");
                        }

                        // set user online text and views.
                        if (userDataSource.isUserOnline()) {
                            settingsDataSource.setUserOnline(true);
                            // set user online
                            fragmentProfileGoOnlineTV2.setTextColor(getResources().getColor(R.color.solid3));
                            fragmentProfileOnlineStatusIV.setColorFilter(getResources().getColor(R.color.solid13));
                            fragmentProfileOnlineStatusMsgTV.setTextColor(getResources().getColor(R.color.solid13));
                            fragmentProfileOnlineStatusView.setBackgroundColor(getResources().getColor(R.color.solid13));
                            fragmentProfileGoOnlineTV.setText(getContext().getResources().getString(R.string.go_offline));
                            fragmentProfileGoOnlineTV2.setText(getContext().getResources().getString(R.string.go_offline));
                            fragmentProfileOnlineStatusTV.setText(getContext().getResources().getString(R.string.ur_online));
                            fragmentProfileOnlineStatusMsgTV.setText(getContext().getResources().getString(R.string.online_text));

                            // start the GPS update service.
                            getActivity().startService(new Intent(getActivity(), UpdateGpsService.class));
                        } else {
                            // set user offline
                            settingsDataSource.setUserOnline(false);
                            fragmentProfileGoOnlineTV2.setTextColor(getResources().getColor(R.color.solid13));
                            fragmentProfileOnlineStatusIV.setColorFilter(getResources().getColor(R.color.solid3));
                            fragmentProfileOnlineStatusMsgTV.setTextColor(getResources().getColor(R.color.solid3));
                            fragmentProfileOnlineStatusView.setBackgroundColor(getResources().getColor(R.color.solid3));
                            fragmentProfileGoOnlineTV.setText(getContext().getResources().getString(R.string.go_online));
                            fragmentProfileGoOnlineTV2.setText(getContext().getResources().getString(R.string.go_online));
                            fragmentProfileOnlineStatusTV.setText(getContext().getResources().getString(R.string.ur_offline));
                            fragmentProfileOnlineStatusMsgTV.setText(getContext().getResources().getString(R.string.offline_text));

                            // broadcast that the user went offline.
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BROADCAST_USER_OFFLINE));
                        }

                        // broadcast the user status change.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BROADCAST_USER_ONLINE));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        error.printStackTrace();
                        // Hands the error, the endpoint and the sent body to parseVolleyErrorAlert
                        // before the status code is checked.
                        parseVolleyErrorAlert(error, "https://app.tms.example/api/v1/mobile-app/user-status", bodyJsonObject.toString());
                        // Only a 401 that carries a network response starts a token refresh. Other
                        // codes, or errors with no response, end here with the stored status
                        // unchanged.
                        if (error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 401) {
                                // refresh token api call
                                refreshTokenApi(dialog, unAssignStatus);
                            }
                        }
                    }
                }) {

            @Override
            public byte[] getBody() {
                try {
                    // check user status, pass the value for API.
                    if(userDataSource.isUserOnline()) {
                        bodyJsonObject.put("status","offline");
                    } else {
                        bodyJsonObject.put("status", "online");
                    }
                    // pass the unassign status. (true :- unassign, false :- go offline)
                    bodyJsonObject.put("unassign",unAssignStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return bodyJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Uses the stored access token as the header value. A retry after a refresh builds
                // a new request, so it reads the updated token.
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // Uses the request queue shared through BaseActivity.
        BaseActivity.getRequestQueue(getContext()).add(driverStatusUpdateReq);
    }

    // Refresh the token for API.
    private void refreshTokenApi(final Dialog dialog, final boolean unAssignStatus) {
        // The refresh request has no Authorization header. It sends the refresh token and sequence
        // in the body and the org and role ids in the query.
        progressDialog.show();
        // access tokens are updated in this API.
        String url = "https://app.tms.example/api/v2/authenticate/refresh?" + "orgid=" + userDataSource.getOrgId() + "&roleid=" + userDataSource.getRoleId();
        StringRequest refreshTokenReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // A null or empty response does nothing beyond dismissing the progress dialog: no
                // retry and no logout.
                if (response != null && !response.equals("")) {
                    // Parse or store exceptions are printed and swallowed, so the status call is
                    // not retried in that case.
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // update all the access token in local DB.
                        userDataSource.updateRefreshToken(jsonResponse);
                        // retry user status update API.
                        updateDriverStatusApi(dialog, unAssignStatus);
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
                // if token refresh API failure, delete all the data from application and redirect to login screen.
                userDataSource.deleteUserData();
                settingsDataSource.deleteSettingsData();
                startActivity(new Intent(Mapbox.getApplicationContext(), SplashActivity.class));
                getActivity().finish();
            }
        }) {

            @Override
            public byte[] getBody() {
                JSONObject data = new JSONObject();
                try {
                    data.put("token", userDataSource.getRefreshToken());
                    data.put("seq", userDataSource.getSequence());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return data.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        RequestQueue requestQueue = BaseActivity.getRequestQueue(getContext());
        // Clears the queue's cache before the refresh is added.
        requestQueue.getCache().clear();
        requestQueue.add(refreshTokenReq);
    }

    // Checks whether the location notification channel (or app notifications on older versions) is enabled.
    public boolean isNotificationChannelEnabled() {
        // On API 26 and higher, only this one channel is checked. A channel that does not exist
        // yet counts as enabled, and the channel counts as disabled only when its importance is
        // IMPORTANCE_NONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) requireContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("zd.location");
            return notificationChannel == null || notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        // Below API 26 there are no channels, so the app-wide notification switch decides instead.
        return NotificationManagerCompat.from(requireContext()).areNotificationsEnabled();
    }

    // Open notification settings, if user disabled the location notification channel. (Status :- offline)
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        // Not cancelable and with only a positive button, so Back cannot close the alert; the
        // button is the only way out.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getResources().getString(R.string.notification_setting));
        alertDialog.setMessage(getResources().getString(R.string.status_notification_warning));
        alertDialog.setPositiveButton(getResources().getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's notification settings with the same channel id checked in
                // isNotificationChannelEnabled. NEW_TASK is added to the intent before it is
                // started.
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "zd.location");
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

}
