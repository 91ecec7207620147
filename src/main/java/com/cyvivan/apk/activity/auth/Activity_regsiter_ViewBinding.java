/*
 * Binds the registration screen's five views and sends clicks on the submit button (field
 * authRegLoginBtn) to target.onViewClicked(), which takes no argument. The button view is also
 * kept in loginBtnView so unbind can detach its listener after the target fields are nulled. Each
 * lookup throws when an id is missing or the view has another type, so the layout must contain all
 * five ids. unbind may run once; a second call throws IllegalStateException.
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_regsiter_ViewBinding implements Unbinder {
  private Activity_regsiter target;

  private View loginBtnView;

  @UiThread
  public Activity_regsiter_ViewBinding(Activity_regsiter target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_regsiter_ViewBinding(final Activity_regsiter target, View source) {
    this.target = target;

    target.authRegName = Utils.findRequiredViewAsType(source, R.id.auth_reg_name, "field 'authRegName'", EditText.class);
    target.authRegPassWord = Utils.findRequiredViewAsType(source, R.id.auth_reg_passWord, "field 'authRegPassWord'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.auth_reg_loginBtn, "field 'authRegLoginBtn' and method 'onViewClicked'");
    target.authRegLoginBtn = Utils.castView(view, R.id.auth_reg_loginBtn, "field 'authRegLoginBtn'", Button.class);
    loginBtnView = view;
    // The debouncing listener collapses a rapid repeat click into one call, so one tap cannot
    // submit the registration twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked();
      }
    });
    target.loginCentLayout = Utils.findRequiredViewAsType(source, R.id.auth_reg_cent_layout, "field 'loginCentLayout'", LinearLayout.class);
    target.authRegEmail = Utils.findRequiredViewAsType(source, R.id.auth_reg_email, "field 'authRegEmail'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_regsiter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.authRegName = null;
    target.authRegPassWord = null;
    target.authRegLoginBtn = null;
    target.loginCentLayout = null;
    target.authRegEmail = null;

    // The listener is removed because it holds the activity, which would otherwise stay reachable
    // through the button.
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
  }
}
