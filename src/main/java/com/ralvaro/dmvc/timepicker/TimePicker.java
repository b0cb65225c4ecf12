/*
 * Lays out three number pickers in a horizontal row: hours from 0 to 23, then minutes and seconds
 * from 0 to 59, each starting at the value passed to the constructor. The getters read their
 * current values.
 */
package com.ralvaro.dmvc.timepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A time view with hours, minutes and seconds.
 */
public class TimePicker extends LinearLayout {
    private NumberPicker hour;
    private NumberPicker minute;
    private NumberPicker second;

    public TimePicker(Context context, int hourOfDay, int minuteValue, int secondValue) {
        super(context);
        setOrientation(HORIZONTAL);
        hour = addPicker(23, hourOfDay);
        minute = addPicker(59, minuteValue);
        second = addPicker(59, secondValue);
    }

    private NumberPicker addPicker(int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        // The range is set before the value, so the starting value is placed within the final
        // bounds.
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        addView(picker);
        return picker;
    }

    public int getHour() {
        return hour.getValue();
    }

    public int getMinute() {
        return minute.getValue();
    }

    public int getSecond() {
        return second.getValue();
    }
}
