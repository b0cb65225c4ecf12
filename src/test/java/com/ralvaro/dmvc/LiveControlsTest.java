/*
 * Checks the live view's quality, PTZ and relay I/O panels against RecorderStub after
 * openFrontDoor opens the first camera of a stored Office recorder. Each action is checked two
 * ways: by the request text the stub logged, and by the state the stub keeps per channel, such as
 * its resolution, PTZ holder and relays switched on. nextAction spaces actions just over a second
 * apart. touch builds multi-pointer MotionEvents, and gesture feeds them to the camera view to
 * produce swipes and pinches.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest extends AppTestSupport {

    /**
     * Recorder stored before each test; storedResolution looks up its camera with id 1.
     */
    private ServerConfig office;

    @Before
    public void openFrontDoor() throws Exception {
        office = storeRecorder("Office");
        chooseCamera(office, 0);
        // Tests begin only after the camera view's pause has expired.
        waitUntil(() -> main.getCameraView().isPauseExpired());
    }

    /** The app takes one action a second. */
    static void nextAction() throws InterruptedException {
        // Sleeps 1100 ms, which is 100 ms over the one-second spacing, so the next action falls in
        // a new second.
        Thread.sleep(1100);
    }

    /**
     * Searches the text of the stub's whole request list, so a matching request sent at any
     * earlier point also counts.
     */
    private boolean sent(String request) {
        return stub.getRequests().toString().contains(request);
    }

    /**
     * Reads the column for the active network: type 0 reads the mobile resolution and any other
     * type reads the Wi-Fi one, so the check holds on whichever network is reported.
     */
    private String storedResolution() {
        Camera camera = db().findCamera(office.getId(), 1);
        return NetworkUtils.getActiveNetworkType(main) == 0 ? camera.getMobileResolution() : camera.getWifiResolution();
    }

    @Test
    public void aChosenQualityIsSentAndStoredAndAFailedOneChecksTheStoredAgain() throws Exception {
        main.findViewById(R.id.quality_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.quality_layout).getVisibility());
        ((RadioButton) main.findViewById(R.id.lc_quality_cif)).setChecked(true);
        // Checking the CIF radio button alone sends the request; the wait ends once the stub's
        // channel 1 and the stored camera both read CIF.
        waitUntil(() -> "CIF".equals(stub.getChannel(1).resolution) && "CIF".equals(storedResolution()));
        assertTrue(sent("streamCommand?ip=lan-address&channel=1&user=YWRtaW4=&pw=c2VjcmV0&id=TEST-DEVICE"
                + "&appVersion=1.0&command=setRes&res=CIF"));

        // With the stub stopped, choosing Full HD fails, and the panel checks CIF again, the
        // stored value, which stays unchanged.
        stub.stop();
        nextAction();
        ((RadioButton) main.findViewById(R.id.lc_quality_full_hd)).setChecked(true);
        waitUntil(() -> ((RadioButton) main.findViewById(R.id.lc_quality_cif)).isChecked());
        assertEquals("CIF", storedResolution());
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds one x,y pair per pointer, and integer division drops an odd trailing value. For
        // example, the values 100, 100, 150, 100 give two pointers, at (100,100) and (150,100),
        // with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now; the trailing arguments are meta state 0, button
        // state 0, x and y precision 1, device 0, edge flags 0, source 0 and flags 0.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Dispatches the events in order, then idles once so the work they cause runs before any
     * check.
     */
    private void gesture(MotionEvent... events) {
        for (MotionEvent event : events) {
            main.getCameraView().dispatchTouchEvent(event);
        }
        idle();
    }

    @Test
    public void ptzPresetsSwipesPinchesAndRelease() throws Exception {
        main.findViewById(R.id.ptz_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.preset_layout).getVisibility());
        // Waits first so the preset click comes a full second after the PTZ button click.
        nextAction();
        ((ViewGroup) main.findViewById(R.id.preset_button_layout)).getChildAt(1).performClick();
        // The preset at child index 1 sends preset 2; the request command goes out with it, and
        // the stub then holds TEST-DEVICE as PTZ holder.
        waitUntil(() -> sent("command=move_preset&preset=2"));
        assertTrue(sent("ptz?ip=lan-address&channel=1&user=YWRtaW4=&pw=c2VjcmV0&id=TEST-DEVICE&appVersion=1.0&command=request"));
        assertEquals("TEST-DEVICE", stub.getChannel(1).ptzHolder);

        // A drag from x 100 to 400 sends move_left, and one from y 100 to 400 sends move_up.
        gesture(touch(MotionEvent.ACTION_DOWN, 100, 100), touch(MotionEvent.ACTION_UP, 400, 100));
        waitUntil(() -> sent("command=move_left"));
        gesture(touch(MotionEvent.ACTION_DOWN, 100, 100), touch(MotionEvent.ACTION_UP, 100, 400));
        waitUntil(() -> sent("command=move_up"));
        // The second pointer's index 1 is shifted into the action's pointer-index bits. The two
        // pointers start 50 apart and are released 300 apart, and this spreading pinch sends
        // zoom_in.
        gesture(touch(MotionEvent.ACTION_DOWN, 100, 100),
                touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100),
                touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 400, 100));
        waitUntil(() -> sent("command=zoom_in"));

        // After a second's wait, pressing the PTZ button again sends release, and the stub clears
        // its holder.
        nextAction();
        main.findViewById(R.id.ptz_btn).performClick();
        waitUntil(() -> stub.getChannel(1).ptzHolder == null);
        assertTrue(sent("command=release"));
    }

    @Test
    public void eachRelayButtonSwitchesItsRelayOn() throws Exception {
        main.findViewById(R.id.io_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.io_layout).getVisibility());
        nextAction();
        ((ViewGroup) main.findViewById(R.id.io_button_layout)).getChildAt(2).performClick();
        waitUntil(() -> stub.getChannel(1).relaysOn.contains(3));
        assertTrue(sent("io?ip=lan-address&channel=1&user=YWRtaW4=&pw=c2VjcmV0&id=TEST-DEVICE&appVersion=1.0"
                + "&iochannel=3&type=relais&switch=on"));
    }
}
