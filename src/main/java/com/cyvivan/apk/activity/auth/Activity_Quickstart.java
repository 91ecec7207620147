/*
 * Shows a bundled quick-start guide in a WebView. The guide's JSON data, a detail HTML fragment
 * and the current theme are read from assets and packed into one JSON object, which is injected
 * into index.html as window.quickstartNative before the page loads. Navigation stays within the
 * asset folder and blank or srcdoc frames, while user-tapped web links go to the system browser.
 * The theme is pushed again after page loads, bus events, configuration changes and resumes; a
 * hidden error view appears if assets fail to load or the main frame fails.
 */
package com.cyvivan.apk.activity.auth;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

import event.MessageEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Quickstart extends Activity_base {
    private static final String ASSET_DIR = "vendor/quickstart/";
    private static final String ASSET_URL_BASE = "file:///android_asset/" + ASSET_DIR;

    private WebView webView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_quickstart);

        webView = findViewById(R.id.quickstart_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                // Returning false lets the WebView load the URL itself.
                if (url.startsWith(ASSET_URL_BASE) || url.startsWith("about:blank") || url.startsWith("about:srcdoc")) {
                    return false;
                }
                // External http(s) links opened by the user go to the system browser
                if (request.hasGesture() && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        DataSyncManager.getInstance().showToast("无法打开此链接", DataSyncManager.TOAST_ERROR);
                    }
                }
                // Every other navigation is cancelled, including links without a user gesture and
                // non-http schemes, which are dropped without notice.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Scripts have run by now, so window.Quickstart may exist and can receive the
                // theme.
                applyTheme();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources such as images are ignored; only a failed main document
                // shows the error view.
                if (request.isForMainFrame()) {
                    showError();
                }
            }
        });

        // Colors the native views and status bar before the page exists; the JavaScript call
        // inside does nothing until window.Quickstart is defined.
        applyTheme();

        try {
            JSONObject nativePayload = new JSONObject();
            // A missing asset or malformed quickstart.json throws here and lands in the catch,
            // which shows the error view instead of a blank page.
            nativePayload.put("data", new JSONObject(readAsset("quickstart.json")));
            nativePayload.put("detailHTML", readAsset("quick_start_content_detail.html"));
            nativePayload.put("theme", buildThemeJson());

            // Escaping '<' stops a '</script>' inside the data from closing the inline script
            // early; U+2028 and U+2029 are escaped because older JavaScript engines treat them as
            // line breaks inside string literals.
            String payload = nativePayload.toString()
                    .replace("<", "\\u003c")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
            // The script goes right after <head> so the data exists before the page's own scripts
            // run; without a literal <head> tag nothing is injected.
            String html = readAsset("index.html")
                    .replace("<head>", "<head><script>window.quickstartNative=" + payload + ";</script>");
            // The asset base URL lets relative links in index.html resolve inside the asset folder
            // and pass the navigation filter.
            webView.loadDataWithBaseURL(ASSET_URL_BASE, html, "text/html", "UTF-8", null);
        } catch (Exception e) {
            showError();
        }
    }

    @Override
    public void getMsgDone(MessageEvent now) {
        // Any bus event re-applies the theme, so a day/night switch made elsewhere reaches this
        // page.
        applyTheme();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        applyTheme();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Stops loading, detaches the client so no more callbacks fire, removes the view from
            // its parent, then destroys it; the null field makes later applyTheme calls return
            // early.
            webView.stopLoading();
            webView.setWebViewClient(null);
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void applyTheme() {
        if (webView == null) {
            return;
        }
        int background = getColor(R.color.BG);
        int text = getColor(R.color.TEXT);
        findViewById(R.id.quickstart_root).setBackgroundColor(background);
        TextView errorView = findViewById(R.id.quickstart_error);
        errorView.setBackgroundColor(background);
        errorView.setTextColor(text);
        webView.setBackgroundColor(background);
        // The theme object is inlined as a JavaScript object literal.
        webView.evaluateJavascript("if(window.Quickstart){window.Quickstart.setTheme("
                + buildThemeJson() + ");}", null);
        setStatusBarColor(background);
        // In day mode the light-status-bar flag gives dark icons on the light background; passing
        // 0 in night mode clears every system UI flag.
        getWindow().getDecorView().setSystemUiVisibility(
                DataSyncManager.getInstance().isNightMode()
                        ? 0
                        : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private JSONObject buildThemeJson() {
        JSONObject theme = new JSONObject();
        try {
            theme.put("mode", DataSyncManager.getInstance().isNightMode() ? "night" : "day");
            theme.put("background", toCssRgba(getColor(R.color.BG)));
            theme.put("text", toCssRgba(getColor(R.color.TEXT)));
        } catch (JSONException ignore) {
        }
        return theme;
    }

    /**
     * Locale.US keeps a dot as the decimal separator for CSS; for example, 0x80FF0000 gives
     * rgba(255,0,0,0.502), since alpha 128/255 is rounded to three places.
     */
    private String toCssRgba(int color) {
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255D);
    }

    private String readAsset(String name) throws Exception {
        // Copies in 8 KB chunks until read() returns -1, then decodes the whole file as UTF-8; a
        // missing asset throws from open().
        try (InputStream inputStream = getAssets().open(ASSET_DIR + name);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void showError() {
        findViewById(R.id.quickstart_error).setVisibility(View.VISIBLE);
    }
}
