package com.fendatro.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fendatro.core.WebConstants;

/**
 * The app's one database: "settings" holds a single row of settings JSON, "user" one row of JSON
 * per key (see UserDataSource).
 */
public class FendatroDB extends SQLiteOpenHelper implements WebConstants {

    private static final String DATABASE_NAME = "fendatro.db";
    private static final int DATABASE_VERSION = 1;

    public FendatroDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This table has no key column; it holds one row of settings JSON.
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (data TEXT)");
        // Making type the primary key is what lets the CONFLICT_REPLACE insert in UserDataSource
        // replace the row for a key instead of adding a second one.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (type TEXT PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
