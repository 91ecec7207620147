/*
 * Base for tool tabs that render a bundled HTML page from assets in a WebView and keep it in step
 * with the app's colors and day/night mode. Subclasses supply the asset folder, the global
 * JavaScript object name and the theme variable name. buildInitScript turns these into a script
 * that is injected into the page head and run again after load, on resume and on unhide. A
 * background-colored overlay covers the web view until a theme script has finished and the next
 * frame is ready, and help requests made before loading ends are held in helpPending.
 */
package com.cyvivan.apk.activity.write.creative_tools;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CreativeWebFragment extends Fragment {
    private WebView webView;
    private FrameLayout container;
    private View loadingOverlay;
    /**
     * Set in onPageFinished and cleared in onDestroyView. Scripts are only evaluated while it is
     * true.
     */
    private boolean pageLoaded;
    /**
     * Records a help request that arrived before the page finished loading; onPageFinished replays
     * it.
     */
    private boolean helpPending;

    /**
     * Folder under vendor/creative_tools holding the tool's index.html. The value "emotion_wheel"
     * also selects the separate-globals theme script and enables help.
     */
    protected abstract String getAssetDir();

    /**
     * Name of the global object the init script checks for and calls setPlatform and setTheme on.
     */
    protected abstract String getJsObjectName();

    /**
     * Global variable that receives the JSON theme object; it is only used for tools other than
     * the emotion wheel.
     */
    protected abstract String getThemeVariable();

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle state) {
        // Children are stacked in add order: web view, then overlay, then any error view, with
        // later ones drawn on top.
        container = new FrameLayout(requireContext());
        int colorBg = requireContext().getColor(R.color.BG);
        container.setBackgroundColor(colorBg);

        webView = new WebView(requireContext());
        webView.setBackgroundColor(colorBg);
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Covers the web view until the themed page has been drawn.
        loadingOverlay = new View(requireContext());
        // Same color as the page background, so the web view's first unthemed frames stay hidden
        // behind a matching surface.
        loadingOverlay.setBackgroundColor(colorBg);
        container.addView(loadingOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the theme scripts. File access lets asset URLs under the base
        // URL load, while content access and cross-origin access from file URLs are switched off.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A fixed text zoom keeps system font scaling from resizing the page.
        settings.setTextZoom(100);
        // The page gets its colors from the injected script, so WebView's automatic darkening is
        // turned off.
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // webView is replaced with null on destroy, so a callback from an old or destroyed
                // view is ignored.
                if (webView != view) {
                    return;
                }
                pageLoaded = true;
                // With pageLoaded now true, refreshTheme runs the script. Its result callback is
                // what eventually removes the overlay.
                refreshTheme();
                if (helpPending) {
                    showHelp();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Failed subresources are ignored; only a failed main document puts up the error
                // text.
                if (request.isForMainFrame()) {
                    showLoadError();
                }
            }

            // Navigation away from the bundled page is blocked.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the web view stays on the page
                // loaded here.
                return true;
            }
        });
        try {
            // A missing or unreadable asset raises an exception and shows the error view instead.
            String html = readAssetText("vendor/creative_tools/" + getAssetDir() + "/index.html");
            // Adds a background style and the init script right after "<head>", so the globals
            // exist before the page's own scripts run; the if-guard skips the calls while the page
            // object is still undefined. If the page has no literal "<head>", nothing is injected.
            html = html.replace(
                    "<head>",
                    "<head><style>html,body{background:" + colorToRgba(colorBg) + ";}</style>"
                            + "<script>" + buildInitScript() + "</script>");
            webView.loadDataWithBaseURL(
                    "file:///android_asset/vendor/creative_tools/" + getAssetDir() + "/",
                    html,
                    "text/html",
                    "UTF-8",
                    null);
        } catch (Exception e) {
            showLoadError();
        }
        return container;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // Reapplies the colors on resume, when the day/night mode may have changed.
        refreshTheme();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the tab is shown again the overlay is restored, and it is removed only after
        // refreshTheme's script has run and a frame has been drawn.
        if (!hidden && loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
            refreshTheme();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Resetting the flags and detaching the client before destroy means late callbacks and
        // help calls become no-ops.
        pageLoaded = false;
        helpPending = false;
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        container = null;
        loadingOverlay = null;
        super.onDestroyView();
    }

    /**
     * Does nothing before the view exists or after it is destroyed. Native background colors are
     * always updated, while the script waits for load; the web view is captured so the result can
     * be matched to it.
     */
    public void refreshTheme() {
        if (webView == null) {
            return;
        }
        int colorBg = requireContext().getColor(R.color.BG);
        container.setBackgroundColor(colorBg);
        loadingOverlay.setBackgroundColor(colorBg);
        webView.setBackgroundColor(colorBg);
        if (pageLoaded) {
            WebView currentWebView = webView;
            currentWebView.evaluateJavascript(buildInitScript(), result -> onThemeScriptResult(currentWebView, result));
        }
    }

    /**
     * Only the emotion wheel has a help panel, so other tools ignore the request.
     */
    public void showHelp() {
        if (!"emotion_wheel".equals(getAssetDir())) {
            return;
        }
        if (!pageLoaded || webView == null) {
            // Opened once the page has finished loading.
            helpPending = true;
            return;
        }
        helpPending = false;
        webView.evaluateJavascript(
                "if(window.CreativeEmotionWheel){window.CreativeEmotionWheel.openHelp();}",
                null);
    }

    public void closeHelp() {
        // Clearing the pending flag first means a queued request cannot open help on a tab that
        // has already been left.
        helpPending = false;
        if (!pageLoaded || webView == null || !"emotion_wheel".equals(getAssetDir())) {
            return;
        }
        webView.evaluateJavascript(
                "if(window.CreativeEmotionWheel){window.CreativeEmotionWheel.closeHelp();}",
                null);
    }

    /**
     * After onDestroyView the container is null, so a late error is ignored. Otherwise the message
     * covers the whole frame, overlay included.
     */
    private void showLoadError() {
        if (container == null) {
            return;
        }
        TextView errorView = new TextView(requireContext());
        errorView.setText("工具页面加载失败，请返回后重试");
        errorView.setTextColor(requireContext().getColor(R.color.TEXT));
        errorView.setBackgroundColor(requireContext().getColor(R.color.BG));
        errorView.setGravity(android.view.Gravity.CENTER);
        container.addView(errorView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The wheel receives mode, background and text as three quoted globals. Other tools receive
     * one JSON object in their theme variable, for example mode "night", the two rgba strings and
     * alpha 0.87. JSONObject.quote escapes the values as JavaScript string literals.
     */
    private String buildInitScript() {
        String mode = DataSyncManager.getInstance().isNightMode() ? "night" : "day";
        String background = colorToRgba(requireContext().getColor(R.color.BG));
        String text = colorToRgba(requireContext().getColor(R.color.TEXT));
        String jsObject = "window." + getJsObjectName();
        if ("emotion_wheel".equals(getAssetDir())) {
            return "window.creativeToolsPlatform='android';"
                    + "window.creativeToolsTheme=" + JSONObject.quote(mode) + ";"
                    + "window.creativeToolsBG=" + JSONObject.quote(background) + ";"
                    + "window.creativeToolsTEXT=" + JSONObject.quote(text) + ";"
                    + "if(" + jsObject + "){"
                    + jsObject + ".setPlatform('android');"
                    + jsObject + ".setTheme(window.creativeToolsTheme,window.creativeToolsBG,window.creativeToolsTEXT);"
                    + "}";
        }
        JSONObject theme = new JSONObject();
        try {
            theme.put("mode", mode);
            theme.put("background", background);
            theme.put("text", text);
            theme.put("alpha", 0.87f);
        } catch (JSONException e) {
            // A JSONException is turned into an unchecked exception so callers need no checked
            // handling.
            throw new IllegalStateException("写作工具主题生成失败", e);
        }
        return "window.creativeToolsPlatform='android';"
                + "window." + getThemeVariable() + "=" + theme + ";"
                + "if(" + jsObject + "){"
                + jsObject + ".setPlatform('android');"
                + jsObject + ".setTheme(window." + getThemeVariable() + ");"
                + "}";
    }

    /**
     * Opaque white (0xFFFFFFFF) becomes "rgba(255,255,255,1.000)". Locale.US keeps the decimal
     * separator a dot whatever the device locale.
     */
    private String colorToRgba(int color) {
        return String.format(
                Locale.US,
                "rgba(%d,%d,%d,%.3f)",
                Color.red(color),
                Color.green(color),
                Color.blue(color),
                Color.alpha(color) / 255.0);
    }

    private void onThemeScriptResult(WebView currentWebView, String result) {
        // Continues only for the current web view while the overlay is still showing, so repeated
        // theme refreshes after it is hidden do nothing more.
        if (webView != currentWebView || loadingOverlay == null ||
                loadingOverlay.getVisibility() != View.VISIBLE) {
            return;
        }
        hideOverlayWhenDrawn(currentWebView);
    }

    private void hideOverlayWhenDrawn(WebView currentWebView) {
        // The callback fires once a frame reflecting the DOM changes made so far is ready to draw,
        // so the overlay disappears only after the themed content can be seen. The request id 0 is
        // not read back.
        currentWebView.postVisualStateCallback(
                0,
                new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        // Checked again because the view may have been destroyed or replaced while
                        // waiting for the frame.
                        if (webView == currentWebView && loadingOverlay != null) {
                            loadingOverlay.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Copies the asset in 4096-byte chunks and decodes the whole result as UTF-8;
     * try-with-resources closes both streams.
     */
    private String readAssetText(String path) throws Exception {
        try (InputStream input = requireContext().getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
