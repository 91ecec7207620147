/*
 * Shows a calendar of daily word counts, from the user's registration year up to the current
 * month. setUpViewAndData gives the picker an empty shared historyMap, then after layout schedules
 * loadYearRecords on one background thread. That thread reads every word_histories row once,
 * groups rows by year, and posts the current year first and each earlier year after it. Every
 * batch is merged into historyMap on the UI thread, which rebuilds the YearReportBuilder and
 * refreshes the picker and the yearly totals. A menu toggles badges, opens the year report, or
 * exports the calendar as text.
 */
package com.cyvivan.apk.activity.write.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import zenrabex.greendao.dao.gen.word_historiesDao;
import event.MessageEvent;

import butterknife.BindView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopCalendarDayFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.model.sync.word_histories;
import com.cyvivan.apk.utils.TOOLS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Activity_Calendar extends Activity_base {
    @BindView(R.id.calendar_right_menu_content)
    LinearLayout rightMenuView;
    @BindView(R.id.calendarPicker)
    CalendarPicker calendarPicker;

    @BindView(R.id.calendar_now_year)
    TextView nowYear;
    @BindView(R.id.calendar_now_year_info)
    TextView nowYearInfo;
    /**
     * A single thread, so loads run one at a time off the UI thread; onDestroy stops it with
     * shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Year whose totals the info label shows; the year listener changes it and applyHistory reads
     * it after each batch.
     */
    private int currentYear = Calendar.getInstance().get(Calendar.YEAR);


    //每日字数记录
    Map<String, WordsHistoryItem> historyMap;
    /**
     * Rebuilt over historyMap after every merge, so its summaries cover every batch applied so
     * far.
     */
    private YearReportBuilder calendarStats;
    private PopCalendarDayFragment dayFragment;

    @Override
    public void getMsgDone(MessageEvent v) {
    }

    private void adjustPickerWidth() {
        // Caps the picker at 600dp; passing -1 as the rule anchor turns centering on, since
        // RelativeLayout.TRUE is -1.
        final int maxPx = TOOLS.dip2px(getApplicationContext(), 600);
        if (calendarPicker.getWidth() > maxPx) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) calendarPicker.getLayoutParams();
            layoutParams.width = maxPx;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            calendarPicker.setLayoutParams(layoutParams);
        }
    }

    private void showLoadingAndLoad(int currentYear, int startYear) {
        // Reached from a posted callback, so the activity may already be gone; in that case
        // nothing is shown or queued.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        loadingBarShow();
        loadingBarSetMsg("正在加载本年度创作记录");
        loadRecordsAsync(currentYear, startYear);
    }

    private void scheduleLoad(int currentYear, int startYear) {
        calendarPicker.scrollToCurrentMonth();
        calendarPicker.setAlpha(1f);
        // postOnAnimation defers the loading bar and the load to the next frame, after the scroll
        // and alpha change.
        calendarPicker.postOnAnimation(() -> showLoadingAndLoad(currentYear, startYear));
    }

    private void applyHistoryAndHideLoading(Map<String, WordsHistoryItem> historyItems) {
        // Background results arrive through runOnUiThread and can land after the activity
        // finishes; these checks drop them.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        applyHistory(historyItems);
        loadingBarCancel();
    }

    private void applyPartialHistory(Map<String, WordsHistoryItem> historyItems) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        applyHistory(historyItems);
    }

    private void onLoadFailed() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        loadingBarCancel();
    }

    private void applyHistory(Map<String, WordsHistoryItem> historyItems) {
        // putAll overwrites entries with the same day key, so reapplying an item already merged,
        // such as the earlier-year row added to the first batch, still leaves one entry per day.
        historyMap.putAll(historyItems);
        calendarStats = new YearReportBuilder(historyMap);
        calendarPicker.setHistoryItems(historyMap);
        // The adapter is told to redraw because the picker's map was changed in place.
        calendarPicker.getDayPickerView().getAdapter().notifyDataSetChanged();
        // Uses the field, so the totals follow the year being viewed rather than the batch just
        // loaded.
        updateYearInfo(currentYear);
    }

    private Map<Integer, List<word_histories>> groupByYear(List<word_histories> records) {
        Map<Integer, List<word_histories>> grouped = new java.util.HashMap<>();
        for (word_histories h : records) {
            int y = parseYear(h);
            // Rows whose key gives no positive year are dropped; for example, a key starting with
            // "0000" parses to 0 and is skipped.
            if (y <= 0) {
                continue;
            }
            List<word_histories> list = grouped.get(y);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(y, list);
            }
            // Rows keep their input order within a year, so with the descending query the first
            // element is that year's latest row.
            list.add(h);
        }
        return grouped;
    }

    private int parseYear(word_histories h) {
        // Missing rows and keys shorter than four characters give -1, and so do non-numeric
        // prefixes below.
        if (h == null || TextUtils.isEmpty(h.getDate_key()) || h.getDate_key().length() < 4) {
            return -1;
        }
        try {
            return Integer.parseInt(h.getDate_key().substring(0, 4));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private word_histories findPreviousRecord(Map<Integer, List<word_histories>> grouped, int currentYear) {
        // Walks back from the year before currentYear down to 1 and returns the first row of the
        // nearest earlier year that has any rows. It returns null when no earlier year has rows.
        for (int y = currentYear - 1; y > 0; y--) {
            List<word_histories> list = grouped.get(y);
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * 按年加载：先加载当前年，再逐年在后台加载更早的年份，直到注册年。
     */
    private void loadRecordsAsync(int currentYear, int startYear) {
        executor.execute(() -> loadYearRecords(currentYear, startYear));
    }

    /**
     * Runs on the executor thread. Any exception, including a Jackson IOException from a malformed
     * date_list, stops the remaining batches and cancels the loading bar through onLoadFailed;
     * batches already posted stay applied.
     */
    private void loadYearRecords(int currentYear, int startYear) {
        try {
            Map<Integer, List<word_histories>> grouped = groupByYear(
                    DataSyncManager.getInstance().daoSession.getWord_historiesDao().queryBuilder()
                            .orderDesc(word_historiesDao.Properties.Date_key).list());
            Map<String, WordsHistoryItem> currentYearMap = parseHistoryItems(grouped.get(currentYear));
            word_histories previousRecord = findPreviousRecord(grouped, currentYear);
            if (previousRecord != null) {
                // The nearest earlier row's items join the first batch, so the first display
                // already includes them before their own year's batch arrives.
                currentYearMap.putAll(parseHistoryItems(java.util.Collections.singletonList(previousRecord)));
            }
            // Only this first batch hides the loading bar; later batches are applied without
            // touching it.
            runOnUiThread(() -> applyHistoryAndHideLoading(currentYearMap));

            // 再逐年后台加载更早的历史：currentYear-1, currentYear-2 ... startYear
            for (int y = currentYear - 1; y >= startYear; y--) {
                List<word_histories> list = grouped.get(y);
                if (list == null || list.isEmpty()) {
                    continue;
                }
                // Each posted lambda captures its own new map, so the queued batches do not share
                // state.
                Map<String, WordsHistoryItem> historyMap = parseHistoryItems(list);
                runOnUiThread(() -> applyPartialHistory(historyMap));
            }
        } catch (Exception e) {
            Log.e("hantu", "创作日历后台解析失败", e);
            runOnUiThread(this::onLoadFailed);
        }
    }

    private Map<String, WordsHistoryItem> parseHistoryItems(List<word_histories> records) throws IOException {
        Map<String, WordsHistoryItem> result = new java.util.HashMap<>();
        if (records == null) {
            return result;
        }
        for (word_histories h : records) {
            if (h == null) {
                continue;
            }
            if (TextUtils.isEmpty(h.getDate_list())) {
                continue;
            }
            // date_list holds a JSON array of WordsHistoryItem, read with the shared
            // DataSyncManager.objectMapper; parse errors propagate to the caller.
            List<WordsHistoryItem> list = DataSyncManager.objectMapper.readValue(h.getDate_list(),
                    new TypeReference<List<WordsHistoryItem>>() {
                    });
            for (WordsHistoryItem item : list) {
                if (item != null && !TextUtils.isEmpty(item.getD())) {
                    // Keyed by getD, so when two items share a key the later one wins; items with
                    // a null or empty d are dropped.
                    result.put(item.getD(), item);
                }
            }
        }
        return result;
    }

    /**
     * 加载全部历史记录
     *
     * @return 历史记录
     */
    private Map<String, WordsHistoryItem> loadAllHistory() {
        DataSyncManager dm = DataSyncManager.getInstance();
        List<WordsHistoryItem> data = dm.getAllWordsHistory();
        Map<String, WordsHistoryItem> historyItemMap = new java.util.HashMap<>();
        for (WordsHistoryItem item : data) {
            // Keyed by getD as in parseHistoryItems, with later duplicates replacing earlier ones.
            historyItemMap.put(item.getD(), item);
        }
        return historyItemMap;
    }

    private void updateYearInfo(int year) {
        // Stays null until setUpViewAndData builds the first report.
        if (calendarStats == null) {
            return;
        }
        // The label shows the summary's lastUpdate as the word total and version as the day count,
        // each formatted by TOOLS.countNumAndChangeformat.
        CalendarCache cache = calendarStats.summarizeYear(year);
        String words = TOOLS.countNumAndChangeformat(cache.lastUpdate);
        String days = TOOLS.countNumAndChangeformat(cache.version);
        nowYearInfo.setText("共码字" + words + "字  打卡" + days + "天");
    }

    private void openYearReport() {
        Intent intent = new Intent(this, Activity_Calendar_YearReport.class);
        startActivity(intent);
    }

    private void exportCalendar() {
        String title = "创作日历";
        // The table comes from the report over the batches merged so far.
        String content = calendarStats.formatHistoryTable().toString();
        String path = TOOLS.saveTxtToLocal(this, title, content, "/导出");
        // Nothing is shown when saving returns an empty path.
        if (!TextUtils.isEmpty(path)) {
            // Tries to move the file to the documents directory; an empty result keeps the first
            // saved path.
            String docPath = TOOLS.moveTxtToDocumentsDir(path, title + ".txt");
            if (!TextUtils.isEmpty(docPath)) {
                path = docPath;
            }
            ExportResultPopup popup = new ExportResultPopup(Activity_Calendar.this, Activity_Calendar::onExportClick);
            popup.setTitle("导出成功");
            popup.cancelButton.setVisibility(View.GONE);
            popup.confirmButton.setText("好的");
            popup.setContent("文件位置：" + TOOLS.coverSimpleFilePath(path));
            popup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            DataSyncManager.getInstance().showToast("导出成功", DataSyncManager.TOAST_SUCCESS);
        }
    }

    private static void onExportClick(View v) {
        v.getId();
    }

    public void setupRightMenu() {
        // Rebuilt from scratch on each call, so toggling badges re-creates the button and the menu
        // with the new label.
        rightMenuView.removeAllViews();
        ImageButton imageButton = new android.widget.ImageButton(this);
        rightMenuView.addView(imageButton);
        imageButton.setImageResource(R.drawable.ic_more_horiz_black_36dp);
        imageButton.setBackgroundColor(Color.TRANSPARENT);

        // The cast works because addView already gave the button default LinearLayout params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageButton.getLayoutParams();
        layoutParams.height = TOOLS.dip2px(getBaseContext(), 46);
        layoutParams.width = TOOLS.dip2px(getBaseContext(), 46);
        layoutParams.rightMargin = TOOLS.dip2px(getBaseContext(), 4);
        imageButton.setPadding(TOOLS.dip2px(getBaseContext(), 8.8f),
                TOOLS.dip2px(getBaseContext(), 8.8f),
                TOOLS.dip2px(getBaseContext(), 8.8f),
                TOOLS.dip2px(Activity_Calendar.this, 8.8f));
        imageButton.setLayoutParams(layoutParams);
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        imageButton.setAlpha(0.87f);
        imageButton.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(this, imageButton);
        // The label names the action a tap will take, based on the current setting.
        String showBadges = DataSyncManager.getInstance().isShowBadges() ? "隐藏徽章" : "显示徽章";
        droppyBuilder.addMenuItem(new DroppyMenuItem(showBadges))
                .addMenuItem(new DroppyMenuItem("年度报告"))
                .addMenuItem(new DroppyMenuItem("导出日历"))
                .setXOffset(-TOOLS.dip2px(this, 25));

        droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                // Ids follow the order the items were added: 0 badges, 1 report, 2 export.
                if (id == 0) {
                    boolean show = DataSyncManager.getInstance().toggleShowBadges();
                    calendarPicker.setShowBadges(show);
                    // Rebuilding swaps the first item's label to match the new setting.
                    setupRightMenu();
                } else if (id == 1) {
                    openYearReport();
                } else if (id == 2) {
                    exportCalendar();
                }
            }
        });

        droppyBuilder.build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the loader; UI callbacks already queued still run but return
        // early through the isFinishing/isDestroyed checks.
        executor.shutdownNow();
        loadingBarCancel();
        super.onDestroy();
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_calendar);

        // Posted so the picker has a measured width when adjustPickerWidth checks it.
        calendarPicker.post(this::adjustPickerWidth);

        if (!TOOLS.isNetworkAvailable(getBaseContext())) {
            DataSyncManager.getInstance().showToast("字数日历 需要网络", DataSyncManager.TOAST_ERROR);
            loadingBarCancel();
        }
        // Starts empty and is filled batch by batch by loadYearRecords; the picker and the day
        // popup read this same map.
        historyMap = new java.util.HashMap<>();
        calendarStats = new YearReportBuilder(historyMap);

        calendarPicker.setHistoryItems(historyMap);
        calendarPicker.setShowBadges(DataSyncManager.getInstance().isShowBadges());
        // Element 0 of the parsed registration time is taken as the first year shown, starting
        // from January.
        int startYear = TOOLS.StringToCalendar(DataSyncManager.getInstance().getUser().getCreated_at())[0];
        calendarPicker.setStartDate(startYear, Calendar.JANUARY);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; for example, MONTH 3 is passed
        // as 4.
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        calendarPicker.setEndDate(currentYear, currentMonth);
        nowYear.setText(currentYear + " 年");

        calendarPicker.getDayPickerView().setDatePickerListener(new OnCalendarSelectListener() {
            @Override
            public void onDaySelected(int year, int month, int dayOfMonth) {
                // The popup opens only when historyMap has an entry under this exact formatted
                // key, so days not yet loaded or without records do nothing.
                String key = SimpleMonthView.formatDate(year, month, dayOfMonth);
                Log.d("hantu", "选中日期 " + key);
                if (historyMap.containsKey(key)) {
                    dayFragment = new PopCalendarDayFragment();
                    dayFragment.setData(historyMap, key);
                    dayFragment.show(getSupportFragmentManager(), null);
                    dayFragment.setCommitListener(new PopCalendarDayFragment.CommitListener() {
                        @Override
                        public void onCommit(String bookId, String sheet) {
                            dayFragment.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onRangeSelected(SimpleMonthAdapter.SelectedRange<SimpleMonthAdapter.CalendarDay> selectedRange) {
            }

            @Override
            public void onLoadingChanged(Boolean isLoading) {

            }
        });
        calendarPicker.getDayPickerView().setOnYearChangedListener(new DatePickerView.OnYearChangedListener() {
            @Override
            public void onYearChanged(int year) {
                // Qualified to reach the field, because setUpViewAndData has a local currentYear
                // with the same name.
                Activity_Calendar.this.currentYear = year;
                nowYear.setText(year + " 年");
                if (calendarStats != null) {
                    updateYearInfo(year);
                }
            }
        });

        // Passes the local current year and the registration year; the load starts only after this
        // posted callback and the next animation frame.
        calendarPicker.post(() -> scheduleLoad(currentYear, startYear));

        setupRightMenu();
    }
}
