/*
 * Binds the email field and commit button of Activity_forgotPassword and routes commit clicks to
 * its onViewClicked through a debouncing listener. unbind clears the fields and removes that
 * listener, and a second unbind throws.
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

public class Activity_forgotPassword_ViewBinding implements Unbinder {
  private Activity_forgotPassword target;

  /**
   * Kept so unbind can detach the click listener from the same view it was set on.
   */
  private View commitBtnView;

  @UiThread
  public Activity_forgotPassword_ViewBinding(Activity_forgotPassword target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_forgotPassword_ViewBinding(final Activity_forgotPassword target,
      View source) {
    this.target = target;

    View view;
    target.authFgpwEmail = Utils.findRequiredViewAsType(source, R.id.auth_fgpw_email, "field 'authFgpwEmail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.auth_fgpw_commitBtn, "field 'authFgpwCommitBtn' and method 'onViewClicked'");
    target.authFgpwCommitBtn = Utils.castView(view, R.id.auth_fgpw_commitBtn, "field 'authFgpwCommitBtn'", Button.class);
    commitBtnView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap calls
    // onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_forgotPassword target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.authFgpwEmail = null;
    target.authFgpwCommitBtn = null;

    // Removing the listener stops a late click from reaching onViewClicked after the activity's
    // fields were nulled.
    commitBtnView.setOnClickListener(null);
    commitBtnView = null;
  }
}
