/*
 * Walks the clips screen from start to finish: the empty state, a list of two stored clips with
 * titles, timestamps and thumbnails, renaming, the grid view, deleting through a row's overflow
 * menu, and frame-by-frame playback of the kept clip. Rename and delete are checked in the
 * database and in the files on external storage as well as in the views, so a change seen only on
 * screen fails. press clicks a button of the playback layout and waits for the shown frame time,
 * so the button checks depend on the three times the first clip was stored with. The end checks
 * that replaying leaves one frame loop thread and that a destroyed screen is no longer among the
 * listeners.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvaro.dmvc.data.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideosScreenTest extends AppTestSupport {

    private RecyclerView list() {
        return main.findViewById(R.id.video_lv);
    }

    private void press(int id, final String frameTime) throws Exception {
        main.findViewById(R.id.video_layout).findViewById(id).performClick();
        waitUntil(() -> frameTime.equals(((TextView) main.findViewById(R.id.display_time_tv)).getText().toString()));
    }

    @Test
    public void clipsAreListedRenamedShownAsThumbnailsDeletedAndPlayed() throws Exception {
        openDrawerRow(2);
        waitUntil(() -> main.findViewById(R.id.video_empty_tv).getVisibility() == View.VISIBLE);
        // Clip gets three frame times and Other gets one; the playback checks below step between
        // 10:00:01 and 10:00:03 of the first clip.
        Video clip = storeClip("Clip", "10:00:01", "10:00:02", "10:00:03");
        storeClip("Other", "11:00:00");
        openDrawerRow(2);
        waitUntil(() -> list().getAdapter() != null && list().getVisibility() == View.VISIBLE && list().getAdapter().getItemCount() == 2);
        View row = row(list(), 0);
        assertEquals("Clip", ((TextView) row.findViewById(R.id.video_title_tv)).getText().toString());
        assertEquals(clip.getTimestamp(), ((TextView) row.findViewById(R.id.video_timestamp_tv)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.video_preview_iv)).getDrawable());

        row.findViewById(R.id.video_edit_iv).performClick();
        idle();
        AlertDialog rename = latestDialog();
        EditText name = rename.findViewById(R.id.edit_name);
        // A 200-character string of x is set, but the field keeps only 128, so the name length is
        // capped as it is typed.
        name.setText(new String(new char[200]).replace('\0', 'x'));
        assertEquals(128, name.getText().length());
        name.setText("Garden");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Garden", ((Video) db().queryEntities(null, 3).get(0)).getName());

        shadowOf(main).clickMenuItem(R.id.view_mode);
        idle();
        // The view-mode item switches the list to a three-column grid and changes its own icon to
        // the list icon.
        assertEquals(3, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(R.drawable.ic_format_list_bulleted_white,
                shadowOf(toolbar.getMenu().findItem(R.id.view_mode).getIcon()).getCreatedFromResId());

        row(list(), 1).findViewById(R.id.video_item_overflow_btn).performClick();
        idle();
        ListView actions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Row 1 is Other; its popup has two actions, and the second, once confirmed in a dialog,
        // deletes the clip.
        assertEquals(2, actions.getAdapter().getCount());
        actions.performItemClick(actions.getAdapter().getView(1, null, actions), 1, 1);
        idle();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(1, db().queryEntities(null, 3).size());
        // Both counts of 3 equal the three times stored with the kept clip, so what remains
        // belongs to that clip alone.
        assertEquals(3, db().queryEntities(null, 4).size());
        assertEquals(3, new File(Environment.getExternalStorageDirectory(), "DMVC/VIDEO").list().length);

        row(list(), 0).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_layout).getVisibility());
        assertEquals("Garden", ((TextView) main.findViewById(R.id.display_recorder_name_tv)).getText().toString());
        // Playback opens on the clip's last frame, 10:00:03.
        waitUntil(() -> "10:00:03".equals(((TextView) main.findViewById(R.id.display_time_tv)).getText().toString()));
        press(R.id.begin_of_track_btn, "10:00:01");
        press(R.id.step_forward_btn, "10:00:02");
        press(R.id.step_backward_btn, "10:00:01");
        press(R.id.end_of_track_btn, "10:00:03");
        // Fast backward, forward, backward and fast forward each run to the first or last frame,
        // so each wait ends at 10:00:01 or 10:00:03.
        press(R.id.fast_backward_btn, "10:00:01");
        press(R.id.forward_btn, "10:00:03");
        press(R.id.backward_btn, "10:00:01");
        press(R.id.fast_forward_btn, "10:00:03");
        // at the end the playback presses the end-of-track button itself
        waitUntil(() -> main.findViewById(R.id.video_layout).findViewById(R.id.end_of_track_btn).isSelected());
        press(R.id.stop_btn, "10:00:03");
        assertTrue(main.findViewById(R.id.video_layout).findViewById(R.id.stop_btn).isSelected());

        // playing the clip again ends the playback before it
        LiveControlsTest.nextAction();
        openDrawerRow(3);
        row(list(), 0).performClick();
        idle();
        // A single FrameScrollLoop thread means the earlier loop stopped instead of running beside
        // the new one.
        assertEquals(1, threadsIn("FrameScrollLoop"));
        // a screen that has gone no longer hears of removed clips
        controller.pause().stop().destroy();
        assertFalse(listeners().contains(main.getPlaybackFragment()));
    }
}
