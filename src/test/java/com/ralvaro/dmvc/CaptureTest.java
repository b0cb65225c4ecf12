/*
 * Drives MainActivity's record and capture buttons under Robolectric, then checks what the
 * database and the DMVC folder on external storage hold afterwards. Rows are read back through
 * rows; the casts show that table 3 holds Video clips, table 4 their Frame rows and table 6
 * Snapshot rows. One test stops a recording before any frame arrives. The other records from a
 * streaming camera and then takes a snapshot.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralvaro.dmvc.data.model.Frame;
import com.ralvaro.dmvc.data.model.Snapshot;
import com.ralvaro.dmvc.data.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppTestSupport {

    /**
     * Returns the entities of one table, queried with null as the first argument; both tests count
     * and read rows through it.
     */
    private List<Object> rows(int table) {
        return db().queryEntities(null, table);
    }

    @Test
    public void stoppingBeforeAnyFrameDeletesTheClip() {
        main.findViewById(R.id.record_btn).performClick();
        idle();
        assertEquals(main.getString(R.string.start_recording), ShadowToast.getTextOfLatestToast());
        // Starting a recording stores its clip row at once, before any frame exists.
        assertEquals(1, rows(3).size());
        main.findViewById(R.id.record_btn).performClick();
        idle();
        assertEquals(main.getString(R.string.cannot_record), ShadowToast.getTextOfLatestToast());
        // Stopping with no frame stored removes that clip again and shows cannot_record instead of
        // stop_recording.
        assertEquals(0, rows(3).size());
    }

    @Test
    public void recordingAndSnapshotSaveTheStreamsFrames() throws Exception {
        chooseCamera(storeRecorder("Office"), 0);
        // Waits for the camera view's pause to expire and then half a second more before touching
        // the folder or recording.
        waitUntil(() -> main.getCameraView().isPauseExpired());
        Thread.sleep(500);
        File folder = new File(Environment.getExternalStorageDirectory(), "DMVC");

        // a start without storage permission leaves no DMVC folder; recording makes it with VIDEO
        assertTrue(folder.delete());
        main.findViewById(R.id.record_btn).performClick();
        // Recording runs until at least two Frame rows exist, and the second click then stops it.
        waitUntil(() -> rows(4).size() >= 2);
        main.findViewById(R.id.record_btn).performClick();
        idle();
        assertEquals(main.getString(R.string.stop_recording), ShadowToast.getTextOfLatestToast());
        Video clip = (Video) rows(3).get(0);
        assertNotNull(clip.getPreview());
        // The first frame belongs to the saved clip, and its location names a non-empty file
        // inside DMVC/VIDEO.
        Frame frame = (Frame) rows(4).get(0);
        assertEquals(clip.getVideoId(), frame.getVideoId());
        assertTrue(new File(new File(folder, "VIDEO"), frame.getLocation()).length() > 0);

        main.findViewById(R.id.capture_btn).performClick();
        // The snapshot is saved off the main thread, so the test polls table 6 until it holds
        // exactly one row.
        waitUntil(() -> rows(6).size() == 1);
        Snapshot snapshot = (Snapshot) rows(6).get(0);
        assertTrue(new File(folder, snapshot.getFileName()).length() > 0);
        assertTrue(snapshot.getFileName().endsWith(".jpg"));
        // chooseCamera was passed 0, while the stored snapshot carries camera id 1.
        assertEquals(1, snapshot.getCameraId());
    }
}
