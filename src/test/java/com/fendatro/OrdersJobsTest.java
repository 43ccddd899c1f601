/*
 * Robolectric tests for the orders tab and the completed tab, run against the fake backend.
 * ordersTab brings a driver online, opens the orders tab, and waits for today's count of 5. tapRow
 * taps a row's card and runs pending tasks. runningBreakDialog accepts the break dialog only in
 * its running form, which it recognises by a visible OK button. The tests check the statistics,
 * refreshing by swipe, pub/sub updates, starting and skipping a break from a row, and picking days
 * in the completed tab's calendar through tapDay, which works out a touch point from the month
 * grid.
 */
package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20–J22 and J16/J17 from the list: the orders tab with its statistics, its rows and breaks, and the completed tab by day. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest extends JobTestBase {

    private static final String STOPS = "dispatch.fleet-service.example/api/v2/mobile-app/stops?";
    private static final String BREAK = "dispatch.fleet-service.example/api/v2/mobile-app/break";
    private static final int BREAK_ROW = 3; // today: 100, 101/102, 201, the break 301, 202

    /** An online driver on the orders tab, today's list drawn. */
    private MainActivity ordersTab() throws Exception {
        MainActivity main = online();
        click(main, R.id.activityMainOrderCV);
        // 5 is today's stop count once the list has been drawn.
        idleUntil(() -> text(main, R.id.fragmentOrderTodaysStopCountTV).equals("5"));
        return main;
    }

    private static void tapRow(MainActivity main, int position) {
        row(main.findViewById(R.id.fragmentOrderTodaysStopsRecyclerView), position).findViewById(R.id.itemListUpcomingStopMainCV).performClick();
        // Running the queued tasks lets any dialog or activity start triggered by the tap show up
        // before the caller checks for it.
        Host.idle(0);
    }

    private static Dialog runningBreakDialog() {
        Dialog dialog = showingDialog(R.id.dialogBreakOkCV);
        // Returns null both when no such dialog is showing and when its OK button is hidden, which
        // is how the break dialog looks before the break has started.
        return dialog != null && dialog.findViewById(R.id.dialogBreakOkCV).getVisibility() == View.VISIBLE ? dialog : null;
    }

    @Test
    public void listsShowTodaysFutureAndMissedStopsWithStatisticsAndFollowRefreshAndPubSub() throws Exception {
        MainActivity main = ordersTab();
        assertEquals("2", text(main, R.id.fragmentOrderFutureStopCountTV));
        assertEquals("1", text(main, R.id.fragmentOrderMissedStopCountTV));
        assertEquals("3", text(main, R.id.fragmentOrderStopsLeftTV));
        assertEquals("1000 kg max", text(main, R.id.fragmentOrderMaxWeightTV));

        int fetches = bodies("GET", STOPS).size();
        // A plain store edit that is not pushed to the app, so only a refresh can pick it up.
        backend.store().stop(402).put("status", "cancelled");
        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh directly,
        // the same call a pull would make; this adds exactly one stops GET.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.fragmentOrderSwipeRefreshLayout))).onRefresh();
        idleUntil(() -> text(main, R.id.fragmentOrderFutureStopCountTV).equals("1"));
        assertEquals(fetches + 1, bodies("GET", STOPS).size());

        Host.idle(1000);
        backend.update(store -> store.stop(401).put("status", "cancelled"));
        // The second future stop is cancelled by pub/sub, so the future count goes from 2 to 1 to
        // 0 and the section hides with no new GET.
        idleUntil(() -> main.findViewById(R.id.fragmentOrderFutureStopLL).getVisibility() == View.GONE);
        assertEquals(fetches + 1, bodies("GET", STOPS).size());
    }

    @Test
    public void rowOpensTheStopOrForABreakTheBreakDialogThatCanSkipIt() throws Exception {
        MainActivity main = ordersTab();
        tapRow(main, 1);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("[101,102]", new JSONObject(detail.getStringExtra("data")).getJSONArray("stop_ids").toString());
        // The default passed here is true, so a missing extra would also fail the test.
        assertFalse(detail.getBooleanExtra("upcomingStop", true));

        tapRow(main, BREAK_ROW);
        // A break row opens no activity, only the break dialog.
        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog dialog = showingDialog(R.id.dialogBreakJumpOverCV);
        assertNull(runningBreakDialog());
        dialog.findViewById(R.id.dialogBreakJumpOverCV).performClick();
        showingDialog(R.id.dialogAlertCancelBreakYesCV).findViewById(R.id.dialogAlertCancelBreakYesCV).performClick();
        // Cancelling the break takes today's count from 5 to 4.
        idleUntil(() -> text(main, R.id.fragmentOrderTodaysStopCountTV).equals("4"));
        assertEquals("{\"break_id\":301,\"new_status\":\"cancelled\"}", bodies("POST", BREAK).get(0).toString());
        assertEquals("cancelled", backend.store().stop(301).getString("status"));
    }

    @Test
    public void breakStartedFromTheListRunsAndHoldsEveryRow() throws Exception {
        MainActivity main = ordersTab();
        Service gps = Host.startNextService();
        tapRow(main, BREAK_ROW);
        showingDialog(R.id.dialogBreakStartCV).findViewById(R.id.dialogBreakStartCV).performClick();
        idleUntil(() -> runningBreakDialog() != null);
        assertEquals("{\"break_id\":301,\"new_status\":\"arrived\"}", bodies("POST", BREAK).get(0).toString());
        assertEquals("arrived", backend.store().stop(301).getString("status"));
        assertNotNull(userDataSource.getUserBreak());
        // Starting the break stops the GPS service just as it does on the map tab.
        assertTrue(shadowOf(gps).isStoppedBySelf());

        runningBreakDialog().findViewById(R.id.dialogBreakOkCV).performClick();
        tapRow(main, 1);
        // Once the break is running, tapping any row brings back the running dialog instead of
        // opening the stop.
        assertNotNull(runningBreakDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void completedTabShowsTheStoredDayThenTheDayPickedInTheCalendar() throws Exception {
        MainActivity main = ordersTab();
        click(main, R.id.activityMainCompletedOrderCV);
        RecyclerView list = main.findViewById(R.id.fragmentCompletedOrderRV);
        // The completed tab first shows the stored day, which holds one completed stop.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bogstadveien Sport", ((TextView) row(list, 0).findViewById(R.id.itemListCompletedStopNameTV)).getText().toString());
        // The arrival is stored as 07:00 UTC today and displayed in the device's zone; in a UTC+2
        // zone, for example, it reads 09:00.
        assertEquals(ZonedDateTime.now(ZoneOffset.UTC).with(LocalTime.of(7, 0)).withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")),
                ((TextView) row(list, 0).findViewById(R.id.itemListCompletedStopEstimatedArrivalTV)).getText().toString());

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // tapDay only taps within the month on show, so when yesterday falls in the previous
        // month, as on the first of a month, the calendar is paged back first.
        if (yesterday.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            click(main, R.id.fragmentCompletedOrderPreviousMonthCV);
        }
        click(main, R.id.fragmentCompletedOrderCalendarRL);
        tapDay(main.findViewById(R.id.fragmentCompletedOrderCCV), yesterday);
        // The requested date uses the default locale's yyyy-MM-dd.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(yesterday.getTime());
        idleUntil(() -> list.getAdapter().getItemCount() == 1
                && ((TextView) row(list, 0).findViewById(R.id.itemListCompletedStopNameTV)).getText().toString().equals("Nordlys Depot"));
        assertEquals(1, bodies("GET", "app.company.example/api/v2/mobile-app/orders/complete?date=" + date).size());
    }

    @Test
    public void daySwipedToInLastYearShowsThatYearAndIsAskedForInLatinDigits() throws Exception {
        MainActivity main = online();
        click(main, R.id.activityMainCompletedOrderCV);
        click(main, R.id.fragmentCompletedOrderCalendarRL);
        CompactCalendarView calendar = main.findViewById(R.id.fragmentCompletedOrderCCV);
        tapDay(calendar, Calendar.getInstance());
        Calendar day = Calendar.getInstance();
        // 15 December of last year, which is reached by swiping back across the year boundary.
        day.set(day.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 15);
        Locale locale = Locale.getDefault();
        // Arabic (Egypt) is set as the default locale while the day is picked; the request checked
        // below is still expected with Latin digits, formatted with Locale.US.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            // Scrolls back one more time than the current 0-based month; in March (2), that means
            // three scrolls, to February, January and then December.
            for (int i = 0; i <= Calendar.getInstance().get(Calendar.MONTH); i++) calendar.scrollLeft();
            tapDay(calendar, day);
            assertEquals(new SimpleDateFormat("MMMM").format(day.getTime()) + " " + day.get(Calendar.YEAR), text(main, R.id.fragmentCompletedOrderCurrentDateTV));
        } finally {
            // The default locale is restored even if an assertion fails.
            Locale.setDefault(locale);
        }
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        idleUntil(() -> bodies("GET", "app.company.example/api/v2/mobile-app/orders/complete?date=" + date).size() == 1);
    }

    /** Taps the day's cell of the month the calendar shows (weeks start on Monday; the first row holds the day names). */
    private static void tapDay(CompactCalendarView calendar, Calendar day) {
        // The calendar is measured, laid out and drawn onto a throwaway 700×700 bitmap so that its
        // sizes are set before a touch is turned into a day.
        int size = 700;
        calendar.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        calendar.layout(0, 0, size, size);
        calendar.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The cell index counts the days from Monday up to the 1st, then adds the day of the
        // month. For a month starting on a Wednesday (DAY_OF_WEEK 4, MONDAY 2), (4 − 2 + 7) % 7 =
        // 2, so the 15th lands in cell 2 + 14 = 16.
        int cell = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        // Aims at the middle of the column; size / 7 is integer division, giving 100, so cell 16
        // (column 2) gives x = 250.
        float x = (cell % 7 + 0.5f) * (size / 7);
        // Adds 1.5 rows to skip the day-name row and reach the middle of the week row; cell 16
        // sits in week row 2, so y = 3.5 day heights.
        float y = (cell / 7 + 1.5f) * calendar.getHeightPerDay();
        long now = SystemClock.uptimeMillis();
        calendar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, form a tap.
        calendar.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(0);
    }
}
