/*
 * Checks app-wide behaviour through the running MainActivity. The about dialog shows the stored id
 * and opens its link, and back first closes the drawer and then asks to quit. The crash handler
 * writes a log before passing the exception on. Capture and record ask for the storage permission
 * when it is denied, when it was denied once, and when it was denied for good.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppBasicsTest extends AppTestSupport {

    @Test
    public void aboutShowsTheStoredIdAndOpensTheLink() {
        // The id is stored before the menu item is clicked, so the dialog built at that point
        // shows the app_id label with the id appended.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("PrefId", "ABC-123").commit();
        shadowOf(main).clickMenuItem(R.id.about);
        idle();
        AlertDialog about = latestDialog();
        assertEquals(main.getString(R.string.app_id) + "ABC-123",
                ((TextView) about.findViewById(R.id.app_id_tv)).getText().toString());
        about.findViewById(R.id.ralvaro_url_tv).performClick();
        // The link view starts a view intent whose data is the app's url string.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(main.getString(R.string.ralvaro_url), link.getDataString());
    }

    @Test
    public void backClosesTheDrawerThenAsksToQuit() throws Exception {
        final DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.onBackPressed();
        waitUntil(() -> {
            drawer.computeScroll(); // one frame of the closing slide
            return !drawer.isDrawerOpen(8388611);
        });
        // The first back press only closes the drawer, so no dialog exists yet.
        assertEquals(null, latestDialog());
        main.onBackPressed();
        idle();
        assertEquals(main.getString(R.string.quit_message),
                ((TextView) latestDialog().findViewById(R.id.dialog_confirm_tv)).getText().toString());
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUncaughtExceptionIsLoggedThenPassedOn() throws Exception {
        final Throwable[] passedOn = new Throwable[1];
        // The handler that the application passes exceptions on to is replaced through reflection
        // with one that records what it gets, so the crash does not end the test run.
        Field previous = DMVCApplication.class.getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        previous.set(RuntimeEnvironment.getApplication(), (Thread.UncaughtExceptionHandler) (t, e) -> passedOn[0] = e);
        Throwable crash = new IllegalStateException("camera exploded");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The log file on external storage must hold the exception's own text, its class name and
        // message.
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DMVC.log").toPath()));
        assertTrue(log, log.contains("java.lang.IllegalStateException: camera exploded"));
        assertSame(crash, passedOn[0]);
    }

    @Test
    public void withoutStoragePermissionCaptureAndRecordAskForIt() throws Exception {
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        main.findViewById(R.id.capture_btn).performClick();
        idle();
        // With the permission denied, capture asks for it with request code 2020 and shows no
        // dialog; record uses 2021.
        assertEquals(2020, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(null, latestDialog());

        // denied once: the system asks again, and a grant starts the recording
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        main.findViewById(R.id.record_btn).performClick();
        idle();
        assertEquals(2021, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(null, latestDialog());
        // The helper's count for entity index 3 goes from 0 to 1 only once the test delivers the
        // grant result itself.
        assertEquals(0, db().queryEntities(null, 3).size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        main.onRequestPermissionsResult(2021, new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, db().queryEntities(null, 3).size());

        // denied for good: only the settings can give it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        // With no rationale to show after a denial, capture opens a dialog titled
        // permission_disabled instead of asking again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        main.findViewById(R.id.capture_btn).performClick();
        idle();
        assertTrue(latestDialog().isShowing());
        assertEquals(main.getString(R.string.permission_disabled), shadowOf(latestDialog()).getTitle().toString());
    }
}
