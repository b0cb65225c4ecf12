/*
 * Feeds an ExpandableListView with one group row per recorder and one child row per camera.
 * Cameras are found through a sparse array keyed by recorder ID. The child methods read that
 * array, so setData must be called before the list asks for children. Child rows check the local
 * database to decide whether to show a snapshot, and their buttons open dialogs to edit a camera
 * or save a favorite; both dialogs pass user input to background tasks that write the database and
 * report back on the UI thread. Group rows show each recorder's update status and can refetch its
 * camera list, which also clears the per-recorder record of requested snapshots kept by
 * loadPreview.
 */
package com.ralvaro.dmvc.gesture;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.Marker;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.playback.CameraListTask;
import com.ralvaro.dmvc.playback.SnapshotTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An adapter for displaying a list of cameras grouped by recorders.
 */
public class RecorderAdapter extends BaseExpandableListAdapter {

    /* Recorder list */
    private List<ServerConfig> recorders;
    /* Data grouped by recorders */
    private SparseArray<List<Camera>> cameras;
    /* List of requested snapshots */
    private SparseArray<Set<Integer>> pendingPreviews;
    /* owner activity */
    private MainActivity activity;

    /**
     * The cameras array stays null here, so getChild and getChildrenCount depend on setData having
     * run first; recorders starts empty, so the group count is zero until then.
     */
    public RecorderAdapter(final MainActivity activity) {
        this.activity = activity;
        this.recorders = new ArrayList<ServerConfig>();
        this.pendingPreviews = new SparseArray<Set<Integer>>();
    }

    /**
     * Gets the map of cameras by recorder ID,
     *
     * @return a sparse array of cameras by recorder ID
     */
    public SparseArray<List<Camera>> getCameras() {
        // Returns the same array given to setData, so callers that change its lists change what
        // the adapter shows.
        return cameras;
    }

    /**
     * Loads the snapshot of a camera.
     *
     * @param recorder recorder the camera belongs to
     * @param camera   camera to load snapshot for
     */
    public void loadPreview(final ServerConfig recorder,
                            final Camera camera) {
        // pendingPreviews maps a recorder ID to the IDs of its cameras whose snapshot task has
        // already been started.
        Set<Integer> previews = pendingPreviews.get(recorder.getId());
        if (previews == null) {
            previews = new HashSet<Integer>();
        }
        // Example: the first call for recorder 5, camera 12 starts a SnapshotTask and records 12.
        // A second call finds 12 in the set and does nothing, until a refresh clears the whole
        // map.
        if (!previews.contains(camera.getId())) {
            // The serial executor runs snapshot tasks one after another in request order, not in
            // parallel.
            new SnapshotTask(activity, this, camera, recorder)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            previews.add(camera.getId());
        }
        // Needed when the set was just created, since a new set is not yet in the array; for an
        // existing set this puts back the same object.
        pendingPreviews.put(recorder.getId(), previews);
    }

    /**
     * Sets the recorders and the cameras.
     *
     * @param recorders recorders to show
     * @param cameras   cameras grouped by recorder
     */
    public void setData(List<ServerConfig> recorders,
                        SparseArray<List<Camera>> cameras) {
        // Both references are stored as given and nothing is notified here, so the caller must
        // refresh the list itself.
        this.recorders = recorders;
        this.cameras = cameras;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Goes from the group position to the recorder, then from the recorder ID to that
        // recorder's camera list, so group order comes from recorders and child order from the
        // list.
        ServerConfig recorder = recorders.get(groupPosition);
        List<Camera> cams = cameras.get(recorder.getId());
        return cams.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as IDs, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Camera camera = (Camera) getChild(groupPosition, childPosition);
        final ServerConfig recorder = (ServerConfig) getGroup(groupPosition);
        ViewHolder cHolder;
        // Rows are recycled. A new row is inflated and its views are cached in a ViewHolder tag; a
        // reused row gets its holder back instead of calling findViewById again.
        if (convertView == null) {
            convertView = (LayoutInflater.from(activity))
                    .inflate(R.layout.fragment_recorder_camera_row_layout, null);
            cHolder = new ViewHolder();
            cHolder.infoText = (TextView) convertView.findViewById(R.id.lc_camera_info_tv);
            cHolder.editButton = (ImageView) convertView.findViewById(R.id.lc_edit_camera_iv);
            cHolder.snapshotView = (ImageView) convertView.findViewById(R.id.lc_camera_snapshot_iv);
            cHolder.favButton = (ImageView) convertView.findViewById(R.id.lc_fav_camera_iv);
            convertView.setTag(cHolder);
        } else {
            cHolder = (ViewHolder) convertView.getTag();
        }
        // set the camera name
        cHolder.infoText.setText(camera.getName());

        // set edit button click handler
        cHolder.editButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog gets the same Camera instance shown in the row, so saved
                        // edits change this object directly.
                        new EditCameraDialog(activity, camera).show();
                    }
                }
        );
        // This database lookup runs on the UI thread each time a camera row is bound. The snapshot
        // is set only if the camera exists in the database; a recycled row is cleared otherwise.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
        Camera dbCamera = dbHelper.findCamera(camera.getRecorderId(), camera.getId());
        // The helper is closed after each lookup, so every bind opens and closes it again.
        dbHelper.closeDatabase();
        // set camera snapshot, if available
        if (dbCamera != null) {
            // When a database row exists but no thumbnail has been loaded into memory, the
            // placeholder drawable is decoded again on each bind.
            cHolder.snapshotView.setImageBitmap(
                    (camera.getThumbnail() == null
                            ? BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.no_preview)
                            : camera.getThumbnail()
                    )
            );
        } else {
            cHolder.snapshotView.setImageDrawable(null);
        }
        // set favorite button click handler
        cHolder.favButton = (ImageView) convertView.findViewById(R.id.lc_fav_camera_iv);
        // The listeners are replaced on every bind, so a recycled row always acts on the camera
        // and recorder of its latest bind.
        cHolder.favButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // check if the favorite already exists
                        boolean exists = false;
                        // Before the dialog opens, all stored favorites are scanned so the same
                        // camera cannot be saved twice.
                        DatabaseHelper helper = DatabaseHelper.getInstance(activity);
                        // A null filter with the favorites index returns every stored favorite.
                        // Each entry is cast to Marker below.
                        List<?> favs = helper.queryEntities(null, DatabaseHelper.FAVORITE_INDEX);
                        for (Object entity : favs) {
                            Marker marker = (Marker) entity;
                            // A match needs both IDs: the same camera ID under another recorder
                            // counts as a different favorite.
                            if (marker.getRecorderId() == recorder.getId()
                                    && marker.getCameraId() == camera.getId()) {
                                exists = true;
                                break;
                            }
                        }
                        helper.closeDatabase();
                        // show dialog with option to create new favorite or warning if exists
                        if (!exists) {
                            // No duplicate was found, so the user is asked for a title; nothing is
                            // written until the dialog's OK.
                            new AddFavoriteDialog(activity, camera, recorder).show();
                        } else {
                            Toast myToast = Toast.makeText(activity, R.string.favorite_exist, Toast.LENGTH_SHORT);
                            // A text toast has no view from Android 11 on, and the toast layout
                            // may lack android.R.id.message. In both cases the text is left
                            // uncentered rather than failing.
                            TextView messageText = myToast.getView() == null ? null
                                    : (TextView) myToast.getView().findViewById(android.R.id.message);
                            if (messageText != null)
                                messageText.setGravity(Gravity.CENTER);
                            myToast.show();
                        }
                    }
                }
        );
        // The same recycled or new view is returned with all of its fields rebound.
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Gives the size of the recorder's camera list. A refresh replaces that list with an empty
        // one, so the count drops to zero while the fetch runs.
        ServerConfig recorder = recorders.get(groupPosition);
        List<Camera> cams = cameras.get(recorder.getId());
        return cams.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group objects are the ServerConfig entries themselves, in the order of the list passed
        // to setData.
        return recorders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return recorders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // As with children, the position is the ID.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows use their own layout and fill only the group fields of the shared ViewHolder.
        final ServerConfig recorder = (ServerConfig) getGroup(groupPosition);
        ViewHolder gHolder;
        if (convertView == null) {
            convertView = (LayoutInflater.from(activity))
                    .inflate(R.layout.fragment_recorder_name_layout, null);
            gHolder = new ViewHolder();
            gHolder.refreshButton = (ImageView) convertView.findViewById(R.id.lc_recorder_refresh_iv);
            gHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.lc_recorder_pb);
            gHolder.nameText = (TextView) convertView.findViewById(R.id.lc_recorder_name_tv);
            gHolder.statusIcon = (ImageView) convertView.findViewById(R.id.lc_recorder_status_iv);
            convertView.setTag(gHolder);
        } else {
            gHolder = (ViewHolder) convertView.getTag();
        }
        // check recorder's status
        if (recorder.getUpdateStatus() == 2) {
            // Update status 2 is the state set while the camera list is being fetched. In that
            // state the spinner replaces both the refresh button and the status icon.
            gHolder.progressBar.setVisibility(View.VISIBLE);
            gHolder.refreshButton.setVisibility(View.GONE);
            gHolder.statusIcon.setVisibility(View.GONE);
        } else {
            // Not fetching: the spinner hides and the refresh button and status icon return.
            gHolder.progressBar.setVisibility(View.GONE);
            gHolder.refreshButton.setVisibility(View.VISIBLE);
            gHolder.statusIcon.setVisibility(View.VISIBLE);
            // The status icon depends on the update status: 3 shows the denied drawable, 4 shows
            // the red error drawable, and any other value shows the green check.
            if (recorder.getUpdateStatus() == 3)
                gHolder.statusIcon.setBackgroundResource(R.drawable.denied);
            else if (recorder.getUpdateStatus() == 4)
                gHolder.statusIcon.setBackgroundResource(R.drawable.ic_error_red);
            else
                gHolder.statusIcon.setBackgroundResource(R.drawable.ic_check_circle_green);
        }
        // set group refresh action
        final ViewHolder vh = gHolder;
        // The click handler captures this bind's recorder and holder, so it updates the row as it
        // was when bound.
        gHolder.refreshButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the snapshot records for every recorder, not just this one, so
                        // later loadPreview calls start snapshot tasks again.
                        pendingPreviews.clear();
                        // INVISIBLE keeps the button's space in the row while the spinner shows,
                        // so the layout does not shift.
                        vh.refreshButton.setVisibility(View.INVISIBLE);
                        vh.progressBar.setVisibility(View.VISIBLE);
                        // Update status 2 is set before the fetch starts, so any rebind during the
                        // fetch keeps showing the spinner.
                        recorder.setUpdateStatus(2);
                        // The anonymous subclass lets the parent task handle the result in
                        // super.showCameras and then restores the button and hides the spinner;
                        // true is passed as the task argument.
                        new CameraListTask(activity, recorder, RecorderAdapter.this) {
                            @Override
                            protected void showCameras(List<Camera> items) {
                                super.showCameras(items);
                                vh.refreshButton.setVisibility(View.VISIBLE);
                                vh.progressBar.setVisibility(View.INVISIBLE);
                            }
                        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, true);
                        // The recorder's cameras are replaced with an empty list right after the
                        // fetch is queued, so its group shows no children until the task delivers
                        // new ones.
                        cameras.put(recorder.getId(), new ArrayList<Camera>());
                        // The rebind sees status 2 and shows the spinner, and getChildrenCount now
                        // returns zero for this group.
                        notifyDataSetChanged();
                    }
                }
        );
        // set recorder name
        gHolder.nameText.setTypeface(null, Typeface.BOLD);
        // The name is set in bold on every bind, since a recycled row may carry the previous
        // recorder's text.
        gHolder.nameText.setText(recorder.getName());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions, which change when data is replaced, so they cannot be declared
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child taps reach the list's child click listener.
        return true;
    }

    /**
     * Updates the camera.
     *
     * @param camera target camera
     * @param name   new name
     * @param wifi   wifi resolution
     * @param umts   umts resolution
     */
    private void updateCamera(final Camera camera, final String name,
                              final String wifi, final String umts) {
        // Runs the save on the thread pool and handles the result on the UI thread. saveCamera
        // sets the new name and resolutions on the camera before writing, so the in-memory object
        // holds them even when the update fails.
        new AsyncTask<Void, Void, Integer>() {

            // Helper methods called from doInBackground and onPostExecute, keeping the work and
            // the result handling apart.
            public Integer updateInBackground(Void... params) {
                return saveCamera(camera, name, wifi, umts);
            }

            public void onUpdateResult(Integer numRow) {
                // Only a negative count is treated as failure; a count of zero takes the success
                // branch.
                if (numRow < 0) {
                    Toast.makeText(activity,
                            activity.getString(R.string.update_error)
                                    + " " + camera.getName(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The activity and its camera view get the edited camera, and the list rebinds
                    // to show the new name.
                    activity.setCamera(camera);
                    activity.getCameraView().setCamera(camera);
                    RecorderAdapter.this.notifyDataSetChanged();
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Runs on a pool thread, so the database write stays off the UI thread.
                return updateInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Runs on the UI thread, where toasts and view updates are allowed.
                onUpdateResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates a favorite.
     *
     * @param marker the container object
     * @param title  the title of the favorite
     */
    private void addFavorite(final Marker marker, final String title) {
        // Same pattern as updateCamera: the insert runs in the background and the result is
        // checked on the UI thread.
        new AsyncTask<Void, Void, Long>() {

            public Long saveFavoriteInBackground(Void... params) {
                return saveFavorite(marker, title);
            }

            public void onSaveResult(Long id) {
                // A negative ID means the insert failed. Success shows nothing.
                if (id < 0) {
                    Toast.makeText(activity,
                            activity.getString(R.string.add_error)
                                    + " " + marker.getName(),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Long doInBackground(Void... params) {
                return saveFavoriteInBackground(params);
            }

            @Override
            protected void onPostExecute(Long result) {
                onSaveResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Applies the changes made by the user to the camera.
     *
     * @param camera target camera
     * @param name   new name
     * @param wifi   wifi resolution
     * @param umts   umts resolution
     * @return number of updated rows in the database
     */
    private int saveCamera(Camera camera, String name, String wifi, String umts) {
        // The camera object is changed first, and the database row is then written from its
        // fields.
        camera.setName(name);
        camera.setWifiResolution(wifi);
        camera.setMobileResolution(umts);
        DatabaseHelper helper = DatabaseHelper.getInstance(activity);
        // Gives the number of rows the update changed.
        int rowNum = helper.updateEntity(camera, DatabaseHelper.CAMERA_INDEX);
        helper.closeDatabase();
        return rowNum;
    }

    /**
     * Creates a favorite.
     *
     * @param marker container object
     * @param title  the title of the favorite
     * @return ID of the created object
     */
    private long saveFavorite(Marker marker, String title) {
        // The typed title becomes the marker's name, which the failure toast also shows.
        marker.setName(title);
        DatabaseHelper helper = DatabaseHelper.getInstance(activity);
        // Gives the new row's ID, checked for a negative value by onSaveResult.
        long id = helper.insertEntity(marker, DatabaseHelper.FAVORITE_INDEX);
        helper.closeDatabase();
        return id;
    }

    /**
     * A modal dialog for editing camera properties.
     */
    private class EditCameraDialog extends AlertDialog
            implements DialogInterface.OnClickListener {
        // camera fields
        private EditText nameEdit;
        /**
         * Holds the wifi resolution text, filled from the camera and changed only through the
         * picker.
         */
        private EditText wifiResEdit;
        /**
         * Holds the mobile resolution text, with the same picker behaviour as the wifi field.
         */
        private EditText umtsResEdit;

        // displayed camera
        private Camera camera;

        /**
         * Creates a dialog for a camera.
         *
         * @param context owner context
         * @param camera  displayed camera
         */
        protected EditCameraDialog(Context context, Camera camera) {
            // The dialog keeps the camera it edits; the views are built later in onCreate.
            super(context);
            this.camera = camera;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The positive button reads the three fields and hands them to updateCamera; the
            // negative button closes without saving. Other button codes are ignored.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String name = nameEdit.getText().toString();
                    String mainRes = wifiResEdit.getText().toString();
                    String subRes = umtsResEdit.getText().toString();
                    // The two resolution fields are passed in the order updateCamera expects: wifi
                    // first, then mobile.
                    updateCamera(camera, name, mainRes, subRes);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    super.dismiss();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The view, title and buttons are all set before super.onCreate, because AlertDialog
            // builds its content from them at that point.
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_edit_camera, null);
            nameEdit = (EditText) dialogLayout.findViewById(R.id.camera_edit_name_et);
            wifiResEdit = (EditText) dialogLayout.findViewById(R.id.camera_pick_wifi_res_et);
            umtsResEdit = (EditText) dialogLayout.findViewById(R.id.camera_pick_umts_res_et);

            // TYPE_NULL keeps the soft keyboard from opening, so this field is changed only
            // through the resolution picker.
            umtsResEdit.setInputType(InputType.TYPE_NULL);
            umtsResEdit.setText(camera.getMobileResolution());
            umtsResEdit.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A new picker is created on each tap, with a listener that writes the
                            // chosen value back into this field.
                            ResolutionDialog resDialog = ResolutionDialog.newInstance();

                            resDialog.setListener(
                                    new ResolutionListener() {
                                        @Override
                                        public void onResolutionSelected(int resId) {
                                            // Maps picker indexes 0 to 3 to the resolution
                                            // strings. Any other index leaves the text as it was.
                                            switch (resId) {
                                                case 0:
                                                    umtsResEdit.setText(R.string.qcif);
                                                    break;
                                                case 1:
                                                    umtsResEdit.setText(R.string.cif);
                                                    break;
                                                case 2:
                                                    umtsResEdit.setText(R.string._4cif);
                                                    break;
                                                case 3:
                                                    umtsResEdit.setText(R.string.full_hd);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                            );
                            // Shown through the activity's fragment manager; this tag is different
                            // from the wifi picker's.
                            resDialog.show(activity.getFragmentManager(), "resolutionPicker");
                        }
                    }
            );
            // Same read-only setup as the mobile field, filled from the camera's wifi resolution.
            wifiResEdit.setInputType(InputType.TYPE_NULL);
            wifiResEdit.setText(camera.getWifiResolution());
            wifiResEdit.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ResolutionDialog resDialog = ResolutionDialog.newInstance();

                            resDialog.setListener(
                                    new ResolutionListener() {
                                        @Override
                                        public void onResolutionSelected(int resId) {
                                            switch (resId) {
                                                case 0:
                                                    wifiResEdit.setText(R.string.qcif);
                                                    break;
                                                case 1:
                                                    wifiResEdit.setText(R.string.cif);
                                                    break;
                                                case 2:
                                                    wifiResEdit.setText(R.string._4cif);
                                                    break;
                                                case 3:
                                                    wifiResEdit.setText(R.string.full_hd);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                            );
                            // Uses a separate tag from the mobile picker.
                            resDialog.show(activity.getFragmentManager(), "WifiResolution");
                        }
                    }
            );
            // The name field starts with the current name, so confirming without edits keeps it.
            nameEdit.setText(camera.getName());
            setView(dialogLayout);
            setTitle(activity.getResources()
                    .getString(R.string.edit) + " " + camera.getName());
            // The dialog itself is the click listener for both buttons, so both go to onClick
            // above.
            setButton(AlertDialog.BUTTON_POSITIVE, getContext()
                    .getString(R.string.ok), this);
            setButton(AlertDialog.BUTTON_NEGATIVE, getContext()
                    .getString(R.string.cancel), this);
            // Called last, once the view, title and buttons are all in place.
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Asks for a title and saves the camera as a favorite marker on OK.
     */
    private class AddFavoriteDialog extends AlertDialog {
        private Camera camera;
        private ServerConfig recorder;

        /**
         * Creates the add favorite dialog.
         *
         * @param context  owner context
         * @param selected displayed camera
         * @param recorder camera's recorder
         */
        public AddFavoriteDialog(Context context, Camera selected, ServerConfig recorder) {
            super(context);
            camera = selected;
            this.recorder = recorder;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_add_favorite, null);
            final EditText editText = (EditText) dialogLayout.findViewById(R.id.camera_edit_favorite_et);
            // The title field starts with the camera's name as a suggestion.
            editText.setText(camera.getName());
            setView(dialogLayout);

            // title
            setTitle(activity.getResources().getString(R.string.add_favorite));

            // button actions
            final Marker marker = new Marker();
            // The marker is built when the dialog is created, so it holds the thumbnail the camera
            // had at that moment.
            marker.setCameraId(camera.getId());
            marker.setRecorderId(recorder.getId());
            marker.setImage(camera.getThumbnail());

            setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String title = editText.getText().toString();
                            // The title is read when OK is pressed, and the save runs in the
                            // background.
                            addFavorite(marker, title);
                        }
                    });
            // Cancel needs no work: the dialog simply closes and nothing is stored.
            setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            // As in EditCameraDialog, called only after the view, title and buttons are set.
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * One holder type serves both row kinds: group rows fill the first four fields and camera rows
     * fill the last four.
     */
    private static class ViewHolder {
        ImageView refreshButton;
        ProgressBar progressBar;
        TextView nameText;
        ImageView statusIcon;
        TextView infoText;
        ImageView editButton;
        ImageView snapshotView;
        ImageView favButton;
    }
}
