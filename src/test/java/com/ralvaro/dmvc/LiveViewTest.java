package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.RecorderStub;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends AppTestSupport {

    /** Stores the stand-in's cameras as the refresh button does, and chooses one on the cameras screen. */
    static void chooseCamera(AppTestSupport test, ServerConfig recorder, int position) throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(test.main);
        String[] names = {"Front Door", "Back Yard", "Garage"};
        for (int id = 1; id <= 3; id++) {
            Camera camera = new Camera();
            camera.setId(id);
            camera.setGroupId(recorder.getId());
            camera.setName(names[id - 1]);
            camera.setPosition(id < 3 ? 1 : 0);
            camera.setChannel(id == 1 ? 1 : 0);
            camera.setPort(id != 2 ? 1 : 0);
            db.insertEntity(camera, 1);
        }
        test.openDrawerRow(0);
        final ExpandableListView list = test.main.findViewById(R.id.camera_lv);
        waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        list.expandGroup(0);
        idle();
        list.performItemClick(list.getExpandableListAdapter().getChildView(0, position, false, null, list),
                position + 1, 0);
        idle();
    }

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void aChosenCameraStreamsWithItsNameAndTimeAndNextSwitchesCameras() throws Exception {
        chooseCamera(this, storeRecorder("Office"), 0);
        waitUntil(() -> shown(R.id.display_time_tv).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Front Door", shown(R.id.display_recorder_name_tv));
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
        chooseCamera(this, storeRecorder("Old"), 2);
        waitUntil(() -> shown(R.id.display_time_tv).length() > 0);
        assertEquals("Garage", shown(R.id.display_recorder_name_tv));
        assertTrue(stub.getRequests().toString().contains("live?ip=lan-address&channel=3"));
        assertTrue(!stub.getRequests().toString().contains("startStream"));
    }
}
