/*
 * Sends one pan, tilt, zoom or preset request for a camera off the UI thread. doInBackground first
 * obtains control with a "request" command, unless an earlier task already did, as recorded in the
 * static connected flag. It then maps the integer command to an action and posts a toast for it
 * through publishProgress. onPostExecute clears the camera view's busy flag and, when a preset
 * button was given, highlights that button among its siblings.
 */
package com.ralvaro.dmvc.playback;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;

public class PtzTask extends AsyncTask<Integer, Integer, Void> {

	/**
	 * Set once a control request returns 200 and never reset in this class, so later tasks skip
	 * the request.
	 */
	public static boolean connected = false;

	private MainActivity activity;
	private ServerConfig server;
	private Camera camera;
	private Button selectedButton;
	private CameraClient requestSender;

	private int result;

	/**
	 * The context must be a MainActivity, since it is cast to one.
	 */
	public PtzTask(Context context, ServerConfig server, Camera camera) {
		this.activity = (MainActivity) context;
		this.server = server;
		this.camera = camera;
		this.requestSender = new CameraClient(activity);
	}

	public PtzTask(Context context, ServerConfig server, Camera camera,
			Button selectedButton) {
		this(context, server, camera);
		this.selectedButton = selectedButton;
	}

	/**
	 * Makes the activity's progress bar visible and tells the camera view
	 * that we are requesting.
	 */
	@Override
	protected void onPreExecute() {
		activity.getCameraView().setIsRequesting(true);
		activity.getProgressBar().setVisibility(android.view.View.VISIBLE);
	}

	/**
	 * Here we actually perform the request and get the result
	 */
	@Override
	protected Void doInBackground(Integer... params) {
		Integer command = params[0];
		if (!connected) {
			result = requestSender.sendPtzCommand(server, camera, "request");
			if (result == 200) {
				connected = true;
			}
		}
		if (!connected) {
			publishProgress(R.string.no_control);
			return null;
		}

		// Values from -5 to 0 select moves and zoom; any other value, for example 3, is sent as
		// preset number 3.
		switch (command) {
		case -5:
			publishProgress(R.string.move_down);
			result = requestSender.sendPtzCommand(server, camera, "move_down");
			break;
		case -4:
			publishProgress(R.string.move_up);
			result = requestSender.sendPtzCommand(server, camera, "move_up");
			break;
		case -3:
			publishProgress(R.string.move_left);
			result = requestSender.sendPtzCommand(server, camera, "move_left");
			break;
		case -2:
			publishProgress(R.string.move_right);
			result = requestSender.sendPtzCommand(server, camera, "move_right");
			break;
		case -1:
			publishProgress(R.string.zoom_out);
			result = requestSender.sendPtzCommand(server, camera, "zoom_out");
			break;
		case 0:
			publishProgress(R.string.zoom_in);
			result = requestSender.sendPtzCommand(server, camera, "zoom_in");
			break;
		default:
			publishProgress(R.string.ptz_preset);
			result = requestSender.sendPtzPreset(server, camera, "move_preset",
					command);
			break;
		}
		// The status in result is not passed on, so onPostExecute behaves the same whether the
		// request succeeded or failed.
		return null;
	}

	/**
	 * If something happens to the GUI add it here
	 */
	@Override
	protected void onPostExecute(Void result) {
		activity.getCameraView().setIsRequesting(false);

		if (selectedButton != null) {
			highlightButtons(activity.getPresetButtonLayout());
		}
	}

	@Override
	protected void onProgressUpdate(Integer... msgId) {
		showToast(msgId);
	}

	protected void showToast(Integer... msgId) {
		// Progress values are string resource ids, shown as short toasts on the UI thread.
		Toast.makeText(activity, msgId[0], Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only direct children that are Buttons are recoloured: the one whose id matches
	 * selectedButton turns light blue and the rest turn white.
	 */
	private void highlightButtons(ViewGroup grp) {
		View child = null;
		for (int i = 0; i < grp.getChildCount(); ++i) {
			child = grp.getChildAt(i);
			if (child instanceof Button) {
				Button b = (Button) child;
				if (b.getId() != selectedButton.getId())
					b.setTextColor(activity.getResources().getColor(
							R.color.White));
				else
					b.setTextColor(activity.getResources().getColor(
							R.color.LightBlue));
			}
		}
	}
}
