/*
 * Binds PayActivity's progress bar and web view by id to its fields, and clears them again on
 * unbind. The views are looked up in the window's decor view or in a given source view.
 */
package com.cyvivan.apk.wxapi;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PayActivity_ViewBinding implements Unbinder {
  private PayActivity target;

  @UiThread
  public PayActivity_ViewBinding(PayActivity target) {
    // Uses the window's decor view, so it must run after setContentView has inflated the pay
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PayActivity_ViewBinding(PayActivity target, View source) {
    this.target = target;

    target.payProgressBar = Utils.findRequiredViewAsType(source, R.id.pay_progressBar, "field 'payProgressBar'", ProgressBar.class);
    target.payWebView = Utils.findRequiredViewAsType(source, R.id.pay_web_view, "field 'payWebView'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PayActivity target = this.target;
    // A second unbind throws, because target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.payProgressBar = null;
    target.payWebView = null;
  }
}
