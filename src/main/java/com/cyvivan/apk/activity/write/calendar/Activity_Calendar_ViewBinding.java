/*
 * Assigns the calendar activity's four view fields from views looked up by id, and clears them on
 * unbind. Each lookup is required, so a missing or wrongly typed view fails during binding instead
 * of leaving a field null.
 */
package com.cyvivan.apk.activity.write.calendar;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_Calendar_ViewBinding implements Unbinder {
    private Activity_Calendar target;

    @UiThread
    public Activity_Calendar_ViewBinding(Activity_Calendar target) {
        // With no root given, the window's decor view is searched, which holds the whole content
        // set by setContentView.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Activity_Calendar_ViewBinding(Activity_Calendar target, View source) {
        this.target = target;

        target.rightMenuView = Utils.findRequiredViewAsType(source, R.id.calendar_right_menu_content, "field 'rightMenuView'", LinearLayout.class);
        target.calendarPicker = Utils.findRequiredViewAsType(source, R.id.calendarPicker, "field 'calendarPicker'", CalendarPicker.class);
        target.nowYear = Utils.findRequiredViewAsType(source, R.id.calendar_now_year, "field 'nowYear'", TextView.class);
        target.nowYearInfo = Utils.findRequiredViewAsType(source, R.id.calendar_now_year_info, "field 'nowYearInfo'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        Activity_Calendar target1 = target;
        if (target1 == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target before the fields makes any later unbind throw the exception above.
        target = null;

        target1.rightMenuView = null;
        target1.calendarPicker = null;
        target1.nowYear = null;
        target1.nowYearInfo = null;
    }
}
