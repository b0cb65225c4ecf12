/*
 * Shows a date dialog opened at the current day and passes the chosen date to an optional listener
 * in two forms: a medium date in the default locale for display, and yyyyMMdd for storage.
 */
package com.ralvaro.dmvc.timepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date dialog that starts at today and hands the picked date on in two forms.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private OnDateSetListener listener;

    public static DatePickerFragment create() {
        return new DatePickerFragment();
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // The picker's month counts from 0, as Calendar's does, while the MM pattern prints from
        // 01, so month index 2 becomes 03; the time of day stays at the current time.
        c.set(year, month, day);
        if (listener != null) {
            listener.onDateSet(DateFormat.getDateInstance(DateFormat.MEDIUM).format(c.getTime()),
                    new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime()));
        }
    }
}
