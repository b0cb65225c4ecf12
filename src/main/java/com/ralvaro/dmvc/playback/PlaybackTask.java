/*
 * Runs one playback control request for a camera off the UI thread and shows the result in the
 * speed label. doInBackground passes the button id to applyCommand, which maps it to a
 * CameraClient command and stores the status in result. If that status is not 200, the server is
 * asked for track mode when MJPEG is supported, and the same command is replayed with retry set,
 * so speeds are not stepped twice and the time dialog does not open again. The speed indices are
 * static, so they carry over between tasks. For the track-time button the worker thread blocks
 * while TrackTimeDialog runs on the UI thread and fills in trackTime.
 */
package com.ralvaro.dmvc.playback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.mjpeg.MjpegView;
import com.ralvaro.dmvc.timepicker.DatePickerFragment;
import com.ralvaro.dmvc.timepicker.OnDateSetListener;
import com.ralvaro.dmvc.timepicker.TimePicker;
import com.ralvaro.dmvc.timepicker.TimePickerDialog;

import java.util.Calendar;

public class PlaybackTask extends AsyncTask<Integer, Integer, Integer> {

	/**
	 * Speed exponents for fast forward and fast backward; onPostExecute shows 2 raised to them, so
	 * 3 becomes 8x. Being static, they keep stepping up across successive task instances until
	 * another command resets both to 0.
	 */
	private static int forward_speed_idx = 0;
	private static int backward_speed_idx = 0;
	private Integer command;

	private MjpegView mjpegView;
	private TextView speedTextView;
	private HorizontalScrollView playbackLayout;
	private LinearLayout playbackButtonLayout;

	private Camera camera;
	private ServerConfig server;
	private MainActivity activity;
	/**
	 * Status of the last request; 200 means success and -1 marks a track-time pick that produced
	 * no time.
	 */
	private int result;

	private CameraClient requestSender;
	private StorageHelper inputValidator;

	private Runnable pickTimeRunnable;
	/**
	 * Date and time chosen in TrackTimeDialog, or null when it was cancelled; read by the worker
	 * thread after the dialog wakes it.
	 */
	private String trackTime = null;

	public PlaybackTask(MainActivity activity, Camera camera,
			ServerConfig server) {
		this.camera = camera;
		this.server = server;
		this.activity = activity;
		this.mjpegView = activity.getCameraView();
		this.speedTextView = activity.getSpeedTextView();
		this.playbackLayout = activity.getPlaybackLayout();
		// The scroll view's first child holds the playback buttons; onPostExecute looks up the
		// stop button in it.
		this.playbackButtonLayout = (LinearLayout) playbackLayout.getChildAt(0);

		requestSender = new CameraClient(activity);
		inputValidator = new StorageHelper(activity);
	}

	@Override
	protected void onPreExecute() {
		// Marks the camera view as busy until onPostExecute clears the flag.
		mjpegView.setIsRequesting(true);
		activity.getProgressBar().setVisibility(android.view.View.VISIBLE);
	}

	/**
	 * Sends the request for the current command and stores its status in result. With retry set,
	 * the fast buttons reuse the current speed instead of stepping it, and the track-time button
	 * reuses trackTime instead of opening the dialog again.
	 */
	private void applyCommand(boolean retry) {
		switch (command.intValue()) {
		case (R.id.begin_of_track_btn):
			backward_speed_idx = 0;
			forward_speed_idx = 0;
			result = requestSender.sendCommand(server, camera, "setPos",
					PlaybackTask.forward_speed_idx, "begin",
					mjpegView.isMjpegSupport());
			break;
		case (R.id.backward_btn):
			backward_speed_idx = 0;
			forward_speed_idx = 0;
			result = requestSender.sendCommand(server, camera, "playBW",
					PlaybackTask.backward_speed_idx, null,
					mjpegView.isMjpegSupport());
			break;
		case (R.id.fast_backward_btn):
			if (!retry) {
				// Steps the speed through 1 to 7 and then wraps to 0: 6 becomes 7, and 7 becomes
				// 8, which is reset to 0 and shown as -1x.
				backward_speed_idx++;
				if (backward_speed_idx > 7) {
					backward_speed_idx = 0;
				}
				if (backward_speed_idx != 7)
					backward_speed_idx = backward_speed_idx % 7;

				// Changing direction drops the speed built up in the other direction.
				forward_speed_idx = 0;
			}
			result = requestSender.sendCommand(server, camera, "playBW",
					backward_speed_idx, null, mjpegView.isMjpegSupport());
			break;
		case (R.id.step_backward_btn):
			backward_speed_idx = 0;
			forward_speed_idx = 0;
			result = requestSender.sendCommand(server, camera, "singleBW", 0,
					null, mjpegView.isMjpegSupport());
			break;
		case (R.id.step_forward_btn):
			backward_speed_idx = 0;
			forward_speed_idx = 0;
			result = requestSender.sendCommand(server, camera, "singleFW", 0,
					null, mjpegView.isMjpegSupport());
			break;
		case (R.id.forward_btn):
			backward_speed_idx = 0;
			forward_speed_idx = 0;
			result = requestSender.sendCommand(server, camera, "playFW",
					PlaybackTask.forward_speed_idx, null,
					mjpegView.isMjpegSupport());
			break;
		case (R.id.fast_forward_btn):
			if (!retry) {
				// Same cycle as fast backward: after 7 the index wraps to 0, which is shown as 1x.
				forward_speed_idx++;
				if (forward_speed_idx > 7) {
					forward_speed_idx = 0;
				}
				if (forward_speed_idx != 7)
					forward_speed_idx = forward_speed_idx % 7;

				backward_speed_idx = 0;
			}
			result = requestSender.sendCommand(server, camera, "playFW",
					forward_speed_idx, null, mjpegView.isMjpegSupport());
			break;
		case (R.id.end_of_track_btn):
			backward_speed_idx = 0;
			forward_speed_idx = 0;
			result = requestSender.sendCommand(server, camera, "setPos",
					PlaybackTask.forward_speed_idx, "end",
					mjpegView.isMjpegSupport());
			break;
		case (R.id.stop_btn):
			backward_speed_idx = 0;
			forward_speed_idx = 0;
			result = requestSender.sendCommand(server, camera, "pause",
					forward_speed_idx, null, mjpegView.isMjpegSupport());
			break;
		case (R.id.pick_track_time_btn):
			backward_speed_idx = 0;
			forward_speed_idx = 0;

			if (!retry) {
				// Show the dialog on the UI thread and block this worker
				// thread until the dialog has been dismissed.
				pickTimeRunnable = new Runnable() {
					@Override
					public void run() {
						TrackTimeDialog trackTimeDialog = new TrackTimeDialog();
						trackTimeDialog.show();
						trackTimeDialog
								.setOnDismissListener(new AlertDialog.OnDismissListener() {
									@Override
									public void onDismiss(
											DialogInterface dialog) {
										synchronized (pickTimeRunnable) {
											pickTimeRunnable.notify();
										}
									}
								});
					}
				};
				// The runnable is posted while this thread holds its monitor, and wait releases
				// it, so the notify in onDismiss cannot run before this thread starts waiting.
				synchronized (pickTimeRunnable) {
					activity.runOnUiThread(pickTimeRunnable);
					try {
						pickTimeRunnable.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// A null time means the dialog was cancelled, so no request is sent and result becomes
			// -1.
			if (trackTime != null) {
				mjpegView.clearTrackTimeLimit();
				mjpegView.setTrackTime(trackTime);
				// The position is sent with speed 0 and the chosen date and time as its argument.
				// This happens between clearing and reapplying the view's track time limit.
				result = requestSender.sendCommand(server, camera, "setPos",
						0, trackTime, mjpegView.isMjpegSupport());
				mjpegView.setTrackTimeLimit(3000);
			} else {
				result = -1;
			}
			break;
		case (R.id.track_btn):
			backward_speed_idx = 0;
			forward_speed_idx = 0;
			// Toggles between live and track mode. Without MJPEG support no request is made:
			// leaving live only stops the view's fetching, and both directions report 200 locally.
			if (mjpegView.getStreamMode().equals("live")) {
				if(mjpegView.isMjpegSupport()) {
					result = requestSender.setMode(server, camera, "track");
				} else {
					mjpegView.disableFetch();
					result = 200;
				}
			} else {
				if(mjpegView.isMjpegSupport()) {
					result = requestSender.setMode(server, camera, "live");
				} else {
					result = 200;
				}
			}
		default:
			break;
		}
	}

	/**
	 * Here we actually perform the request and get the result
	 */
	@Override
	protected Integer doInBackground(Integer... params) {
		this.command = params[0];
		applyCommand(false);
		
		// A cancelled time pick returns null at once and skips the retry below.
		if( command == R.id.pick_track_time_btn) {
			if( trackTime == null ) return null;
		}
			
		// On failure of any command except the mode toggle, the server is put into track mode when
		// MJPEG is supported, and the command is sent again only if that succeeded. Without MJPEG
		// support the command is resent directly.
		if ( result != 200 && command != R.id.track_btn) {
			if(mjpegView.isMjpegSupport()) {
				result = requestSender.setMode(server, camera, "track");
			}
			if( result == 200 || !mjpegView.isMjpegSupport() ) {
				applyCommand(true);
			}
		}
		return result;
	}

	/**
	 * If something happens to the GUI add it here
	 */
	@Override
	protected void onPostExecute(Integer result) {
		mjpegView.setIsRequesting(false);

		if (command != null) {
			// This check comes first because a cancelled pick arrives with a null result, and
			// comparing it with 200 below would unbox null.
			if (command == R.id.pick_track_time_btn && trackTime == null) {
				return;
			}
		}

		if (result != 200)
			return;

		switch (command) {
		case R.id.begin_of_track_btn:
		case R.id.end_of_track_btn:
		case R.id.stop_btn:
		case R.id.pick_track_time_btn:
			// Position jumps and pause leave playback stopped, shown as 0x.
			speedTextView.setText("0x");
			break;
		case R.id.step_backward_btn:
		case R.id.step_forward_btn:
			speedTextView.setText("0x");
			// Single steps also mark the stop button as selected.
			ImageButton stopBtn = (ImageButton) playbackButtonLayout
					.findViewById(R.id.stop_btn);
			stopBtn.setSelected(true);
			break;
		case R.id.forward_btn:
			// The plain play buttons reset their index to 0, so these branches show 1x and -1x.
			speedTextView.setText(""
					+ (int) Math.pow(2, PlaybackTask.forward_speed_idx) + "x");
			break;
		case R.id.backward_btn:
			speedTextView.setText("-"
					+ (int) Math.pow(2, PlaybackTask.backward_speed_idx) + "x");
			break;
		case R.id.fast_forward_btn:
			// Shows the stepped speed; for example, index 3 is shown as 8x.
			speedTextView.setText(""
					+ (int) Math.pow(2, PlaybackTask.forward_speed_idx) + "x");
			break;
		case R.id.fast_backward_btn:
			speedTextView.setText("-"
					+ (int) Math.pow(2, PlaybackTask.backward_speed_idx) + "x");
			break;
		default:
			break;
		}
	}

	/**
	 * Modal form for a date and a time, each filled in by a picker. It writes the combined value
	 * into trackTime before closing.
	 */
	private class TrackTimeDialog extends AlertDialog implements
			DialogInterface.OnClickListener {

		private EditText dateEditText;
		private EditText timeEditText;
		private String selectedDate;
		private String selectedTime;

		public TrackTimeDialog() {
			super(activity);
		}

		/**
		 * Checks both fields without stopping at the first failure, so every field that is empty
		 * or still shows its prompt is reset to the prompt and turned red.
		 */
		private boolean validateInput() {
			boolean retVal = true;

			String dateText = dateEditText.getText().toString();
			String pickDateText = activity.getString(R.string.pick_date);

			String timeText = timeEditText.getText().toString();
			String pickTimeText = activity.getString(R.string.pick_time);

			if (inputValidator.isBlank(dateText)
					|| pickDateText.equals(dateText)) {
				dateEditText.setText(activity.getString(R.string.pick_date));
				dateEditText.setTextColor(activity.getResources().getColor(
						R.color.Red));
				retVal = false;
			}

			if (inputValidator.isBlank(timeText)
					|| pickTimeText.equals(timeText)) {
				timeEditText.setText(activity.getString(R.string.pick_time));
				timeEditText.setTextColor(activity.getResources().getColor(
						R.color.Red));
				retVal = false;
			}
			return retVal;
		}

		// The dialog is closed only through the buttons in onClick.
		@Override
		public void dismiss() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancel clears trackTime. OK closes the dialog only when both fields are valid;
			// otherwise it stays open because dismiss does nothing. Closing through super.dismiss
			// fires the dismiss listener that wakes the worker thread.
			switch (which) {
			case BUTTON_NEGATIVE:
				PlaybackTask.this.trackTime = null;
				super.dismiss();
				break;
			case BUTTON_POSITIVE:
				if (validateInput()) {
					// selectedTime is six digits in HHmmss form, appended to the value the date
					// picker saved.
					PlaybackTask.this.trackTime = this.selectedDate
							+ this.selectedTime;
					super.dismiss();
				}
				break;
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {

			LayoutInflater layoutInflater = LayoutInflater
					.from(PlaybackTask.this.activity);
			View view = layoutInflater.inflate(
					R.layout.track_time_picker_dialog, null);

			this.dateEditText = (EditText) view.findViewById(R.id.pick_date_et);
			// TYPE_NULL keeps the soft keyboard away, so the fields change only through the
			// pickers opened by the click listeners.
			this.dateEditText.setInputType(InputType.TYPE_NULL);
			this.dateEditText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the red error colour left by a failed validation.
					TrackTimeDialog.this.dateEditText
							.setTextColor(PlaybackTask.this.activity
									.getResources()
									.getColor(R.color.White));
					final DatePickerFragment newDatePickerFragment = DatePickerFragment
							.create();
					newDatePickerFragment
							.setOnDateSetListener(new OnDateSetListener() {
								@Override
								public void onDateSet(String showDate,
										String saveDate) {
									// The picker returns one form of the date for display and a
									// separate form that is kept for the request.
									TrackTimeDialog.this.selectedDate = saveDate;
									TrackTimeDialog.this.dateEditText
											.setText(showDate);
									TrackTimeDialog.this.timeEditText
											.requestFocus();
								}
							});
					newDatePickerFragment.show(
							PlaybackTask.this.activity.getFragmentManager(),
							"datePicker");
				}
			});

			this.timeEditText = (EditText) view.findViewById(R.id.pick_time_et);
			this.timeEditText.setInputType(InputType.TYPE_NULL);
			this.timeEditText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TrackTimeDialog.this.timeEditText
							.setTextColor(PlaybackTask.this.activity
									.getResources().getColor(R.color.White));
					final Calendar c = Calendar.getInstance();
					TimePickerDialog timePickerDialog = new TimePickerDialog(
							PlaybackTask.this.activity,
							new TimePickerDialog.OnTimeSetListener() {

								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute, int second) {
									// Shown as HH:mm:ss, so 9, 5 and 3 give 09:05:03, while
									// selectedTime below becomes 090503.
									String timeStr = (hourOfDay < 10 ? "0"
											+ hourOfDay : hourOfDay)
											+ ":"
											+ (minute < 10 ? "0" + minute
													: minute)
											+ ":"
											+ (second < 10 ? "0" + second
													: second);
									TrackTimeDialog.this.timeEditText
											.setText(timeStr);

									TrackTimeDialog.this.selectedTime = "";
									TrackTimeDialog.this.selectedTime += (hourOfDay < 10 ? "0"
											+ hourOfDay : hourOfDay);
									TrackTimeDialog.this.selectedTime += (minute < 10 ? "0"
											+ minute : minute);
									TrackTimeDialog.this.selectedTime += (second < 10 ? "0"
											+ second : second);

								}
							}, c.get(Calendar.HOUR_OF_DAY),
							c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
							true);
					timePickerDialog.show();
				}
			});

			setView(view);
			setButton(BUTTON_NEGATIVE,
					PlaybackTask.this.activity.getString(R.string.cancel), this);
			setButton(BUTTON_POSITIVE,
					PlaybackTask.this.activity.getString(R.string.ok), this);
			setTitle(R.string.pick_track_time);

			// The view, buttons and title are set before super.onCreate, so AlertDialog builds its
			// layout with them.
			super.onCreate(savedInstanceState);
		}
	}
}
