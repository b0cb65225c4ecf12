/*
 * Draws a camera image, or a placeholder when none was decoded, onto a transparent 1920x1080
 * ARGB_8888 frame: the image gets a 2-pixel white border, is doubled in size without filtering and
 * is centered. FrameResult carries what CameraClient.fetchFrame returns.
 */
package com.ralvaro.dmvc.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ralvaro.common.util.BitmapEncoder;
import com.ralvaro.dmvc.R;

import java.util.Date;

public class FrameRenderer extends BitmapEncoder {
    public FrameRenderer(Context context) {
        super(context);
    }

    /**
     * Fills with opaque white behind the image. Example: 100x50 with border 2 becomes 104x54.
     */
    private Bitmap addBorder(Bitmap bitmap, int borderSize) {
        int newWidth = bitmap.getWidth() + borderSize * 2;
        int newHeight = bitmap.getHeight() + borderSize * 2;
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, borderSize, borderSize, null);
        return result;
    }

    public Bitmap renderFrame(Bitmap bitmap) {
        Bitmap source = bitmap;
        if (bitmap == null) {
            source = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);
        }
        Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawARGB(0, 0, 0, 0);
        Bitmap design = addBorder(source, 2);
        Bitmap designScaled = Bitmap.createScaledBitmap(design, design.getWidth() * 2, design.getHeight() * 2, false);
        // Example: a 320x240 image becomes 324x244 with the border and 648x488 scaled, drawn at
        // (1920-648)/2 = 636 and (1080-488)/2 = 296; content larger than the frame gets negative
        // offsets and is cropped on both sides.
        canvas.drawBitmap(designScaled, (1920 - designScaled.getWidth()) / 2, (1080 - designScaled.getHeight()) / 2, null);
        return frame;
    }

    /**
     * bitmap and timestamp default to null and contentLength and status to 0, and fetchFrame
     * leaves these in place on failure.
     */
    public static class FrameResult {
        public Bitmap bitmap = null;
        public int contentLength = 0;
        public int status;
        public Date timestamp;
    }
}
