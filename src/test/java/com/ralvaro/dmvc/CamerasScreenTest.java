/*
 * Tests the cameras screen reached from drawer row 0. Refreshing a recorder fetches its cameras or
 * marks it denied or unreachable, and expanding it fetches thumbnails. A camera can be renamed,
 * given resolutions and made a favourite once. A resolution picker that has no edit dialog just
 * closes. Rows are built from the adapter on demand rather than read from the screen.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.gesture.ResolutionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamerasScreenTest extends AppTestSupport {

    private ExpandableListView list;

    private View group(int position) {
        // Builds the group row fresh from the adapter, so its icons show the adapter's current
        // state.
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    private View child(int position) {
        return list.getExpandableListAdapter().getChildView(0, position, false, null, list);
    }

    private int status(int position) {
        // Returns the drawable resource that the status icon's background was made from, which the
        // tests compare with the expected status icon.
        return shadowOf(((ImageView) group(position).findViewById(R.id.lc_recorder_status_iv)).getBackground())
                .getCreatedFromResId();
    }

    private void refresh(final int position, final int cameras) throws Exception {
        group(position).findViewById(R.id.lc_recorder_refresh_iv).performClick();
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Waits until that recorder has the expected number of cameras and its update status has
        // left 2.
        waitUntil(() -> adapter.getChildrenCount(position) == cameras
                && ((ServerConfig) adapter.getGroup(position)).getUpdateStatus() != 2);
    }

    @Test
    public void refreshFetchesCamerasThumbnailsAndEditsAndFavoritesThem() throws Exception {
        ServerConfig office = storeRecorder("Office");
        ServerConfig denied = storeRecorder("Denied");
        denied.setPassword("wrong");
        denied.setProtocol("http://");
        DatabaseHelper db = db();
        db.updateEntity(denied, 0);
        openDrawerRow(0);
        list = main.findViewById(R.id.camera_lv);
        waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);

        // Office refreshes to the stub's three cameras and a green check; Denied ends with no
        // cameras and the denied icon.
        refresh(0, 3);
        assertEquals(R.drawable.ic_check_circle_green, status(0));
        assertEquals(3, db.findCameras(office.getId()).size());
        assertEquals("Back Yard", ((TextView) child(1).findViewById(R.id.lc_camera_info_tv)).getText().toString());
        refresh(1, 0);
        assertEquals(R.drawable.denied, status(1));

        // Expanding Office fetches thumbnails: the preview of camera 3 gets stored and a request
        // with res=T reaches the stub.
        list.expandGroup(0);
        waitUntil(() -> db.loadPreview(office.getId(), 3) != null);
        assertTrue(stub.getRequests().toString().contains("res=T"));

        child(0).findViewById(R.id.lc_edit_camera_iv).performClick();
        idle();
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.camera_edit_name_et)).setText("Porch");
        // Item 1 of the Wi-Fi list gives CIF and item 0 of the mobile list gives QCIF, as the
        // saved camera then shows.
        edit.findViewById(R.id.camera_pick_wifi_res_et).performClick();
        idle();
        shadowOf(latestDialog()).clickOnItem(1);
        edit.findViewById(R.id.camera_pick_umts_res_et).performClick();
        idle();
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals("CIF", ((EditText) edit.findViewById(R.id.camera_pick_wifi_res_et)).getText().toString());
        click(edit, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "Porch".equals(db.findCamera(office.getId(), 1).getName()));
        Camera porch = db.findCamera(office.getId(), 1);
        assertEquals("CIF", porch.getWifiResolution());
        assertEquals("QCIF", porch.getMobileResolution());

        child(0).findViewById(R.id.lc_fav_camera_iv).performClick();
        idle();
        // Confirming the favourite stores one entry of index 2; the second click only shows the
        // favorite_exist toast, so the count stays at 1.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> db.queryEntities(null, 2).size() == 1);
        child(0).findViewById(R.id.lc_fav_camera_iv).performClick();
        idle();
        assertEquals(main.getString(R.string.favorite_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.queryEntities(null, 2).size());

        // With the stub stopped, a refresh ends with no cameras and the error icon, yet the
        // recorder stays stored.
        stub.stop();
        refresh(0, 0);
        assertEquals(R.drawable.ic_error_red, status(0));
        assertNotNull(db.findRecorder(office.getId()));
    }

    @Test
    public void aResolutionPickerThatARotationRestoredHasNoEditDialogToFill() {
        // after a rotation the system makes the picker anew, without the listener of the edit dialog
        ResolutionDialog.newInstance().show(main.getFragmentManager(), "WifiResolution");
        idle();
        AlertDialog restored = latestDialog();
        // Choosing an item in a picker with no edit dialog attached just closes the picker.
        shadowOf(restored).clickOnItem(1);
        idle();
        assertFalse(restored.isShowing());
    }
}
