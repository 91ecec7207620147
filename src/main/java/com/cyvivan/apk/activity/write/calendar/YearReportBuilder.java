/*
 * Builds yearly writing reports from a map of date-keyed snapshots. Each key is a year-month-day
 * string, and each WordsHistoryItem holds running counts that the code subtracts to get growth.
 * summarizeYear is the core: it filters and date-sorts one year's keys, measures the year, each
 * day and each month against the latest earlier snapshot, and packs the results into a
 * CalendarCache. compareWithPreviousYear, toHtmlReport and toTextSummary each call summarizeYear
 * and turn its fields into Chinese text or an HTML page, while formatHistoryTable, listYears and
 * monthlyStats read the map directly. The helpers re-parse and re-sort the keys on every call, so
 * nothing is cached and setItems takes effect on the next call.
 */
package com.cyvivan.apk.activity.write.calendar;

import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.utils.TOOLS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class YearReportBuilder {
    /**
     * Keys are read as year-month-day strings. Keys that parseDateKey rejects are ignored by the
     * per-year helpers, but they still sort last and, if they have three dash-separated parts, are
     * printed by formatHistoryTable.
     */
    private Map<String, WordsHistoryItem> items;

    /**
     * Holds the caller's map as is, so later edits to it are seen by the next report call.
     */
    public YearReportBuilder(Map<String, WordsHistoryItem> items) {
        this.items = items;
    }

    /**
     * Growth in the six-field total from snapshot a to snapshot b. With no earlier snapshot a, the
     * whole total of b counts as growth, so a first-ever entry totalling 1200 yields 1200; a
     * missing b yields 0.
     */
    private long wordsDelta(WordsHistoryItem a, WordsHistoryItem b) {
        if (a == null) return totalWords(b);
        if (b == null) return 0;
        return totalWords(b) - totalWords(a);
    }

    /**
     * Same baseline rule as wordsDelta, applied to the ib field alone; for example, a.ib of 300
     * and b.ib of 450 give 150.
     */
    private long inspirationDelta(WordsHistoryItem a, WordsHistoryItem b) {
        if (a == null) return b.ib;
        if (b == null) return 0;
        return b.ib - a.ib;
    }

    /**
     * Sum of all six counters, the figure that the year, day and month word deltas in
     * summarizeYear and monthlyStats are built from; null counts as 0 so wordsDelta can pass a
     * missing snapshot.
     */
    private long totalWords(WordsHistoryItem item) {
        if (item == null) return 0;
        return item.ib + item.rt + item.rb
                + item.at + item.ao + item.ab;
    }

    /**
     * Finds the nearest earlier year that has any parseable key and returns that year's last
     * snapshot, the baseline for a year's growth. Years in between need not have entries: with
     * keys in 2021 and 2023, year 2024 gets 2023's last entry, 2022 gets 2021's, and 2021 gets
     * null.
     */
    private WordsHistoryItem lastItemBeforeYear(int year) {
        Set<Integer> yearSet = new HashSet<>();
        for (String key : items.keySet()) {
            List<Integer> parts = parseDateKey(key);
            if (parts != null) {
                yearSet.add(parts.get(0));
            }
        }
        List<Integer> years = new ArrayList<>(yearSet);
        Collections.sort(years);
        // -1 marks that no earlier year was found; the loop over sorted years keeps the last one
        // below the target and stops at the first one that is not below it.
        int prevYear = -1;
        for (int y : years) {
            if (y < year) prevYear = y;
            else break;
        }
        if (prevYear == -1) return null;
        return lastItemOfYear(prevYear);
    }

    /**
     * Word counts in compareWithPreviousYear, toHtmlReport and toTextSummary all go through this
     * single formatting call.
     */
    private String formatWords(long words) {
        return TOOLS.countNumAndChangeformat(words);
    }

    /**
     * Earliest snapshot of the given year in date order, or null when the year has none.
     */
    private WordsHistoryItem firstItemOfYear(int year) {
        List<String> days = new ArrayList<>();
        for (String key : items.keySet()) {
            List<Integer> parts = parseDateKey(key);
            if (parts != null && parts.get(0) == year) days.add(key);
        }
        if (days.isEmpty()) return null;
        // Sorting with compareDateKeys rather than string order puts 2024-2-1 before 2024-10-1.
        Collections.sort(days, this::compareDateKeys);
        return items.get(days.get(0));
    }

    /**
     * "Last" is the latest key by its parsed year, month and day, not by string order. Returns
     * null when the year has no parseable key.
     */
    private WordsHistoryItem lastItemOfYear(int year) {
        List<String> days = new ArrayList<>();
        for (String key : items.keySet()) {
            List<Integer> parts = parseDateKey(key);
            if (parts != null && parts.get(0) == year) days.add(key);
        }
        if (days.isEmpty()) return null;
        Collections.sort(days, this::compareDateKeys);
        return items.get(days.get(days.size() - 1));
    }

    /**
     * Latest snapshot within one month of one year, found the same way as lastItemOfYear; null
     * when that month has no entry.
     */
    private WordsHistoryItem lastItemOfMonth(int year, int month) {
        List<String> days = new ArrayList<>();
        for (String key : items.keySet()) {
            List<Integer> parts = parseDateKey(key);
            if (parts != null && parts.get(0) == year && parts.get(1) == month) {
                days.add(key);
            }
        }
        if (days.isEmpty()) return null;
        Collections.sort(days, this::compareDateKeys);
        return items.get(days.get(days.size() - 1));
    }

    /**
     * Walks backward from the month before the given one down to January of the same year and
     * returns the last snapshot of the first month it finds with an entry, so gaps are skipped:
     * asking for May with entries only in March returns March's last entry. It never crosses into
     * the previous year, so callers supply that fallback, and January gets null because the loop
     * does not run.
     */
    private WordsHistoryItem lastItemBeforeMonth(int year, int month) {
        for (int m = month - 1; m >= 1; m--) {
            WordsHistoryItem item = lastItemOfMonth(year, m);
            if (item != null) return item;
        }
        return null;
    }

    /**
     * Orders keys by numeric year, month and day, so 2024-2-10 sorts before 2024-10-1, unlike
     * plain string order. Keys that fail to parse sort after all parseable ones. Two unparseable
     * keys, or two spellings of the same date such as 2024-01-05 and 2024-1-5, fall back to string
     * order so the comparator stays consistent.
     */
    private int compareDateKeys(String a, String b) {
        List<Integer> pa = parseDateKey(a);
        List<Integer> pb = parseDateKey(b);
        if (pa == null || pb == null) {
            if (pa != pb) return pa == null ? 1 : -1;
            return a.compareTo(b);
        }
        for (int i = 0; i < 3; i++) {
            int c = Integer.compare(pa.get(i), pb.get(i));
            if (c != 0) return c;
        }
        return a.compareTo(b);
    }

    /**
     * Parses both keys as integers and compares them in reverse, so "2024" sorts before "2023"; a
     * non-numeric key would throw, but listYears only passes String.valueOf of parsed years.
     */
    private static int compareYearKeys(String a, String b) {
        int yearA = Integer.parseInt(a);
        int yearB = Integer.parseInt(b);
        return Integer.compare(yearB, yearA); // 降序
    }

    /**
     * Splits on dashes and reads the first three parts as trimmed integers, returning [year,
     * month, day], or null for a null, empty, too-short or non-numeric key. Parts after the third
     * are ignored, so 2024-3-5-x parses as 2024, 3, 5, and the numbers are not range-checked, so
     * 2024-13-40 is accepted as month 13.
     */
    private List<Integer> parseDateKey(String key) {
        if (key == null || key.isEmpty()) return null;

        String[] parts = key.split("-");
        if (parts.length < 3) return null;

        try {
            int year = Integer.parseInt(parts[0].trim());
            int month = Integer.parseInt(parts[1].trim());
            int day = Integer.parseInt(parts[2].trim());

            List<Integer> result = new ArrayList<>();
            result.add(year);
            result.add(month);
            result.add(day);
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Summarizes the given year and the one before it, then reports the change in word growth,
     * entry count and daily average. It stops early when the given year has no entries, and when
     * year - 1 has none it calls this the first year even if older years have entries. Example: a
     * previous total of 10000 and a current one of 12500 give a growth of 2500 and 25.0%; 80 days
     * against 100 give -20 and -20.0%.
     */
    public String compareWithPreviousYear(int year) {
        CalendarCache current = summarizeYear(year);
        CalendarCache previous = summarizeYear(year - 1);

        StringBuilder sb = new StringBuilder();

        if (current.version == 0) {
            sb.append("今年还未开始记录写作数据。\n");
            return sb.toString();
        }

        if (previous.version == 0) {
            sb.append("这是你开始记录的第一年！\n");
            sb.append("继续坚持，未来可期！\n");
            return sb.toString();
        }

        // 计算增长率
        long totalWordsCurrent = current.lastUpdate;
        long totalWordsPrevious = previous.lastUpdate;
        long wordsGrowth = totalWordsCurrent - totalWordsPrevious;

        // Stays 0 when the previous total is 0, so the division is skipped.
        float wordsGrowthPercent = 0;
        if (totalWordsPrevious != 0) {
            wordsGrowthPercent = ((float) wordsGrowth / totalWordsPrevious) * 100;
        }

        int daysCurrent = current.version;
        int daysPrevious = previous.version;
        int daysGrowth = daysCurrent - daysPrevious;
        float daysGrowthPercent = daysPrevious != 0 ? ((float) daysGrowth / daysPrevious) * 100 : 0;

        // firstSeen holds the integer daily average from summarizeYear, so this compares averages,
        // not totals.
        long wordsPerDayCurrent = current.firstSeen;
        long wordsPerDayPrevious = previous.firstSeen;
        long wordsPerDayGrowth = wordsPerDayCurrent - wordsPerDayPrevious;

        sb.append("与去年相比：\n\n");

        if (wordsGrowth > 0) {
            sb.append("• 字数增长: +").append(formatWords(wordsGrowth))
                    .append("字 (+").append(String.format("%.1f", wordsGrowthPercent)).append("%)\n");
        } else if (wordsGrowth < 0) {
            // In this branch and in the matching days and average branches, the value is already
            // negative and prints its own minus sign, so only the increase branches prepend a
            // plus.
            sb.append("• 字数减少: ").append(formatWords(wordsGrowth))
                    .append("字 (").append(String.format("%.1f", wordsGrowthPercent)).append("%)\n");
        } else {
            sb.append("• 字数持平\n");
        }

        if (daysGrowth > 0) {
            sb.append("• 写作天数增加: +").append(daysGrowth)
                    .append("天 (+").append(String.format("%.1f", daysGrowthPercent)).append("%)\n");
        } else if (daysGrowth < 0) {
            sb.append("• 写作天数减少: ").append(daysGrowth)
                    .append("天 (").append(String.format("%.1f", daysGrowthPercent)).append("%)\n");
        } else {
            sb.append("• 写作天数持平\n");
        }

        if (wordsPerDayGrowth > 0) {
            sb.append("• 日均码字量增加: +").append(formatWords(wordsPerDayGrowth)).append("字\n");
        } else if (wordsPerDayGrowth < 0) {
            sb.append("• 日均码字量减少: ").append(formatWords(wordsPerDayGrowth)).append("字\n");
        } else {
            sb.append("• 日均码字量持平\n");
        }

        sb.append("\n");
        return sb.toString();
    }

    /**
     * Builds the year's CalendarCache: index is the year, version the number of entries in the
     * year, lastUpdate the year's word growth, firstSeen the integer daily average, periodRecord
     * the best month, startRecord the day with the most word growth and endRecord the day with the
     * most ib growth. With no map, an empty map or no entries in the year, it returns with only
     * index set, and the report methods test version == 0 to detect that case.
     */
    public CalendarCache summarizeYear(int year) {
        CalendarCache cache = new CalendarCache();
        cache.index = year;

        if (items == null || items.isEmpty()) return cache;

        // 收集该年所有日期
        List<String> days = new ArrayList<>();
        for (String key : items.keySet()) {
            List<Integer> parts = parseDateKey(key);
            if (parts != null && parts.get(0) == year) days.add(key);
        }
        Collections.sort(days, this::compareDateKeys);

        if (days.isEmpty()) return cache;

        // 该年打卡天数
        cache.version = days.size();

        // 年度总字数
        WordsHistoryItem yearLast = lastItemOfYear(year);
        // yearFirst is the last snapshot of the latest earlier year, not the first of this year,
        // so the growth runs from that snapshot to this year's last one. Example: 2023 ends at
        // 50000 and 2024 at 80000, giving 30000; with no earlier year the full 80000 counts.
        WordsHistoryItem yearFirst = lastItemBeforeYear(year);
        cache.lastUpdate = wordsDelta(yearFirst, yearLast);

        // 平均每日
        cache.firstSeen = cache.version > 0 ? cache.lastUpdate / cache.version : 0;

        // 遍历每天更新
        Map<String, PeriodRecord> monthMap = new HashMap<>();
        Map<String, DayRecord> dayMap = new HashMap<>();
        // Each day is measured against the day before it in date order, starting from the same
        // baseline as the year total, so the daily deltas add up to lastUpdate.
        WordsHistoryItem prev = yearFirst;
        DayRecord maxDailyWords = null;
        DayRecord voiceDay = null;

        for (int i = 0; i < days.size(); i++) {
            String dayKey = days.get(i);
            WordsHistoryItem item = items.get(dayKey);
            List<Integer> parts = parseDateKey(dayKey);
            if (parts == null) continue;

            int month = parts.get(1);
            int day = parts.get(2);

            // With no baseline, the first day counts its full total and full ib, matching what
            // wordsDelta returns for a null start.
            long wordsDelta = (prev != null) ? wordsDelta(prev, item) : totalWords(item);
            long insDelta;
            if (prev != null) {
                insDelta = inspirationDelta(prev, item);
                prev = item;
            } else {
                insDelta = item.ib;
                prev = item;
            }

            // 记录DayRecord
            DayRecord dayRecord = new DayRecord();
            dayRecord.title = dayKey;
            dayRecord.count = month;
            dayRecord.level = day;
            dayRecord.startTime = wordsDelta;
            dayRecord.endTime = insDelta;
            dayMap.put(dayKey, dayRecord);

            // 最高产一天
            if (wordsDelta > 0 && (maxDailyWords == null || wordsDelta > maxDailyWords.startTime)) {
                maxDailyWords = dayRecord;
            }

            // 灵感爆棚日
            if (insDelta > 0 && (voiceDay == null || insDelta > voiceDay.endTime)) {
                // A separate record with the same values, so startRecord and endRecord may
                // describe the same day but are never the same object. Both picks use a strict >,
                // so the earliest day in date order wins a tie, and a day without a positive delta
                // is never chosen.
                voiceDay = new DayRecord();
                voiceDay.title = dayKey;
                voiceDay.count = month;
                voiceDay.level = day;
                voiceDay.startTime = wordsDelta;
                voiceDay.endTime = insDelta;
            }
        }

        // 每月统计
        String[] monthNames = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        for (int i = 0; i < 12; i++) {
            String monthKey = monthNames[i];
            int month = Integer.parseInt(monthKey);

            WordsHistoryItem monthLast = lastItemOfMonth(year, month);
            if (monthLast == null) continue;

            // January's baseline is December of the previous year. Otherwise it is the latest earlier
            // month of this year with an entry, falling back to the last entry before this year.
            WordsHistoryItem monthFirst = (month > 1) ? lastItemBeforeMonth(year, month) : lastItemOfMonth(year - 1, 12);
            if (monthFirst == null) monthFirst = yearFirst;

            // days already holds only this year's keys, so matching the month part is enough, and
            // the size of monthDays becomes the month's entry count.
            List<String> monthDays = new ArrayList<>();
            for (String dayKey : days) {
                List<Integer> parts = parseDateKey(dayKey);
                if (parts != null && parts.get(1) == month) {
                    monthDays.add(dayKey);
                }
            }
            if (monthDays.isEmpty()) continue;

            // Example: March ending at 1000 and May ending at 1600, with no April entry, give May
            // a growth of 600, since the baseline search skips April.
            long monthWords = wordsDelta(monthFirst, monthLast);

            // month holds the month number; the other two fields carry the counts marked beside
            // them.
            PeriodRecord periodRecord = new PeriodRecord();
            periodRecord.month = month;
            periodRecord.year = monthDays.size();  // 打卡天数
            periodRecord.timestamp = monthWords;   // 码字字数
            monthMap.put(monthKey, periodRecord);
        }

        // 找出码字最多的月
        PeriodRecord maxMonth = null;
        // monthMap is a HashMap, so when two months tie, the one kept depends on iteration order
        // rather than month order; months with zero or negative growth are never picked, which
        // leaves periodRecord null.
        for (PeriodRecord rec : monthMap.values()) {
            if (rec.timestamp > 0 && (maxMonth == null || rec.timestamp > maxMonth.timestamp)) {
                maxMonth = rec;
            }
        }

        // 填充缓存
        cache.periodRecord = maxMonth;
        cache.startRecord = maxDailyWords;
        cache.endRecord = voiceDay;

        return cache;
    }

    /**
     * Lists every entry across all years in date order, with each total and its change from the row
     * above. Article is at + ao + ab, setting is rt + rb, and inspiration is ib.
     */
    public String formatHistoryTable() {
        if (items == null || items.isEmpty()) {
            return "暂无数据";
        }

        // All keys of all years are sorted together, so each year's first row is measured against
        // the previous year's last row.
        List<String> dateKeys = new ArrayList<>(items.keySet());
        Collections.sort(dateKeys, this::compareDateKeys);

        StringBuilder sb = new StringBuilder();
        sb.append("日期                文章     文章增减        设定     设定增减       灵感     灵感增减\n");
        sb.append("======================================================================================\n");

        WordsHistoryItem prevItem = null;
        for (String dateKey : dateKeys) {
            WordsHistoryItem item = items.get(dateKey);

            // Keys with fewer than three dash-separated parts are skipped without becoming
            // prevItem; keys with three parts that are not numeric still print, sorted after the
            // rest.
            if (dateKey.split("-").length < 3) continue;

            long article = item.at + item.ao + item.ab;
            long setting = item.rt + item.rb;
            long inspiration = item.ib;

            long articleDiff, settingDiff, inspirationDiff;

            if (prevItem != null) {
                long prevArticle = prevItem.at + prevItem.ao + prevItem.ab;
                long prevSetting = prevItem.rt + prevItem.rb;
                long prevInspiration = prevItem.ib;

                articleDiff = article - prevArticle;
                settingDiff = setting - prevSetting;
                inspirationDiff = inspiration - prevInspiration;
            } else {
                // 第一条记录的增减即为其自身数值
                articleDiff = article;
                settingDiff = setting;
                inspirationDiff = inspiration;
            }

            // The key is left-aligned in 12 columns, then six numbers 10 wide; %+ forces a sign on
            // every change, including +0.
            sb.append(String.format("%-12s %10d %+10d %10d %+10d %10d %+10d\n",
                    dateKey,
                    article, articleDiff,
                    setting, settingDiff,
                    inspiration, inspirationDiff));

            prevItem = item;
        }
        return sb.toString();
    }

    /**
     * Renders one year as a single HTML page from summarizeYear. It adds sections for the best
     * month, the best word day and the best inspiration day only when each record exists, then the
     * year-over-year text and a message chosen by entry count. The styles are written inline into
     * the head.
     */
    public String toHtmlReport(int year) {
        CalendarCache cache = summarizeYear(year);

        StringBuilder html = new StringBuilder();

        // 现代化HTML开头
        html.append("<!DOCTYPE html><html><head>");
        html.append("<meta charset='utf-8'>");
        html.append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>");
        html.append("<title>云上写作年度报告</title>");
        html.append("<style>");
        html.append("*{margin:0;padding:0;box-sizing:border-box;}");
        html.append("body{font-family:-apple-system,'PingFang SC','Helvetica Neue',sans-serif; background:linear-gradient(135deg,#667eea 0%,#667eea 100%);color:#333;line-height:1.6;padding:10px;}");
        html.append(".container{max-width:800px;margin:0 auto;}");
        html.append(".header{text-align:center;margin-bottom:20px;padding:10px 0;}");
        html.append(".title{font-size:36px;font-weight:bold;background:linear-gradient(45deg,#ff9a9e 0%,#fad0c4 100%);-webkit-background-clip:text;background-clip:text;color:transparent;}");
        html.append(".subtitle{font-size:16px;color:rgba(255,255,255,0.9);font-weight:300;}");
        html.append(".year-card{background:rgba(255,255,255,0.95);border-radius:20px;padding:15px;margin-bottom:30px;box-shadow:0 10px 30px rgba(0,0,0,0.1);}");
        html.append(".year-header{display:flex;align-items:center; }");
        html.append(".year-number{font-size:40px;font-weight:bold;background:linear-gradient(45deg,#667eea,#764ba2);-webkit-background-clip:text;background-clip:text;color:transparent;margin-right:15px;padding:10px}");
        html.append(".year-divider{flex:1;height:2px;background:linear-gradient(90deg,#667eea,transparent);}");
        html.append(".data-card{background:rgba(255,255,255,0.9);border-radius:15px;padding:25px;margin-bottom:30px;}");
        html.append(".card-title{font-size:20px;font-weight:bold;color:#333;margin-bottom:15px;}");
        html.append(".data-row{display:flex;justify-content:space-between;padding:8px 0;border-bottom:1px solid rgba(0,0,0,0.05);}");
        html.append(".data-label{font-size:16px;color:#666;}");
        html.append(".data-value{font-size:18px;font-weight:bold;color:#333;}");
        html.append(".highlight-value{font-size:24px;font-weight:bold;color:#667eea;}");
        html.append(".month-card{background:linear-gradient(135deg,#f093fb 0%,#f5576c 100%);color:white;border-radius:15px;padding:20px;margin:20px 0;}");
        html.append(".special-day{background:linear-gradient(135deg,#f6d365 0%,#fda085 100%);border-radius:15px;padding:20px;margin:20px 0;text-align:center;}");
        html.append(".trend-analysis{background:linear-gradient(135deg,#a8edea 0%,#fed6e3 100%);border-radius:15px;padding:20px;margin:20px 0;}");
        html.append(".encouragement{background:linear-gradient(135deg,#d299c2 0%,#fef9d7 100%);border-radius:15px;padding:25px;margin:20px 0;text-align:center;}");
        html.append("</style></head><body>");
        html.append("<div class='container'>");

        // 主标题
        html.append("<div class='header'>");
        html.append("<h1 class='title'>云上写作年度报告</h1>");
        html.append("<p class='subtitle'>记录您的创作历程，见证每一次成长</p>");
        html.append("</div>");

        // 年度统计主卡片
        html.append("<div class='year-card'>");
        html.append("<div class='year-header'>");
        html.append("<div class='year-number'>").append(year).append("年</div>");
        html.append("<div class='year-divider'></div>");
        html.append("</div>");

        // A year with no entries shows a placeholder and skips every data section, including the
        // comparison.
        if (cache.version == 0) {
            html.append("<div style='text-align:center;padding:20px;color:#666;'>");
            html.append("<p style='font-size:20px;'>这一年您还没有开始记录写作数据</p>");
            html.append("<p style='margin-top:20px;'>开始写作，记录您的创作历程吧！</p>");
            html.append("</div>");
        } else {
            // 年度核心数据
            html.append("<h3 class='card-title'>📊 年度创作总览</h3>");
            html.append("<div class='data-card'>");
            html.append("<div class='data-row'>");
            html.append("<span class='data-label'>累计创作字数</span>");
            html.append("<span class='data-value highlight-value'>").append(formatWords(cache.lastUpdate)).append(" 字</span>");
            html.append("</div>");

            html.append("<div class='data-row'>");
            html.append("<span class='data-label'>创作打卡天数</span>");
            html.append("<span class='data-value'>").append(cache.version).append(" 天</span>");
            html.append("</div>");

            html.append("<div class='data-row'>");
            html.append("<span class='data-label'>日均创作字数</span>");
            html.append("<span class='data-value highlight-value'>").append(formatWords(cache.firstSeen)).append(" 字/天</span>");
            html.append("</div>");
            html.append("</div>");

            // 创作高峰月
            if (cache.periodRecord != null) {
                html.append("<h3 class='card-title'>🏆 创作高峰月</h3>");
                html.append("<div class='month-card'>");
                html.append("<div style='font-size:20px;font-weight:bold;margin-bottom:10px;'>").append(cache.periodRecord.month).append(" 月份</div>");

                html.append("<div class='data-row'>");
                html.append("<span class='data-label'>本月打卡</span>");
                html.append("<span class='data-value'>").append(cache.periodRecord.year).append(" 天</span>");
                html.append("</div>");

                html.append("<div class='data-row'>");
                html.append("<span class='data-label'>码字字数</span>");
                html.append("<span style='font-size:28px;font-weight:bold;'>").append(formatWords(cache.periodRecord.timestamp)).append(" 字</span>");
                html.append("</div>");
                html.append("</div>");
            }

            // 最高产的一天
            if (cache.startRecord != null) {
                html.append("<h3 class='card-title'>✨ 最高产的一天</h3>");
                html.append("<div class='special-day'>");
                html.append("<div style='font-size:20px;font-weight:bold;'>").append(cache.startRecord.count).append(" 月 ").append(cache.startRecord.level).append(" 日</div>");
                html.append("<div style='font-size:28px;font-weight:bold;margin:10px 0;'>").append(formatWords(cache.startRecord.startTime)).append(" 字</div>");
                html.append("<p>您在这一天文思泉涌，效率惊人！</p>");
                html.append("</div>");
            }

            // 灵感爆棚日
            if (cache.endRecord != null) {
                html.append("<h3 class='card-title'>💡 灵感爆棚日</h3>");
                html.append("<div class='special-day'>");
                html.append("<div style='font-size:20px;font-weight:bold;'>").append(cache.endRecord.count).append(" 月 ").append(cache.endRecord.level).append(" 日</div>");
                html.append("<div style='font-size:28px;font-weight:bold;margin:10px 0;'>").append(formatWords(cache.endRecord.endTime)).append(" 字</div>");
                html.append("<p>灵感如泉涌，创意无限！</p>");
                html.append("</div>");
            }

            // 与去年对比
            String comparison = compareWithPreviousYear(year);
            html.append("<h3 class='card-title'>📈 年度趋势分析</h3>");
            html.append("<div class='trend-analysis'>");

            String[] lines = comparison.split("\n");
            for (String line : lines) {
                if (line.isEmpty()) continue;
                html.append("<p>").append(line).append("</p>");
            }
            html.append("</div>");

            // 鼓励语句
            html.append("<h3 class='card-title'>💪 创作加油语录</h3>");
            html.append("<div class='encouragement'>");
            // Thresholds are checked from the top, so 150 entries fall in the > 100 branch and
            // exactly 50 falls through to the last one.
            if (cache.version > 300) {
                html.append("<p style='font-size:18px;line-height:1.8;'>您就是作家，这是最高赞誉了！</p>");
            } else if (cache.version > 200) {
                html.append("<p style='font-size:18px;line-height:1.8;'>您有惊人的创作热情！</p>");
            } else if (cache.version > 100) {
                html.append("<p style='font-size:18px;line-height:1.8;'>您已经坚持了很久，梦想越来越近！</p>");
            } else if (cache.version > 50) {
                html.append("<p style='font-size:18px;line-height:1.8;'>不错的开始，继续保持写作习惯！</p>");
            } else {
                html.append("<p style='font-size:18px;line-height:1.8;'>千里之行，始于足下。加油！</p>");
            }
            html.append("</div>");
        }

        html.append("</div>");

        // 页脚
        html.append("<div style='text-align:center;margin-top:30px;padding:20px;color:rgba(255,255,255,0.7);font-size:14px;'>");
        html.append("<p>✨ 每一次创作都值得记录 ✨</p>");
        // Stamps the month of generation using the default locale, so the same data produces
        // different output in different months.
        String timeStr = new SimpleDateFormat("yyyy年M月", Locale.getDefault()).format(new Date());
        html.append("<p style='margin-top:10px;'>生成时间：").append(timeStr).append(" | 云上写作年度报告</p>");
        html.append("</div>");

        html.append("</div></body></html>");
        return html.toString();
    }

    /**
     * Plain-text version of the same summary with four sections, where each missing record prints
     * a placeholder line instead.
     */
    public String toTextSummary(int year) {
        CalendarCache cache = summarizeYear(year);

        StringBuilder text = new StringBuilder();

        text.append("——— ").append(year).append("年 ———\n\n");

        if (cache.version == 0) {
            text.append("这一年你还没有开始记录写作数据\n");
            text.append("开始写作，记录你的创作历程吧！\n");
            return text.toString();
        }

        text.append("你共码字").append(formatWords(cache.lastUpdate)).append("字，\n");
        text.append("打卡").append(cache.version).append("天，\n");
        text.append("这").append(cache.version).append("天中，平均每天码")
                .append(formatWords(cache.firstSeen)).append("字。\n\n");

        text.append("——— 码字最多的月份 ———\n\n");

        if (cache.periodRecord != null) {
            text.append(cache.periodRecord.month).append("月份，\n");
            text.append("你当月打卡").append(cache.periodRecord.year).append("天，\n");
            text.append("码字").append(formatWords(cache.periodRecord.timestamp)).append("字\n\n");
        } else {
            text.append("暂无数据\n\n");
        }

        text.append("——— 码字最多的一天 ———\n\n");

        if (cache.startRecord != null) {
            text.append(cache.startRecord.count).append("月").append(cache.startRecord.level).append("日你奋笔疾书\n");
            text.append("新增了").append(formatWords(cache.startRecord.startTime)).append("字\n\n");
        } else {
            text.append("暂无数据\n\n");
        }

        text.append("——— 灵感爆棚的一天 ———\n\n");

        // The endTime > 0 test agrees with summarizeYear, which sets endRecord only for a positive
        // ib growth.
        if (cache.endRecord != null && cache.endRecord.endTime > 0) {
            text.append(cache.endRecord.count).append("月").append(cache.endRecord.level).append("日\n");
            text.append("新增了灵感").append(formatWords(cache.endRecord.endTime)).append("字\n");
        } else {
            text.append("灵感爆棚日正在路上\n");
        }

        return text.toString();
    }

    /**
     * Collects the distinct years of parseable keys and returns them newest first as strings: keys
     * 2023-5-1, 2024-1-2 and 2023-7-9 give [2024, 2023].
     */
    public List<String> listYears() {
        Set<String> set = new HashSet<>();
        for (String dateKey : items.keySet()) {
            List<Integer> parts = parseDateKey(dateKey);
            if (parts != null && parts.size() > 0) {
                set.add(String.valueOf(parts.get(0)));
            }
        }
        List<String> years = new ArrayList<>(set);
        // 降序排序
        years.sort((a, b) -> compareYearKeys(a, b));
        return years;
    }

    /**
     * Returns the stored map itself, the same reference the builder reads.
     */
    public Map<String, WordsHistoryItem> getItems() {
        return items;
    }

    /**
     * Per-month figures for one year, keyed by month number as a string, with a map only for
     * months that have an entry. Each value map holds the month, its sorted day keys, the entry
     * count, and the growth in total words, ib, at and ab from the month's baseline to its last
     * entry. The baseline is the latest earlier month of the year, or the previous December for
     * January, then the last entry of the latest earlier year.
     */
    public Map<String, Map<String, Object>> monthlyStats(int year) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (items == null || items.isEmpty()) return result;

        // 收集该年所有月份
        Set<Integer> monthSet = new HashSet<>();
        for (String key : items.keySet()) {
            List<Integer> parts = parseDateKey(key);
            if (parts != null && parts.get(0) == year) monthSet.add(parts.get(1));
        }

        // 找出上一年最后一条记录，在本年此前各月均无记录时作为计算增量的基准
        WordsHistoryItem lastPrevYearItem = lastItemBeforeYear(year);

        // Iteration order over the HashSet does not matter, because each month writes its own key.
        for (int m : monthSet) {
            WordsHistoryItem lastOfMonth = lastItemOfMonth(year, m);
            WordsHistoryItem lastOfPrev;
            if (m > 1) {
                lastOfPrev = lastItemBeforeMonth(year, m);
            } else {
                lastOfPrev = lastItemOfMonth(year - 1, 12);
            }
            if (lastOfPrev == null) {
                lastOfPrev = lastPrevYearItem;
            }

            List<String> days = new ArrayList<>();
            for (String key : items.keySet()) {
                List<Integer> parts = parseDateKey(key);
                if (parts != null && parts.get(0) == year && parts.get(1) == m) days.add(key);
            }
            Collections.sort(days, this::compareDateKeys);

            // When there is no baseline at all, each figure is the month's full value, so a first
            // month with ib 500 reports 500 inspiration words.
            long totalWords = wordsDelta(lastOfPrev, lastOfMonth);
            long inspirationWords = 0;
            if (lastOfPrev != null && lastOfMonth != null) {
                inspirationWords = lastOfMonth.ib - lastOfPrev.ib;
            } else if (lastOfMonth != null) {
                inspirationWords = lastOfMonth.ib;
            }
            // titleWords tracks only at and contentWords only ab; ao, rt and rb enter only through
            // totalWords.
            long titleWords = 0;
            if (lastOfPrev != null && lastOfMonth != null) {
                titleWords = lastOfMonth.at - lastOfPrev.at;
            } else if (lastOfMonth != null) {
                titleWords = lastOfMonth.at;
            }
            long contentWords = 0;
            if (lastOfPrev != null && lastOfMonth != null) {
                contentWords = lastOfMonth.ab - lastOfPrev.ab;
            } else if (lastOfMonth != null) {
                contentWords = lastOfMonth.ab;
            }

            String monthKey = String.valueOf(m);
            Map<String, Object> stats = new HashMap<>();
            stats.put("month", m);
            stats.put("days", days);
            stats.put("totalWords", totalWords);
            stats.put("checkInDays", days.size());
            stats.put("inspirationWords", inspirationWords);
            stats.put("titleWords", titleWords);
            stats.put("contentWords", contentWords);
            result.put(monthKey, stats);
        }
        return result;
    }

    /**
     * Replaces the map for all later calls; since nothing is cached, no other state needs
     * resetting.
     */
    public void setItems(Map<String, WordsHistoryItem> items) {
        this.items = items;
    }
}
