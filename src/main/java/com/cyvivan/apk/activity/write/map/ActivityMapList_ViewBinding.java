/*
 * Connects the map-list activity's fields to views in its layout and later releases them, as the
 * ButterKnife Unbinder contract expects. The one-argument constructor searches the window's decor
 * view, and the two-argument one searches any given root, so either must run on the UI thread once
 * the layout exists. unbind clears the stored target first, so a second call throws instead of
 * running again.
 */
package com.cyvivan.apk.activity.write.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.DragSyncListView;

public class ActivityMapList_ViewBinding implements Unbinder {
  private ActivityMapList target;

  @UiThread
  public ActivityMapList_ViewBinding(ActivityMapList target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityMapList_ViewBinding(ActivityMapList target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is absent or the view has another
    // type, so a layout change shows up at bind time rather than later as a null field.
    target.map_list_view = Utils.findRequiredViewAsType(source, R.id.map_list_view, "field 'map_list_view'", DragSyncListView.class);
    target.map_list_right_menu = Utils.findRequiredViewAsType(source, R.id.map_list_right_menu, "field 'map_list_right_menu'", LinearLayout.class);
    target.titleTV = Utils.findRequiredViewAsType(source, R.id.map_list_title, "field 'titleTV'", TextView.class);
    target.icAutoRenew = Utils.findRequiredViewAsType(source, R.id.ic_autorenew, "field 'icAutoRenew'", ImageView.class);
    target.dragSyncLL = Utils.findRequiredViewAsType(source, R.id.map_list_drag_sync_ll, "field 'dragSyncLL'", LinearLayout.class);
    target.dragSyncTitleTV = Utils.findRequiredViewAsType(source, R.id.map_list_drag_sync_title, "field 'dragSyncTitleTV'", TextView.class);
    target.dragSyncLoadingImg = Utils.findRequiredViewAsType(source, R.id.map_list_drag_sync_loading_img, "field 'dragSyncLoadingImg'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityMapList target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.map_list_view = null;
    target.map_list_right_menu = null;
    target.titleTV = null;
    target.icAutoRenew = null;
    target.dragSyncLL = null;
    target.dragSyncTitleTV = null;
    target.dragSyncLoadingImg = null;
  }
}
