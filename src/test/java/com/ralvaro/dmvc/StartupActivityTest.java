/*
 * Tests StartupActivity's licence gate and the database upgrade, without AppTestSupport. On first
 * start a licence dialog is shown. Agreeing stores PrefEula and an upper-case device id under
 * PrefId, sets the ServerCredentials fields and starts MainActivity; disagreeing finishes with
 * nothing stored. When both preferences already exist, the dialog is skipped and the stored id is
 * used. The last test resets the DatabaseHelper singleton by reflection and builds a version 1
 * database, then checks that the current helper can still insert rows into it.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvaro.common.device.UuidContract;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.data.model.Snapshot;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.url.ServerCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * Default shared preferences of the Robolectric application, where the licence flag and device
     * id are kept.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void agreeingStoresTheIdAndOpensMainActivityWithTheDrawerOpen() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        String text = ((TextView) eula.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("End user license agreement"));

        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work the click posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs().getBoolean("PrefEula", false));
        String id = prefs().getString("PrefId", null);
        // The stored id is all upper case and equals the UuidContract device id upper-cased in the
        // default locale.
        assertEquals(id.toUpperCase(Locale.ROOT), id);
        assertEquals(new UuidContract(startup).getDeviceId().toUpperCase(Locale.getDefault()), id);
        // The id and an app version of 1.0 are also placed in the static ServerCredentials fields.
        assertEquals(id, ServerCredentials.deviceId);
        assertEquals("1.0", ServerCredentials.appVersion);
        assertTrue(startup.isFinishing());
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Storage permission is granted before MainActivity is built from the intent that
        // StartupActivity started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // MainActivity opens with its drawer showing five rows, the first being Cameras.
        assertTrue(drawer.isDrawerOpen(8388611));
        ListView rows = main.findViewById(R.id.left_drawer_lv);
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("Cameras", rows.getAdapter().getItem(0));
    }

    @Test
    public void disagreeingFinishesWithNothingStored() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startup.isFinishing());
        // The negative button leaves the prefs without PrefEula or PrefId and starts no activity.
        assertFalse(prefs().contains("PrefEula"));
        assertNull(prefs().getString("PrefId", null));
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    @Test
    public void aSecondStartSkipsTheLicence() {
        // commit writes synchronously, so both preferences are in place before the activity is
        // built.
        prefs().edit().putBoolean("PrefEula", true).putString("PrefId", "KEPT-ID").commit();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestDialog());
        // The stored id reaches ServerCredentials as it is, and MainActivity starts with no dialog
        // shown.
        assertEquals("KEPT-ID", ServerCredentials.deviceId);
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aVersion1DatabaseGetsTheLaterColumnsAndTables() throws Exception {
        // Clears the private static instance so that getInstance builds a fresh helper on the
        // handmade file rather than reusing an earlier one.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Opens the ralvaro.dmvc database with mode 0 and no cursor factory.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("ralvaro.dmvc", 0, null);
        // The version 1 schema is the current statements minus type_connect in the recorder table
        // and resolution_umts in the camera table; no snapshot table is created.
        old.execSQL(DatabaseHelper.CREATE_RECORDER_TABLE.replace("type_connect TEXT, ", ""));
        old.execSQL(DatabaseHelper.CREATE_CAMERA_TABLE.replace("resolution_umts TEXT NOT NULL, ", ""));
        old.setVersion(1);
        old.close();

        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ServerConfig recorder = new ServerConfig();
        recorder.setName("Office");
        recorder.setAddress("lan");
        recorder.setHost("127.0.0.1");
        recorder.setUsername("admin");
        recorder.setPassword("secret");
        // The row id returned by insertEntity, narrowed to int, becomes the recorder's id that the
        // camera and snapshot refer to.
        recorder.setId((int) db.insertEntity(recorder, 0));
        Camera camera = new Camera();
        camera.setId(1);
        camera.setRecorderId(recorder.getId());
        camera.setName("Door");
        // The camera and snapshot inserts, the latter into table 6, which version 1 never created,
        // must each return a non-negative value, and one snapshot row must then exist.
        assertTrue(db.insertEntity(camera, 1) >= 0);
        Snapshot snapshot = new Snapshot();
        snapshot.setTimestamp("now");
        snapshot.setFileName("a.jpg");
        snapshot.setCameraId(1);
        snapshot.setRecorderId(recorder.getId());
        assertTrue(db.insertEntity(snapshot, 6) >= 0);
        assertEquals(1, db.queryEntities(null, 6).size());
    }
}
