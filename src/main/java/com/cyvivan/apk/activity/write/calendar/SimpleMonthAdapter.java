/*
 * Supplies one SimpleMonthView per month to a RecyclerView, from startYear/startMonth to
 * endYear/endMonth inclusive, and owns the current selection. A tap reaches onDayClick and goes
 * through selectDay to applySelection, which updates the shared selectedRange by selection mode,
 * notifies listeners and rebinds every item. onBindViewHolder then turns the range, disabled days,
 * history map and badge flag into drawing parameters for the bound month. Months stay 0-based
 * inside CalendarDay; only getSelectedDays hands out 1-based copies. Bounds changed through
 * setStartDate and setEndDate need a later notifyDataSetChanged from the caller.
 */
package com.cyvivan.apk.activity.write.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.model.WordsHistoryItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An adapter for a list of {@link SimpleMonthView} items.
 */
public class SimpleMonthAdapter extends RecyclerView.Adapter<SimpleMonthAdapter.DayViewHolder>
        implements SimpleMonthView.OnDayClickListener {

    /**
     * The number of months in a year.
     */
    protected static final int MONTHS_IN_YEAR = 12;

    private static final int MODE_RANGE = 100;
    private static final int MODE_SINGLE = 101;
    private static final int MODE_WEEK = 102;

    /**
     * 是否显示mark
     */
    private boolean showBadges = false;

    private boolean loading = false;

    /**
     * Handed unchanged to every month view on bind; null until setHistoryItemMap2 is called.
     */
    Map<String, WordsHistoryItem> historyItems;

    private OnCalendarSelectListener listener;

    private OnDisableChangeListener disableListener;

    private final Context context;

    /**
     * Overwritten in the constructor from the styled attributes, where the default is MODE_SINGLE.
     */
    private int selectionMode = MODE_RANGE;
    /**
     * Number of days a week-mode selection covers, counting the tapped day.
     */
    private int weekCount = 7;

    private ArrayList<CalendarDay> disabledDays = new ArrayList<>();

    /**
     * Shared by the adapter and by each SimpleMonthView it creates.
     */
    private final TypedArray typedArray;
    private final Calendar calendar;

    private Integer startMonth;
    private Integer endMonth;
    public Integer startYear;
    public Integer endYear;

    /**
     * Single mutable range shared by applySelection, onBindViewHolder and getSelectedDays; its
     * ends are the live CalendarDay objects, with 0-based months.
     */
    private final SelectedRange<CalendarDay> selectedRange;

    /**
     * Serializable pair of generic endpoints; either may be null while a range is being picked.
     */
    public static class SelectedRange<k> implements Serializable{

        private static final long serialVersionUID = 3942549765282708376L;
        private k start;
        private k end;

        public k getStart() {
            return start;
        }

        public k getEnd() {
            return end;
        }

        public void setStart(k start) {
            this.start = start;
        }

        public void setEnd(k end) {
            this.end = end;
        }
    }

    public SimpleMonthAdapter(Context context, TypedArray typedArray) {
        this.typedArray = typedArray;
        this.calendar = Calendar.getInstance();

        // Attribute entries are read by index. The defaults give single mode, seven-day weeks, and
        // a list from the current month of this year to the month before it next year.
        selectionMode = typedArray.getInt(21, MODE_SINGLE);
        weekCount = typedArray.getInt(17, 7);
        startMonth = typedArray.getInt(15, calendar.get(Calendar.MONTH));
        // With the current month at index 4 the default end is 3, so computeItemCount gives 12 + 3
        // - 4 + 1 = 12 months. In January Java's % yields -1, and the count is still 12 - 1 - 0 +
        // 1 = 12.
        endMonth = typedArray.getInt(19, (calendar.get(Calendar.MONTH) - 1) % MONTHS_IN_YEAR);
        startYear = typedArray.getInt(16, calendar.get(Calendar.YEAR));
        endYear = typedArray.getInt(20, startYear + 1);

        selectedRange = new SelectedRange<>();
        this.context = context;

        // Runs after selectedRange exists, because selecting today writes into it. It also runs
        // before any listener can be set, so no callback fires.
        init();
    }

    /**
     * Selects today if the attributes ask for it.
     */
    protected void init() {
        if (typedArray.getBoolean(12, false)) {
            selectDay(new CalendarDay(System.currentTimeMillis()));
        }
    }

    /**
     * Rebuilds the drawing parameters for one month from scratch on every bind, so changes to
     * selection, disabled days, history or badges show once items are rebound.
     */
    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        final SimpleMonthView v = holder.monthView;
        final HashMap<String, Integer> drawingParams = new HashMap<>();
        // Offsets from startMonth and carries whole years. With startMonth 10 and position 3,
        // month is (10 + 3) % 12 = 1 and year is 0 + startYear + 13 / 12 = startYear + 1.
        int month = (startMonth + (position % MONTHS_IN_YEAR)) % MONTHS_IN_YEAR;
        int year = position / MONTHS_IN_YEAR + startYear + (startMonth + position % MONTHS_IN_YEAR) / MONTHS_IN_YEAR;

        // 检查并交换 start 和 end 日期
        if (selectedRange.getStart() != null && selectedRange.getEnd() != null) {
            // Puts a backwards range in order in the shared selectedRange itself, so later binds
            // and getSelectedDays see start before end. A second range-mode tap on an earlier day
            // produces this case.
            if (selectedRange.getStart().compareTo(selectedRange.getEnd()) > 0) {
                CalendarDay temp = selectedRange.getStart();
                selectedRange.setStart(selectedRange.getEnd());
                selectedRange.setEnd(temp);
            }
        }

        // A value of -1 marks a missing endpoint, as after only the first range-mode tap, when
        // only the begin values are set.
        int selectedFirstDay = -1,
                selectedLastDay = -1,
                selectedStartMonth = -1,
                selectedEndMonth = -1,
                selectedStartYear = -1,
                selectedEndYear = -1;

        if (selectedRange.getStart() != null) {
            selectedFirstDay = selectedRange.getStart().day;
            selectedStartMonth = selectedRange.getStart().month;
            selectedStartYear = selectedRange.getStart().year;
        }

        if (selectedRange.getEnd() != null) {
            selectedLastDay = selectedRange.getEnd().day;
            selectedEndMonth = selectedRange.getEnd().month;
            selectedEndYear = selectedRange.getEnd().year;
        }

        v.resetWeekRows();
        // Only disabled days that fall in the bound year and month are passed to the view.
        v.setDisableDays(getDaysInMonth(year, month));
        v.setHistoryItemMap(historyItems);

        v.setShowBadges(showBadges);

        drawingParams.put("selected_begin_year", selectedStartYear);
        drawingParams.put("selected_last_year", selectedEndYear);
        drawingParams.put("selected_begin_month", selectedStartMonth);
        drawingParams.put("selected_last_month", selectedEndMonth);
        drawingParams.put("selected_begin_day", selectedFirstDay);
        drawingParams.put("selected_last_day", selectedLastDay);
        drawingParams.put("year", year);
        drawingParams.put("month", month);
        // The first day of the week comes from the default-locale Calendar created in the
        // constructor.
        drawingParams.put("week_start", calendar.getFirstDayOfWeek());
        v.setMonthParams(drawingParams);
        v.invalidate();


    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each month view gets the adapter as its day-click listener through the holder.
        SimpleMonthView v = new SimpleMonthView(context, typedArray);
        return new DayViewHolder(v, this);
    }

    @Override
    public void onDayClick(SimpleMonthView view, CalendarDay day) {
        // Null taps are ignored, so the selection changes only for real days.
        if (day != null) {
            selectDay(day);
        }
    }

    protected OnCalendarSelectListener getListener() {
        return listener;
    }

    /**
     * Reports the raw tapped day, with its 0-based month, to onDaySelected before the selection
     * changes.
     */
    protected void selectDay(CalendarDay day) {
        OnCalendarSelectListener hl = getListener();
        if (hl != null) {
            hl.onDaySelected(day.year, day.month, day.day);
        }
        applySelection(day);
    }

    public void setListener(OnCalendarSelectListener listener) {
        this.listener = listener;
    }

    /**
     * A year, a 0-based month and a day of month, ordered and compared by those three fields only.
     * The Calendar field is a lazily made helper for converting times and is not part of equality
     * or ordering.
     */
    public static class CalendarDay implements Serializable, Cloneable, Comparable<CalendarDay> {
        private static final long serialVersionUID = -5456695978688356202L;

        private Calendar calendar;

        public int year;
        public int month;
        public int day;

        /**
         * @param year  the calendar year
         * @param month the month (0-11 internally)
         * @param day   the calendar day of month (1-31)
         */
        public CalendarDay(int year, int month, int day) {
            setDate(year, month, day);
        }

        /**
         * @param timeInMillis time in milli seconds
         */
        public CalendarDay(long timeInMillis) {
            setTimeFrom(timeInMillis);
        }

        /**
         * Copies the three fields without keeping the given Calendar.
         */
        public CalendarDay(Calendar calendar) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public CalendarDay() {
            setTimeFrom(System.currentTimeMillis());
        }

        /**
         * Reuses the lazily created default Calendar to split a millisecond time into year,
         * 0-based month and day.
         */
        private void setTimeFrom(long timeInMillis) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            calendar.setTimeInMillis(timeInMillis);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Object.clone makes a shallow copy: the int fields are independent and the helper
         * Calendar is shared. The class implements Cloneable, so the catch and its null result are
         * not expected to occur.
         */
        @Override
        public CalendarDay clone() {
            CalendarDay clone = null;
            try {
                clone = (CalendarDay) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return clone;
        }

        /**
         * Orders by year, then month, then day; for example, month 2 day 1 sorts after month 1 day
         * 31 in the same year.
         */
        @Override
        public int compareTo(@NonNull CalendarDay another) {
            if (year > another.year) {
                return 1;
            } else if (year < another.year) {
                return -1;
            } else {
                if (month > another.month) {
                    return 1;
                } else if (month < another.month) {
                    return -1;
                } else {
                    if (day > another.day) {
                        return 1;
                    } else if (day < another.day) {
                        return -1;
                    }
                    return 0;
                }
            }
        }

        /**
         * @return a Date for this day, reading month as 1-based
         */
        public Date toDate() {
            // Subtracts one from month, matching the 1-based copies from getSelectedDays. Setting
            // year, month and day leaves the Calendar's time-of-day fields from its last use.
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            calendar.set(year, month - 1, day);
            return calendar.getTime();
        }

        /**
         * Equal when year, month and day match, consistent with compareTo returning 0.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (!(object instanceof CalendarDay)) {
                return false;
            }

            CalendarDay otherDay = (CalendarDay) object;
            return (day == otherDay.day
                    && month == otherDay.month
                    && year == otherDay.year);
        }

        public void copyFrom(CalendarDay other) {
            this.year = other.year;
            this.month = other.month;
            this.day = other.day;
        }

        public void setDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public String toString() {
            return "{ year: " + this.year + ", month: " + this.month + ", day: " + this.day + " }";
        }
    }

    /**
     * Wraps a SimpleMonthView; the item view must be one, because it is cast directly.
     */
    public static class DayViewHolder extends RecyclerView.ViewHolder {

        final SimpleMonthView monthView;

        public DayViewHolder(View itemView, SimpleMonthView.OnDayClickListener listener) {
            super(itemView);

            monthView = (SimpleMonthView) itemView;
            monthView.setLayoutParams(
                    new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.MATCH_PARENT
                    )
            );
            monthView.setClickable(true);
            monthView.setOnDayClickListener(listener);
        }
    }

    /**
     * Counts the months between the bounds inclusively. For example, Y month 10 to Y+1 month 1
     * gives 12 + 1 - 10 + 1 = 4 items. The end must not precede the start for the count to be
     * positive.
     */
    private int computeItemCount() {
        return (endYear - startYear) * MONTHS_IN_YEAR + endMonth - startMonth + 1;
    }

    @Override
    public int getItemCount() {
        return computeItemCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the given list itself; each bind filters it for the bound month, so the caller rebinds
     * after changing it.
     */
    public void setDisabledDays(ArrayList<CalendarDay> days) {
        this.disabledDays = days;
    }

    /**
     * Stores the flag and rebinds every month.
     */
    public void setShowBadgesFlag(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    /**
     * Only stores the bound. The item count changes without notification, so the caller must call
     * notifyDataSetChanged, as CalendarPicker does.
     */
    public void setStartDate(int startYear, int startMonth) {
        this.startYear = startYear;
        this.startMonth = startMonth;
    }

    public void setEndDate(int endYear, int endMonth) {
        this.endYear = endYear;
        this.endMonth = endMonth;
    }

    /**
     * Linear scan of all disabled days for those in one year and 0-based month, run once per bind.
     */
    private ArrayList<CalendarDay> getDaysInMonth(int year, int month) {
        ArrayList<CalendarDay> days = new ArrayList<>();
        for (CalendarDay disabledDay : disabledDays) {
            if (disabledDay.year == year && disabledDay.month == month) {
                days.add(disabledDay);
            }
        }
        return days;
    }

    private int monthIndex(int year, int month) {
        return (year - startYear) * MONTHS_IN_YEAR + month - startMonth;
    }

    public void setDisableListener(OnDisableChangeListener listener) {
        this.disableListener = listener;
    }

    private void notifyRangeChanged(SelectedRange<CalendarDay> range) {
        if (listener != null) {
            listener.onRangeSelected(range);
        }
    }

    private void notifyDaySelected(int year, int month, int day) {
        if (listener != null) {
            listener.onDaySelected(year, month, day);
        }
    }

    /**
     * Does nothing until a disable listener is set.
     */
    private void notifyDisableChanged(boolean disable) {
        if (disableListener == null) {
            return;
        }
        disableListener.onDisableChanged(disable);
    }

    /**
     * Set selection mode.
     *
     * @param selectionMode arguments are : <code>MODE_SINGLE</code>
     *                      <code>MODE_WEEK</code>,<code>MODE_RANGE </code>
     * @param dayNumber     if selectionMode is MODE_WEEK , dayNumber means number of selection day .
     */
    public void setSelectionMode(int selectionMode, @Nullable int dayNumber) {
        // Values other than the three modes are ignored, and the current mode stays.
        if (selectionMode != MODE_WEEK && selectionMode != MODE_RANGE
                && selectionMode != MODE_SINGLE) {
            return;
        }
        this.selectionMode = selectionMode;
        // The week length changes only in week mode and only for more than one day; otherwise the
        // previous count is kept.
        if (selectionMode == MODE_WEEK && dayNumber > 1) {
            this.weekCount = dayNumber;
        }
    }

    /**
     * Updates selectedRange for one picked day according to the mode, then reports the disable
     * state and rebinds every month. Single mode uses the same object for both ends. Range mode
     * alternates: with no range the day becomes the start, with only a start it becomes the end,
     * and with a full range it begins a new one. The disable flag is true after a single or week
     * pick or when a range completes, and false otherwise.
     */
    public void applySelection(CalendarDay startDate) {
        boolean disable = true;

        switch (selectionMode) {
            case MODE_SINGLE: {
                selectedRange.setStart(startDate);
                selectedRange.setEnd(startDate);
                notifyRangeChanged(selectedRange);
                break;
            }
            case MODE_WEEK: {
                // The start is a copy because the passed object is moved forward below and becomes
                // the end, so the caller's CalendarDay is changed.
                selectedRange.setStart(startDate.clone());
                Calendar calendar = Calendar.getInstance();
                calendar.set(startDate.year, startDate.month, startDate.day);
                // Relies on the lenient default Calendar to roll over: month 1 day 28 of a
                // non-leap year with weekCount 7 sets day 34, which reads back as month 2 day 6.
                calendar.set(Calendar.DAY_OF_MONTH, startDate.day + weekCount - 1);
                startDate.year = calendar.get(Calendar.YEAR);
                startDate.month = calendar.get(Calendar.MONTH);
                startDate.day = calendar.get(Calendar.DAY_OF_MONTH);
                selectedRange.setEnd(startDate);
                notifyRangeChanged(selectedRange);
                break;
            }
            case MODE_RANGE: {
                if (selectedRange.getStart() != null && selectedRange.getEnd() == null) {
                    selectedRange.setEnd(startDate);

                    // Compares only the month fields. For each month strictly between start and
                    // end it sends onDaySelected with the start's year and day; for example, start
                    // month 2 and end month 5 report months 3 and 4.
                    if (selectedRange.getStart().month < startDate.month) {
                        for (int i = 0; i < startDate.month - selectedRange.getStart().month - 1; i++) {
                            notifyDaySelected(selectedRange.getStart().year, selectedRange.getStart().month + 1 + i,
                                    selectedRange.getStart().day);
                        }
                    }
                    // Sent with the range as picked; a backwards range is put in order only on the
                    // next bind or in getSelectedDays.
                    notifyRangeChanged(selectedRange);
                } else if (selectedRange.getEnd() != null) {
                    disable = false;
                    selectedRange.setStart(startDate);
                    selectedRange.setEnd(null);
                } else {
                    disable = false;
                    selectedRange.setStart(startDate);
                }
                break;
            }
            default: {
                disable = false;
                break;
            }
        }

        // Runs for every mode, after the range listener.
        notifyDisableChanged(disable);
        notifyDataSetChanged();
    }

    /**
     * Returns null unless both ends are set. It copies both ends and bumps their months to
     * 1-based, so an internal month 0 comes back as 1 and selectedRange is left untouched. Range
     * mode swaps a backwards pair, and single mode returns the copies only when the ends match.
     * Any other outcome falls through to null.
     */
    public SelectedRange<CalendarDay> getSelectedDays() {
        if (selectedRange.getStart() != null && selectedRange.getEnd() != null) {
            SelectedRange<CalendarDay> result = new SelectedRange<>();
            result.setStart(selectedRange.getStart().clone());
            result.setEnd(selectedRange.getEnd().clone());
            ++result.getStart().month;
            ++result.getEnd().month;
            switch (selectionMode) {
                case MODE_WEEK:
                    return result;
                case MODE_RANGE: {
                    if (result.getStart().compareTo(result.getEnd()) > 0) {
                        CalendarDay temp = result.getStart();
                        result.setStart(result.getEnd());
                        result.setEnd(temp);
                    }
                    return result;
                }
                case MODE_SINGLE: {
                    if (result.getStart().equals(result.getEnd())) {
                        return result;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * The badge flag is read in onBindViewHolder and passed to each month view.
     */
    public void setShowBadges2(boolean showBadges2){
        this.showBadges = showBadges2;
        this.notifyDataSetChanged();  // 重绘视图
    }

    /**
     * Only stores the map; it reaches month views on their next bind.
     */
    public void setHistoryItemMap2(Map<String, WordsHistoryItem> historyItemMap){
        this.historyItems = historyItemMap;
    }

    public interface OnDisableChangeListener {
        /**
         * callback after disable state changed.
         *
         * @param isDisable true if disabled.
         */
        void onDisableChanged(boolean isDisable);
    }
}
