/*
 * Serves one lasting device id through a content provider: each query reads the id from private
 * preferences, makes and stores a random UUID when none is there yet, and returns it as the single
 * row of a one-column cursor. The uri, projection, selection and sort order are ignored, and
 * insert, delete and update change nothing.
 */
package com.ralvaro.dmvc.deviceid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ralvaro.common.device.UuidContract;

import java.util.UUID;

/**
 * Answers UuidContract's query with one device id, made on the first query and kept.
 */
public class UuidProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SharedPreferences prefs = getContext().getSharedPreferences("uuid_provider", Context.MODE_PRIVATE);
        String uuid = prefs.getString(UuidContract.COLUMN_UUID, null);
        // commit writes the new id before the cursor is built, so later queries find this id
        // instead of making another.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(UuidContract.COLUMN_UUID, uuid).commit();
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{UuidContract.COLUMN_UUID});
        cursor.addRow(new Object[]{uuid});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
