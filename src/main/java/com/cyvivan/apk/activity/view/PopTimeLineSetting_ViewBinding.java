/*
 * Assigns the setting dialog's bound fields from the inflated layout and clears them on unbind.
 * Each lookup by id must find a view of the stated class, or findRequiredViewAsType throws. unbind
 * works once: it nulls target before clearing the fields, so a second call throws
 * IllegalStateException.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopTimeLineSetting_ViewBinding implements Unbinder {
  private PopTimeLineSetting target;

  @UiThread
  public PopTimeLineSetting_ViewBinding(PopTimeLineSetting target, View source) {
    this.target = target;

    // The quoted field name is used in the error message when a view is missing or has the wrong
    // type.
    target.noUseRealTimeSwitch = Utils.findRequiredViewAsType(source, R.id.pop_tl_time_line_real_sw, "field 'noUseRealTimeSwitch'", Switch.class);
    target.nodeSizeSeekBar = Utils.findRequiredViewAsType(source, R.id.pop_tl_time_line_real_sb, "field 'nodeSizeSeekBar'", SeekBar.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_tl_time_line_commit, "field 'commitBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_tl_time_line_cancel, "field 'cancelBtn'", Button.class);
    target.nodeSizeTV = Utils.findRequiredViewAsType(source, R.id.pop_tl_time_line_node_size_tv, "field 'nodeSizeTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopTimeLineSetting target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes the check above catch a second unbind.
    this.target = null;

    target.noUseRealTimeSwitch = null;
    target.nodeSizeSeekBar = null;
    target.commitBtn = null;
    target.cancelBtn = null;
    target.nodeSizeTV = null;
  }
}
