/*
 * Binding helper ButterKnife uses for PopDraftSetting: the constructor fills each of the nine
 * @BindView fields from the inflated view, and unbind sets all nine back to null. The selected
 * radio button fields are not touched here; the dialog assigns those itself.
 */
package com.cyvivan.apk.activity.write.draft.draw.pop_menu;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopDraftSetting_ViewBinding implements Unbinder {
  private PopDraftSetting target;

  @UiThread
  public PopDraftSetting_ViewBinding(PopDraftSetting target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException when an id is absent from the layout or
    // the view has another type; the quoted field name goes into that message.
    target.fingerSW = Utils.findRequiredViewAsType(source, R.id.draft_setting_sw_finger_drag, "field 'fingerSW'", SwitchCompat.class);
    target.lineSmoothSB = Utils.findRequiredViewAsType(source, R.id.draft_setting_line_smooth, "field 'lineSmoothSB'", SeekBar.class);
    target.lineSmoothTV = Utils.findRequiredViewAsType(source,R.id.draft_setting_line_smooth_tv,"field 'lineSmoothTV'",TextView.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.draft_setting_commit_btn, "field 'commitBtn'", Button.class);
    target.renderRG = Utils.findRequiredViewAsType(source, R.id.draft_setting_group_render, "field 'renderRG'", RadioGroup.class);
    target.doubleClickRG = Utils.findRequiredViewAsType(source, R.id.draft_setting_group_double_click, "field 'doubleClickRG'", RadioGroup.class);
    target.finger3PBtn = Utils.findRequiredViewAsType(source, R.id.draft_setting_3p_click, "field 'finger3PBtn'", CheckBox.class);
    target.isUseEventPredictor = Utils.findRequiredViewAsType(source, R.id.draft_setting_is_use_event_predictor, "field 'isUseEventPredictor'", CheckBox.class);
    target.autoSaveRG = Utils.findRequiredViewAsType(source, R.id.draft_setting_auto_save_group, "field 'autoSaveRG'", RadioGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Nulls target before clearing the fields, so a second call fails the check above and throws
    // rather than clearing twice.
    PopDraftSetting target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fingerSW = null;
    target.lineSmoothSB = null;
    target.lineSmoothTV = null;
    target.commitBtn = null;
    target.renderRG = null;
    target.doubleClickRG = null;
    target.finger3PBtn = null;
    target.isUseEventPredictor = null;
    target.autoSaveRG = null;
  }
}
