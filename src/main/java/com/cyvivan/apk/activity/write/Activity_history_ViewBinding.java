/*
 * Connects Activity_history's view fields and its close button to the views of its layout through
 * ButterKnife's lookup helpers. The constructor resolves each field by resource ID and attaches a
 * debouncing click listener that calls onViewClicked. unbind nulls every field, removes that
 * listener and refuses a second call.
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

public class Activity_history_ViewBinding implements Unbinder {
  private Activity_history target;

  /**
   * Kept so that unbind can remove the click listener from the same view.
   */
  private View closeBtnView;

  @UiThread
  public Activity_history_ViewBinding(Activity_history target) {
    // Searches the whole window's decor view, so it must run after the activity has set its
    // content view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_history_ViewBinding(final Activity_history target, View source) {
    this.target = target;

    View view;
    // Each lookup throws when the ID is absent or the view has another class, so the layout must
    // contain every one of these views.
    target.wHistoryTitle = Utils.findRequiredViewAsType(source, R.id.w_history_title, "field 'wHistoryTitle'", TextView.class);
    target.wHistoryListView = Utils.findRequiredViewAsType(source, R.id.w_history_list_view, "field 'wHistoryListView'", ListView.class);
    target.historyListContainer = Utils.findRequiredViewAsType(source, R.id.w_history_body_container, "field 'historyListContainer'", LinearLayout.class);
    target.wHistoryDateOpen = Utils.findRequiredViewAsType(source, R.id.w_history_date_open, "field 'wHistoryDateOpen'", TextView.class);
    view = Utils.findRequiredView(source, R.id.w_history_close_btn, "field 'wHistoryCloseBtn' and method 'onViewClicked'");
    target.wHistoryCloseBtn = Utils.castView(view, R.id.w_history_close_btn, "field 'wHistoryCloseBtn'", Button.class);
    closeBtnView = view;
    // The debouncing listener drops repeated taps that come in quick succession before it forwards
    // a tap to onViewClicked.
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
    Activity_history target = this.target;
    // Clearing target before anything else makes a repeated unbind throw rather than run twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wHistoryTitle = null;
    target.wHistoryListView = null;
    target.historyListContainer = null;
    target.wHistoryDateOpen = null;
    target.wHistoryCloseBtn = null;
    target.wHistoryBody = null;
    target.wHistoryBodyContent = null;

    closeBtnView.setOnClickListener(null);
    closeBtnView = null;
  }
}
