/*
 * Connects the login screen's views to the fields of an Activity_login. Clicks on six buttons go
 * to that activity's single onViewClicked(View) handler: login, register, forgot password and the
 * weixin, qq and weibo buttons. The two-argument constructor looks up each id under the source
 * view, casts it and assigns it to the target field. For clickable views it also keeps the view in
 * a private field so unbind can detach the listener later. unbind nulls every target field and
 * clears the six listeners, and a second call throws.
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_login_ViewBinding implements Unbinder {
  private Activity_login target;

  /**
   * These six views are held here as well as on the target because unbind nulls the target's
   * fields first and still needs these references to remove their listeners.
   */
  private View loginBtnView;
  private View regsiterBtnView;
  private View forgotPWBtnView;
  private View weixinLoginBtnView;
  private View qqLoginBtnView;
  private View weiboLoginBtnView;

  @UiThread
  public Activity_login_ViewBinding(Activity_login target) {
    // Uses the window's decor view as the search root, so lookups cover the whole window; the
    // content view must already be set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_login_ViewBinding(final Activity_login target, View source) {
    this.target = target;

    // A required lookup throws an exception naming the field when the id is missing or the view
    // has another type, so a layout change fails at bind time rather than leaving a null field.
    target.userEmail = Utils.findRequiredViewAsType(source, R.id.auth_login_email, "field 'userEmail'", EditText.class);
    target.clearEmailBtn = Utils.findRequiredViewAsType(source, R.id.auth_login_email_clear_bt, "field 'clearEmailBtn'", ImageButton.class);
    target.passWord = Utils.findRequiredViewAsType(source, R.id.auth_login_pass_word, "field 'passWord'", EditText.class);
    target.viewPasswordBtn = Utils.findRequiredViewAsType(source, R.id.auth_login_view_password_btn, "field 'viewPasswordBtn'", ImageButton.class);
    View view;
    // Lookup and cast are split so the untyped view can be stored for unbinding and given a
    // listener; the description string names both the field and the handler for the error message.
    view = Utils.findRequiredView(source, R.id.loginBtn, "field 'loginBtn' and method 'onViewClicked'");
    target.loginBtn = Utils.castView(view, R.id.loginBtn, "field 'loginBtn'", Button.class);
    loginBtnView = view;
    // The debouncing listener drops a repeat click that arrives before the previous one was
    // handled, so a rapid double tap gives one call. All six buttons pass the clicked view, so
    // onViewClicked must branch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.auth_login_regsiterBtn, "field 'regsiterBtn' and method 'onViewClicked'");
    target.regsiterBtn = Utils.castView(view, R.id.auth_login_regsiterBtn, "field 'regsiterBtn'", Button.class);
    regsiterBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.auth_login_forgot_pw, "field 'forgotPWBtn' and method 'onViewClicked'");
    target.forgotPWBtn = Utils.castView(view, R.id.auth_login_forgot_pw, "field 'forgotPWBtn'", Button.class);
    forgotPWBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.weixinLoginBtn, "field 'weixinLoginBtn' and method 'onViewClicked'");
    target.weixinLoginBtn = Utils.castView(view, R.id.weixinLoginBtn, "field 'weixinLoginBtn'", ImageButton.class);
    weixinLoginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.qqLoginBtn, "field 'qqLoginBtn' and method 'onViewClicked'");
    target.qqLoginBtn = Utils.castView(view, R.id.qqLoginBtn, "field 'qqLoginBtn'", ImageButton.class);
    qqLoginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.weiboLoginBtn, "field 'weiboLoginBtn' and method 'onViewClicked'");
    target.weiboLoginBtn = Utils.castView(view, R.id.weiboLoginBtn, "field 'weiboLoginBtn'", ImageButton.class);
    weiboLoginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    // These four views get no click handler here, so only the field is assigned and nothing is
    // kept for unbinding.
    target.thirdPartyBrief = Utils.findRequiredViewAsType(source, R.id.auth_login_third_party_brief, "field 'thirdPartyBrief'", TextView.class);
    target.privacyURLBtn = Utils.findRequiredViewAsType(source, R.id.auth_privacy_url_btn, "field 'privacyURLBtn'", Button.class);
    target.privacyCheckBox = Utils.findRequiredViewAsType(source, R.id.auth_privacy_chk, "field 'privacyCheckBox'", AppCompatCheckBox.class);
    target.privacyInfoBtn = Utils.findRequiredViewAsType(source, R.id.auth_privacy_info_btn, "field 'privacyInfoBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_login target = this.target;
    // Copying target to a local and nulling the field before clearing makes a second unbind call
    // stop here instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userEmail = null;
    target.clearEmailBtn = null;
    target.passWord = null;
    target.viewPasswordBtn = null;
    target.loginBtn = null;
    target.regsiterBtn = null;
    target.forgotPWBtn = null;
    target.weixinLoginBtn = null;
    target.qqLoginBtn = null;
    target.weiboLoginBtn = null;
    target.thirdPartyBrief = null;
    target.privacyURLBtn = null;
    target.privacyCheckBox = null;
    target.privacyInfoBtn = null;

    // Removing the listeners matters because each anonymous listener holds the activity, which
    // would otherwise stay reachable through the views.
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
    regsiterBtnView.setOnClickListener(null);
    regsiterBtnView = null;
    forgotPWBtnView.setOnClickListener(null);
    forgotPWBtnView = null;
    weixinLoginBtnView.setOnClickListener(null);
    weixinLoginBtnView = null;
    qqLoginBtnView.setOnClickListener(null);
    qqLoginBtnView = null;
    weiboLoginBtnView.setOnClickListener(null);
    weiboLoginBtnView = null;
  }
}
