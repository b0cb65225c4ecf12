/*
 * Walks the recorders screen through adding, showing, editing, querying system info for and
 * deleting a recorder, with RecorderStub answering on its port. type fills a dialog field and
 * message reads a dialog's message text. Each step checks the dialog's state, the list row or the
 * stub's logged requests.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordersScreenTest extends AppTestSupport {

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void addEditShowInfoAndDeleteARecorder() throws Exception {
        openDrawerRow(4);
        main.findViewById(R.id.fab).performClick();
        idle();
        AlertDialog add = latestDialog();
        // The add dialog proposes port 3377 before anything is typed.
        assertEquals("3377", ((EditText) add.findViewById(R.id.iphone_server_port_et)).getText().toString());

        // Saving with all fields empty keeps the dialog open and turns the name label red.
        click(add, AlertDialog.BUTTON_POSITIVE);
        assertTrue(add.isShowing());
        assertEquals(Color.RED, ((TextView) add.findViewById(R.id.recorder_name_tv)).getCurrentTextColor());

        type(add, R.id.recorder_name_et, "Office");
        type(add, R.id.ip_address_et, "lan-address");
        type(add, R.id.login_name_et, "admin");
        type(add, R.id.password_et, "secret");
        type(add, R.id.iphone_server_id_et, "127.0.0.1");
        type(add, R.id.iphone_server_port_et, "port");
        // A non-numeric port is refused with an invalid_port toast; the dialog stays open, but the
        // name label is white again now that a name is set.
        click(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.invalid_port), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        assertEquals(Color.WHITE, ((TextView) add.findViewById(R.id.recorder_name_tv)).getCurrentTextColor());

        // With the stub's real port, the dialog closes and the row shows the name, a line break,
        // then host:port.
        type(add, R.id.iphone_server_port_et, "" + stub.getPort());
        click(add, AlertDialog.BUTTON_POSITIVE);
        assertFalse(add.isShowing());
        RecyclerView list = main.findViewById(R.id.recorder_lv);
        View row = row(list, 0);
        assertEquals("Office\n127.0.0.1:" + stub.getPort(),
                ((TextView) row.findViewById(R.id.recorder_name_tv)).getText().toString());

        // Tapping the row opens a detail dialog showing the recorder's name.
        row.performClick();
        idle();
        assertEquals("Office", ((TextView) latestDialog().findViewById(R.id.recorder_detail_name_tv)).getText().toString());

        row.findViewById(R.id.recorder_edit_iv).performClick();
        idle();
        // The edit dialog is titled edit_recorder; renaming it to Shop shows in the first row of
        // the list, which is looked up again.
        AlertDialog edit = latestDialog();
        assertEquals(main.getString(R.string.edit_recorder), org.robolectric.Shadows.shadowOf(edit).getTitle().toString());
        type(edit, R.id.recorder_name_et, "Shop");
        click(edit, AlertDialog.BUTTON_POSITIVE);
        list = main.findViewById(R.id.recorder_lv);
        row = row(list, 0);
        assertTrue(((TextView) row.findViewById(R.id.recorder_name_tv)).getText().toString().startsWith("Shop\n"));

        row.findViewById(R.id.recorder_info_iv).performClick();
        final View infoRow = row;
        // The info icon fetches system info from the stub, and the message lists the CPU
        // temperature and fan values.
        waitUntil(() -> message(latestDialog()).contains("CPU temperature: 45"));
        // the first request was the plain http probe, which carries no login
        assertTrue(stub.getRequests().get(0).startsWith("systeminfo?"));
        assertFalse(stub.getRequests().get(0).contains("pw="));
        assertTrue(message(latestDialog()).contains("Fan in: 1200"));

        // With the stub stopped, the same icon shows no_system_info instead.
        stub.stop();
        infoRow.findViewById(R.id.recorder_info_iv).performClick();
        waitUntil(() -> message(latestDialog()).contains(main.getString(R.string.no_system_info)));

        // Delete asks with delete_message; after confirming, the test expects the adapter to
        // report one item.
        row.findViewById(R.id.recorder_delete_iv).performClick();
        idle();
        assertEquals(main.getString(R.string.delete_message),
                ((TextView) latestDialog().findViewById(R.id.dialog_confirm_tv)).getText().toString());
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
