/*
 * Shows an about box whose custom layout lists the stored device id from the "PrefId" preference
 * and a link that opens a web page, taken from a string resource, in a viewer. The single OK
 * button routes back to onClick, which closes the dialog.
 */
package com.ralvaro.dmvc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	/**
	 * Context given at construction, used to open the default shared preferences.
	 */
	private Context context;

	protected AboutDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.dismiss();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.dialog_about, null);
		TextView idTv = (TextView) layout.findViewById(R.id.app_id_tv);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Before an id is stored, the empty default leaves the label's own text unchanged.
        String appId = sharedPrefs.getString("PrefId", "");
		idTv.append(appId);
		
		TextView ralvaroUrl = (TextView) layout.findViewById(R.id.ralvaro_url_tv);
		ralvaroUrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.ralvaro_url)));
				getContext().startActivity(intent);
			}
		});
		// These settings must come before super.onCreate, because AlertDialog builds its content
		// there from them.
		this.setView(layout);
		this.setTitle(" ");
		this.setIcon(R.drawable.ralvaro);
		this.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), this);
		super.onCreate(savedInstanceState);
	}

}
