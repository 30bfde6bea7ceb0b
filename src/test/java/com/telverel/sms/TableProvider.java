package com.telverel.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test stand-in for the phone's call-log and SMS providers: one SQLite table with the columns the
 * app reads, honouring the app's selection and order.
 */
public class TableProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, type INTEGER, number TEXT, date INTEGER, duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("t", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("t", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("t", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Adds one row: a call (type from CallLog.Calls) or an SMS (type from Telephony.Sms). */
    static void add(Uri uri, int type, String number, long date) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("number", number);
        values.put("date", date);
        values.put("duration", 0);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }
}
