/*
 * Binds and releases the dialog's views. The constructor finds each view by its id in the inflated
 * root and stores it in the matching fragment field. findRequiredViewAsType fails with an
 * exception that names the field if an id is missing or of the wrong type, so the layout must
 * contain all twenty-two views. unbind works only once: it drops the fragment reference and nulls
 * every field so that the views can be collected.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopCalendarDayFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until the first unbind; null afterwards marks the binding as
     * cleared.
     */
    private PopCalendarDayFragment target;

    /**
     * Created by ButterKnife.bind in the fragment's onCreateView, with source being the inflated
     * root view.
     */
    @UiThread
    public PopCalendarDayFragment_ViewBinding(PopCalendarDayFragment target, View source) {
        this.target = target;

        // Views are grouped as in the fragment: the date and net total first, then the a, r, i and
        // d categories, each with its components, total, previous and change views.
        target.intro = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_info, "field 'intro'", TextView.class);
        target.totale = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_total, "field 'totale'", TextView.class);

        target.at = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_at, "field 'at'", TextView.class);
        target.ab = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_ab, "field 'ab'", TextView.class);
        target.ao = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_ao, "field 'ao'", TextView.class);
        target.aTotal = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_aTotal, "field 'aTotal'", TextView.class);
        target.aPrev = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_aPrev, "field 'aPrev'", TextView.class);
        target.aChange = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_aChange, "field 'aChange'", TextView.class);


        target.rt = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_rt, "field 'rt'", TextView.class);
        target.rb = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_rb, "field 'rb'", TextView.class);

        target.rTotal = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_rTotal, "field 'rTotal'", TextView.class);
        target.rPrev = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_rPrev, "field 'rPrev'", TextView.class);
        target.rChange = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_rChange, "field 'rChange'", TextView.class);

        target.ib = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_ib, "field 'ib'", TextView.class);

        target.iTotal = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_iTotal, "field 'iTotal'", TextView.class);
        target.iPrev = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_iPrev, "field 'iPrev'", TextView.class);
        target.iChange = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_iChange, "field 'iChange'", TextView.class);

        target.dt = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_dt, "field 'dt'", TextView.class);
        target.db = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_db, "field 'db'", TextView.class);
        target.dTotal = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_dTotal, "field 'dTotal'", TextView.class);
        target.dPrev = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_dPrev, "field 'dPrev'", TextView.class);
        target.dChange = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_dChange, "field 'dChange'", TextView.class);

        // The commit button is the only view bound as a Button; all the other views are TextViews.
        target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_calendar_day_commit, "field 'commitBtn'", Button.class);
    }

    /**
     * Nulls every field assigned in the constructor, so that the fragment holds no views after
     * onDestroyView.
     */
    @Override
    @CallSuper
    public void unbind() {
        PopCalendarDayFragment target = this.target;
        // Guards against a second call; the reference is cleared before the fields so that any
        // repeat call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.intro = null;
        target.totale = null;

        target.at = null;
        target.ab = null;
        target.ao = null;
        target.aTotal = null;
        target.aPrev = null;
        target.aChange = null;

        target.rt = null;
        target.rb = null;
        target.rTotal = null;
        target.rPrev = null;
        target.rChange = null;

        target.ib = null;
        target.iTotal = null;
        target.iPrev = null;
        target.iChange = null;

        target.dt = null;
        target.db = null;
        target.dTotal = null;
        target.dPrev = null;
        target.dChange = null;

        target.commitBtn = null;
    }
}
