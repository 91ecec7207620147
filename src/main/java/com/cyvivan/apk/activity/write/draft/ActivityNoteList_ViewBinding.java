/*
 * Looks up fifteen views by id inside a source view and stores each in the matching field of an
 * ActivityNoteList, typed as that field's widget class. unbind later sets the same fields back to
 * null, and it can succeed only once per binding.
 */
package com.cyvivan.apk.activity.write.draft;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.DragSyncRecyclerView;

/**
 * Keeps the bound activity so that unbind can reach its fields. The field is nulled on the first
 * unbind, which marks the binding as used up.
 */
public class ActivityNoteList_ViewBinding implements Unbinder {
  private ActivityNoteList target;

  @UiThread
  public ActivityNoteList_ViewBinding(ActivityNoteList target) {
    // Uses the window's decor view as the search root. The activity's layout must already be set
    // when this runs, or the required lookups below find nothing.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityNoteList_ViewBinding(ActivityNoteList target, View source) {
    this.target = target;

    // Each required lookup throws if the id is absent or the view is not of the given class. The
    // quoted text names the field in that error message.
    target.draftRV = Utils.findRequiredViewAsType(source, R.id.draft_list_content_rv, "field 'draftRV'", DragSyncRecyclerView.class);
    target.icAutorenew = Utils.findRequiredViewAsType(source, R.id.draft_list_ic_autorenew, "field 'icAutorenew'", ImageView.class);
    target.syncFrameLayout = Utils.findRequiredViewAsType(source, R.id.draft_list_sync_frame_layout, "field 'syncFrameLayout'", FrameLayout.class);
    target.dragSyncLL = Utils.findRequiredViewAsType(source, R.id.draft_list_drag_sync_ll, "field 'dragSyncLL'", LinearLayout.class);
    target.dragSyncTitleTV = Utils.findRequiredViewAsType(source, R.id.draft_list_drag_sync_title, "field 'dragSyncTitleTV'", TextView.class);
    target.dragSyncLoadingImg = Utils.findRequiredViewAsType(source, R.id.draft_list_drag_sync_loading_img, "field 'dragSyncLoadingImg'", ImageView.class);
    target.rightMenuView = Utils.findRequiredViewAsType(source, R.id.draft_list_right_menu, "field 'rightMenuView'", LinearLayout.class);
    target.searchLayout = Utils.findRequiredViewAsType(source, R.id.draft_list_search_layout, "field 'searchLayout'", LinearLayout.class);
    target.classifyMenuCVLayout = Utils.findRequiredViewAsType(source, R.id.draft_list_indicator_layout, "field 'classifyMenuCVLayout'", LinearLayout.class);
    target.menuHSV = Utils.findRequiredViewAsType(source, R.id.draft_list_indicator_sv, "field 'menuHSV'", HorizontalScrollView.class);
    target.menuCV = Utils.findRequiredViewAsType(source, R.id.draft_list_indicator_ll, "field 'menuCV'", LinearLayout.class);
    target.typeFilterBtn = Utils.findRequiredViewAsType(source, R.id.draft_list_type_filter_btn, "field 'typeFilterBtn'", Button.class);
    target.searchInputTF = Utils.findRequiredViewAsType(source, R.id.w_draft_list_search, "field 'searchInputTF'", EditText.class);
    target.searchClearBtn = Utils.findRequiredViewAsType(source, R.id.w_draft_list_search_clean, "field 'searchClearBtn'", ImageButton.class);
    target.searchResultCountLB = Utils.findRequiredViewAsType(source, R.id.w_draft_list_search_result_info, "field 'searchResultCountLB'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityNoteList target = this.target;
    // A second unbind lands here and throws, because the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every view reference lets the views be collected while the activity object may
    // still be alive.
    target.draftRV = null;
    target.icAutorenew = null;
    target.syncFrameLayout = null;
    target.dragSyncLL = null;
    target.dragSyncTitleTV = null;
    target.dragSyncLoadingImg = null;
    target.rightMenuView = null;
    target.searchLayout = null;
    target.classifyMenuCVLayout = null;
    target.menuHSV = null;
    target.menuCV = null;
    target.typeFilterBtn = null;
    target.searchInputTF = null;
    target.searchClearBtn = null;
    target.searchResultCountLB = null;
  }
}
