/*
 * Connects PopTimeLineEditTimeNode's view fields to the views in its inflated layout. The
 * constructor looks each view up by id and type and assigns it to the dialog, and unbind clears
 * those fields again. ButterKnife.bind in the dialog's onCreateView creates this object, and the
 * dialog's onDestroyView calls unbind.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopTimeLineEditTimeNode_ViewBinding implements Unbinder {
    private PopTimeLineEditTimeNode target;

    @UiThread
    public PopTimeLineEditTimeNode_ViewBinding(PopTimeLineEditTimeNode target, View source) {
        this.target = target;

        // Each lookup requires a view with this id and type to exist in source; the quoted field
        // name labels the error if it is missing.
        target.colorLayout = Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_color_ll, "field 'colorLayout'", LinearLayout.class);
        target.startTimeET = Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_start_time, "field 'startTimeET'", EditText.class);
        target.endTimeET = Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_end_time, "field 'endTimeET'", EditText.class);
        target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_cancel, "field 'cancelBtn'", Button.class);
        target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_commit, "field 'commitBtn'", Button.class);
        target.startTimeInfo = Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_start_time_info, "field 'startTimeInfo'", TextView.class);
        target.top_btn = Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_area_top, "field 'top_btn'", Button.class);
        target.bottom_btn = Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_area_bottom, "field 'bottom_btn'", Button.class);

        target.timeDateLayout =  Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_time_date_ll, "field 'timeDateLayout'", LinearLayout.class);
        target.startDateInput =  Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_start_time_date, "field 'startDateInput'", EditText.class);
        target.endDateInput =  Utils.findRequiredViewAsType(source, R.id.pop_tl_edit_tm_end_time_date, "field 'endDateInput'", EditText.class);

    }

    /**
     * Nulls every field the constructor set, so the dialog no longer holds its destroyed views.
     * The target reference is cleared first, so a second call throws IllegalStateException.
     */
    @Override
    @CallSuper
    public void unbind() {
        PopTimeLineEditTimeNode target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.colorLayout = null;
        target.startTimeET = null;
        target.endTimeET = null;
        target.cancelBtn = null;
        target.commitBtn = null;
        target.startTimeInfo = null;
        target.top_btn = null;
        target.bottom_btn = null;


        target.timeDateLayout = null;
        target.startDateInput = null;
        target.endDateInput = null;
    }
}
