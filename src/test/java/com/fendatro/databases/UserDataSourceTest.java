/*
 * Tests UserDataSource's rows kept by key: adding a key again replaces its row, the stored stop
 * list is split into today's, upcoming and missed stops, refreshing the tokens keeps the login
 * ids, and being online follows the stored driver status. setUp clears the shared instance before
 * each test so rows from earlier tests cannot leak in.
 */
package com.fendatro.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UserDataSourceTest {

    private UserDataSource userDataSource;

    @Before
    public void setUp() {
        userDataSource = UserDataSource.sharedInstance(RuntimeEnvironment.getApplication());
        userDataSource.deleteUserData();
    }

    @Test
    public void addingAKeyAgainReplacesItsRow() throws Exception {
        userDataSource.addUserData("upcomingStop", "{\"stop_name\":\"A\"}");
        userDataSource.addUserData("upcomingStop", "{\"stop_name\":\"B\"}");
        userDataSource.addUserData("break", "{\"stop_name\":\"C\"}");
        // The second add under the same key replaces the first, and removing that key leaves the
        // break row alone.
        assertEquals("B", userDataSource.getUserUpcomingStop().getString("stop_name"));

        userDataSource.removeUserData("upcomingStop");
        assertNull(userDataSource.getUserUpcomingStop());
        assertEquals("C", userDataSource.getUserBreak().getString("stop_name"));
    }

    @Test
    public void stopsAreSplitIntoTodayFutureAndMissed() throws Exception {
        // Stop 1, planned yesterday, is missed; stop 2, completed yesterday, appears in none of
        // the lists; stops 3 and 4 are today's whatever their status; stop 5, due tomorrow, is
        // upcoming.
        JSONArray stops = new JSONArray()
                .put(stop(1, -1, "planned"))
                .put(stop(2, -1, "complete"))
                .put(stop(3, 0, "complete"))
                .put(stop(4, 0, "planned"))
                .put(stop(5, 1, "planned"));
        userDataSource.addUserData("stopsList", stops.toString());

        assertEquals("[3,4]", ids(userDataSource.getUserTodaysStopList()));
        assertEquals("[5]", ids(userDataSource.getUserUpcomingStopList()));
        assertEquals("[1]", ids(userDataSource.getUserMissedStopList()));
    }

    @Test
    public void refreshKeepsTheLoginIds() throws Exception {
        userDataSource.addUserData("authentication", "{\"token\":\"a1\",\"refresh_token\":\"r1\",\"seq\":1,"
                + "\"role_id\":\"3\",\"org_id\":\"7\",\"driver_id\":\"42\"}");
        // The refresh payload carries no role, org or driver id, so those must survive from the
        // login row.
        userDataSource.updateRefreshToken(new JSONObject("{\"token\":\"a2\",\"refresh_token\":\"r2\",\"seq\":2}"));

        assertEquals("a2", userDataSource.getAccessToken());
        assertEquals("r2", userDataSource.getRefreshToken());
        assertEquals(2, userDataSource.getSequence());
        assertEquals("3", userDataSource.getRoleId());
        assertEquals("7", userDataSource.getOrgId());
        assertEquals("42", userDataSource.getUserDriverId());

        userDataSource.deleteUserData();
        // After deleteUserData the refresh token reads as null.
        assertNull(userDataSource.getRefreshToken());
    }

    @Test
    public void onlineFollowsTheDriverStatus() {
        // The stored driver status also holds one stop, 11, which updating the status must keep.
        userDataSource.addUserData("driverStatus", "{\"status\":\"offline\",\"stops\":[11]}");
        assertFalse(userDataSource.isUserOnline());

        userDataSource.updateDriverStatus("online");
        assertTrue(userDataSource.isUserOnline());
        assertEquals(1, userDataSource.getUserStopList().length());

        userDataSource.updateDriverStatus("offline");
        assertFalse(userDataSource.isUserOnline());
    }

    // A stop due at noon (local) dayOffset days from today, written in GMT like the API.
    private static JSONObject stop(int id, int dayOffset, String status) throws Exception {
        // Noon keeps the instant far from midnight, so converting to GMT and back lands on the
        // intended local day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        // Locale.US keeps the formatted digits ASCII whatever the default locale.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new JSONObject().put("stop_ids", new JSONArray().put(id))
                .put("status", status).put("estimated_arrival", gmt.format(calendar.getTime()));
    }

    /**
     * Collects each stop's first id in list order, so a list compares as a string such as "[3,4]".
     */
    private static String ids(JSONArray stops) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < stops.length(); i++) {
            ids.put(stops.getJSONObject(i).getJSONArray("stop_ids").getInt(0));
        }
        return ids.toString();
    }
}
