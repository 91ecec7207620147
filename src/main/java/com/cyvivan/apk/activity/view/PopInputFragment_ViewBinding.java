/*
 * Copies the views of the general input dialog into the fields of a PopInputFragment, using
 * ButterKnife, and clears them again later. The constructor finds each required view by id in the
 * inflated source view, including the layout that holds the button row, and stores it in its
 * field. unbind nulls those six fields once.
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

public class PopInputFragment_ViewBinding implements Unbinder {
  private PopInputFragment target;

  @UiThread
  public PopInputFragment_ViewBinding(PopInputFragment target, View source) {
    this.target = target;

    // A missing id or a view of another type makes the lookup throw, naming the field.
    target.input_intro = Utils.findRequiredViewAsType(source, R.id.pop_input_intro, "field 'input_intro'", TextView.class);
    target.inputTitleET = Utils.findRequiredViewAsType(source, R.id.pop_input_title, "field 'inputTitleET'", EditText.class);
    target.inputBriefET = Utils.findRequiredViewAsType(source, R.id.pop_input_brief, "field 'inputBriefET'", EditText.class);
    target.line_btnSplit = Utils.findRequiredViewAsType(source, R.id.pop_input_btn_line, "field 'line_btnSplit'", LinearLayout.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_input_cancel, "field 'cancelBtn'", Button.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_input_commit, "field 'commitBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopInputFragment target = this.target;
    // Calling unbind a second time throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.input_intro = null;
    target.inputTitleET = null;
    target.inputBriefET = null;
    target.line_btnSplit = null;
    target.cancelBtn = null;
    target.commitBtn = null;
  }
}
