/*
 * Shows saved favorites in a RecyclerView, with a preview image, name, edit and delete buttons on
 * each row; a tap on the row goes to FavoriteListener. Edits and deletes run against the favorite
 * table on a background thread and update the in-memory list once they are done. The edit dialog
 * reads the favorite's recorder and camera into the adapter's selectedRecorder and selectedCamera
 * fields. The pickers change those fields, and the save button checks them and writes them back.
 * The favorite and recorder lists come from outside through setFavorites and setRecorders.
 */
package com.ralvaro.dmvc.favorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvaro.dmvc.ConfirmDialog;
import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.Marker;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter {

    private MainActivity activity;
    private FavoriteListener listener;
    /**
     * Only its isBlank check is used, to tell whether the camera field was cleared.
     */
    private StorageHelper nameValidator;
    /**
     * Null until setFavorites is called; getItemCount and bindFavorite read it without a check.
     */
    private List<Marker> favorites = null;
    /**
     * Source of the recorder picker's choices; the index chosen in that picker is used directly as
     * an index into this list.
     */
    private List<ServerConfig> recorders;
    /**
     * Edit state shared with EditDialog: set when a dialog is built, changed by the pickers and
     * reset to null after a save.
     */
    private ServerConfig selectedRecorder;
    private Camera selectedCamera;

    public FavoriteAdapter(Activity activity, FavoriteListener listener) {
        // Any Activity other than MainActivity throws ClassCastException here; deleteFavorite
        // needs MainActivity to reach its favorite fragment.
        this.activity = (MainActivity) activity;
        this.nameValidator = new StorageHelper(this.activity);
        this.listener = listener;
    }

    private void updateFavorite(final Marker favorite) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                ReadDatabaseProvider.DatabaseHelper dh = ReadDatabaseProvider.DatabaseHelper.getInstance(activity);
                // The favorite object already carries the fields set by the dialog, so the row
                // written holds whatever the dialog put on it.
                int numRows = dh.updateEntity(favorite, ReadDatabaseProvider.DatabaseHelper.FAVORITE_INDEX);
                dh.closeDatabase();
                return numRows;
            }

            @Override
            protected void onPostExecute(Integer numRows) {
                if (numRows < 0) {
                    Toast.makeText(activity, "Edit " + favorite.getName() + " error", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog edited this same object in place, so set only writes it back at
                    // its own position; the redraw then shows the new name and preview.
                    int i = favorites.indexOf(favorite);
                    favorites.set(i, favorite);
                    notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes by favorite_id in the background. On success, drops the row and refreshes the
     * activity's favorite fragment.
     */
    private void deleteFavorite(final Marker favorite) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                ReadDatabaseProvider.DatabaseHelper dh = ReadDatabaseProvider.DatabaseHelper.getInstance(activity);
                ContentValues key = new ContentValues();
                // Only favorite_id goes into the key, so just the row with this id is targeted.
                key.put("favorite_id", favorite.getId());
                int numRows = dh.deleteEntities(key, ReadDatabaseProvider.DatabaseHelper.FAVORITE_INDEX);
                dh.closeDatabase();
                return numRows;
            }

            @Override
            protected void onPostExecute(Integer numRows) {
                // As in updateFavorite, only a negative count is a failure; zero deleted rows
                // still removes the entry from the list.
                if (numRows < 0) {
                    Toast.makeText(activity, "Edit " + favorite.getName() + " error", Toast.LENGTH_SHORT).show();
                } else {
                    favorites.remove(favorite);
                    notifyDataSetChanged();
                    // Also reloads the whole list from the database through the fragment, which
                    // replaces the list this adapter holds.
                    activity.getFavoriteFragment().loadFavorites();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public ViewHolder createFavoriteViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.favorite_item_layout, parent, false);
        return new ViewHolder(view);
    }

    /**
     * The dialog's constructor reads the recorder and camera from the database on the calling
     * thread, before the dialog is shown.
     */
    private void showEditDialog(Marker favorite) {
        new EditDialog(activity, favorite)
                .show();
    }

    @Override
    public int getItemCount() {
        return this.favorites.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createFavoriteViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindFavorite((ViewHolder) holder, position);
    }

    public void bindFavorite(ViewHolder holder, int position) {
        final Marker favorite = this.favorites.get(position);
        // A favorite with no stored preview falls back to the bundled placeholder image, which is
        // decoded again on each bind.
        if (favorite.getImage() == null) {
            holder.snapshotView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_preview));
        } else {
            holder.snapshotView.setImageBitmap(favorite.getImage());
        }
        // Concatenating with an empty string makes a null name show as the text null instead of
        // failing.
        holder.nameView.setText("" + favorite.getName());
        // Each bind sets new listeners that capture the favorite at this position, replacing the
        // ones from the row's earlier use.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(favorite);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion waits for onConfirm, so closing the confirmation without confirming
                // leaves the favorite in place.
                new ConfirmDialog(activity) {
                    @Override
                    public void onConfirm() {
                        deleteFavorite(favorite);
                    }
                }.show();
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is null when none was set before the fragment attached; row taps
                // then do nothing.
                if (listener != null){
                    listener.onFavoriteClicked(favorite);
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when an earlier row is deleted.
        return position;
    }

    public void setFavorites(List<Marker> favorites) {
        this.favorites = favorites;
    }

    public void setRecorders(List<ServerConfig> recorders) {
        this.recorders = recorders;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView snapshotView;
        TextView nameView;
        ImageView editButton;
        ImageView deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            snapshotView = (ImageView) itemView.findViewById(R.id.favorite_camera_snapshot_iv);
            nameView = (TextView) itemView.findViewById(R.id.favorite_name_tv);
            editButton = (ImageView) itemView.findViewById(R.id.favorite_edit_iv);
            deleteButton = (ImageView) itemView.findViewById(R.id.favorite_delete_iv);
        }
    }

    /**
     * Lets the user rename a favorite and pick its recorder and camera.
     */
    private class EditDialog extends AlertDialog implements DialogInterface.OnClickListener {

        TextView recorderLabel;
        TextView cameraLabel;
        EditText nameField;
        EditText recorderField;
        EditText cameraField;

        Marker favorite;

        /**
         * Loads the favorite's current recorder and camera into the adapter fields so the form
         * opens filled in; this database read runs on the thread that creates the dialog.
         */
        public EditDialog(Context context, Marker favorite) {
            super(context);
            this.favorite = favorite;

            ReadDatabaseProvider.DatabaseHelper dh = ReadDatabaseProvider.DatabaseHelper.getInstance(activity);
            selectedRecorder = dh.findRecorder(this.favorite.getRecorderId());
            selectedCamera = dh.findCamera(this.favorite.getRecorderId(), this.favorite.getCameraId());
            dh.closeDatabase();

            this.setTitle(this.getContext().getString(R.string.edit) + " " + this.favorite.getName());
        }

        /**
         * Shared by the recorder and camera fields, which it tells apart by view id; any other
         * view returns without opening a picker.
         */
        View.OnClickListener pickerClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int id = view.getId();
                ChoiceDialog choiceDialog;
                FragmentManager fm;
                String fragmentTag;

                if (id == R.id.edit_fav_recorder_et) {
                    // Names are built in the same order as recorders, so the index the picker
                    // returns selects the matching ServerConfig.
                    String[] recorderArray = new String[recorders.size()];
                    for (int i = 0; i < recorders.size(); i++) {
                        recorderArray[i] = recorders.get(i).getName();
                    }
                    choiceDialog = ChoiceDialog.newInstance(recorderArray, "Select recorder");
                    choiceDialog.setListener(new ChoiceListener() {
                        @Override
                        public void onSelected(int position) {
                            selectedRecorder = recorders.get(position);
                            recorderField.setText(selectedRecorder.getName());
                            // Compared with the chosen camera's recorder. Clearing the camera
                            // text makes the save step drop the camera, so a new one must be
                            // picked.
                            if (selectedCamera != null && selectedRecorder.getId() != selectedCamera.getRecorderId()) {
                                cameraField.setText("");
                            }
                        }
                    });
                    fm = activity.getFragmentManager();
                    fragmentTag = "List recorder";
                } else if (id == R.id.edit_fav_camera_et) {
                    // Cameras are listed only for the recorder chosen now; with no recorder
                    // chosen, the picker opens with an empty list.
                    ReadDatabaseProvider.DatabaseHelper dh = ReadDatabaseProvider.DatabaseHelper.getInstance(getContext());
                    List<Camera> cameras;
                    if (selectedRecorder != null) {
                        cameras = dh.findCameras(selectedRecorder.getId());
                    } else {
                        cameras = new ArrayList<>();
                    }
                    dh.closeDatabase();
                    String[] stringArray = new String[cameras.size()];
                    for (int i = 0; i < cameras.size(); i++) {
                        stringArray[i] = cameras.get(i).getName();
                    }
                    choiceDialog = ChoiceDialog.newInstance(stringArray, "Select camera");
                    // Captured so that the selected index points into the same list the names were
                    // built from.
                    final List<Camera> finalCameras = cameras;
                    choiceDialog.setListener(new ChoiceListener() {
                        @Override
                        public void onSelected(int position) {
                            selectedCamera = finalCameras.get(position);
                            cameraField.setText(selectedCamera.getName());
                        }
                    });
                    fm = activity.getFragmentManager();
                    fragmentTag = "List camera";
                } else {
                    return;
                }
                choiceDialog.show(fm, fragmentTag);
            }
        };

        /**
         * Recorder and camera are both required; each missing one turns its label red, and both
         * are checked so every gap shows at once. The name is not checked.
         */
        private boolean validate() {
            boolean valid = true;
            // recorder compulsory
            if (selectedRecorder == null) {
                recorderLabel.setTextColor(getContext().getResources().getColor(R.color.Red));
                valid = false;
            }
            if (selectedCamera == null) {
                cameraLabel.setTextColor(getContext().getResources().getColor(R.color.Red));
                valid = false;
            }
            return valid;
        }

        /**
         * Left empty because AlertDialog dismisses the dialog after every button click, which
         * would close the form even when validation fails; closing happens only through
         * super.dismiss in onClick and cancel.
         */
        @Override
        public void dismiss() {
        }

        /**
         * The back key and a tap outside cancel, which closes the dialog without saving.
         */
        @Override
        public void cancel() {
            // super.cancel ends in the overridden no-op dismiss, so super.dismiss is also called
            // to actually close the dialog.
            super.cancel();
            super.dismiss();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // A cleared camera field, as set when the new recorder does not own the chosen
                    // camera, discards the camera so validate fails until a new one is picked.
                    if (nameValidator.isBlank(cameraField.getText().toString())) {
                        selectedCamera = null;
                    }
                    if (!validate()) {
                        // Returning here leaves the form open with its labels marked, because the
                        // overridden dismiss ignores the automatic close.
                        return;
                    }
                    favorite.setCameraId(selectedCamera.getId());
                    favorite.setRecorderId(selectedRecorder.getId());
                    favorite.setName(nameField.getText().toString());
                    // set thumb
                    ReadDatabaseProvider.DatabaseHelper dh = ReadDatabaseProvider.DatabaseHelper.getInstance(activity);
                    // The preview follows the newly chosen camera and is looked up by that
                    // camera's own recorder id.
                    Bitmap bm = dh.loadPreview(selectedCamera.getRecorderId(), selectedCamera.getId());
                    favorite.setImage(bm);
                    dh.closeDatabase();
                    updateFavorite(favorite);
                    selectedRecorder = null;
                    selectedCamera = null;
                // No break above: after a save the positive case falls through to here, so both
                // buttons close the form with the real dismiss.
                case DialogInterface.BUTTON_NEGATIVE:
                    super.dismiss();
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // create edit form layout
            LayoutInflater li = LayoutInflater.from(getContext());
            View view = li.inflate(R.layout.dialog_edit_favorite, null);
            nameField = (EditText) view.findViewById(R.id.edit_fav_name_et);
            nameField.setText(this.favorite.getName());
            recorderField = (EditText) view.findViewById(R.id.edit_fav_recorder_et);
            // TYPE_NULL keeps the soft keyboard away; these fields are filled only through the
            // pickers that a tap opens.
            recorderField.setInputType(InputType.TYPE_NULL);
            recorderLabel = (TextView) view.findViewById(R.id.edit_fav_recorder_tv);
            cameraField = (EditText) view.findViewById(R.id.edit_fav_camera_et);
            if (selectedCamera != null) {
                cameraField.setText(selectedCamera.getName());
            }
            cameraField.setInputType(InputType.TYPE_NULL);
            cameraLabel = (TextView) view.findViewById(R.id.edit_fav_camera_tv);
            // prepare picker
            recorderField.setOnClickListener(pickerClickListener);
            if (selectedRecorder != null) {
                recorderField.setText(selectedRecorder.getName());
            }
            cameraField.setOnClickListener(pickerClickListener);

            // set view and buttons
            setView(view);
            setButton(BUTTON_NEGATIVE, this.getContext().getString(R.string.cancel), this);
            setButton(BUTTON_POSITIVE, this.getContext().getString(R.string.save), this);
            // The view and buttons are set before super.onCreate, which builds the AlertDialog
            // content from them.
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Receives the favorite whose row was tapped outside its edit and delete buttons.
     */
    public interface FavoriteListener {
        void onFavoriteClicked(Marker favorite);
    }

}
