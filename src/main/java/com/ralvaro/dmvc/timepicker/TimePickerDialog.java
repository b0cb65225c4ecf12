/*
 * Wraps a TimePicker in an alert dialog whose OK and Cancel buttons share one click handler; only
 * OK reports the picker's hour, minute and second to the listener, and Cancel just closes the
 * dialog.
 */
package com.ralvaro.dmvc.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Picks hours, minutes and seconds; OK hands them to the listener. Hours always run from 0 to 23.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int second);
    }

    private OnTimeSetListener listener;
    private TimePicker picker;

    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                            int second, boolean is24HourView) {
        super(context);
        this.listener = listener;
        picker = new TimePicker(context, hourOfDay, minute, second);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With a null listener, OK closes the dialog without reporting; the picker itself is
        // passed on so the listener can read more from it.
        if (which == BUTTON_POSITIVE && listener != null) {
            listener.onTimeSet(picker, picker.getHour(), picker.getMinute(), picker.getSecond());
        }
    }
}
