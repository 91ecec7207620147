/*
 * Fills the WebView and progress bar fields of an Activity_webView from the given root view and
 * clears them in unbind(). No listeners are attached, so unbind only nulls the two fields, and it
 * throws if called twice.
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_webView_ViewBinding implements Unbinder {
    private Activity_webView target;

    /**
     * Searches the activity window's decor view for both views.
     */
    @UiThread
    public Activity_webView_ViewBinding(Activity_webView target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Activity_webView_ViewBinding(Activity_webView target, View source) {
        this.target = target;

        // Both lookups are required, so a layout missing either id makes construction fail.
        target.aboutWebView = Utils.findRequiredViewAsType(source, R.id.about_web_view, "field 'aboutWebView'", WebView.class);
        target.aboutWebProgressBar = Utils.findRequiredViewAsType(source, R.id.about_web_progressBar, "field 'aboutWebProgressBar'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        Activity_webView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.aboutWebView = null;
        target.aboutWebProgressBar = null;
    }
}
