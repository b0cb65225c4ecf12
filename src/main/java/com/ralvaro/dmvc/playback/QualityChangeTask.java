/*
 * Changes a camera's stream resolution on the recorder and keeps the camera's stored resolution in
 * step. doInBackground maps a radio button id to a quality label and asks the recorder to apply
 * it, or counts the change as done when the view has no MJPEG support. applyQuality then stores
 * the label as the mobile or wifi resolution and saves the camera on a separate thread. On failure
 * it instead re-checks the radio button for the resolution still stored.
 */
package com.ralvaro.dmvc.playback;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RadioButton;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.NetworkUtils;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;

public class QualityChangeTask extends AsyncTask<Integer, Void, Void> {

	private MainActivity activity;
	private Camera camera;
	private ServerConfig recorder;
	private CameraClient qualityLoader;
	private int qualityId;
	/**
	 * If the id matches none of the four cases, the label keeps its prior value, which is null on
	 * a fresh task.
	 */
	private String qualityLabel;
	private int result;
	
	public QualityChangeTask(MainActivity activity, Camera camera, ServerConfig recorder) {
		this.camera = camera;
		this.recorder = recorder;
		this.activity = activity;
		this.qualityLoader = new CameraClient(this.activity);
	}
	
	private void saveCameraAsync() {
	    // Moves the database write off the UI thread, since applyQuality runs from onPostExecute.
	    // The camera it saves is the same object just updated.
	    Thread thread = new Thread(new Runnable() {

	      @Override
	      public void run() {
	        DatabaseHelper dbHelper = DatabaseHelper.getInstance(QualityChangeTask.this.activity);
	        dbHelper.updateEntity(camera, DatabaseHelper.CAMERA_INDEX);
	        dbHelper.closeDatabase();
	      }
	    });
	    thread.start();
	  }
	
	@Override
	protected Void doInBackground(Integer... qualityId) {
		this.qualityId = qualityId[0];
		switch(this.qualityId) {
		case R.id.lc_quality_qcif:
			this.qualityLabel = this.activity.getString(R.string.qcif);
			break;
		case R.id.lc_quality_cif:
			this.qualityLabel = this.activity.getString(R.string.cif);
			break;
		case R.id.lc_quality_4cif:
			this.qualityLabel = this.activity.getString(R.string._4cif);
			break;
		case R.id.lc_quality_full_hd:
			this.qualityLabel = this.activity.getString(R.string.full_hd);
			break;
		}
		// Without MJPEG support no request is sent, and the result is set to 200 so that
		// applyQuality takes the success path.
		if (this.activity.getCameraView().isMjpegSupport()) {
			this.result = this.qualityLoader.setResolution(this.recorder, this.camera, this.qualityLabel);
		} else {
			this.result = 200; //fake success
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		this.activity.getCameraView().setIsRequesting(true);
		this.activity.getProgressBar().setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPostExecute(Void result) {
		applyQuality(result);
	}

	protected Void resolveQuality(Integer... qualityId) {
		return doInBackground(qualityId);
	}
	
	protected void applyQuality(Void result) {
		this.activity.getCameraView().setIsRequesting(false);
		// A mobile network selects the mobile resolution, any other type the wifi resolution, both
		// here and when restoring.
		int networkType = NetworkUtils.getActiveNetworkType(this.activity);
		// Returns before changing anything when no camera is set, leaving the radio buttons as
		// they are.
		if (this.camera == null) {
			return;
		}
		if (this.result == 200) {
			//success
			if (networkType == ConnectivityManager.TYPE_MOBILE) {
				this.camera.setMobileResolution(this.qualityLabel);
			} else {
				this.camera.setWifiResolution(this.qualityLabel);
			}
			this.activity.getCameraView().setCamera(this.camera);
			saveCameraAsync();
		} else {
			//fail - restore radio buttons
			String qr;
			if (networkType == ConnectivityManager.TYPE_MOBILE) {
				qr = this.camera.getMobileResolution();
			} else {
				qr = this.camera.getWifiResolution();
			}
			// For example, on wifi with a stored wifi resolution equal to the CIF label, the CIF
			// button is checked again, undoing the user's selection.
			RadioButton qrb = this.activity.getQualityRadioButton(qr);
			qrb.setChecked(true);
		}
	}
	
}
