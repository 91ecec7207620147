/*
 * Plain mutable holder pairing a year and month with a timestamp.
 */
package com.cyvivan.apk.activity.write.calendar;

class PeriodRecord {
    public int year;
    public int month;
    public long timestamp;
}
