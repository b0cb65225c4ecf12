/*
 * Shared set-up for the app's Robolectric tests. startApp resets the app's static state, starts a
 * RecorderStub, grants the storage permission and launches MainActivity; stopApp stops the camera
 * view and the stub. The helpers drive the main looper and poll. They also open drawer rows and
 * dialogs, and store recorders, cameras and clips through the database helper and DAOs the app
 * itself uses.
 */
package com.ralvaro.dmvc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.graphics.Bitmap;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.data.dao.sqlite.FrameSqliteDao;
import com.ralvaro.dmvc.data.dao.sqlite.VideoSqliteDao;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.Frame;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.data.model.Video;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.event.EventDispatcher;
import com.ralvaro.dmvc.playback.PtzTask;
import com.ralvaro.dmvc.url.ServerCredentials;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

import stubs.RecorderStub;

/**
 * Starts the recorder stand-in and MainActivity as the app joins it after the licence, and waits
 * for the app's background work.
 */
public abstract class AppTestSupport {
    protected RecorderStub stub;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        // The app's singletons outlive a test; each test starts with a fresh database and PTZ state.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PtzTask.connected = false;
        // Listeners left in the dispatcher by earlier tests' fragments are removed, so events
        // reach only this test's screens.
        listeners().clear();
        stub = new RecorderStub("admin", "secret", true);
        // storeRecorder reads the port back with getPort, so stored recorders point wherever the
        // stub listens.
        stub.start(0);
        // Granted by default; the tests of the denied paths revoke it themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ServerCredentials.deviceId = "TEST-DEVICE";
        ServerCredentials.appVersion = "1.0";
        startMainActivity();
    }

    protected void startMainActivity() {
        // setup takes the activity through create, start and resume, so its views exist when a
        // test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void stopApp() throws Exception {
        main.getCameraView().stop();
        main.getCameraView().release();
        stub.stop();
        // the view's loops end at their next pass; none may outlive this test's database
        Thread.sleep(300);
    }

    protected static Collection<?> listeners() throws Exception {
        Field listeners = EventDispatcher.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return (Collection<?>) listeners.get(EventDispatcher.getInstance());
    }

    /** How many threads run the view's loop of that name. */
    protected static long threadsIn(String loop) {
        // Matches the text MjpegView$ plus the loop name plus .run in each live thread's current
        // stack, taken from one snapshot of all threads.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Arrays.toString(t.getStackTrace()).contains("MjpegView$" + loop + ".run")).count();
    }

    protected static void idle() {
        // Runs the main-looper tasks that fall due within the next 50 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Runs up to 400 rounds of idle, check, then 25 ms of real sleep, about 10 s of real
        // waiting in all, so background work has time to finish before the test fails.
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
        // The row view comes from the adapter, so the click does not depend on the list having
        // laid out its rows; the position also serves as the id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        idle();
    }

    protected static AlertDialog latestDialog() {
        // Null when no dialog has been shown, which tests assert to prove that none opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    protected static View row(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind its visible
        // rows, so the holder for the position can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected DatabaseHelper db() {
        return DatabaseHelper.getInstance(main);
    }

    /** Stores the stand-in's cameras as the refresh button does. */
    protected void storeCameras(ServerConfig recorder) {
        DatabaseHelper db = db();
        // Camera ids 1 to 3 get these names; tracks are on for 1 and 2, PTZ only for 1, and IO for
        // 1 and 3.
        String[] names = {"Front Door", "Back Yard", "Garage"};
        for (int id = 1; id <= 3; id++) {
            Camera camera = new Camera();
            camera.setId(id);
            camera.setRecorderId(recorder.getId());
            camera.setName(names[id - 1]);
            camera.setTrack(id < 3 ? 1 : 0);
            camera.setPtz(id == 1 ? 1 : 0);
            camera.setIo(id != 2 ? 1 : 0);
            db.insertEntity(camera, 1);
        }
    }

    /** Chooses a camera of the recorder on the cameras screen. */
    protected void chooseCamera(ServerConfig recorder, int position) throws Exception {
        storeCameras(recorder);
        openDrawerRow(0);
        final ExpandableListView list = main.findViewById(R.id.camera_lv);
        waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        list.expandGroup(0);
        idle();
        // In an expanded group the header takes flat position 0, so child position 2 is clicked at
        // flat position 3.
        list.performItemClick(list.getExpandableListAdapter().getChildView(0, position, false, null, list),
                position + 1, 0);
        idle();
    }

    /** Stores a recorded clip of the given frames through the app's own DAOs and storage. */
    protected Video storeClip(String name, String... frameTimes) throws Exception {
        StorageHelper storage = new StorageHelper(main);
        // One 32 by 24 picture serves as the clip's preview and as every frame's compressed image.
        Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        Video clip = new Video(name);
        clip.setPreview(picture);
        clip.setVideoId(new VideoSqliteDao(main).insert(clip));
        for (String time : frameTimes) {
            Thread.sleep(2);
            new FrameSqliteDao(main).insert(new Frame(clip.getVideoId(), time, storage.saveCompressedBitmap(picture)));
        }
        return clip;
    }

    /** Stores a recorder that points at the stand-in, as the recorder dialog does. */
    protected ServerConfig storeRecorder(String name) {
        ServerConfig recorder = new ServerConfig();
        recorder.setName(name);
        recorder.setAddress("lan-address");
        // The loopback host, the stub's port and the stub's own username and password let the app
        // reach it and log in.
        recorder.setHost("127.0.0.1");
        recorder.setPort(stub.getPort());
        recorder.setUsername("admin");
        recorder.setPassword("secret");
        recorder.setWifiQuality(50);
        recorder.setWifiFps(4);
        recorder.setUmtsQuality(20);
        recorder.setUmtsFps(4);
        recorder.setUpdateStatus(0);
        recorder.setId((int) db().insertEntity(recorder, 0));
        return recorder;
    }
}
