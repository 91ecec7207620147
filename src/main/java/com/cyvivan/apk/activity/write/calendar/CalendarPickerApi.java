/*
 * Chainable contract for configuring a month-list date picker: each setter returns the picker so
 * calls can be strung together, and getSelectedDays reads back the current range. CalendarPicker
 * implements it by delegating to its SimpleMonthAdapter.
 */
package com.cyvivan.apk.activity.write.calendar;

import androidx.annotation.Nullable;

import com.cyvivan.apk.model.WordsHistoryItem;

import java.util.ArrayList;
import java.util.Map;

public interface CalendarPickerApi {
    void onDaySelected(int year, int monthOfYear, int dayOfMonth);

    CalendarPickerApi setStartDate(int startYear, int startMonth);

    void clearSelection();

    CalendarPickerApi setEndDate(int endYear, int endMonth);


    CalendarPickerApi setDisabledDays(ArrayList<SimpleMonthAdapter.CalendarDay> disabledDays);

    CalendarPickerApi setSelectionMode(int selectionMode, @Nullable int selectionNum);

    CalendarPickerApi setHistoryItems(Map<String, WordsHistoryItem> historyItemMap);

    SimpleMonthAdapter.SelectedRange<SimpleMonthAdapter.CalendarDay> getSelectedDays();
}
