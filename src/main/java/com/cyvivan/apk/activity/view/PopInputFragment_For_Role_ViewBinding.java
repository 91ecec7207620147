/*
 * Copies the views of the role input dialog into the fields of a PopInputFragment_For_Role, using
 * ButterKnife, and clears them again later. The constructor looks up each required view by id in
 * the inflated source view and stores it in the matching field. unbind then nulls the same six
 * fields, so the fragment keeps no view references once its view is gone.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopInputFragment_For_Role_ViewBinding implements Unbinder {
  private PopInputFragment_For_Role target;

  @UiThread
  public PopInputFragment_For_Role_ViewBinding(PopInputFragment_For_Role target, View source) {
    this.target = target;

    // Each required lookup throws, naming the field, if the id is absent or the view has another
    // type, so the layout must contain all six ids with these widget types.
    target.input_intro = Utils.findRequiredViewAsType(source, R.id.pop_input_for_role_intro, "field 'input_intro'", TextView.class);
    target.inputTitleET = Utils.findRequiredViewAsType(source, R.id.pop_input_for_role_title, "field 'inputTitleET'", EditText.class);
    target.inputBriefET = Utils.findRequiredViewAsType(source, R.id.pop_input_for_role_brief, "field 'inputBriefET'", EditText.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_input_for_role_cancel, "field 'cancelBtn'", Button.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_input_for_role_commit, "field 'commitBtn'", Button.class);
    target.headImageView = Utils.findRequiredViewAsType(source, R.id.pop_input_for_role_head_image, "field 'headImageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopInputFragment_For_Role target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.input_intro = null;
    target.inputTitleET = null;
    target.inputBriefET = null;
    target.cancelBtn = null;
    target.commitBtn = null;
    target.headImageView = null;
  }
}
