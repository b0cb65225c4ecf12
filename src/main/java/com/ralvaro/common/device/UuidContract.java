package com.ralvaro.common.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks the app's id provider for the device id.
 */
public class UuidContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralvaro.dmvc.AppId/uuid");
    public static final String COLUMN_UUID = "uuid";

    private Context context;

    public UuidContract(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the provider is missing or holds no id.
     */
    public String getDeviceId() {
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(COLUMN_UUID)) : null;
        } finally {
            cursor.close();
        }
    }
}
