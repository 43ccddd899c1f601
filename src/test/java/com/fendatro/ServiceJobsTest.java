/*
 * Checks the background services against the test backend. The GPS service is started because the
 * driver goes online; positions are fed to it through Robolectric's LocationManager shadow, and
 * the store records the last position it receives on the first driver. The seen, received and
 * signature services are started directly with a stop_ids extra, which is a JSON array string, and
 * the store records per-stop marks that the tests count. The backend answers asynchronously, so
 * each check polls with idleUntil. One test moves the default time zone to check that every
 * timestamp is sent as UTC.
 */
package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendatro.services.OrderReceivedService;
import com.fendatro.services.OrderSeenService;
import com.fendatro.services.UpdateGpsService;
import com.fendatro.services.UpdateSignatureService;

import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J60–J63: the background services. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends JobTestBase {

    /** The driver goes online in the stand-in, the app loads and starts the GPS service as it asks. */
    private Service startGpsService() throws Exception {
        // online() comes from the base class; the service the app starts next must be the GPS
        // service, or the test fails here.
        online();
        Service service = Host.startNextService();
        assertTrue(service instanceof UpdateGpsService);
        return service;
    }

    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current wall-clock time; simulateLocation hands it to the
        // listeners registered for GPS updates.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private JSONObject position() throws Exception {
        // Returns an empty object when no position has arrived yet, so optDouble yields NaN and
        // the == check in awaitPosition stays false instead of throwing.
        JSONObject position = backend.store().data.getJSONArray("drivers").getJSONObject(0).optJSONObject("_position");
        return position == null ? new JSONObject() : position;
    }

    private void awaitPosition(double latitude) {
        idleUntil(() -> {
            try {
                // Compares with ==, so the latitude must reach the store unchanged.
                return position().optDouble("latitude") == latitude;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so JSON errors are rethrown
                // unchecked and fail the test.
                throw new IllegalStateException(e);
            }
        });
    }

    private void run(Class<? extends Service> serviceClass, Intent intent) {
        // Points the intent at the class and runs create and then startCommand with flags 0 and
        // start id 1, without going through the app's own startService call.
        Robolectric.buildService(serviceClass, intent.setClass(app, serviceClass)).create().startCommand(0, 1);
    }

    private JSONObject marks(int stopId, String what) throws Exception {
        // The mark name is prefixed with an underscore, so "seen" reads "_seen". The mark object
        // is keyed by stop id strings, and awaitMarks counts its keys.
        JSONObject marks = backend.store().stop(stopId).optJSONObject("_" + what);
        return marks == null ? new JSONObject() : marks;
    }

    private void awaitMarks(int stopId, String what, int count) {
        idleUntil(() -> {
            try {
                return marks(stopId, what).length() == count;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void gpsServiceShowsItsNotificationSendsEachNewPositionAndStopsWhenTheDriverGoesOffline() throws Exception {
        Service service = startGpsService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Robolectric keeps the last notification passed to startForeground; its title must be
        // "Currently Online".
        assertEquals("Currently Online", notification.extras.getString(Notification.EXTRA_TITLE));

        moveTo(59.95, 10.80);
        awaitPosition(59.95);
        assertEquals(10.80, position().getDouble("longitude"), 0);
        // position() returns the object held in the store, so this zeroes the stored latitude. The
        // connectivity broadcast must make the service send the last position again, which brings
        // 59.95 back.
        position().put("latitude", 0);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        awaitPosition(59.95);

        // The offline signal is a local broadcast, which the service answers by stopping itself.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("broadcastUserOffline"));
        Host.idle(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void gpsServiceHeartbeatGoesOnWhileOnlineAndStopsOnceABreakRuns() throws Exception {
        Service service = startGpsService();
        // Advances the main looper's clock by 15 seconds so the delayed heartbeat work runs; while
        // online, the service keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Storing a break with status "arrived" makes the next heartbeat stop the service.
        userDataSource.addUserData("break", "{\"stop_ids\":[301],\"status\":\"arrived\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void gpsServiceStoppedFromOutsideNoLongerAnswersTheOfflineBroadcast() throws Exception {
        online();
        // The service is built from the intent the app actually started, so destroy runs the
        // service's own teardown before the broadcast is sent.
        ServiceController<UpdateGpsService> controller = Robolectric.buildService(UpdateGpsService.class,
                nextStartedService(UpdateGpsService.class)).create().startCommand(0, 1);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("broadcastUserOffline"));
        Host.idle(0);
        // After destroy, the offline broadcast must not reach the service, so it never calls
        // stopSelf.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void gpsServiceRenewsTheTokenAfterA401AndResendsThePosition() throws Exception {
        startGpsService();
        String token = userDataSource.getAccessToken();
        // Makes the backend reject the current token. The position can only arrive through a
        // refresh and a resend, and the stored token must change.
        backend.expireTokens();
        moveTo(59.96, 10.81);
        awaitPosition(59.96);
        assertNotEquals(token, userDataSource.getAccessToken());
    }

    @Test
    public void seenIsSentForEachStopIdAndAnUnknownOneIsPassedOver() throws Exception {
        // 999 is a stop the backend does not know; the service skips it and still sends the other
        // two, so stop 101's mark object ends up with 2 keys.
        run(OrderSeenService.class, new Intent().putExtra("stop_ids", "[999,101,102]"));
        awaitMarks(101, "seen", 2);
        // The latitude sent with a seen mark is Host.LATITUDE, not the position simulated
        // elsewhere.
        assertEquals(Host.LATITUDE, marks(101, "seen").getJSONObject("102").getDouble("latitude"), 0);
    }

    @Test
    public void receivedIsSentForEachStopId() throws Exception {
        run(OrderReceivedService.class, new Intent().putExtra("stop_ids", "[101,102]"));
        awaitMarks(101, "received", 2);
    }

    @Test
    public void twoIntentsToOneRunningServiceSendEveryStopIdOfBoth() throws Exception {
        // One running instance of each service gets two start commands, with start ids 1 and 2.
        // All four stop ids must be marked, so the second intent cannot replace the first.
        for (Class<? extends Service> serviceClass : java.util.List.of(OrderSeenService.class, OrderReceivedService.class)) {
            ServiceController<? extends Service> service = Robolectric.buildService(serviceClass).create();
            service.withIntent(new Intent(app, serviceClass).putExtra("stop_ids", "[101,102]")).startCommand(0, 1);
            service.withIntent(new Intent(app, serviceClass).putExtra("stop_ids", "[201,202]")).startCommand(0, 2);
            String what = serviceClass == OrderSeenService.class ? "seen" : "received";
            awaitMarks(101, what, 2);
            awaitMarks(201, what, 1);
            awaitMarks(202, what, 1);
        }
    }

    /** Each event's time is the instant it was sent, in UTC as its "Z" says, on a device in another zone too. */
    @Test
    public void eventsAreStampedInUtcOnADeviceInAnotherZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is at UTC+05:30. A local time wrongly labelled "Z" would be five and a half
        // hours off and fail the five-minute check below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            startGpsService();
            moveTo(59.95, 10.80);
            run(OrderSeenService.class, new Intent().putExtra("stop_ids", "[101]"));
            run(OrderReceivedService.class, new Intent().putExtra("stop_ids", "[101]"));
            run(UpdateSignatureService.class, new Intent().putExtra("stop_ids", "[91]")
                    .putExtra("signature_name", "Kari Nordmann").putExtra("signature_base64", "iVBORw0KGgo="));
            awaitPosition(59.95);
            awaitMarks(101, "seen", 1);
            awaitMarks(101, "received", 1);
            awaitMarks(91, "sign", 1);
            // Collects the stamp of each event type: the GPS position, seen, received and
            // signature.
            for (String stamp : new String[]{position().getString("timestamp"), marks(101, "seen").getJSONObject("101").getString("timestamp"),
                    marks(101, "received").getJSONObject("101").getString("timestamp"), marks(91, "sign").getJSONObject("91").getString("timestamp")}) {
                // Each stamp must lie within five minutes of now whichever way round; the stamp
                // itself is the assertion message, so a failure shows it.
                assertTrue(stamp, Math.abs(Duration.between(Instant.parse(stamp), Instant.now()).toMinutes()) < 5);
            }
        } finally {
            // Restores the zone even if an assertion fails, since the default zone is shared by
            // every test in the JVM.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void signatureIsSentForEachStopId() throws Exception {
        run(UpdateSignatureService.class, new Intent().putExtra("stop_ids", "[91]")
                .putExtra("signature_name", "Kari Nordmann").putExtra("signature_base64", "iVBORw0KGgo="));
        awaitMarks(91, "sign", 1);
        assertEquals("Kari Nordmann", marks(91, "sign").getJSONObject("91").getString("signature_name"));
        // The store records a download_url for the uploaded signature image, which must not be
        // JSON null.
        assertFalse(marks(91, "sign").getJSONObject("91").isNull("download_url"));
    }
}
