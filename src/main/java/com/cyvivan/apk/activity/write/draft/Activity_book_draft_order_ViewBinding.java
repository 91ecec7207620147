/*
 * Binds the drag list and title views of an Activity_book_draft_order layout to its fields, and
 * unbind nulls them. The single-argument constructor searches from the window's decor view. A
 * missing id or wrong view type throws, naming the field.
 */
package com.cyvivan.apk.activity.write.draft;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.yydcdut.sdlv.SlideAndDragListView;

public class Activity_book_draft_order_ViewBinding implements Unbinder {
  private Activity_book_draft_order target;

  @UiThread
  public Activity_book_draft_order_ViewBinding(Activity_book_draft_order target) {
    // Needs the content view to be set first, because lookups start at the decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_book_draft_order_ViewBinding(Activity_book_draft_order target, View source) {
    this.target = target;

    target.wRoleDragLv = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_lv, "field 'wRoleDragLv'", SlideAndDragListView.class);
    target.titleTV = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_title, "field 'titleTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_book_draft_order target = this.target;
    // A second call throws, because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wRoleDragLv = null;
    target.titleTV = null;
  }
}
