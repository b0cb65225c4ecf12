/*
 * Checks live streaming against RecorderStub. The chosen camera's name and a running clock are
 * shown, next and prev step between cameras, and the camera view keeps a single read loop and a
 * single render loop, which stop cleanly. A second test swaps in a stub built without MJPEG
 * support and expects frames to be fetched by live requests rather than startStream. shown reads a
 * TextView's text by id.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.RecorderStub;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends AppTestSupport {

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void aChosenCameraStreamsWithItsNameAndTimeAndNextSwitchesCameras() throws Exception {
        chooseCamera(storeRecorder("Office"), 0);
        // The wait ends once the time view holds two-digit, two-digit and four-digit date groups
        // followed by hh:mm:ss.
        waitUntil(() -> shown(R.id.display_time_tv).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Front Door", shown(R.id.display_recorder_name_tv));
        // While streaming, the content fragment has no background and the stub has received an
        // MJPEG live startStream for channel 1.
        assertNull(main.findViewById(R.id.content_fragment).getBackground());
        assertTrue(stub.getRequests().toString().contains("startStream?ip=lan-address&channel=1&type=mjpeg&mode=live"));

        main.findViewById(R.id.next_btn).performClick();
        waitUntil(() -> shown(R.id.display_recorder_name_tv).equals("Back Yard"));
        waitUntil(() -> stub.getRequests().toString().contains("startStream?ip=lan-address&channel=2"));
        // Advances the main looper three seconds between the next and prev clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.findViewById(R.id.prev_btn).performClick();
        waitUntil(() -> shown(R.id.display_recorder_name_tv).equals("Front Door"));

        // two starts within a second open one stream after the other
        main.getCameraView().startSource();
        main.getCameraView().startSource();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // a second start leaves one read and one render loop, and stop ends both, also while the
        // read loop waits for a recorder that has gone
        main.getCameraView().start();
        // After the extra start, exactly one thread of each loop must exist.
        assertEquals(1, threadsIn("SourceReadLoop"));
        assertEquals(1, threadsIn("RenderLoop"));
        stub.stop();
        waitUntil(() -> threadsIn("SourceReadLoop$2") == 1); // the reopening thread
        // stop runs on its own thread with a five-second join, so a stop that blocks on the lost
        // recorder fails the assertion instead of hanging the test.
        Thread stopping = new Thread(() -> main.getCameraView().stop());
        stopping.start();
        stopping.join(5000);
        assertFalse(stopping.isAlive());
        assertEquals(0, threadsIn("SourceReadLoop") + threadsIn("RenderLoop"));
    }

    @Test
    public void withoutMjpegSupportFramesArePolled() throws Exception {
        stub.stop();
        // The third constructor argument, false, builds the stub without MJPEG support; it
        // replaces the stopped default stub before any recorder is stored.
        stub = new RecorderStub("admin", "secret", false);
        stub.start(0);
        chooseCamera(storeRecorder("Old"), 2);
        waitUntil(() -> shown(R.id.display_time_tv).length() > 0);
        assertEquals("Garage", shown(R.id.display_recorder_name_tv));
        // Camera index 2 streams Garage over channel 3 using live requests, and no startStream
        // request is ever sent.
        assertTrue(stub.getRequests().toString().contains("live?ip=lan-address&channel=3"));
        assertTrue(!stub.getRequests().toString().contains("startStream"));
    }
}
