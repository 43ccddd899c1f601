/*
 * Checks the language and navigation settings from end to end. Choosing Norwegian stores the
 * choice, finishes the settings screen and restarts the app through SplashActivity; the main
 * screen then shows its date label and logout text in Norwegian, and choosing English brings the
 * English text back. For navigation, the driver is made online so that an upcoming stop exists.
 * Switching between in-app and external navigation then changes what the map's start button
 * launches.
 */
package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fendatro.databases.SettingsDataSource;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J57 and J58: the language and navigation settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends JobTestBase {

    private static void choose(int id) {
        // showingDialog comes from the base class; the view is clicked inside the dialog that
        // contains it, and the looper is idled so the choice takes effect.
        showingDialog(id).findViewById(id).performClick();
        Host.idle(0);
    }

    @Test
    public void chosenLanguageIsStoredAndTheAppRestartsThroughTheSplashInIt() {
        MainActivity main = loadDriverData();
        Calendar today = Calendar.getInstance();
        // The day of the month, padded with a space on each side, so the 5th gives " 5 " and
        // matches no other digits.
        String date = " " + today.get(Calendar.DAY_OF_MONTH) + " ";
        // Calendar counts Sunday as 1, so subtracting 1 makes Sunday index 0 of the day arrays.
        int day = today.get(Calendar.DAY_OF_WEEK) - 1;
        assertTrue(text(main, R.id.fragmentCompletedOrderCurrentDateTV).startsWith(new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[day] + date));

        click(main, R.id.fragmentProfileMoreSettingsRL);
        Activity settings = Host.startNextActivity();
        click(settings, R.id.activityMoreSettingsLanguageEditRL);
        choose(R.id.dialogChooseLanguageNorskLL);
        // The choice is stored as soon as it is clicked, and the settings screen closes.
        assertFalse(SettingsDataSource.sharedInstance(app).isUserIsEnglish());
        assertTrue(settings.isFinishing());

        assertTrue(Host.startNextActivity() instanceof SplashActivity);
        // Splash loading can take a while, so up to 30 seconds are allowed for the main screen to
        // open.
        MainActivity restarted = (MainActivity) Host.awaitNextActivity(30000);
        // The full label is weekday, date and month in Norwegian; for example, Monday the 5th of
        // March reads "Man 5 Mar".
        assertEquals(new String[]{"Søn", "Man", "Tir", "Ons", "Tor", "Fre", "Lør"}[day] + date
                        + new String[]{"Jan", "Feb", "Mar", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Des"}[today.get(Calendar.MONTH)],
                text(restarted, R.id.fragmentCompletedOrderCurrentDateTV));
        assertEquals("Logg ut", text(restarted, R.id.fragmentProfileLogoutTV));

        click(restarted, R.id.fragmentProfileMoreSettingsRL);
        click(Host.startNextActivity(), R.id.activityMoreSettingsLanguageEditRL);
        choose(R.id.dialogChooseLanguageEnglishLL);
        assertTrue(Host.startNextActivity() instanceof SplashActivity);
        assertEquals("Log out", text(Host.awaitNextActivity(30000), R.id.fragmentProfileLogoutTV));
    }

    @Test
    public void chosenNavigationIsStoredAndTheMapStartButtonFollowsIt() throws Exception {
        JSONArray drivers = backend.store().data.getJSONArray("drivers");
        // Marking the driver online before loading gives the main screen an upcoming stop, and
        // idleUntil waits until it is stored.
        drivers.getJSONObject(0).put("status", "online");
        MainActivity main = loadDriverData();
        idleUntil(() -> userDataSource.getUserUpcomingStop() != null);
        // Launched directly, so the main screen stays alive for the map button clicks that follow.
        Activity settings = Host.launch(MoreSettingsActivity.class);
        SettingsDataSource settingsDataSource = SettingsDataSource.sharedInstance(app);
        assertEquals(settings.getString(R.string.external_navigation), text(settings, R.id.activityMoreSettingsDefaultNavigationTV));

        click(settings, R.id.activityMoreSettingsNavigationLL);
        choose(R.id.dialogChooseNavigationInAppLL);
        assertTrue(settingsDataSource.isUserNavigationIsInapp());
        assertEquals(settings.getString(R.string.inapp_navigation), text(settings, R.id.activityMoreSettingsDefaultNavigationTV));
        click(main, R.id.fragmentMapStartOrderCV);
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // next launch.
        assertEquals(NavigationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        click(settings, R.id.activityMoreSettingsNavigationLL);
        choose(R.id.dialogChooseNavigationExtLL);
        assertFalse(settingsDataSource.isUserNavigationIsInapp());
        click(main, R.id.fragmentMapStartOrderCV);
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // External navigation opens a maps directions URL built from the upcoming stop's stored
        // latitude and longitude, in driving mode.
        assertEquals("http://maps.google.com/maps?daddr=" + userDataSource.getUserUpcomingStopLatitude() + ","
                + userDataSource.getUserUpcomingStopLongitude() + "&mode=driving", maps.getDataString());
    }
}
