package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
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
        waitUntil(() -> shown(R.id.display_time_tv).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Front Door", shown(R.id.display_recorder_name_tv));
        assertNull(main.findViewById(R.id.content_fragment).getBackground());
        assertTrue(stub.getRequests().toString().contains("startStream?ip=lan-address&channel=1&type=mjpeg&mode=live"));

        main.findViewById(R.id.next_btn).performClick();
        waitUntil(() -> shown(R.id.display_recorder_name_tv).equals("Back Yard"));
        waitUntil(() -> stub.getRequests().toString().contains("startStream?ip=lan-address&channel=2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.findViewById(R.id.prev_btn).performClick();
        waitUntil(() -> shown(R.id.display_recorder_name_tv).equals("Front Door"));
    }

    @Test
    public void withoutMjpegSupportFramesArePolled() throws Exception {
        stub.stop();
        stub = new RecorderStub("admin", "secret", false);
        stub.start(0);
        chooseCamera(storeRecorder("Old"), 2);
        waitUntil(() -> shown(R.id.display_time_tv).length() > 0);
        assertEquals("Garage", shown(R.id.display_recorder_name_tv));
        assertTrue(stub.getRequests().toString().contains("live?ip=lan-address&channel=3"));
        assertTrue(!stub.getRequests().toString().contains("startStream"));
    }
}
