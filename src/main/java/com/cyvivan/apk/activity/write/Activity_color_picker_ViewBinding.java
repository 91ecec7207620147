/*
 * Connects Activity_color_picker's six view fields to the views with matching ids under a root
 * view, and unbind clears them. The one-argument constructor uses the window's decor view as the
 * root, so the activity's content must already be set. Each lookup fails if an id is missing or
 * its view has another type.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.colorpickerview.ColorPickerView;

public class Activity_color_picker_ViewBinding implements Unbinder {
    private Activity_color_picker target;

    @UiThread
    public Activity_color_picker_ViewBinding(Activity_color_picker target) {
        // Binding from the decor view searches the whole window content.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Activity_color_picker_ViewBinding(Activity_color_picker target, View source) {
        this.target = target;

        target.colorPicker = Utils.findRequiredViewAsType(source, R.id.color_picker_view, "field 'colorPicker'", ColorPickerView.class);
        target.colorIndicator = Utils.findRequiredViewAsType(source, R.id.color_picker_indicator, "field 'colorIndicator'", LinearLayout.class);
        target.briefTV = Utils.findRequiredViewAsType(source, R.id.color_picker_briefTV, "field 'briefTV'", TextView.class);
        target.colorCancelBtn = Utils.findRequiredViewAsType(source, R.id.color_picker_cancel_btn, "field 'colorCancelBtn'", Button.class);
        target.colorCommitBtn = Utils.findRequiredViewAsType(source, R.id.color_picker_commit_btn, "field 'colorCommitBtn'", Button.class);
        target.colorDefaultBtn = Utils.findRequiredViewAsType(source, R.id.color_picker_default_btn, "field 'colorDefaultBtn'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The target is cleared before its fields, so a second unbind call throws instead of
        // running twice.
        Activity_color_picker target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping the view references lets the views be freed while the activity object lives on.
        target.colorPicker = null;
        target.colorIndicator = null;
        target.briefTV = null;
        target.colorCancelBtn = null;
        target.colorCommitBtn = null;
        target.colorDefaultBtn = null;
    }
}
