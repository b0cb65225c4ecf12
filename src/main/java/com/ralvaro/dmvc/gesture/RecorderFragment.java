package com.ralvaro.dmvc.gesture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.camera.NetworkInfoHelper;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.playback.CameraListTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Displays a list of recorders and their cameras, grouped by recorder.
 */
public class RecorderFragment extends Fragment {
    public static final String TAG = "RecorderFragment";

    /* The list used to display recorders and their cameras */
    private ExpandableListView listView;
    /* Displayed while the recorders and cameras have not been loaded yet */
    private ProgressBar progressBar;
    /* Displayed when there are no data to be shown */
    private TextView emptyView;
    // used to convert density-independent pixels into pixels
    private NetworkInfoHelper dpUtil;
    // communication with the activity
    private MainActivity activity;
    private CameraSelectListener listener;
    /* Data from the database */
    private List<ServerConfig> recorders;
    private RecorderAdapter adapter;
    private Context context;
    private Set<Pair<Integer, Integer>> loadedPreviews;
    private boolean initialLoad = true;
    // last visible position after the last scroll change
    private int lastVisible = -1;
    // whether the list view has been layed out
    private boolean layoutReady = false;

    // listener for layout changed
    private OnLayoutChangeListener layoutListener = new OnLayoutChangeListener() {
        // The listener removes itself after the first layout. From then on, layoutReady allows
        // visible snapshots to be loaded.
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            listView.removeOnLayoutChangeListener(layoutListener);
            layoutReady = true;
        }
    };

    // listener for grouping expansion
    private OnGroupExpandListener groupExpandListener = new OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            // load the snapshot of the group's displayed cameras
            ServerConfig recorder = recorders.get(groupPosition);
            // This throws if the recorder has no camera list in the adapter. For example, a group
            // with 10 cameras loads the snapshots for positions 0 to 5 only.
            int camSize = adapter.getCameras().get(recorder.getId()).size();
            if (camSize > 0) {
                // The set is replaced rather than extended, so it holds only the most recent batch
                // of requested previews.
                loadedPreviews = new HashSet<Pair<Integer, Integer>>();
                for (int i = 0; i < camSize && i < 6; i++) {
                    loadPreview(groupPosition, i);
                }
            }
        }
    };
    // listener for scrolling events of the list view
    private OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            // update the snapshots when the user stops scrolling
            if (scrollState == SCROLL_STATE_IDLE) {
                loadVisiblePreviews(listView);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }

    };

    public interface CameraSelectListener {
        public void onCameraSelected(ServerConfig recorder, Camera camera);
    }

    /**
     * Converts a flat position in the list view to its corresponding
     * group and child position, for convenient access in the
     * recorder adapter.
     *
     * @param position the flat position
     * @return the group and child positions, stored as a pair whose
     * first member is the group position and the second one, the
     * child position
     */
    private Pair<Integer, Integer> toGroupChild(int position) {
        // Flat positions count every group row, plus the child rows of expanded groups. Example:
        // if group 0 is expanded with 3 cameras, positions 1 to 3 map to (0, 0) to (0, 2), and
        // position 4 maps to (1, -1), the row of group 1. A child position of -1 means a group
        // row.
        int currentPos = 0;
        int groupPos = 0;
        int childPos = -1;

        while (currentPos < position) {
            int childCount = adapter.getChildrenCount(groupPos);
            // ignore the children of collapsed groups
            if (!listView.isGroupExpanded(groupPos) || childCount <= 0) {
                currentPos++;
                groupPos++;
                continue;
            }
            // find the child associated with the position
            if (position <= currentPos + childCount) {
                childPos = position - currentPos - 1; // the group row precedes its children
                break;
            } else {
                // skip the children
                currentPos += childCount + 1;
                groupPos++;
            }
        }
        return new Pair<Integer, Integer>(groupPos, childPos);
    }

    /**
     * Loads the snapshot for a camera that is displayed in the list.
     *
     * @param groupPos group position of the recorder
     * @param childPos child position of the camera
     */
    private void loadPreview(int groupPos, int childPos) {
        // load the snapshot from the database
        ServerConfig recorder = recorders.get(groupPos);
        int rId = recorder.getId();
        Camera camera = adapter.getCameras().get(recorder.getId())
                .get(childPos);
        int cId = camera.getId();
        // The pair is recorded before loading. This lets loadRecorders reattach the snapshot after
        // a reload. The caller must have created loadedPreviews first.
        loadedPreviews.add(new Pair<Integer, Integer>(rId, cId));
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        Bitmap thumb = helper
                .loadPreview(rId, cId);
        if (thumb == null) {
            // request it through the adapter if no snapshot is in the database
            adapter.loadPreview(recorder, camera);
        } else {
            // update UI if the snapshot is in the database
            camera.setThumbnail(thumb);
            // Every cached snapshot triggers a full refresh of the list.
            adapter.notifyDataSetChanged();
        }
        helper.closeDatabase();
    }

    /**
     * Requests snapshots from the database, or through the adapter when no snapshot exists in the
     * database, for the visible children of the ExpandableListView.
     *
     * @param listView The view that contains the recorders and cameras
     */
    private void loadVisiblePreviews(AbsListView listView) {
        // last visible position
        int newlast = listView.getLastVisiblePosition();
        // evaluate only once the list is laid out and the visible range has changed
        if (layoutReady && lastVisible != newlast) {
            lastVisible = newlast;
            if (!adapter.isEmpty()) {
                loadedPreviews = new HashSet<Pair<Integer, Integer>>();
                for (int i = listView.getFirstVisiblePosition(); i <= listView
                        .getLastVisiblePosition(); i++) {
                    Pair<Integer, Integer> childSelect = toGroupChild(i);
                    // Group rows return -1 and need no snapshot.
                    if (childSelect.second != -1)
                        loadPreview(childSelect.first, childSelect.second);
                }
            }
        }
    }

    /**
     * Shows or hides the list view and the error message depending on the data set size.
     */
    private void updateEmptyState() {
        if (adapter.getGroupCount() == 0) {
            // show the error message
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // show the list view
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the recorders from the database asynchronously.
     */
    public void loadRecorders() {
        new AsyncTask<Void, Void, Void>() {
            SparseArray<List<Camera>> cameraList = new SparseArray<List<Camera>>();
            List<ServerConfig> recorderList;
            Set<Pair<Integer, Integer>> previews;

            @Override
            protected void onPreExecute() {
                // The UI thread keeps changing the set; the load reads its own copy.
                previews = loadedPreviews == null ? null : new HashSet<Pair<Integer, Integer>>(loadedPreviews);
            }

            @Override
            protected Void doInBackground(Void... params) {
                DatabaseHelper helper = DatabaseHelper
                        .getInstance(context);
                // The list is loaded on a pool thread and becomes the recorders field on the UI
                // thread.
                recorderList = (List<ServerConfig>) (List) helper.queryEntities(new ContentValues(),
                        DatabaseHelper.RECORDER_INDEX);
                for (ServerConfig recorder : recorderList) {
                    // get camera list for each recorder
                    ContentValues opts = new ContentValues();
                    opts.put("recorder_id", recorder.getId());
                    List<Camera> cams = (List<Camera>) (List) helper.queryEntities(opts,
                            DatabaseHelper.CAMERA_INDEX);
                    // Cameras whose snapshots were requested in the last batch get their stored
                    // snapshot attached again from the database.
                    if (previews != null && !previews.isEmpty()) {
                        for (Pair<Integer, Integer> id : previews) {
                            int loadRid = id.first;
                            int loadCid = id.second;
                            if (loadRid == recorder.getId()) {
                                for (Camera cam : cams) {
                                    if (loadCid == cam.getId()) {
                                        cam.setThumbnail(helper.loadPreview(
                                                loadRid, loadCid));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    cameraList.append(recorder.getId(), cams);
                }
                helper.closeDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // set database data
                recorders = recorderList;
                adapter.setData(recorders, cameraList);
                // hide loading layout
                progressBar.setVisibility(View.GONE);
                // update the recorder list
                if (listView.getAdapter() == null)
                    listView.setAdapter(adapter);
                else
                    adapter.notifyDataSetChanged();
                // decide whether to show the recorders list or an error message
                updateEmptyState();


                // A camera list fetch is restarted for every recorder still at update status 2.
                // This path passes false, while the refresh button passes true.
                for (int recIdx = 0; recIdx < recorders.size(); recIdx++) {
                    if (recorders.get(recIdx).getUpdateStatus() == 2) {
                        new CameraListTask(activity, recorders.get(recIdx), adapter)
                                .executeOnExecutor(SERIAL_EXECUTOR, false);
                    }
                }

                // This listener is installed again after each load and replaces the previous one.
                listView.setOnChildClickListener(new OnChildClickListener() {
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                                int childPosition, long id) {
                        if (listener != null) {
                            ServerConfig recorder = recorders.get(groupPosition);
                            Camera cam = adapter.getCameras().get(recorder.getId())
                                    .get(childPosition);
                            listener.onCameraSelected(recorder, cam);
                        }
                        // Returning false leaves the click unconsumed.
                        return false; // the click is not consumed
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the event handler for recorder and camera selection.
     *
     * @param listener Implements actions for recorder and camera selection.
     */
    public void setListener(CameraSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The context, activity and adapter are set here, before onCreateView starts
        // loadRecorders. The host must be a MainActivity, or the cast throws.
        context = activity;
        this.activity = ((MainActivity) activity);
        // initialize layout and data adapter
        adapter = new RecorderAdapter(((MainActivity) activity));
        dpUtil = new NetworkInfoHelper(activity);
    }

    /**
     * Called when the fragment's view is about to be displayed.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get UI components
        View fragmentLayout = inflater.inflate(
                R.layout.fragment_recorder, container, false);
        listView = (ExpandableListView) fragmentLayout
                .findViewById(R.id.camera_lv);
        // assign a fixed space for the group indicator
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            listView.setIndicatorBounds(dpUtil.dpToPixels(50.0F), dpUtil.dpToPixels(80.0F));
        } else {
            listView.setIndicatorBoundsRelative(dpUtil.dpToPixels(50.0F), dpUtil.dpToPixels(80.0F));
        }
        // These listeners are registered before loadRecorders attaches the adapter.
        listView.addOnLayoutChangeListener(layoutListener);
        listView.setOnGroupExpandListener(groupExpandListener);
        listView.setOnScrollListener(scrollListener);

        emptyView = (TextView) fragmentLayout
                .findViewById(R.id.camera_empty_tv);
        progressBar = (ProgressBar) fragmentLayout
                .findViewById(R.id.camera_pb);
        // load the data set
        loadRecorders();
        return fragmentLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
