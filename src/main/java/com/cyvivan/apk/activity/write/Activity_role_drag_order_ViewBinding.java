/*
 * Connects the list view and title of Activity_role_drag_order to their layout ids through
 * ButterKnife, and clears both fields on unbind.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.yydcdut.sdlv.SlideAndDragListView;

public class Activity_role_drag_order_ViewBinding implements Unbinder {
  private Activity_role_drag_order target;

  @UiThread
  public Activity_role_drag_order_ViewBinding(Activity_role_drag_order target) {
    // The decor view is the search root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_role_drag_order_ViewBinding(Activity_role_drag_order target, View source) {
    this.target = target;

    target.wRoleDragLv = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_lv, "field 'wRoleDragLv'", SlideAndDragListView.class);
    target.titleTV = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_title, "field 'titleTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_role_drag_order target = this.target;
    // Unbinding twice throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wRoleDragLv = null;
    target.titleTV = null;
  }
}
