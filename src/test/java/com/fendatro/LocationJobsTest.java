/*
 * Drives the location-editing screens from start to finish under Robolectric. Each test opens the
 * location overview for a stop id, taps one action to open a sub-screen, fills it in and then
 * checks what the backend store holds. overview() waits until the stop has loaded before any tap,
 * and open() starts the activity that a tap asked for, because Robolectric only records that
 * request. Results are read back from the backend through location(id) for saved locations and
 * bodies() for received requests. The tests rely on the backend's seeded data: which stop belongs
 * to which location, and which locations already have hours, vehicle limits or pictures.
 */
package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.LocalDate;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J40–J43, the location's address, parking and pictures screens, and J59 (My address). */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest extends JobTestBase {

    /**
     * Passes the stop id as the "stop_id" extra, then blocks until the address view shows
     * something other than the missing string, which the tests use as the sign that the stop has
     * loaded; the base class's idleUntil throws AssertionError after ten seconds.
     */
    private LocationUpdateActivity overview(String stopId) {
        LocationUpdateActivity activity = Host.launch(LocationUpdateActivity.class,
                new Intent(app, LocationUpdateActivity.class).putExtra("stop_id", stopId));
        TextView address = activity.findViewById(R.id.activityLocationUpdateAddressTV);
        idleUntil(() -> !address.getText().toString().equals(app.getString(R.string.missing)));
        return activity;
    }

    /**
     * Clicking only records the app's intent; Host.startNextActivity builds that activity and
     * returns it, or null when the click asked for nothing.
     */
    private Activity open(Activity overview, int button) {
        click(overview, button);
        return Host.startNextActivity();
    }

    @Test
    public void overviewScoresTheSixPartsAndOpensEachScreen() {
        // Stop 201: opening hours, a contact and an address, but no vehicle limits, parking or pictures.
        LocationUpdateActivity activity = overview("201");
        assertEquals("Nina +4741122334", ((TextView) activity.findViewById(R.id.activityLocationUpdateContactTV)).getText().toString());
        assertEquals(app.getString(R.string.missing), ((TextView) activity.findViewById(R.id.activityLocationUpdatePicturesTV)).getText().toString());
        // Stop 201 has three of the six parts filled (hours, contact, address), and the left part
        // of the progress bar carries weight 50, matching half.
        assertEquals(50f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.activityLocationUpdateProgressLeftRL).getLayoutParams()).weight, 0.01f);

        int[] buttons = {R.id.activityLocationUpdateActionContactTV, R.id.activityLocationUpdateActionAddressTV,
                R.id.activityLocationUpdateActionVehicleTV, R.id.activityLocationUpdateActionParkingTV,
                R.id.activityLocationUpdateActionPicturesTV, R.id.activityLocationUpdateActionOpenHoursTV};
        Class<?>[] screens = {LocationContactActivity.class, LocationAddressActivity.class, LocationVehicleActivity.class,
                LocationParkingActivity.class, LocationPicturesActivity.class, LocationOpenHoursActivity.class};
        // getNextStartedActivity consumes the recorded intent, so each turn sees only the request
        // of the button just tapped; none of the screens is started, so the overview stays in
        // front for the next click.
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void vehicleScreenEditsWhenLimitsExist() {
        // Stop 401's location has vehicle limits, so the vehicle screen edits them.
        Activity vehicle = open(overview("401"), R.id.activityLocationUpdateActionVehicleTV);
        // With limits present the title reads edit_vehicle_dimensions; stop 201 has none and shows
        // add_vehicle_dimensions instead.
        assertEquals(app.getString(R.string.edit_vehicle_dimensions), ((TextView) vehicle.findViewById(R.id.activityLocationVehicleTitleTV)).getText().toString());
    }

    @Test
    public void addingAContactNamesEachEmptyFieldThenSaves() throws Exception {
        Activity contact = open(overview("201"), R.id.activityLocationUpdateActionContactTV);
        int[] fields = {R.id.activityLocationContactFirstNameET, R.id.activityLocationContactLastNameET,
                R.id.activityLocationContactPhoneNoET, R.id.activityLocationContactEmailET};
        int[] messages = {R.string.enter_valid_first_name, R.string.enter_valid_last_name, R.string.enter_valid_phone, R.string.enter_valid_email};
        String[] values = {"Ola", "Nordmann", "+4790000000", "ola@example.no"};
        // Each tap on Done with fields still empty toasts about the first empty one, in the order
        // first name, last name, phone, email. Filling that field moves the next tap's message on
        // to the following one.
        for (int i = 0; i < fields.length; i++) {
            click(contact, R.id.activityLocationContactDoneCV);
            assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            ((EditText) contact.findViewById(fields[i])).setText(values[i]);
        }
        click(contact, R.id.activityLocationContactDoneCV);
        click(contact, R.id.activityLocationContactDoneCV); // a second tap before the answer adds the contact once
        // The test waits for a second PUT to stop 201's location. Its contacts array must hold two
        // entries, the existing one and Ola's, so the repeated tap did not append the contact
        // twice.
        idleUntil(() -> bodies("PUT", "api.routeplanner.example/api/v2/mobile-app/stops/201/location").size() == 2);
        assertEquals(2, bodies("PUT", "api.routeplanner.example/api/v2/mobile-app/stops/201/location").get(1).getJSONArray("contacts").length());
        // Stop 201's location is id 3 in the backend's data; the same id is read after the other
        // stop 201 edits.
        assertEquals("ola@example.no", location(3).getJSONArray("contacts").getJSONObject(1).getString("email_address"));
    }

    @Test
    public void openingHoursNeedATimeThenSave() throws Exception {
        // Stop 202's location has no opening hours yet.
        Activity hours = open(overview("202"), R.id.activityLocationUpdateActionOpenHoursTV);
        click(hours, R.id.activityLocationOpenHoursDoneCV);
        assertEquals(app.getString(R.string.open_and_close_hours_warning),
                Host.alertMessage());
        int[] pickers = {R.id.activityLocationOpeningHoursTimeTV, R.id.activityLocationClosingHoursTimeTV};
        for (int i = 0; i < 2; i++) {
            click(hours, pickers[i]);
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // The hour is 7 + 9 * i, so the opening time is 07:30 and the closing time is 16:30,
            // which the check below expects.
            picker.updateTime(7 + 9 * i, 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle(0);
            // Done refuses to save with only an opening time and repeats the same warning.
            if (i == 0) { // the opening time alone is not saved
                click(hours, R.id.activityLocationOpenHoursDoneCV);
                assertEquals(app.getString(R.string.open_and_close_hours_warning), Host.alertMessage());
            }
        }
        assertEquals("16:30", ((TextView) hours.findViewById(R.id.activityLocationClosingHoursTimeTV)).getText().toString());
        click(hours, R.id.activityLocationOpenHoursDoneCV);
        // A finishing screen means the save returned and the screen closed; stop 202 belongs to
        // location 4.
        idleUntil(hours::isFinishing);
        assertTrue(location(4).getBoolean("has_opening_times"));
        assertTrue(location(4).has("closes"));
    }

    @Test
    public void editedHoursGoToTheServerInLatinDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // Persian writes its own digits by default, and the saved closing time must still use
        // ASCII digits. The finally block restores the JVM default so later tests keep their
        // locale.
        Locale.setDefault(new Locale("fa")); // a language written with its own digits
        try {
            Activity hours = open(overview("201"), R.id.activityLocationUpdateActionOpenHoursTV);
            click(hours, R.id.activityLocationClosingHoursTimeTV);
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(17, 0);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            click(hours, R.id.activityLocationOpenHoursDoneCV);
            idleUntil(hours::isFinishing);
            // The expected value is today's ISO date followed by T17:00:00.000Z, the time picked
            // above.
            assertEquals(LocalDate.now() + "T17:00:00.000Z", location(3).getString("closes"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void vehicleLimitsAreAddedAndSaved() throws Exception {
        Activity vehicle = open(overview("201"), R.id.activityLocationUpdateActionVehicleTV);
        assertEquals(app.getString(R.string.add_vehicle_dimensions), ((TextView) vehicle.findViewById(R.id.activityLocationVehicleTitleTV)).getText().toString());
        ((EditText) vehicle.findViewById(R.id.activityLocationVehicleWidthET)).setText("250");
        // A single tap on weight up, starting from no limit, gives max_weight 1; the width of 250
        // is typed directly.
        click(vehicle, R.id.activityLocationVehicleWeightUpCV);
        click(vehicle, R.id.activityLocationVehicleDoneCV);
        idleUntil(vehicle::isFinishing);
        JSONObject limits = location(3).getJSONArray("vehicle_constraints").getJSONObject(0);
        assertEquals(250, limits.getInt("max_width"));
        assertEquals(1, limits.getInt("max_weight"));
    }

    @Test
    public void addressIsChosenFromTheStreetSearch() throws Exception {
        Activity address = open(overview("202"), R.id.activityLocationUpdateActionAddressTV);
        assertEquals(app.getString(R.string.edit_address), ((TextView) address.findViewById(R.id.activityLocationAddressTitleTV)).getText().toString());
        // The stand-in answers the first search (the older text "s") a second late, after the one for "storg":
        // waiting on the stand-in lets it answer others meanwhile.
        AtomicBoolean first = new AtomicBoolean(true);
        // Replaces the addresses array with a copy whose length() delays only its first call,
        // because getAndSet(false) returns true just once. Object.wait releases the backend's
        // monitor while it waits and requires the calling thread to hold it.
        backend.store().data.put("addresses", new JSONArray(backend.store().data.getJSONArray("addresses").toString()) {
            @Override
            public int length() {
                if (first.getAndSet(false)) try { backend.wait(1000); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                return super.length();
            }
        });
        // Typing "s" first starts the search whose answer arrives late. pickAddress then types
        // "storg" and picks street position 1 and number position 2.
        type(address, R.id.activityLocationAddressSearchET, "s");
        pickAddress(address, R.id.activityLocationAddressSearchET, R.id.activityLocationAddressStreetSpinner,
                R.id.activityLocationAddressNumberSpinner, "storg", 1, 2);
        // Gives the late answer for "s" time to arrive after the selection; the save must still
        // store the picked Storgata 3.
        Host.idle(1500);
        click(address, R.id.activityLocationAddressDoneCV);
        idleUntil(address::isFinishing);
        assertEquals("Storgata", location(4).getJSONObject("address").getString("address_1"));
        assertEquals("3", location(4).getJSONObject("address").getString("address_number"));
    }

    @Test
    public void parkingIsAddedFromTheStreetSearch() throws Exception {
        Activity parking = open(overview("201"), R.id.activityLocationUpdateActionParkingTV);
        assertEquals(app.getString(R.string.add_parking), ((TextView) parking.findViewById(R.id.activityLocationAddressTitleTV)).getText().toString());
        // Done with no address chosen only toasts choose_location and leaves the screen open.
        click(parking, R.id.activityLocationAddressDoneCV);
        assertEquals(app.getString(R.string.choose_location), ShadowToast.getTextOfLatestToast());
        pickAddress(parking, R.id.activityLocationAddressSearchET, R.id.activityLocationAddressStreetSpinner,
                R.id.activityLocationAddressNumberSpinner, "Bogstad", 1, 1);
        click(parking, R.id.activityLocationAddressDoneCV);
        idleUntil(parking::isFinishing);
        // Picking street 1 and number 1 from the "Bogstad" results stores house number 30 as the
        // parking address.
        assertEquals("30", location(3).getJSONObject("parking_address").getString("address_number"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the pictures as a phone does
    public void picturesAreTakenRemovedAndUploaded() throws Exception {
        // Stop 401's location has one picture.
        Activity pictures = open(overview("401"), R.id.activityLocationUpdateActionPicturesTV);
        // Position 0 of the grid holds the choose control, and each tap on it followed by
        // takePhoto adds one picture.
        RecyclerView grid = pictures.findViewById(R.id.activityLocationPicturesRV);
        for (int i = 0; i < 2; i++) {
            row(grid, 0).findViewById(R.id.itemGridImageChooseCV).performClick();
            takePhoto(pictures);
        }
        // Four items: the choose control, the one existing picture and the two new ones, so
        // position 3 is the last one taken.
        assertEquals(4, grid.getAdapter().getItemCount());

        // The last new one is opened full screen and deleted there.
        row(grid, 3).findViewById(R.id.itemGridImageIV).performClick();
        Activity fullScreen = Host.startNextActivity();
        click(fullScreen, R.id.activityImageFullScreenDeleteTV);
        assertEquals(3, grid.getAdapter().getItemCount());

        click(pictures, R.id.activityLocationPicturesDoneCV);
        idleUntil(pictures::isFinishing);
        // Two images reach the backend: the existing one and the new one kept after the deletion.
        assertEquals(2, location(1).getJSONArray("images").length());
        // takePhoto wrote into the Images folder of the files directory; the folder is gone once
        // the upload finished.
        assertFalse(new File(pictures.getFilesDir(), "/Images/").exists());
    }

    @Test
    public void myAddressIsSavedAndStoredAgain() throws Exception {
        JSONObject driver = backend.store().data.getJSONArray("drivers").getJSONObject(0);
        // Seeds the user data with the backend driver's address, which the My address screen shows
        // as its current address.
        userDataSource.addUserData("driverAddress", driver.getJSONObject("address").toString());
        Activity settings = Host.launch(MoreSettingsActivity.class);
        Activity myAddress = open(settings, R.id.activityMoreSettingsMyAddressRL);
        assertEquals("Storgata 3\n0155 Oslo", ((TextView) myAddress.findViewById(R.id.activityLocationAddressCurrentTV)).getText().toString());
        pickAddress(myAddress, R.id.activityLocationAddressSearchET, R.id.activityLocationAddressStreetSpinner,
                R.id.activityLocationAddressNumberSpinner, "bogstad", 1, 2);
        click(myAddress, R.id.activityLocationAddressDoneCV);
        idleUntil(myAddress::isFinishing);
        // Number position 2 for "bogstad" is 32, and it must be saved both on the backend driver
        // and in local user data.
        assertEquals("32", driver.getJSONObject("address").getString("address_number"));
        assertEquals("32", userDataSource.getUserAddress().getString("address_number"));
    }
}
