/*
 * Process-wide event hub: one shared instance keeps a queue of listeners and passes recording,
 * new-file and file-moved events to each of them in the order they were added, on the thread that
 * fires the event.
 */
package com.ralvaro.dmvc.event;

import com.ralvaro.dmvc.data.model.Video;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventDispatcher {

    public interface Listener {
        void onRecording(Video video);
        void onFile(File file);
        void onFileMoved(File targetFile, File videoFile);
    }

    private static final EventDispatcher instance = new EventDispatcher();
    private ConcurrentLinkedQueue<Listener> listeners = new ConcurrentLinkedQueue<>();

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance(){
        return instance;
    }

    /**
     * Adding the same listener twice delivers each event to it twice.
     */
    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Holds the same lock as addListener and removeListener, so the listener set cannot change
     * through them mid-dispatch; a slow listener delays every other notify and add call.
     */
    public void notifyRecording(Video video){
        synchronized (this){
            for (Listener listener : listeners) {
                listener.onRecording(video);
            }
        }
    }

    public void notifyFile(File file){
        synchronized (this){
            for (Listener listener : listeners) {
                listener.onFile(file);
            }
        }
    }

    public void notifyFileMoved(File targetFile, File videoFile){
        synchronized (this){
            for (Listener listener : listeners) {
                listener.onFileMoved(targetFile, videoFile);
            }
        }
    }
}
