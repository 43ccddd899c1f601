/*
 * Checks how a driver gets in and out of the app: the splash screen's location permission gate,
 * the once-a-day update offer, loading past bad input, email and SMS code login, password reset,
 * token renewal and log out. Settings are wiped before each test, so each test starts logged out
 * unless it sets the flag. Activities are launched and awaited through Host, and dialogs are read
 * through ShadowDialog. The backend store and userDataSource come from the base class and are
 * changed in place to set up each case.
 */
package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendatro.databases.SettingsDataSource;
import com.fendatro.services.UpdateGpsService;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J1–J9: launch gate, update offer, loading chain, email and SMS login, password reset, token refresh, log out. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends JobTestBase {

    /**
     * Refilled before each test from the shared instance, so this field and the app read the same
     * settings.
     */
    private SettingsDataSource settings;

    @Before
    public void freshSettings() {
        settings = SettingsDataSource.sharedInstance(app);
        // Clears the logged-in flag and other stored settings, so no test inherits them.
        settings.deleteSettingsData();
    }

    private LoginActivity emailLogIn(String email, String password) {
        // Each call launches a new login screen; the toggle switches it from mobile number entry
        // to the email form.
        LoginActivity login = Host.launch(LoginActivity.class);
        click(login, R.id.activityLoginToggleTV);
        type(login, R.id.activityLoginEmailET, email);
        type(login, R.id.activityLoginPasswordET, password);
        click(login, R.id.activityLoginEmailCV);
        return login;
    }

    /**
     * Clicks a view inside a dialog and idles the looper so the click handler's work has run
     * before the next step.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.idle(0);
    }

    private static void assertAlert(Activity activity, int message) {
        // Waits until an alert is shown, compares it with the resource text, and dismisses it
        // before the next step.
        idleUntil(() -> Host.alertMessage() != null);
        assertEquals(activity.getString(message), Host.alertMessage());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The logged-in driver launches the app; the splash loads its data and opens the main screen. */
    private MainActivity launchLoggedIn() {
        // With the flag set, the splash screen loads the driver's data rather than sending the
        // driver to login.
        settings.setUserLoggedIn(true);
        Host.launch(SplashActivity.class);
        Activity main = Host.awaitNextActivity(30000);
        // The message is the activity that opened instead, or "null" if none did.
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** How many update offers have been shown so far. */
    private static long offers() {
        // getShownDialogs keeps every dialog shown during the test, so this counts offers
        // cumulatively, not just those still open.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialogUpdateAlertNotNowCV) != null).count();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void j1DeniedLocationShowsTheSettingsAlertAndGrantedSendsALoggedOutDriverToLogin() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        SplashActivity closed = Host.launch(SplashActivity.class);
        // The splash screen's first permission request must be for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(closed).getLastRequestedPermission().requestedPermissions[0]);
        // Empty result arrays, which is how an interrupted request is reported, are treated the
        // same as a denial.
        closed.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertTrue(Host.alertMessage().startsWith("Location Permission Denied"));
        ShadowDialog.getLatestDialog().dismiss();
        closed.onRequestPermissionsResult(0, fine, denied);
        assertTrue(Host.alertMessage().startsWith("Location Permission Denied"));
        // Close finishes the splash screen, so the app cannot go on without the permission.
        click(ShadowDialog.getLatestDialog(), R.id.dialogAlertCloseCV);
        assertTrue(closed.isFinishing());

        // Built through a controller so that its lifecycle can be paused and resumed below.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().onRequestPermissionsResult(0, fine, denied);
        click(ShadowDialog.getLatestDialog(), R.id.dialogAlertGoToSettingsCV);
        Intent settingsScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsScreen.getAction());
        // Go to settings opens the app details settings screen for this package.
        assertEquals("package:com.fendatro", settingsScreen.getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, pause and resume let the splash screen check again; settings were
        // wiped, so a logged-out driver is sent to login.
        controller.pause().resume();
        assertTrue(Host.awaitNextActivity(5000) instanceof LoginActivity);
    }

    @Test
    public void j2UpdateOfferShowsOnceADayAndNotNowGoesOnLoading() throws Exception {
        JSONObject update = backend.store().data.getJSONObject("app");
        // With no latest_version in the app data, no offer is shown.
        update.remove("latest_version");
        launchLoggedIn();
        assertEquals(0, offers());

        update.put("latest_version", 1.5);
        Host.launch(SplashActivity.class);
        idleUntil(() -> offers() == 1);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("A newer version of the app is available.", ((TextView) offer.findViewById(R.id.dialogUpdateAlertMessageTV)).getText().toString());
        // Update opens the store listing but leaves the offer open; only Not now lets loading go
        // on.
        click(offer, R.id.dialogUpdateAlertUpdateCV);
        assertEquals("market://details?id=com.fendatro", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(offer.isShowing());
        click(offer, R.id.dialogUpdateAlertNotNowCV);
        assertTrue(Host.awaitNextActivity(30000) instanceof MainActivity);

        launchLoggedIn();
        // A second launch on the same day shows no new offer, so the count stays at 1.
        assertEquals(1, offers());

        // Back-dating the stored updateDate makes the next launch treat the day as new and offer
        // again.
        app.getSharedPreferences("updateDate", 0).edit().putString("updateDate", "2000-01-01").apply();
        Host.launch(SplashActivity.class);
        idleUntil(() -> offers() == 2);
    }

    @Test
    public void j2j3LoadingGoesOnPastAMalformedUpdateFileAndAnUnreachableServer() throws Exception {
        // A version that is not a number must not stop loading.
        backend.store().data.getJSONObject("app").put("latest_version", "soon");
        launchLoggedIn();
        // With the server down, loading still reaches the main screen, and the stored first name
        // survives.
        backend.shutdown();
        launchLoggedIn();
        assertEquals("Ola", userDataSource.getUserFirstName());
    }

    @Test
    public void j3j4EmailLoginOpensTheMainScreenWithTheDriversDataStored() {
        // The cached user data is deleted, so everything checked below must have come from this
        // login.
        userDataSource.deleteUserData();
        emailLogIn("driver@fendatro.example", "drive123");
        assertTrue(Host.awaitNextActivity(10000) instanceof SplashActivity);
        assertTrue(Host.awaitNextActivity(30000) instanceof MainActivity);

        assertTrue(settings.isUserLoggedIn());
        assertEquals("42", userDataSource.getUserDriverId());
        assertEquals("Ola", userDataSource.getUserFirstName());
        // The driver is offline, so no GPS service is started; the null from getNextStartedService
        // below confirms it.
        assertFalse(userDataSource.isUserOnline());
        assertTrue(userDataSource.getUserVehicleList().length() > 0);
        assertTrue(userDataSource.getUserAddress().length() > 0);
        assertTrue(userDataSource.getUserTodaysStopList().length() > 0);
        assertTrue(userDataSource.getUserCompletedOrderList().length() > 0);
        assertTrue(userDataSource.getUserWorkDaysList().length() > 0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void j4EachEmailLoginAlert() {
        // Each bad input gets its own alert: an empty address, an address without a dot in the
        // domain, an empty password, a wrong password, and the last pair of credentials.
        LoginActivity login = emailLogIn("", "drive123");
        assertAlert(login, R.string.enter_valid_email);
        emailLogIn("driver@fendatro", "drive123");
        assertAlert(login, R.string.enter_valid_email);
        emailLogIn("driver@fendatro.example", "");
        assertAlert(login, R.string.enter_valid_password);
        emailLogIn("driver@fendatro.example", "wrong");
        assertAlert(login, R.string.incorrect_email_login);
        emailLogIn("dispatch@fendatro.example", "office789");
        assertAlert(login, R.string.incorrect_email_login);

        assertNull(userDataSource.getAccessToken());
        assertFalse(settings.isUserLoggedIn());
        // After all of these, no token is stored, the driver is not logged in, and no activity
        // opens within 500 ms.
        assertNull(Host.awaitNextActivity(500));
    }

    private LoginActivity sendCode(String number) {
        LoginActivity login = Host.launch(LoginActivity.class);
        // The number is typed without a country code; the backend files the code under "+47" plus
        // the number, so "91234567" becomes "+4791234567".
        type(login, R.id.activityLoginMobileNumberET, number);
        click(login, R.id.activityLoginSendCodeCV);
        return login;
    }

    @Test
    public void j5j6SmsCodeTypedLogsIn() {
        LoginActivity login = sendCode("91234567");
        idleUntil(() -> visible(login, R.id.activityLoginOTPLL));
        // Once a code is requested, number entry is hidden and the code entry takes its place.
        assertFalse(visible(login, R.id.activityLoginMobileNumberLL));
        type(login, R.id.activityLoginOtpET, backend.smsCode("+4791234567"));
        click(login, R.id.activityLoginConfirmCodeCV);
        assertTrue(Host.awaitNextActivity(10000) instanceof SplashActivity);
        assertTrue(settings.isUserLoggedIn());
        assertEquals("42", userDataSource.getUserDriverId());
    }

    @Test
    public void j5j6SmsAlertsTryAgainAndTheRetrieverBroadcastConfirmsByItself() {
        assertAlert(sendCode(""), R.string.enter_valid_phone);
        assertAlert(sendCode("99999999"), R.string.invalid_phone_number);

        LoginActivity login = sendCode("91234567");
        idleUntil(() -> visible(login, R.id.activityLoginOTPLL));
        click(login, R.id.activityLoginConfirmCodeCV);
        assertAlert(login, R.string.enter_valid_otp);
        String code = backend.smsCode("+4791234567");
        // Picks a wrong code that is sure to differ: "1111" if the real code is "0000", and "0000"
        // otherwise.
        type(login, R.id.activityLoginOtpET, code.equals("0000") ? "1111" : "0000");
        click(login, R.id.activityLoginConfirmCodeCV);
        assertAlert(login, R.string.enter_valid_otp);

        // Try again returns to number entry, and sending again brings code entry back.
        click(login, R.id.activityLoginTryAgainRL);
        assertTrue(visible(login, R.id.activityLoginMobileNumberLL));
        assertFalse(visible(login, R.id.activityLoginOTPLL));
        click(login, R.id.activityLoginSendCodeCV);
        idleUntil(() -> visible(login, R.id.activityLoginOTPLL));

        // The code is fetched again after the second request, as that request may have issued a
        // new one.
        String sms = backend.smsCode("+4791234567");
        // A successful SMS retriever broadcast carries the message text; the screen takes the code
        // out of it, fills the field and confirms without a click.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Fendatro code is " + sms + "\nAbCdEfGhIjK"));
        Host.idle(0);
        assertEquals(sms, ((EditText) login.findViewById(R.id.activityLoginOtpET)).getText().toString());
        assertTrue(Host.awaitNextActivity(10000) instanceof SplashActivity);
        assertTrue(settings.isUserLoggedIn());
    }

    @Test
    public void j6ACodeRequestedLeavesNoReceiverThatConfirmsWhileTheScreenIsAway() {
        // A controller is used so that the screen can be paused while a code is outstanding.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        type(login, R.id.activityLoginMobileNumberET, "91234567");
        click(login, R.id.activityLoginSendCodeCV);
        idleUntil(() -> visible(login, R.id.activityLoginOTPLL));
        controller.pause();
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Fendatro code is " + backend.smsCode("+4791234567")));
        Host.idle(0);
        // While paused, the broadcast must not fill the field, so no receiver is left registered
        // for it.
        assertEquals("", ((EditText) login.findViewById(R.id.activityLoginOtpET)).getText().toString());
    }

    @Test
    public void j7PasswordResetAsksTheServerAndShowsCheckEmail() throws Exception {
        LoginActivity login = Host.launch(LoginActivity.class);
        click(login, R.id.activityLoginToggleTV);
        click(login, R.id.activityLoginForgotPasswordTV);
        assertTrue(visible(login, R.id.activityLoginResetPasswordLL));
        type(login, R.id.activityLoginFPEmailET, "driver@fendatro");
        click(login, R.id.activityLoginResetPasswordCV);
        assertAlert(login, R.string.enter_valid_email);

        type(login, R.id.activityLoginFPEmailET, "driver@fendatro.example");
        click(login, R.id.activityLoginResetPasswordCV);
        idleUntil(() -> visible(login, R.id.activityLoginCheckEmailTV));
        assertFalse(visible(login, R.id.activityLoginResetPasswordLL));
        // The last call the backend saw must be the reset request, with the address in the
        // email_address field of its JSON body.
        JSONObject call = backend.calls().get(backend.calls().size() - 1);
        assertEquals("/api/v1/users/password-reset", call.getString("path"));
        assertEquals("driver@fendatro.example", new JSONObject(call.getString("body")).getString("email_address"));
    }

    @Test
    public void j8ExpiredTokenIsRenewedAndTheCallSentAgain() {
        // Uses the token already stored by the base class, which expireTokens then makes the
        // backend reject.
        String expired = userDataSource.getAccessToken();
        backend.expireTokens();
        launchLoggedIn();
        List<String> paths = new ArrayList<>();
        for (JSONObject c : backend.calls()) paths.add(c.optString("path"));
        int refresh = paths.indexOf("/api/v2/authenticate/refresh?orgid=7&roleid=3");
        // Exactly one refresh is made, and it sits between two details calls: the call that was
        // rejected and the same call sent again.
        assertEquals(refresh, paths.lastIndexOf("/api/v2/authenticate/refresh?orgid=7&roleid=3"));
        assertEquals("/api/v2/mobile-app/details", paths.get(refresh - 1));
        assertEquals("/api/v2/mobile-app/details", paths.get(refresh + 1));
        assertNotEquals(expired, userDataSource.getAccessToken());
        assertEquals(2, userDataSource.getSequence());
        assertEquals("Ola", userDataSource.getUserFirstName());
    }

    @Test
    public void j8FailedRefreshWipesTheUserAndReturnsToLogin() throws Exception {
        backend.expireTokens();
        // The refresh token is replaced with one the backend refuses, so the renewal fails.
        userDataSource.updateRefreshToken(new JSONObject().put("refresh_token", "rt-revoked"));
        settings.setUserLoggedIn(true);
        Host.launch(SplashActivity.class);
        // The failed refresh starts the splash screen again, which then opens login.
        assertTrue(Host.awaitNextActivity(10000) instanceof SplashActivity);
        assertTrue(Host.awaitNextActivity(5000) instanceof LoginActivity);
        // Both the token and the logged-in flag are cleared.
        assertNull(userDataSource.getAccessToken());
        assertFalse(settings.isUserLoggedIn());
    }

    @Test
    public void j9LogOutClearsTheDriverAndReturnsToLogin() {
        MainActivity main = launchLoggedIn();
        click(main, R.id.activityMainProfileCV);
        click(main, R.id.fragmentProfileLogoutTV);
        // Logging out finishes the main screen, clears the token and the flag, and goes through
        // the splash screen to login.
        assertTrue(main.isFinishing());
        assertNull(userDataSource.getAccessToken());
        assertFalse(settings.isUserLoggedIn());
        assertTrue(Host.awaitNextActivity(5000) instanceof SplashActivity);
        assertTrue(Host.awaitNextActivity(5000) instanceof LoginActivity);
    }

    @Test
    public void j3j9OnlineDriverGetsTheGpsServiceAndCannotLogOut() throws Exception {
        // An online driver makes loading start the GPS service.
        backend.store().data.getJSONArray("drivers").getJSONObject(0).put("status", "online");
        MainActivity main = launchLoggedIn();
        assertEquals(UpdateGpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        click(main, R.id.activityMainProfileCV);
        click(main, R.id.fragmentProfileLogoutTV);
        // While online, log out is refused with an alert, and the main screen and the driver's
        // data stay.
        assertAlert(main, R.string.cannot_logout);
        assertFalse(main.isFinishing());
        assertEquals("42", userDataSource.getUserDriverId());
    }
}
