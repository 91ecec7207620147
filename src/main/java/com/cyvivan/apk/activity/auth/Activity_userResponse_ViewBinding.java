/*
 * Connects the feedback screen's text field and send button to an Activity_userResponse. The
 * constructor finds both views, stores them in the activity, and makes a button click call
 * onViewClicked(). unbind() reverses this and may run only once.
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_userResponse_ViewBinding implements Unbinder {
    private Activity_userResponse target;

    /**
     * The button view is also held here so unbind can remove its listener after the activity
     * fields are cleared.
     */
    private View responseBtnView;

    @UiThread
    public Activity_userResponse_ViewBinding(Activity_userResponse target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Activity_userResponse_ViewBinding(final Activity_userResponse target, View source) {
        this.target = target;

        View view;
        target.authUserResponse = Utils.findRequiredViewAsType(source, R.id.auth_user_response, "field 'authUserResponse'", EditText.class);
        view = Utils.findRequiredView(source, R.id.auth_user_response_Btn, "field 'authUserResponseBtn' and method 'onViewClicked'");
        target.authUserResponseBtn = Utils.castView(view, R.id.auth_user_response_Btn, "field 'authUserResponseBtn'", Button.class);
        responseBtnView = view;
        // The listener is debounced, so rapid taps on send start at most one post before the main
        // thread runs again.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        Activity_userResponse target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.authUserResponse = null;
        target.authUserResponseBtn = null;

        responseBtnView.setOnClickListener(null);
        responseBtnView = null;
    }
}
