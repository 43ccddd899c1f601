/*
 * Shows a work schedule one day at a time. A collapsible month calendar and arrow buttons pick a
 * date, a REST endpoint is queried for that day's work entries, and a RecyclerView adapter shows
 * them and sends edits back. Each adapter callback leads to one request: a PUT to update an entry,
 * a POST to add one, or a PUT with a day query to remove hours. Every request shows the shared
 * progress dialog and dismisses it in both its success and error listeners. currentDateString, set
 * whenever a day is loaded or cleared, decides whether results touch the locally cached "workDays"
 * list and which day the placeholder entry uses.
 */
package com.fendatro;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.fendatro.adapters.WorkDaysListAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.System.currentTimeMillis;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;
import static java.util.Locale.getDefault;

/**
 * Implements WebConstants so that DATE_FORMAT, DEFAULT_DATE, MONTH_FORMAT and the replace
 * placeholders can be used without qualification.
 */
public class WorkScheduleActivity extends BaseActivity implements WebConstants {

    LinearLayout activityWorkScheduleBackLL;
    CompactCalendarView WorkScheduleCCV;

    WorkDaysListAdapter workDaysListAdapter;
    RecyclerView activityWorkScheduleRV;
    TextView WorkScheduleCurrentDateTV;

    RelativeLayout WorkScheduleCalendarRL;
    CardView WorkScheduleNextMonthCV, WorkSchedulePreviousMonthCV;
    CardView activityWorkScheduleStopRequestCV;
    /**
     * The last date passed to getWorkScheduleApi or removeWorkHourApi, in DATE_FORMAT with
     * Locale.US. isTodayShown, getDefaultWorkHour and the refresh after an update all read it, so
     * it must be set before any of them runs.
     */
    String currentDateString;

    UserDataSource userDataSource;
    SettingsDataSource settingsDataSource;
    ProgressDialog progressDialog;

    /**
     * Created with the activity, so in onCreate it still holds the current moment. It seeds
     * currentMonth, currentYear and the first header.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * currentMonth is zero-based, as in Calendar.MONTH, and always stays between 0 and 11. The
     * arrow handlers wrap it into currentYear, and onMonthScroll sets both from the calendar view.
     */
    int currentMonth, currentYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_schedule);

        // Colours the status and navigation bars on Lollipop and later. On M and later the status
        // bar icons turn dark for the light background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // The second setSystemUiVisibility call replaces the flags set by the first, so it
                // passes the light status bar flag again, combined with the light navigation bar
                // flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }

        progressDialog = new ProgressDialog(WorkScheduleActivity.this);
        userDataSource = UserDataSource.sharedInstance(WorkScheduleActivity.this);
        settingsDataSource = SettingsDataSource.sharedInstance(WorkScheduleActivity.this);

        WorkScheduleCCV = findViewById(R.id.WorkScheduleCCV);
        activityWorkScheduleRV = findViewById(R.id.activityWorkScheduleRV);
        WorkScheduleCalendarRL = findViewById(R.id.WorkScheduleCalendarRL);
        WorkScheduleCurrentDateTV = findViewById(R.id.WorkScheduleCurrentDateTV);
        activityWorkScheduleBackLL = findViewById(R.id.activityWorkScheduleBackLL);
        WorkScheduleNextMonthCV = findViewById(R.id.WorkScheduleNextMonthCV);
        WorkSchedulePreviousMonthCV = findViewById(R.id.WorkSchedulePreviousMonthCV);
        activityWorkScheduleStopRequestCV = findViewById(R.id.activityWorkScheduleStopRequestCV);

        // The adapter starts with the work days held in UserDataSource and the short day names, so
        // the stored list shows until the network response arrives.
        workDaysListAdapter = new WorkDaysListAdapter(WorkScheduleActivity.this, getApplicationContext(), userDataSource.getUserWorkDaysList(), settingsDataSource.daysOfWeekMin());
        activityWorkScheduleRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityWorkScheduleRV.setAdapter(workDaysListAdapter);
        // The adapter reports edits through these callbacks, and each one starts exactly one
        // request method below.
        workDaysListAdapter.setOnSelectListener(new WorkDaysListAdapter.OnSelectListener() {
            @Override
            public void onSave(JSONObject jsonObject, String id) {
                updateWorkDayApi(jsonObject, id);
            }

            @Override
            public void addWorkHour(JSONObject jsonObject) {
                addWorkHourApi(jsonObject);
            }

            @Override
            public void removeWorkHour(JSONObject jsonObject) {
                // Removal targets the day shown; the JSON passed in by the adapter is not used.
                removeWorkHourApi(currentDateString);
            }
        });

        // Tapping the header area shows or hides the month calendar. The arrow handlers check this
        // visibility to decide which header format to use.
        WorkScheduleCalendarRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WorkScheduleCCV.getVisibility() == View.VISIBLE) {
                    WorkScheduleCCV.setVisibility(View.GONE);
                } else {
                    WorkScheduleCCV.setVisibility(View.VISIBLE);
                }
            }
        });

        currentYear = calendar.get(YEAR);
        currentMonth = calendar.get(MONTH);

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives an
        // index from 0 to 6 into daysOfWeekMin(). currentMonth is already zero-based for
        // monthOfYear().
        String headerString = settingsDataSource.daysOfWeekMin()[calendar.get(DAY_OF_WEEK) - 1] + " " + calendar.get(DAY_OF_MONTH) + " " + settingsDataSource.monthOfYear()[currentMonth];
        WorkScheduleCurrentDateTV.setText(headerString);

        // Locale.US keeps the digits of the request date in ASCII whatever the device language.
        // isTodayShown formats the same way so that the two strings can be compared.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        String dateString = simpleDateFormat.format(new Date(currentTimeMillis()));
        // The first load asks for today with isSave false, so opening the screen does not write to
        // the cache.
        getWorkScheduleApi(dateString, false);

        WorkSchedulePreviousMonthCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Moves back one month and wraps at the year boundary. For example,
                    // currentMonth 0 in year Y becomes 11 in year Y-1.
                    currentMonth--;
                    if (currentMonth < 0) {
                        currentMonth = 11;
                        currentYear--;
                    }

                    // Fills the DEFAULT_DATE template with a one-based month and the year. After
                    // the wrap above, currentMonth 11 puts "12" into the month placeholder.
                    final String dateYearString = DEFAULT_DATE.replace(REPLACE_MONTH, String.valueOf(currentMonth + 1)).replace(REPLACE_YEAR, String.valueOf(currentYear));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, getDefault());
                    SimpleDateFormat simpleMonthFormat = new SimpleDateFormat(MONTH_FORMAT, getDefault());

                    // Only moves the calendar view and the header. This handler starts no schedule
                    // request itself.
                    WorkScheduleCCV.setCurrentDate(simpleDateFormat.parse(dateYearString));

                    Date date = simpleDateFormat.parse(dateYearString);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    // When the calendar is open, the header shows the month name in MONTH_FORMAT
                    // with the year. Otherwise it shows the short day name, the day of month of
                    // the parsed template date, and the month name.
                    String textHeader = WorkScheduleCCV.getVisibility() == View.VISIBLE ? simpleMonthFormat.format(simpleDateFormat.parse(dateYearString)) + " " + currentYear : settingsDataSource.daysOfWeekMin()[calendar.get(DAY_OF_WEEK) - 1] + " " + calendar.get(DAY_OF_MONTH) + " " + settingsDataSource.monthOfYear()[currentMonth];
                    WorkScheduleCurrentDateTV.setText(textHeader);
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
            }
        });

        WorkScheduleNextMonthCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Moves forward one month, the mirror of the previous-month handler. For
                    // example, currentMonth 11 in year Y becomes 0 in year Y+1, and "1" goes into
                    // the month placeholder.
                    currentMonth++;
                    if (currentMonth > 11) {
                        currentMonth = 0;
                        currentYear++;
                    }

                    final String dateYearString = DEFAULT_DATE.replace(REPLACE_MONTH, String.valueOf(currentMonth + 1)).replace(REPLACE_YEAR, String.valueOf(currentYear));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, getDefault());
                    SimpleDateFormat simpleMonthFormat = new SimpleDateFormat(MONTH_FORMAT, getDefault());

                    WorkScheduleCCV.setCurrentDate(simpleDateFormat.parse(dateYearString));

                    Date date = simpleDateFormat.parse(dateYearString);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    String textHeader = WorkScheduleCCV.getVisibility() == View.VISIBLE ? simpleMonthFormat.format(simpleDateFormat.parse(dateYearString)) + " " + currentYear : settingsDataSource.daysOfWeekMin()[calendar.get(DAY_OF_WEEK) - 1] + " " + calendar.get(DAY_OF_MONTH) + " " + settingsDataSource.monthOfYear()[currentMonth];
                    WorkScheduleCurrentDateTV.setText(textHeader);
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
            }
        });

        // Day taps and month swipes in the calendar are the only controls here that load a
        // different day's schedule.
        WorkScheduleCCV.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                Calendar todayCalendar = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateClicked);

                // The month name comes from currentMonth, which the arrow buttons and month
                // scrolling track.
                String headerString = settingsDataSource.daysOfWeekMin()[calendar.get(DAY_OF_WEEK) - 1] + " " + calendar.get(Calendar.DAY_OF_MONTH) + " " + settingsDataSource.monthOfYear()[currentMonth];
                WorkScheduleCurrentDateTV.setText(headerString);

                // The stop-request card is shown only when the tapped day matches today in year,
                // month and day of month. Any other day hides it.
                if (todayCalendar.get(YEAR) == calendar.get(YEAR) && todayCalendar.get(MONTH) == calendar.get(MONTH) && todayCalendar.get(DAY_OF_MONTH) == calendar.get(DAY_OF_MONTH)) {
                    activityWorkScheduleStopRequestCV.setVisibility(View.VISIBLE);
                } else {
                    activityWorkScheduleStopRequestCV.setVisibility(View.GONE);
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                // Reloads the list for the tapped day with isSave false, so browsing does not
                // change the cached work days.
                getWorkScheduleApi(simpleDateFormat.format(new Date(dateClicked.getTime())), false);
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(firstDayOfNewMonth);
                // Syncs the month fields with the swiped month, so the next arrow tap counts from
                // there rather than from the month set earlier.
                currentMonth = calendar.get(MONTH);
                currentYear = calendar.get(YEAR);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                // Loads the first day of the newly shown month, which also makes that day the new
                // currentDateString.
                getWorkScheduleApi(simpleDateFormat.format(new Date(firstDayOfNewMonth.getTime())), false);
            }
        });

        activityWorkScheduleBackLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Back is handled the same way as the on-screen back control: the activity just finishes.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Fetches the work entries for one day and shows them. With isSave true, a result for today
     * also replaces the cached "workDays" list.
     */
    private void getWorkScheduleApi(String date, boolean isSave) {
        progressDialog.show();
        // Recorded before the request is sent, so currentDateString already names the requested
        // day while the response is pending.
        currentDateString = date;
        // Appends fixed, already URL-encoded time-of-day suffixes to the date, so the startTime
        // and endTime parameters cover the start and end of the same day.
        String fromDate = date + "T00%3A00%3A00%2B02%3A00&endTime=" + date + "T23%3A59%3A59%2B02%3A00";
        String url = "https://app.worktime.example/api/v1/mobile-app/workdays" + "?startTime=" + fromDate;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // An empty or null body keeps the current list. The dialog has already been
                // dismissed above, so the screen does not stay blocked.
                if (response == null || response.equals("")) return;
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array from the server shows a single placeholder entry for the day
                    // instead of an empty list.
                    if (jsonArray.length() > 0) {
                        workDaysListAdapter.notifyList(jsonArray);
                    } else {
                        workDaysListAdapter.notifyList(getDefaultWorkHour());
                    }

                    // Only a refresh of today that follows a successful update caches the result
                    // under "workDays"; plain browsing by day or month never overwrites the stored list.
                    if (isSave && isTodayShown()) {
                        // The response goes through decodeUTFString and is re-serialised with
                        // JSONArray before storing, so the cached value is always a valid JSON
                        // array string.
                        userDataSource.addUserData("workDays", new JSONArray(decodeUTFString(response)).toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // Passes an empty JSON object string as the body to the alert helper, because this
                // GET sends no body.
                parseVolleyErrorAlert(error, url, new JSONObject().toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The stored access token is sent as the whole Authorization value, and every
                // request in this class builds the same two headers.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Sends the edited entry as a PUT to the work day's id. On success it reloads the shown day
     * from the server rather than trusting the response body.
     */
    private void updateWorkDayApi(final JSONObject obj, String id) {
        progressDialog.show();
        String url = "https://app.worktime.example/api/v1/mobile-app/workdays" + "/" + id;
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response == null || response.equals("")) return;
                try {
                    // The parse only checks that the response is a JSON object. A body that is not
                    // valid JSON throws, is caught below, and skips the refresh.
                    new JSONObject(response);
                    // After a successful update the list reloads the day shown with isSave true, so
                    // a fresh list of today is also written to the local cache.
                    getWorkScheduleApi(currentDateString, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                parseVolleyErrorAlert(error, url, obj.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                // The request body is the entry exactly as the adapter built it, serialised with
                // the platform default charset.
                return obj.toString().getBytes();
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
     * Creates a new work entry with a POST and shows the entry the server returns.
     */
    private void addWorkHourApi(final JSONObject obj) {
        progressDialog.show();
        String url = "https://app.worktime.example/api/v1/mobile-app/workdays";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response == null || response.equals("")) return;
                try {
                    // A response that is not a JSON object throws here, so neither the list nor
                    // the cache changes.
                    JSONObject jsonObject = new JSONObject(response);
                    // The list, and the cache when today is shown, are both replaced with just the
                    // created entry, not appended to what was shown before.
                    workDaysListAdapter.notifyList(new JSONArray().put(jsonObject));
                    if (isTodayShown())
                        userDataSource.addUserData("workDays", new JSONArray().put(jsonObject).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // The alert helper receives the entry that was sent, so the error it reports can
                // include the failed payload.
                parseVolleyErrorAlert(error, url, obj.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                return obj.toString().getBytes();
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
     * Clears the work hours of one day with a PUT that identifies the day by a query parameter and
     * sends an empty JSON array as the body.
     */
    private void removeWorkHourApi(String date) {
        progressDialog.show();
        // Setting currentDateString again keeps the placeholder and the today check below tied to
        // the day that was cleared.
        currentDateString = date;
        // Adds the same encoded start-of-day suffix that getWorkScheduleApi uses for startTime.
        date += "T00%3A00%3A00%2B02%3A00";
        String url = "https://app.worktime.example/api/v1/mobile-app/workdays" + "?day=" + date;
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (response == null || response.equals("")) return;
                try {
                    // On success the cached work days are dropped when today is shown and the list
                    // falls back to the default placeholder for currentDateString.
                    if (isTodayShown()) userDataSource.removeUserData("workDays");
                    workDaysListAdapter.notifyList(getDefaultWorkHour());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                parseVolleyErrorAlert(error, url, new JSONArray().toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is always an empty JSON array, the same value passed to the error
                // alert.
                return new JSONArray().toString().getBytes();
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
     * Compares today's date, formatted the same way as the request dates, with currentDateString.
     * A null currentDateString gives false, since equals never matches null.
     */
    private boolean isTodayShown() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(currentTimeMillis())).equals(currentDateString);
    }

    /**
     * Builds a one-entry array with 09:30 to 18:30 on currentDateString, converted through
     * toGmtTimestamp; if currentDateString is null the parse fails and both fields become "-".
     */
    private JSONArray getDefaultWorkHour() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // Parsing succeeds only if the DATE_FORMAT date followed by a space and the time matches
        // DATE_TIME_FORMAT. If it does not, toGmtTimestamp returns "-" for this field.
        jsonObject.put("start_time", toGmtTimestamp(currentDateString + " 09:30:00"));
        jsonObject.put("end_time", toGmtTimestamp(currentDateString + " 18:30:00"));
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Converts a local "yyyy-MM-dd HH:mm:ss" time to a GMT timestamp string,
     * or "-" if it cannot be parsed.
     */
    public String toGmtTimestamp(String date) {
        // Input is parsed in the device's default time zone before localToGmtDate shifts it; the
        // output pattern writes a literal 'Z' without converting zones itself.
        SimpleDateFormat local = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        try {
            SimpleDateFormat gmtFormat = new SimpleDateFormat(DATE_TIME_FORMAT_TZ, Locale.US);
            // Any failure to parse, or any exception from localToGmtDate, falls through to the
            // catch and produces "-" instead of a timestamp.
            return gmtFormat.format(localToGmtDate(local.parse(date)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }
}
