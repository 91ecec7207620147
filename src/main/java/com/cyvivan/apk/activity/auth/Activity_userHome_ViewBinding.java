/*
 * Binds the user-home screen's views into fields of an Activity_userHome and wires their clicks,
 * then undoes both on request. The constructor looks up each view by id under a root view and
 * stores it in the matching activity field. For clickable views it also keeps the view in a
 * private field here and attaches a listener that passes the clicked view to the activity's single
 * onViewClicked(View). unbind() may run only once after construction: it nulls the activity fields
 * and uses the private view fields to detach every listener it attached.
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_userHome_ViewBinding implements Unbinder {
    /**
     * Activity whose fields are filled; unbind sets it to null, which is how a second unbind call
     * is detected.
     */
    private Activity_userHome target;

    /**
     * This and the following View fields hold only the views that get click listeners, so unbind
     * can detach them later; views bound only for display get no field here.
     */
    private View headImageView;

    private View emailView;

    private View suggestionView;

    private View clearCacheView;

    private View aboutView;

    private View loginOutView;

    private View joinQqView;

    private View buyVipView;

    private View ysczView;

    /**
     * Held as a plain View even though the activity field is a Switch, since unbind only needs
     * setOnClickListener.
     */
    private View touchIdSwitchView;

    private View closeAccountView;

    private View quickstartView;

    private View nameEditBtnView;

    private View subscribeView;

    private View loginDeviceHandleView;

    /**
     * Uses the activity window's decor view as the search root, so every id below must be
     * somewhere in the activity's content.
     */
    @UiThread
    public Activity_userHome_ViewBinding(Activity_userHome target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Fills the target's fields from views found under source; call it on the UI thread after the
     * layout is inflated, because every lookup is required.
     */
    @UiThread
    public Activity_userHome_ViewBinding(final Activity_userHome target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with an exception if the id is absent, and its error message uses
        // the description string, which names the field and method that needed the view.
        view = Utils.findRequiredView(source, R.id.userhome_head_image, "field 'avatarImg' and method 'onViewClicked'");
        // castView checks that the found view is an ImageView before assigning it, and fails with
        // the field name if the layout holds another type.
        target.avatarImg = Utils.castView(view, R.id.userhome_head_image, "field 'avatarImg'", ImageView.class);
        headImageView = view;
        // The debouncing listener drops further clicks until the main thread has run once more, so
        // a quick double tap reaches onViewClicked only once. Because the flag is shared by all
        // such listeners, a tap on a second view in the same moment is dropped too.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // All fifteen listeners pass the clicked view, so one handler receives every click
                // and can tell them apart by the view it gets.
                target.onViewClicked(v);
            }
        });
        // The name, the book, article and role counts, the version and the VIP image views are
        // bound for display only: each is found and cast in one step, with no listener and no
        // private view field.
        target.userhomeName = Utils.findRequiredViewAsType(source, R.id.userhome_name, "field 'userhomeName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.userhome_email, "field 'userhomeEmail' and method 'onViewClicked'");
        target.userhomeEmail = Utils.castView(view, R.id.userhome_email, "field 'userhomeEmail'", TextView.class);
        emailView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.userhomeNumBook = Utils.findRequiredViewAsType(source, R.id.userhome_num_book, "field 'userhomeNumBook'", TextView.class);
        target.userhomeNumAricle = Utils.findRequiredViewAsType(source, R.id.userhome_num_aricle, "field 'userhomeNumAricle'", TextView.class);
        target.userhomeNumRole = Utils.findRequiredViewAsType(source, R.id.userhome_num_role, "field 'userhomeNumRole'", TextView.class);
        view = Utils.findRequiredView(source, R.id.userhome_suggestionn, "field 'userhomeSuggestionn' and method 'onViewClicked'");
        target.userhomeSuggestionn = Utils.castView(view, R.id.userhome_suggestionn, "field 'userhomeSuggestionn'", LinearLayout.class);
        suggestionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.userhome_clear_cache, "field 'userhomeClearCache' and method 'onViewClicked'");
        target.userhomeClearCache = Utils.castView(view, R.id.userhome_clear_cache, "field 'userhomeClearCache'", LinearLayout.class);
        clearCacheView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.userhome_about, "field 'userhomeAbout' and method 'onViewClicked'");
        target.userhomeAbout = Utils.castView(view, R.id.userhome_about, "field 'userhomeAbout'", LinearLayout.class);
        aboutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.userhome_login_out, "field 'userhomeLoginOut' and method 'onViewClicked'");
        target.userhomeLoginOut = Utils.castView(view, R.id.userhome_login_out, "field 'userhomeLoginOut'", LinearLayout.class);
        loginOutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.userhomeVsion = Utils.findRequiredViewAsType(source, R.id.userhome_vsion, "field 'userhomeVsion'", TextView.class);
        view = Utils.findRequiredView(source, R.id.userhome_join_qq, "field 'userhomeJoinQq' and method 'onViewClicked'");
        target.userhomeJoinQq = Utils.castView(view, R.id.userhome_join_qq, "field 'userhomeJoinQq'", LinearLayout.class);
        joinQqView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.userhome_buy_vip, "field 'userhomeBuyVip' and method 'onViewClicked'");
        target.userhomeBuyVip = Utils.castView(view, R.id.userhome_buy_vip, "field 'userhomeBuyVip'", LinearLayout.class);
        buyVipView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.userhome_yscz, "field 'yscz' and method 'onViewClicked'");
        target.yscz = Utils.castView(view, R.id.userhome_yscz, "field 'yscz'", TextView.class);
        ysczView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The switch also gets a click listener, so a tap toggles its checked state and then calls
        // onViewClicked.
        view = Utils.findRequiredView(source, R.id.userhome_touch_id_sw, "field 'touchIDSW' and method 'onViewClicked'");
        target.touchIDSW = Utils.castView(view, R.id.userhome_touch_id_sw, "field 'touchIDSW'", Switch.class);
        touchIdSwitchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.userhome_close_account, "field 'closeAccountBtn' and method 'onViewClicked'");
        target.closeAccountBtn = Utils.castView(view, R.id.userhome_close_account, "field 'closeAccountBtn'", LinearLayout.class);
        closeAccountView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.icMainVip = Utils.findRequiredViewAsType(source, R.id.userhome_vip_image, "field 'icMainVip'", AppCompatImageView.class);
        // The last four views have no activity field: they are only looked up, kept here and given
        // a click listener, so the activity cannot reach them through a field.
        view = Utils.findRequiredView(source, R.id.userhome_quickstart, "method 'onViewClicked'");
        quickstartView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.userhome_name_edit_btn, "method 'onViewClicked'");
        nameEditBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.userhome_subscribe, "method 'onViewClicked'");
        subscribeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.userhome_login_device_handle, "method 'onViewClicked'");
        loginDeviceHandleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    /**
     * Releases everything the constructor set up; a second call throws IllegalStateException
     * because target is already null.
     */
    @Override
    @CallSuper
    public void unbind() {
        Activity_userHome target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the rest so that any later call hits the check above.
        this.target = null;

        // Nulls all seventeen bound activity fields, so activity code that reads them after unbind
        // sees null rather than a stale view.
        target.avatarImg = null;
        target.userhomeName = null;
        target.userhomeEmail = null;
        target.userhomeNumBook = null;
        target.userhomeNumAricle = null;
        target.userhomeNumRole = null;
        target.userhomeSuggestionn = null;
        target.userhomeClearCache = null;
        target.userhomeAbout = null;
        target.userhomeLoginOut = null;
        target.userhomeVsion = null;
        target.userhomeJoinQq = null;
        target.userhomeBuyVip = null;
        target.yscz = null;
        target.touchIDSW = null;
        target.closeAccountBtn = null;
        target.icMainVip = null;

        // Each listener is an anonymous class that holds the activity, so removing it stops the
        // views from keeping the activity reachable after unbind.
        headImageView.setOnClickListener(null);
        headImageView = null;
        emailView.setOnClickListener(null);
        emailView = null;
        suggestionView.setOnClickListener(null);
        suggestionView = null;
        clearCacheView.setOnClickListener(null);
        clearCacheView = null;
        aboutView.setOnClickListener(null);
        aboutView = null;
        loginOutView.setOnClickListener(null);
        loginOutView = null;
        joinQqView.setOnClickListener(null);
        joinQqView = null;
        buyVipView.setOnClickListener(null);
        buyVipView = null;
        ysczView.setOnClickListener(null);
        ysczView = null;
        touchIdSwitchView.setOnClickListener(null);
        touchIdSwitchView = null;
        closeAccountView.setOnClickListener(null);
        closeAccountView = null;
        quickstartView.setOnClickListener(null);
        quickstartView = null;
        nameEditBtnView.setOnClickListener(null);
        nameEditBtnView = null;
        subscribeView.setOnClickListener(null);
        subscribeView = null;
        loginDeviceHandleView.setOnClickListener(null);
        loginDeviceHandleView = null;
    }
}
