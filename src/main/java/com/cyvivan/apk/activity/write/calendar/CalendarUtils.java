package com.cyvivan.apk.activity.write.calendar;

import java.util.Calendar;

/**
 * Month arithmetic for the calendar views.
 */
public class CalendarUtils {

    /**
     * Number of days in a month; month is 0-based as in Calendar.MONTH, so (1, 2024) gives 29.
     */
    public static int getDaysInMonth(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
