/*
 * Compresses a bitmap in the given format and quality into a fresh in-memory stream on each call
 * and returns the stream's bytes.
 */
package com.ralvaro.common.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Compresses bitmaps to bytes.
 */
public class BitmapEncoder {
    protected Context context;

    public BitmapEncoder(Context context) {
        this.context = context;
    }

    public byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }
}
