/*
 * Binds the drag-order activity's list and title fields to views under the window's decor view, or
 * under a supplied root, and nulls them again on unbind. Both lookups are required and throw if
 * the id is missing or the view has the wrong type. A second unbind throws because the stored
 * target has already been cleared.
 */
package com.cyvivan.apk.activity.write.map;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.yydcdut.sdlv.SlideAndDragListView;

public class Activity_map_drag_order_ViewBinding implements Unbinder {
  private Activity_map_drag_order target;

  @UiThread
  public Activity_map_drag_order_ViewBinding(Activity_map_drag_order target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_map_drag_order_ViewBinding(Activity_map_drag_order target, View source) {
    this.target = target;

    target.wRoleDragLv = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_lv, "field 'wRoleDragLv'", SlideAndDragListView.class);
    target.titleTV = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_title, "field 'titleTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_map_drag_order target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wRoleDragLv = null;
    target.titleTV = null;
  }
}
