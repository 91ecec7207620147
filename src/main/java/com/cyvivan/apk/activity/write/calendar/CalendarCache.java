/*
 * Plain holder grouping a version, an update time, an index, a period record and start and end day
 * records.
 */
package com.cyvivan.apk.activity.write.calendar;

class CalendarCache {
    public int version;
    public long lastUpdate;
    public int index;

    public PeriodRecord periodRecord;
    public DayRecord startRecord,endRecord;
    public long firstSeen;
}
