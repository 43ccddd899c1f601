package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fendatro.databases.SettingsDataSource;
import com.fendatro.databases.UserDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** J4 and J3: email login through the login screen, then the loading chain into the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        Host.prepareDevice();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    private LoginActivity logIn(String email, String password) {
        LoginActivity login = Host.launch(LoginActivity.class);
        login.findViewById(R.id.activityLoginToggleTV).performClick();
        ((EditText) login.findViewById(R.id.activityLoginEmailET)).setText(email);
        ((EditText) login.findViewById(R.id.activityLoginPasswordET)).setText(password);
        login.findViewById(R.id.activityLoginEmailCV).performClick();
        return login;
    }

    @Test
    public void driverReachesTheMainScreenWithItsDataStored() {
        logIn("driver@fendatro.example", "drive123");
        Activity splash = Host.awaitNextActivity(10000);
        assertTrue(splash instanceof SplashActivity);
        assertTrue(Host.awaitNextActivity(30000) instanceof MainActivity);

        UserDataSource user = UserDataSource.sharedInstance(splash);
        assertEquals("42", user.getUserDriverId());
        assertEquals("Ola", user.getUserFirstName());
        assertFalse(user.isUserOnline());
        assertTrue(user.getUserVehicleList().length() > 0);
        assertTrue(user.getUserTodaysStopList().length() > 0);
        assertTrue(user.getUserCompletedOrderList().length() > 0);
        assertTrue(user.getUserWorkDaysList().length() > 0);
    }

    @Test
    public void wrongPasswordShowsTheAlertAndStays() {
        LoginActivity login = logIn("driver@fendatro.example", "wrong");
        Host.idleUntil(() -> Host.alertMessage() != null, 10000);
        assertEquals(login.getString(R.string.incorrect_email_login), Host.alertMessage());
        assertNull(Host.awaitNextActivity(500));
        assertFalse(SettingsDataSource.sharedInstance(login).isUserLoggedIn());
    }
}
