/*
 * Exercises the favorites screen from an empty list through listing, editing, deleting and opening
 * a favorite's camera. Favorites are Marker entities written straight into table 2 with a recorder
 * id, camera id and name. Cameras live in table 1, so renaming one there changes what the edit
 * dialog shows. The edit dialog's recorder and camera fields each open a list dialog, which choose
 * drives. The field latestEdit keeps the dialog under edit across those steps. Results are checked
 * on the RecyclerView rows and in the database.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.Marker;
import com.ralvaro.dmvc.data.model.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesScreenTest extends AppTestSupport {

    private RecyclerView list() {
        return main.findViewById(R.id.favorite_lv);
    }

    /**
     * Reads the name TextView of the row at the given adapter position.
     */
    private String name(int position) {
        return ((TextView) row(list(), position).findViewById(R.id.favorite_name_tv)).getText().toString();
    }

    /**
     * Writes a Marker into table 2 directly, bypassing the screen, so the list has to be reopened
     * before it shows up.
     */
    private void storeFavorite(ServerConfig recorder, int cameraId, String name) {
        Marker favorite = new Marker();
        favorite.setCameraId(cameraId);
        favorite.setRecorderId(recorder.getId());
        favorite.setName(name);
        db().insertEntity(favorite, 2);
    }

    /**
     * Clicks a field of latestEdit, which must already be set, then clicks entry item in the
     * newest support AlertDialog's list, passing item as both position and id. The idle calls let
     * the list dialog appear and the click be handled.
     */
    private void choose(int field, int item) {
        latestEdit.findViewById(field).performClick();
        idle();
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
    }

    /**
     * Set once the edit dialog is open; choose reads its fields from here.
     */
    private AlertDialog latestEdit;

    @Test
    public void favoritesAreListedEditedDeletedAndOpenTheirCamera() throws Exception {
        openDrawerRow(1);
        // With nothing stored yet, the screen shows its empty text.
        waitUntil(() -> main.findViewById(R.id.favorite_empty_tv).getVisibility() == View.VISIBLE);
        ServerConfig office = storeRecorder("Office");
        storeCameras(office);
        ServerConfig shop = storeRecorder("Shop");
        storeCameras(shop);
        // Renames a shop camera in table 1; the Yard favorite's camera id 2 points at it, as the
        // edit dialog's camera field shows below.
        Camera shopYard = db().findCameras(shop.getId()).get(1);
        shopYard.setName("Shop Yard");
        db().updateEntity(shopYard, 1);
        storeFavorite(shop, 2, "Yard");
        storeFavorite(office, 1, "Door");
        // Reopening the same drawer row reloads the list, which must then hold both favorites.
        openDrawerRow(1);
        waitUntil(() -> list().getAdapter() != null && list().getVisibility() == View.VISIBLE && list().getAdapter().getItemCount() == 2);
        // Yard is listed at position 0 and carries a camera snapshot image.
        assertEquals("Yard", name(0));
        assertNotNull(((ImageView) row(list(), 0).findViewById(R.id.favorite_camera_snapshot_iv)).getDrawable());

        row(list(), 0).findViewById(R.id.favorite_edit_iv).performClick();
        idle();
        latestEdit = latestDialog();
        assertEquals("Shop Yard", ((EditText) latestEdit.findViewById(R.id.edit_fav_camera_et)).getText().toString());
        // Choosing recorder 0, Office, empties the camera field, because the shop camera does not
        // belong to that recorder.
        choose(R.id.edit_fav_recorder_et, 0);
        assertEquals("Office", ((EditText) latestEdit.findViewById(R.id.edit_fav_recorder_et)).getText().toString());
        assertEquals("", ((EditText) latestEdit.findViewById(R.id.edit_fav_camera_et)).getText().toString());
        // Saving without a camera is refused: the dialog stays open and the camera label turns
        // red.
        click(latestEdit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(latestEdit.isShowing());
        assertEquals(Color.RED, ((TextView) latestEdit.findViewById(R.id.edit_fav_camera_tv)).getCurrentTextColor());
        // the office camera does not stay when the saved recorder is chosen again
        choose(R.id.edit_fav_camera_et, 2);
        choose(R.id.edit_fav_recorder_et, 1);
        assertEquals("", ((EditText) latestEdit.findViewById(R.id.edit_fav_camera_et)).getText().toString());
        // Camera item 2 of the shop recorder is picked again; it is saved as camera id 3.
        choose(R.id.edit_fav_camera_et, 2);
        ((EditText) latestEdit.findViewById(R.id.edit_fav_name_et)).setText("Shop garage");
        click(latestEdit, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "Shop garage".equals(name(0)));
        // The first Marker in table 2 is the edited one, now on the shop recorder with camera id
        // 3.
        Marker edited = (Marker) db().queryEntities(null, 2).get(0);
        assertEquals(shop.getId(), edited.getRecorderId());
        assertEquals(3, edited.getCameraId());

        // Deleting the row at position 1 asks for confirmation, and the list drops to one favorite
        // only after the positive button.
        row(list(), 1).findViewById(R.id.favorite_delete_iv).performClick();
        idle();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> list().getAdapter().getItemCount() == 1);
        List<Object> favorites = db().queryEntities(null, 2);
        assertEquals(1, favorites.size());

        // Tapping the remaining favorite opens its camera: the display shows Garage, and the
        // RecorderStub sees a stream started on channel 3.
        row(list(), 0).performClick();
        waitUntil(() -> "Garage".equals(((TextView) main.findViewById(R.id.display_recorder_name_tv)).getText().toString()));
        assertTrue(stub.getRequests().toString().contains("startStream?ip=lan-address&channel=3"));
    }
}
