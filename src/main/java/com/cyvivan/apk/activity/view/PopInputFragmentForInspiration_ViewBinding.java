/*
 * Connects each annotated field of the fragment to its view, looked up by id in the inflated
 * layout, and clears those fields again on unbind.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopInputFragmentForInspiration_ViewBinding implements Unbinder {
  private PopInputFragmentForInspiration target;

  /**
   * findRequiredViewAsType fails with an exception naming the field if a view id is missing from
   * the layout or has a different type.
   */
  @UiThread
  public PopInputFragmentForInspiration_ViewBinding(PopInputFragmentForInspiration target,
      View source) {
    this.target = target;

    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_cancel, "field 'cancelBtn'", Button.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_commit, "field 'commitBtn'", Button.class);
    target.parentTitle = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_parent_title, "field 'parentTitle'", TextView.class);
    target.closeParent = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_close_parent, "field 'closeParent'", Button.class);
    target.addParentBtn = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_add_parent, "field 'addParentBtn'", Button.class);
    target.articleListView = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_article_lv, "field 'articleListView'", ListView.class);
    target.inputBriefET = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_brief_et, "field 'inputBriefET'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopInputFragmentForInspiration target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets code that runs later, such as the fragment's delayed runnables,
    // detect a torn-down view with a null check.
    target.cancelBtn = null;
    target.commitBtn = null;
    target.parentTitle = null;
    target.closeParent = null;
    target.addParentBtn = null;
    target.articleListView = null;
    target.inputBriefET = null;
  }
}
