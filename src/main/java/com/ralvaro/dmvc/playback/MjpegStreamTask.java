/*
 * Opens an MJPEG stream for one camera of a recorder and hands it to an MjpegView. onPreExecute
 * first stops the view's current playback and frame thread and records the camera and recorder on
 * the activity. doInBackground then checks whether the recorder supports MJPEG and, if so, opens
 * the stream for the given mode and network type. Finally, showStream either shows the no-stream
 * image or attaches the stream, starts the view and shows the controls with their scheduled
 * hiding.
 */
package com.ralvaro.dmvc.playback;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.mjpeg.MjpegSource;
import com.ralvaro.dmvc.mjpeg.MjpegView;

import java.util.Date;

public class MjpegStreamTask extends AsyncTask<Void, Integer, Void> {

	/**
	 * Stays null when the recorder lacks MJPEG support or when openMjpegStream returns null.
	 * showStream tells these cases apart through the view's support flag.
	 */
	private MjpegSource stream = null;
	
	private MainActivity activity;
	private MjpegView mjpegView;
	private Camera camera;
	private ServerConfig recorder;
	private String mode;
	private int networkType;
	private CameraClient cameraLoader;
	private long timeoutMillis = 30000;
	private TextView statusText;
	
	public MjpegStreamTask(MjpegView mjpegView, ServerConfig recorder, Camera camera, String mode, int networkType) {
		this.mjpegView = mjpegView;
		this.recorder = recorder;
		this.camera = camera;
		this.mode = mode;
		this.networkType = networkType;
		// The view's context must be the MainActivity, or this cast throws ClassCastException.
		this.activity = (MainActivity)this.mjpegView.getContext();
		this.statusText = this.activity.getRecorderNameTextView();
		this.cameraLoader = new CameraClient(this.activity);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (this.cameraLoader.supportsMjpeg(this.recorder)) {
			this.mjpegView.setMjpegSupport(true);
			this.stream = this.cameraLoader.openMjpegStream(this.recorder, this.camera, this.mode, this.networkType);
		} else {
			this.mjpegView.setMjpegSupport(false);
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		this.activity.getProgressBar().setVisibility(View.VISIBLE);
		this.activity.getNoStreamImageView().setVisibility(View.GONE);
		this.mjpegView.setVisibility(View.INVISIBLE);
		this.mjpegView.setIsRequesting(true);
		this.mjpegView.setNextCamera(this.camera);
		this.mjpegView.disablePauseCheck();
		this.mjpegView.stall();
		// Turns off HTTP keep-alive for the whole process before the new connection is opened in
		// doInBackground.
		System.setProperty("http.keepAlive", "false");
		this.activity.setCamera(this.camera);
		this.activity.setRecorder(this.recorder);
		this.mjpegView.stop();
		this.mjpegView.stopFrameThread();
	}

	@Override
	protected void onPostExecute(Void params) {
		showStream(params);
	}
	
	protected Void loadStream(Void... params) {
		return doInBackground(params);
	}

	protected void showStream(Void params) {
		// Only a supported recorder with a null stream counts as unavailable. When support is
		// false, the view gets a null source and is still started and shown.
		if (this.mjpegView.isMjpegSupport() && this.stream == null) {
			//stream unavailable
			this.activity.getProgressBar().setVisibility(View.GONE);
			this.activity.getNoStreamImageView().setVisibility(View.VISIBLE);
		} else {
			this.mjpegView.setSource(this.stream);
			this.mjpegView.start();
			this.mjpegView.setIsRequesting(false);
			this.mjpegView.setVisibility(View.VISIBLE);
			if (this.mode.equals("live")) {
				// In live mode a pause deadline is set three seconds ahead, for example a current
				// time of 10000 ms gives 13000.
				this.mjpegView.setPauseUntil(new Date().getTime() + 3000);
			}
			this.statusText.setText(this.camera.getName().toString());
			this.activity.showControls();
			this.activity.scheduleHideControls();
		}
	}
}
