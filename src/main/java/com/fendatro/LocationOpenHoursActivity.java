/*
 * Lets the user set a stop location's opening and closing times and saves them with a PUT request.
 * onCreate parses the "data" extra into currentJsonObject and picks the title from "isEditable".
 * It shows the stored times when "has_opening_times" is true, or "-" otherwise. Each time label
 * opens a 24-hour TimePickerDialog seeded from its own Calendar; the chosen time goes back into
 * that Calendar and the label, and is stored in currentJsonObject through toGmtTimestamp. Done
 * requires both times, marks has_opening_times true and calls updateLocationDetailsApi, which
 * sends the whole object and finishes on success.
 */
package com.fendatro;

import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.ProgressDialog;
import com.fendatro.core.WebConstants;
import com.fendatro.databases.UserDataSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * currentJsonObject is the state shared by the pickers, the Done handler and the request's body
 * and error callbacks.
 */
public class LocationOpenHoursActivity extends BaseActivity implements WebConstants {

    TextView activityLocationOpenHoursDoneTV;
    TextView activityLocationOpenHoursCancelTV;
    TextView activityLocationOpenHoursTitleTV;

    CardView activityLocationOpenHoursDoneCV;
    CardView activityLocationOpenHoursCancelCV;

    TextView activityLocationOpeningHoursTimeTV;
    TextView activityLocationClosingHoursTimeTV;

    /**
     * Stays empty if parsing the "data" extra fails in onCreate.
     */
    JSONObject currentJsonObject = new JSONObject();

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_open_hours);

        // From API 26 the second setSystemUiVisibility call replaces the first, so both light
        // flags are passed together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);
        activityLocationOpenHoursDoneCV = findViewById(R.id.activityLocationOpenHoursDoneCV);
        activityLocationOpenHoursCancelCV = findViewById(R.id.activityLocationOpenHoursCancelCV);
        activityLocationOpenHoursDoneTV = findViewById(R.id.activityLocationOpenHoursDoneTV);
        activityLocationOpenHoursTitleTV = findViewById(R.id.activityLocationOpenHoursTitleTV);
        activityLocationOpenHoursCancelTV = findViewById(R.id.activityLocationOpenHoursCancelTV);
        activityLocationOpeningHoursTimeTV = findViewById(R.id.activityLocationOpeningHoursTimeTV);
        activityLocationClosingHoursTimeTV = findViewById(R.id.activityLocationClosingHoursTimeTV);

        // One try covers parsing, the title, the stored times and the time-label listeners. Any
        // exception, such as a missing key or an unparseable time, skips the rest of this block,
        // and the time labels then get no click listeners. Cancel and Done are wired after the
        // block and work either way.
        try {
            currentJsonObject = new JSONObject(getIntent().getExtras().getString("data"));

            // Bundle.getBoolean returns false when "isEditable" is absent, which selects the "add"
            // title.
            if(getIntent().getExtras().getBoolean("isEditable")) {
                activityLocationOpenHoursTitleTV.setText(getResources().getString(R.string.edit_opening_hours));
            } else {
                activityLocationOpenHoursTitleTV.setText(getResources().getString(R.string.add_opening_hours));
            }

            // openCal and closeCal start at the current time and take the stored times when
            // present; now supplies today's date for picked times.
            final Calendar closeCal = Calendar.getInstance();
            final Calendar openCal = Calendar.getInstance();
            final Calendar now = Calendar.getInstance();

            // getBoolean throws JSONException if the key is missing, which ends the try block as
            // described above.
            if(currentJsonObject.getBoolean("has_opening_times")) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
                // The stored strings are read as GMT instants, while the calendars report them in
                // the device zone. In UTC+2, for example, a stored 14:30 opens the picker at
                // 16:30.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                // Replacing 'T' with a space and dropping 'Z' makes the stored string match
                // DATE_TIME_FORMAT.
                Date closeDate = simpleDateFormat.parse(currentJsonObject.getString("closes").replace("T", " ").replace("Z", ""));
                Date openDate = simpleDateFormat.parse(currentJsonObject.getString("opens").replace("T", " ").replace("Z", ""));

                closeCal.setTime(closeDate);
                openCal.setTime(openDate);

                activityLocationOpeningHoursTimeTV.setText(getTime(currentJsonObject.getString("opens")));
                activityLocationClosingHoursTimeTV.setText(getTime(currentJsonObject.getString("closes")));
            } else {
                // "-" is the marker the Done handler checks to block saving.
                activityLocationOpeningHoursTimeTV.setText("-");
                activityLocationClosingHoursTimeTV.setText("-");
            }

            final TimePickerDialog.OnTimeSetListener openTimeSet = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Seconds are zeroed and the date is forced to today, so a stored open time
                    // from another day takes today's date along with the picked hour and minute.
                    openCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    openCal.set(Calendar.MINUTE, minute);
                    openCal.set(Calendar.SECOND, 0);
                    openCal.set(Calendar.YEAR, now.get(Calendar.YEAR));
                    openCal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
                    openCal.set(Calendar.MONTH, now.get(Calendar.MONTH));

                    try {
                        Date date = openCal.getTime();
                        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
                        // The label uses TIME_FORMAT in the device zone, the same wall-clock time
                        // the user picked.
                        activityLocationOpeningHoursTimeTV.setText(timeFormat.format(date));

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
                        // The local wall-clock string goes to toGmtTimestamp. A parse failure there
                        // stores "-" under "opens".
                        currentJsonObject.put("opens", toGmtTimestamp(simpleDateFormat.format(openCal.getTime())));
                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
                }
            };

            activityLocationOpeningHoursTimeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // The picker opens at the calendar's local hour and minute: the stored time,
                     // the last pick, or the current time when neither exists.
                     int hour = openCal.get(Calendar.HOUR_OF_DAY);
                     int min = openCal.get(Calendar.MINUTE);

                    TimePickerDialog timePickerDialog = new TimePickerDialog(LocationOpenHoursActivity.this, R.style.DialogTheme, openTimeSet, hour, min, true);
                    timePickerDialog.show();
                }
            });

            final TimePickerDialog.OnTimeSetListener closeTimeSet = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Mirrors the open listener: hour and minute from the picker, seconds zero,
                    // today's date.
                    closeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    closeCal.set(Calendar.MINUTE, minute);
                    closeCal.set(Calendar.SECOND, 0);
                    closeCal.set(Calendar.YEAR, now.get(Calendar.YEAR));
                    closeCal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
                    closeCal.set(Calendar.MONTH, now.get(Calendar.MONTH));

                    try {
                        Date date = closeCal.getTime();
                        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
                        activityLocationClosingHoursTimeTV.setText(timeFormat.format(date));

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
                        // Same conversion as for "opens"; "-" is stored if toGmtTimestamp fails.
                        currentJsonObject.put("closes", toGmtTimestamp(simpleDateFormat.format(closeCal.getTime())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            activityLocationClosingHoursTimeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Seeded from closeCal in the same way as the opening picker.
                    int hour = closeCal.get(Calendar.HOUR_OF_DAY);
                    int min = closeCal.get(Calendar.MINUTE);

                    TimePickerDialog timePickerDialog = new TimePickerDialog(LocationOpenHoursActivity.this, R.style.DialogTheme, closeTimeSet, hour, min, true);
                    timePickerDialog.show();
                }
            });

        } catch (Exception e) {
            // Every exception type is only logged here; the activity stays open.
            e.printStackTrace();
        }

        activityLocationOpenHoursCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks held only in currentJsonObject are discarded, because nothing was sent.
                finish();
            }
        });

        activityLocationOpenHoursCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityLocationOpenHoursCancelTV.performClick();
            }
        });

        activityLocationOpenHoursDoneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Saving is blocked while either time is still "-", so opening hours are
                    // never sent with only one of opens and closes.
                    if(activityLocationOpeningHoursTimeTV.getText().toString().equals("-") || activityLocationClosingHoursTimeTV.getText().toString().equals("-")) {
                        showErrorAlert(LocationOpenHoursActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.open_and_close_hours_warning));
                    } else {
                        // Set to true even when the received object had false, so a first-time add
                        // is marked. If neither time was re-picked, "opens" and "closes" go out as
                        // received.
                        currentJsonObject.put("has_opening_times", true);
                        updateLocationDetailsApi();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        activityLocationOpenHoursDoneCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityLocationOpenHoursDoneTV.performClick();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through Cancel, so it finishes without saving.
        activityLocationOpenHoursCancelTV.performClick();
    }

    private void updateLocationDetailsApi() {
        // The dialog is dismissed in both callbacks; only success finishes, so a failed save can
        // be retried from the same screen.
        progressDialog.show();

        final String url = "https://api.routeplanner.example/api/v2/mobile-app/stops/<STOP_ID>/location"
                                 .replace(REPLACE_STOP_ID, getIntent().getExtras().getString("stop_id"));

        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,

              new Response.Listener<String>() {
                  @Override
                  public void onResponse(String response) {
                      progressDialog.dismiss();
                      finish();
                  }
              },

              new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                      progressDialog.dismiss();
                      error.printStackTrace();
                      // The error, URL and the serialized body that was sent are handed to
                      // parseVolleyErrorAlert.
                      parseVolleyErrorAlert(error, url, currentJsonObject.toString());
                  }
              })

        {
            @Override
            public byte[] getBody() {
                // Serialized at send time, so it includes the last picked times and the
                // has_opening_times flag.
                return currentJsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The stored token is sent as the header value with no prefix added here.
                headers.put("Authorization", userDataSource.getAccessToken());
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };

        // Volley runs both callbacks on the main thread.
        getRequestQueue(getApplicationContext()).add(stringRequest);
    }

    /**
     * Turns a local "yyyy-MM-dd HH:mm:ss" string into the "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" form via
     * localToGmtDate. The seconds were zeroed by the pickers, so the output ends in ":00.000Z".
     * The 'Z' is a literal character, not a zone the formatter applies.
     */
    public String toGmtTimestamp(String time) {
        // Neither formatter sets a time zone, so both use the device default, and any shift to GMT
        // comes from localToGmtDate. The input uses the default locale, like the pickers that
        // produced the string; the output uses Locale.US so its digits stay ASCII.
        SimpleDateFormat inputFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat(DATE_TIME_FORMAT_TZ, Locale.US);

        // Returned unchanged if parsing or conversion throws, so a failure stores "-" rather than
        // throwing.
        String date = "-";

        try {
            Date localDate = inputFormat.parse(time);

            date = outputFormat.format(localToGmtDate(localDate));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Parses with DATE_TIME_FORMAT_TZ in the device zone, subtracts that zone's offset at the
     * parsed instant, and formats again. In UTC+2, for example, 16:30 becomes 14:30. Because the
     * offset is taken at that instant, it includes daylight saving when that applies.
     */
    public String localDateToGMT(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT_TZ, Locale.getDefault());
            Date dateAfterParsing = sdf.parse(date);

            // Looking the zone up again by its ID yields the device's default zone.
            TimeZone currentTimezone = Calendar.getInstance().getTimeZone();
            String currentTimeZoneId = currentTimezone.getID();

            // Get the TimeZone
            TimeZone timeZoneInput = TimeZone.getTimeZone(currentTimeZoneId);

            // Amend the dateAfterParsing according to the timezone
            dateAfterParsing = new Date(dateAfterParsing.getTime() - timeZoneInput.getOffset(dateAfterParsing.getTime()));

            // Transform to ISO 8601 string
            return sdf.format(dateAfterParsing);
        } catch (ParseException e) {
            e.printStackTrace();

            // On ParseException the input string is returned as is.
            return date;
        }
    }
}
