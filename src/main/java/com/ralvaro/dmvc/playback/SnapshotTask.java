/*
 * Fetches a live frame from one camera to use as its thumbnail, retrying while the fetch returns
 * null, then saves the camera and refreshes the adapter. doInBackground makes up to three attempts
 * with growing delays. onSnapshotResult, called from onPostExecute, writes the camera to the
 * database whether or not a frame arrived.
 */
package com.ralvaro.dmvc.playback;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.gesture.RecorderAdapter;

/**
 * Performs an asynchronous request for updating camera thumbnails.
 */
public class SnapshotTask extends AsyncTask<Integer, Integer, Void> {

	private MainActivity activity;
	private RecorderAdapter adapter;
	private Camera camera;
	private ServerConfig recorder;
	private CameraClient cameraLoader;
	
	public SnapshotTask(MainActivity activity, RecorderAdapter adapter, Camera camera, ServerConfig recorder) {
		this.activity = activity;
		this.adapter = adapter;
		this.camera = camera;
		this.recorder = recorder;
		this.cameraLoader = new CameraClient(this.activity);
	}
	
	/**
	 * Synchronized on the task. Because it calls notifyDataSetChanged, it belongs on the UI
	 * thread, as when reached from onPostExecute.
	 */
	private synchronized void saveCamera() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this.activity);
		dbHelper.updateEntity(this.camera, DatabaseHelper.CAMERA_INDEX);
		dbHelper.closeDatabase();
		this.adapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	protected Void doInBackground(Integer... positions) {
		int failCount = 0;
		Bitmap bitmap = null;
		// Sleeps before each attempt for 100, 200 and then 300 ms, so there are at most three
		// fetches and 600 ms of waiting. An interrupt only cuts one sleep short.
		while (bitmap == null && failCount < 3) {
			failCount++;
			long sleepTime = failCount * 100L;
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				//ignore exception
			}
			bitmap = this.cameraLoader.fetchLiveFrame(this.recorder, this.camera);
		}
		// When every attempt fails, the previous thumbnail stays and the camera is still saved
		// afterwards.
		if (bitmap != null) {
			this.camera.setThumbnail(bitmap);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onSnapshotResult(result);
	}
	
	/**
	 * Pulls a snapshot from a camera and sets the thumbnail.
	 */
	protected Void fetchSnapshot(Integer... positions) {
		return doInBackground(positions);
	}

	/**
	 * Saves the new image.
	 * @param result Not in use.
	 */
	protected void onSnapshotResult(Void result) {
		saveCamera();
	}
	
}
