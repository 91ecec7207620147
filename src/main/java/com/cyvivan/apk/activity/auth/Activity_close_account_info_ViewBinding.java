/*
 * Binds the close-account screen's web view, progress bar and submit button into fields of
 * Activity_close_account_info, and clears them on unbind. The fields are set once the constructor
 * returns and are null after unbind.
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_close_account_info_ViewBinding implements Unbinder {
  private Activity_close_account_info target;

  @UiThread
  public Activity_close_account_info_ViewBinding(Activity_close_account_info target) {
    // Uses the window's decor view as the search root, so the views are found anywhere in the
    // activity's content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_close_account_info_ViewBinding(Activity_close_account_info target, View source) {
    this.target = target;

    target.aboutWebView = Utils.findRequiredViewAsType(source, R.id.auth_close_account_web_view, "field 'aboutWebView'", WebView.class);
    target.aboutWebProgressBar = Utils.findRequiredViewAsType(source, R.id.auth_close_account_web_progressBar, "field 'aboutWebProgressBar'", ProgressBar.class);
    target.summitBtn = Utils.findRequiredViewAsType(source, R.id.auth_close_account_btn, "field 'summitBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_close_account_info target = this.target;
    // A second unbind throws instead of passing silently; nulling target first is what marks this
    // binding as used.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.aboutWebView = null;
    target.aboutWebProgressBar = null;
    target.summitBtn = null;
  }
}
