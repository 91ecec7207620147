/*
 * Connects the three views that Activity_quick_menu_custom marks with BindView to their layout
 * ids, and clears those fields again on unbind.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.yydcdut.sdlv.SlideAndDragListView;
import com.zhy.view.flowlayout.TagFlowLayout;

public class Activity_quick_menu_custom_ViewBinding implements Unbinder {
  private Activity_quick_menu_custom target;

  @UiThread
  public Activity_quick_menu_custom_ViewBinding(Activity_quick_menu_custom target) {
    // The one-argument form searches the activity's decor view, so it must run after the content
    // view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_quick_menu_custom_ViewBinding(Activity_quick_menu_custom target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or has another view type, naming the
    // field in the message.
    target.menuFlowlayout = Utils.findRequiredViewAsType(source, R.id.w_quick_menu_custom_list_flowlayout, "field 'menuFlowlayout'", TagFlowLayout.class);
    target.customListView = Utils.findRequiredViewAsType(source, R.id.w_quick_menu_custom_list, "field 'customListView'", SlideAndDragListView.class);
    target.newBt = Utils.findRequiredViewAsType(source, R.id.w_quick_menu_custom_new_bt, "field 'newBt'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_quick_menu_custom target = this.target;
    // A second unbind throws, since the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menuFlowlayout = null;
    target.customListView = null;
    target.newBt = null;
  }
}
