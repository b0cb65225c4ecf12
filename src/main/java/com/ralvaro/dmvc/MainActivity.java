/*
 * Runs the viewer's single screen: a full-screen MjpegView under floating control panels, plus a
 * side drawer that swaps content fragments. Fragment callbacks and drawer picks lead to openStream
 * or playVideo. Those reset the panels, point cameraView at a recorder and camera, and queue
 * background tasks on AsyncTask's serial executor, so camera commands run one after another. Panel
 * and button state is kept in the views' selected and activated flags, which showControls, the
 * track handling and the drawer read back. Most user actions pass a one-second throttle, and one
 * shared handler holds a 20-second auto-hide timer that many taps cancel.
 */
package com.ralvaro.dmvc;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.Marker;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.data.model.Video;
import com.ralvaro.dmvc.favorite.FavoriteAdapter;
import com.ralvaro.dmvc.favorite.FavoriteFragment;
import com.ralvaro.dmvc.gesture.CameraTouchListener;
import com.ralvaro.dmvc.gesture.RecorderFragment;
import com.ralvaro.dmvc.mjpeg.MjpegView;
import com.ralvaro.dmvc.playback.CameraToggleTask;
import com.ralvaro.dmvc.playback.MjpegStreamTask;
import com.ralvaro.dmvc.playback.PlaybackTask;
import com.ralvaro.dmvc.playback.PtzTask;
import com.ralvaro.dmvc.playback.QualityChangeTask;
import com.ralvaro.dmvc.recorder.RecorderListFragment;
import com.ralvaro.dmvc.sidebar.SidebarAdapter;
import com.ralvaro.dmvc.snapshot.SnapshotFragment;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.usage.NetworkDataPrefs;
import com.ralvaro.dmvc.video.VideoListAdapter;
import com.ralvaro.dmvc.video.VideoListFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate before any listener can fire; the anonymous listeners and tasks use
     * it as their Context and owner.
     */
    private MainActivity activity;
    /**
     * Static, so it is shared by every instance; anything posted to it runs on the UI thread's
     * looper.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String tag = "MainActivity";
    private MjpegView cameraView;
    private RadioGroup qualityGroup;
    private RelativeLayout qualityLayout;
    private ImageButton qualityButton, trackButton, ioButton,
            ptzButton, recordButton, captureButton, prevButton, nextButton;
    private LinearLayout presetButtonLayout, videoLayout, playbackButtonLayout;
    private RecorderFragment liveFragment;
    private VideoListFragment playbackFragment;
    private FavoriteFragment favoriteFragment;
    private RecorderListFragment settingsFragment;
    private SnapshotFragment snapshotFragment;
    private HorizontalScrollView playbackLayout, presetLayout, ioLayout;
    private RelativeLayout functionLayout;
    private RelativeLayout.LayoutParams functionLayoutParams;
    private ImageView noStreamImageView;
    private ProgressBar progressBar;
    private TextView recorderNameTextView;
    private TextView displayTimeTextView;
    private TextView speedTextView;
    private RelativeLayout ioButtonLayout;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private android.support.v7.widget.Toolbar toolbar;
    private SidebarAdapter drawerAdapter;
    private FrameLayout contentFrame;
    private MenuItem networkStatisticItem;
    private TextView playingEmptyTextView;

    /**
     * The pair that PlaybackTask, PtzTask, QualityChangeTask, CameraToggleTask and stopPtz act on.
     * Inside this class they change only through setRecorder and setCamera; openStream takes its
     * own pair as parameters and does not store them here.
     */
    private ServerConfig recorder = null;
    private Camera camera = null;
    private CameraClient cameraApi;
    /**
     * Set once a stream or saved video has been requested. While it is false, drawer case 0 shows
     * playingEmptyTextView instead of a blank area.
     */
    private boolean liveStarted = false;

    /**
     * Raised by touchListener after a 200 ms hold on a function button. The next click through
     * FunctionButtonListener clears it and does nothing else, so a drag does not also fire the
     * button.
     */
    private boolean moving = false;
    /**
     * Cleared by navigateStep for 3000 ms. During that span next and prev are ignored and
     * toggleControls will not show the controls.
     */
    private boolean canNavigate = true;
    /**
     * The only runnable posted to this handler is the auto-hide from scheduleHideControls. Every
     * removeCallbacksAndMessages(null) on it therefore cancels that timer; navigateStep posts to
     * fresh handlers so its runnables are not cleared.
     */
    private Handler handler = new Handler();
    /**
     * Integer.MIN_VALUE means no drawer row has been picked yet. onDrawerClosed tests for it
     * before using the value as an index into the adapter's labels.
     */
    private int selectedDrawerItem = Integer.MIN_VALUE;
    /**
     * Filled in a fixed order by initFragments; showFragment walks this list to show one fragment
     * and hide the rest.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private NetworkDataPrefs dataUsageStore;
    /**
     * Holds a deadline in epoch milliseconds, not the time of the last action. markActionTime
     * stores now plus 1000, and isActionBlocked compares the current time against it.
     */
    private long lastActionTime;
    /**
     * Replaced on every openStream call that passes the network check. navigateStep calls
     * nextCamera or previousCamera on it, so a stream must have been opened first.
     */
    private CameraTouchListener cameraTouchListener;

    /**
     * Shared drag handler for every function ImageButton. Holding for 200 ms sets moving, and each
     * move offsets functionLayout's margins by the finger's raw displacement since touch down. It
     * always returns false, so the button's click still fires, and that click is where moving is
     * consumed.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        private int startLeftMargin;
        private int startTopMargin;
        private float startRawX;
        private float startRawY;
        final Handler touchHandler = new Handler();
        Runnable movingRunnable = new Runnable() {
            @Override
            public void run() {
                moving = true;
                Log.i(tag, "in moving mode");
            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = MotionEventCompat.getActionMasked(event);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Margins and raw coordinates are captured at touch down, so each move is
                    // measured from the start instead of adding up deltas. For example, a start
                    // leftMargin of 40 and a drag 25 px to the right gives leftMargin 65.
                    startLeftMargin = functionLayoutParams.leftMargin;
                    startTopMargin = functionLayoutParams.topMargin;

                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    Log.i(tag, "touch down");
                    // If the finger lifts within 200 ms, ACTION_UP removes this runnable and
                    // moving stays false, so the tap acts as a plain click.
                    touchHandler.postDelayed(movingRunnable, 200);

                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.i(tag, "moving...");
                    int deltaX = (int) (event.getRawX() - startRawX);
                    int deltaY = (int) (event.getRawY() - startRawY);

                    // functionLayoutParams is the same object that onCreate took from
                    // functionLayout.getLayoutParams(), so these writes change that view's params
                    // object in place.
                    functionLayoutParams.leftMargin = startLeftMargin + deltaX;
                    functionLayoutParams.topMargin = startTopMargin + deltaY;

                    break;
                case MotionEvent.ACTION_UP:
                    // Removing the pending runnable does not reset moving; FunctionButtonListener
                    // clears it on the click that follows the drag.
                    touchHandler.removeCallbacks(movingRunnable);
                    break;
            }

            return false;
        }
    };

    /**
     * Click handler for each ImageButton in the track playback bar. It makes the tapped button the
     * only selected one, then queues a PlaybackTask with the button's view id. The step buttons
     * and the pick-time button never keep the selected state.
     */
    private View.OnClickListener playbackButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof ImageButton) {
                for (int i = 0; i < playbackButtonLayout.getChildCount(); i++) {
                    View childView = playbackButtonLayout.getChildAt(i);
                    // Step buttons are left out of the deselect pass, so their state is not
                    // touched by taps on other buttons.
                    if (childView.getId() != view.getId()
                            && childView.getId() != R.id.step_forward_btn
                            && childView.getId() != R.id.step_backward_btn) {
                        childView.setSelected(false);
                    }
                }
                if (view.getId() != R.id.step_forward_btn
                        && view.getId() != R.id.step_backward_btn
                        && view.getId() != R.id.pick_track_time_btn) {
                    view.setSelected(true);
                }
                // The highlight is changed before the throttle test. A tap within one second of
                // the last accepted action still moves the selection, but no task is queued for
                // it.
                if (isActionBlocked()) {
                    return;
                }
                markActionTime();
                // SERIAL_EXECUTOR puts this task behind any earlier PTZ, quality, IO or stream
                // task, so the tasks run in tap order.
                new PlaybackTask(activity, camera, recorder)
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, view.getId());
            }
        }
    };

    /**
     * Creates the five content fragments once and fixes their order in fragments. They are not
     * added to the FragmentManager here; selectDrawerItem adds each one the first time it is
     * picked. setupDataCallbacks must run afterwards because it registers listeners on these
     * instances.
     */
    private void initFragments() {
        liveFragment = new RecorderFragment();
        playbackFragment = new VideoListFragment();
        favoriteFragment = new FavoriteFragment();
        settingsFragment = new RecorderListFragment();
        snapshotFragment = new SnapshotFragment();

        fragments.add(liveFragment);
        fragments.add(playbackFragment);
        fragments.add(favoriteFragment);
        fragments.add(settingsFragment);
        fragments.add(snapshotFragment);

        setupDataCallbacks();
    }

    /**
     * Fades recordButton from opaque to clear over 500 ms and back again, repeating without end,
     * until toggleRecord calls clearAnimation.
     */
    private void startBlinking() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        recordButton.startAnimation(anim);
    }

    /**
     * Uses toolbar, so onCreate calls this only after the toolbar has been found and set as the
     * action bar.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer_lv);
        drawerAdapter = new SidebarAdapter(this);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // A transparent scrim leaves the stream area undimmed while the drawer is open.
        drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.app_name, R.string.app_name){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // invalidateOptionsMenu makes onCreateOptionsMenu run again, which re-checks the
                // data-usage icon.
                invalidateOptionsMenu();
                setTitle(R.string.app_name);
            }

            @Override
            public void onDrawerSlide(final View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Moving the drawer to the top of the child order on every slide frame keeps it
                // drawn over the other children of drawerLayout.
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                // Before any pick there is no label index, so the title stays as it is.
                if (selectedDrawerItem != Integer.MIN_VALUE) {
                    setTitle(drawerAdapter.getLabels()[selectedDrawerItem]);
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setFocusableInTouchMode(false);

        // The drawer is opened at startup, so the first screen shows the menu over the empty
        // stream area.
        drawerLayout.openDrawer(Gravity.START);
    }


    /**
     * Wires the saved-video bar. Each tap makes that button the only selected one and maps it to
     * cameraView calls. setVideoStep receives -2, -1, 0, 1 or 2 for fast backward, backward, stop,
     * forward and fast forward. setVideoFrame receives 0 to 3 for begin, end, step forward and
     * step backward, and each of those is followed by step 0.
     */
    private void setupVideoButtons() {
        for (int i = 0; i < videoLayout.getChildCount(); i++) {
            videoLayout.getChildAt(i).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setSelected(true);
                            // This loop's i shadows the outer loop's i. It reads videoLayout again
                            // on every tap, so it sees the current children.
                            for (int i = 0; i < videoLayout.getChildCount(); i++) {
                                if (videoLayout.getChildAt(i).getId() != view.getId()) {
                                    videoLayout.getChildAt(i).setSelected(false);
                                }
                            }

                            switch (view.getId()) {
                                case R.id.stop_btn:
                                    cameraView.setVideoStep(0);
                                    break;
                                case R.id.fast_backward_btn:
                                    cameraView.setVideoStep(-2);
                                    break;
                                case R.id.backward_btn:
                                    cameraView.setVideoStep(-1);
                                    break;
                                case R.id.forward_btn:
                                    cameraView.setVideoStep(1);
                                    break;
                                case R.id.fast_forward_btn:
                                    cameraView.setVideoStep(2);
                                    break;
                                case R.id.begin_of_track_btn:
                                    cameraView.setVideoFrame(0);
                                    cameraView.setVideoStep(0);
                                    break;
                                case R.id.end_of_track_btn:
                                    cameraView.setVideoFrame(1);
                                    cameraView.setVideoStep(0);
                                    break;
                                // A single step does not stay selected; Stop is shown as selected
                                // instead, matching the step of 0 set just above.
                                case R.id.step_forward_btn:
                                    view.setSelected(false);
                                    cameraView.setVideoFrame(2);
                                    cameraView.setVideoStep(0);
                                    videoLayout.findViewById(R.id.stop_btn).setSelected(true);
                                    break;
                                case R.id.step_backward_btn:
                                    view.setSelected(false);
                                    cameraView.setVideoFrame(3);
                                    cameraView.setVideoStep(0);
                                    videoLayout.findViewById(R.id.stop_btn).setSelected(true);
                                    break;
                            }
                        }
                    }
            );
        }
    }

    /**
     * IO buttons get 0-based numbers from their child index, so the first child sends 0 to
     * CameraToggleTask.
     */
    private void setupIoButtons() {
        for (int i = 0; i < ioButtonLayout.getChildCount(); i++) {
            ioButtonLayout.getChildAt(i).setOnClickListener(
                    new PresetNumberListener(i)
            );
        }
    }

    /**
     * Preset numbers are 1-based and taken from the child index, so children that are not Buttons
     * still use up a number. For example, children Button, TextView, Button give presets 1 and 3.
     */
    private void setupPresetButtons() {
        for (int i = 0; i < presetButtonLayout.getChildCount(); i++) {
            View childView = presetButtonLayout.getChildAt(i);
            if (childView instanceof Button) {
                childView.setOnClickListener(new PresetButtonListener(i + 1));
            }
        }
    }

    /**
     * Each ImageButton in functionLayout gets its own FunctionButtonListener and the shared drag
     * listener; children of any other type get neither.
     */
    private void setupFunctionButtons() {
        for (int i = 0; i < functionLayout.getChildCount(); i++) {
            View childView = functionLayout.getChildAt(i);
            if (childView instanceof ImageButton) {
                childView.setOnClickListener(new FunctionButtonListener());
                childView.setOnTouchListener(touchListener);
            }
        }
    }

    /**
     * Shows every ImageButton in functionLayout. updateButtonsForCamera calls this first and then
     * hides the buttons the camera lacks.
     */
    private void showFunctionButtons() {
        for (int i = 0; i < functionLayout.getChildCount(); i++) {
            View childView = functionLayout.getChildAt(i);
            if (childView instanceof ImageButton) {
                childView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Connects the fragments' selection events to playback. Each of the three paths marks the
     * adapter as playing, selects drawer row 0 and closes the drawer before starting the stream or
     * video.
     */
    private void setupDataCallbacks() {
        liveFragment.setListener(new RecorderFragment.CameraSelectListener() {
            @Override
            public void onCameraSelected(ServerConfig recorder, Camera camera) {
                // Fetching is re-enabled here because the drawer's non-playing branch calls
                // disableFetch when a stream is left.
                cameraView.enableFetch();
                drawerAdapter.setPlaying(true);
                setDrawerSelection(0);

                drawerLayout.closeDrawers();
                presetLayout.setVisibility(View.GONE);
                // openStream may return early because of the throttle or a missing network;
                // liveStarted is set either way.
                openStream(recorder, camera, "live", null);
                liveStarted = true;
            }
        });

        playbackFragment.setListener(new VideoListAdapter.EditListener() {
            @Override
            public void onPlayRequested(int videoId) {
                drawerAdapter.setPlaying(true);
                // A saved video hides the live-only controls: function buttons, presets, capture,
                // record and the no-stream image.
                functionLayout.setVisibility(View.INVISIBLE);
                setDrawerSelection(0);
                drawerLayout.closeDrawers();
                presetLayout.setVisibility(View.GONE);
                captureButton.setVisibility(View.GONE);
                recordButton.setVisibility(View.GONE);
                noStreamImageView.setVisibility(View.GONE);

                playVideo(videoId);
                liveStarted = true;
            }
        });

        favoriteFragment.setListener(new FavoriteAdapter.FavoriteListener() {
            @Override
            public void onFavoriteClicked(Marker favMarker) {
                // The favorites list is hidden before the lookups; openStream later hides every
                // fragment through showFragment(null).
                getFragmentManager().beginTransaction()
                        .hide(favoriteFragment)
                        .commit();

                DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
                drawerAdapter.setPlaying(true);
                ContentValues queryValues = new ContentValues();
                // One ContentValues object serves both lookups. The recorder query filters on
                // recorder_id alone, while the camera query filters on recorder_id and camera_id,
                // because camera_id is added only after the first query.
                queryValues.put("recorder_id", favMarker.getRecorderId());

                ServerConfig recorderServerConfig = (ServerConfig) dbHelper
                        .findFirstMatching(queryValues, DatabaseHelper.RECORDER_INDEX);
                queryValues.put("camera_id", favMarker.getCameraId());
                Camera camera = (Camera) dbHelper.
                        findFirstMatching(queryValues, DatabaseHelper.CAMERA_INDEX);
                // The database is closed once both rows are read and before the stream is opened;
                // later code uses only the returned objects.
                dbHelper.closeDatabase();
                cameraView.enableFetch();
                // setPlaying(true) is called a second time here; the repeat has no effect beyond
                // the first call above.
                drawerAdapter.setPlaying(true);
                setDrawerSelection(0);
                drawerLayout.closeDrawers();
                presetLayout.setVisibility(View.GONE);
                openStream(recorderServerConfig, camera, "live", null);
                liveStarted = true;
            }
        });
    }

    /**
     * Clears IO and preset activation so that showControls will not bring those panels back, and
     * resets function and playback button states. PTZ is switched off on the view only; the
     * release command that stopPtz sends is not sent here.
     */
    private void resetPlaybackState() {
        ioLayout.setActivated(false);
        presetLayout.setActivated(false);
        updateFunctionButtonStates();
        resetPlaybackButtons();
        cameraView.setPtzControl(false);
    }

    /**
     * Any change of the checked radio button reaches this listener, including setChecked from
     * openStream. openStream has just called markActionTime at that point, so the throttle test
     * returns early and no QualityChangeTask is queued for it.
     */
    private void setupQualityListener() {
        qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (isActionBlocked()) {
                    return;
                }
                markActionTime();
                // A choice that is accepted closes the quality panel and returns the quality
                // button to its unselected circle look.
                qualityLayout.setVisibility(View.INVISIBLE);

                qualityButton.setSelected(false);
                qualityButton.setBackgroundResource(R.drawable.circle_background);

                QualityChangeTask qualityTask = new QualityChangeTask(activity, camera, recorder);
                qualityTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, checkedId);
            }
        });
    }

    /**
     * recordButton's selected flag serves as the recording state. Starting sets the flag and
     * begins blinking; stopping clears the animation and the flag and restores the circle
     * background. The shared handler is cleared first, so toggling recording also cancels the
     * pending auto-hide.
     */
    private void toggleRecord() {
        handler.removeCallbacksAndMessages(null);
        if (recordButton.isSelected()) {
            cameraView.stopRecording();
            recordButton.clearAnimation();
            recordButton.setSelected(false);
            recordButton.setBackgroundResource(R.drawable.circle_background);
        } else {

            cameraView.startRecording();
            recordButton.setSelected(true);
            recordButton.setBackgroundColor(Color.TRANSPARENT);
            startBlinking();
        }
    }
    /**
     * The dialog cannot be cancelled, and both buttons end the activity. The positive button first
     * opens this app's system details screen, where the storage permission can be granted.
     */
    private void showPermissionDialog() {
        createDialog(getString(R.string.permission_disabled),
                getString(R.string.allow_permission),
                getString(R.string.go_to_setting_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        // The settings action string and the package Uri built from
                        // getPackageName() open the details screen for this app, not for another
                        // package.
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }
                }, getString(R.string.no_exit_app), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }, false);
    }
    /**
     * Builds and shows the dialog, then returns it; the one caller in this class ignores the
     * returned dialog.
     */
    private android.app.AlertDialog createDialog(
            String title, String message,
            String posBtnText, DialogInterface.OnClickListener posBtnOnClickListener,
            String negBtnText, DialogInterface.OnClickListener negBtnOnClickListener,
            boolean cancelable) {

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setCancelable(cancelable);

        builder.setMessage(message);

        builder.setPositiveButton(posBtnText, posBtnOnClickListener);
        builder.setNegativeButton(negBtnText, negBtnOnClickListener);

        android.app.AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }


    /**
     * Fragments are matched by class name, so the target matches only its own entry in fragments.
     * The target is shown and the other added fragments are hidden, each in its own commit. With
     * null, every fragment in the list gets a hide commit, whether or not it was added.
     */
    private void showFragment(Fragment targetFragment) {
        for (Fragment fragment : fragments) {
            if (targetFragment != null) {
                if (fragment.getClass().getName().equals(targetFragment.getClass().getName())
                        ) {

                    getFragmentManager()
                            .beginTransaction()
                            .show(targetFragment)
                            .commit();
                } else if (fragment.isAdded()) {
                    getFragmentManager()
                            .beginTransaction()
                            .hide(fragment)
                            .commit();
                }
            } else {
                getFragmentManager()
                        .beginTransaction()
                        .hide(fragment)
                        .commit();
            }
        }
    }

    /**
     * A view that is not VISIBLE gets the new visibility at once. A visible one fades from full to
     * zero alpha over 200 ms and takes the new visibility when the fade ends, so the caller sees
     * the change only after that delay.
     */
    private void setVisibilityAnimated(final View v, final int i) {
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(i);
        } else {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(200);
            anim.setInterpolator(new LinearInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(i);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            v.startAnimation(anim);
        }
    }

    /**
     * Only ImageButton children get the listener; other children of the layout keep whatever
     * listener they had.
     */
    private static void setClickListenerOnButtons(
            ViewGroup buttonLayout,
            View.OnClickListener clickListener) {
        for (int i = 0; i < buttonLayout.getChildCount(); i++) {
            View childView = buttonLayout.getChildAt(i);
            if (childView instanceof ImageButton) {
                childView.setOnClickListener(clickListener);
            }
        }
    }

    private void showButton(ImageButton button) {
        button.setVisibility(View.VISIBLE);
    }

    /**
     * With disabled true the button fades out through setVisibilityAnimated; otherwise it becomes
     * INVISIBLE at once, as updateButtonsForCamera uses it.
     */
    private void hideButton(ImageButton button, boolean disabled) {
        if (disabled) {
            setVisibilityAnimated(button, View.INVISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queues a PtzTask with the preset's 1-based number and the pressed Button, subject to the
     * one-second throttle.
     */
    class PresetButtonListener implements View.OnClickListener {
        private int presetNumber;

        public PresetButtonListener(int presetNumber) {
            this.presetNumber = presetNumber;
        }

        @Override
        public void onClick(View view) {
            if (isActionBlocked()) {
                return;
            }
            markActionTime();
            Button button = (Button) view;
            PtzTask ptzTask = new PtzTask(
                    activity, recorder, camera, button);
            ptzTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, presetNumber);
        }
    }

    /**
     * Used for the IO buttons: the 0-based index given at setup goes to CameraToggleTask on the
     * serial executor, subject to the one-second throttle.
     */
    class PresetNumberListener implements View.OnClickListener {
        private int ioNumber;

        public PresetNumberListener(int ioNumber) {
            this.ioNumber = ioNumber;
        }

        @Override
        public void onClick(View view) {
            if (isActionBlocked()) {
                return;
            }
            markActionTime();
            new CameraToggleTask(activity, recorder, camera)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ioNumber);
        }
    }

    /**
     * Handles taps on the function buttons. Buttons not in the exempt list flip their activated
     * flag first, even when the tap is then swallowed by a drag or by the throttle. A tap that
     * follows a drag only clears moving.
     */
    public class FunctionButtonListener implements View.OnClickListener {

        /**
         * These buttons never have their activated flag flipped here; the track button's flag is
         * set instead in the PlaybackTask result below.
         */
        List<Integer> exemptButtonIds = Arrays.asList(R.id.next_btn, R.id.prev_btn, R.id.quality_btn, R.id.track_btn);

        @Override
        public void onClick(final View view) {
            if (!exemptButtonIds.contains(view.getId())) {
                view.setActivated(!view.isActivated());
                view.setBackgroundResource(R.drawable.function_btn_pressed_drawable);
            }
            // Example: hold the PTZ button for 300 ms and drag. moving becomes true, and on
            // release this click clears moving and returns without opening PTZ.
            if (moving) {
                moving = false;
                return;
            }

            // This handler checks the throttle but does not call markActionTime itself; only the
            // track branch marks the time.
            if (isActionBlocked()) {
                return;
            }

            // Any accepted function tap cancels the pending auto-hide.
            handler.removeCallbacksAndMessages(null);

            switch (view.getId()) {
                case R.id.quality_btn:
                    // The quality panel opens only once a camera is set; a visible panel fades out
                    // on a second tap.
                    if (camera != null) {
                        qualityLayout.setActivated(true);
                        if (qualityLayout.getVisibility() == View.VISIBLE) {
                            setVisibilityAnimated(qualityLayout, View.INVISIBLE);
                        } else {
                            qualityLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case R.id.io_btn:
                    // IO and track share space on screen: opening IO hides the track button, and
                    // closing IO shows it again.
                    ioLayout.setActivated(!ioLayout.isActivated());
                    if (ioLayout.getVisibility() == View.VISIBLE) {
                        setVisibilityAnimated(ioLayout, View.GONE);
                        showButton(trackButton);
                    } else {
                        ioLayout.setVisibility(View.VISIBLE);
                        hideButton(trackButton, true);
                        RelativeLayout.LayoutParams lp =
                                (RelativeLayout.LayoutParams) ioLayout.getLayoutParams();

                        if (presetLayout.getVisibility() == View.VISIBLE) {
                            // addRule with 0 removes that rule, so only one of ABOVE the preset
                            // bar or ALIGN_PARENT_BOTTOM is in effect. When presets are visible
                            // the IO bar sits above them; otherwise it is pinned to the bottom.
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                            lp.addRule(RelativeLayout.ABOVE, presetLayout.getId());
                        } else {
                            lp.addRule(RelativeLayout.ABOVE, 0);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                        ioLayout.setLayoutParams(lp);
                    }
                    break;
                case R.id.ptz_btn:
                    // The view's PTZ flag decides the direction. When PTZ is off, the preset bar
                    // opens and IO is moved above it; when PTZ is on, stopPtz closes it and IO
                    // drops back to the bottom.
                    if (!cameraView.getPtzControl()) {
                        presetLayout.setVisibility(View.VISIBLE);
                        cameraView.setPtzControl(true);
                        presetLayout.setActivated(true);
                        if (ioLayout.getVisibility() == View.VISIBLE) {
                            RelativeLayout.LayoutParams lp =
                                    (RelativeLayout.LayoutParams) ioLayout.getLayoutParams();

                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                            lp.addRule(RelativeLayout.ABOVE, presetLayout.getId());
                            ioLayout.setLayoutParams(lp);
                        }
                        hideButton(trackButton, true);
                    } else {
                        stopPtz();
                        presetLayout.setActivated(false);
                        if (ioLayout.getVisibility() == View.VISIBLE) {
                            RelativeLayout.LayoutParams lp =
                                    (RelativeLayout.LayoutParams) ioLayout.getLayoutParams();

                            lp.addRule(RelativeLayout.ABOVE, 0);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            ioLayout.setLayoutParams(lp);
                        }
                        showButton(trackButton);
                    }
                    break;
                case R.id.next_btn:
                    // While a camera switch is in progress (3000 ms from navigateStep), next and
                    // prev taps are ignored.
                    if (canNavigate) {
                        navigateStep(R.id.next_btn);
                    }
                    break;
                case R.id.prev_btn:
                    if (canNavigate) {
                        navigateStep(R.id.prev_btn);
                    }
                    break;
                case R.id.track_btn:
                    // Switching between live and track first closes PTZ and IO, and clears their
                    // activation so showControls will not reopen them.
                    setVisibilityAnimated(presetLayout, View.INVISIBLE);
                    setVisibilityAnimated(ioLayout, View.INVISIBLE);

                    presetLayout.setActivated(false);
                    ioLayout.setActivated(false);
                    cameraView.setPtzControl(false);

                    // A null stream mode means no stream has been opened, so there is nothing to
                    // switch.
                    if (cameraView.getStreamMode() == null) {
                        break;
                    } else if (isActionBlocked()) {
                        break;
                    }
                    markActionTime();

                    if (!NetworkUtils.isNetworkConnected(activity)) {
                        Toast.makeText(activity, getString(R.string.no_network), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // The anonymous subclass adds the mode switch to PlaybackTask's own result
                        // handling, which runs first through super.onPostExecute.
                        PlaybackTask playbackTask = new PlaybackTask(activity, camera, recorder) {
                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                Log.w(tag, "Play track respose: " + result);
                                // 200 and 404 both count as success. Any other code turns the
                                // track button off and hides the playback bar. On success a live
                                // stream switches to track and any other mode returns to live. For
                                // example, live with 200 becomes track, showing "0x" speed with
                                // Stop selected.
                                if (result != 200 && result != 404) {
                                    view.setActivated(false);
                                    view.setBackgroundResource(R.drawable.function_btn_pressed_drawable);
                                    playbackLayout.setVisibility(View.GONE);
                                    playbackLayout.setActivated(false);
                                } else {
                                    if (cameraView.getStreamMode().equals("live")) {
                                        playbackLayout.setVisibility(View.VISIBLE);
                                        cameraView.setStreamMode("track");
                                        speedTextView.setText("0x");
                                        playbackLayout.setActivated(true);
                                        view.setActivated(true);
                                        resetPlaybackButtons();

                                        // Without MJPEG support, fetching is re-enabled after
                                        // entering track mode.
                                        if (!cameraView.isMjpegSupport()) {
                                            cameraView.enableFetch();
                                        }
                                    } else {
                                        cameraView.setStreamMode("live");
                                        playbackLayout.setVisibility(View.GONE);
                                        playbackLayout.setActivated(false);
                                        view.setActivated(false);
                                        // Back in live mode, updateFunctionButtonStates turns the
                                        // track button's flag off again, because the mode is no
                                        // longer track.
                                        updateFunctionButtonStates();
                                    }
                                    view.setBackgroundResource(R.drawable.function_btn_pressed_drawable);
                                }
                                // Track mode hides PTZ and IO. Back in live mode they reappear
                                // only for a camera whose ptz or io flag is 1, which matches
                                // updateButtonsForCamera.
                                if (cameraView.getStreamMode().equals("track")) {
                                    hideButton(ptzButton, true);
                                    hideButton(ioButton, true);
                                } else {
                                    if (camera.getPtz() == 1) {
                                        showButton(ptzButton);
                                    }
                                    if (camera.getIo() == 1) {
                                        showButton(ioButton);
                                    }
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                if (cameraView.getStreamMode().equals("live")) {
                                }
                            }
                        };
                        playbackTask
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, R.id.track_btn);
                    }

                    break;
            }
        }
    }

    /**
     * Turns IO, quality and PTZ off and restores their backgrounds. The track button is on only
     * while the view's mode is "track"; a null mode counts as not track.
     */
    public void updateFunctionButtonStates() {
        ioButton.setActivated(false);
        ioButton.setBackgroundResource(R.drawable.function_btn_pressed_drawable);
        qualityButton.setActivated(false);
        qualityButton.setBackgroundResource(R.drawable.function_btn_pressed_drawable);
        ptzButton.setActivated(false);
        ptzButton.setBackgroundResource(R.drawable.function_btn_pressed_drawable);
        String streamMode = cameraView.getStreamMode();
        trackButton.setActivated(streamMode != null && streamMode.equals("track"));
        trackButton.setBackgroundResource(R.drawable.function_btn_pressed_drawable);
    }

    /**
     * Puts the track playback bar back to its start: only Stop is selected. Step buttons and
     * children that are not ImageButtons are skipped.
     */
    public void resetPlaybackButtons() {
        for (int i = 0; i < playbackButtonLayout.getChildCount(); i++) {
            View childView = playbackButtonLayout.getChildAt(i);
            if (childView.getId() != R.id.step_backward_btn
                    && childView.getId() != R.id.step_forward_btn) {

                if (childView instanceof ImageButton) {
                    childView.setSelected(false);
                    if (childView.getId() == R.id.stop_btn) {
                        childView.setSelected(true);
                    }
                    childView.setBackgroundResource(R.drawable.button_pressed_drawable);
                }
            }
        }
    }

    /**
     * Puts the saved-video bar back to its start, with Forward selected. Unlike
     * resetPlaybackButtons, this has no ImageButton check, so every child except the step buttons
     * is reset.
     */
    public void resetVideoButtons() {
        for (int i = 0; i < videoLayout.getChildCount(); i++) {
            View childView = videoLayout.getChildAt(i);
            if (childView.getId() != R.id.step_backward_btn
                    && childView.getId() != R.id.step_forward_btn) {
                if (childView.getId() != R.id.forward_btn) {
                    childView.setSelected(false);
                } else {
                    childView.setSelected(true);
                }
                childView.setBackgroundResource(R.drawable.button_pressed_drawable);
            }
        }
    }

    /**
     * Fades out every control panel that is visible but keeps their activated flags, so
     * showControls can restore the ones that were open. It also cancels the auto-hide timer, since
     * the controls are already hidden.
     */
    public void hideControls() {
        setVisibilityAnimated(functionLayout, View.GONE);
        setVisibilityAnimated(captureButton, View.GONE);
        setVisibilityAnimated(recordButton, View.GONE);

        setVisibilityAnimated(qualityLayout, View.INVISIBLE);
        setVisibilityAnimated(playbackLayout, View.INVISIBLE);
        setVisibilityAnimated(ioLayout, View.INVISIBLE);
        setVisibilityAnimated(presetLayout, View.INVISIBLE);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * cameraView must have a stream mode here, because getStreamMode() is dereferenced. Panels
     * come back only if they are still activated, and IO and presets only in live mode; in track
     * mode the IO and PTZ buttons stay hidden.
     */
    public void showControls() {
        functionLayout.setVisibility(View.VISIBLE);
        if (cameraView.getStreamMode().equals("track")) {
            ioButton.setVisibility(View.INVISIBLE);
            ptzButton.setVisibility(View.INVISIBLE);
        }

        if (playbackLayout.isActivated()) {
            playbackLayout.setVisibility(View.VISIBLE);
        }

        if (ioLayout.isActivated() && cameraView.getStreamMode().equals("live")) {
            ioLayout.setVisibility(View.VISIBLE);
        }
        if (presetLayout.isActivated() && cameraView.getStreamMode().equals("live")) {
            presetLayout.setVisibility(View.VISIBLE);
        }
        captureButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        recorderNameTextView.setVisibility(View.VISIBLE);
        displayTimeTextView.setVisibility(View.VISIBLE);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Any earlier timer is removed first, so only the latest call counts. The controls hide 20000
     * ms after the last schedule, unless a tap clears the handler before then.
     */
    public void scheduleHideControls() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 20000);
    }

    /**
     * Hiding also fades the recorder name and the time. Showing is refused while canNavigate is
     * false, and it starts a fresh 20-second auto-hide.
     */
    public void toggleControls() {
        if (functionLayout.getVisibility() == View.VISIBLE) {
            hideControls();
            setVisibilityAnimated(recorderNameTextView, View.GONE);
            setVisibilityAnimated(displayTimeTextView, View.GONE);
        } else if (canNavigate){
            showControls();
            scheduleHideControls();
        }
    }

    /**
     * Locks navigation for 3000 ms, resets the panels and fades the controls. The camera switch
     * runs after 300 ms, which is longer than the 200 ms fade, so the fade finishes before the
     * change. Both runnables go to new handlers, so clearing the shared handler cannot cancel
     * them.
     */
    private void navigateStep(final int step) {
        canNavigate = false;
        resetPlaybackState();
        hideControls();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (step) {
                    case R.id.next_btn:
                        cameraTouchListener.nextCamera();
                        break;
                    case R.id.prev_btn:
                        cameraTouchListener.previousCamera();
                        break;
                }
            }
        }, 300);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canNavigate = true;
            }
        }, 3000);
    }

    /**
     * The preset bar fades and the view leaves PTZ mode at once. The release is queued on the
     * serial executor behind any pending command. The task reads the activity's camera, recorder
     * and cameraApi fields when it runs, so they must be non-null then.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void stopPtz() {
        setVisibilityAnimated(presetLayout, View.INVISIBLE);
        cameraView.setPtzControl(false);
        AsyncTask<Void, Void, Void> webTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void ... voids) {
                // The release command is sent only for a camera whose ptz flag is non-zero.
                // PtzTask.connected is reset in every case, so the next preset press starts a new
                // PTZ session.
                if (camera.getPtz() != 0) {
                    cameraApi.sendPtzCommand(recorder, camera, "release");
                }
                PtzTask.connected = false;
                return null;
            }
        };
        webTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    // Ignores user actions for one second after the last accepted one.
    public boolean isActionBlocked() {
        // Example: markActionTime at 5000 ms sets the deadline to 6000. A check at 5500 is
        // blocked, and a check at 6000 passes because the comparison is strict. The initial value
        // of 0 never blocks.
        long currentTime = new Date().getTime();
        return (currentTime < lastActionTime);
    }



    /**
     * Every accepted action pushes the deadline to one second from now, so further actions within
     * that second are ignored.
     */
    public void markActionTime() {
        lastActionTime = new Date().getTime() + 1000L;
    }

    /**
     * Bridges StorageHelper's outcome to this activity. The request code passed in travels through
     * unchanged, so onRequestPermissionsResult can tell snapshot (2020), record (2021) and the
     * startup request (2019) apart.
     */
    private StorageHelper.PermissionCallback permissionCallback = new StorageHelper.PermissionCallback() {
        @Override
        public void onFirstRequest(int requestCode) {
            // The system asks the user; the answer comes to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }

        @Override
        public void onPermissionGranted(int requestCode) {
            // An already granted permission is fed through onRequestPermissionsResult with a
            // synthetic grant, so the same switch handles both direct and system-answered grants.
            onRequestPermissionsResult(requestCode, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }

        @Override
        public void onPermissionDenied(int requestCode) {
            // A denial leads to a dialog whose two buttons both end the activity.
            showPermissionDialog();
        }
    };

    public VideoListFragment getPlaybackFragment() {
        return playbackFragment;
    }

    public FavoriteFragment getFavoriteFragment() {
        return favoriteFragment;
    }

    public MenuItem getNetworkStatisticItem() {
        return networkStatisticItem;
    }

    public MjpegView getCameraView() {
        return cameraView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageView getNoStreamImageView() {
        return noStreamImageView;
    }

    public TextView getSpeedTextView() {
        return speedTextView;
    }

    public HorizontalScrollView getPlaybackLayout() {
        return playbackLayout;
    }

    public LinearLayout getPresetButtonLayout() {
        return presetButtonLayout;
    }

    /**
     * Matches the resolution against the four string resources; any other value, including an
     * empty string, falls back to the full HD radio button.
     */
    public RadioButton getQualityRadioButton(String resolution) {
        final RadioButton buttonView;
        if (resolution.equals(getString(R.string.qcif))) {
            buttonView = qualityGroup.findViewById(R.id.lc_quality_qcif);
        } else if (resolution.equals(getString(R.string.cif))) {
            buttonView = qualityGroup.findViewById(R.id.lc_quality_cif);
        } else if (resolution.equals(getString(R.string._4cif))) {
            buttonView = qualityGroup.findViewById(R.id.lc_quality_4cif);
        } else {
            buttonView = qualityGroup.findViewById(R.id.lc_quality_full_hd);
        }
        return buttonView;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * streamMode must not be null, because it is compared with equals.
     */
    public void updateButtonsForCamera(Camera camera, String streamMode) {
        showFunctionButtons();
        // Every function button is shown first and then hidden without animation where the camera
        // lacks the feature. PTZ needs the ptz flag 1 and is never offered in track mode. Track
        // needs the track flag 1, and IO needs the io flag 1.
        if (camera.getPtz() != 1 || streamMode.equals("track")) {
            hideButton(ptzButton, false);
        }

        if (camera.getTrack() != 1) {
            hideButton(trackButton, false);
        }

        if (camera.getIo() != 1) {
            hideButton(ioButton, false);
        }
    }

    public void setRecorder(ServerConfig recorder) {
        this.recorder = recorder;
    }

    /**
     * Opens a live or track stream for the given pair. The throttle test comes first, so a blocked
     * call changes nothing. Otherwise the function panels and texts are reset and any PTZ on the
     * old pair is released. With no network it stops after the reset and shows a toast; with a
     * network it rebinds cameraView and the touch listener, picks the quality for the network
     * type, hides fragments and queues MjpegStreamTask.
     */
    public void openStream(final ServerConfig recorder, final Camera camera, String streamMode, String trackTime) {
        if (isActionBlocked()) {
            return;
        }
        markActionTime();
        cameraView.setStreamMode(streamMode);
        updateFunctionButtonStates();
        presetLayout.setActivated(false);
        playbackLayout.setActivated(false);
        ioLayout.setActivated(false);
        recorderNameTextView.setText("");
        displayTimeTextView.setText("");
        // stopPtz uses the activity's camera and recorder fields, not the parameters, so any
        // release goes to the stream being left.
        if (this.camera != null && this.recorder != null && cameraView.getPtzControl()) {
            stopPtz();
        }
        if (ioLayout.getVisibility() == View.VISIBLE) {
            ioLayout.setVisibility(View.GONE);
        }
        if (!NetworkUtils.isNetworkConnected(activity)) {
            Toast.makeText(activity, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }
        // The network type is read once and reused for cameraView, the quality choice and
        // MjpegStreamTask, so all three agree.
        int networkType = NetworkUtils.getActiveNetworkType(activity);
        cameraView.setCamera(camera);
        cameraView.setRecorder(recorder);
        cameraTouchListener = new CameraTouchListener(activity, recorder, camera);
        cameraView.setOnTouchListener(cameraTouchListener);
        cameraView.setNetworkType(networkType);
        // A Wi-Fi connection selects the camera's Wi-Fi resolution; any other type selects the
        // mobile one. The quality listener fires but returns at the throttle test, because
        // markActionTime ran above.
        getQualityRadioButton(networkType == ConnectivityManager.TYPE_WIFI
                ? camera.getWifiResolution() : camera.getMobileResolution()).setChecked(true);
        showFragment(null);
        new MjpegStreamTask(cameraView, recorder, camera, streamMode, networkType)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        // Called after the stream task is queued, so button visibility follows this camera's ptz,
        // track and io flags and the new mode.
        updateButtonsForCamera(camera, streamMode);
        playbackLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        // A track stream with a start time also sends setPos on the serial executor, so it runs
        // after MjpegStreamTask.
        if (streamMode.equals("track") && trackTime != null) {
            new AsyncTask<String, Void, Integer>() {
                @Override
                protected Integer doInBackground(String... params) {
                    // The view records the requested time before the command is sent.
                    String time = params[0];
                    cameraView.setTrackTime(time);
                    return cameraApi.sendCommand(recorder, camera, "setPos", 0, time,
                            cameraView.isMjpegSupport());
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // Example: a 200 reply at 10000 ms sets the time limit to 13000. Any other
                    // code clears the track time and resets the track. Either way the playback bar
                    // is shown afterwards.
                    if (result != 200) {
                        cameraView.setTrackTime(null);
                        cameraView.resetTrack();
                    } else {
                        cameraView.setTrackTimeLimit(new Date().getTime() + 3000L);
                    }
                    playbackLayout.setVisibility(View.VISIBLE);
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, trackTime);
        }
    }

    public TextView getRecorderNameTextView() {
        return recorderNameTextView;
    }

    public HorizontalScrollView getIoLayout() {
        return ioLayout;
    }

    /**
     * Row positions depend on the playing flag. While playing, a row's position is used as the
     * selectDrawerItem case directly; when not playing, position + 1 is used. Example: not
     * playing, tapping row 0 opens case 1, the live list.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (drawerAdapter.isPlaying()){
                selectDrawerItem(position);
                // Leaving playback stops the stream, turns fetching off and resets the panels. The
                // stored selection is position - 1. Example: while playing, tapping row 2 opens
                // favorites, and selectedDrawerItem becomes 1.
                if (position != 0) {
                    cameraView.stop();
                    drawerAdapter.setPlaying(false);
                    resetPlaybackState();
                    selectedDrawerItem = position - 1;
                    setDrawerSelection(position - 1);
                    cameraView.disableFetch();
                    return;
                }
            } else {
                selectDrawerItem(position + 1);
            }
            // The stored selection is the raw row position; onDrawerClosed uses it to look up the
            // title label.
            selectedDrawerItem = position;
            setDrawerSelection(position);
        }
    }

    /**
     * Cases 1 to 5 open live, favorites, playback, snapshots and settings. Each one is added on
     * first use and otherwise told to reload, except settings, which is never reloaded. Case 0
     * returns to the stream area and hides all fragments. Every path refreshes the menu and closes
     * the drawer.
     */
    private void selectDrawerItem(int position) {
        switch (position) {
            case 0:
                if (!liveStarted) {
                    playingEmptyTextView.setVisibility(View.VISIBLE);
                }
                contentFrame.setVisibility(View.GONE);
                showFragment(null);
                break;

            case 1:
                if (!liveFragment.isAdded()) {
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_fragment, liveFragment)
                            .commit();

                } else {
                    liveFragment.loadRecorders();
                }
                showFragment(liveFragment);
                contentFrame.setVisibility(View.VISIBLE);
                playingEmptyTextView.setVisibility(View.GONE);
                // Leaving the stream for a list also closes the quality panel, which would
                // otherwise stay over the fragment.
                qualityLayout.setVisibility(View.INVISIBLE);
                break;
            case 2:
                if (!favoriteFragment.isAdded()) {
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_fragment, favoriteFragment)
                            .commit();
                } else {
                    favoriteFragment.loadFavorites();
                }
                showFragment(favoriteFragment);
                playingEmptyTextView.setVisibility(View.GONE);
                qualityLayout.setVisibility(View.INVISIBLE);
                contentFrame.setVisibility(View.VISIBLE);
                break;
            case 3:
                if (!playbackFragment.isAdded()) {
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_fragment, playbackFragment)
                            .commit();

                } else {
                    playbackFragment.loadVideos();
                }
                showFragment(playbackFragment);
                playingEmptyTextView.setVisibility(View.GONE);
                qualityLayout.setVisibility(View.INVISIBLE);
                contentFrame.setVisibility(View.VISIBLE);
                break;
            case 4:
                if (!snapshotFragment.isAdded()) {
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_fragment, snapshotFragment)
                            .commit();
                } else {
                    snapshotFragment.loadSnapshots();
                }
                showFragment(snapshotFragment);
                playingEmptyTextView.setVisibility(View.GONE);
                contentFrame.setVisibility(View.VISIBLE);
                break;
            case 5:
                if (!settingsFragment.isAdded()) {
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_fragment, settingsFragment)
                            .commit();
                }
                showFragment(settingsFragment);
                playingEmptyTextView.setVisibility(View.GONE);
                contentFrame.setVisibility(View.VISIBLE);
                break;
        }
        invalidateOptionsMenu();
        drawerLayout.closeDrawer(drawerList);
    }

    /**
     * position also indexes the adapter's labels for the title, so it must be a valid row.
     */
    private void setDrawerSelection(int position) {
        drawerList.setItemChecked(position, true);
        drawerList.setSelection(position);
        setTitle(drawerAdapter.getLabels()[position]);
    }

    /**
     * Plays a saved video from the database. PTZ is stopped and IO is closed before the throttle
     * test, so those run even when the tap is blocked. Frames and the video row are both looked up
     * by video_id.
     */
    private void playVideo(int videoId) {
        presetLayout.setActivated(false);
        resetVideoButtons();
        if (recorder != null && camera != null && cameraView.getPtzControl()) {
            stopPtz();
        }
        if (ioLayout.getVisibility() == View.VISIBLE) {
            ioLayout.setVisibility(View.GONE);
        }
        if (isActionBlocked()) {
            return;
        }

        markActionTime();
        // Clearing the touch listener means swipes on the view do not switch cameras during
        // saved-video playback.
        cameraView.setOnTouchListener(null);
        cameraView.stopRecording();
        cameraView.resume();
        showFragment(null);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
        ContentValues queryValues = new ContentValues();
        queryValues.put("video_id", videoId);
        List frameList = dbHelper.queryEntities(queryValues, DatabaseHelper.FRAME_INDEX);
        // The video row must exist; get(0) on an empty result throws, so the null test below
        // covers only a null element.
        Video savedVideo = (Video)
                dbHelper.queryEntities(queryValues, DatabaseHelper.VIDEO_INDEX).get(0);
        dbHelper.closeDatabase();
        playbackLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.VISIBLE);
        cameraView.setFrameList(frameList);
        if (savedVideo != null) {
            recorderNameTextView.setText(savedVideo.getName().toString());
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            // With the drawer closed, Back asks for confirmation before ending the activity.
            new ConfirmDialog(this, getString(R.string.quit_message),
                    R.drawable.ic_exit_to_app_white) {
                @Override
                public void onConfirm() {
                    finish();
                }
            }.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cameraApi is created first because stopPtz and the track-time task in openStream use it.
        cameraApi = new CameraClient(this);
        dataUsageStore = new NetworkDataPrefs(this);
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DMVC";
        File rootFolder = new File(rootPath);
        // The observer is started only when the DMVC folder is newly created here; it logs delete
        // events on that folder.
        if (!rootFolder.exists() && rootFolder.mkdir()) {
            new FileObserver(rootPath) {
                @Override
                public void onEvent(int event, String path) {
                    // Masking with ALL_EVENTS removes any extra flag bits, so the event type can
                    // be compared with DELETE and DELETE_SELF directly.
                    int eventType = event & FileObserver.ALL_EVENTS;
                    if (eventType == FileObserver.DELETE || eventType == FileObserver.DELETE_SELF) {
                        Log.i(getClass().getSimpleName(), "Delete event on root folder");
                    }
                }
            }.startWatching();
        }
        // The window is full screen and keeps the screen on while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Treat the device as having no hardware menu key so the overflow menu is shown.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.main_layout);
        contentFrame = findViewById(R.id.content_fragment);
        activity = this;
        noStreamImageView = findViewById(R.id.no_stream_iv);
        speedTextView = findViewById(R.id.speed_no_tv);
        displayTimeTextView = findViewById(R.id.display_time_tv);
        recorderNameTextView = findViewById(R.id.display_recorder_name_tv);
        cameraView = findViewById(R.id.camera_preview);
        progressBar = findViewById(R.id.progress_bar);
        // cameraView starts with the usage and limit saved by the last onPause.
        cameraView.setDisplayCameraTimeView(displayTimeTextView);
        cameraView.setNetworkData(dataUsageStore.getNetworkData());
        cameraView.setNetworkDataLimit(dataUsageStore.getNetworkDataLimit());
        captureButton = findViewById(R.id.capture_btn);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the storage permission present the snapshot is taken at once. Otherwise the
                // request goes out with code 2020, and onRequestPermissionsResult takes the
                // snapshot on a grant. The auto-hide timer is cancelled either way.
                if (!StorageHelper.needsPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    cameraView.takeSnapshot();
                } else {
                    StorageHelper.requestPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE",
                            permissionCallback, 2020);
                }
                handler.removeCallbacksAndMessages(null);
            }
        });
        recordButton = findViewById(R.id.record_btn);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!StorageHelper.needsPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    // Same pattern as capture, using code 2021, which leads to toggleRecord on a
                    // grant.
                    toggleRecord();
                } else {
                    StorageHelper.requestPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE",
                            permissionCallback, 2021);
                }
            }
        });
        playbackLayout = findViewById(R.id.playback_layout);
        // The playback buttons are the first child of the playback scroll view.
        playbackButtonLayout = (LinearLayout) playbackLayout.getChildAt(0);
        setClickListenerOnButtons(playbackButtonLayout, playbackButtonListener);
        videoLayout = findViewById(R.id.video_layout);
        setupVideoButtons();
        cameraView.setVideoLayout(videoLayout);
        ioLayout = findViewById(R.id.io_layout);
        ioButtonLayout = ioLayout.findViewById(R.id.io_button_layout);
        setupIoButtons();
        presetLayout = findViewById(R.id.preset_layout);
        presetButtonLayout = presetLayout.findViewById(R.id.preset_button_layout);
        setupPresetButtons();
        functionLayout = findViewById(R.id.function_layout);
        qualityButton = functionLayout.findViewById(R.id.quality_btn);
        trackButton = functionLayout.findViewById(R.id.track_btn);
        ioButton = functionLayout.findViewById(R.id.io_btn);
        ptzButton = functionLayout.findViewById(R.id.ptz_btn);
        prevButton = functionLayout.findViewById(R.id.prev_btn);
        nextButton = functionLayout.findViewById(R.id.next_btn);
        // Captured once here so touchListener can change the margins of functionLayout's own
        // params object.
        functionLayoutParams = (RelativeLayout.LayoutParams) functionLayout.getLayoutParams();
        setupFunctionButtons();
        // initFragments must run after cameraView and the layouts are found, because its callbacks
        // use them when they fire.
        initFragments();
        qualityLayout = findViewById(R.id.quality_layout);
        // The radio group is looked up inside the first child of qualityLayout, which is cast to
        // ScrollView.
        qualityGroup = ((ScrollView) qualityLayout.getChildAt(0)).findViewById(R.id.lc_quality_rg);
        setupQualityListener();
        playingEmptyTextView = findViewById(R.id.playing_empty_tv);
        // A deadline of 0 lies in the past, so the first action is never blocked.
        lastActionTime = 0L;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Comes after setSupportActionBar, because the drawer toggle is bound to the toolbar.
        setupDrawer();
        ImageView toolbarShadowView = findViewById(R.id.toolbar_shadow_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarShadowView.setVisibility(View.GONE);
        }
        // Code 2019 has no case in onRequestPermissionsResult, so a grant at startup triggers no
        // action; a denial leads to the exit dialog.
        StorageHelper.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE",
                permissionCallback, 2019);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        networkStatisticItem = menu.findItem(R.id.network_statistic);
        // The limit is stored in megabytes.
        if (cameraView.getNetworkData() > cameraView.getNetworkDataLimit() * 1048576.0f) {
            networkStatisticItem.setIcon(R.drawable.highlight_download);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The view is released and then stopped before the activity is torn down.
        cameraView.release();
        cameraView.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, so the home icon opens or closes the drawer and
        // nothing else runs.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.about) {
            new AboutDialog(this).show();
        } else if (itemId == R.id.network_statistic) {
            new NetworkDataDialog(this).show();
        } else if (itemId == R.id.time_to_live) {
            new TtlDialog(this).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fetching and the view stop while the activity is in the background. PTZ is released if
        // active, and usage figures are saved for the next onCreate.
        cameraView.disableFetch();
        cameraView.pause();
        if (camera != null && recorder != null && cameraView.getPtzControl()) {
            stopPtz();
        }
        dataUsageStore.setNetworkData(cameraView.getNetworkData());
        dataUsageStore.setNetworkDataLimit(cameraView.getNetworkDataLimit());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grants for 2020 and 2021 do anything; an empty result array, which can come from a
        // cancelled request, is ignored.
        switch (requestCode) {
            case 2020:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraView.takeSnapshot();
                }
                break;
            case 2021:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleRecord();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching resumes, and the network type is read again, since it may have changed while
        // paused.
        cameraView.enableFetch();
        cameraView.resume();
        cameraView.setNetworkType(NetworkUtils.getActiveNetworkType(activity));
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the drawer toggle icon with the drawer state, which setupDrawer opened at startup.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwards configuration changes to the drawer toggle so it can update.
        drawerToggle.onConfigurationChanged(newConfig);
    }
}
