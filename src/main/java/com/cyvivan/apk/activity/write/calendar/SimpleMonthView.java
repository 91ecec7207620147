/*
 * Draws one month of a writing-history calendar on a Canvas and turns taps back into days.
 * setMonthParams sets the month and fixes its first weekday, day count, today marker and row
 * count, which onMeasure and drawDays then use. setHistoryItemMap supplies the per-date history,
 * which drawDays and the title summary both read. Each day shows its number over a circle or badge
 * shaded by the change in totalWords since the previous recorded date. getDayAtPoint reverses the
 * same grid geometry so that an ACTION_UP reaches OnDayClickListener unless the day is in the
 * disabled list.
 */
package com.cyvivan.apk.activity.write.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;

import com.cyvivan.apk.R;
import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.utils.TOOLS;

import java.security.InvalidParameterException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A calendar-like view displaying a specified month and the appropriate selectable day numbers
 * within the specified month.
 */
public class SimpleMonthView extends View {

    /**
     * Keys read by setMonthParams. KEY_MONTH and KEY_YEAR are required; every other key is
     * optional and only overwrites the matching field when present.
     */
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_MONTH = "month";
    public static final String KEY_SELECTED_BEGIN_DAY = "selected_begin_day";
    public static final String KEY_SELECTED_LAST_DAY = "selected_last_day";
    public static final String KEY_SELECTED_BEGIN_MONTH = "selected_begin_month";
    public static final String KEY_SELECTED_LAST_MONTH = "selected_last_month";
    public static final String KEY_SELECTED_BEGIN_YEAR = "selected_begin_year";
    public static final String KEY_SELECTED_LAST_YEAR = "selected_last_year";
    public static final String KEY_WEEK_START = "week_start";
    public static final String KEY_YEAR = "year";
    /**
     * Style selectors for drawRangeCircle and drawRangeSegment. The end style draws the band to
     * the left of the cell centre, and the start style draws it to the right.
     */
    private static final int RANGE_END_STYLE = 1002;
    private static final int RANGE_START_STYLE = 1001;
    private static final int DEFAULT_FLAG = 128;
    /**
     * These sizes are static, so every instance shares them. Each constructor call overwrites them
     * with the values from its own TypedArray.
     */
    protected static int DAY_TEXT_SIZE;
    protected static int DEFAULT_CELL_HEIGHT = 32;
    protected static int DAY_NAME_TEXT_SIZE;
    protected static int DEFAULT_SPACING;
    protected static int HEADER_HEIGHT;
    protected static int MIN_CELL_HEIGHT = 10;
    protected static int MONTH_TEXT_SIZE;
    /**
     * Badge images shared by all instances. They stay null until loadBadgeBitmaps runs, which only
     * happens through setShowBadges(true).
     */
    private static Bitmap BADGE_1_BITMAP;
    private static Bitmap BADGE_2_BITMAP;
    private static Bitmap BADGE_3_BITMAP;
    protected static int SELECTED_DAY_RADIUS;
    protected static int TEXT_BASELINE_OFFSET = 1;
    private final StringBuilder monthStringBuilder;
    /**
     * FILTER_BITMAP_FLAG smooths the badge bitmaps, which drawWordCount scales into a square of
     * twice SELECTED_DAY_RADIUS.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean showBadges = false;
    protected Boolean roundSelection;
    protected Paint circlePaint;
    private String dayFontFamily;
    private OnDayClickListener dayClickListener;
    protected Paint selectedCirclePaint;
    /**
     * isDisabledDay compares only the day field of these entries. notifyDayClick uses
     * List.contains, so it relies on CalendarDay's own equality.
     */
    private ArrayList<SimpleMonthAdapter.CalendarDay> disableDays;
    protected Paint dotPaint;
    protected int dayNameColor;
    /**
     * Holds Calendar.DAY_OF_WEEK of the 1st of the month, on the 1 to 7 scale. setMonthParams sets
     * it and getFirstDayOffset reads it.
     */
    private int firstDayOfMonth = 0;
    protected int firstEqualsLastNumColor;
    protected int headerTextColor;
    protected int disabledDayTextColor;
    protected int dayTextColor;
    protected Paint dayNamePaint;
    protected Paint dayPaint;
    private final int highlightColor;
    protected int monthTitleBgColor;
    protected int monthTitleColor;
    protected Paint monthTitleBgPaint;

    protected Paint monthTitlePaint;
    protected Paint monthSubtitlePaint;
    protected int padding = 0;
    /**
     * A value of -1 means the bound was never supplied. isSingleDaySelected and hasSelection test
     * for -1 before comparing dates.
     */
    protected int selectedBeginDay = -1;
    protected int selectedLastDay = -1;
    protected int selectedBeginMonth = -1;
    protected int selectedLastMonth = -1;
    protected int selectedBeginYear = -1;
    protected int selectedLastYear = -1;
    protected int selectedCircleColor;
    protected int selectedDayTextColor;
    protected Paint selectedRectPaint;
    protected int selectedRectColor;
    protected int separatorColor;
    protected Paint separatorPaint;
    protected float separatorWidth;
    protected Paint wordCountPaint;
    private String titleFontFamily;
    /**
     * The day of this month that matches the device's current date, or -1 when the shown month
     * does not contain today. It is set only by setMonthParams.
     */
    protected int todayDay = -1;
    protected int todayTextColor;
    private final Calendar tempCalendar;
    /**
     * Uses the same 1 to 7 DAY_OF_WEEK scale as firstDayOfMonth, because getFirstDayOffset
     * subtracts one from the other.
     */
    protected int weekStart = 0;
    protected int daysPerWeek = 7;
    protected int daysInMonth = 7;
    protected boolean hasToday = false;
    protected int viewWidth;
    protected int cellHeight = DEFAULT_CELL_HEIGHT;
    /**
     * Zero-based, as in Calendar.MONTH. formatDate and getCheckInSummary add 1 before building the
     * "yyyy-MM" part of a key.
     */
    protected int month;
    protected boolean unusedFlag = false;
    protected int year;
    final Time today;
    protected static final int MAX_ROWS = 6;
    private final Calendar monthCalendar;
    private int rowCount = 6;
    /**
     * Keyed by strings in formatDate's form. drawDays dereferences it without a null check, so
     * setHistoryItemMap must run before the first draw.
     */
    private Map<String, WordsHistoryItem> historyItemMap;
    private String monthString = "";
    private DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();

    /**
     * The order of steps matters here. Colours, the font family names and the static text sizes
     * must all be assigned before initPaints copies them into the Paint objects. cellHeight is the
     * configured total calendar height divided by MAX_ROWS, so six rows fill that height;
     * setMonthParams may later replace it.
     */
    public SimpleMonthView(Context context, TypedArray typedArray) {
        super(context);
        Resources resources = getResources();
        this.disableDays = new ArrayList<SimpleMonthAdapter.CalendarDay>();
        this.tempCalendar = Calendar.getInstance();
        this.monthCalendar = Calendar.getInstance();
        this.today = new Time(Time.getCurrentTimezone());
        this.today.setToNow();
        this.dayFontFamily = resources.getString(R.string.sans_serif);
        this.titleFontFamily = resources.getString(R.string.sans_serif);
        this.todayTextColor = typedArray.getColor(2, resources.getColor(R.color.ROLESTAGED));
        this.monthTitleColor = typedArray.getColor(4, resources.getColor(R.color.TEXT));
        this.dayTextColor = typedArray.getColor(5, resources.getColor(R.color.TEXT));
        this.disabledDayTextColor = resources.getColor(R.color.calendarDisableDayTextColor);
        this.headerTextColor = typedArray.getColor(6, resources.getColor(R.color.TEXT));
        this.selectedDayTextColor = typedArray.getColor(8, resources.getColor(R.color.calendarSelectedDayText));
        this.selectedCircleColor = typedArray.getColor(1, resources.getColor(R.color.calendarSelectedCircle));
        this.highlightColor = typedArray.getColor(10, resources.getColor(R.color.ROLESTAGED));
        this.selectedRectColor = typedArray.getColor(7, resources.getColor(R.color.calendarSelectedRect));
        this.monthTitleBgColor = typedArray.getColor(9, resources.getColor(R.color.calendarMonthTitleBg));
        this.firstEqualsLastNumColor = resources.getColor(R.color.calendarFirstEqualsLastNumColor);
        this.separatorColor = resources.getColor(R.color.TEXT);
        this.separatorWidth = resources.getDimension(R.dimen.calendar_seperator_width);
        this.roundSelection = typedArray.getBoolean(13, false);
        this.monthStringBuilder = new StringBuilder(50);
        DAY_TEXT_SIZE = typedArray.getDimensionPixelSize(23, resources.getDimensionPixelSize(R.dimen.calendar_text_size_day));
        MONTH_TEXT_SIZE = typedArray.getDimensionPixelSize(25, resources.getDimensionPixelSize(R.dimen.calendar_text_size_month));
        DAY_NAME_TEXT_SIZE = typedArray.getDimensionPixelSize(24, resources.getDimensionPixelSize(R.dimen.calendar_text_size_day_name));
        HEADER_HEIGHT = typedArray.getDimensionPixelOffset(18, resources.getDimensionPixelOffset(R.dimen.calendar_header_month_height));
        SELECTED_DAY_RADIUS = typedArray.getDimensionPixelSize(22, resources.getDimensionPixelOffset(R.dimen.calendar_selected_day_radius));
        this.cellHeight = typedArray.getDimensionPixelSize(0, resources.getDimensionPixelOffset(R.dimen.calendar_height)) / MAX_ROWS;
        initPaints();
    }

    /**
     * This is the ceiling of (leading blank cells plus days) divided by the week length. For
     * example, an offset of 3 with 31 days gives 34 / 7 = 4 remainder 6, so 5 rows.
     */
    private int calculateRowCount() {
        int offset = getFirstDayOffset();
        int dividend = (offset + daysInMonth) / daysPerWeek;
        return (offset + daysInMonth) % daysPerWeek > 0 ?
                dividend + 1 : dividend;
    }

    /**
     * Turns a zero-based month into the one-based, zero-padded key used by historyItemMap. For
     * example, formatDate(y, 0, 5) returns "y-01-05". Because every field is padded, sorting the
     * keys as strings puts them in date order, which drawDays relies on.
     */
    public static String formatDate(int year, int month, int day) {
        month++;
        String monthStr = "" + month;
        String dayStr = "" + day;
        if (("" + monthStr).length() == 1) {
            monthStr = "0" + monthStr;
        }
        if (("" + dayStr).length() == 1) {
            dayStr = "0" + dayStr;
        }
        return year + "-" + monthStr + "-" + dayStr;
    }

    /**
     * Lays days out on a grid of half-column units. cellWidth is half a column, so a cell's centre
     * is at odd multiples of it. For example, a width of 700 with no padding gives cellWidth 50,
     * and offset 2 gives cellX 250, the middle of the third column (200 to 300). baseY starts at
     * the first row's text baseline and moves down by cellHeight each time offset wraps back to 0.
     */
    private void drawDays(Canvas canvas) {
        int baseY = ((DAY_TEXT_SIZE / 2 +
                HEADER_HEIGHT) +
                ((cellHeight) / 2) +
                (-TEXT_BASELINE_OFFSET));
        int cellWidth = (this.viewWidth - (2 * this.padding)) / (daysPerWeek * 2);
        int column = (this.viewWidth - (2 * this.padding)) / (this.daysPerWeek * 2);
        int offset = getFirstDayOffset();
        SimpleMonthAdapter.CalendarDay calendarDay = new SimpleMonthAdapter.CalendarDay(
                year, month, 1);
        // The title is anchored 5dp right of the first column's centre. column * 2 is a full
        // column width, which calculateTitleX uses to decide whether the title overflows.
        drawMonthTitle(canvas, cellWidth + TOOLS.dip2px(getContext(), 5), (column * 2), (offset));
        // The keys are sorted once per draw so that the entry before a given date can be found by
        // index.
        Object[] keys = historyItemMap.keySet().toArray();
        Arrays.sort(keys);

        for (int i = 1; i <= daysInMonth; i++) {
            calendarDay.day = i;
            int cellX = ((1 + offset * 2) * cellWidth) + this.padding;
            // This works out to about HEADER_HEIGHT + cellHeight / 2 plus the row's offset, the
            // vertical centre of the row. Circles, badges and the number are all centred on it.
            float cellY = baseY + (-DAY_TEXT_SIZE / 2f) + TEXT_BASELINE_OFFSET;
            long min = 0;

            if (hasToday && (todayDay == i)) {
                dayPaint.setColor(todayTextColor);
                dayPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                dayPaint.setColor(dayTextColor);
                dayPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            String str = formatDate(year, month, i);
            int k;
            int index = -1;
            // A linear search for this date's position among the sorted keys. index stays -1 when
            // the date has no history entry.
            for (k = 0; k < keys.length; k++) {
                if (keys[k].equals(str)) {
                    index = k;
                    break;
                }
            }

            // The first recorded date counts its whole totalWords. Any later date counts the
            // difference from the previous recorded date, even when earlier days of the month have
            // no entry.
            if (index == 0) {
                WordsHistoryItem wordsHistoryItem0 = historyItemMap.get(keys[0]);
                min = wordsHistoryItem0.totalWords();
            } else if (index > 0) {
                WordsHistoryItem wordsHistoryItem0 = historyItemMap.get(keys[index - 1]);
                WordsHistoryItem wordsHistoryItem1 = historyItemMap.get(keys[index]);
                min = wordsHistoryItem1.totalWords() - wordsHistoryItem0.totalWords();
            }

            if (historyItemMap.containsKey(str)) {
                drawWordCount(min, canvas, cellX, baseY, cellY);
            }

            // A highlight is drawn when the day equals the selected start and no end is set, or
            // when start and end are the same date. It is drawn after the word-count circle, so it
            // covers it.
            if ((isToday(i) && (selectedLastDay == -1)) || isSingleDaySelected(i)) {
                if (roundSelection) {
                    selectedCirclePaint.setColor(selectedCircleColor);
                    canvas.drawRoundRect(new RectF(cellX - SELECTED_DAY_RADIUS, cellY - SELECTED_DAY_RADIUS, cellX + SELECTED_DAY_RADIUS, cellY + SELECTED_DAY_RADIUS), 10, 10, selectedCirclePaint);
                } else {
                    selectedCirclePaint.setColor(highlightColor);
                    canvas.drawCircle(cellX, cellY, SELECTED_DAY_RADIUS, selectedCirclePaint);
                }
            }

            // This replaces the colour chosen for today above, so only the bold or normal typeface
            // from that branch remains.
            if (historyItemMap.containsKey(str)) {
                dayPaint.setColor(getResources().getColor(R.color.BG));
            } else {
                dayPaint.setColor(getResources().getColor(R.color.TAGBG));
            }
            Paint.FontMetrics fm = dayPaint.getFontMetrics();
            // Subtracting half of (ascent + descent) moves the baseline so the glyphs are
            // vertically centred on cellY.
            float baseline = cellY - (fm.ascent + fm.descent) / 2;
            canvas.drawText(String.format("%d", i), cellX, baseline, dayPaint);
            offset++;

            if (offset == daysPerWeek) {
                offset = 0;
                baseY += cellHeight;
            }
        }
    }

    /**
     * The title is drawn centred at calendarX. The subtitle is drawn left-aligned from half the
     * title's measured width plus 10dp, which places it just past the title's right edge on the
     * same baseline.
     */
    private void drawMonthTitle(Canvas canvas, int x, int cellHeight, int offset) {
        int baseY = (HEADER_HEIGHT / 2) +
                (MONTH_TEXT_SIZE / 2);
        StringBuilder calendar = new StringBuilder(getMonthString().toLowerCase());
        // The text is lowercased and then its first character is uppercased, so a month name shows
        // in sentence case.
        calendar.setCharAt(0, Character.toUpperCase(calendar.charAt(0)));
        monthString = calendar.toString();

        float calendarX = calculateTitleX(calendar.toString(), cellHeight, x, offset);
        canvas.drawText(calendar.toString(),
                calendarX,
                baseY + TOOLS.dip2px(getContext(), 20), this.monthTitlePaint);
        Rect bounds = new Rect();
        monthTitlePaint.getTextBounds(monthString, 0, monthString.length(), bounds);
        canvas.drawText(getCheckInSummary(this.monthCalendar, this.historyItemMap),
                calendarX + bounds.width() / 2f + TOOLS.dip2px(getContext(), 10),
                baseY + TOOLS.dip2px(getContext(), 20),
                monthSubtitlePaint);
    }

    /**
     * The parameter named cellHeight receives a full column width. A title narrower than that
     * stays at x. A wider title is shifted right by the overflow when the month starts in the
     * first column, and shifted left when it starts in the last column (offset 6). For any other
     * offset it stays at x.
     */
    private float calculateTitleX(String calendar, int cellHeight, int x, int offset) {
        float calendarX = x;
        monthTitlePaint.setTextSize(MONTH_TEXT_SIZE);
        if (monthTitlePaint.measureText(calendar) < cellHeight) {
            calendarX = x;
        } else {
            int width = (int) (monthTitlePaint.measureText(calendar) - cellHeight);
            if (offset != 6) {
                if (offset == 0) {
                    calendarX = x + width;
                }
            } else {
                calendarX = x - width;
            }
        }
        return calendarX;
    }

    private void drawMonthBackground(Canvas canvas) {
    }

    /**
     * DateUtils gives the localised month name with no day or year. When the result ends in "月",
     * it is rebuilt from the numeric month so the title reads as the digit followed by "月".
     */
    private String getMonthString() {
        monthStringBuilder.setLength(0);
        long millis = monthCalendar.getTimeInMillis();
        String result = DateUtils.formatDateTime(getContext(), millis,
                DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        if (result.endsWith("月")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M");
            return simpleDateFormat.format(monthCalendar.getTime()) + "月";
        }
        return result;
    }

    /**
     * Counts the blank cells before the 1st. For example, a month starting on Wednesday (4) with
     * weeks starting Monday (2) gives 2. A Sunday start (1) with a Monday week gives 1 + 7 - 2 =
     * 6. With both values in 1 to 7, the result is in 0 to 6.
     */
    private int getFirstDayOffset() {
        int dayOffset = (firstDayOfMonth < weekStart ?
                firstDayOfMonth + daysPerWeek :
                firstDayOfMonth) -
                weekStart;
        return dayOffset;
    }

    /**
     * True when the drawn day is the selected start date in this view's month and year, whatever
     * the device date is.
     */
    private boolean isToday(int day) {
        return (month == selectedBeginMonth) && (selectedBeginDay == day) && (selectedBeginYear == year);
    }

    private boolean isDisabledDay(int day) {
        for (SimpleMonthAdapter.CalendarDay calendarDay : disableDays) {
            if (calendarDay.day == day) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the one cell where a complete selection starts and ends on the same date, and
     * only when that date lies in this view's month.
     */
    private boolean isSingleDaySelected(int day) {
        return ((selectedBeginDay != -1) &&
                (selectedLastDay != -1) &&
                (selectedBeginYear == selectedLastYear) &&
                (selectedBeginMonth == selectedLastMonth) &&
                (selectedBeginDay == selectedLastDay) &&
                (month == selectedBeginMonth) &&
                (year == selectedBeginYear) &&
                (day == selectedBeginDay));
    }

    private boolean hasSelection() {
        return (selectedBeginDay != -1) && (selectedLastDay != -1);
    }

    /**
     * Must run after the constructor has filled the colour fields and the static sizes. dayPaint
     * gets no colour here because drawDays sets it for each day.
     */
    private void initPaints() {
        this.monthTitlePaint = new Paint();
        this.monthTitlePaint.setFakeBoldText(true);
        this.monthTitlePaint.setAntiAlias(true);
        this.monthTitlePaint.setTextSize(MONTH_TEXT_SIZE);
        this.monthTitlePaint.setTypeface(Typeface.create(titleFontFamily, Typeface.NORMAL));
        this.monthTitlePaint.setColor(this.monthTitleColor);
        this.monthTitlePaint.setTextAlign(Paint.Align.CENTER);
        this.monthTitlePaint.setStyle(Paint.Style.FILL);

        this.monthSubtitlePaint = new Paint();
        this.monthSubtitlePaint.setFakeBoldText(true);
        this.monthSubtitlePaint.setAntiAlias(true);
        // The subtitle size is fixed at 14sp instead of coming from the TypedArray. Alpha 96 of
        // 255 draws it at about 38% opacity.
        this.monthSubtitlePaint.setTextSize(TOOLS.sp2px(getContext(), 14));
        this.monthSubtitlePaint.setTypeface(Typeface.create(titleFontFamily, Typeface.NORMAL));
        this.monthSubtitlePaint.setColor(getContext().getColor(R.color.TEXT));
        this.monthSubtitlePaint.setAlpha(96);
        this.monthSubtitlePaint.setTextAlign(Paint.Align.LEFT);
        this.monthSubtitlePaint.setStyle(Paint.Style.FILL);

        this.monthTitleBgPaint = new Paint();
        this.monthTitleBgPaint.setFakeBoldText(true);
        this.monthTitleBgPaint.setAntiAlias(true);
        this.monthTitleBgPaint.setColor(this.monthTitleBgColor);
        this.monthTitleBgPaint.setTextAlign(Paint.Align.CENTER);
        this.monthTitleBgPaint.setStyle(Paint.Style.FILL);

        this.selectedCirclePaint = new Paint();
        this.selectedCirclePaint.setAntiAlias(true);
        this.selectedCirclePaint.setColor(this.selectedCircleColor);
        this.selectedCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.circlePaint = new Paint();
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setColor(this.selectedCircleColor);
        this.circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        this.selectedRectPaint = new Paint();
        this.selectedRectPaint.setFakeBoldText(true);
        this.selectedRectPaint.setAntiAlias(true);
        this.selectedRectPaint.setColor(this.selectedRectColor);
        this.selectedRectPaint.setTextAlign(Paint.Align.CENTER);
        this.selectedRectPaint.setStyle(Paint.Style.FILL);

        this.dayNamePaint = new Paint();
        this.dayNamePaint.setAntiAlias(true);
        this.dayNamePaint.setTextSize(DAY_NAME_TEXT_SIZE);
        this.dayNamePaint.setColor(this.dayNameColor);
        this.dayNamePaint.setTypeface(Typeface.create(dayFontFamily, Typeface.NORMAL));
        this.dayNamePaint.setStyle(Paint.Style.FILL);
        this.dayNamePaint.setTextAlign(Paint.Align.CENTER);
        this.dayNamePaint.setFakeBoldText(true);

        this.dayPaint = new Paint();
        this.dayPaint.setAntiAlias(true);
        this.dayPaint.setTextSize(DAY_TEXT_SIZE);
        this.dayPaint.setStyle(Paint.Style.FILL);
        this.dayPaint.setTextAlign(Paint.Align.CENTER);
        this.dayPaint.setFakeBoldText(false);
        separatorPaint = new Paint();
        separatorPaint.setColor(this.separatorColor);
        separatorPaint.setStrokeWidth(this.separatorWidth);

        wordCountPaint = new Paint();
        wordCountPaint.setTextAlign(Paint.Align.CENTER);
        // Word counts use 80% of the day text size and are drawn below the number by
        // drawWordCount.
        wordCountPaint.setTextSize(DAY_TEXT_SIZE * 0.8f);
        wordCountPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    /**
     * month is one-based here. For example, year y with month 3 keeps keys starting with "y-03-".
     * The result is a new HashMap, so the entries come back unordered.
     */
    public Map<String, WordsHistoryItem> filterHistoryByMonth(Map<String, WordsHistoryItem> originalMap, int year, int month) {
        String condition = String.format("%d-%02d-", year, month);
        Map<String, WordsHistoryItem> filteredMap = new HashMap<>();
        for (Map.Entry<String, WordsHistoryItem> entry : originalMap.entrySet()) {
            if (entry.getKey().startsWith(condition)) {
                filteredMap.put(entry.getKey(), entry.getValue());
            }
        }
        return filteredMap;
    }

    /**
     * Time.month is zero-based like this.month, and monthDay is one-based like day, so the fields
     * can be compared directly.
     */
    private boolean isTodayOf(int day, Time today) {
        return (this.year == today.year) &&
                (this.month == today.month) &&
                (day == today.monthDay);
    }

    /**
     * Disabled days are dropped silently. Any other day needs setOnDayClickListener to have been
     * called, because the listener is used without a null check.
     */
    private void notifyDayClick(SimpleMonthAdapter.CalendarDay calendarDay) {
        if (this.disableDays.contains(calendarDay)) {
            return;
        } else {
            this.dayClickListener.onDayClick(this, calendarDay);
        }
    }

    /**
     * Draws a half-cell band from the centre outwards (right for the start style, left for the end
     * style) and a full circle on the centre. The row's vertical centre here is baseY -
     * DAY_TEXT_SIZE / 3.
     */
    private void drawRangeCircle(Canvas canvas, int style, int cellX, int baseY, int cellWidth, Paint paint) {
        if (style == RANGE_START_STYLE) {
            canvas.drawRect(new RectF(cellX, baseY - DAY_TEXT_SIZE / 3 - SELECTED_DAY_RADIUS,
                    cellX + cellWidth, baseY - DAY_TEXT_SIZE / 3 + SELECTED_DAY_RADIUS), selectedRectPaint);
            canvas.drawCircle(cellX, baseY - DAY_TEXT_SIZE / 3, SELECTED_DAY_RADIUS, paint);
        } else if (style == RANGE_END_STYLE) {
            canvas.drawRect(new RectF(cellX - cellWidth, baseY - DAY_TEXT_SIZE / 3 - SELECTED_DAY_RADIUS,
                    cellX, baseY - DAY_TEXT_SIZE / 3 + SELECTED_DAY_RADIUS), selectedRectPaint);
            canvas.drawCircle(cellX, baseY - DAY_TEXT_SIZE / 3, SELECTED_DAY_RADIUS, paint);
        }
    }

    /**
     * Like drawRangeCircle, but only half the circle is drawn. On Android's clockwise angles, a
     * 180-degree sweep from 90 covers the left half, and a sweep from 270 covers the right half.
     * Each shape therefore rounds off the outer end of the band.
     */
    private void drawRangeSegment(Canvas canvas, int style, int cellX, int baseY, int cellWidth, Paint paint) {
        if (style == RANGE_START_STYLE) {
            RectF rect = new RectF(cellX, baseY - DAY_TEXT_SIZE / 3 - SELECTED_DAY_RADIUS,
                    cellX + cellWidth, baseY - DAY_TEXT_SIZE / 3 + SELECTED_DAY_RADIUS);
            RectF arc = new RectF(cellX - SELECTED_DAY_RADIUS, baseY - DAY_TEXT_SIZE / 3 - SELECTED_DAY_RADIUS,
                    cellX + SELECTED_DAY_RADIUS, baseY - DAY_TEXT_SIZE / 3 + SELECTED_DAY_RADIUS);
            canvas.drawRect(rect, selectedRectPaint);
            canvas.drawArc(arc, 90, 180, true, paint);
        } else if (style == RANGE_END_STYLE) {
            RectF rect = new RectF(cellX - cellWidth, baseY - DAY_TEXT_SIZE / 3 - SELECTED_DAY_RADIUS,
                    cellX, baseY - DAY_TEXT_SIZE / 3 + SELECTED_DAY_RADIUS);
            RectF arc = new RectF(cellX - SELECTED_DAY_RADIUS, baseY - DAY_TEXT_SIZE / 3 - SELECTED_DAY_RADIUS,
                    cellX + SELECTED_DAY_RADIUS, baseY - DAY_TEXT_SIZE / 3 + SELECTED_DAY_RADIUS);
            canvas.drawRect(rect, selectedRectPaint);
            canvas.drawArc(arc, 270, 180, true, paint);
        }
    }

    public int getYear() {
        return year;
    }

    /**
     * Larger deltas get a higher tier. For example, 6200 words returns BADGE_2_BITMAP. It returns
     * null below 3000 or whenever badges are off, and drawWordCount then falls back to a plain
     * circle.
     */
    private Bitmap getBadgeBitmap(long min) {
        if (!showBadges) return null;
        if (min >= 10000) {
            return BADGE_1_BITMAP;
        } else if (min >= 5000) {
            return BADGE_2_BITMAP;
        } else if (min >= 3000) {
            return BADGE_3_BITMAP;
        } else {
            return null;
        }
    }

    /**
     * The method is synchronized and static because all instances share the bitmaps. It decodes
     * again only if any bitmap is missing. inScaled = false keeps the images at their resource
     * pixel size, since drawBitmap scales them into the cell anyway.
     */
    private static synchronized void loadBadgeBitmaps(Resources resources) {
        if (BADGE_1_BITMAP == null || BADGE_2_BITMAP == null || BADGE_3_BITMAP == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            BADGE_1_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.icon_badges_1, options);
            BADGE_2_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.icon_badges_2, options);
            BADGE_3_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.icon_badges_3, options);
        }
    }

    /**
     * month is one-based. The method returns the latest current-month totalWords minus the latest
     * previous-month totalWords, with a missing side counted as 0. For example, 12000 against 9500
     * gives 2500. January wraps to December of the previous year. The TreeMap's descending order
     * means the first matching key is the newest in that month.
     */
    public long getMonthWordDelta(int year, int month, Map<String, WordsHistoryItem> map) {
        TreeMap<String, WordsHistoryItem> sortedMap = new TreeMap<>(map);
        String prefixCurrent = String.format("%d-%02d-", year, month);
        int previousMonthInt = month - 1;
        int previousYear = year;
        if (previousMonthInt <= 0) {
            previousMonthInt = 12;
            previousYear--;
        }
        String prefixPrevious = String.format("%d-%02d-", previousYear, previousMonthInt);
        WordsHistoryItem current = null;
        for (String key : sortedMap.descendingKeySet()) {
            if (key.startsWith(prefixCurrent)) {
                current = sortedMap.get(key);
                break;
            }
        }
        WordsHistoryItem previous = null;
        for (String key : sortedMap.descendingKeySet()) {
            if (key.startsWith(prefixPrevious)) {
                previous = sortedMap.get(key);
                break;
            }
        }
        // The fallback takes the first key, going downwards, whose year and month are strictly
        // earlier. Integer.parseInt throws NumberFormatException if either part is not numeric.
        if (previous == null) {
            // No entry for the previous month: fall back to the latest earlier month
            for (String key : sortedMap.descendingKeySet()) {
                if (!key.startsWith(prefixCurrent) && key.length() >= 7) {
                    String yearMonth = key.substring(0, 7);
                    String[] yearMonthSplit = yearMonth.split("-");
                    if (yearMonthSplit.length == 2) {
                        int keyYear = Integer.parseInt(yearMonthSplit[0]);
                        int keyMonth = Integer.parseInt(yearMonthSplit[1]);
                        if (keyYear < year || (keyYear == year && keyMonth < month)) {
                            previous = sortedMap.get(key);
                            // This scan restarts from the newest key in the map and keeps
                            // overwriting previous while keys share yearMonth, stopping at the
                            // first key that does not. If the newest key belongs to another month,
                            // it stops at once and the outer pick stands.
                            for (String keyNew : sortedMap.descendingKeySet()) {
                                if (keyNew.substring(0, Math.min(7, keyNew.length())).equals(yearMonth)) {
                                    previous = sortedMap.get(keyNew);
                                } else {
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        long currentWords = current != null ? current.totalWords() : 0;
        long previousWords = previous != null ? previous.totalWords() : 0;
        return currentWords - previousWords;
    }

    /**
     * days is the number of history entries in the month, not calendar days. The plus sign is
     * added only for a positive delta; a negative delta shows its own minus sign. For example, 12
     * entries and a delta of 3400 give "打卡12天 ﹢3400字". A month with no entries returns an empty
     * string.
     */
    public String getCheckInSummary(Calendar calendar, Map<String, WordsHistoryItem> historyItemMap) {
        Map<String, WordsHistoryItem> historyInMonth = filterHistoryByMonth(historyItemMap
                , calendar.get(Calendar.YEAR)
                , calendar.get(Calendar.MONTH) + 1);
        if (historyInMonth.size() > 0) {
            long days = historyInMonth.size();
            long deltaWords = getMonthWordDelta(calendar.get(Calendar.YEAR)
                    , calendar.get(Calendar.MONTH) + 1
                    , historyItemMap);
            String up = deltaWords > 0 ? " ﹢" : "";
            return "打卡" + days + "天" + up + deltaWords + "字";
        }
        return "";
    }

    /**
     * For zero or growth, circle opacity is min / 1000 clamped to 0.18 to 0.87. For example, 500
     * gives 0.5, or alpha 127, while 0 still gives 0.18, or alpha 45, so recorded days stay
     * visible. A badge replaces the circle at 3000 or more when badges are enabled. A negative
     * delta uses the CELLSELECTED colour at alpha 96.
     */
    private void drawWordCount(long min, Canvas canvas, int cellX, int baseY, float cellY) {
        String up = min > 0 ? "+" : "";
        if (min >= 0) {
            selectedCirclePaint.setColor(getResources().getColor(R.color.ROLESTAGED));
            float alpha = min / 1000f;
            if (alpha < 0.18f) alpha = 0.18f;
            if (alpha > 0.87f) alpha = 0.87f;
            selectedCirclePaint.setAlpha((int) (alpha * 255));
            wordCountPaint.setColor(getResources().getColor(R.color.TEXT));
            Bitmap badge = getBadgeBitmap(min);
            if (badge != null) {
                canvas.drawBitmap(badge, null, new RectF(cellX - SELECTED_DAY_RADIUS, cellY - SELECTED_DAY_RADIUS, cellX + SELECTED_DAY_RADIUS, cellY + SELECTED_DAY_RADIUS), bitmapPaint);
            } else {
                canvas.drawCircle(cellX, cellY, SELECTED_DAY_RADIUS, selectedCirclePaint);
            }
        } else if (min < 0) {
            selectedCirclePaint.setColor(getResources().getColor(R.color.CELLSELECTED));
            selectedCirclePaint.setAlpha(96);
            wordCountPaint.setColor(getResources().getColor(R.color.CELLSELECTED));
            canvas.drawCircle(cellX, cellY, SELECTED_DAY_RADIUS, selectedCirclePaint);
        }
        wordCountPaint.setAlpha(204);
        // The count is drawn 1.8 radii below the day's baseline, under the circle, at alpha 204 of
        // 255.
        canvas.drawText(up + min, cellX, baseY + SELECTED_DAY_RADIUS * 1.8f, wordCountPaint);
    }

    public void setDisableDays(ArrayList<SimpleMonthAdapter.CalendarDay> disableDays) {
        this.disableDays = disableDays;
    }

    /**
     * Reverses the layout in drawDays. The row comes from the height below the header, and the
     * column from the x position scaled to seven equal columns. For example, a width of 700, x =
     * 250 and offset 3 in row 1 give column 2 and day 2 - 3 + 1 + 7 = 7. It returns null outside
     * the padding, for an invalid month, or when the cell is a blank before the 1st or after the
     * last day.
     */
    public SimpleMonthAdapter.CalendarDay getDayAtPoint(float x, float y) {
        if (x >= ((float) this.padding) && x <= ((float) (this.viewWidth - this.padding))) {
            int row = (int) Math.floor((y - ((float) HEADER_HEIGHT)) / this.cellHeight);
            int column = (int) (((x - ((float) this.padding)) * ((float) this.daysPerWeek)) / ((float) ((this.viewWidth - this.padding) - this.padding)));
            int day = column - getFirstDayOffset();
            day = ((day + 1) + (this.daysPerWeek * row));
            int currentMonth = this.month;
            if (currentMonth > 11 || currentMonth < 0) {
                return null;
            }
            int maxDay = CalendarUtils.getDaysInMonth(currentMonth, this.year);
            if (maxDay < day || day < 1) {
                return null;
            }
            return new SimpleMonthAdapter.CalendarDay(this.year, this.month, day);
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMonthBackground(canvas);
        drawDays(canvas);
    }

    /**
     * The height covers only the rows this month needs, plus the header and a 5dp margin. This is
     * why setMonthParams must compute rowCount before layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //MUST call setMeasuredDimension(int, int) to complete the measurement or throws an exception.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                cellHeight * rowCount + HEADER_HEIGHT + TOOLS.dip2px(getContext(), 5));
    }

    /**
     * viewWidth stays 0 until the first size change, so drawDays and getDayAtPoint depend on this
     * having run.
     */
    @Override
    protected void onSizeChanged(
            int newWidth, int newHeight, int oldWidth, int oldHeight) {
        this.viewWidth = newWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Action 1 is MotionEvent.ACTION_UP, so a day counts as clicked when the finger lifts.
        // Returning true for every event, including ACTION_DOWN, keeps the gesture coming to this
        // view so the ACTION_UP arrives.
        if (motionEvent.getAction() == 1) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            SimpleMonthAdapter.CalendarDay date = getDayAtPoint(x, y);
            if (date != null) {
                this.notifyDayClick(date);
            }
        }

        return true;
    }

    public void setHistoryItemMap(Map<String, WordsHistoryItem> historyItemMap) {
        this.historyItemMap = historyItemMap;
    }

    /**
     * The map is stored as the view's tag. Optional selection keys only overwrite their fields, so
     * values from an earlier call persist when a key is left out. Nothing here requests a new
     * layout or redraw.
     */
    public void setMonthParams(HashMap<String, Integer> hashMap) {
        if (hashMap.containsKey(KEY_MONTH) && hashMap.containsKey(KEY_YEAR)) {
            setTag(hashMap);

            if (hashMap.containsKey(KEY_HEIGHT)) {
                this.cellHeight = hashMap.get(KEY_HEIGHT);
                // A supplied height below MIN_CELL_HEIGHT (10) is raised to 10.
                if (this.cellHeight < MIN_CELL_HEIGHT) {
                    this.cellHeight = MIN_CELL_HEIGHT;
                }
            }
            if (hashMap.containsKey(KEY_SELECTED_BEGIN_DAY)) {
                this.selectedBeginDay = hashMap.get(KEY_SELECTED_BEGIN_DAY);
            }
            if (hashMap.containsKey(KEY_SELECTED_LAST_DAY)) {
                this.selectedLastDay = hashMap.get(KEY_SELECTED_LAST_DAY);
            }
            if (hashMap.containsKey(KEY_SELECTED_BEGIN_MONTH)) {
                this.selectedBeginMonth = hashMap.get(KEY_SELECTED_BEGIN_MONTH);
            }
            if (hashMap.containsKey(KEY_SELECTED_LAST_MONTH)) {
                this.selectedLastMonth = hashMap.get(KEY_SELECTED_LAST_MONTH);
            }
            if (hashMap.containsKey(KEY_SELECTED_BEGIN_YEAR)) {
                this.selectedBeginYear = hashMap.get(KEY_SELECTED_BEGIN_YEAR);
            }
            if (hashMap.containsKey(KEY_SELECTED_LAST_YEAR)) {
                this.selectedLastYear = hashMap.get(KEY_SELECTED_LAST_YEAR);
            }
            this.month = hashMap.get(KEY_MONTH);
            this.year = hashMap.get(KEY_YEAR);
            this.hasToday = false;
            this.todayDay = -1;
            // The calendar is moved to the 1st of the requested month so that DAY_OF_WEEK gives
            // the weekday of the first cell.
            this.monthCalendar.set(Calendar.MONTH, this.month);
            this.monthCalendar.set(Calendar.YEAR, this.year);
            this.monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
            this.firstDayOfMonth = this.monthCalendar.get(Calendar.DAY_OF_WEEK);
            if (hashMap.containsKey(KEY_WEEK_START)) {
                this.weekStart = hashMap.get(KEY_WEEK_START);
            } else {
                this.weekStart = this.monthCalendar.getFirstDayOfWeek();
            }
            this.daysInMonth = CalendarUtils.getDaysInMonth(this.month, this.year);

            // Finds which day, if any, matches the device date captured at construction. The
            // view's today marker therefore does not change for the life of the view.
            for (int day = 0; day < this.daysInMonth; day++) {
                int value = day + 1;
                if (isTodayOf(value, this.today)) {
                    this.hasToday = true;
                    this.todayDay = value;
                }
            }
            // This runs last because it needs firstDayOfMonth, weekStart and daysInMonth, all set
            // above.
            this.rowCount = this.calculateRowCount();
        } else {
            throw new InvalidParameterException("You must specify month and year for this view");
        }
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.dayClickListener = onDayClickListener;
    }

    /**
     * Enabling badges loads the shared bitmaps on first use. Disabling only hides them, and they
     * stay loaded.
     */
    public void setShowBadges(boolean show) {
        this.showBadges = show;
        if (show) {
            loadBadgeBitmaps(getResources());
        }
    }

    /**
     * Measures as six rows again regardless of the month. requestLayout makes onMeasure use the
     * new rowCount.
     */
    public void resetWeekRows() {
        this.rowCount = MAX_ROWS;
        requestLayout();
    }

    /**
     * Receives the view and the tapped day. It is called only on ACTION_UP over a valid day that
     * is not in the disabled list.
     */
    public static abstract interface OnDayClickListener {
        public abstract void onDayClick(SimpleMonthView simpleMonthView, SimpleMonthAdapter.CalendarDay day);
    }
}
