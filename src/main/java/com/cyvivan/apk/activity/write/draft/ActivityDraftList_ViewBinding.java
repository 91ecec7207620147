/*
 * Binds ten views of an ActivityDraftList layout by id to the activity's fields, and unbind nulls
 * the same ten fields. The single-argument constructor uses the window's decor view as the search
 * root. Each lookup uses ButterKnife's Utils.findRequiredViewAsType, which throws when an id is
 * missing or the view is of another type, and names the field in its message.
 */
package com.cyvivan.apk.activity.write.draft;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class ActivityDraftList_ViewBinding implements Unbinder {
  /**
   * The activity being bound. It is set in the constructor and cleared by unbind, so a second
   * unbind hits the IllegalStateException.
   */
  private ActivityDraftList target;

  @UiThread
  public ActivityDraftList_ViewBinding(ActivityDraftList target) {
    // Searches from the window's decor view, so the activity's content view must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityDraftList_ViewBinding(ActivityDraftList target, View source) {
    // Lookups run in field order, and the first missing view stops construction with an exception.
    this.target = target;

    target.draftRV = Utils.findRequiredViewAsType(source, R.id.draft_list_content_rv, "field 'draftRV'", RecyclerView.class);
    target.icAutorenew = Utils.findRequiredViewAsType(source, R.id.draft_list_ic_autorenew, "field 'icAutorenew'", ImageView.class);
    target.syncFrameLayout = Utils.findRequiredViewAsType(source, R.id.draft_list_sync_frame_layout, "field 'syncFrameLayout'", FrameLayout.class);
    target.dragSyncLL = Utils.findRequiredViewAsType(source, R.id.draft_list_drag_sync_ll, "field 'dragSyncLL'", LinearLayout.class);
    target.dragSyncTitleTV = Utils.findRequiredViewAsType(source, R.id.draft_list_drag_sync_title, "field 'dragSyncTitleTV'", TextView.class);
    target.dragSyncLoadingImg = Utils.findRequiredViewAsType(source, R.id.draft_list_drag_sync_loading_img, "field 'dragSyncLoadingImg'", ImageView.class);
    target.rightMenuView = Utils.findRequiredViewAsType(source, R.id.draft_list_right_menu, "field 'rightMenuView'", LinearLayout.class);
    target.searchInputTF = Utils.findRequiredViewAsType(source, R.id.w_draft_list_search, "field 'searchInputTF'", EditText.class);
    target.searchClearBtn = Utils.findRequiredViewAsType(source, R.id.w_draft_list_search_clean, "field 'searchClearBtn'", ImageButton.class);
    target.searchResultCountLB = Utils.findRequiredViewAsType(source, R.id.w_draft_list_search_result_info, "field 'searchResultCountLB'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityDraftList target = this.target;
    // This makes unbind single-use: once the target is cleared, every further call throws instead
    // of touching the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so the guard above already applies if anything below
    // throws.
    this.target = null;

    target.draftRV = null;
    target.icAutorenew = null;
    target.syncFrameLayout = null;
    target.dragSyncLL = null;
    target.dragSyncTitleTV = null;
    target.dragSyncLoadingImg = null;
    target.rightMenuView = null;
    target.searchInputTF = null;
    target.searchClearBtn = null;
    target.searchResultCountLB = null;
  }
}
