package com.cyvivan.apk.activity.write.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.R;

/**
 * Vertical list of months, one SimpleMonthView per item. The styled attributes are handed to the
 * adapter, which keeps them for every month view it creates. While the list scrolls, the year of
 * the topmost visible month is reported to the OnYearChangedListener whenever it changes.
 */
public class DatePickerView extends RecyclerView {

    private final SimpleMonthAdapter simpleMonthAdapter;
    private OnYearChangedListener onYearChangedListener;
    /**
     * Year last reported; 0 until the first report.
     */
    private int shownYear = 0;

    public DatePickerView(Context context) {
        this(context, null);
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Not recycled: the adapter and each month view read it when they are built.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DatePickerView);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        simpleMonthAdapter = new SimpleMonthAdapter(context, typedArray);
        setAdapter(simpleMonthAdapter);
        setVerticalScrollBarEnabled(false);
        setFadingEdgeLength(0);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                reportTopYear();
            }
        });
    }

    /**
     * Reads the year from the topmost visible month view; the listener hears only changes.
     */
    private void reportTopYear() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        if (position == NO_POSITION) {
            return;
        }
        View top = layoutManager.findViewByPosition(position);
        if (!(top instanceof SimpleMonthView)) {
            return;
        }
        int year = ((SimpleMonthView) top).getYear();
        if (year != shownYear) {
            shownYear = year;
            if (onYearChangedListener != null) {
                onYearChangedListener.onYearChanged(year);
            }
        }
    }

    public SimpleMonthAdapter getSimpleMonthAdapter() {
        return simpleMonthAdapter;
    }

    public void setDatePickerListener(OnCalendarSelectListener listener) {
        simpleMonthAdapter.setListener(listener);
    }

    public void setOnYearChangedListener(OnYearChangedListener listener) {
        this.onYearChangedListener = listener;
    }

    public interface OnYearChangedListener {
        void onYearChanged(int year);
    }
}
