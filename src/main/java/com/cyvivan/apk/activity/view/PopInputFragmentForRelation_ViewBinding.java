/*
 * Binds the five views of PopInputFragmentForRelation. The constructor finds each required view by
 * id in the fragment's inflated layout and assigns it to the fragment's package-visible fields,
 * and unbind sets them back to null.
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

public class PopInputFragmentForRelation_ViewBinding implements Unbinder {
  private PopInputFragmentForRelation target;

  @UiThread
  public PopInputFragmentForRelation_ViewBinding(PopInputFragmentForRelation target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type, naming the field in the
    // message, so a layout change surfaces when the dialog is created.
    target.input_intro = Utils.findRequiredViewAsType(source, R.id.pop_input_relation_intro, "field 'input_intro'", TextView.class);
    target.input_title = Utils.findRequiredViewAsType(source, R.id.pop_input_relation_title, "field 'input_title'", EditText.class);
    target.delBtn = Utils.findRequiredViewAsType(source, R.id.pop_input_relation_del, "field 'delBtn'", Button.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_input_relation_commit, "field 'commitBtn'", Button.class);
    target.directionBtn = Utils.findRequiredViewAsType(source, R.id.pop_input_relation_direction, "field 'directionBtn'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    PopInputFragmentForRelation target = this.target;
    // Unbinding twice throws, because the first call already cleared the target reference.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // After these fields are cleared, the fragment's delayed keyboard runnable sees a null
    // input_title and does nothing.
    target.input_intro = null;
    target.input_title = null;
    target.delBtn = null;
    target.commitBtn = null;
    target.directionBtn = null;
  }
}
