/*
 * Binds the dialog's four annotated fields to views found by id in the inflated layout, and clears
 * them again on unbind. The constructor runs when ButterKnife.bind is called, and the fields are
 * typed views from then until unbind() nulls them.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopInputFragmentOnlyTitle_ViewBinding implements Unbinder {
  private PopInputFragmentOnlyTitle target;

  @UiThread
  public PopInputFragmentOnlyTitle_ViewBinding(PopInputFragmentOnlyTitle target, View source) {
    this.target = target;

    // Each lookup is required: an absent id or a view of another type makes the lookup fail with
    // an exception, so the layout must contain all four views.
    target.input_intro = Utils.findRequiredViewAsType(source, R.id.pop_input_only_title_intro, "field 'input_intro'", TextView.class);
    target.inputTitleET = Utils.findRequiredViewAsType(source, R.id.pop_input_only_title_title, "field 'inputTitleET'", EditText.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_input_only_title_cancel, "field 'cancelBtn'", Button.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_input_only_title_commit, "field 'commitBtn'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    PopInputFragmentOnlyTitle target = this.target;
    // The target reference doubles as the bound flag, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.input_intro = null;
    target.inputTitleET = null;
    target.cancelBtn = null;
    target.commitBtn = null;
  }
}
