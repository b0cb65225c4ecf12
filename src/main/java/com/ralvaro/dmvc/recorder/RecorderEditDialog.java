/*
 * Edits an existing recorder or creates a new one in a dialog, saves it to the recorder table,
 * then has the owning fragment reload its list through refreshRecorders. A null recorder means a
 * new entry. onCreate inflates the views, seeds the two StreamSettings objects from the recorder
 * or from defaults, and wires the seek bars to write straight into those objects. On Save, onClick
 * runs validateInputs and calls saveRecorder only if it passes. dismiss() does nothing, so a
 * failed check leaves the dialog open, and every intended close goes through super.dismiss().
 */
package com.ralvaro.dmvc.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;

public class RecorderEditDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	private Context context;
	private StorageHelper validator;
	private RecorderListFragment listener;
	private EditText nameEdit;
	private EditText ipEdit;
	private EditText loginEdit;
	private EditText passwordEdit;
	private EditText serverIdEdit;
	private EditText portEdit;
	private TextView nameLabel;
	private TextView ipLabel;
	private TextView loginLabel;
	private TextView passwordLabel;
	private TextView serverIdLabel;
	private TextView portLabel;
	private SeekBar wifiQualitySeek;
	private SeekBar umtsQualitySeek;
	private TextView wifiQualityText;
	private TextView umtsQualityText;
	private SeekBar wifiFpsSeek;
	private SeekBar umtsFpsSeek;
	private TextView wifiFpsText;
	private TextView umtsFpsText;

	/**
	 * Defaults for a new recorder are wifi quality 50 and fps 4, and UMTS quality 20 and fps 4;
	 * onCreate replaces both objects when an existing recorder is edited.
	 */
	private StreamSettings wifiSettings = new StreamSettings(50, 4);
	private StreamSettings umtsSettings = new StreamSettings(20, 4);

	/**
	 * Null when adding a recorder; when editing, its id and update status carry over into the
	 * saved copy.
	 */
	private ServerConfig recorder;

	public RecorderEditDialog(Context context, RecorderListFragment listener,
			ServerConfig recorder) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.recorder = recorder;

		// Used only for its isBlank check in validateInputs.
		validator = new StorageHelper(this.context);
	}

	/**
	 * Returns null for any text Integer.parseInt rejects, such as "", "80a" or "99999999999"
	 * (beyond the int range), so the caller tests for null instead of catching an exception.
	 */
	private Integer parseIntOrNull(String text) {
		Integer result = null;
		try {
			result = Integer.parseInt(text);
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Called only from onCreate when recorder is non-null, after every view has been looked up.
	 * IME_ACTION_DONE gives each field a Done key, and IME_FLAG_NO_EXTRACT_UI stops the keyboard
	 * from switching to a full-screen editor in landscape.
	 */
	private void fillFields() {

		setTitle(R.string.edit_recorder);

		nameEdit.setText(recorder.getName());
		nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		ipEdit.setText(recorder.getAddress());
		ipEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		loginEdit.setText(recorder.getUsername());
		loginEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		passwordEdit.setText(recorder.getPassword());
		passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		serverIdEdit.setText(recorder.getHost());
		serverIdEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// The int port becomes text by concatenation, so 3377 is shown as "3377".
		portEdit.setText(recorder.getPort() + "");
		portEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// onCreate has already set all four bars from these same settings objects before calling
		// this method.
		wifiQualitySeek.setProgress(wifiSettings.getQuality());
		wifiQualityText.setText(wifiSettings.getQuality()+"");

		wifiFpsSeek.setProgress(wifiSettings.getFps());
		wifiFpsText.setText(wifiSettings.getFps()+"");
	}

	/**
	 * Builds a fresh ServerConfig from the fields instead of changing recorder, so recorder still
	 * holds the stored values for the differsFrom comparison below. It must run only after
	 * validateInputs has returned true, because the port parse here throws on text that is not a
	 * number.
	 */
	private void saveRecorder() {

		ServerConfig deviceServerConfig = new ServerConfig();

		deviceServerConfig.setName(nameEdit.getText().toString());
		deviceServerConfig.setAddress(ipEdit.getText().toString());
		deviceServerConfig.setHost(serverIdEdit.getText().toString());
		deviceServerConfig.setPort(Integer.parseInt(portEdit.getText().toString()));
        deviceServerConfig.setUsername(loginEdit.getText().toString());
        deviceServerConfig.setPassword(passwordEdit.getText().toString());

        // Stream values come from the settings objects that the seek-bar listeners keep current,
        // not from the bars themselves.
        deviceServerConfig.setWifiQuality(wifiSettings.getQuality());
        deviceServerConfig.setWifiFps(wifiSettings.getFps());
        deviceServerConfig.setUmtsQuality(umtsSettings.getQuality());
        deviceServerConfig.setUmtsFps(umtsSettings.getFps());

		// The helper is closed right after the single write, and refreshRecorders then fetches it
		// again for its own query.
		ReadDatabaseProvider.DatabaseHelper dbHelper = ReadDatabaseProvider.DatabaseHelper.getInstance(context);

		if (recorder != null) {
			deviceServerConfig.setId(recorder.getId());
			// A changed recorder gets update status 2, the same as a new one; an unchanged one keeps
			// its stored update status.
			if (recorder.differsFrom(deviceServerConfig)) {
				deviceServerConfig.setUpdateStatus(2);
			} else {
				deviceServerConfig.setUpdateStatus(recorder.getUpdateStatus());
			}
			dbHelper.updateEntity(deviceServerConfig, ReadDatabaseProvider.DatabaseHelper.RECORDER_INDEX);
		} else {
			deviceServerConfig.setUpdateStatus(2);
			dbHelper.insertEntity(deviceServerConfig, ReadDatabaseProvider.DatabaseHelper.RECORDER_INDEX);
		}

		dbHelper.closeDatabase();

		// The list is rebuilt from the database, so the new or changed row appears without the
		// dialog touching the adapter.
		listener.refreshRecorders();
	}

	/**
	 * Checks every field without stopping at the first failure, so all bad labels turn red
	 * together, and a fixed field's label goes back to white on the next Save. Name, address,
	 * login, password and host must not be blank, and the port must parse as an int.
	 */
	private boolean validateInputs() {

		boolean result = true;

		if (validator.isBlank(nameEdit.getText().toString())) {
			result = false;
			nameLabel.setTextColor(context.getResources().getColor(
					R.color.Red));
		} else {
			nameLabel.setTextColor(context.getResources().getColor(
					R.color.White));
		}

		if (validator.isBlank(ipEdit.getText().toString())) {
			result = false;
			ipLabel.setTextColor(context.getResources()
					.getColor(R.color.Red));
		} else {
			ipLabel.setTextColor(context.getResources().getColor(
					R.color.White));
		}

		if (validator.isBlank(loginEdit.getText().toString())) {
			result = false;
			loginLabel.setTextColor(context.getResources().getColor(
					R.color.Red));
		} else {
			loginLabel.setTextColor(context.getResources().getColor(
					R.color.White));
		}

		if (validator.isBlank(passwordEdit.getText().toString())) {
			result = false;
			passwordLabel.setTextColor(context.getResources().getColor(
					R.color.Red));
		} else {
			passwordLabel.setTextColor(context.getResources().getColor(
					R.color.White));
		}

		if (validator.isBlank(serverIdEdit.getText().toString())) {
			result = false;
			serverIdLabel.setTextColor(context.getResources().getColor(
					R.color.Red));
		} else {
			serverIdLabel.setTextColor(context.getResources().getColor(
					R.color.White));
		}

		if (parseIntOrNull(portEdit.getText().toString()) == null) {
			result = false;
			portLabel.setTextColor(context.getResources().getColor(
					R.color.Red));
			// The bad port text is cleared and a toast is shown; for example, "33a7" empties the
			// field and makes the method return false.
			portEdit.setText("");
			Toast.makeText(context, context.getString(R.string.invalid_port),
					Toast.LENGTH_SHORT).show();
		} else {
			portLabel.setTextColor(context.getResources().getColor(
					R.color.White));
		}

		return result;
	}

	/**
	 * AlertDialog calls dismiss() by itself after any button click. Making dismiss() do nothing
	 * keeps the dialog open when validation fails, so each intended close calls super.dismiss()
	 * instead.
	 */
	@Override
	public void dismiss() {
	}

	/**
	 * The back key and a tap outside cancel, which closes the dialog without saving.
	 */
	@Override
	public void cancel() {
		// Dialog.cancel() finishes by calling dismiss(), which here is the override that does
		// nothing, so super.dismiss() is called explicitly to close the dialog.
		super.cancel();
		super.dismiss();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		switch (which) {
		case BUTTON_POSITIVE:
			if (validateInputs()) {
				saveRecorder();
				super.dismiss();
			}

			// Runs after either outcome of the check, so the keyboard is also hidden when the
			// dialog stays open.
			InputMethodManager imm = (InputMethodManager)context.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

			break;

		case BUTTON_NEGATIVE:
			super.dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Stored settings are loaded before any seek bar is set up, so the bars and number labels
		// below start from the recorder's values.
		if (recorder != null) {
			wifiSettings = new StreamSettings(recorder.getWifiQuality(), recorder.getWifiFps());
			umtsSettings = new StreamSettings(recorder.getUmtsQuality(), recorder.getUmtsFps());
		}

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_edit_recorder, null);

        nameLabel = (TextView) view.findViewById(R.id.recorder_name_tv);
        nameEdit = (EditText) view.findViewById(R.id.recorder_name_et);
        ipLabel = (TextView) view.findViewById(R.id.ip_address_tv);
        ipEdit = (EditText) view.findViewById(R.id.ip_address_et);
        loginLabel = (TextView) view.findViewById(R.id.login_name_tv);
        loginEdit = (EditText) view.findViewById(R.id.login_name_et);
        passwordLabel = (TextView) view.findViewById(R.id.password_tv);
        passwordEdit = (EditText) view.findViewById(R.id.password_et);
        serverIdLabel = (TextView) view.findViewById(R.id.iphone_server_id_tv);
        serverIdEdit = (EditText) view.findViewById(R.id.iphone_server_id_et);
        portLabel = (TextView) view.findViewById(R.id.iphone_server_port_tv);
        portEdit = (EditText) view.findViewById(R.id.iphone_server_port_et);

        wifiQualitySeek = (SeekBar) view.findViewById(R.id.quality_wifi_sb);
        umtsQualitySeek = (SeekBar) view.findViewById(R.id.quality_umts_sb);

        wifiQualityText = (TextView) view.findViewById(R.id.quality_number_wifi_tv);
        umtsQualityText = (TextView) view.findViewById(R.id.quality_number_umts_tv);

        wifiQualitySeek.setProgress(wifiSettings.getQuality());
        umtsQualitySeek.setProgress(umtsSettings.getQuality());

        wifiQualityText.setText(wifiSettings.getQuality()+"");
        umtsQualityText.setText(umtsSettings.getQuality()+"");

        // Each listener writes the new value into its settings object and shows it in the matching
        // number label; saveRecorder reads only the settings objects.
        wifiQualitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    		public void onStopTrackingTouch(SeekBar seekBar) {}
    		public void onStartTrackingTouch(SeekBar seekBar) {}

    		public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {

    			wifiSettings.setQuality(value);
    			wifiQualityText.setText(value+"");
    		}
    	});

        umtsQualitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    		public void onStopTrackingTouch(SeekBar seekBar) {}

    		public void onStartTrackingTouch(SeekBar seekBar) {}

    		public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
    			umtsSettings.setQuality(value);
    			umtsQualityText.setText(value+"");
    		}
    	});

        wifiFpsSeek = (SeekBar) view.findViewById(R.id.fps_wifi_sb);
        umtsFpsSeek = (SeekBar) view.findViewById(R.id.fps_umts_sb);

        wifiFpsSeek.setProgress(wifiSettings.getFps());
        umtsFpsSeek.setProgress(umtsSettings.getFps());

        wifiFpsText = (TextView) view.findViewById(R.id.fps_wifi_number_tv);
        umtsFpsText = (TextView) view.findViewById(R.id.fps_number_umts_tv);

        wifiFpsText.setText(wifiSettings.getFps()+"");
        umtsFpsText.setText(umtsSettings.getFps()+"");

        wifiFpsSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    		public void onStopTrackingTouch(SeekBar seekBar) {}

    		public void onStartTrackingTouch(SeekBar seekBar) {}

    		public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
    			wifiSettings.setFps(value);
    			wifiFpsText.setText(value+"");
    		}
    	});

        umtsFpsSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    		public void onStopTrackingTouch(SeekBar seekBar) {}

    		public void onStartTrackingTouch(SeekBar seekBar) {}

    		public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
    			umtsSettings.setFps(value);
    			umtsFpsText.setText(value+"");
    		}
    	});

		if (recorder != null) {

			fillFields();

		} else {

			setTitle(R.string.new_recorder);

			// A new recorder gets a prefilled port of 3377, together with the default stream
			// settings.
			portEdit.setText("3377");
		}

		// The view and buttons are set before super.onCreate because AlertDialog builds its
		// content from them in onCreate. Both buttons report to this dialog's onClick.
		setView(view);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
		setButton(BUTTON_POSITIVE, context.getString(R.string.save), this);

		super.onCreate(savedInstanceState);
	}
}
