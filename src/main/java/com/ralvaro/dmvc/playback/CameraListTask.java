package com.ralvaro.dmvc.playback;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.Toast;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.gesture.RecorderAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Performs an asynchronous request to read all cameras of one recorder.
 */
public class CameraListTask extends AsyncTask<Boolean, Integer, List<Camera>> {

	private MainActivity activity;
	private ServerConfig recorder;
	private RecorderAdapter adapter;
	private SparseArray<List<Camera>> cameraMap;
	private CameraClient cameraLoader;
	private boolean fullSync;
	
	/**
	 * Performs an asynchronous request to read all cameras of one recorder.
	 * @param activity The main activity
	 * @param recorder The recorder
	 * @param adapter The recorder adapter
	 */
	public CameraListTask(MainActivity activity, ServerConfig recorder, RecorderAdapter adapter) {
		this.activity = activity;
		this.recorder = recorder;
		this.adapter = adapter;
		cameraMap = this.adapter.getCameras();
		cameraLoader = new CameraClient(activity);
	}

	/**
	 * Only deletes: the favorites, daily tracks and then cameras that match values are removed, in
	 * that order.
	 */
	private void deleteMatchingRows(DatabaseHelper dbHelper, ContentValues values) {
		dbHelper.deleteEntities(values, DatabaseHelper.FAVORITE_INDEX);
		dbHelper.deleteEntities(values, DatabaseHelper.DAILY_TRACK_INDEX);
		dbHelper.deleteEntities(values, DatabaseHelper.CAMERA_INDEX);
	}
	
	/**
	 * Merges the server list with stored cameras, sets the recorder update status, saves both and
	 * publishes the list to the adapter. Runs from onPostExecute on the UI thread.
	 */
	private void updateCameras(List<Camera> cameras) {
		synchronized (this) {
			boolean[] used = null;
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(this.activity);
			ContentValues values;
			// A null or empty server result removes every stored row of this recorder.
			if (cameras == null || cameras.size() == 0) {
				values = new ContentValues();
				values.put("recorder_id", this.recorder.getId());
				deleteMatchingRows(dbHelper, values);
			} else {
				// used[i] marks server cameras that already have a stored row, so they get updated
				// instead of inserted.
				used = new boolean[cameras.size()];
				Arrays.fill(used, false);
				// Full sync keeps the stored name and resolutions of cameras still reported and
				// deletes only cameras the server no longer lists.
				if (this.fullSync) {
					List<Camera> dbCameras = dbHelper.findCameras(this.recorder.getId());
					boolean match;
					for (Camera dbCamera : dbCameras) {
						match = false;
						for (int i = 0; i < cameras.size(); i++) {
							Camera camera = cameras.get(i);
							if (camera.getId() == dbCamera.getId()) {
								camera.setName(dbCamera.getName());
								camera.setMobileResolution(dbCamera.getMobileResolution());
								camera.setWifiResolution(dbCamera.getWifiResolution());
								match = true;
								used[i] = true;
								break;
							}
						}
						if (!match) {
							values = new ContentValues();
							// Keyed by the stored camera's recorder id and camera id.
							values.put("recorder_id", dbCamera.getRecorderId());
							values.put("camera_id", dbCamera.getId());
							deleteMatchingRows(dbHelper, values);
						}
					}
				} else {
					// Without full sync all rows of the recorder are wiped; used stays all false,
					// so every camera is inserted anew.
					values = new ContentValues();
					values.put("recorder_id", this.recorder.getId());
					deleteMatchingRows(dbHelper, values);
				}
			}
			// The update status is 3 for a null result, 4 for an empty list and 0 otherwise. Null
			// becomes an empty list so the map never holds null.
			if (cameras == null) {
				this.recorder.setUpdateStatus(3);
				cameras = new ArrayList<Camera>();
			} else if (cameras.size() == 0) {
				this.recorder.setUpdateStatus(4);
			} else {
				this.recorder.setUpdateStatus(0);
				for (int i = 0; i < cameras.size(); i++) {
					Camera camera = cameras.get(i);
					camera.setRecorderId(this.recorder.getId());
					if (!used[i]) {
						dbHelper.insertEntity(camera, DatabaseHelper.CAMERA_INDEX);
					} else {
						dbHelper.updateEntity(camera, DatabaseHelper.CAMERA_INDEX);
					}
					// Only the first six cameras, indexes 0 to 5, get a preview loaded.
					if (i < 6) {
						this.adapter.loadPreview(this.recorder, camera);
					}
				}
			}
			dbHelper.updateEntity(this.recorder, DatabaseHelper.RECORDER_INDEX);
			dbHelper.closeDatabase();
			// Replaces any earlier list stored under this recorder id.
			this.cameraMap.put(this.recorder.getId(), cameras);
			this.adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected List<Camera> doInBackground(Boolean... params) {
		// The caller must pass one Boolean; calling execute with no arguments throws here.
		this.fullSync = params[0];
		return cameraLoader.listCameras(recorder);
	}

	@Override
	protected void onPreExecute() {
		// Do nothing.
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		showToast(progress);
	}

	@Override
	protected void onPostExecute(List<Camera> cameras) {
		showCameras(cameras);
	}
	
	/**
	 * Loads the list of cameras from server.
	 * @param fullSync If set, a previous known camera list will be merged.
	 * @return The list of cameras of the recorder.
	 */
	protected List<Camera> loadCameras(Boolean... fullSync) {
		// Runs the request on the caller's thread, unlike execute.
		this.fullSync = fullSync[0];
		return this.cameraLoader.listCameras(this.recorder);
	}
	
	/**
	 * Updates database and sets the camera list when request is finished.
	 * @param cameras The list of cameras of the recorder.
	 */
	protected void showCameras(List<Camera> cameras) {
		updateCameras(cameras);
	}
	
	/**
	 * resourceId[0] must be a string resource id.
	 */
	protected void showToast(Integer... resourceId) {
		Toast.makeText(this.activity, resourceId[0], Toast.LENGTH_SHORT).show();
	}
}
