/*
 * Plain mutable holder of a time span, a level, a count and a title.
 */
package com.cyvivan.apk.activity.write.calendar;

class DayRecord {
    public long startTime;
    public long endTime;
    public int level;
    public int count;
    public String title;
}
