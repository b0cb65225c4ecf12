package com.ralvaro.dmvc.timepicker;

public interface OnDateSetListener {
    /**
     * @param showDate the date as the user reads it
     * @param saveDate the same date as yyyyMMdd
     */
    void onDateSet(String showDate, String saveDate);
}
