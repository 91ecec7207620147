/*
 * Binds the history fragment's fields to views in its inflated layout and wires the close button
 * to onViewClicked; unbind undoes all of it. The constructor runs on the UI thread once per bind.
 * unbind may be called only once, and it nulls the fields so the fragment no longer holds the
 * views.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Fragment_history_local_cache_ViewBinding implements Unbinder {
  /**
   * Cleared on unbind; a null value marks the binding as already released.
   */
  private Fragment_history_local_cache target;

  /**
   * Kept so that unbind can remove the click listener set on it.
   */
  private View closeBtnView;

  @UiThread
  public Fragment_history_local_cache_ViewBinding(final Fragment_history_local_cache target,
      View source) {
    this.target = target;

    View view;
    // Each lookup is required: a missing view or a view of the wrong type fails at bind time, and
    // the quoted text names the field in the error.
    target.wHistoryTitle = Utils.findRequiredViewAsType(source, R.id.w_history_title, "field 'wHistoryTitle'", TextView.class);
    target.wHistoryBrief = Utils.findRequiredViewAsType(source, R.id.w_history_brief, "field 'wHistoryBrief'", TextView.class);
    target.wHistoryClear = Utils.findRequiredViewAsType(source, R.id.w_history_clear_btn, "field 'wHistoryClear'", TextView.class);
    target.wHistoryListView = Utils.findRequiredViewAsType(source, R.id.w_history_list_view, "field 'wHistoryListView'", ListView.class);
    target.historyListContainer = Utils.findRequiredViewAsType(source, R.id.w_history_body_container, "field 'historyListContainer'", LinearLayout.class);
    target.wHistoryDateOpen = Utils.findRequiredViewAsType(source, R.id.w_history_date_open, "field 'wHistoryDateOpen'", TextView.class);
    view = Utils.findRequiredView(source, R.id.w_history_close_btn, "field 'wHistoryCloseBtn' and method 'onViewClicked'");
    target.wHistoryCloseBtn = Utils.castView(view, R.id.w_history_close_btn, "field 'wHistoryCloseBtn'", Button.class);
    closeBtnView = view;
    // The debounced listener drops repeated clicks that arrive too close together before calling
    // onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.wHistoryBody = Utils.findRequiredViewAsType(source, R.id.w_history_body, "field 'wHistoryBody'", TextView.class);
    target.wHistoryBodyContent = Utils.findRequiredViewAsType(source, R.id.w_history_body_content, "field 'wHistoryBodyContent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_history_local_cache target = this.target;
    // A second unbind throws, so callers must unbind at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wHistoryTitle = null;
    target.wHistoryBrief = null;
    target.wHistoryClear = null;
    target.wHistoryListView = null;
    target.historyListContainer = null;
    target.wHistoryDateOpen = null;
    target.wHistoryCloseBtn = null;
    target.wHistoryBody = null;
    target.wHistoryBodyContent = null;

    // Removing the listener stops the button from calling into the fragment after release.
    closeBtnView.setOnClickListener(null);
    closeBtnView = null;
  }
}
