/*
 * Checks the track-playback controls of the camera screen against the recorder stub: once track
 * mode is on, the speed buttons and the time-picking dialog are pressed in turn. Each step waits
 * on both the screen and the stub's channel 1, so the two must agree before the next step starts.
 * The picked date and time are checked twice: in the request the stub received and in the position
 * the stub parsed from it.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrackPlaybackTest extends AppTestSupport {

    private View playback;

    private void press(int id, final String speed, final int stubSpeed) throws Exception {
        LiveControlsTest.nextAction();
        playback.findViewById(id).performClick();
        waitUntil(() -> speed.equals(((TextView) main.findViewById(R.id.speed_no_tv)).getText().toString())
                && stub.getChannel(1).speed == stubSpeed);
    }

    private AlertDialog pickTime() throws Exception {
        LiveControlsTest.nextAction();
        playback.findViewById(R.id.pick_track_time_btn).performClick();
        // Waiting for a showing dialog that holds pick_date_et stops an older dialog, still
        // reported as latest, from being returned.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(R.id.pick_date_et) != null);
        return latestDialog();
    }

    @Test
    public void trackModePlaybackButtonsAndPickedTime() throws Exception {
        chooseCamera(storeRecorder("Office"), 0);
        waitUntil(() -> main.getCameraView().isPauseExpired());
        LiveControlsTest.nextAction();
        main.findViewById(R.id.track_btn).performClick();
        playback = main.findViewById(R.id.playback_layout);
        waitUntil(() -> playback.getVisibility() == View.VISIBLE && "track".equals(stub.getChannel(1).mode));
        assertEquals("track", main.getCameraView().getStreamMode());

        // RecorderStub sets a play speed to plus or minus 1 shifted left by the step, so 2, 4 and
        // -2 match fast-forward steps 1 and 2 and backward step 1.
        press(R.id.forward_btn, "1x", 1);
        press(R.id.fast_forward_btn, "2x", 2);
        press(R.id.fast_forward_btn, "4x", 4);
        press(R.id.fast_backward_btn, "-2x", -2);
        press(R.id.stop_btn, "0x", 0);

        AlertDialog pick = pickTime();
        EditText date = pick.findViewById(R.id.pick_date_et);
        EditText time = pick.findViewById(R.id.pick_time_et);
        click(pick, AlertDialog.BUTTON_POSITIVE);
        assertTrue(pick.isShowing());
        assertEquals(Color.RED, date.getCurrentTextColor());
        assertEquals(Color.RED, time.getCurrentTextColor());

        date.performClick();
        idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero, so month 10 here is November and appears as 11 in
        // the request and in the stub's position.
        datePicker.updateDate(2026, 10, 5);
        click(datePicker, AlertDialog.BUTTON_POSITIVE);
        time.performClick();
        idle();
        // The time picker is accepted unchanged, so the test reads back whatever time it filled in
        // instead of fixing one.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        String picked = time.getText().toString();
        click(pick, AlertDialog.BUTTON_POSITIVE);
        // The stub parses time with yyyyMMddHHmmss, so a picked 10:30:00 is expected as 103000
        // after the date digits.
        waitUntil(() -> stub.getRequests().toString().contains("time=20261105" + picked.replace(":", "")));
        assertEquals("2026-11-05 " + picked,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(stub.getChannel(1).position));

        int requests = stub.getRequests().size();
        click(pickTime(), AlertDialog.BUTTON_NEGATIVE);
        idle();
        assertEquals(requests, stub.getRequests().size());
    }
}
