/*
 * Robolectric tests that drive the main activity's map tab against the fake backend kept by the
 * base class. Each test brings a driver online and waits until the upcoming-stop card, or the
 * break card, is showing. It then taps views on that card and checks three things: the activity or
 * service that was started, the JSON bodies the backend recorded, and the stop status left in the
 * backend store. The card fills in asynchronously, so every wait polls with idleUntil rather than
 * asserting at once.
 */
package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.databases.SettingsDataSource;
import com.fendatro.services.OrderReceivedService;
import com.fendatro.services.UpdateGpsService;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.navigation.ui.NavigationView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J13–J19: the map tab's upcoming stop card, its details, images and navigation, and breaks started, skipped and ended there. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends JobTestBase {

    /**
     * Endpoint keys passed to bodies(...) to read or count the recorded break posts and
     * upcoming-stop fetches.
     */
    private static final String BREAK = "app.tms-host.example/api/v2/mobile-app/break";
    private static final String UPCOMING = "app.tms-host.example/api/v2/mobile-app/stops/upcoming";

    /** Online, with the stops before the lunch break done, so the break is the upcoming stop. */
    private MainActivity onlineBeforeTheBreak() throws Exception {
        // Edited straight in the store before online(), so the very first upcoming fetch already
        // sees both stops as done and shows the break.
        backend.store().stop(101).put("status", "complete");
        backend.store().stop(201).put("status", "complete");
        MainActivity main = online();
        idleUntil(() -> main.findViewById(R.id.fragmentMapUpcomingBreakCV).getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * Needs both the name and the visibility to match, so a card that is still showing an earlier
     * stop, or one that is named but hidden, is not accepted. Returns main so calls can be
     * chained, as in card(online(), ...).
     */
    private static MainActivity card(MainActivity main, String stopName) {
        idleUntil(() -> ((TextView) main.findViewById(R.id.fragmentMapOrderNameTV)).getText().toString().equals(stopName)
                && main.findViewById(R.id.fragmentMapOrderLL).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void cardShowsTheUpcomingStopWithItsRouteAndFollowsThePubSub() throws Exception {
        MainActivity main = card(online(), "Nordlys Depot");
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.fragmentMapOrderImageRV)).getAdapter().getItemCount());
        // Stops 101 and 102 share one card, so the service receives both ids as a single JSON
        // array.
        assertEquals("[101,102]", nextStartedService(OrderReceivedService.class).getStringExtra("stop_ids"));

        // A one-element array lets the getMapAsync callback hand the map back out of the lambda.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) main.findViewById(R.id.fragmentMapView)).getMapAsync(m -> map[0] = m);
        // Runs a second of looper time so the map-ready callback and the style load can happen
        // before the route source is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> map[0].getStyle() != null && map[0].getStyle().getSourceAs("route-source-id") != null
                && ((GeoJsonSource) map[0].getStyle().getSourceAs("route-source-id")).getGeoJson() instanceof LineString);
        List<Point> route = ((LineString) ((GeoJsonSource) map[0].getStyle().getSourceAs("route-source-id")).getGeoJson()).coordinates();
        // The route ends at the stop's longitude, the same 10.8073 that appears in the external
        // maps URI further down.
        assertEquals(10.8073, route.get(route.size() - 1).longitude(), 1e-4);

        // Taken before the update so the assertion below can show that the card moved without
        // another GET.
        int fetches = bodies("GET", UPCOMING).size();
        Host.idle(1000);
        // backend.update, unlike a plain store edit, reaches the app; the card then advances to
        // the next stop purely from that message.
        backend.update(store -> store.stop(101).put("status", "complete"));
        card(main, "Grønland Apotek");
        assertEquals(fetches, bodies("GET", UPCOMING).size());
    }

    @Test
    public void cardOpensTheStopAndItsImageFullScreen() throws Exception {
        MainActivity main = card(online(), "Nordlys Depot");
        click(main, R.id.fragmentMapOrderDetailRL);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("[101,102]", new JSONObject(detail.getStringExtra("data")).getJSONArray("stop_ids").toString());
        // True from the map card; the same tap in the orders list passes false.
        assertTrue(detail.getBooleanExtra("upcomingStop", false));

        row(main.findViewById(R.id.fragmentMapOrderImageRV), 0).findViewById(R.id.itemListImageIV).performClick();
        ImageFullScreenActivity image = (ImageFullScreenActivity) Host.startNextActivity();
        assertEquals(location(1).getJSONArray("images").getJSONObject(0).getJSONObject("image").getString("download_url"),
                image.getIntent().getStringExtra("image"));
        idleUntil(() -> ((ImageView) image.findViewById(R.id.activityImageFullScreenIV)).getDrawable() != null);
        // A zero result means the light-status-bar flag is cleared on the full-screen image
        // window.
        assertEquals(0, image.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // light icons on the black bars
    }

    @Test
    public void startNavigatesByExternalMapsOrInApp() throws Exception {
        MainActivity main = card(online(), "Nordlys Depot");
        click(main, R.id.fragmentMapStartOrderCV);
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // With the default setting, the destination is built from the stop's coordinates,
        // 59.9226,10.8073, in driving mode.
        assertEquals("http://maps.google.com/maps?daddr=59.9226,10.8073&mode=driving", maps.getDataString());

        // With in-app navigation turned on, the same button starts NavigationActivity instead.
        SettingsDataSource.sharedInstance(app).setUserNavigationInapp(true);
        click(main, R.id.fragmentMapStartOrderCV);
        NavigationActivity navigation = (NavigationActivity) Host.startNextActivity();
        NavigationView view = navigation.findViewById(R.id.activityNavigationView);
        idleUntil(() -> view.getRoute() != null);
        // The route geometry is decoded as a precision-6 polyline; it starts at the host's fake
        // location and ends at the stop.
        List<Point> route = LineString.fromPolyline(view.getRoute().geometry(), Constants.PRECISION_6).coordinates();
        assertEquals(Host.LATITUDE, route.get(0).latitude(), 1e-4);
        assertEquals(Host.LONGITUDE, route.get(0).longitude(), 1e-4);
        assertEquals(59.9226, route.get(route.size() - 1).latitude(), 1e-4);

        // A destination the directions service refuses (an error status, no body) only gives a message.
        NavigationActivity refused = Host.launch(NavigationActivity.class, new Intent(app, NavigationActivity.class).putExtra("latitude", 95.0).putExtra("longitude", 10.8073));
        idleUntil(() -> "Error fetching route".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((NavigationView) refused.findViewById(R.id.activityNavigationView)).getRoute());
    }

    @Test
    public void breakStartedOnTheMapTakesTheDriverOfflineUntilEnded() throws Exception {
        MainActivity main = onlineBeforeTheBreak();
        // The GPS service started by going online; it is checked below to see that it stopped
        // itself.
        Service gps = Host.startNextService();
        click(main, R.id.fragmentMapUpcomingBreakStartCV);
        // The answer to the post clears the stored break and fetches the upcoming stop again (the pub/sub may come first).
        idleUntil(() -> bodies("GET", UPCOMING).size() == 2 && userDataSource.getUserBreak() != null
                && main.findViewById(R.id.fragmentMapUpcomingBreakEndCV).getVisibility() == View.VISIBLE);
        assertEquals("{\"break_id\":301,\"new_status\":\"arrived\"}", bodies("POST", BREAK).get(0).toString());
        assertEquals("arrived", backend.store().stop(301).getString("status"));
        // The GPS service stopping itself is how the driver goes offline while on a break.
        assertTrue(shadowOf(gps).isStoppedBySelf());

        // Back on the map tab while the completion flag is unset (a failed completion leaves it so), the countdown runs on.
        MainActivity.isCompleteOrderDialogClosed = false;
        click(main, R.id.activityMainCompletedOrderCV);
        click(main, R.id.activityMainMapCV);
        // The title is read before two seconds of looper time pass; if it differs afterwards, the
        // countdown is still ticking.
        String title = text(main, R.id.fragmentMapUpcomingBreakTitleTV);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(title, text(main, R.id.fragmentMapUpcomingBreakTitleTV));
        MainActivity.isCompleteOrderDialogClosed = true;

        click(main, R.id.fragmentMapUpcomingBreakEndCV);
        // A third upcoming fetch follows the break ending, and the card then moves past the break
        // to the next stop.
        idleUntil(() -> bodies("GET", UPCOMING).size() == 3);
        card(main, "Sandaker Bygg");
        assertEquals("{\"break_id\":301,\"new_status\":\"complete\"}", bodies("POST", BREAK).get(1).toString());
        assertEquals("complete", backend.store().stop(301).getString("status"));
        assertNull(userDataSource.getUserBreak());
        // Ending the break starts the GPS service again.
        assertNotNull(nextStartedService(UpdateGpsService.class));
    }

    @Test
    public void breakSkippedOnTheMapOnlyAfterConfirming() throws Exception {
        MainActivity main = onlineBeforeTheBreak();
        click(main, R.id.fragmentMapUpcomingBreakJumpOverCV);
        // Answering No must post nothing; 300 ms of idle time gives any stray request a chance to
        // show up.
        showingDialog(R.id.dialogAlertCancelBreakNoCV).findViewById(R.id.dialogAlertCancelBreakNoCV).performClick();
        Host.idle(300);
        assertTrue(bodies("POST", BREAK).isEmpty());

        click(main, R.id.fragmentMapUpcomingBreakJumpOverCV);
        // Answering Yes posts the cancelled status, and the card moves on to the stop after the
        // break.
        showingDialog(R.id.dialogAlertCancelBreakYesCV).findViewById(R.id.dialogAlertCancelBreakYesCV).performClick();
        card(main, "Sandaker Bygg");
        assertEquals("{\"break_id\":301,\"new_status\":\"cancelled\"}", bodies("POST", BREAK).get(0).toString());
        assertEquals("cancelled", backend.store().stop(301).getString("status"));
    }
}
