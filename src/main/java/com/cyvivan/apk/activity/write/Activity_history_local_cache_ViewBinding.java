/*
 * Fills the activity's nine view fields by looking up their ids under a source view, and sends
 * close-button clicks to onViewClicked. The activity's layout must already be set when this runs,
 * because each required lookup throws if its id is missing. unbind nulls every field, removes the
 * close button's listener and refuses to run a second time.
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

public class Activity_history_local_cache_ViewBinding implements Unbinder {
  private Activity_history_local_cache target;

  private View closeBtnView;

  @UiThread
  public Activity_history_local_cache_ViewBinding(Activity_history_local_cache target) {
    // With no source view given, the search starts at the window's decor view and so covers the
    // whole content of the activity.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_history_local_cache_ViewBinding(final Activity_history_local_cache target,
      View source) {
    this.target = target;

    View view;
    target.wHistoryTitle = Utils.findRequiredViewAsType(source, R.id.w_history_title, "field 'wHistoryTitle'", TextView.class);
    target.wHistoryBrief = Utils.findRequiredViewAsType(source, R.id.w_history_brief, "field 'wHistoryBrief'", TextView.class);
    target.wHistoryClear = Utils.findRequiredViewAsType(source, R.id.w_history_clear_btn, "field 'wHistoryClear'", TextView.class);
    target.wHistoryListView = Utils.findRequiredViewAsType(source, R.id.w_history_list_view, "field 'wHistoryListView'", ListView.class);
    target.historyListContainer = Utils.findRequiredViewAsType(source, R.id.w_history_body_container, "field 'historyListContainer'", LinearLayout.class);
    target.wHistoryDateOpen = Utils.findRequiredViewAsType(source, R.id.w_history_date_open, "field 'wHistoryDateOpen'", TextView.class);
    // The close button is found once as a plain View, so the same object gets both the typed field
    // and the click listener. The description names both because both depend on this id.
    view = Utils.findRequiredView(source, R.id.w_history_close_btn, "field 'wHistoryCloseBtn' and method 'onViewClicked'");
    target.wHistoryCloseBtn = Utils.castView(view, R.id.w_history_close_btn, "field 'wHistoryCloseBtn'", Button.class);
    // The view is kept so that unbind can remove the listener later; the field on the target is
    // nulled before that happens.
    closeBtnView = view;
    // The debouncing listener ignores further taps until the main thread re-enables it, so a quick
    // double tap calls onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.wHistoryBody = Utils.findRequiredViewAsType(source, R.id.w_history_body, "field 'wHistoryBody'", TextView.class);
    target.wHistoryBodyContent = Utils.findRequiredViewAsType(source, R.id.w_history_body_content, "field 'wHistoryBodyContent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_history_local_cache target = this.target;
    if (target == null) {
      // target is cleared on the first call, so calling unbind twice throws here instead of
      // failing partway.
      throw new IllegalStateException("Bindings already cleared.");
    }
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

    // Removing the listener also drops the anonymous listener's reference to the activity.
    closeBtnView.setOnClickListener(null);
    closeBtnView = null;
  }
}
