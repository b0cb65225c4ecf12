/*
 * Holds one quality and frame-rate pair. The edit dialog keeps one instance for wifi and one for
 * UMTS, and its seek bars write into them; no range checks are done here.
 */
package com.ralvaro.dmvc.recorder;

import java.io.Serializable;

public class StreamSettings implements Serializable {

    private int quality;
    private int fps;

    public StreamSettings() {}

    StreamSettings(int quality, int fps) {
        this.quality = quality;
        this.fps = fps;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
}
