/*
 * Lets the user set a time to live, in minutes, for recorded videos and .jpg snapshots. Saving
 * stores the value under "ttl_key" and, on a background thread, schedules one CleanDataReceiver
 * alarm per video row and per .jpg file in the DMVC folder on external storage. Each alarm is due
 * that many minutes from now. Plain dismiss() is disabled, so only Cancel, a successful Save or a
 * cancel closes the dialog.
 */
package com.ralvaro.dmvc;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvaro.dmvc.data.model.Video;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class TtlDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private Context context;
	private SharedPreferences preferences;
	
	private EditText ttlInput;
	private TextView ttlLabel;
	
	public TtlDialog(Context context) {
		super(context);
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	private void saveTtl(long ttl) {
		// for key-value storage
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putLong("ttl_key", ttl);
		editor.commit();
	}
	
	private boolean validateTtlInput() {
		boolean valid = true;
		boolean number = true;
		try {
			Long.parseLong(ttlInput.getText().toString());
		} catch (NumberFormatException e) {
			number = false;
		}
		// Empty text and text that is no number in the long range are rejected; the label turns red.
		if ("".equals(ttlInput.getText().toString()) || !number) {
			valid = false;
			ttlLabel.setTextColor(this.context.getResources().getColor(R.color.Red));
		}
		else {
			ttlLabel.setTextColor(this.context.getResources().getColor(R.color.Black));
		}
		
		return valid;
	}
	
	// buttons close the dialog explicitly via super.dismiss()
	@Override
	public void dismiss() {
	}

	// the back key and a tap outside cancel, which closes the dialog
	@Override
	public void cancel() {
		super.cancel();
		super.dismiss();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {

		case DialogInterface.BUTTON_NEGATIVE: {
			super.dismiss();
			break;
		}
		case DialogInterface.BUTTON_POSITIVE: {
			if (validateTtlInput() == false) {
				return;
			}
			// Parsing cannot fail here, because validation has just parsed the same text.
			final long ttl = Long.parseLong(ttlInput.getText().toString());
			saveTtl(ttl);
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					DatabaseHelper helper = DatabaseHelper.getInstance(context);
					// All video rows are read with an empty filter, and the database is closed
					// before scheduling begins.
					List<Object> videos = helper.queryEntities(new ContentValues(), DatabaseHelper.VIDEO_INDEX); 
					helper.closeDatabase();
					// saturate instead of overflowing for very long TTLs
					long mills = ttl > Long.MAX_VALUE / (60 * 1000) ? Long.MAX_VALUE : ttl * 60 * 1000;
					for (Video video : (List<Video>)(List)videos) {
						// Each call replaces any earlier alarm for that video, so saving again
						// reschedules instead of stacking alarms.
						CleanDataReceiver.scheduleVideoClean(context, video.getVideoId(), mills);
					}
					
					final String ALBUM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DMVC";
					
					final File file = new File(ALBUM_PATH);
					FilenameFilter jpgFilter = new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String filename) {
							// A name matches when ".jpg" appears after its first character, so
							// "a.jpg" passes and ".jpg" alone does not.
							if (filename.indexOf(".jpg") > 0) {
								return true;
							}
							return false;
						}
					};
					
					// Without the folder, no file alarms are scheduled.
					if (file.exists()) {
						for (File fileChild : file.listFiles(jpgFilter)) {
							CleanDataReceiver.scheduleFileClean(context, fileChild.getPath(), mills);
						}
					}
				}
			});
			thread.start();
			super.dismiss();
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A placeholder parent lets inflate resolve the layout's root parameters without attaching
		// the view to it.
		ViewGroup viewGroup =  new ViewGroup(context) {
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {}
		};
		
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.settings, viewGroup, false);
		this.ttlInput = (EditText) layout.findViewById(R.id.ttl_edit);
		this.ttlLabel = (TextView) layout.findViewById(R.id.ttl_label);
		
		// 0 means nothing has been saved; the field then starts at the largest long value.
		long ttl = preferences.getLong("ttl_key", 0L);
		if (ttl != 0L) {
			ttlInput.setText("" + ttl);
		}
		else {
			ttlInput.setText("9223372036854775807");
		}
		
		this.setTitle(this.context.getString(R.string.time_to_live));
		this.setView(layout);
		this.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(R.string.cancel), this);
		this.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(R.string.save), this);
		super.onCreate(savedInstanceState);
	}

}
