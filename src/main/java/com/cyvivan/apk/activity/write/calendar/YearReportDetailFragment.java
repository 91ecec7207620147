/*
 * Fragment showing an HTML string in a WebView inside a width-capped scroll view, and able to
 * render the whole page into a bitmap. setData may arrive before the view exists; the string is
 * then kept and pendingData is set, and onCreateView renders it once the WebView is configured.
 * Rendering always posts the load to the main thread. onDestroyView destroys and nulls the
 * WebView, after which setData only marks the data as pending again.
 */
package com.cyvivan.apk.activity.write.calendar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.TOOLS;

public class YearReportDetailFragment extends Fragment {
    private WebView webView;
    /**
     * Empty content is never loaded.
     */
    private String data = "";
    /**
     * Set in onCreateView once the WebView is configured, and never cleared afterwards.
     */
    private boolean pageReady = false;
    private boolean pendingData = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ScrollView scrollView;

    private void configureWebView(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
    }

    /**
     * Runs posted after layout, so getWidth returns the laid-out width. A scroll view wider than
     * 600dp is narrowed to 600dp and centred; a narrower one is left alone. The cast assumes the
     * parent is a RelativeLayout.
     */
    private void fitScrollViewWidth(){
        int desiredWidthPx = TOOLS.dip2px(getContext(),600);
        if(scrollView.getWidth() > desiredWidthPx){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
            lp.width = desiredWidthPx;
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);  // 横向居中
            scrollView.setLayoutParams(lp);
        }
    }

    /**
     * Loads the string as UTF-8 HTML with no base URL. The WebView is checked again because the
     * posted call may run after it was released.
     */
    private void loadData(){
        if (webView == null) return;
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    private void renderData(){
        if(webView == null || data == null || data.isEmpty()) return;
        // Posting keeps WebView calls on the main thread even when setData is called from another
        // thread.
        mainHandler.post(this::loadData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Process-wide static switch that lets draw() render the whole document rather than the
        // visible part, which captureBitmap relies on. Must be set before any WebView is created.
        WebView.enableSlowWholeDocumentDraw();
        View view = inflater.inflate(R.layout.fragment_calendar_year_report_detail, container, false);
        webView = view.findViewById(R.id.calendar_year_detail_webview);
        scrollView = view.findViewById(R.id.calendar_year_detail_webview_sv);

        // 在 configureWebView 之前添加
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A transparent background lets whatever lies behind the page show through.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        scrollView.post(this::fitScrollViewWidth);

        configureWebView();
        // From here on setData loads immediately instead of marking the data as pending.
        pageReady = true;

        if(pendingData && !data.isEmpty()){
            renderData();
            pendingData = false;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseWebView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the fragment's pause and resume to the WebView; both are skipped once it has
        // been released.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    public Bitmap captureBitmap(){
        if (webView == null) {
            return null;
        }

        // Takes the larger of the measured height and the page's content height so the bitmap can
        // cover the whole page. The WebView must be laid out, since a zero width makes
        // createBitmap throw.
        int webViewHeight = Math.max(webView.getMeasuredHeight(), webView.getContentHeight());

        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 先填充背景色，防止透明
        canvas.drawColor(Color.parseColor("#667eea"));
        // Draws the whole document, not just the visible part, because onCreateView enabled
        // whole-document drawing.
        webView.draw(canvas);

        return bitmap;
    }

    /**
     * Detaches the clients and destroys the WebView, then nulls the field so the lifecycle, load
     * and capture methods skip it. A second call does nothing.
     */
    public void releaseWebView(){
        if (webView != null) {
            // 停止加载
            webView.stopLoading();

            // 清除 WebViewClient 与 WebChromeClient
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);

            // 释放 WebView
            webView.destroy();
            webView = null;
        }
    }

    /**
     * The value is always stored, so a later onCreateView can still load it.
     */
    public void setData(String value){
        this.data = value;
        if (pageReady && webView != null) {
            renderData();
        } else {
            pendingData = true;
        }
    }
}
