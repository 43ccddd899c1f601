/*
 * Robolectric tests that drive the stop details screen (OrderDetailActivity) and the package
 * screens it opens against a backend whose store each test edits with backend.update and reads
 * back through stop(id). A typical test seeds or changes a stop, opens the details screen with the
 * JSON the stops list endpoint returns, clicks views, then idles the main looper with idleUntil
 * until an asynchronous effect shows, and asserts on the store, the outgoing requests or the
 * views. Completing a stop reaches the store only after countdown() has run the main screen's undo
 * window. register() sets the shared field opened, which the package tests later read to see what
 * the register screen handed back to the details screen.
 */
package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.services.UpdateSignatureService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * J25–J33, J35–J39: a stop's details, calling, arriving, its packages, completing it (through the main screen's countdown),
 * documents; registering, adding and editing packages.
 */
@RunWith(RobolectricTestRunner.class)
public class StopJobsTest extends JobTestBase {

    /** The stop as the order list has it (the stops API), opened as the order list opens it. */
    private OrderDetailActivity open(int stopId) throws Exception {
        // Reads the stop list over HTTP with the stored access token, so the screen receives a
        // stop in the list's shape and not the raw store record.
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.fleetdriver.example/api/v2/mobile-app/stops?includeBreaks=true").openConnection();
        c.setRequestProperty("Authorization", userDataSource.getAccessToken());
        JSONArray stops = new JSONArray(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject stop = null;
        // Keeps the entry whose first stop id matches; if several match the last one wins, and if
        // none does stop stays null and the next line throws a NullPointerException.
        for (int i = 0; i < stops.length(); i++) if (stops.getJSONObject(i).getJSONArray("stop_ids").getInt(0) == stopId) stop = stops.getJSONObject(i);
        // upcomingStop false opens the stop as an ordinary list entry rather than as the upcoming
        // one.
        return Host.launch(OrderDetailActivity.class, new Intent(app, OrderDetailActivity.class).putExtra("data", stop.toString()).putExtra("upcomingStop", false));
    }

    /** The stand-in's live record of a stop. */
    private JSONObject stop(int id) {
        // Rethrowing the checked JSONException as an unchecked one lets stop() be called inside
        // lambda conditions without a throws clause.
        try {
            return backend.store().stop(id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void arrived(int id) throws Exception {
        // Changes the status directly in the store and not through the app; opened afterwards the
        // screen starts in the arrived state, and opened before it the screen's copy is stale.
        backend.update(s -> s.stop(id).put("status", "arrived"));
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both give false; an id missing from the
        // layout throws a NullPointerException.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main screen's 7-second undo window to its end. */
    private static void countdown() {
        // 7500 ms runs 500 ms past the 7000 ms window, so the work posted for its end has run when
        // this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lays text out in lines, for the instructions' read-more
    public void stopDetailsShowTheStopAndTellTheServerItWasSeen() throws Exception {
        // One sentence plus four repeats of a second one makes the text long enough to overflow
        // the collapsed lines, which is what makes the read-more link appear.
        String instructions = "Hent ved port 3. " + "Ring på klokka ved porten, vent på vekteren og vis ordrenummeret. ".repeat(4);
        // Adds two contacts to the one stop 101 already has, so the list shows 2 rows collapsed
        // and 3 after "more" is tapped.
        backend.update(s -> s.stop(101).put("instructions", instructions).getJSONArray("contacts").put(new JSONObject("{first_name:Per,phone_number:'+4790000001'}"))
                .put(new JSONObject("{first_name:Kim,phone_number:'+4790000002'}")));
        OrderDetailActivity detail = open(101);
        assertEquals("Nordlys Depot", text(detail, R.id.activityOrderDetailNameTV));
        assertEquals("Økernveien 145\n0580 Oslo", text(detail, R.id.activityOrderDetailAddressTV));
        assertEquals("20 min", text(detail, R.id.activityOrderDetailEstimatedTimeTV));
        assertEquals(instructions, text(detail, R.id.activityOrderDetailInstructionsTV));
        assertTrue(shown(detail, R.id.activityOrderDetailReadMoreTV));
        assertEquals("3 colli", text(detail, R.id.activityOrderDetailPackageTV));
        assertTrue(shown(detail, R.id.activityOrderDetailSAArrivedCV));
        assertFalse(shown(detail, R.id.activityOrderDetailSACompleteCV) || shown(detail, R.id.activityOrderDetailRegisterCV));

        RecyclerView contacts = detail.findViewById(R.id.activityOrderDetailContactRV);
        assertEquals(2, contacts.getAdapter().getItemCount());
        click(detail, R.id.activityOrderDetailContactMoreTV);
        assertEquals(3, contacts.getAdapter().getItemCount());
        RecyclerView images = detail.findViewById(R.id.activityOrderDetailImageRV);
        // The images arrive asynchronously, so the test waits for the single image instead of
        // asserting at once.
        idleUntil(() -> images.getAdapter().getItemCount() == 1);

        // Runs the service the screen queued to report the stop as seen; the store's _seen record
        // then gains two entries, and the one keyed "102" carries the latitude Host reports,
        // compared with delta 0, so the value must match exactly.
        Host.startNextService();
        idleUntil(() -> stop(101).has("_seen") && stop(101).optJSONObject("_seen").length() == 2);
        assertEquals(Host.LATITUDE, stop(101).getJSONObject("_seen").getJSONObject("102").getDouble("latitude"), 0);
    }

    @Test
    public void completedStopOffersNoActions() throws Exception {
        // Stop 100 is already complete, so none of the three action buttons may show.
        OrderDetailActivity detail = open(100);
        assertFalse(shown(detail, R.id.activityOrderDetailSAArrivedCV) || shown(detail, R.id.activityOrderDetailRegisterCV)
                || shown(detail, R.id.activityOrderDetailSACompleteCV));
    }

    /** How many pub/sub log lines of the stop screen start so. */
    private static long pubSubLogs(String start) {
        // Counts the messages logged under the stop screen's pub/sub tag whose text starts with
        // the given prefix.
        return ShadowLog.getLogsForTag("PS-UpcomingStops").stream().filter(l -> l.msg.startsWith(start)).count();
    }

    @Test
    public void publicationAboutAnotherUpcomingStopOffersTheRefresh() throws Exception {
        OrderDetailActivity detail = open(101);
        // Waits for the subscription first, since a change published before it would not be
        // received.
        idleUntil(() -> pubSubLogs("Subscribed") == 1);
        // A change that leaves the stop's status alone is logged as data but must not raise the
        // refresh dialog.
        backend.update(s -> s.stop(101).put("instructions", "Port 4."));
        idleUntil(() -> pubSubLogs("Data:") == 1);
        assertNull(showingDialog(R.id.dialogRefreshCV));

        // Completing the stop elsewhere does raise the dialog, and tapping it closes the details
        // screen.
        backend.update(s -> s.stop(101).put("status", "complete"));
        idleUntil(() -> showingDialog(R.id.dialogRefreshCV) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogRefreshCV).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void callingAContactNeedsTheCallPermission() throws Exception {
        // Dropping the second contact's first name checks that calling still works from a row
        // without a name.
        backend.update(s -> s.stop(201).getJSONArray("contacts").getJSONObject(1).remove("first_name"));
        OrderDetailActivity detail = open(201);
        RecyclerView contacts = detail.findViewById(R.id.activityOrderDetailContactRV);
        row(contacts, 1).findViewById(R.id.itemListContactCallCV).performClick();
        // With the permission granted the tap directly starts an ACTION_CALL intent for that
        // contact's number.
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4741122335", call.getDataString());

        // Once the permission is denied the tap requests it instead; the request code 0 passed
        // back here is what the screen receives, and a denial shows the alert asking for the phone
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        row(contacts, 0).findViewById(R.id.itemListContactCallCV).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        detail.onRequestPermissionsResult(0, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(detail.getString(R.string.give_phone_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void arrivingPostsTheStatusAndCountsTheUnregisteredPackages() throws Exception {
        OrderDetailActivity detail = open(201);
        // The default zone is switched to prove the status time is sent as a UTC instant, and
        // restored in finally so later tests run in the original zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo")); // the status time is the UTC instant in any zone
        try {
            click(detail, R.id.activityOrderDetailSAArrivedCV);
            idleUntil(() -> shown(detail, R.id.activityOrderDetailSACompleteCV));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("arrived", stop(201).getString("status"));
        // The first body POSTed to the batch endpoint carries the arrival time; Instant.parse
        // accepts only the UTC form, and the sent string is the assertion message.
        String sent = bodies("POST", "app.fleetroute.example/api/v2/mobile-app/stops/batch").get(0).getString("timestamp");
        // Within 60 s of now allows for the test's own running time while still catching a local
        // time sent as if it were UTC, which would be off by an hour or more.
        assertTrue(sent, Math.abs(Instant.parse(sent).toEpochMilli() - System.currentTimeMillis()) < 60000);
        assertTrue(shown(detail, R.id.activityOrderDetailRegisterCV));
        assertFalse(shown(detail, R.id.activityOrderDetailSAArrivedCV));
        // After arriving the screen counts the stop's packages not yet registered, here 1.
        idleUntil(() -> detail.unRegisteredPackagesCount == 1);
    }

    @Test
    public void arrivingAtAStopThatChangedMeanwhileOffersTheRefresh() throws Exception {
        // The store already says arrived before the tap, so the screen's arrival meets a changed
        // stop: it offers the refresh and keeps the Arrived button showing.
        OrderDetailActivity detail = open(201);
        arrived(201);
        click(detail, R.id.activityOrderDetailSAArrivedCV);
        idleUntil(() -> showingDialog(R.id.dialogRefreshCV) != null);
        assertTrue(shown(detail, R.id.activityOrderDetailSAArrivedCV));
    }

    @Test
    public void unregisteredPackagesAlertOffersToRegisterThem() throws Exception {
        arrived(201);
        OrderDetailActivity detail = open(201);
        assertTrue(shown(detail, R.id.activityOrderDetailRegisterCV) && !shown(detail, R.id.activityOrderDetailSAArrivedCV));
        idleUntil(() -> detail.unRegisteredPackagesCount == 1);
        click(detail, R.id.activityOrderDetailSACompleteCV);
        // With 1 package unregistered, Complete shows the alert whose text starts with that count.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogAlertUnregisteredPackagesDescriptionTV)).getText().toString().startsWith("1 packages"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogAlertUnregisteredPackagesGoToRegPackageCV).performClick();
        Intent register = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterPackageActivity.class.getName(), register.getComponent().getClassName());
        // The register screen receives the stop's JSON as the data extra.
        assertEquals(201, new JSONObject(register.getStringExtra("data")).getJSONArray("stop_ids").getInt(0));
    }

    @Test
    public void registeredPickupCompletesThroughTheMainScreensCountdown() throws Exception {
        loadDriverData();
        RegisterPackageActivity register = register(101).get();
        // Check-all on both stop rows registers every package, so Complete finishes the screen
        // without the unregistered packages alert.
        row(packages(register), 0).findViewById(R.id.itemListPackageCheckAllTV).performClick();
        row(packages(register), 1).findViewById(R.id.itemListPackageCheckAllTV).performClick();
        click(register, R.id.activityRegisterPackageDoneCV);
        click(opened, R.id.activityOrderDetailSACompleteCV);
        assertTrue(opened.isFinishing());

        // The store changes only after the undo window ends: package 1 becomes picked_up and the
        // stop complete.
        countdown();
        idleUntil(() -> stop(101).optJSONArray("packages").optJSONObject(1).optString("status").equals("picked_up"));
        assertEquals("complete", stop(101).getString("status"));
    }

    @Test
    public void deliveryCompletesWithTheRecipientsNameAndSignature() throws Exception {
        loadDriverData();
        arrived(201);
        OrderDetailActivity detail = open(201);
        idleUntil(() -> detail.unRegisteredPackagesCount == 1);
        click(detail, R.id.activityOrderDetailSACompleteCV);
        // Choosing to remove the unregistered package from the order leads on to the delivery
        // details screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogAlertUnregisteredPackagesRemoveFromOrderCV).performClick();
        Activity delivery = Host.startNextActivity();
        assertTrue(delivery instanceof DeliveryDetailsActivity);

        // The delivery screen checks the name first and the signature second, and stays open while
        // either is missing.
        click(delivery, R.id.activityDeliveryDetailsDoneTV);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertFalse(delivery.isFinishing());

        ((EditText) delivery.findViewById(R.id.activityDeliveryDetailsNameET)).setText("Nina Dahl");
        click(delivery, R.id.activityDeliveryDetailsDoneTV);
        assertEquals(delivery.getString(R.string.please_sign), ShadowToast.getTextOfLatestToast());
        assertFalse(delivery.isFinishing());

        click(delivery, R.id.activityDeliveryDetailsTapSignTV);
        sign();
        click(delivery, R.id.activityDeliveryDetailsDeliveredCV);
        // Confirming the delivery closes both the delivery screen and the details screen behind
        // it.
        assertTrue(delivery.isFinishing() && detail.isFinishing());

        countdown();
        // After the countdown the package left unregistered is stored as removed and the stop as
        // complete.
        idleUntil(() -> stop(201).optJSONArray("packages").optJSONObject(0).optString("status").equals("removed"));
        assertEquals("complete", stop(201).getString("status"));
        // The signature is sent by UpdateSignatureService, started only after completion, so the
        // test idles until that service is the next one started.
        idleUntil(() -> Host.startNextService() instanceof UpdateSignatureService);
        idleUntil(() -> stop(201).has("_sign") && stop(201).optJSONObject("_sign").has("201"));
        // The stored signature record keeps the entered name and gets a non-null download_url.
        JSONObject signed = stop(201).getJSONObject("_sign").getJSONObject("201");
        assertEquals("Nina Dahl", signed.getString("signature_name"));
        assertFalse(signed.isNull("download_url"));
    }

    @Test
    public void documentsAreListedAndATapHandsTheDownloadOver() throws Exception {
        // With the first document's description removed, its row still shows the name asserted
        // below.
        backend.update(s -> s.stop(201).getJSONArray("documents").getJSONObject(0).remove("description"));
        OrderDetailActivity detail = open(201);
        click(detail, R.id.activityOrderDetailDocumentCV);
        Activity documents = Host.startNextActivity();
        View document = row(documents.findViewById(R.id.activityDocumentRV), 0);
        assertEquals("CMR 5001", ((TextView) document.findViewById(R.id.itemListDocumentNameTV)).getText().toString());
        document.findViewById(R.id.itemListDocumentDownloadTV).performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Tapping download hands the file's URL under Backend.FILES to the system DownloadManager
        // as its first request.
        assertEquals(Backend.FILES + "cmr-5001.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    // ---- packages (J35–J39), from the register screen the stop's details open

    private OrderDetailActivity opened;

    /** The register screen as the arrived stop's details open it, its packages loaded (a controller, to play the host's resume). */
    private ActivityController<RegisterPackageActivity> register(int stopId) throws Exception {
        // The stop must be arrived before the details screen opens, since only then does it show
        // the Register button.
        arrived(stopId);
        opened = open(stopId);
        // Waits for the unregistered count, so the Register tap has packages to show.
        idleUntil(() -> opened.unRegisteredPackagesCount > 0);
        click(opened, R.id.activityOrderDetailRegisterCV);
        // Built from the intent the details screen started, through a controller, so a test can
        // pause and resume the register screen as the host would.
        ActivityController<RegisterPackageActivity> register = Robolectric.buildActivity(RegisterPackageActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Packages load asynchronously; the helper returns only once the list has rows.
        idleUntil(() -> packages(register.get()).getAdapter().getItemCount() > 0);
        return register;
    }

    private static RecyclerView packages(Activity register) {
        return register.findViewById(R.id.activityRegisterPackageMainRV);
    }

    /** The package row at this position of the register screen's stop row. */
    private static View packageRow(Activity register, int stop, int position) {
        // The register list nests two levels: one outer row per stop, each holding its own list of
        // package rows.
        return row(row(packages(register), stop).findViewById(R.id.itemListPackageStopsRV), position);
    }

    private static String stopRowText(Activity register, int stop, int id) {
        return ((TextView) row(packages(register), stop).findViewById(id)).getText().toString();
    }

    /**
     * Expects the group picker to list exactly 3 groups before choosing one by position and
     * confirming.
     */
    private static void pickGroup(int position) {
        Activity groups = Host.startNextActivity();
        RecyclerView list = groups.findViewById(R.id.activityPickProductGroupRV);
        idleUntil(() -> list.getAdapter().getItemCount() == 3);
        row(list, position).findViewById(R.id.itemListCheckProductGroupMainLL).performClick();
        click(groups, R.id.activityPickProductGroupDoneCV);
    }

    @Test
    public void registerScreenShowsThePackagesAndHandsTheSelectionBack() throws Exception {
        RegisterPackageActivity register = register(101).get();
        RecyclerView summary = register.findViewById(R.id.activityRegisterPackageFlexRV);
        // The summary groups the stop's packages by product: 2 parcels and 1 Euro pallet, and stop
        // row 0 starts with none of its 2 selected.
        assertEquals("2 x Parcel", ((TextView) row(summary, 0).findViewById(R.id.itemListPackageCountTV)).getText().toString());
        assertEquals("1 x Euro pallet", ((TextView) row(summary, 1).findViewById(R.id.itemListPackageCountTV)).getText().toString());
        assertEquals("0 of 2", stopRowText(register, 0, R.id.itemListPackageAvailableCountTV));

        // A single tap on the first package of row 0 takes that row from "0 of 2" to "2 of 2".
        packageRow(register, 0, 0).findViewById(R.id.itemListStopPackageSelectView).performClick();
        assertEquals("2 of 2", stopRowText(register, 0, R.id.itemListPackageAvailableCountTV));
        // Check-all toggles: the first tap selects row 1's only package, the second clears it.
        row(packages(register), 1).findViewById(R.id.itemListPackageCheckAllTV).performClick();
        assertEquals("1 of 1", stopRowText(register, 1, R.id.itemListPackageAvailableCountTV));
        row(packages(register), 1).findViewById(R.id.itemListPackageCheckAllTV).performClick();
        assertEquals("0 of 1", stopRowText(register, 1, R.id.itemListPackageAvailableCountTV));

        // Done closes the register screen and hands back the selection: row 1's package is left
        // unregistered, so the count is 1, and only package 9011 is listed on the stop.
        click(register, R.id.activityRegisterPackageDoneCV);
        assertTrue(register.isFinishing());
        assertEquals(1, opened.unRegisteredPackagesCount);
        assertEquals("[9011]", opened.stopsObject.getJSONObject(0).getJSONArray("packages").toString());
    }

    @Test
    public void addingAProductMakesANewPackageOnTheOrder() throws Exception {
        ActivityController<RegisterPackageActivity> register = register(101);
        // Add on stop row 0 opens the product picker, which loads 3 products.
        row(packages(register.get()), 0).findViewById(R.id.itemListPackageAddTV).performClick();
        Activity pick = Host.startNextActivity();
        RecyclerView products = pick.findViewById(R.id.activityAddProductRV);
        idleUntil(() -> products.getAdapter().getItemCount() == 3);
        // Done with no product chosen shows the pick-product alert instead of moving on.
        click(pick, R.id.activityAddProductDoneCV);
        assertEquals(pick.getString(R.string.pick_product_msg), Host.alertMessage());
        ((EditText) pick.findViewById(R.id.activityPickProductFilterET)).setText("kjøle");
        // The filter text narrows the 3 products to 1.
        idleUntil(() -> products.getAdapter().getItemCount() == 1);
        row(products, 0).findViewById(R.id.itemListCheckProductMainLL).performClick();
        click(pick, R.id.activityAddProductDoneCV);

        Activity add = Host.startNextActivity();
        assertTrue(add instanceof AddPackageActivity && pick.isFinishing());
        Spinner units = add.findViewById(R.id.activityAddPackageUnitsSpinner);
        RecyclerView chosen = add.findViewById(R.id.activityAddPackageSpecialUnitRV);
        // The units spinner starts with 4 entries; position 0 adds no unit, while position 1 adds
        // one and takes it out of the spinner, leaving 3.
        idleUntil(() -> units.getAdapter().getCount() == 4);
        units.getOnItemSelectedListener().onItemSelected(units, null, 0, 0);
        assertEquals(0, chosen.getAdapter().getItemCount());
        units.getOnItemSelectedListener().onItemSelected(units, null, 1, 0);
        assertEquals(3, units.getAdapter().getCount());
        ((EditText) row(chosen, 0).findViewById(R.id.itemListUnitAmountET)).setText("3");
        // The second unit row, given 2 and closed, must not reach the server; only unit 1 with
        // quantity 3 does.
        units.getOnItemSelectedListener().onItemSelected(units, null, 1, 0); // a unit given a quantity, then deleted, is not sent
        ((EditText) row(chosen, 1).findViewById(R.id.itemListUnitAmountET)).setText("2");
        row(chosen, 1).findViewById(R.id.itemListUnitCloseIV).performClick();
        click(add, R.id.activityAddPackageProductGroupTV);
        pickGroup(0);
        assertEquals("Skjør", ((TextView) add.findViewById(R.id.activityAddPackageProductGroupTV)).getText().toString());
        click(add, R.id.activityAddPackageDoneCV);
        idleUntil(add::isFinishing);

        // The new package is stored after the stop's two existing ones, at index 2.
        JSONObject made = stop(101).getJSONArray("packages").getJSONObject(2);
        assertEquals("Kjøleboks", made.getString("name"));
        assertEquals(3, made.getInt("product_id"));
        assertEquals(1, made.getJSONArray("units").getJSONObject(0).getInt("id"));
        assertEquals(3, made.getJSONArray("units").getJSONObject(0).getInt("quantity"));
        assertEquals(1, made.getJSONArray("units").length());
        assertEquals("Skjør", made.getJSONArray("groups").getJSONObject(0).getString("name"));
        // Pausing and resuming reloads the register screen, after which row 0 lists the new
        // package as well.
        register.pause().resume();
        idleUntil(() -> row(packages(register.get()), 0).<RecyclerView>findViewById(R.id.itemListPackageStopsRV).getAdapter().getItemCount() == 2);
    }

    @Test
    public void editingAPackageUpdatesItsUnitsAndGroups() throws Exception {
        // Adding unit 3 to package 0 makes the edit screen open with two unit rows.
        backend.update(s -> s.stop(101).getJSONArray("packages").getJSONObject(0).getJSONArray("units").put(new JSONObject("{id:3,quantity:1}")));
        RegisterPackageActivity register = register(101).get();
        packageRow(register, 0, 0).findViewById(R.id.itemListStopPackageNameTV).performClick();
        Activity edit = Host.startNextActivity();
        RecyclerView chosen = edit.findViewById(R.id.activityEditPackageSpecialUnitRV);
        idleUntil(() -> chosen.getAdapter().getItemCount() == 2);
        ((EditText) row(chosen, 0).findViewById(R.id.itemListUnitAmountET)).setText("5");
        Spinner units = edit.findViewById(R.id.activityEditPackageUnitsSpinner);
        // Adds a third unit row at index 2; given 4 and then closed, it is left out of what is
        // saved.
        units.getOnItemSelectedListener().onItemSelected(units, null, 1, 0); // a unit given a quantity, then deleted, is not sent
        ((EditText) row(chosen, 2).findViewById(R.id.itemListUnitAmountET)).setText("4");
        row(chosen, 2).findViewById(R.id.itemListUnitCloseIV).performClick();
        // The width is typed with a decimal comma, and the saved value is 1.5.
        type(edit, R.id.activityEditPackageWidthET, "1,5");
        click(edit, R.id.activityEditPackageProductGroupTV);
        pickGroup(2);
        click(edit, R.id.activityEditPackageDoneCV);
        idleUntil(edit::isFinishing);

        JSONObject edited = stop(101).getJSONArray("packages").getJSONObject(0);
        // The first unit keeps id 2 with its quantity changed to 5, and the untouched unit 3 is
        // stored exactly as seeded.
        assertEquals(5, edited.getJSONArray("units").getJSONObject(0).getInt("quantity"));
        assertEquals(2, edited.getJSONArray("units").getJSONObject(0).getInt("id"));
        assertEquals("{\"id\":3,\"quantity\":1}", edited.getJSONArray("units").getJSONObject(1).toString());
        assertEquals(2, edited.getJSONArray("units").length());
        assertEquals(1.5, edited.getDouble("width"), 0);
        assertEquals("Priority", edited.getJSONArray("groups").getJSONObject(0).getString("name"));
    }

    @Test
    public void markingAPackageRemovedAndRestoringItChangesTheCount() throws Exception {
        RegisterPackageActivity register = register(101).get();
        // The removed count's label is the removed string after a space, appended to the number.
        String removed = " " + register.getString(R.string.removed);
        packageRow(register, 0, 0).findViewById(R.id.itemListStopPackageNameTV).performClick();
        Activity edit = Host.startNextActivity();
        click(edit, R.id.activityEditPackageRemoveCV);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogRemovePackageYesCV).performClick();
        Host.idle(0);
        assertTrue(edit.isFinishing());
        // Removing the first package shows 2 as removed in stop row 0.
        assertEquals("2" + removed, stopRowText(register, 0, R.id.itemListPackageRemovedCountTV));

        packageRow(register, 0, 0).findViewById(R.id.itemListStopPackageNameTV).performClick();
        Activity restore = Host.startNextActivity();
        // For a removed package the edit screen hides Remove and offers Add, which puts the
        // removed count back to 0.
        assertFalse(shown(restore, R.id.activityEditPackageRemoveCV));
        click(restore, R.id.activityEditPackageAddCV);
        assertEquals("0" + removed, stopRowText(register, 0, R.id.itemListPackageRemovedCountTV));
    }
}
