/*
 * Keeps the signed-in driver's server data as JSON text in the user table and reads single fields
 * back out of it. Every read starts at getUserData, which fetches one row's text by key.
 * getUserObject and getUserArray parse that text, and getString, getArray and getInt pick a field
 * from it. Each of them turns a missing row, bad JSON or a missing field into null, an empty array
 * or 0 instead of throwing. Writes replace a whole row, so updateRefreshToken and
 * updateDriverStatus read the stored object, change some keys and write all of it back. Callers
 * reach the one shared instance through sharedInstance.
 */
package com.fendatro.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fendatro.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The user's data is kept as JSON text, one row per key ("authentication", "driverDetails",
 * "stopsList", ...) in the "user" table; adding a key again replaces its row.
 */
public class UserDataSource implements WebConstants {

    /**
     * Static, so the helper made on the first sharedInstance call serves every later call.
     */
    private static FendatroDB fendatroDB;
    private SQLiteDatabase sqLiteDatabase;
    private static UserDataSource userDataSource;

    /**
     * Builds the helper and the single instance on the first call and opens the database; the
     * context passed on later calls is not used.
     */
    public static UserDataSource sharedInstance(Context context) {
        if (userDataSource == null) {

            fendatroDB = new FendatroDB(context);
            userDataSource = new UserDataSource();
            userDataSource.open();
        }
        return userDataSource;
    }

    /**
     * Each read and write calls this first, so every query goes through what getWritableDatabase
     * currently returns; a failure to open surfaces as SQLiteException.
     */
    private void open() throws SQLiteException {
        sqLiteDatabase = fendatroDB.getWritableDatabase();
    }

    public void addUserData(String type, String data) {
        open();
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("data", data);
        try {
            // type is the primary key, so CONFLICT_REPLACE swaps out an existing row of that key
            // instead of failing. For example, writing driverStatus twice leaves one row holding
            // the second text. Errors are only printed, so callers are not told of a failed write.
            sqLiteDatabase.insertWithOnConflict(TABLE_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeUserData(String type) {
        open();
        // Deletes the row of one key; a key with no row changes nothing.
        sqLiteDatabase.delete(TABLE_USER, "type = ?", new String[]{type});
    }

    public void deleteUserData() {
        open();
        // Empties the user table for every key at once; the settings table is left as it is.
        sqLiteDatabase.delete(TABLE_USER, null, null);
    }

    // The stored JSON text of a key, or null when there is none.
    private String getUserData(String type) {
        open();
        String data = null;
        Cursor cursor = sqLiteDatabase.query(TABLE_USER, new String[]{"data"}, "type = ?", new String[]{type}, null, null, null);
        // type is unique, so at most one row can match and only the first column of it is read.
        if (cursor.moveToFirst()) {
            data = cursor.getString(0);
        }
        cursor.close();
        return data;
    }

    /**
     * A missing row hands null to the parser, which fails. That failure and any malformed text are
     * caught and returned as null, so callers must null-check.
     */
    private JSONObject getUserObject(String type) {
        try {
            return new JSONObject(getUserData(type));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike getUserObject, failures give an empty array, so callers can loop over the result
     * without a check.
     */
    private JSONArray getUserArray(String type) {
        try {
            return new JSONArray(getUserData(type));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    // A text field of a stored object; null when the object or the field is missing.
    private String getString(String type, String key) {
        JSONObject jsonObject = getUserObject(type);
        try {
            // isNull is true both for an absent key and for a JSON null, so either case gives null
            // and never the text "null".
            return jsonObject == null || jsonObject.isNull(key) ? null : jsonObject.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONArray getArray(String type, String key) {
        JSONObject jsonObject = getUserObject(type);
        // optJSONArray returns null when the field is missing or is not an array; both cases fall
        // back to a new empty array.
        if (jsonObject != null && jsonObject.optJSONArray(key) != null) {
            return jsonObject.optJSONArray(key);
        }
        return new JSONArray();
    }

    private int getInt(String type, String key) {
        JSONObject jsonObject = getUserObject(type);
        // optInt yields 0 for a missing field or one that is not a number, so 0 also stands for an
        // unknown value.
        return jsonObject == null ? 0 : jsonObject.optInt(key);
    }

    /* authentication */

    public String getAccessToken() {
        return getString("authentication", "token");
    }

    public String getRefreshToken() {
        return getString("authentication", "refresh_token");
    }

    public int getSequence() {
        return getInt("authentication", "seq");
    }

    public String getRoleId() {
        return getString("authentication", "role_id");
    }

    public String getOrgId() {
        return getString("authentication", "org_id");
    }

    public String getUserDriverId() {
        return getString("authentication", "driver_id");
    }

    /**
     * Takes the new tokens and sequence of a refresh response; the ids stored at login stay.
     */
    public void updateRefreshToken(JSONObject refreshObject) {
        // Starting from the stored object keeps role_id, org_id and driver_id. With nothing
        // stored, a fresh object is used, so only the refreshed keys get saved.
        JSONObject jsonObject = getUserObject("authentication");
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            // Only keys present in the response are copied. For example, a response holding token
            // and refresh_token replaces those two and leaves the stored seq as it was.
            for (String key : new String[]{"token", "refresh_token", "seq"}) {
                if (refreshObject.has(key)) {
                    jsonObject.put(key, refreshObject.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The merged object replaces the whole authentication row.
        addUserData("authentication", jsonObject.toString());
    }

    /* driverStatus */

    public boolean isUserOnline() {
        // An exact, case-sensitive match; a missing row or missing status reads as not online.
        return "online".equals(getString("driverStatus", "status"));
    }

    public void updateDriverStatus(String status) {
        // The read-modify-write keeps the other fields of driverStatus, such as stops, while only
        // status changes.
        JSONObject jsonObject = getUserObject("driverStatus");
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addUserData("driverStatus", jsonObject.toString());
    }

    public JSONArray getUserStopList() {
        // These stops come from the driverStatus row, not from the stopsList row that the day
        // lists below read.
        return getArray("driverStatus", "stops");
    }

    /* upcoming stop and break */

    public JSONObject getUserUpcomingStop() {
        return getUserObject("upcomingStop");
    }

    public double getUserUpcomingStopLatitude() {
        try {
            // A missing upcoming stop, address or latitude throws inside the try, and every such
            // case returns 0.
            return getUserUpcomingStop().getJSONObject("address").getDouble("latitude");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public double getUserUpcomingStopLongitude() {
        try {
            return getUserUpcomingStop().getJSONObject("address").getDouble("longitude");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public JSONObject getUserBreak() {
        return getUserObject("break");
    }

    /* stopsList, split by the day of estimated_arrival */

    public JSONArray getUserTodaysStopList() {
        return getStopList(0);
    }

    public JSONArray getUserUpcomingStopList() {
        return getStopList(1);
    }

    public JSONArray getUserMissedStopList() {
        return getStopList(-1);
    }

    /**
     * day 0 gives today's stops, 1 the later ones and -1 the earlier ones that are not complete.
     * Arrival times are read as GMT like everywhere else in the app and compared by the local day.
     */
    private JSONArray getStopList(int day) {
        JSONArray stops = getUserArray("stopsList");
        JSONArray result = new JSONArray();
        SimpleDateFormat gmtFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat dayFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String today = dayFormat.format(new Date());
        for (int i = 0; i < stops.length(); i++) {
            try {
                JSONObject stop = stops.getJSONObject(i);
                // The T separator and the trailing Z are stripped so the GMT format can parse the
                // arrival, which is then rendered as a local day. In a zone ahead of GMT, an
                // arrival late in the GMT evening can therefore fall on the next local day. A stop
                // without the field, or one that does not parse, is printed and skipped.
                String stopDay = dayFormat.format(gmtFormat.parse(stop.getString("estimated_arrival").replace("T", " ").replace("Z", "")));
                // The two formatted days are compared as strings, and compareTo can return any
                // magnitude, so signum reduces the result to -1, 0 or 1 for a direct match against
                // day.
                int compare = Integer.signum(stopDay.compareTo(today));
                // Completed stops are dropped only from the missed list (-1); today's list and the
                // later list keep them.
                if (compare == day && (day != -1 || !"complete".equals(stop.optString("status")))) {
                    result.put(stop);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Stops keep their stored order; an empty or missing stopsList gives an empty array.
        return result;
    }

    /* driverStatistics */

    public String getStatisticEndTimeMin() {
        return getString("driverStatistics", "end_time_min");
    }

    public String getStatisticRemainingDistance() {
        return getString("driverStatistics", "remaining_distance");
    }

    public int getStatisticCurrentWeight() {
        return getInt("driverStatistics", "current_weight");
    }

    public int getStatisticStopsLeft() {
        return getInt("driverStatistics", "stops_left");
    }

    /* completedOrders, workDays, vehicleDetails */

    public JSONArray getUserCompletedOrderList() {
        return getUserArray("completedOrders");
    }

    public JSONArray getUserWorkDaysList() {
        return getUserArray("workDays");
    }

    /**
     * Today's work hours as "HH:mm - HH:mm" in local time, or null when today has none.
     */
    public String getUserTodayWorkDayStatus() {
        JSONArray workDays = getUserWorkDaysList();
        SimpleDateFormat gmtFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat dayFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        String today = dayFormat.format(new Date());
        for (int i = 0; i < workDays.length(); i++) {
            try {
                JSONObject workDay = workDays.getJSONObject(i);
                Date start = gmtFormat.parse(workDay.getString("start_time").replace("T", " ").replace("Z", ""));
                Date end = gmtFormat.parse(workDay.getString("end_time").replace("T", " ").replace("Z", ""));
                // Only start_time decides the day. The first entry that starts today wins, and its
                // end is printed even when it falls on another day.
                if (dayFormat.format(start).equals(today)) {
                    return timeFormat.format(start) + " - " + timeFormat.format(end);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No work day starting today, an empty list, or entries that all fail to parse end here
        // with null.
        return null;
    }

    public JSONArray getUserVehicleList() {
        return getUserArray("vehicleDetails");
    }

    public String getUserVehiclesString() {
        return joinNames(getUserVehicleList());
    }

    // The "name" of each entry joined with ", ".
    private String joinNames(JSONArray jsonArray) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < jsonArray.length(); i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            // Entries that are not objects still add an empty name, so the separators stay:
            // [{name:A}, 5, {name:B}] gives "A, , B".
            stringBuilder.append(jsonArray.optJSONObject(i) == null ? "" : jsonArray.optJSONObject(i).optString("name"));
        }
        return stringBuilder.toString();
    }

    /* driverAddress */

    public JSONObject getUserAddress() {
        return getUserObject("driverAddress");
    }

    /* driverDetails */

    public String getUserFirstName() {
        return getString("driverDetails", "first_name");
    }

    public String getUserLastName() {
        return getString("driverDetails", "last_name");
    }

    public String getUserFullName() {
        String firstName = getUserFirstName();
        String lastName = getUserLastName();
        // Missing parts become empty and trim removes the spare space, so only a first name "Ola"
        // gives "Ola" and both missing gives "".
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getUserInitial() {
        String initial = "";
        // Splitting on single spaces can yield empty pieces, which are skipped. At most two
        // initials are taken: "first second third" gives "FS", and an empty name gives "".
        for (String name : getUserFullName().split(" ")) {
            if (!name.isEmpty() && initial.length() < 2) {
                initial += name.substring(0, 1).toUpperCase(Locale.getDefault());
            }
        }
        return initial;
    }

    public String getUserEmail() {
        return getString("driverDetails", "email_address");
    }

    public String getCompanyName() {
        return getString("driverDetails", "company_name");
    }

    public JSONArray getUserPhoneNumbers() {
        return getArray("driverDetails", "phone_numbers");
    }

    public JSONArray getUserSkills() {
        return getArray("driverDetails", "skills");
    }

    public String getUserSkillsString() {
        return joinNames(getUserSkills());
    }

    public JSONObject getUserOvertimePrefObject() {
        JSONObject jsonObject = getUserObject("driverDetails");
        // optJSONObject gives null when overtime_preference is absent or is not an object.
        return jsonObject == null ? null : jsonObject.optJSONObject("overtime_preference");
    }

    public String getUserOvertimePrefDesc() {
        JSONObject jsonObject = getUserOvertimePrefObject();
        // The null default makes a missing description return null, not an empty string.
        return jsonObject == null ? null : jsonObject.optString("description", null);
    }

    public String getUserOvertimePrefId() {
        JSONObject jsonObject = getUserOvertimePrefObject();
        return jsonObject == null ? null : jsonObject.optString("id", null);
    }

    public JSONArray getUserOvertimePrefList() {
        // Reads the plural overtime_preferences field as an array, which is empty when absent.
        return getArray("driverDetails", "overtime_preferences");
    }
}
