package com.fendatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.databases.UserDataSource;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import backend.Backend;

/** A logged-in driver (42) on a device with a position, against a fresh backend stand-in. */
public abstract class JobTestBase {

    protected Backend backend;
    protected Application app;
    protected UserDataSource userDataSource;

    @Before
    public void startBackendAndLogIn() throws Exception {
        // Comes first so permissions, position and PATCH are in place before any activity or
        // request.
        app = Host.prepareDevice();
        // Picasso takes its context from this provider, so it is set up before any screen loads
        // images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A phone keeps one files folder; each test here has a new one, so the folders FileProvider cached go.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Each test gets a new backend, so data one test changes never reaches the next;
        // stopBackend shuts it down.
        backend = Backend.start();
        // Logs in over HTTP as the app would, so the stored login is one the backend issued.
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.fleet-portal.example/api/v2/authenticate?type=password").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"email\":\"driver@fendatro.example\",\"password\":\"drive123\"}".getBytes(StandardCharsets.UTF_8));
        }
        userDataSource = UserDataSource.sharedInstance(app);
        // The data source is a shared instance. The earlier user's data is cleared before this
        // login is stored.
        userDataSource.deleteUserData();
        // getInputStream sends the request; an error status throws here and fails the setup. The
        // answer is stored raw under "authentication".
        userDataSource.addUserData("authentication", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
    }

    protected JSONObject location(int id) throws Exception {
        // Linear scan by id; null when no location has this id.
        for (int i = 0; i < backend.store().data.getJSONArray("locations").length(); i++) {
            JSONObject l = backend.store().data.getJSONArray("locations").getJSONObject(i);
            if (l.getInt("id") == id) return l;
        }
        return null;
    }

    protected JSONArray notes() throws Exception {
        return backend.store().data.getJSONArray("notes");
    }

    protected static void idleUntil(java.util.function.BooleanSupplier condition) {
        // Ten seconds for every wait in these tests; the error does not say which condition
        // failed.
        if (!Host.idleUntil(condition, 10000)) throw new AssertionError("the app did not get there in time");
    }

    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((android.widget.EditText) activity.findViewById(id)).setText(text);
    }

    /** The driver goes online in the stand-in; the app loads its data into the main screen. */
    protected MainActivity online() throws Exception {
        // Changed in the backend's data before loading, so the app reads the driver as online
        // while the loading chain runs.
        backend.store().data.getJSONArray("drivers").getJSONObject(0).put("status", "online");
        return loadDriverData();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A single idle pass, so what the click posted has run when click returns.
        Host.idle(0);
    }

    /** The row view of a list at this position (after a layout pass). */
    protected static View row(RecyclerView recyclerView, int position) {
        // 1080 px wide and at most 4000 px high. RecyclerView only makes holders for rows that
        // fit, so a position beyond that height has no holder here.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        recyclerView.layout(0, 0, 1080, recyclerView.getMeasuredHeight());
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types into the street search and picks the street and number at these spinner positions. */
    protected static void pickAddress(Activity activity, int searchId, int streetId, int numberId, String query, int street, int number) {
        ((android.widget.EditText) activity.findViewById(searchId)).setText(query);
        Spinner streets = activity.findViewById(streetId);
        // Waits for the search answer: until it arrives, the street spinner holds no more than one
        // entry.
        idleUntil(() -> streets.getAdapter().getCount() > 1);
        streets.setSelection(street);
        // The street's selection is handled before the number spinner is read.
        Host.idle(0);
        Spinner numbers = activity.findViewById(numberId);
        numbers.setSelection(number);
        Host.idle(0);
    }

    /** Plays the camera after the app asked for a picture: writes one into the file it named. */
    protected static void takePhoto(Activity activity) throws Exception {
        // Takes the camera request off the queue; the result must answer that same request.
        android.content.Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The image must be in place before the result arrives, since the app reads the file when
        // the result comes back.
        File file = new File(activity.getFilesDir(), "/Images/camera.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 image is enough to decode and keeps the file small.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Host.idle(0);
    }

    /** Signs on the signature screen the app opened. */
    protected static void sign() {
        // Consumes the next started activity, which must be the signature screen.
        Activity signature = Host.startNextActivity();
        click(signature, R.id.activitySignatureDeliveredCV);
    }

    /** The settings store outlives a test (a static, as in the app's process): each test starts from its defaults. */
    @Before
    public void forgetSettings() {
        com.fendatro.databases.SettingsDataSource.sharedInstance(org.robolectric.RuntimeEnvironment.getApplication()).deleteSettingsData();
    }

    /** The loading chain as the app runs it when a logged-in driver starts it: SplashActivity, then the MainActivity it opens. */
    protected MainActivity loadDriverData() {
        com.fendatro.databases.SettingsDataSource.sharedInstance(app).setUserLoggedIn(true);
        Host.launch(SplashActivity.class);
        // Thirty seconds rather than ten, because the whole splash-to-main chain loads here. Gives
        // null if no activity was asked for; the cast fails if the next one is not MainActivity.
        return (MainActivity) Host.awaitNextActivity(30000);
    }

    /** The latest dialog still showing that holds this view, or null. */
    protected static android.app.Dialog showingDialog(int viewId) {
        java.util.List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Newest first, so the most recently shown matching dialog wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) return dialogs.get(i);
        }
        return null;
    }

    /** The bodies of the requests of this method to an address (host and path) that starts so, in order. */
    protected java.util.List<JSONObject> bodies(String method, String address) {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        try {
            for (JSONObject c : backend.calls()) {
                // A prefix match on host plus path, so longer paths that start the same way are
                // counted too.
                if (c.getString("method").equals(method) && (c.getString("host") + c.getString("path")).startsWith(address)) {
                    // A request with an empty body still counts, as an empty object, so the list
                    // length equals the number of requests.
                    found.add(c.getString("body").isEmpty() ? new JSONObject() : new JSONObject(c.getString("body")));
                }
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** The next service the app asked for that is of this class (passing over the others), or null. */
    protected static android.content.Intent nextStartedService(Class<?> serviceClass) {
        android.content.Intent intent;
        do {
            intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    /** The app's process ends with the test, as a phone's would, and its singletons with it: broadcast receivers, request queue, static flags. */
    @After
    public void endAppProcess() throws Exception {
        Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Nulling the singleton drops every receiver this test's activities registered.
        broadcasts.set(null, null);
        Field queue = com.fendatro.core.BaseActivity.class.getDeclaredField("mQueue");
        queue.setAccessible(true);
        com.android.volley.RequestQueue requests = (com.android.volley.RequestQueue) queue.get(null);
        if (requests != null) {
            // Pending requests are cancelled before the queue stops, so no answer arrives during
            // the next test.
            requests.cancelAll(request -> true);
            requests.stop();
            queue.set(null, null);
        }
        // The static flag goes back to true; the undo-window tests expect false only while a
        // countdown runs.
        MainActivity.isCompleteOrderDialogClosed = true;
    }
}
