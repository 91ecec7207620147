/*
 * Tests the writing calendar and the year report for a signed-in non-VIP user. Setup posts four
 * days of word totals through the API client, starts a sync and waits on the data manager, so the
 * calendar, opened from the bookshelf menu, can find today's entry in historyMap. To reach a day,
 * a helper scrolls the date picker to the day's month position and scans that month view in 4 px
 * steps for a point that maps to the day, then sends a down and an up event. The tests check the
 * year summary, the day popup, the badge toggle, the TXT export, one report page per year, and
 * behaviour with no history or no network.
 */
package com.cyvivan.apk.activity.write.calendar;

import static com.cyvivan.apk.AppTestSupport.chooseMenu;
import static com.cyvivan.apk.AppTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopCalendarDayFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.http.RetrofitClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The writing calendar and the year report, opened from the bookshelf menu ("创作日历") of a
 * signed-in, non-VIP user whose word history on the server stand-in holds four days: a year ago
 * (1,000 words), the day before yesterday (2,000), yesterday (2,500) and today (3,300).
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_CalendarTest {

    private DataSyncManager dsm;
    private String yearAgo;
    private String twoDaysAgo;
    private String yesterday;
    private String today;

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        // Subtracting 365 days lands on a date in an earlier year.
        yearAgo = daysAgo(365);
        twoDaysAgo = daysAgo(2);
        yesterday = daysAgo(1);
        today = daysAgo(0);
        postDay(yearAgo, 1000);
        postDay(twoDaysAgo, 2000);
        postDay(yesterday, 2500);
        postDay(today, 3300);
        // Pulls the posted history into the app; waitFor blocks until isInitialized reads false.
        dsm.startSync();
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();
    }

    // ---------------------------------------------------------------- helpers

    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar.add carries across month and year ends, e.g. one day before the first of a
        // month gives the previous month's last day.
        c.add(Calendar.DAY_OF_MONTH, -days);
        // Locale.US keeps ASCII digits, so the string matches the yyyy-MM-dd keys used in
        // historyMap and in the UI.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** One day's counts as the app posts them after a sync on that day: 100 title words, the rest body. */
    private static void postDay(String d, long words) {
        // The total is split into 100 title words and the rest as body, e.g. 3300 posts at 100 and
        // ao 3200; every other count is zero.
        String json = "{\"d\":\"" + d + "\",\"at\":100,\"ao\":" + (words - 100)
                + ",\"ab\":0,\"rt\":0,\"rb\":0,\"ib\":0,\"dt\":0,\"db\":0}";
        RetrofitClient.getApi().handleWordHistory(RequestBody.create(json,
                MediaType.parse("application/json;charset=UTF-8"))).blockingFirst();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the bookshelf: its menu, "创作日历"; returns the calendar once its first batch is shown. */
    private Activity_Calendar openCalendar() {
        MainActivity shelf = (MainActivity) AppTestSupport.start(
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Clears launches queued while the shelf started, so startNext returns the calendar.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        chooseMenu(((ViewGroup) shelf.findViewById(R.id.main_right_menu_content)).getChildAt(0), "创作日历");
        Activity_Calendar calendar = (Activity_Calendar) AppTestSupport.startNext();
        // The first batch arrives asynchronously; the wait needs both the year summary and today's
        // key before the tests read either.
        AppTestSupport.waitFor(() -> calendar.nowYearInfo.getText().length() > 0
                && calendar.historyMap.containsKey(today));
        idle();
        return calendar;
    }

    private static View calendarMenu(Activity_Calendar calendar) {
        return calendar.rightMenuView.getChildAt(0);
    }

    /** The month view of the given "yyyy-MM-dd" day, scrolled into view. */
    private static SimpleMonthView monthOf(Activity_Calendar calendar, String day) {
        int year = Integer.parseInt(day.substring(0, 4));
        // Months are zero-based here to match Calendar and the month views, e.g. "-07-" becomes 6.
        int month = Integer.parseInt(day.substring(5, 7)) - 1;
        DatePickerView list = calendar.calendarPicker.getDayPickerView();
        // Adapter positions run twelve per year from startYear, e.g. two years after startYear,
        // month index 4, is position 28.
        list.scrollToPosition((year - list.getSimpleMonthAdapter().startYear) * 12 + month);
        // Lets the list lay out its children after the scroll before they are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            SimpleMonthView v = (SimpleMonthView) list.getChildAt(i);
            // Several months can be on screen at once, so a view must match both year and month.
            if (v.getYear() == year && v.month == month) {
                return v;
            }
        }
        throw new AssertionError("month of " + day + " not shown");
    }

    /** Taps the cell of day as a finger would: down and up on a point inside it. */
    private static void tapDay(Activity_Calendar calendar, String day) {
        SimpleMonthView v = monthOf(calendar, day);
        int dayOfMonth = Integer.parseInt(day.substring(8));
        // Scans a 4 px grid until getDayAtPoint names the wanted day; it returns null on points
        // outside any cell.
        for (int y = 0; y < v.getHeight(); y += 4) {
            for (int x = 0; x < v.getWidth(); x += 4) {
                SimpleMonthAdapter.CalendarDay at = v.getDayAtPoint(x, y);
                if (at != null && at.day == dayOfMonth) {
                    long t = SystemClock.uptimeMillis();
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    // The up event comes 50 ms after the down at the same point, so it counts as a
                    // tap, and idle() then runs what the tap posted.
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no cell for " + day);
    }

    private static PopCalendarDayFragment shownDay(Activity_Calendar calendar) {
        for (Fragment f : calendar.getSupportFragmentManager().getFragments()) {
            // Only a fragment still added counts as shown, so a dismissed popup gives null.
            if (f instanceof PopCalendarDayFragment && f.isAdded()) {
                return (PopCalendarDayFragment) f;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void calendarShowsTheYearsWordsAndTheDayDetail() {
        Activity_Calendar calendar = openCalendar();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(year + " 年", calendar.nowYear.getText().toString());
        // This year's days, counted from the last day of the year before.
        int days = 0;
        long before = 1000;
        // Days are visited oldest first, so the latest day of last year sets before. E.g. if only
        // the day before yesterday falls in last year, before is 2000 and days is 2, and the label
        // reads 1,300 with 2 days.
        for (String d : new String[]{twoDaysAgo, yesterday, today}) {
            if (d.startsWith(year + "-")) {
                days++;
            } else {
                before = d.equals(twoDaysAgo) ? 2000 : 2500;
            }
        }
        // %,d groups thousands, so in the usual case 3300 - 1000 shows as 2,300.
        assertEquals("共码字" + String.format(Locale.US, "%,d", 3300 - before) + "字  打卡" + days + "天",
                calendar.nowYearInfo.getText().toString());

        tapDay(calendar, today);
        PopCalendarDayFragment day = shownDay(calendar);
        assertNotNull("no day detail shown", day);
        View root = day.getView();
        assertEquals(today, text(root, R.id.pop_calendar_day_info));
        // Today's gain is its total less the previous entry's: 3300 - 2500 = +800.
        assertEquals("+800", text(root, R.id.pop_calendar_day_total));
        assertEquals("3300", text(root, R.id.pop_calendar_day_aTotal));
        assertEquals("2500", text(root, R.id.pop_calendar_day_aPrev));

        root.findViewById(R.id.pop_calendar_day_commit).performClick();
        idle();
        assertNull(shownDay(calendar));
    }

    @Test
    public void badgesToggleIsKeptAndRelabelsTheMenu() {
        Activity_Calendar calendar = openCalendar();
        // A new user starts with badges hidden.
        assertFalse(dsm.isShowBadges());
        // The menu label flips with the setting, so showing and then hiding checks both the stored
        // flag and the relabelled item.
        chooseMenu(calendarMenu(calendar), "显示徽章");
        assertTrue(dsm.isShowBadges());
        chooseMenu(calendarMenu(calendar), "隐藏徽章");
        assertFalse(dsm.isShowBadges());
    }

    @Test
    public void exportWritesTheCalendarAsTxt() throws Exception {
        Activity_Calendar calendar = openCalendar();
        chooseMenu(calendarMenu(calendar), "导出日历");
        PopupWindow done = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(done.isShowing());
        assertNotNull(findText(done.getContentView(), "导出成功"));

        // The export lands in the public Documents folder under a fixed name.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "创作日历.txt");
        String txt = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Each line pads the date to 12 columns, then the total and a signed change to 10 each;
        // yesterday's change is 2500 - 2000 = +500.
        assertTrue(txt, txt.contains(String.format("%-12s %10d %+10d", yesterday, 2500, 500)));
        assertTrue(txt, txt.contains(String.format("%-12s %10d %+10d", today, 3300, 800)));
    }

    @Test
    public void yearReportHasAPagePerYear() {
        Activity_Calendar calendar = openCalendar();
        chooseMenu(calendarMenu(calendar), "年度报告");
        Activity_Calendar_YearReport report = (Activity_Calendar_YearReport) AppTestSupport.startNext();
        String thisYear = today.substring(0, 4);
        String lastYear = yearAgo.substring(0, 4);
        View tabs = report.findViewById(R.id.calender_year_report_indicator);
        assertNotNull(findText(tabs, thisYear));
        assertNotNull(findText(tabs, lastYear));
        // The four posted days span two calendar years, this one and last, so the pager holds two
        // pages.
        assertEquals(2, report.analyerViewPage.getAdapter().getCount());

        // The newest year's page shows its report.
        WebView page = report.findViewById(R.id.calendar_year_detail_webview);
        // The report HTML is loaded into the web view later, so the test waits until a load has
        // been recorded.
        AppTestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(thisYear));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void yearReportPeakMonthCountsOnlyThatMonthsWords() {
        // January gains 1000 and March only 500 (1500 - 1000), so January must be the peak;
        // summing running totals would pick March instead.
        postDay("2020-01-10", 1000);
        postDay("2020-03-05", 1500);
        AppTestSupport.awaitEvent(() -> dsm.startSync(), R.string.notify_syncEnd);
        chooseMenu(calendarMenu(openCalendar()), "年度报告");
        Activity_Calendar_YearReport report = (Activity_Calendar_YearReport) AppTestSupport.startNext();
        // Moving the pager creates the older year's fragment; the page is then found by its year
        // argument, not by its position.
        report.selectPage(2);
        WebView page = report.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "2020".equals(f.getArguments().getString("year"))).findFirst().get()
                .getView().findViewById(R.id.calendar_year_detail_webview);
        AppTestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The regex keeps just the digits before " 月份<", the peak month's number.
        assertEquals("1", html.replaceAll("(?s).*>(\\d+) 月份<.*", "$1"));
    }

    @Test
    public void yearReportShareWithoutWordHistoryDoesNothing() {
        // A second fresh user with no word history, with the report opened directly rather than
        // from the calendar.
        AppTestSupport.loginNewUser();
        Activity_Calendar_YearReport report = (Activity_Calendar_YearReport) AppTestSupport.start(
                new Intent(RuntimeEnvironment.getApplication(), Activity_Calendar_YearReport.class));
        // No history means no years, so the pager is empty.
        assertEquals(0, report.analyerViewPage.getAdapter().getCount());
        report.findViewById(R.id.calender_year_report_share_btn).performClick();
        idle();
        // With no pages the share button has nothing to save, so no save toast appears.
        assertFalse(ShadowToast.showedToast("已保存到相册"));
    }

    @Test
    public void aDayWithoutWordsOpensNoDetail() {
        Activity_Calendar calendar = openCalendar();
        Calendar c = Calendar.getInstance();
        // A day of this month with no entry: the 1st, unless it has one, then the 28th.
        String first = new SimpleDateFormat("yyyy-MM-", Locale.US).format(c.getTime()) + "01";
        // The 1st is used unless it has an entry, then the 28th, which every month has.
        String empty = calendar.historyMap.containsKey(first)
                ? new SimpleDateFormat("yyyy-MM-", Locale.US).format(c.getTime()) + "28" : first;
        tapDay(calendar, empty);
        assertNull(shownDay(calendar));
    }

    @Test
    public void offlineWarnsAndStillShowsTheLocalHistory() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity_Calendar calendar = openCalendar();
        assertTrue(ShadowToast.showedToast("字数日历 需要网络"));
        // The year summary is still filled in from the history already held on the device.
        assertTrue(calendar.nowYearInfo.getText().toString().startsWith("共码字"));
    }
}
