/*
 * Binds Fragment_localRecycle to its layout. The constructor looks up each view by id in the
 * inflated layout, casts it to the field's type and stores it in the fragment's package-private
 * field; it also routes close-button clicks to onViewClicked. unbind reverses all of this, exactly
 * once.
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

public class Fragment_localRecycle_ViewBinding implements Unbinder {
    private Fragment_localRecycle target;

    /**
     * Kept so that unbind can remove the click listener set on the close button.
     */
    private View closeBtnView;

    @UiThread
    public Fragment_localRecycle_ViewBinding(final Fragment_localRecycle target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails with an error naming the quoted field if the id is missing
        // from the layout or the view has another type.
        target.wHistoryTitle = Utils.findRequiredViewAsType(source, R.id.w_history_title, "field 'wHistoryTitle'", TextView.class);
        target.wHistoryBrief = Utils.findRequiredViewAsType(source, R.id.w_history_brief, "field 'wHistoryBrief'", TextView.class);
        target.wHistoryClear = Utils.findRequiredViewAsType(source, R.id.w_history_clear_btn, "field 'wHistoryClear'", TextView.class);
        target.wHistoryListView = Utils.findRequiredViewAsType(source, R.id.w_history_list_view, "field 'wHistoryListView'", ListView.class);
        target.historyListContainer = Utils.findRequiredViewAsType(source, R.id.w_history_body_container, "field 'historyListContainer'", LinearLayout.class);
        target.wHistoryDateOpen = Utils.findRequiredViewAsType(source, R.id.w_history_date_open, "field 'wHistoryDateOpen'", TextView.class);
        view = Utils.findRequiredView(source, R.id.w_history_close_btn, "field 'wHistoryCloseBtn' and method 'onViewClicked'");
        target.wHistoryCloseBtn = Utils.castView(view, R.id.w_history_close_btn, "field 'wHistoryCloseBtn'", Button.class);
        closeBtnView = view;
        // A debouncing listener, so rapid repeated taps are collapsed before onViewClicked runs.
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
        Fragment_localRecycle target = this.target;
        // Clearing target first makes a second unbind call throw instead of clearing the fields
        // again.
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

        // Removes the listener so the button no longer reaches the fragment through it.
        closeBtnView.setOnClickListener(null);
        closeBtnView = null;
    }
}
