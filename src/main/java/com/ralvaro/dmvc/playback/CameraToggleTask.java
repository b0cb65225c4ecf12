/*
 * Sends a relay switch request for one camera of a recorder on a background thread, then clears
 * the camera view's requesting flag. The progress bar is shown first, in onPreExecute.
 */
package com.ralvaro.dmvc.playback;

import android.os.AsyncTask;
import android.view.View;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;

public class CameraToggleTask extends AsyncTask<Integer, Void, Void> {

	private MainActivity activity;
	private Camera camera;
	private ServerConfig recorder;
	private CameraClient cameraLoader;
	
	/**
	 * Status code from switchRelay. It is written on the worker thread and compared with 200 in
	 * applyResult.
	 */
	private int result;
	
	public CameraToggleTask(MainActivity activity, ServerConfig recorder, Camera camera) {
		this.activity = activity;
		this.recorder = recorder;
		this.camera = camera;
		this.cameraLoader = new CameraClient(this.activity);
	}
	
	@Override
	protected Void doInBackground(Integer... gridPosition) {
		// Grid positions start at zero and channels start at one, so position 0 sends channel 1
		// and position 3 sends channel 4.
		int channel = gridPosition[0] + 1;
		this.result = this.cameraLoader.switchRelay(this.recorder, this.camera, channel, "on");
		return null;
	}

	@Override
	protected void onPreExecute() {
		this.activity.getProgressBar().setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPostExecute(Void result) {
		applyResult(result);
	};

	/**
	 * Runs the request on the caller's own thread without execute, so neither onPreExecute nor
	 * applyResult is triggered.
	 */
	protected Void toggleCamera(Integer... gridPosition) {
		return doInBackground(gridPosition);
	}
	
	protected void applyResult(Void result) {
		this.activity.getCameraView().setIsRequesting(false);
		if (this.result == 200) {
			//success
		} else {
			//fail
		}
	}
	
}
