/*
 * Vertical layout that inflates a scrolling list of months and exposes it through
 * CalendarPickerApi, passing most calls on to the list's SimpleMonthAdapter. Construction reads
 * the styled attributes first and inflates second, because setting up the inflated adapter depends
 * on the initial year and month just read. Setters that change the month bounds or the disabled
 * days also tell the adapter to rebind, since those values decide the item count and what each
 * month draws. Mode and history changes show only at the next rebind. Helpers scroll the list to
 * the current month.
 */
package com.cyvivan.apk.activity.write.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cyvivan.apk.R;
import com.cyvivan.apk.model.WordsHistoryItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class CalendarPicker extends LinearLayout  implements CalendarPickerApi {
    public static final int MODE_RANGE = 100;
    public static final int MODE_SINGLE = 101;
    public static final int MODE_WEEK = 102;

    private int initialYear;
    private int initialMonth;

    public DatePickerView dayPicker;
    public CalendarPicker(Context context) {
        this(context, null);
    }

    public CalendarPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes must be read before initView, which checks initialYear.
        readAttributes(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.activity_calendar_list, this);

        dayPicker = (DatePickerView) findViewById(R.id.daypicker);

        // A zero year is the attribute default and means no initial value was given; only a
        // non-zero year is passed on, together with the month.
        boolean initialDate = initialYear != 0;
        if (initialDate) {
            SimpleMonthAdapter adapter = dayPicker.getSimpleMonthAdapter();
            adapter.setSelectionMode(initialYear, initialMonth);
        }

    }

    /**
     * Reads two integer entries of the CalendarPicker styleable by index, each defaulting to 0,
     * and recycles the array once they are read.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CalendarPicker, 0, 0);

        initialYear = typedArray.getInt(3, 0);
        initialMonth = typedArray.getInt(1, 0);
        typedArray.recycle();
    }

    @Override
    public void onDaySelected(int year, int monthOfYear, int dayOfMonth) {

    }

    /**
     * Changes the first listed month; the adapter only stores it, so the rebind here is what makes
     * the new item count take effect.
     */
    @Override
    public CalendarPickerApi setStartDate(int startYear, int startMonth) {
        dayPicker.getSimpleMonthAdapter().setStartDate(startYear, startMonth);
        dayPicker.getAdapter().notifyDataSetChanged();
        return this;
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public CalendarPickerApi setEndDate(int endYear, int endMonth) {
        dayPicker.getSimpleMonthAdapter().setEndDate(endYear, endMonth);
        dayPicker.getAdapter().notifyDataSetChanged();
        return this;
    }

    @Override
    public CalendarPickerApi setDisabledDays(ArrayList<SimpleMonthAdapter.CalendarDay> disabledDays) {
        dayPicker.getSimpleMonthAdapter().setDisabledDays(disabledDays);
        dayPicker.getAdapter().notifyDataSetChanged();
        return this;
    }

    /**
     * Unlike the date setters this does not rebind; the new mode applies to the next tap and to
     * getSelectedDays.
     */
    @Override
    public CalendarPickerApi setSelectionMode(int selectionMode, @Nullable int selectionNum) {
        dayPicker.getSimpleMonthAdapter().setSelectionMode(selectionMode, selectionNum);
        return this;
    }

    /**
     * Stores the map for month views to read when they are next bound; nothing is rebound here.
     */
    @Override
    public CalendarPickerApi setHistoryItems(Map<String, WordsHistoryItem> historyItemMap) {
        dayPicker.getSimpleMonthAdapter().setHistoryItemMap2(historyItemMap);
        return this;
    }

    public DatePickerView getDayPickerView() {
        return dayPicker;
    }

    @Override
    public SimpleMonthAdapter.SelectedRange<SimpleMonthAdapter.CalendarDay> getSelectedDays() {
        return dayPicker.getSimpleMonthAdapter().getSelectedDays();
    }
    /**
     * The position is the whole years from startYear to endYear times twelve, plus today's
     * zero-based month. For example, startYear Y, endYear Y+1 and month index 4 give 16, which is
     * May of Y+1 when the list starts in January.
     */
    public void scrollToCurrentMonth() {
        // 跳转到当前月份
        int todayMonthPos = (dayPicker.getSimpleMonthAdapter().endYear - dayPicker.getSimpleMonthAdapter().startYear - 1 + 1) * SimpleMonthAdapter.MONTHS_IN_YEAR
                + Calendar.getInstance().get(Calendar.MONTH)  ;

        getDayPickerView().scrollToPosition(todayMonthPos);  // 立即跳转
    }
    /**
     * Uses the same position as scrollToCurrentMonth but animates the scroll, then feeds today
     * into applySelection. That changes the selection like a tap, but without selectDay's direct
     * onDaySelected call.
     */
    public void smoothScrollToCurrentMonth() {
        // 跳转到当前月份
        int todayMonthPos = (dayPicker.getSimpleMonthAdapter().endYear - dayPicker.getSimpleMonthAdapter().startYear - 1 + 1) * SimpleMonthAdapter.MONTHS_IN_YEAR
                + Calendar.getInstance().get(Calendar.MONTH) ;
        getDayPickerView().smoothScrollToPosition(todayMonthPos);

        SimpleMonthAdapter.CalendarDay calendarDay = new SimpleMonthAdapter.CalendarDay();
        dayPicker.getSimpleMonthAdapter().applySelection(calendarDay);

    }
    public void scrollToPosition2(int pos) {
        getDayPickerView().scrollToPosition(pos);  // 立即跳转
    }

    /**
     * Toggles badge drawing; the adapter rebinds all months at once.
     */
    public void setShowBadges(boolean showBadges2){
        dayPicker.getSimpleMonthAdapter().setShowBadges2(showBadges2);
    }
}
