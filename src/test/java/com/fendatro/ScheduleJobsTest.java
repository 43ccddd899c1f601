/*
 * Drives the work schedule screen and checks both what its first list row shows and what the test
 * backend holds for driver 42. openSchedule must run first: it opens the screen from the loaded
 * main screen and fills the schedule and list fields that every other helper reads. A day is
 * picked by calling the calendar's own listener, and settle waits until the screen's requests are
 * answered. The tests cover showing a day's hours or the 09:30–18:30 default row, changing a start
 * time and saving it, switching an empty day on, and switching a day off. Each test that writes
 * also checks that today's entry is left alone.
 */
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
import java.util.Locale;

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

    /**
     * Indexed by getDayOfWeek().getValue() % 7: Monday is 1 and gives "Mon", and Sunday is 7,
     * which wraps to 0 and gives "Sun".
     */
    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Both fields are null until openSchedule runs, so every test calls it before any other
     * helper.
     */
    private WorkScheduleActivity schedule;
    private RecyclerView list;

    private void openSchedule() {
        // Clicking the work schedule row on the main screen starts the schedule activity, and Host
        // hands that activity back as the next one started.
        click(loadDriverData(), R.id.fragmentProfileWorkScheduleRL);
        schedule = (WorkScheduleActivity) Host.startNextActivity();
        list = schedule.findViewById(R.id.activityWorkScheduleRV);
        settle();
    }

    /** Waits until the screen's requests are answered: each shows the progress dialog until then. */
    private void settle() {
        // Reads the private progressDialog field by reflection, so renaming that field breaks
        // every test here; idleUntil keeps running the looper until the dialog is hidden.
        idleUntil(() -> !ReflectionHelpers.<Dialog>getField(schedule, "progressDialog").isShowing());
    }

    /** Picks a day in the calendar, today + days, and waits for its hours. */
    private void pickDay(int days) {
        // The calendar view's touch handling is bypassed: its controller and the listener the
        // screen registered are fetched by reflection, and onDayClick is called directly.
        Object controller = ReflectionHelpers.getField(schedule.findViewById(R.id.WorkScheduleCCV), "compactCalendarController");
        CompactCalendarView.CompactCalendarViewListener listener = ReflectionHelpers.getField(controller, "listener");
        // Passes noon of the target day in the system zone, so the date stays the same for code
        // that reads it back in that zone.
        listener.onDayClick(Date.from(LocalDate.now().plusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
        settle();
    }

    private String rowText(int id) {
        // Reads only row 0, because a picked day shows a single row: the first test checks that
        // the count is 1.
        return ((TextView) row(list, 0).findViewById(id)).getText().toString();
    }

    private ToggleButton toggle() {
        return row(list, 0).findViewById(R.id.itemListWorkDayToggle);
    }

    private JSONArray workDays() throws Exception {
        JSONArray mine = new JSONArray();
        JSONArray all = backend.store().data.getJSONArray("work_days");
        // Keeps the store's order and drops other drivers' entries, so the tests can index by
        // position: index 1 is today's entry, with id 2.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("driver_id").equals("42")) mine.put(all.getJSONObject(i));
        return mine;
    }

    private static Instant at(int days, int hour, int minute) {
        // Turns a local wall-clock time into an Instant; for example, at(1, 8, 15) is 08:15
        // tomorrow in the system zone. Because instants are compared, the offset the backend
        // writes does not matter.
        return LocalDate.now().plusDays(days).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant();
    }

    private static Instant instant(String iso) {
        // Parses ISO-8601 with an offset, so "Z" and "+02:00" stamps both compare as plain
        // instants.
        return OffsetDateTime.parse(iso).toInstant();
    }

    @Test
    public void aPickedDayShowsItsHoursFromTheStandInOrThePlaceholder() {
        openSchedule();
        // Tomorrow has hours in the seeded data, so its row shows the weekday and the toggle is
        // on.
        pickDay(1);
        assertDayShown(1);
        assertTrue(toggle().isChecked());

        // Three days ahead has no hours: the screen still shows one row, with the default times,
        // its toggle off and no save button.
        pickDay(3);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("09:30", rowText(R.id.itemListWorkDayStartTimeTV));
        assertEquals("18:30", rowText(R.id.itemListWorkDayEndTimeTV));
        assertFalse(toggle().isChecked());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.itemListWorkDaySaveCV).getVisibility());
    }

    /** Today's hours stay at the stand-in and in the store as Splash left them. */
    private void assertTodayKept() throws Exception {
        // Index 1 in the driver's filtered list is today's entry: id 2, starting at 07:00.
        JSONObject today = workDays().getJSONObject(1);
        assertEquals(2, today.getInt("id"));
        assertEquals(at(0, 7, 0), instant(today.getString("start_time")));
        // The locally cached work days still hold only today's entry, so the screen's writes do
        // not reach the cache.
        assertEquals(1, userDataSource.getUserWorkDaysList().length());
        assertEquals(2, userDataSource.getUserWorkDaysList().getJSONObject(0).getInt("id"));
    }

    private void assertDayShown(int days) {
        assertEquals(DAYS[LocalDate.now().plusDays(days).getDayOfWeek().getValue() % 7], rowText(R.id.itemListWorkDayMainTV));
    }

    @Test
    public void changedHoursOfThePickedDayAreSavedToTheStandInAndShown() throws Exception {
        openSchedule();
        pickDay(1);
        row(list, 0).findViewById(R.id.itemListWorkDayStartTimeTV).performClick();
        // Tapping the start time opens a TimePickerDialog, which is taken as the latest dialog
        // shown.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row shows the new time before anything is sent; the save card then sends it.
        assertEquals("08:15", rowText(R.id.itemListWorkDayStartTimeTV));
        row(list, 0).findViewById(R.id.itemListWorkDaySaveCV).performClick();

        settle();
        // Id 3 is unchanged, so the existing entry was updated in place and not created again.
        assertEquals(3, workDays().getJSONObject(2).getInt("id"));
        assertEquals(at(1, 8, 15), instant(workDays().getJSONObject(2).getString("start_time")));
        assertDayShown(1);
        assertEquals("08:15", rowText(R.id.itemListWorkDayStartTimeTV));
        assertTodayKept();
    }

    @Test
    public void hoursAddedToAnEmptyPickedDayAreCreatedThereAndShown() throws Exception {
        openSchedule();
        Locale locale = Locale.getDefault();
        // The previous default is restored in the finally block, so the locale cannot leak into
        // later tests even if a step fails.
        Locale.setDefault(new Locale("fa")); // a language written with its own digits
        try {
            pickDay(3);
            toggle().performClick();
            settle();
        } finally {
            Locale.setDefault(locale);
        }
        // Four entries means the three seeded ones plus the one just created, which is appended at
        // index 3 with the default 09:30 and 18:30 times.
        assertEquals(4, workDays().length());
        JSONObject created = workDays().getJSONObject(3);
        assertEquals(at(3, 9, 30), instant(created.getString("start_time")));
        assertEquals(at(3, 18, 30), instant(created.getString("end_time")));
        assertDayShown(3);
        assertTrue(toggle().isChecked());
        assertTodayKept();
    }

    @Test
    public void removedHoursOfThePickedDayLeaveTheStandInAndThePlaceholderShows() throws Exception {
        openSchedule();
        pickDay(1);
        // Switching tomorrow off deletes its entry: two remain and the first keeps id 1, and the
        // row falls back to the default times with the toggle off.
        toggle().performClick();
        settle();
        assertEquals(2, workDays().length());
        assertEquals(1, workDays().getJSONObject(0).getInt("id"));
        assertDayShown(1);
        assertEquals("09:30", rowText(R.id.itemListWorkDayStartTimeTV));
        assertFalse(toggle().isChecked());
        assertTodayKept();
    }
}
