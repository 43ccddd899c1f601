package com.fendatro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, shared by the start and the tests: what a phone does for the
 * app. Robolectric records startActivity and startService but starts nothing, so this starts them.
 */
public final class Host {

    /**
     * Every test device reports this position; MainScreenJobsTest puts the same two values into
     * the completion body it sends.
     */
    public static final double LATITUDE = 59.9139;
    public static final double LONGITUDE = 10.7522;

    private Host() {
    }

    /** Grants the permissions the app asks for, turns GPS on and gives the device a position. */
    public static Application prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        // Done on each device preparation, before any request, so the app can send PATCH. The
        // JDK's static array is changed in place, so the change holds for the rest of the JVM.
        allowPatch();
        return app;
    }

    /**
     * Android's HttpURLConnection sends PATCH (the app edits packages with it); the JVM's refuses
     * it, so PATCH takes the place of TRACE, which the app never sends, in the JVM's list.
     */
    private static void allowPatch() {
        try {
            // A private static array that the JVM's setRequestMethod checks names against; it is
            // read with null because it is static.
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            for (int i = 0; i < methods.length; i++) {
                // Only TRACE is swapped and the array keeps its length, so afterwards
                // setRequestMethod("TRACE") is refused.
                if (methods[i].equals("TRACE")) {
                    methods[i] = "PATCH";
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message of the alert dialog shown last (WebConstants.showErrorAlert), or null. */
    public static String alertMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog stays latest after it is dismissed, so isShowing keeps a closed alert
        // from being reported. A dialog without the alert's message view also gives null.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialogAlertMessageTV);
        return message == null ? null : message.getText().toString();
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() brings the activity through create, start and resume until it is visible, as a
        // launch on a phone would.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /** Runs the main looper for about millis while network threads answer. */
    public static void idle(long millis) {
        idleUntil(() -> false, millis);
    }

    /** Runs the main looper until the condition holds or millis have passed; tells which. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        // Wall-clock time, not the looper's clock, because network threads answer in real time.
        // With millis 0 the condition is still checked at least once after an idle pass.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Posted callbacks run before the condition is read, so the condition sees what they
            // did.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The 20 ms pause gives the background threads time to answer between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller and reports the condition as not
                // reached.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The next activity the app asked for, started; null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity startNextActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity removes the intent from the queue. Implicit intents, which have
        // no component, are dropped here and give null.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(activityClass, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the app to ask for an activity, then starts it; null when it asked for none in time. */
    public static Activity awaitNextActivity(long millis) {
        Intent[] next = new Intent[1];
        // peek leaves the intent queued so startNextActivity can take it; the one-element array
        // carries it out of the lambda. On timeout nothing is consumed.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null, millis);
        return next[0] == null ? null : startNextActivity();
    }

    /** The next service the app asked for, created and started; null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Service startNextService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Flags 0 and start id 1, as for a service's first start.
            return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws what the activity's window shows into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out measures 0, which createBitmap rejects, so the bitmap
        // is at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream below
        // throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
