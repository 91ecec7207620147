/*
 * Binds the year report activity's single view pager field by id and nulls it on unbind; the
 * lookup is required, so a missing view, or one that is not a StableViewPager, fails at bind time.
 */
package com.cyvivan.apk.activity.write.calendar;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableViewPager;

public class Activity_Calendar_YearReport_ViewBinding implements Unbinder {
    private Activity_Calendar_YearReport target;

    @UiThread
    public Activity_Calendar_YearReport_ViewBinding(Activity_Calendar_YearReport target) {
        // With no root given, the search covers the window's whole decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Activity_Calendar_YearReport_ViewBinding(Activity_Calendar_YearReport target, View source) {
        this.target = target;

        target.analyerViewPage = Utils.findRequiredViewAsType(source, R.id.calender_year_report_view_page, "field 'analyerViewPage'", StableViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        Activity_Calendar_YearReport target1 = target;
        if (target1 == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first makes a repeated unbind throw.
        target = null;

        target1.analyerViewPage = null;
    }
}
