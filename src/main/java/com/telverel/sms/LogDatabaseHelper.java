package com.telverel.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the log of sent auto-replies and the DND list, whose numbers get no auto-reply.
 */
public class LogDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "call_logs.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_LOGS = "logs";
    private static final String TABLE_DND = "dnd_numbers";

    public LogDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOGS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, number TEXT, "
                + "message TEXT, channel TEXT, timestamp TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_DND + " (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date_added TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String now() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Records one reply, stamped with the current time.
     */
    public void addLog(String type, String number, String message, String channel) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("number", number);
        values.put("message", message);
        values.put("channel", channel);
        values.put("timestamp", now());
        getWritableDatabase().insert(TABLE_LOGS, null, values);
    }

    /**
     * Every reply, newest first. The caller closes the cursor.
     */
    public Cursor getAllLogs() {
        return getReadableDatabase().query(TABLE_LOGS, null, null, null, null, null, "id DESC");
    }

    public void clearLogs() {
        getWritableDatabase().delete(TABLE_LOGS, null, null);
    }

    /**
     * Lists a number for DND, stamped with the current time.
     */
    public void addDndNumber(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date_added", now());
        getWritableDatabase().insert(TABLE_DND, null, values);
    }

    /**
     * Every DND number, newest first. The caller closes the cursor.
     */
    public Cursor getDndNumbers() {
        return getReadableDatabase().query(TABLE_DND, null, null, null, null, null, "id DESC");
    }

    public void deleteDndNumber(long id) {
        getWritableDatabase().delete(TABLE_DND, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * True when the number ends with a listed number, so "+919876543210" matches "9876543210".
     */
    public boolean isNumberDnd(String number) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + TABLE_DND + " WHERE substr(?, -length(number)) = number LIMIT 1",
                new String[]{number})) {
            return cursor.moveToFirst();
        }
    }
}
