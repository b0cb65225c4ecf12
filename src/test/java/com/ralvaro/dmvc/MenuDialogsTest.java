/*
 * Covers two toolbar menu dialogs of MainActivity. The network statistic dialog shows, resets and
 * limits downloaded data. The time-to-live dialog stores minutes under the ttl_key preference and
 * schedules clean-up alarms. openMenu clicks a menu item and returns the newest dialog. dataIcon
 * reports which drawable the statistic item was given, and that drawable changes once data passes
 * the limit. fireCleanUp fires only the alarms whose intent extra matches a value, so each
 * snapshot file and each clip can be removed on its own, with the lists checked in between.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.data.dao.sqlite.SnapshotSqliteDao;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.data.model.Snapshot;
import com.ralvaro.dmvc.data.model.Video;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest extends AppTestSupport {

    private AlertDialog openMenu(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
        return latestDialog();
    }

    private int dataIcon() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // getCreatedFromResId gives the resource the icon was inflated from, so it can be compared
        // with R.drawable ids.
        return shadowOf(toolbar.getMenu().findItem(R.id.network_statistic).getIcon()).getCreatedFromResId();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Fires every scheduled alarm whose saved intent holds value under extra; equals is called on
     * value, so value must not be null.
     */
    private static void fireCleanUp(ShadowAlarmManager alarms, String extra, Object value) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (value.equals(shadowOf(alarm.operation).getSavedIntent().getExtras().get(extra))) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    @Test
    public void networkDataIsShownResetAndLimitedAndSurvivesARestart() {
        // 5 * 1048576 bytes is shown as 5, so the dialog counts in units of 1048576 bytes; the
        // limit field starts at 100.
        main.getCameraView().setNetworkData(5 * 1048576L);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The statistic item sits on the toolbar as an action button.
        assertTrue(((MenuItemImpl) toolbar.getMenu().findItem(R.id.network_statistic)).isActionButton());
        AlertDialog dialog = openMenu(R.id.network_statistic);
        assertEquals("5", text(dialog, R.id.download_data_number_tv));
        assertEquals("100", text(dialog, R.id.data_limit_et));

        ((EditText) dialog.findViewById(R.id.data_limit_et)).setText("");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.data_limit_tv)).getCurrentTextColor());
        assertEquals(main.getString(R.string.invalid_limit), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.data_limit_et)).setText("2");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(2, main.getCameraView().getNetworkDataLimit());
        assertEquals(R.drawable.highlight_download, dataIcon());

        dialog = openMenu(R.id.network_statistic);
        // The neutral button resets the count to 0, both in the open dialog and in the view, and
        // restores the plain icon.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("0", text(dialog, R.id.download_data_number_tv));
        assertEquals(0, main.getCameraView().getNetworkData());
        assertEquals(R.drawable.download, dataIcon());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        // Data set before the activity is destroyed and started again must come back along with
        // the limit; 3 exceeds 2, so the icon stays highlighted.
        main.getCameraView().setNetworkData(3 * 1048576L);
        controller.pause().stop().destroy();
        startMainActivity();
        idle();
        assertEquals(3 * 1048576L, main.getCameraView().getNetworkData());
        assertEquals(2, main.getCameraView().getNetworkDataLimit());
        assertEquals(R.drawable.highlight_download, dataIcon());
    }

    @Test
    public void timeToLiveSchedulesTheCleanUpThatRemovesSnapshotsAndClips() throws Exception {
        ServerConfig recorder = storeRecorder("Office");
        storeCameras(recorder);
        // Saves a 32x24 bitmap as shot.jpg; the clips' files go into the VIDEO folder beside it.
        File shot = new StorageHelper(main).saveBitmap(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888), "shot.jpg");
        Snapshot snapshot = new Snapshot();
        snapshot.setFileName("shot.jpg");
        snapshot.setTimestamp("12-16-2026 10:00:00");
        snapshot.setCameraId(1);
        snapshot.setRecorderId(recorder.getId());
        new SnapshotSqliteDao(main).insert(snapshot);
        Video clip = storeClip("Clip", "t1", "t2");
        Video later = storeClip("Later", "t3");
        File videoFolder = new File(shot.getParentFile(), "VIDEO");
        // The two stored clips leave three files in the VIDEO folder.
        assertEquals(3, videoFolder.list().length);

        // The snapshot list shows the one stored snapshot with its timestamp.
        openDrawerRow(3);
        final ListView snapshots = main.findViewById(R.id.snapshot_lv);
        waitUntil(() -> snapshots.getAdapter().getCount() == 1);
        assertEquals("12-16-2026 10:00:00", ((TextView) snapshots.getAdapter().getView(0, null, snapshots)
                .findViewById(R.id.snapshot_time_tv)).getText().toString());

        AlertDialog ttl = openMenu(R.id.time_to_live);
        EditText minutes = ttl.findViewById(R.id.ttl_edit);
        // With no time-to-live stored, the field shows Long.MAX_VALUE.
        assertEquals("9223372036854775807", minutes.getText().toString());
        minutes.setText("");
        click(ttl, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ttl.isShowing());
        assertEquals(Color.RED, ((TextView) ttl.findViewById(R.id.ttl_label)).getCurrentTextColor());
        // Ten times Long.MAX_VALUE does not fit in a long, so it is refused like the empty field.
        minutes.setText("92233720368547758070");
        click(ttl, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ttl.isShowing());
        minutes.setText("30");
        click(ttl, AlertDialog.BUTTON_POSITIVE);
        // 30 is stored as a long under ttl_key and is shown again when the dialog reopens.
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(main).getLong("ttl_key", 0));
        assertEquals("30", ((EditText) openMenu(R.id.time_to_live).findViewById(R.id.ttl_edit)).getText().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // Three alarms are awaited; later steps fire one by file_clean_path and two by
        // video_clean_id. The first must go off within a minute of thirty minutes from now.
        waitUntil(() -> alarms.getScheduledAlarms().size() == 3);
        long inThirtyMinutes = System.currentTimeMillis() + 30 * 60 * 1000L;
        assertTrue(Math.abs(alarms.getScheduledAlarms().get(0).triggerAtTime - inThirtyMinutes) < 60000);

        // Firing the snapshot's alarm deletes its row in table 6, its file and its list entry,
        // leaving the empty text visible.
        fireCleanUp(alarms, "file_clean_path", shot.getPath());
        DatabaseHelper db = db();
        waitUntil(() -> db.queryEntities(null, 6).isEmpty() && snapshots.getAdapter().getCount() == 0);
        assertFalse(shot.exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.snapshot_empty_tv).getVisibility());

        openDrawerRow(2);
        final RecyclerView clips = main.findViewById(R.id.video_lv);
        waitUntil(() -> clips.getAdapter() != null && clips.getAdapter().getItemCount() == 2);
        // Each clip's alarm removes only that clip; once the last is gone, the Frame table 4 and
        // the VIDEO folder are empty as well.
        fireCleanUp(alarms, "video_clean_id", clip.getVideoId());
        waitUntil(() -> db.queryEntities(null, 3).size() == 1 && clips.getAdapter().getItemCount() == 1);
        fireCleanUp(alarms, "video_clean_id", later.getVideoId());
        waitUntil(() -> db.queryEntities(null, 3).isEmpty() && db.queryEntities(null, 4).isEmpty()
                && main.findViewById(R.id.video_empty_tv).getVisibility() == View.VISIBLE);
        assertEquals(0, videoFolder.list().length);
    }
}
