/*
 * Base for yes/no dialogs: subclasses supply onConfirm, which the Yes button calls, while No
 * closes the dialog. An optional message and icon resource fill the layout when it is created.
 */
package com.ralvaro.dmvc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ConfirmDialog extends AlertDialog implements
DialogInterface.OnClickListener{
	private String message;
	/**
	 * Zero means no icon was given, and the layout's default image is kept.
	 */
	private int iconResId = 0;
	private Context context;
	
	public abstract void onConfirm();
	
	public ConfirmDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ConfirmDialog(Context context, String message) {
		super(context);
		this.context = context;
		this.message = message;
	}
	
	public ConfirmDialog(Context context, String message, int iconResId) {
		// Chains to the message constructor so context and message are set the same way.
		this(context,message);
		this.iconResId = iconResId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			onConfirm();
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			super.dismiss();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_layout, null);
		ImageView icon = (ImageView) layout.findViewById(R.id.dialog_confirm_iv);
		TextView txt = (TextView) layout.findViewById(R.id.dialog_confirm_tv);
		// A null message leaves the layout's own text in place.
		if (message != null) {
			txt.setText(message);
		}
		
		if (iconResId != 0) {
			icon.setImageResource(iconResId);
		}
		
		setView(layout);
		
		this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no), this);
		this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.yes), this);
		// Buttons and view are set first because AlertDialog lays out its content in
		// super.onCreate.
		super.onCreate(savedInstanceState);
	}
}
