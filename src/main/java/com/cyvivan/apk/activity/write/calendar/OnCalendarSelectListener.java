/*
 * Callbacks for tapped days, finished selection ranges and loading-state changes, set on
 * SimpleMonthAdapter.
 */
package com.cyvivan.apk.activity.write.calendar;

public interface OnCalendarSelectListener {
    void onDaySelected(int year, int month, int day);
    void onRangeSelected(SimpleMonthAdapter.SelectedRange<SimpleMonthAdapter.CalendarDay> range);
    void onLoadingChanged(Boolean loading);
}
