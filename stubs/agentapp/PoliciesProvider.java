/*
 * Stand-in for the agent app's policies provider (package com.superapps.agent), not the real one,
 * for tests and tries on this machine. It answers content://com.superapps.agent.provider/policies
 * from one SQLite table with the columns PolNum, CName, Mob, DOB, FUP, DOM (dates dd/MM/yyyy):
 * inserted rows are stored and returned on query.
 * Start: register it in Robolectric with
 * Robolectric.setupContentProvider(PoliciesProvider.class, "com.superapps.agent.provider"), grant the
 * app its permission with shadowOf(application).grantPermissions("com.superapps.agent.permission.ACCESS_DATABASE"),
 * then insert rows through the ContentResolver.
 */
package agentapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PoliciesProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE policies (_id INTEGER PRIMARY KEY, PolNum TEXT, CName TEXT, Mob TEXT, DOB TEXT, FUP TEXT, DOM TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("policies", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("policies", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
