/*
 * Fills the two view fields of Activity_book_drag_order from a view tree and clears them again on
 * unbind.
 */
package com.cyvivan.apk;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.yydcdut.sdlv.SlideAndDragListView;

/**
 * Binds the list and title views of Activity_book_drag_order. A missing id or wrong view type
 * throws.
 */
public class Activity_book_drag_order_ViewBinding implements Unbinder {
  private Activity_book_drag_order target;

  @UiThread
  public Activity_book_drag_order_ViewBinding(Activity_book_drag_order target) {
    // Without a source view, the activity window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_book_drag_order_ViewBinding(Activity_book_drag_order target, View source) {
    this.target = target;

    // The quoted field name is the one the error message names when the lookup fails.
    target.bookDragLv = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_lv, "field 'bookDragLv'", SlideAndDragListView.class);
    target.titleTV = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_title, "field 'titleTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_book_drag_order target = this.target;
    // target is nulled before the fields are cleared, so a second unbind finds it null and throws.
    // The bindings can therefore be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bookDragLv = null;
    target.titleTV = null;
  }
}
