/*
 * Shows a list of work days, one row per JSON object holding start_time and end_time timestamps
 * and, for days already saved, an id. Each bind parses both timestamps, labels the row with the
 * weekday of its start, and builds a pending JSONObject that the two time-picker dialogs update
 * through toGmtTimestamp. The toggle and the save card hand either that pending object or the
 * bound item to the OnSelectListener, which the host has to set before the user touches a row.
 * getTimeInUtcToLocal turns stored UTC times into device-time text for display.
 */
package com.fendatro.adapters;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing WebConstants gives unqualified access to the format constants and to
 * localToGmtDate, which are used below.
 */
public class WorkDaysListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {


    /**
     * Stays null until setOnSelectListener runs; the toggle and save handlers call it without a
     * null check.
     */
    private OnSelectListener onSelectListener;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so it needs seven entries with Sunday at index 0.
     */
    private final String[] daysOfWeek;
    private final Context context;
    /**
     * The activity is the window context for the time-picker dialogs, while context is used only
     * for colour lookups.
     */
    private final Activity activity;
    /**
     * Each element is one row's JSONObject; notifyList swaps in a whole new array.
     */
    private JSONArray item;

    public WorkDaysListAdapter(Activity activity, Context context, JSONArray item, String[] daysOfWeek) {
        super();
        this.item = item;
        this.context = context;
        this.activity = activity;
        this.daysOfWeek = daysOfWeek;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /*here we loading our custom layout for work days list*/
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_work_day, parent, false);
        // The holder resolves its child views once, so rebinding a recycled row does no further
        // lookups.
        return new RecyclerViewHolders(mView);
    }

    /**
     * Here we populating our rv item with required details
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {

        // Any exception, such as a missing key or an unparseable timestamp, stops binding at that
        // step, leaving the rest of the row as an earlier bind set it.
        try {

            final RecyclerViewHolders riHolder = (RecyclerViewHolders) holder;
            final JSONObject object = item.getJSONObject(listPosition);
            // Built fresh on every bind from the item's own strings, so picked times that were
            // never saved are lost when the row rebinds or notifyList runs.
            final JSONObject newTimeObject = new JSONObject();
            final Calendar endCalendar = Calendar.getInstance();
            final Calendar startCalendar = Calendar.getInstance();

            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
            // Parsing in GMT makes the Date the right instant; the two calendars then read it back
            // in the device zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Removing T and Z turns the stored form into the space-separated form that
            // DATE_TIME_FORMAT parses.
            Date end = dateFormat.parse(object.getString("end_time").replace("T", " ").replace("Z", ""));
            Date start = dateFormat.parse(object.getString("start_time").replace("T", " ").replace("Z", ""));

            endCalendar.setTime(end);
            startCalendar.setTime(start);

            // Seeded with the stored strings so that toggling on or saving without touching a
            // picker still sends the original times.
            newTimeObject.put("end_time", object.getString("end_time"));
            newTimeObject.put("start_time", object.getString("start_time"));

            final TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

                public void onTimeSet(TimePicker view, int hour, int minute) {
                    // Only hour, minute and second change; the date stays that of the stored
                    // start, so a pick never moves the entry to another day.
                    startCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    startCalendar.set(Calendar.MINUTE, minute);
                    startCalendar.set(Calendar.SECOND, 0);

                    try {
                        Date date = startCalendar.getTime();
                        SimpleDateFormat simpTime = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
                        riHolder.itemListWorkDayStartTimeTV.setText(simpTime.format(date));

                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
                        // The picked time is formatted in device time and then handed to
                        // toGmtTimestamp, which shifts it to GMT before it replaces start_time in
                        // the pending object.
                        newTimeObject.put("start_time", toGmtTimestamp(dateTimeFormat.format(startCalendar.getTime())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            riHolder.itemListWorkDayStartTimeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens at the calendar's current time in device terms, in 24-hour
                    // mode because of the final true.
                    int hour = startCalendar.get(Calendar.HOUR_OF_DAY);
                    int minute = startCalendar.get(Calendar.MINUTE);
                    TimePickerDialog dialog = new TimePickerDialog(activity, R.style.DialogTheme, startTimeSetListener, hour, minute, true);
                    dialog.show();
                }
            });

            final TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

                public void onTimeSet(TimePicker view, int hour, int minute) {
                    // Same steps as the start listener, applied to the end calendar, the end label
                    // and end_time.
                    endCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    endCalendar.set(Calendar.MINUTE, minute);
                    endCalendar.set(Calendar.SECOND, 0);

                    try {

                        Date date = endCalendar.getTime();
                        SimpleDateFormat simpTime = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
                        riHolder.itemListWorkDayEndTimeTV.setText(simpTime.format(date));

                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
                        newTimeObject.put("end_time", toGmtTimestamp(dateTimeFormat.format(endCalendar.getTime())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            riHolder.itemListWorkDayEndTimeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int hour = endCalendar.get(Calendar.HOUR_OF_DAY);
                    int minute = endCalendar.get(Calendar.MINUTE);
                    TimePickerDialog dialog = new TimePickerDialog(activity, R.style.DialogTheme, endTimeSetListener, hour, minute, true);
                    dialog.show();
                }
            });


            // A row with an id is a day that already exists, so it starts checked and editable
            // with the save card shown.
            if (object.has("id")) {
                // The listener is cleared before setChecked so that a recycled holder's previous
                // listener does not fire add or remove calls for a different row during binding.
                riHolder.itemListWorkDayToggle.setOnCheckedChangeListener(null);
                riHolder.itemListWorkDayToggle.setChecked(true);
                riHolder.itemListWorkDayEndTimeTV.setEnabled(true);
                riHolder.itemListWorkDayStartTimeTV.setEnabled(true);
                riHolder.itemListWorkDaySaveCV.setVisibility(View.VISIBLE);

                riHolder.itemListWorkDayMainTV.setTextColor(context.getResources().getColor(R.color.textColor3));
                riHolder.itemListWorkDayEndTimeTV.setTextColor(context.getResources().getColor(R.color.textColor3));
                riHolder.itemListWorkDayStartTimeTV.setTextColor(context.getResources().getColor(R.color.textColor3));
                riHolder.itemListWorkDayEndTimeLabelTV.setTextColor(context.getResources().getColor(R.color.textColor3));
                riHolder.itemListWorkDayStartTimeLabelTV.setTextColor(context.getResources().getColor(R.color.textColor3));
            } else {
                riHolder.itemListWorkDayToggle.setOnCheckedChangeListener(null);
                riHolder.itemListWorkDayToggle.setChecked(false);
                riHolder.itemListWorkDayEndTimeTV.setEnabled(false);
                riHolder.itemListWorkDayStartTimeTV.setEnabled(false);
                riHolder.itemListWorkDaySaveCV.setVisibility(View.GONE);

                riHolder.itemListWorkDayMainTV.setTextColor(context.getResources().getColor(R.color.solid21));
                riHolder.itemListWorkDayEndTimeTV.setTextColor(context.getResources().getColor(R.color.solid21));
                riHolder.itemListWorkDayStartTimeTV.setTextColor(context.getResources().getColor(R.color.solid21));
                riHolder.itemListWorkDayEndTimeLabelTV.setTextColor(context.getResources().getColor(R.color.solid21));
                riHolder.itemListWorkDayStartTimeLabelTV.setTextColor(context.getResources().getColor(R.color.solid21));
            }
            // Both labels are redrawn from the item, replacing any time a recycled view still
            // showed.
            riHolder.itemListWorkDayEndTimeTV.setText(getTimeInUtcToLocal(object.getString("end_time")));
            // Sunday gives DAY_OF_WEEK 1 and index 0, Saturday gives 7 and index 6. The weekday is
            // read in device time, so a start at 23:30 UTC on a Monday shows as Tuesday on a UTC+2
            // device.
            riHolder.itemListWorkDayMainTV.setText(daysOfWeek[(startCalendar.get(Calendar.DAY_OF_WEEK) - 1)]);

            riHolder.itemListWorkDayStartTimeTV.setText(getTimeInUtcToLocal(object.getString("start_time")));

            // Attached only after setChecked, so just later user taps reach the listener.
            riHolder.itemListWorkDayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Turning a day on sends the pending times object, which holds start_time
                        // and end_time but no id.
                        onSelectListener.addWorkHour(newTimeObject);
                        riHolder.itemListWorkDayEndTimeTV.setEnabled(true);
                        riHolder.itemListWorkDayStartTimeTV.setEnabled(true);
                        riHolder.itemListWorkDaySaveCV.setVisibility(View.VISIBLE);

                        riHolder.itemListWorkDayMainTV.setTextColor(context.getResources().getColor(R.color.textColor3));
                        riHolder.itemListWorkDayEndTimeTV.setTextColor(context.getResources().getColor(R.color.textColor3));
                        riHolder.itemListWorkDayStartTimeTV.setTextColor(context.getResources().getColor(R.color.textColor3));
                        riHolder.itemListWorkDayEndTimeLabelTV.setTextColor(context.getResources().getColor(R.color.textColor3));
                        riHolder.itemListWorkDayStartTimeLabelTV.setTextColor(context.getResources().getColor(R.color.textColor3));
                    } else {
                        // Unchecking passes the bound item, so the receiver gets the id and times
                        // of the day being removed.
                        onSelectListener.removeWorkHour(object);
                        riHolder.itemListWorkDayEndTimeTV.setEnabled(false);
                        riHolder.itemListWorkDayStartTimeTV.setEnabled(false);
                        riHolder.itemListWorkDaySaveCV.setVisibility(View.GONE);

                        riHolder.itemListWorkDayMainTV.setTextColor(context.getResources().getColor(R.color.solid21));
                        riHolder.itemListWorkDayEndTimeTV.setTextColor(context.getResources().getColor(R.color.solid21));
                        riHolder.itemListWorkDayStartTimeTV.setTextColor(context.getResources().getColor(R.color.solid21));
                        riHolder.itemListWorkDayEndTimeLabelTV.setTextColor(context.getResources().getColor(R.color.solid21));
                        riHolder.itemListWorkDayStartTimeLabelTV.setTextColor(context.getResources().getColor(R.color.solid21));
                    }
                }
            });

            riHolder.itemListWorkDaySaveCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A row switched on from the unchecked state has no id, so getString
                        // throws here; the exception is printed and onSave is not called.
                        onSelectListener.onSave(newTimeObject, object.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // One row per array element; an empty array shows nothing.
        return item.length();
    }


    /**
     * Swaps the backing array and redraws every row, so each row rebuilds its calendars and
     * pending object from the new data.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }


    /**
     * Callbacks for the host: addWorkHour and onSave get the pending times, while removeWorkHour
     * gets the bound item itself.
     */
    public interface OnSelectListener {
        void addWorkHour(JSONObject object);

        void removeWorkHour(JSONObject object);

        void onSave(JSONObject object, String id);
    }

    /**
     * Holds the toggle, the save card and the five text views that onBindViewHolder colours,
     * enables and fills.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        CardView itemListWorkDaySaveCV;
        ToggleButton itemListWorkDayToggle;

        TextView itemListWorkDayMainTV, itemListWorkDayEndTimeTV, itemListWorkDayEndTimeLabelTV,
                itemListWorkDayStartTimeTV, itemListWorkDayStartTimeLabelTV;

        RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListWorkDaySaveCV = itemView.findViewById(R.id.itemListWorkDaySaveCV);
            itemListWorkDayToggle = itemView.findViewById(R.id.itemListWorkDayToggle);

            itemListWorkDayMainTV = itemView.findViewById(R.id.itemListWorkDayMainTV);
            itemListWorkDayEndTimeTV = itemView.findViewById(R.id.itemListWorkDayEndTimeTV);
            itemListWorkDayStartTimeTV = itemView.findViewById(R.id.itemListWorkDayStartTimeTV);
            itemListWorkDayEndTimeLabelTV = itemView.findViewById(R.id.itemListWorkDayEndTimeLabelTV);
            itemListWorkDayStartTimeLabelTV = itemView.findViewById(R.id.itemListWorkDayStartTimeLabelTV);


        }
    }

    /**
     * Takes a device-time "yyyy-MM-dd HH:mm:ss" string and returns it as
     * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" after localToGmtDate; any failure yields "-", which is then
     * stored as the time.
     */
    public String toGmtTimestamp(String date) {
        // No time zone is set, so the input is read as device time before localToGmtDate shifts
        // it.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        try {
            // Locale.US keeps the digits and separators of the stored timestamp independent of the
            // device language.
            SimpleDateFormat gmtFormat = new SimpleDateFormat(DATE_TIME_FORMAT_TZ, Locale.US);

            return gmtFormat.format(localToGmtDate(dateFormat.parse(date)));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }

    }

    /**
     * Reads a stored UTC timestamp and returns its time of day in the device zone as TIME_FORMAT
     * text, or "-" when it cannot be parsed, and that text is shown in the row.
     */
    public String getTimeInUtcToLocal(String utcTime) {
        // Stripping T and Z gives the space-separated form parsed below.
        String sanitized = utcTime.replace("T", " ").replace("Z", "");
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        // The stored value is UTC, so parsing pins that zone; the output format keeps the device
        // default.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // With no zone set this formats in device time: 09:00 UTC shows as 11:00 on a device
            // at UTC+2.
            SimpleDateFormat simpTime = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
            return simpTime.format(
                    dateFormat.parse(sanitized)
            );

        } catch (Exception e) {
            e.printStackTrace();
            // The dash ends up as the label text, so an unreadable stored time shows as "-" rather
            // than stopping the bind.
            return "-";
        }

    }

}
