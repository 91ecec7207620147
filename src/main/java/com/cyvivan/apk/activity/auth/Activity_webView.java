/*
 * Shows a web page whose address comes from the "url" intent extra, in a WebView with JavaScript
 * on and a progress bar that follows loading. setUpViewAndData sets the layout, checks the extra,
 * configures the WebView in init and only then loads the page.
 */
package com.cyvivan.apk.activity.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

import event.MessageEvent;

public class Activity_webView extends Activity_base {

    @BindView(R.id.about_web_view)
    WebView aboutWebView;
    @BindView(R.id.about_web_progressBar)
    ProgressBar aboutWebProgressBar;

    @Override
    public void getMsgDone(MessageEvent messageEvent) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }



    @Override
    protected void setUpViewAndData(@Nullable Bundle bundle) {
        setContentView(R.layout.activity_about_yunshang);
        String stringExtra = getIntent().getStringExtra("url");
        // TextUtils.isEmpty covers both a missing (null) and an empty extra; in either case the
        // screen shows an error toast, closes, and skips WebView setup.
        if (TextUtils.isEmpty(stringExtra)) {
            DataSyncManager.getInstance().showToast("缺少访问地址", DataSyncManager.TOAST_ERROR);
            finish();
            return;
        }
        init();
        aboutWebView.loadUrl(stringExtra);
    }

    private void init() {
        aboutWebView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps every link navigation inside this
            // WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                webView.loadUrl(str);
                return true;
            }

        });
        aboutWebView.getSettings().setJavaScriptEnabled(true);
        aboutWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                // The null check guards against progress callbacks that arrive after the binding
                // has cleared the field; progress values run from 0 to 100.
                if (aboutWebProgressBar != null) {
                    aboutWebProgressBar.setProgress(i);
                }
            }

        });
    }
}
