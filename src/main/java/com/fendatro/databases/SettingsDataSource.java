/*
 * Keeps the app's user preferences as one JSON object in the data column of the settings table,
 * reached through a shared instance created on first use. Each setter reads the whole object
 * through getSettingsData, changes one key and writes the full JSON back. Each getter reads the
 * object the same way and returns a fixed fallback when its key cannot be read. getSettingsData
 * stores default values the first time it finds no row, so reads and writes both work on an empty
 * table. The language flag also chooses English or Norwegian day and month names.
 */
package com.fendatro.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fendatro.core.WebConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebConstants supplies TABLE_SETTINGS, the table every query here uses.
 */
public class SettingsDataSource implements WebConstants {

    /**
     * Set once, from the context passed to the first sharedInstance call.
     */
    private static FendatroDB fendatroDB;
    private SQLiteDatabase sqLiteDatabase;
    private static SettingsDataSource settingsDataSource;
    /**
     * Holds only "data", so column 0 of every query cursor is the JSON text.
     */
    private String[] allColumns;

    /**
     * The first call builds the helper, the instance and the column list, then opens the database.
     * Later calls return that same instance and ignore their context.
     */
    public static SettingsDataSource sharedInstance(Context context) {
        if (settingsDataSource == null) {

            fendatroDB = new FendatroDB(context);
            settingsDataSource = new SettingsDataSource();
            settingsDataSource.allColumns = new String[]{
                    "data",
            };
            settingsDataSource.open();
        }
        return settingsDataSource;
    }


    /**
     * Every operation calls this first so sqLiteDatabase is set before use. Callers call it
     * outside their try blocks, so an SQLiteException from opening propagates to them.
     */
    private void open() throws SQLiteException {
        sqLiteDatabase = fendatroDB.getWritableDatabase();
    }

    /**
     * Exceptions from the insert are printed and swallowed.
     */
    private void insertSettingsData(String data) {

        open();
        ContentValues values = new ContentValues();
        values.put("data", data);
        try {
            sqLiteDatabase.insert(
                    TABLE_SETTINGS,
                    null,
                    values
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null where clause removes every row, so the next getSettingsData call stores the defaults
     * again.
     */
    public void deleteSettingsData() {
        open();
        sqLiteDatabase.delete(
                TABLE_SETTINGS,
                null,
                null
        );
    }


    /**
     * Every setter follows this pattern. It reads the current object, which creates the default
     * row if the table is empty, and changes one key. It then updates with no where clause, which
     * rewrites the data column of every row. If an exception is thrown, it is printed and the
     * stored value stays as it was.
     */
    public void setUserLoggedIn(boolean login) {

        open();
        try {
            JSONObject jsonObject = getSettingsData();
            jsonObject.put("userLoggedIn", login);
            ContentValues values = new ContentValues();
            values.put("data", jsonObject.toString());
            sqLiteDatabase.update(TABLE_SETTINGS, values, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setUserOnline(boolean online) {
        open();
        try {
            JSONObject jsonObject = getSettingsData();
            jsonObject.put("userOnline", online);
            ContentValues values = new ContentValues();
            values.put("data", jsonObject.toString());
            sqLiteDatabase.update(TABLE_SETTINGS, values, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * true means English; false selects Norwegian for the screens' texts (see BaseActivity) and for
     * daysOfWeek and monthOfYear.
     */
    public void setUserLanguage(boolean lang) {
        open();
        try {
            JSONObject jsonObject = getSettingsData();
            jsonObject.put("userIsEnglish", lang);
            ContentValues values = new ContentValues();
            values.put("data", jsonObject.toString());
            sqLiteDatabase.update(TABLE_SETTINGS, values, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUserNavigationInapp(boolean value) {
        open();
        try {
            JSONObject jsonObject = getSettingsData();
            jsonObject.put("userInappNavigation", value);
            ContentValues values = new ContentValues();
            values.put("data", jsonObject.toString());
            sqLiteDatabase.update(TABLE_SETTINGS, values, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBeepSoundEnabled(boolean value) {
        open();
        try {
            JSONObject jsonObject = getSettingsData();
            jsonObject.put("beepEnabled", value);
            ContentValues values = new ContentValues();
            values.put("data", jsonObject.toString());
            sqLiteDatabase.update(TABLE_SETTINGS, values, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUserFromSettings(boolean value) {

        open();
        try {
            JSONObject jsonObject = getSettingsData();
            jsonObject.put("isFromSettings", value);
            ContentValues values = new ContentValues();
            values.put("data", jsonObject.toString());
            sqLiteDatabase.update(TABLE_SETTINGS, values, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setAutoScanEnabled(boolean value) {
        open();
        try {
            JSONObject jsonObject = getSettingsData();
            jsonObject.put("autoScanEnabled", value);
            ContentValues values = new ContentValues();
            values.put("data", jsonObject.toString());
            sqLiteDatabase.update(TABLE_SETTINGS, values, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // Reads the stored settings row; if none exists, stores the defaults and reads again.
    private JSONObject getSettingsData() {

        open();
        try {
            // Selects every row; only the first is read.
            Cursor cursor = sqLiteDatabase.query(
                    TABLE_SETTINGS, allColumns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // A row whose text is not valid JSON throws here and ends in the catch below.
                JSONObject jsonObject = new JSONObject(cursor.getString(0));
                cursor.close();
                return jsonObject;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                // Empties the table before the default row goes in, so a single row remains.
                deleteSettingsData();
                JSONObject jsonObject = new JSONObject();
                // Defaults are English, dark theme off, in-app navigation off, beep and auto scan
                // on, and the logged-in, online and from-settings flags false.
                jsonObject.put("userOnline", false);
                jsonObject.put("userIsEnglish", true);
                jsonObject.put("userLoggedIn", false);
                jsonObject.put("userThemeDark", false);
                jsonObject.put("userInappNavigation", false);
                jsonObject.put("beepEnabled", true);
                jsonObject.put("autoScanEnabled", true);
                jsonObject.put("isFromSettings", false);
                insertSettingsData(jsonObject.toString());
                // The defaults just stored; if the insert failed silently they are still returned.
                return jsonObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An empty object makes every getter reach its fallback. A setter that gets it writes
            // back JSON holding only its own key.
            return new JSONObject();
        }
    }

    /**
     * getBoolean throws JSONException when the key is absent or not a boolean, which leads to the
     * false fallback. An SQLiteException from opening the database is not caught here.
     */
    public boolean isUserLoggedIn() {
        try {
            return getSettingsData().getBoolean("userLoggedIn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isUserOnline() {
        try {
            return getSettingsData().getBoolean("userOnline");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Catches any Exception, not just JSONException, before falling back to false. The stored
     * default for this key is false.
     */
    public boolean isUserThemeDark() {
        try {
            return getSettingsData().getBoolean("userThemeDark");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the first map style URI when the dark theme flag is true. Otherwise, including when
     * the flag cannot be read, it returns the second.
     */
    public String getMapBoxStyle(){
        return isUserThemeDark() ? "mapbox://styles/exampleuser/ckdemgwa30xnd1ioclkal0enr"
                : "mapbox://styles/exampleuser/ckbg4de3p3goc1ilfemfff78b";
    }

    /**
     * An unreadable value falls back to true here, although the stored default is false.
     */
    public boolean isUserNavigationIsInapp() {
        try {
            return getSettingsData().getBoolean("userInappNavigation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A missing or unreadable value falls back to false, which selects Norwegian.
     */
    public boolean isUserIsEnglish() {
        try {
            return getSettingsData().getBoolean("userIsEnglish");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to false, although the stored default is true.
     */
    public boolean isBeepSoundEnabled() {
        try {
            return getSettingsData().getBoolean("beepEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to false, although the stored default is true.
     */
    public boolean isAutoScanEnabled() {
        try {
            return getSettingsData().getBoolean("autoScanEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to false, the same as its stored default.
     */
    public boolean isFromSettings() {
        try {
            return getSettingsData().getBoolean("isFromSettings");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Index 0 is Sunday, so Calendar.DAY_OF_WEEK minus one picks the name; for example, MONDAY (2)
     * gives index 1 and returns Monday or Mandag.
     */
    public String[] daysOfWeek(){
        if(isUserIsEnglish()){
            return new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        }else{
            return new String[]{"Søndag", "Mandag", "Tirsdag", "Onsdag", "Torsdag", "Fredag", "Lørdag"};
        }
    }
    /**
     * Three-letter forms in the same Sunday-first order, so the same index works for both arrays.
     */
    public String[] daysOfWeekMin(){
        if(isUserIsEnglish()){
            return new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        }else{
            return new String[]{"Søn", "Man", "Tir", "Ons", "Tor", "Fre", "Lør"};
        }
    }
    /**
     * Zero-based like Calendar.MONTH, so index 4 gives May in English and Mai in Norwegian.
     */
    public String[] monthOfYear(){
        if(isUserIsEnglish()){
            return new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        }else{
            return new String[]{"Jan", "Feb", "Mar", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Des"};
        }
    }

}
