/*
 * Binds each of PopMapRenameElementView's five view fields to its view in the inflated layout by
 * id, and clears them again on unbind.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopMapRenameElementView_ViewBinding implements Unbinder {
  private PopMapRenameElementView target;

  @UiThread
  public PopMapRenameElementView_ViewBinding(PopMapRenameElementView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing from the layout or has another view type,
    // so binding fails at once rather than leaving a null field.
    target.input_intro = Utils.findRequiredViewAsType(source, R.id.pop_map_rename_ele_intro, "field 'input_intro'", TextView.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_rename_ele_cancel, "field 'cancelBtn'", Button.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_rename_ele_commit, "field 'commitBtn'", Button.class);
    target.renameBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_rename_ele_rename_btn, "field 'renameBtn'", Button.class);
    target.inputTitleET = Utils.findRequiredViewAsType(source, R.id.pop_map_rename_ele_title, "field 'inputTitleET'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopMapRenameElementView target = this.target;
    // Unbinding twice throws, so the owner must call unbind at most once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target before clearing its fields makes any later unbind call hit the check
    // above.
    this.target = null;

    target.input_intro = null;
    target.cancelBtn = null;
    target.commitBtn = null;
    target.renameBtn = null;
    target.inputTitleET = null;
  }
}
