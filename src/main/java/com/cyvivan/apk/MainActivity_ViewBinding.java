/*
 * Connects MainActivity's view fields to views in its layout by resource ID, checking each view's
 * type, and clears those references again on unbind. The one-argument constructor searches the
 * window's decor view, while the two-argument one accepts any root view. A missing or mistyped
 * view throws from the lookup, so an ID renamed in the layout must also be renamed here.
 */
package com.cyvivan.apk;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.activity.view.DragSyncRecyclerView;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(), which uses null to detect a repeated call.
   */
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // The decor view holds whatever setContentView installed, so the activity's layout must
    // already be inflated when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Field names don't always match their IDs (avatarImg comes from w_index_top_menu_tools), so
    // trace a view by its ID. The quoted description only appears in the exception message when a
    // view is missing.
    target.avatarImg = Utils.findRequiredViewAsType(source, R.id.w_index_top_menu_tools, "field 'avatarImg'", ImageButton.class);
    target.bookDetailLV = Utils.findRequiredViewAsType(source, R.id.main_bookListView, "field 'bookDetailLV'", DragSyncRecyclerView.class);
    target.icAutorenew = Utils.findRequiredViewAsType(source, R.id.ic_autorenew, "field 'icAutorenew'", ImageView.class);
    target.icMainVip = Utils.findRequiredViewAsType(source, R.id.ic_main_vip, "field 'icMainVip'", ImageView.class);
    target.mainAppUpdateNeed = Utils.findRequiredViewAsType(source, R.id.main_app_update_need, "field 'mainAppUpdateNeed'", ImageView.class);
    target.syncFrameLayout = Utils.findRequiredViewAsType(source, R.id.main_sync_frame_layout, "field 'syncFrameLayout'", FrameLayout.class);
    target.recentEditPanel = Utils.findRequiredViewAsType(source, R.id.main_recent_edit_panel, "field 'recentEditPanel'", LinearLayout.class);
    target.recentEditTitle = Utils.findRequiredViewAsType(source, R.id.main_recent_edit_title, "field 'recentEditTitle'", TextView.class);
    target.recentEditHide = Utils.findRequiredViewAsType(source, R.id.main_recent_edit_hide, "field 'recentEditHide'", TextView.class);
    target.dragSyncLL = Utils.findRequiredViewAsType(source, R.id.main_drag_sync_ll, "field 'dragSyncLL'", LinearLayout.class);
    target.dragSyncTitleTV = Utils.findRequiredViewAsType(source, R.id.main_drag_sync_title, "field 'dragSyncTitleTV'", TextView.class);
    target.dragSyncLoadingImg = Utils.findRequiredViewAsType(source, R.id.main_drag_sync_loading_img, "field 'dragSyncLoadingImg'", ImageView.class);
    target.rightMenuView = Utils.findRequiredViewAsType(source, R.id.main_right_menu_content, "field 'rightMenuView'", LinearLayout.class);
    // menuCVLayout, menuHSV and menuCV map to main_indicator, main_indicator_sv and
    // main_indicator_ll, in that order.
    target.menuCVLayout = Utils.findRequiredViewAsType(source, R.id.main_indicator, "field 'menuCVLayout'", LinearLayout.class);
    target.menuHSV = Utils.findRequiredViewAsType(source, R.id.main_indicator_sv, "field 'menuHSV'", HorizontalScrollView.class);
    target.menuCV = Utils.findRequiredViewAsType(source, R.id.main_indicator_ll, "field 'menuCV'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // target is cleared before the fields, so a second unbind() throws IllegalStateException
    // instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind() these fields are null, so MainActivity must not use them after that point.
    target.avatarImg = null;
    target.bookDetailLV = null;
    target.icAutorenew = null;
    target.icMainVip = null;
    target.mainAppUpdateNeed = null;
    target.syncFrameLayout = null;
    target.recentEditPanel = null;
    target.recentEditTitle = null;
    target.recentEditHide = null;
    target.dragSyncLL = null;
    target.dragSyncTitleTV = null;
    target.dragSyncLoadingImg = null;
    target.rightMenuView = null;
    target.menuCVLayout = null;
    target.menuHSV = null;
    target.menuCV = null;
  }
}
