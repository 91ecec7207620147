/*
 * Binds Activity_inspiration's sixteen view fields to views of its layout by resource ID, using
 * ButterKnife's helpers, and clears them again in unbind. No click listeners are attached, so
 * unbinding only nulls fields. The binding holds the activity in target until unbind, which may
 * run once.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class Activity_inspiration_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null means the bindings have already been
   * released.
   */
  private Activity_inspiration target;

  @UiThread
  public Activity_inspiration_ViewBinding(Activity_inspiration target) {
    // Uses the window's decor view as the search root, so the activity's layout must already be in
    // place.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_inspiration_ViewBinding(Activity_inspiration target, View source) {
    this.target = target;

    // Each lookup throws when its ID is missing or the view found has another class. A layout
    // change that drops or retypes one of these views therefore fails here, at binding time.
    target.dragSyncLL = Utils.findRequiredViewAsType(source, R.id.inspiration_drag_sync_ll, "field 'dragSyncLL'", LinearLayout.class);
    target.dragSyncTitleTV = Utils.findRequiredViewAsType(source, R.id.inspiration_drag_sync_title, "field 'dragSyncTitleTV'", TextView.class);
    target.dragSyncLoadingImg = Utils.findRequiredViewAsType(source, R.id.inspiration_drag_sync_loading_img, "field 'dragSyncLoadingImg'", ImageView.class);
    // The list is cast to DragSyncRecyclerView, so the layout must declare that custom class under
    // this ID.
    target.inspirationListView = Utils.findRequiredViewAsType(source, R.id.inspirationListView, "field 'inspirationListView'", DragSyncRecyclerView.class);
    target.inspiration_right_menu = Utils.findRequiredViewAsType(source, R.id.inspiration_right_menu, "field 'inspiration_right_menu'", LinearLayout.class);
    target.titleTV = Utils.findRequiredViewAsType(source, R.id.inspiration_title, "field 'titleTV'", TextView.class);
    target.icAutoRenew = Utils.findRequiredViewAsType(source, R.id.ic_autorenew, "field 'icAutoRenew'", ImageView.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.inspiration_commit_btn, "field 'commitBtn'", Button.class);
    target.searchLayout = Utils.findRequiredViewAsType(source, R.id.inspiration_search_layout, "field 'searchLayout'", LinearLayout.class);
    target.searchInput = Utils.findRequiredViewAsType(source, R.id.inspiration_search_input, "field 'searchInput'", EditText.class);
    // Some field names differ from their IDs, for example searchResultCountLB with
    // inspiration_search_result_info, and menuHSV and menuCV with the indicator IDs. Only these
    // lines set the pairing, so renaming either side means editing the matching line.
    target.searchResultCountLB = Utils.findRequiredViewAsType(source, R.id.inspiration_search_result_info, "field 'searchResultCountLB'", TextView.class);
    target.searchCleanBtn = Utils.findRequiredViewAsType(source, R.id.inspiration_search_clean, "field 'searchCleanBtn'", ImageButton.class);
    target.menuHSV = Utils.findRequiredViewAsType(source, R.id.inspiration_indicator_sv, "field 'menuHSV'", HorizontalScrollView.class);
    target.classifyMenuCVLayout = Utils.findRequiredViewAsType(source, R.id.inspiration_indicator_layout, "field 'classifyMenuCVLayout'", LinearLayout.class);
    target.menuCV = Utils.findRequiredViewAsType(source, R.id.inspiration_indicator_ll, "field 'menuCV'", LinearLayout.class);
    target.showSearchBtn = Utils.findRequiredViewAsType(source, R.id.inspiration_show_search_btn, "field 'showSearchBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_inspiration target = this.target;
    // Reading and clearing target before nulling the fields makes a second call throw
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls exactly the fields the constructor set, so the activity keeps no references to views
    // after unbind.
    target.dragSyncLL = null;
    target.dragSyncTitleTV = null;
    target.dragSyncLoadingImg = null;
    target.inspirationListView = null;
    target.inspiration_right_menu = null;
    target.titleTV = null;
    target.icAutoRenew = null;
    target.commitBtn = null;
    target.searchLayout = null;
    target.searchInput = null;
    target.searchResultCountLB = null;
    target.searchCleanBtn = null;
    target.menuHSV = null;
    target.classifyMenuCVLayout = null;
    target.menuCV = null;
    target.showSearchBtn = null;
  }
}
