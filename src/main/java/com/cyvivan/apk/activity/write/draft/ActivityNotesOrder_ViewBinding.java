/*
 * Looks up the five views that ActivityNotesOrder declares with @BindView and assigns them to its
 * fields. unbind clears those fields, and it can run only once.
 */
package com.cyvivan.apk.activity.write.draft;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.yydcdut.sdlv.SlideAndDragListView;

public class ActivityNotesOrder_ViewBinding implements Unbinder {
  private ActivityNotesOrder target;

  @UiThread
  public ActivityNotesOrder_ViewBinding(ActivityNotesOrder target) {
    // Searches the window's decor view, so the activity's layout must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityNotesOrder_ViewBinding(ActivityNotesOrder target, View source) {
    this.target = target;

    target.wRoleDragLv = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_lv, "field 'wRoleDragLv'", SlideAndDragListView.class);
    target.titleTV = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_title, "field 'titleTV'", TextView.class);
    target.briefTV = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_brief, "field 'briefTV'", TextView.class);
    // switchSortLine is declared as a plain View, so it is found without a type check.
    target.switchSortLine = Utils.findRequiredView(source, R.id.drag_comm_page_switch_sort_line, "field 'switchSortLine'");
    target.switchSortBtn = Utils.findRequiredViewAsType(source, R.id.drag_comm_page_switch_sort_btn, "field 'switchSortBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityNotesOrder target = this.target;
    // A repeated unbind throws, because the target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wRoleDragLv = null;
    target.titleTV = null;
    target.briefTV = null;
    target.switchSortLine = null;
    target.switchSortBtn = null;
  }
}
