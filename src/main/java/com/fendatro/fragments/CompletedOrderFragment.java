/*
 * Shows the completed stops for a chosen day as a list beside a month calendar that can be shown
 * or hidden. onCreateView wires the views, sets the header to today and hooks up the month buttons
 * and calendar callbacks. init binds a fresh adapter to the locally stored completed-order list,
 * on creation and again on every resume. The month buttons and a calendar swipe share the
 * currentYear and currentMonth fields. A day tap or a swipe sends a dated GET request whose JSON
 * array is handed to whichever adapter the field holds when the reply arrives.
 */
package com.fendatro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.fendatro.R;
import com.fendatro.adapters.CompletedStopsListAdapter;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.SettingsDataSource;
import com.fendatro.databases.UserDataSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing WebConstants lets the code use DATE_FORMAT and MONTH_FORMAT as unqualified names.
 */
public class CompletedOrderFragment extends Fragment implements WebConstants {


    CardView fragmentCompletedOrderNextMonthCV, fragmentCompletedOrderPreviousMonthCV;
    CompactCalendarView fragmentCompletedOrderCCV;
    RecyclerView fragmentCompletedOrderRV;
    RelativeLayout fragmentCompletedOrderCalendarRL;
    TextView fragmentCompletedOrderCurrentDateTV;

    CompletedStopsListAdapter completedStopsListAdapter;
    /**
     * Calendar.getInstance() runs when the fragment object is created, so onCreateView shows that
     * moment's date, not the moment the view is inflated.
     */
    Calendar calendar = Calendar.getInstance();
    ProgressDialog progressDialog;
    UserDataSource userDataSource;
    SettingsDataSource settingsDataSource;
    /**
     * Together these hold the month being browsed. currentMonth uses Calendar's 0-based numbering
     * (0 to 11), which the button wrap-around keeps in range because it also indexes
     * monthOfYear().
     */
    int currentYear; // year
    int currentMonth; // month

    int TYPE_WIFI = 1;
    int TYPE_MOBILE = 2;
    /**
     * onResume compares BaseActivity.getConnectionStatus against this value to decide whether to
     * show the no-connection alert.
     */
    private final int NETWORK_STATUS_NOT_CONNECTED = -1010;


    public CompletedOrderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_completed_order, container, false);

        // A single dialog serves every request: getCompletedStopsListApi shows it and each
        // response path dismisses it.
        progressDialog = new ProgressDialog(getContext());
        userDataSource = UserDataSource.sharedInstance(getContext());
        settingsDataSource = SettingsDataSource.sharedInstance(getContext());

        fragmentCompletedOrderRV = view.findViewById(R.id.fragmentCompletedOrderRV);
        fragmentCompletedOrderCCV = view.findViewById(R.id.fragmentCompletedOrderCCV);
        fragmentCompletedOrderCalendarRL = view.findViewById(R.id.fragmentCompletedOrderCalendarRL);
        fragmentCompletedOrderCurrentDateTV = view.findViewById(R.id.fragmentCompletedOrderCurrentDateTV);
        fragmentCompletedOrderNextMonthCV = view.findViewById(R.id.fragmentCompletedOrderNextMonthCV);
        fragmentCompletedOrderPreviousMonthCV = view.findViewById(R.id.fragmentCompletedOrderPreviousMonthCV);

        fragmentCompletedOrderCalendarRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only toggles visibility and leaves the header text as it is; the next
                // button press or day tap picks the header format from the new state.
                if (fragmentCompletedOrderCCV.getVisibility() == View.VISIBLE)
                    fragmentCompletedOrderCCV.setVisibility(View.GONE);
                else
                    fragmentCompletedOrderCCV.setVisibility(View.VISIBLE);
            }
        });

         // Both fields start at today. The month buttons step from these values, which a month
         // swipe on the calendar also moves.
         currentYear = calendar.get(Calendar.YEAR); // year
         currentMonth = calendar.get(Calendar.MONTH); // month
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives 0 to 6. A
        // Wednesday is 4, which reads index 3. The array therefore needs seven entries starting
        // with Sunday.
        String dayOfWeek = settingsDataSource.daysOfWeekMin()[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        String dayOfMonth = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        // Indexed by the 0-based month, so monthOfYear() needs twelve entries starting with
        // January.
        String monthName = settingsDataSource.monthOfYear()[this.currentMonth];
        fragmentCompletedOrderCurrentDateTV.setText(dayOfWeek + " " + dayOfMonth + " " + monthName);

        fragmentCompletedOrderPreviousMonthCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Stepping back from January: currentMonth goes from 0 to -1, which is below
                    // JANUARY (0), so it becomes DECEMBER (11) and the year drops by one.
                    currentMonth--;

                    if (currentMonth < Calendar.JANUARY) {
                        currentMonth = Calendar.DECEMBER;
                        currentYear--;
                    }

                    // The month is written 1-based and without zero padding. For currentMonth 11
                    // in year Y this gives "Y-12-01", and for currentMonth 2 it gives "Y-3-01".
                    String string = ("<YEAR>-<MONTH>-01").replace("<MONTH>", String.valueOf(currentMonth + 1))
                            .replace("<YEAR>", String.valueOf(currentYear));

                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
                    SimpleDateFormat sdfYear = new SimpleDateFormat(MONTH_FORMAT, Locale.getDefault());
                    // Moves the calendar to the first of the new month. These buttons send no
                    // request themselves.
                    fragmentCompletedOrderCCV.setCurrentDate(sdf.parse(string));

                    Date date = sdf.parse(string);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    String dayOfWeek, currentDate;
                    // With the calendar open, the header shows the formatted month plus
                    // currentYear; with it closed, the header shows the weekday, day and month
                    // name of the first of the month.
                    if (fragmentCompletedOrderCCV.getVisibility() == View.VISIBLE) // calendar view visible
                        currentDate = sdfYear.format(Objects.requireNonNull(sdf.parse(string))) + " " + currentYear;
                    else {
                        dayOfWeek = settingsDataSource.daysOfWeekMin()[calendar.get(Calendar.DAY_OF_WEEK) - 1];
                        String currentDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)); // day of month
                        // This reads the field, the 0-based month just stepped to.
                        String selectedMonth = settingsDataSource.monthOfYear()[currentMonth];
                        currentDate = dayOfWeek + " " + currentDay + " " + selectedMonth;
                    }
                    fragmentCompletedOrderCurrentDateTV.setText(currentDate);
                } catch (ParseException e) {
                    // If parsing throws, the fields have already been stepped, but the calendar
                    // and header keep showing the previous month.
                    e.printStackTrace();
                }
            }
        });

        fragmentCompletedOrderNextMonthCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Stepping forward from December: 11 becomes 12, which is above DECEMBER, so
                    // it wraps to JANUARY (0) and the year rises by one, giving "Y+1-1-01".
                    currentMonth++;
                    if (currentMonth > Calendar.DECEMBER) {
                        currentMonth = Calendar.JANUARY;
                        currentYear++;
                    }

                    String string = ("<YEAR>-<MONTH>-01").replace("<MONTH>", String.valueOf(currentMonth + 1))
                            .replace("<YEAR>", String.valueOf(currentYear));

                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
                    SimpleDateFormat sdfYear = new SimpleDateFormat(MONTH_FORMAT, Locale.getDefault());
                    fragmentCompletedOrderCCV.setCurrentDate(sdf.parse(string));

                    Date date = sdf.parse(string);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    String dayOfWeek, currentDate;
                    if (fragmentCompletedOrderCCV.getVisibility() == View.VISIBLE) // calendar view visible
                        currentDate = sdfYear.format(Objects.requireNonNull(sdf.parse(string))) + " " + currentYear;
                    else {
                        dayOfWeek = settingsDataSource.daysOfWeekMin()[calendar.get(Calendar.DAY_OF_WEEK) - 1];
                        String currentDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)); // day of month
                        String selectedMonth = settingsDataSource.monthOfYear()[currentMonth];
                        currentDate = dayOfWeek + " " + currentDay + " " + selectedMonth;
                    }
                    fragmentCompletedOrderCurrentDateTV.setText(currentDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Day taps and month swipes are the only paths that query the server for completed stops.
        fragmentCompletedOrderCCV.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // The request date is formatted with Locale.US, while sdfYear formats the header
                // text with the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                SimpleDateFormat sdfYear = new SimpleDateFormat(MONTH_FORMAT, Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateClicked);

                String currentDate;
                // The header appends the currentYear field rather than the tapped date's year; a
                // tapped date normally lies in the month the calendar shows.
                if (fragmentCompletedOrderCCV.getVisibility() == View.VISIBLE) // calendar view visible
                    currentDate = sdfYear.format(dateClicked) + " " + currentYear;
                else { // calendar view hidden
                    String dayOfWeek = settingsDataSource.daysOfWeekMin()[calendar.get(Calendar.DAY_OF_WEEK) - 1];
                    String currentDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)); // day of month
                    String selectedMonth = settingsDataSource.monthOfYear()[currentMonth];
                    currentDate = dayOfWeek + " " + currentDay + " " + selectedMonth;
                }
                fragmentCompletedOrderCurrentDateTV.setText(currentDate);
                // This is a copy of the same instant, so the formatted date matches dateClicked.
                Date timestamp = new Date(dateClicked.getTime());
                // The date is sent to the server as "yyyy-MM-dd", formatted in the device time
                // zone with Latin digits.
                String selectedDate = sdf.format(timestamp);
                getCompletedStopsListApi(selectedDate);
            }

            @Override
            public void onMonthScroll(Date dateClicked) {
                // A swipe moves the month and year fields to the month swiped to, as the month
                // buttons do.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateClicked);
                // Only the fields move here; the header text keeps whatever was last written. The
                // request is sent for the date the listener receives.
                currentYear = calendar.get(Calendar.YEAR);
                currentMonth = calendar.get(Calendar.MONTH);
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                Date timestamp = new Date(dateClicked.getTime());
                String selectedDate = sdf.format(timestamp);
                getCompletedStopsListApi(selectedDate);
            }
        });

        // The list first shows the locally stored completed orders until a day tap or swipe
        // fetches server data.
        init();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // init runs again after onCreateView on first display and on every return, so the list
        // goes back to the stored orders and drops any server result loaded earlier.
        init();
        // The connection check only shows an alert; init has already run and nothing else is
        // skipped.
        int status = BaseActivity.getConnectionStatus(getContext());
        if (status == NETWORK_STATUS_NOT_CONNECTED)
            showErrorAlert(getActivity(),
                    getResources().getString(R.string.error),
                    "Please check your internet connection & try again");
    }

    private void init() {
        // Each call builds a new adapter from UserDataSource, so later API replies reach this
        // adapter through the completedStopsListAdapter field.
        completedStopsListAdapter = new CompletedStopsListAdapter(getContext(), userDataSource.getUserCompletedOrderList());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        fragmentCompletedOrderRV.setLayoutManager(layoutManager);
        fragmentCompletedOrderRV.setAdapter(completedStopsListAdapter);
        completedStopsListAdapter.setOnSelectListener(new CompletedStopsListAdapter.OnSelectListener() {
            @Override
            public void onSelect(JSONObject jsonObject) {

            }
        });

    }

    private void getCompletedStopsListApi(String date) { // date as yyyy-MM-dd
        // Stays visible until the success or error listener dismisses it.
        progressDialog.show();
        // The date is appended without URL encoding; the Locale.US formatter produces ASCII digits
        // and separators, which fit a query string.
        String endPoint = "https://app.company.example/api/v2/mobile-app/orders/complete" + "?date=" + date;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, endPoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // A null or empty body leaves the list unchanged, with the dialog already
                // dismissed.
                if (response != null && !response.equals("")) {
                    try {
                        // The body goes through decodeUTFString before parsing. Anything that is
                        // not a JSON array, or fails to decode, is printed and leaves the current
                        // list in place.
                        response = decodeUTFString(response);
                        JSONArray jsonArray = new JSONArray(response);
                        completedStopsListAdapter.notifyList(jsonArray);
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
                // A GET carries no body, so an empty JSON object "{}" is passed along with the
                // error and endpoint for the alert.
                String body = new JSONObject().toString();
                parseVolleyErrorAlert(error, endPoint, body);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The stored access token is sent as the whole Authorization value, with nothing
                // added in front of it here.
                params.put("Authorization", userDataSource.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // The request runs on the queue shared through BaseActivity, and Volley delivers both
        // listeners on the main thread, where they touch the dialog and adapter.
        BaseActivity.getRequestQueue(getContext()).add(stringRequest);
    }


}
