package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J53–J56: the work schedule of a day, and changing, adding and removing its hours. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest extends JobTestBase {

    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private WorkScheduleActivity schedule;
    private RecyclerView list;

    private void openSchedule() {
        click(loadDriverData(), R.id.fragmentProfileWorkScheduleRL);
        schedule = (WorkScheduleActivity) Host.startNextActivity();
        list = schedule.findViewById(R.id.activityWorkScheduleRV);
        idleUntil(() -> !ReflectionHelpers.<Dialog>getField(schedule, "progressDialog").isShowing());
    }

    /** Picks a day in the calendar, today + days, and waits for its hours. */
    private void pickDay(int days) {
        Object controller = ReflectionHelpers.getField(schedule.findViewById(R.id.WorkScheduleCCV), "compactCalendarController");
        CompactCalendarView.CompactCalendarViewListener listener = ReflectionHelpers.getField(controller, "listener");
        listener.onDayClick(Date.from(LocalDate.now().plusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
        idleUntil(() -> !ReflectionHelpers.<Dialog>getField(schedule, "progressDialog").isShowing());
    }

    private String rowText(int id) {
        return ((TextView) row(list, 0).findViewById(id)).getText().toString();
    }

    private ToggleButton toggle() {
        return row(list, 0).findViewById(R.id.itemListWorkDayToggle);
    }

    private JSONArray workDays() throws Exception {
        JSONArray mine = new JSONArray();
        JSONArray all = backend.store().data.getJSONArray("work_days");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("driver_id").equals("42")) mine.put(all.getJSONObject(i));
        return mine;
    }

    private static Instant at(int days, int hour, int minute) {
        return LocalDate.now().plusDays(days).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant();
    }

    private static Instant instant(String iso) {
        return OffsetDateTime.parse(iso).toInstant();
    }

    @Test
    public void aPickedDayShowsItsHoursFromTheStandInOrThePlaceholder() {
        openSchedule();
        pickDay(1);
        assertEquals(DAYS[LocalDate.now().plusDays(1).getDayOfWeek().getValue() % 7], rowText(R.id.itemListWorkDayMainTV));
        assertTrue(toggle().isChecked());

        pickDay(3);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("09:30", rowText(R.id.itemListWorkDayStartTimeTV));
        assertEquals("18:30", rowText(R.id.itemListWorkDayEndTimeTV));
        assertFalse(toggle().isChecked());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.itemListWorkDaySaveCV).getVisibility());
    }

    @Test
    public void changedHoursAreSavedToTheStandInAndStored() throws Exception {
        openSchedule();
        row(list, 0).findViewById(R.id.itemListWorkDayStartTimeTV).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08:15", rowText(R.id.itemListWorkDayStartTimeTV));
        row(list, 0).findViewById(R.id.itemListWorkDaySaveCV).performClick();

        idleUntil(() -> userDataSource.getUserTodayWorkDayStatus().startsWith("08:15 - "));
        JSONObject today = workDays().getJSONObject(1);
        assertEquals(2, today.getInt("id"));
        assertEquals(at(0, 8, 15), instant(today.getString("start_time")));
    }

    @Test
    public void hoursAddedToAnEmptyDayAreCreatedAndStored() throws Exception {
        openSchedule();
        pickDay(3);
        toggle().performClick();
        idleUntil(() -> {
            try {
                // The store already holds a work day from Splash: wait until it holds the one the stand-in created.
                return toggle().isChecked() && workDays().length() == 4 && userDataSource.getUserWorkDaysList().length() == 1
                        && userDataSource.getUserWorkDaysList().getJSONObject(0).get("id").equals(workDays().getJSONObject(3).get("id"));
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject created = workDays().getJSONObject(3);
        assertEquals(at(3, 9, 30), instant(created.getString("start_time")));
        assertEquals(at(3, 18, 30), instant(created.getString("end_time")));
        assertEquals(created.get("id"), userDataSource.getUserWorkDaysList().getJSONObject(0).get("id"));
    }

    @Test
    public void removedHoursLeaveTheStandInAndTheStoreWithThePlaceholder() throws Exception {
        openSchedule();
        toggle().performClick();
        idleUntil(() -> userDataSource.getUserWorkDaysList().length() == 0);
        assertEquals(3, workDays().getJSONObject(1).getInt("id"));
        assertEquals(2, workDays().length());
        assertEquals("09:30", rowText(R.id.itemListWorkDayStartTimeTV));
        assertFalse(toggle().isChecked());
    }
}
