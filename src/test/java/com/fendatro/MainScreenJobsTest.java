/*
 * Drives MainActivity after the splash chain. It covers the tab bar and its ViewPager pages, going
 * online or offline through the profile fragment's button, and completing the upcoming stop.
 * Completion shows a dialog with a countdown before anything is posted. The test starts a
 * completion by sending the local broadcast the app listens for. It pauses the Choreographer and
 * moves the main looper's clock in 10 ms steps, so the countdown advances only as far as each test
 * allows. Requests are counted with bodies() against the two address prefixes; the base class sets
 * MainActivity.isCompleteOrderDialogClosed back to true after each test.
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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.fendatro.fragments.MapFragment;
import com.fendatro.fragments.ProfileFragment;
import com.fendatro.services.UpdateGpsService;
import com.fendatro.services.UpdateSignatureService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** J10–J12, J23, J24: the main screen's tabs, stop completion with its undo window, going online and offline. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends JobTestBase {

    /**
     * Host plus path prefixes, matched by bodies() with startsWith.
     */
    private static final String COMPLETE = "app.tms-backend.example/api/v2/mobile-app/stops/batch-with-packages";
    private static final String STATUS = "app.tms.example/api/v1/mobile-app/user-status";

    private static int page(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.activityMainCViewPager)).getCurrentItem();
    }

    /** Lets millis pass on the main looper's clock, in steps, so that tasks posting further tasks run on time. */
    private static void idleFor(long millis) {
        // A span that is not a multiple of 10 is rounded up; for example, 55 runs six steps, 60 ms
        // in all.
        for (long passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void tabsOpenTheirPages() throws Exception {
        MainActivity main = online();
        assertEquals(0, page(main));
        assertNull(Host.alertMessage());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MapFragment));
        int[] tabs = {R.id.activityMainOrderCV, R.id.activityMainCompletedOrderCV, R.id.activityMainProfileCV, R.id.activityMainMapCV};
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            // The first three tabs open pages 1, 2 and 3, and the map tab brings the pager back to
            // page 0, hence (i + 1) % 4.
            assertEquals((i + 1) % 4, page(main));
        }
    }

    @Test
    public void goingOnlineFreesTheTabsAndStartsGps() throws Exception {
        MainActivity main = loadDriverData();
        // An offline driver lands on page 3, the profile, with the map tab disabled and the order
        // icon at half opacity.
        assertEquals(3, page(main));
        assertFalse(main.findViewById(R.id.activityMainMapCV).isEnabled());
        assertEquals(0.5f, main.findViewById(R.id.activityMainOrderIV).getAlpha(), 0);

        click(main, R.id.fragmentProfileGoOnlineCV);
        idleUntil(() -> page(main) == 0);
        assertEquals("{\"status\":\"online\",\"unassign\":false}", bodies("POST", STATUS).get(0).toString());
        assertEquals("online", backend.store().data.getJSONArray("drivers").getJSONObject(0).getString("status"));
        assertTrue(main.findViewById(R.id.activityMainMapCV).isEnabled());
        // nextStartedService passes over any other recorded service intents until it finds the GPS
        // one.
        assertNotNull(nextStartedService(UpdateGpsService.class));
    }

    @Test
    public void goingOfflineWithStopsLeftAsksWhetherToUnassign() throws Exception {
        MainActivity main = online();
        // Takes the next recorded service to be the GPS service and creates it, so that its
        // stopping itself can be checked later.
        Service gps = Host.startNextService();
        click(main, R.id.activityMainProfileCV);
        click(main, R.id.fragmentProfileGoOnlineCV);
        // Stops remain, so going offline shows the unassign dialog; choosing unassign sends true
        // and leaves the driver with no vehicles.
        Dialog dialog = showingDialog(R.id.dialogLogoutUnassignCV);
        dialog.findViewById(R.id.dialogLogoutUnassignCV).performClick();
        idleUntil(() -> !dialog.isShowing());
        assertEquals("{\"status\":\"offline\",\"unassign\":true}", bodies("POST", STATUS).get(0).toString());
        assertEquals(0, backend.store().data.getJSONArray("drivers").getJSONObject(0).getJSONArray("vehicles").length());
        assertFalse(userDataSource.isUserOnline());
        assertTrue(shadowOf(gps).isStoppedBySelf());
        assertEquals(3, page(main));
        assertFalse(main.findViewById(R.id.activityMainOrderCV).isEnabled());
    }

    @Test
    public void goingOfflineWithNoStopsLeftAsksNothing() throws Exception {
        // Every stop is marked complete before loading, so going offline asks nothing and the
        // driver keeps its one vehicle.
        for (int i = 0; i < backend.store().data.getJSONArray("stops").length(); i++) {
            backend.store().data.getJSONArray("stops").getJSONObject(i).put("status", "complete");
        }
        MainActivity main = online();
        click(main, R.id.activityMainProfileCV);
        click(main, R.id.fragmentProfileGoOnlineCV);
        assertNull(showingDialog(R.id.dialogLogoutUnassignCV));
        idleUntil(() -> !userDataSource.isUserOnline());
        assertEquals("{\"status\":\"offline\",\"unassign\":false}", bodies("POST", STATUS).get(0).toString());
        assertEquals(1, backend.store().data.getJSONArray("drivers").getJSONObject(0).getJSONArray("vehicles").length());
    }

    private Dialog completeUpcomingStop(MainActivity main) throws Exception {
        // Waits until an upcoming stop is stored and the map fragment shows its name, so the
        // broadcast carries a real stop.
        idleUntil(() -> userDataSource.getUserUpcomingStop() != null && ((TextView) main.findViewById(R.id.fragmentMapOrderNameTV)).length() > 0);
        // Until the test lets the clock run again, it moves only by idleFor, not by the countdown's animated progress.
        ShadowChoreographer.setPaused(true);
        JSONObject stop = userDataSource.getUserUpcomingStop();
        // The completion body the app later posts: no packages, status complete, the stop's ids
        // and the device position set in Host.
        JSONObject body = new JSONObject().put("packages", new org.json.JSONArray()).put("new_status", "complete")
                .put("stop_ids", stop.getJSONArray("stop_ids")).put("latitude", Host.LATITUDE).put("longitude", Host.LONGITUDE);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("broadcastOrderCompleted")
                .putExtra("data", stop.toString()).putExtra("bodyObject", body.toString())
                .putExtra("upcomingStop", true).putExtra("hasSignature", true)
                .putExtra("signature_base64", "iVBORw0KGgo=").putExtra("signature_name", "Kari").putExtra("stop_ids", "[101,102]"));
        // Fifty milliseconds let the receiver run and show the dialog. The method returns it, or
        // null if it is not showing.
        idleFor(50);
        return showingDialog(R.id.dialogCompleteOrderRevertCV);
    }

    @Test
    public void completedStopIsPostedOnceAfterTheUndoWindow() throws Exception {
        backend.store().stop(101).put("status", "arrived");
        MainActivity main = online();
        Dialog dialog = completeUpcomingStop(main);
        assertEquals("Nordlys Depot", ((TextView) dialog.findViewById(R.id.dialogCompleteOrderNameTV)).getText().toString());
        assertFalse(MainActivity.isCompleteOrderDialogClosed);
        // Nothing is posted 6 s into the countdown but something is after 7.5 s, so the undo
        // window ends in between.
        idleFor(6000);
        assertTrue(bodies("POST", COMPLETE).isEmpty());
        idleFor(1500);
        // Unpausing the Choreographer lets the dialog finish closing, which posts the completion.
        ShadowChoreographer.setPaused(false);
        idleUntil(() -> MainActivity.isCompleteOrderDialogClosed);
        assertEquals(1, bodies("POST", COMPLETE).size());
        assertEquals("complete", backend.store().stop(101).getString("status"));
        Intent signature = nextStartedService(UpdateSignatureService.class);
        assertEquals("Kari", signature.getStringExtra("signature_name"));
        // The map then moves on to the next stop.
        idleUntil(() -> ((TextView) main.findViewById(R.id.fragmentMapOrderNameTV)).getText().toString().equals("Grønland Apotek"));

        // Coming back to the screen later neither restarts the countdown nor posts again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // A pause and resume followed by eight more seconds must leave one post and no second
        // signature service.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idleFor(8000);
        Host.idle(500);
        assertEquals(1, bodies("POST", COMPLETE).size());
        assertNull(nextStartedService(UpdateSignatureService.class));
    }

    @Test
    public void revertPostsNothingAndNextStopPostsAtOnce() throws Exception {
        backend.store().stop(101).put("status", "arrived");
        MainActivity main = online();
        Dialog dialog = completeUpcomingStop(main);
        idleFor(3000);
        // Revert at 3 s closes the dialog at once, and nothing is posted even after the full
        // window has passed.
        dialog.findViewById(R.id.dialogCompleteOrderRevertCV).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(MainActivity.isCompleteOrderDialogClosed);
        idleFor(8000);
        Host.idle(500);
        assertTrue(bodies("POST", COMPLETE).isEmpty());
        assertEquals("arrived", backend.store().stop(101).getString("status"));

        Dialog again = completeUpcomingStop(main);
        // The next-stop button posts without waiting out the window; the test allows only 100 ms
        // before checking.
        again.findViewById(R.id.dialogCompleteOrderNextStopCV).performClick();
        idleFor(100);
        ShadowChoreographer.setPaused(false);
        idleUntil(() -> bodies("POST", COMPLETE).size() == 1 && MainActivity.isCompleteOrderDialogClosed);
        assertEquals("complete", backend.store().stop(101).getString("status"));
    }

    @Test
    public void countdownEndsWithTheScreen() throws Exception {
        backend.store().stop(101).put("status", "arrived");
        MainActivity main = online();
        completeUpcomingStop(main);
        idleFor(3000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // Destroying the activity 3 s into the countdown cancels it, so nothing is posted after
        // eight more seconds.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        idleFor(8000);
        ShadowChoreographer.setPaused(false);
        Host.idle(500);
        assertTrue(bodies("POST", COMPLETE).isEmpty());
    }

    @Test
    public void noNetworkShowsTheCheckConnectionAlert() throws Exception {
        // With no active network, loading lands on the profile fragment and shows the connection
        // alert.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = loadDriverData();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ProfileFragment));
        assertEquals("Please check your internet connection & try again", Host.alertMessage());
    }
}
