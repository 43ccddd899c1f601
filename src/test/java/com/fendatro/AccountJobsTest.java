/*
 * Exercises the account screens against the Backend held by JobTestBase. Each test opens a screen
 * from the loaded profile and edits it through taps and typing. It then checks both the Backend's
 * stored driver and the local UserDataSource. Two tests expire tokens just before saving, so those
 * saves succeed only through a token renewal.
 */
package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J48–J52: account details, phone numbers, skills, overtime preference and vehicles. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTestBase {

    /**
     * Taps the account-details entry on the profile from loadDriverData and takes the activity
     * that the tap started.
     */
    private AccountDetailsActivity openAccount() {
        click(loadDriverData(), R.id.fragmentProfileAccountDetailsTV);
        return (AccountDetailsActivity) Host.startNextActivity();
    }

    /**
     * The first driver in the Backend's data, read again on each call so that edits made through
     * the app show up.
     */
    private JSONObject driver() throws Exception {
        return backend.store().data.getJSONArray("drivers").getJSONObject(0);
    }

    /**
     * Counts recorded PUT calls whose path ends with the given suffix; for example, it stays 0 for
     * /details while every save is refused.
     */
    private long puts(String path) {
        return backend.calls().stream().filter(c -> c.optString("method").equals("PUT") && c.optString("path").endsWith(path)).count();
    }

    @Test
    public void accountDetailsShowTheStoredDataAndSaveEditsAfterATokenRenewal() throws Exception {
        AccountDetailsActivity account = openAccount();
        assertEquals("Ola", text(account, R.id.activityAccountDetailsFirstNameET));
        assertEquals("driver@fendatro.example", text(account, R.id.activityAccountDetailsEmailET));
        assertEquals("ADR, Forklift", text(account, R.id.activityAccountDetailsSkillsTV));
        assertEquals("Up to 1 hour", text(account, R.id.activityAccountDetailsOPTV));
        RecyclerView phones = account.findViewById(R.id.activityAccountDetailsPhoneRV);
        assertEquals("+47 91234567", ((TextView) row(phones, 0).findViewById(R.id.itemListPhoneNumberTV)).getText().toString());

        // An empty first name is submitted, then an empty email with the name filled in again.
        // Neither reaches the Backend, and the screen stays open.
        type(account, R.id.activityAccountDetailsFirstNameET, "");
        click(account, R.id.activityAccountDetailsDoneCV);
        type(account, R.id.activityAccountDetailsFirstNameET, "Ole");
        type(account, R.id.activityAccountDetailsEmailET, "");
        click(account, R.id.activityAccountDetailsDoneCV);
        // The wait lets any queued request run, so the zero PUT count is not just too early.
        Host.idle(300);
        assertEquals(0, puts("/details"));
        assertFalse(account.isFinishing());

        // The token from before expiry, kept to show that a renewal happened during the save.
        String token = userDataSource.getAccessToken();
        backend.expireTokens();
        type(account, R.id.activityAccountDetailsEmailET, "ole@fendatro.example");
        click(account, R.id.activityAccountDetailsDoneCV);
        idleUntil(account::isFinishing);
        assertNotEquals(token, userDataSource.getAccessToken());
        // The edit lands in the Backend under first_name and email, and locally in driverDetails
        // under first_name and email_address.
        assertEquals("Ole", driver().getString("first_name"));
        assertEquals("ole@fendatro.example", driver().getString("email"));
        assertEquals("Ole", userDataSource.getUserFirstName());
        assertEquals("ole@fendatro.example", userDataSource.getUserEmail());
    }

    @Test
    public void phoneNumberIsAddedWithTheFourDigitSmsCode() throws Exception {
        AccountDetailsActivity account = openAccount();
        click(account, R.id.activityAccountDetailsAddPhoneTV);
        Dialog add = showingDialog(R.id.dialogAddPhoneNumberET);
        ((EditText) add.findViewById(R.id.dialogAddPhoneNumberET)).setText("98765432");
        add.findViewById(R.id.dialogAddPhoneNumberAddCV).performClick();
        idleUntil(() -> showingDialog(R.id.dialogAddPhoneNumberOTPET) != null);
        Dialog otp = showingDialog(R.id.dialogAddPhoneNumberOTPET);
        EditText code = otp.findViewById(R.id.dialogAddPhoneNumberOTPET);

        // A three-digit code is refused with a toast at once, and the code dialog stays usable for
        // the real code.
        code.setText("123");
        otp.findViewById(R.id.dialogAddPhoneNumberOTPEnterCV).performClick();
        assertEquals("Invalid One time password", ShadowToast.getTextOfLatestToast());

        // The code the Backend generated for that number is the one accepted.
        code.setText(backend.smsCode("+4798765432"));
        otp.findViewById(R.id.dialogAddPhoneNumberOTPEnterCV).performClick();
        RecyclerView phones = account.findViewById(R.id.activityAccountDetailsPhoneRV);
        // The new number is shown as the second row with the +47 prefix and a space. It is also
        // stored both locally and in the Backend driver.
        idleUntil(() -> phones.getAdapter().getItemCount() == 2);
        assertEquals("+47 98765432", ((TextView) row(phones, 1).findViewById(R.id.itemListPhoneNumberTV)).getText().toString());
        assertEquals(2, userDataSource.getUserPhoneNumbers().length());
        assertEquals(2, driver().getJSONArray("phone_numbers").length());
    }

    @Test
    public void pickedSkillsAndOvertimeReturnToTheAccountScreenAndAreSaved() throws Exception {
        AccountDetailsActivity account = openAccount();
        click(account, R.id.activityAccountDetailsSkillsTV);
        Activity skills = Host.startNextActivity();
        RecyclerView skillList = skills.findViewById(R.id.activityPickSkillsRV);
        // Waits until all four skills have loaded before any row is tapped.
        idleUntil(() -> skillList.getAdapter().getItemCount() == 4);
        row(skillList, 0).findViewById(R.id.itemListCheckSkillMainLL).performClick();
        row(skillList, 1).findViewById(R.id.itemListCheckSkillMainLL).performClick();
        click(skills, R.id.activityPickSkillsDoneCV);
        // Returning from the picker updates the account screen's text at once, before anything is
        // saved.
        assertEquals("Forklift, Crane", text(account, R.id.activityAccountDetailsSkillsTV));

        click(account, R.id.activityAccountDetailsOPTV);
        Activity overtime = Host.startNextActivity();
        row(overtime.findViewById(R.id.activityPickOvertimeRV), 2).findViewById(R.id.itemListCheckOvertimeMainLL).performClick();
        click(overtime, R.id.activityPickOvertimeDoneCV);
        assertEquals("Up to 2 hours", text(account, R.id.activityAccountDetailsOPTV));

        // Saving sends skills as the ids [3,2] and overtime as 3, while the local store keeps the
        // names and the description.
        click(account, R.id.activityAccountDetailsDoneCV);
        idleUntil(account::isFinishing);
        assertEquals("[3,2]", driver().getJSONArray("skills").toString());
        assertEquals(3, driver().getInt("overtime_preference"));
        assertEquals("Forklift, Crane", userDataSource.getUserSkillsString());
        assertEquals("Up to 2 hours", userDataSource.getUserOvertimePrefDesc());
    }

    @Test
    public void pickedVehiclesAreSavedAfterATokenRenewalAndShownOnTheProfile() throws Exception {
        MainActivity main = loadDriverData();
        assertEquals("Van 1", text(main, R.id.fragmentProfileCurrentCarTV));
        click(main, R.id.fragmentProfilePickCarRL);
        Activity pick = Host.startNextActivity();
        RecyclerView list = pick.findViewById(R.id.activityPickVehicleRV);
        // Tapping row 1 of the three vehicles adds it to the current Van 1. Tokens expire just
        // before Done, so the save goes through only after a renewal.
        idleUntil(() -> list.getAdapter().getItemCount() == 3);
        row(list, 1).findViewById(R.id.itemListCheckVehicleMainLL).performClick();
        backend.expireTokens();
        click(pick, R.id.activityPickVehicleDoneCV);
        idleUntil(pick::isFinishing);
        assertEquals("[1,2]", driver().getJSONArray("vehicles").toString());

        // The ActivityController is read from a private field of main's Robolectric shadow.
        // Pausing and resuming main makes the profile show both vehicle names.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        controller.pause().resume();
        assertEquals("Van 1, Truck 2", text(main, R.id.fragmentProfileCurrentCarTV));
    }
}
