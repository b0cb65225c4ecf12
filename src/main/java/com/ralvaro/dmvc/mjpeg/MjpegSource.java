package com.ralvaro.dmvc.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the recorder's multipart MJPEG stream one part at a time: readLength reads a part's
 * headers, readFrame its JPEG. A part may carry the recorder's time in an X-Timestamp header, in
 * the form yyyy-MM-dd HH:mm:ss.
 */
public class MjpegSource {
    private DataInputStream in;
    private int length;
    private Date date;

    public MjpegSource(InputStream stream, int cameraId) {
        this.in = new DataInputStream(new BufferedInputStream(stream));
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /**
     * Skips the boundary and reads the part's headers up to the blank line after them. Returns
     * the Content-Length.
     */
    public int readLength() throws IOException {
        length = -1;
        date = null;
        while (true) {
            String line = readLine();
            if (line.isEmpty()) {
                if (length >= 0) {
                    return length;
                }
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            } else if (name.equalsIgnoreCase("X-Timestamp")) {
                try {
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value);
                } catch (ParseException e) {
                    date = null;
                }
            }
        }
    }

    /**
     * Reads the bytes that readLength announced and decodes them; null when they are no image.
     */
    public Bitmap readFrame() throws IOException {
        byte[] jpeg = new byte[length];
        in.readFully(jpeg);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    public Date getDate() {
        return date;
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
