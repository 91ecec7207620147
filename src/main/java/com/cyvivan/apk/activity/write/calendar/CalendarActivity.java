/*
 * Shows a calendar of the user's daily word-count history, from the year the account was created
 * up to the current month. setUpViewAndData builds a date-keyed map of history items and hands it
 * to the CalendarPicker. Tapping a date that has history opens a PopCalendarDayFragment for that
 * day. Scrolling through years updates the button label, and pressing that button scrolls back to
 * today. The first scroll is delayed by 200 ms, and only then is the picker made fully opaque.
 */
package com.cyvivan.apk.activity.write.calendar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopCalendarDayFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.utils.TOOLS;

import event.MessageEvent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarActivity extends Activity_base {

    private CalendarPicker calendarPicker;

    private PopCalendarDayFragment dayFragment;

    private AppCompatButton todayBtn;

    /**
     * This map is filled once during setup. It is shared by the picker and by the date-tap
     * handler.
     */
    Map<String, WordsHistoryItem> historyMap;

    /**
     * Keys are each item's getD() value. If two items share a key, the later one in the list wins.
     * An empty history list gives an empty map, so no date opens a popup.
     */
    private Map<String, WordsHistoryItem> loadHistoryMap() {
        List<WordsHistoryItem> historyItemList = DataSyncManager.getInstance().getWordsHistoryList();
        Map<String, WordsHistoryItem> hashMap = new HashMap<>();
        for (WordsHistoryItem item : historyItemList) {
            hashMap.put(item.getD(), item);
        }
        return hashMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.calendar_activity);
        calendarPicker = findViewById(R.id.calendarPicker);
        todayBtn = findViewById(R.id.calendar_btn_today);

        // With no network, the user gets a tip and the loading bar is cancelled, but setup still
        // goes on with local history.
        if (!TOOLS.isNetworkAvailable(this.getBaseContext())) {
            DataSyncManager.getInstance().showTip("字数日历 需要网络", DataSyncManager.TIP_TYPE);
            loadingBarCancel();
        }

        historyMap = loadHistoryMap();
        calendarPicker.setWordsHistory(historyMap);

        // 起始时间对准到注册日期，今天对准到今天的日期
        int createdYear = TOOLS.StringToCalendar(DataSyncManager.getInstance().getCurrentUser().getCreated_at())[0];
        calendarPicker.setStartMonth(createdYear, 0);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added: for March, get returns 2 and the picker
        // receives 3.
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        calendarPicker.setCurrentMonth(currentYear, currentMonth);

        calendarPicker.getDayPickerView().setDatePickerListener(new CalendarDateListener() {
            @Override
            public void onDateSelected(int y_1, int m_1, int d_1) {
                // The lookup key is built with SimpleMonthView.formatDate, so getD() values must
                // use the same format or no date will match.
                String d = SimpleMonthView.formatDate(y_1, m_1, d_1);
                Log.d("hantu", "选中日期 " + d);
                if (historyMap.containsKey(d)) {
                    // 弹出当天的字数历史窗口
                    dayFragment = new PopCalendarDayFragment();
                    dayFragment.setData(historyMap, d);
                    dayFragment.show(getSupportFragmentManager(), null);
                    // Choosing a day in the popup only closes it.
                    dayFragment.setDayChosenListener(new PopCalendarDayFragment.CommitListener() {
                        @Override
                        public void onDayChosen(String year_month, String day) {
                            dayFragment.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onSelectionChanged(Boolean showBottomBtn) {

            }

            @Override
            public void onDayHolderBound(CalendarDayModel.DayHolder<CalendarDayModel.DayInfo> holder) {
            }
        });

        calendarPicker.getDayPickerView().setOnYearChangedListener(new DatePickerView.OnYearChangedListener() {
            @Override
            public void onYearChanged(int currentYear) {
                // The button shows the year now scrolled to; tapping it jumps to today, not to
                // that year.
                todayBtn.setText(currentYear + " 年");
            }
        });

        todayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarPicker.scrollToToday();
            }
        });


        // A Handler with no arguments posts to this thread's looper, the main thread during setup.
        // The scroll and fade-in run 200 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                calendarPicker.scrollToInitialPosition();
                calendarPicker.setAlpha(1f);
            }
        }, 200);
    }

    @Override
    public void getMsgDone(MessageEvent messageEvent) {

    }
}
