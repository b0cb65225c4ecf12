package com.ralvaro.dmvc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.playback.PtzTask;
import com.ralvaro.dmvc.url.ServerCredentials;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.RecorderStub;

/**
 * Starts the recorder stand-in and MainActivity as the app joins it after the licence, and waits
 * for the app's background work.
 */
public abstract class AppTestSupport {
    protected RecorderStub stub;
    protected MainActivity main;

    protected boolean mjpeg() {
        return true;
    }

    @Before
    public void startApp() throws Exception {
        // The app's singletons outlive a test; each test starts with a fresh database and PTZ state.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PtzTask.connected = false;
        stub = new RecorderStub("admin", "secret", mjpeg());
        stub.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ServerCredentials.password = "TEST-DEVICE";
        ServerCredentials.username = "1.0";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopApp() throws Exception {
        main.getCameraView().stop();
        main.getCameraView().release();
        stub.stop();
        // the view's loops end at their next pass; none may outlive this test's database
        Thread.sleep(300);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    protected void openDrawerRow(int position) {
        ListView rows = main.findViewById(R.id.left_drawer_lv);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Stores a recorder that points at the stand-in, as the recorder dialog does. */
    protected ServerConfig storeRecorder(String name) {
        ServerConfig recorder = new ServerConfig();
        recorder.setName(name);
        recorder.setAddress("lan-address");
        recorder.setHost("127.0.0.1");
        recorder.setPort(stub.getPort());
        recorder.setToken("admin");
        recorder.setPassword("secret");
        recorder.setMaxConnections(50);
        recorder.setRetryCount(4);
        recorder.setBufferSize(20);
        recorder.setRetryInterval(4);
        recorder.setPriority(0);
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        recorder.setId((int) db.insertEntity(recorder, 0));
        db.closeDatabase();
        return recorder;
    }
}
