/*
 * Holds a recorded video: its id, name, timestamp string and an optional preview bitmap, persisted
 * by VideoSqliteDao. The name-only constructor stamps the current time through a shared formatter.
 */
package com.ralvaro.dmvc.data.model;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Video {
    /**
     * Locale.US fixes the digits and layout of the pattern no matter which locale the device uses.
     * This single static instance is shared by every Video.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",Locale.US);

    /**
     * -1 marks an unsaved video, and VideoSqliteDao then writes a null video_id.
     */
    private int videoId = -1;
    private String timestamp;
    private String name;
    private Bitmap preview;

    public Video() {
    }

    /**
     * The timestamp records the moment of construction, formatted with DATE_FORMAT. The id stays
     * -1 and the preview stays null.
     */
    public Video(String name) {
        this.name = name;
        preview = null;
        Calendar calendar = Calendar.getInstance();
        timestamp = DATE_FORMAT.format(calendar.getTime());
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Compares videoId only, so a clip read anew from the database matches the listed one. o must
     * be a non-null Video.
     */
    @Override
    public boolean equals(Object o) {
        Video v = (Video) o;
        return videoId == v.getVideoId();
    }
}
