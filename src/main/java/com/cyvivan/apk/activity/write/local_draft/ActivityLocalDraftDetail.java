/*
 * Shows one locally saved draft, found by the path passed in the intent extra "draft_path". Setup
 * hides both body panes, shows the loading bar and looks the draft up on a background thread. The
 * result is posted back to the UI thread: an HTML draft is shown by loading its file into a
 * WebView inside quillContainer, and a plain draft is set as text in the scroll view. The copy
 * button either copies the held plain text or asks the WebView page for its text and HTML and puts
 * both on the clipboard, within a UTF-8 byte limit. The destroyed flag and the draftPath check
 * stop late load results and queued viewer setup from touching a finished screen.
 */
package com.cyvivan.apk.activity.write.local_draft;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import event.MessageEvent;

public class ActivityLocalDraftDetail extends Activity_base {

    private static final int MAX_HTML_BYTES = 700 * 1024;
    /**
     * Clipboard cap of 700 * 1024 = 716,800. It is compared with UTF-8 byte counts in Java, while
     * the page script compares the same number against the string length of the extracted HTML.
     */
    private static final int MAX_COPY_BYTES = 700 * 1024;

    @BindView(R.id.local_draft_detail_back) ImageView backBtn;
    @BindView(R.id.local_draft_detail_title) TextView titleTV;
    @BindView(R.id.local_draft_detail_time) TextView timeTV;
    @BindView(R.id.local_draft_detail_brief) TextView briefTV;
    @BindView(R.id.local_draft_text_scroll) ScrollView textScroll;
    @BindView(R.id.local_draft_detail_body) TextView bodyTV;
    @BindView(R.id.local_draft_quill_container) FrameLayout quillContainer;
    @BindView(R.id.local_draft_detail_copy_all_content) Button copyAllContentBtn;

    /**
     * Null until onDraftLoaded accepts a result, and copy requests are ignored until then.
     */
    private LocalDraftStore.DraftItem draft;
    private WebView webView;
    /**
     * Set once from the intent and compared with each load result's path, so only the result for
     * this path is applied.
     */
    private String draftPath = "";
    /**
     * Plain-text body of the draft. It stays empty for HTML drafts because the loader skips
     * reading their content.
     */
    private String content = "";
    /**
     * Set by PreviewBridge when the page reports that rendering finished. onPreviewTimeout checks
     * it so it does not cancel the loading bar a second time.
     */
    private boolean previewReady = false;
    /**
     * Set in onDestroy and checked before views or WebViews are touched by work that was queued
     * earlier.
     */
    private volatile boolean destroyed = false;

    /**
     * This screen reacts to no message events.
     */
    @Override
    public void getMsgDone(MessageEvent messageEvent) {
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_local_draft_detail);
        backBtn.setImageResource(R.drawable.abc_ic_ab_back_material);
        backBtn.setColorFilter(ContextCompat.getColor(this, R.color.TEXT));
        backBtn.setOnClickListener(this::onBackClicked);
        copyAllContentBtn.setOnClickListener(this::onCopyAllButton);
        // Both body panes stay hidden until onDraftLoaded knows the draft type and picks one.
        briefTV.setVisibility(View.GONE);
        quillContainer.setVisibility(View.GONE);
        textScroll.setVisibility(View.GONE);
        titleTV.setText("本地草稿");
        timeTV.setText("");
        bodyTV.setText("");

        // If the extra is absent this is null. TextUtils.equals in onDraftLoaded still matches
        // null against a null result path.
        draftPath = getIntent().getStringExtra("draft_path");
        // Cancelled by onDraftLoaded for plain or missing drafts, and by the WebView's
        // onPageFinished for HTML drafts.
        loadingBarShow();
        startLoadDraft(draftPath);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onCopyAllButton(View view) {
        onCopyAllClicked();
    }

    /**
     * HTML drafts are read back from the rendered page, and plain drafts copy the text already
     * held in content.
     */
    private void onCopyAllClicked() {
        if (draft == null) return;
        if (draft.html) {
            requestHtmlFromEditor();
        } else {
            copyPlainText(content);
        }
    }

    /**
     * A plain thread not tied to the lifecycle. Its result may arrive after the screen is gone,
     * which onDraftLoaded filters out.
     */
    private void startLoadDraft(String path) {
        new Thread(() -> loadDraftInBackground(path)).start();
    }

    private void loadDraftInBackground(String path) {
        DraftLoadResult result = new DraftLoadResult();
        result.path = path;
        // The file lookup runs off the UI thread. The application context is used so the worker
        // holds no view references.
        result.draft = LocalDraftStore.findDraftByPath(getApplicationContext(), path);
        if (result.draft != null) {
            // HTML drafts need no text here because the WebView loads the draft file itself.
            result.content = result.draft.html ? "" : LocalDraftStore.readDraftContent(result.draft);
        }
        // All view updates happen back on the UI thread.
        runOnUiThread(() -> onDraftLoaded(result));
    }

    private void onDraftLoaded(DraftLoadResult result) {
        // Ignore results that arrive after destruction or belong to another draft
        if (destroyed || result == null || !TextUtils.equals(draftPath, result.path)) return;
        // A path with no stored draft ends the screen, after cancelling the loading bar and
        // showing an error toast.
        if (result.draft == null) {
            loadingBarCancel();
            DataSyncManager.getInstance().showToast("草稿不存在", DataSyncManager.TOAST_ERROR);
            finish();
            return;
        }

        draft = result.draft;
        // Guarantees a non-null string for both bodyTV and copyPlainText.
        content = result.content == null ? "" : result.content;
        titleTV.setText(TextUtils.isEmpty(draft.title) ? "未命名草稿" : draft.title);
        // Joins the formatted file size and the save time with " · ", using a year-month-day plus
        // 24-hour time pattern.
        timeTV.setText(TOOLS.fileSize(draft.size) + " · " + TOOLS.timeStampToDate(draft.saveTime, "yyyy年M月d日 HH:mm"));

        if (draft.html) {
            textScroll.setVisibility(View.GONE);
            quillContainer.setVisibility(View.VISIBLE);
            // The post runs the viewer setup on a later UI pass, after the container has been made
            // visible. By then the activity may be destroyed, which showFileViewer checks.
            quillContainer.post(() -> showDraftFile(result.draft));
        } else {
            quillContainer.setVisibility(View.GONE);
            textScroll.setVisibility(View.VISIBLE);
            bodyTV.setText(content);
            // The plain path finishes loading here. The HTML path finishes in the WebView's
            // onPageFinished.
            loadingBarCancel();
        }
    }

    /**
     * Carries the worker's findings to the UI thread in one object, so path, draft and content are
     * read together. Content defaults to an empty string.
     */
    private static class DraftLoadResult {
        String path;
        LocalDraftStore.DraftItem draft;
        String content = "";
        JSONObject mediaMap;
    }

    private void showDraftFile(LocalDraftStore.DraftItem item) {
        showFileViewer(item.file);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showFileViewer(File file) {
        // Covers destruction between the post and this run, and a draft file that was removed or
        // is a directory. The loading bar is cancelled either way.
        if (destroyed || file == null || !file.isFile()) {
            loadingBarCancel();
            return;
        }
        // Only one WebView exists at a time. Releasing the old one also cancels the loading bar,
        // which is why it is shown again on the next line.
        releaseWebView();
        loadingBarShow();
        webView = new WebView(this);
        webView.setBackgroundColor(getResources().getColor(R.color.BG));
        // The loading bar ends when the file page finishes loading. No bridge or script injection
        // is used for this viewer.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingBarCancel();
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        quillContainer.removeAllViews();
        quillContainer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(Uri.fromFile(file).toString());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadQuillEditor(String html, JSONObject mediaMap) {
        if (destroyed) return;
        releaseWebView();
        // Reset so that a timeout for this render only sees this render's ready signal.
        previewReady = false;
        loadingBarShow();

        webView = new WebView(this);
        webView.setBackgroundColor(getResources().getColor(R.color.BG));
        // Registered before the page loads, so the render script can reach it as
        // window.localDraftBridge.
        webView.addJavascriptInterface(new PreviewBridge(), "localDraftBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Injection waits for onPageFinished, so the asset scripts listed in buildPageHtml
                // are loaded before their functions are probed.
                injectDraftContent(view, html, mediaMap);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        quillContainer.removeAllViews();
        quillContainer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // With this base URL, the relative stylesheet and script names in buildPageHtml resolve to
        // files under assets/vendor/quill.
        webView.loadDataWithBaseURL(
                "file:///android_asset/vendor/quill/",
                buildPageHtml(),
                "text/html",
                "UTF-8",
                null
        );
        // Hide the loading bar if the page never reports that rendering finished
        webView.postDelayed(this::onPreviewTimeout, 8500L);
    }

    /**
     * Does nothing if the bridge already reported, because markRenderReady has already cancelled
     * the bar.
     */
    private void onPreviewTimeout() {
        if (previewReady) return;
        loadingBarCancel();
    }

    private class PreviewBridge {
        @JavascriptInterface
        public void onQuillPreviewRenderReady(boolean ok, String message) {
            runOnUiThread(() -> markRenderReady());
        }

        private void markRenderReady() {
            previewReady = true;
            loadingBarCancel();
        }
    }

    /**
     * The page is a read-only Quill host. Inline CSS hides the toolbar and stats and lets the
     * editor fill the viewport, and the scripts load in order: Quill, then resize, pako and
     * draft_rt.
     */
    private String buildPageHtml() {
        return "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">"
                + "<title>墨笔-本地草稿预览</title>"
                + "<link href=\"quill.snow.2.0.3.css\" rel=\"stylesheet\">"
                + "<link href=\"resize.css\" rel=\"stylesheet\">"
                + "<link href=\"draft_rt.css\" rel=\"stylesheet\">"
                + "<style>.toolbar-container,.ql-toolbar,#stats-display{display:none!important;}"
                + "body{padding-top:0!important;margin-top:0!important;}"
                + ".container{height:100vh!important;}#editor{min-height:100%!important;}</style></head>"
                + "<body><div class=\"container\"><div id=\"editor\"></div></div>"
                + "<input type=\"file\" id=\"hidden-image-input\" accept=\"image/*\" multiple style=\"display:none;\">"
                + "<script src=\"quill2.0.3.js\"></script>"
                + "<script src=\"resize.js\"></script>"
                + "<script src=\"pako.min.js\"></script>"
                + "<script src=\"draft_rt.js\"></script></body></html>";
    }

    /**
     * Encodes the HTML as UTF-8 Base64 so it can sit in a JS string literal without escaping. It
     * queues three scripts in order: host config, then the media URL map, then the render script.
     * Any failure just cancels the loading bar.
     */
    private void injectDraftContent(WebView view, String html, JSONObject mediaMap) {
        try {
            String base64 = Base64.encodeToString(
                    (html == null ? "" : html).getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP);
            // Merges into any existing QuillHostConfig with uploads turned off and empty owner,
            // URL and token fields. The placeholder image URL is JSON-quoted so it is a valid JS
            // string.
            String config = "window.isIOS=false;window.isAndroid=true;window.QuillHostConfig=Object.assign({},window.QuillHostConfig||{},{mode:'android',enableMediaUpload:false,allowMediaUpload:false,ownerType:'book_draft_rts',ownerUUID:'',uploadUrl:'',resolveUrl:'',apiToken:'',placeholderImageUrl:" + JSONObject.quote(DataSyncManager.serverUrl("http://www.mobi-app.example/images/icon_image.png")) + "});";
            // Only called if the page defines the setter. A null map becomes an empty object
            // literal.
            String media = "if(typeof window.setQuillMediaURLMap==='function'){window.setQuillMediaURLMap("
                    + (mediaMap == null ? "{}" : mediaMap.toString())
                    + ");}";
            String render = buildRenderScript(base64);
            view.evaluateJavascript(config, null);
            view.evaluateJavascript(media, null);
            view.evaluateJavascript(render, null);
        } catch (Exception ignored) {
            loadingBarCancel();
        }
    }

    /**
     * Polls every 80 ms until the editor element and the Base64 setter exist, and gives up after
     * 8000 ms with done(false). It then sets the content and runs afterRender 120 ms later, which
     * hides the page chrome and waits for unfinished images. For example, with 3 pending images,
     * each load or error drops left from 3 to 0, then two animation frames pass before done. A
     * 3000 ms timer fires done anyway, and the posted flag makes sure the bridge is called once.
     */
    private String buildRenderScript(String base64) {
        return "(function(){"
                + "var base64=" + JSONObject.quote(base64 == null ? "" : base64) + ";"
                + "var start=Date.now();"
                + "var posted=false;"
                + "var done=function(ok,msg){"
                + "if(posted){return;}posted=true;"
                + "try{window.localDraftBridge.onQuillPreviewRenderReady(ok!==false,msg||'');}catch(e){}"
                + "};"
                + "var afterRender=function(){"
                + "try{"
                + "if(typeof window.disableQuillEditor==='function'){window.disableQuillEditor();}"
                + "var toolbars=document.querySelectorAll('.toolbar-container,.ql-toolbar');"
                + "for(var i=0;i<toolbars.length;i++){toolbars[i].style.display='none';}"
                + "var stats=document.getElementById('stats-display');if(stats){stats.style.display='none';}"
                + "document.body.style.paddingTop='0';document.body.style.marginTop='0';"
                + "var editor=document.getElementById('editor');if(editor){editor.style.minHeight='100%';}"
                + "var qlEditor=document.querySelector('.ql-editor');"
                + "if(!qlEditor){setTimeout(afterRender,80);return;}"
                + "var imageList=Array.prototype.slice.call(qlEditor.querySelectorAll('img'));"
                + "var pending=imageList.filter(function(img){return !img.complete;});"
                + "if(pending.length===0){requestAnimationFrame(function(){requestAnimationFrame(function(){done(true);});});return;}"
                + "var left=pending.length;"
                + "var finish=function(){left--;if(left<=0){requestAnimationFrame(function(){requestAnimationFrame(function(){done(true);});});}};"
                + "pending.forEach(function(img){img.addEventListener('load',finish,{once:true});img.addEventListener('error',finish,{once:true});});"
                + "setTimeout(function(){done(true,'image-timeout');},3000);"
                + "}catch(error){done(false,error.message||String(error));}"
                + "};"
                + "var waitReady=function(){"
                + "var editorReady=!!document.querySelector('.ql-editor');"
                + "var setterReady=typeof window.setQuillContentFromBase64==='function';"
                + "if(editorReady&&setterReady){"
                + "try{window.setQuillContentFromBase64(base64);setTimeout(afterRender,120);}"
                + "catch(error){done(false,error.message||String(error));}"
                + "return;}"
                + "if(Date.now()-start>8000){done(false,'quill-not-ready');return;}"
                + "setTimeout(waitReady,80);"
                + "};"
                + "waitReady();"
                + "})()";
    }

    /**
     * With no WebView, an empty string is copied.
     */
    private void requestHtmlFromEditor() {
        if (webView == null) {
            copyPlainText("");
            return;
        }
        // Uses the Quill editor if there is one, otherwise an article, main or the body, so
        // file-based HTML drafts also yield content. HTML longer than MAX_COPY_BYTES characters is
        // dropped and flagged rather than returned.
        String script = "(function(){"
                + "var editor=document.querySelector('.ql-editor,article,main')||document.body;"
                + "var maxHtmlLength=" + MAX_COPY_BYTES + ";"
                + "if(!editor){return JSON.stringify({text:'',html:'',htmlOmitted:false});}"
                + "var clone=editor.cloneNode(true);"
                + "var html=clone.innerHTML||'';"
                + "var omitted=false;"
                + "if(html.length>maxHtmlLength){html='';omitted=true;}"
                + "return JSON.stringify({text:editor.innerText||'',html:html,htmlOmitted:omitted});"
                + "})()";
        // The callback runs on the UI thread with the script's result encoded as a JSON value.
        webView.evaluateJavascript(script, this::onPreviewTextExtracted);
    }

    private void onPreviewTextExtracted(String rawValue) {
        // The script returns a string, so the raw result is a quoted JSON string that must be
        // unwrapped before it parses as an object.
        String json = unwrapJsResult(rawValue);
        try {
            JSONObject object = new JSONObject(json);
            copyHtmlToClipboard(object.optString("text", ""), object.optString("html", ""),
                    object.optBoolean("htmlOmitted", false));
        } catch (Exception ignored) {
            copyPlainText("");
        }
    }

    private void copyHtmlToClipboard(String text, String html, boolean htmlOmitted) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        String safeText = text == null ? "" : text;
        String safeHtml = html == null ? "" : html;
        // Both checks are needed. The script counts characters, while this counts UTF-8 bytes: for
        // example, 300,000 Chinese characters pass the script's check at 300,000 but come to
        // 900,000 bytes here, which is over 716,800.
        if (htmlOmitted || safeHtml.getBytes(StandardCharsets.UTF_8).length > MAX_COPY_BYTES) {
            DataSyncManager.getInstance().showToast("复制内容过多，超过系统限制", DataSyncManager.TOAST_ERROR);
            return;
        }
        // Any exception from setPrimaryClip is reported with the same too-large toast rather than
        // crashing.
        try {
            clipboard.setPrimaryClip(ClipData.newHtmlText("local_draft", safeText, safeHtml));
            DataSyncManager.getInstance().showToast("已复制到粘贴板", DataSyncManager.MSG_TYPE_SUCCESS);
        } catch (Exception e) {
            DataSyncManager.getInstance().showToast("复制内容过多，超过系统限制", DataSyncManager.TOAST_ERROR);
        }
    }

    private void copyPlainText(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        String safeText = text == null ? "" : text;
        // The byte count is taken on the UTF-8 encoding, so multi-byte text reaches the cap with
        // fewer characters.
        if (safeText.getBytes(StandardCharsets.UTF_8).length > MAX_COPY_BYTES) {
            DataSyncManager.getInstance().showToast("复制内容过多，超过系统限制", DataSyncManager.TOAST_ERROR);
            return;
        }
        try {
            clipboard.setPrimaryClip(ClipData.newPlainText("local_draft", safeText));
            DataSyncManager.getInstance().showToast("已复制到粘贴板", DataSyncManager.MSG_TYPE_SUCCESS);
        } catch (Exception e) {
            DataSyncManager.getInstance().showToast("复制内容过多，超过系统限制", DataSyncManager.TOAST_ERROR);
        }
    }

    // evaluateJavascript hands back a JSON-encoded value; decode it to the plain string
    private String unwrapJsResult(String rawValue) {
        // An empty result or the JS null literal both become an empty string.
        if (TextUtils.isEmpty(rawValue) || "null".equals(rawValue)) return "";
        try {
            // Wrapping the value in brackets lets JSONArray parse any JSON scalar. For example,
            // the raw value "a\"b" (with its quotes) becomes a"b.
            JSONArray array = new JSONArray("[" + rawValue + "]");
            Object value = array.get(0);
            return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
        } catch (Exception e) {
            // If parsing fails, the fallback unescapes \n and \" and strips one leading and one
            // trailing quote.
            return rawValue.replace("\\n", "\n").replace("\\\"", "\"").replaceAll("^\"|\"$", "");
        }
    }

    /**
     * Removes the bridge, stops loading, blanks the page and destroys the WebView, then clears the
     * field so later calls skip it. The container is cleared even when there was no WebView.
     */
    private void releaseWebView() {
        if (webView != null) {
            webView.removeJavascriptInterface("localDraftBridge");
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
            loadingBarCancel();
        }
        if (quillContainer != null) {
            quillContainer.removeAllViews();
        }
    }

    // Builds a media map with data URLs from media_map.json and the files in the "media" folder
    private JSONObject buildMediaUrlMap(File draftDir) {
        try {
            File mapFile = new File(draftDir, "media_map.json");
            if (!mapFile.exists()) {
                return new JSONObject();
            }
            JSONObject storedMap = new JSONObject(TOOLS.readTxtFile(mapFile));
            JSONObject result = new JSONObject();
            File mediaDir = new File(draftDir, "media");
            Iterator<String> keys = storedMap.keys();
            while (keys.hasNext()) {
                String mediaUuid = keys.next();
                JSONObject entry = storedMap.optJSONObject(mediaUuid);
                if (entry == null) {
                    continue;
                }
                byte[] bytes = readFileBytes(new File(mediaDir, entry.optString("file_name", "")));
                if (bytes.length == 0) {
                    continue;
                }
                String mimeType = entry.optString("mime_type", "image/jpeg");
                String dataUrl = "data:" + mimeType + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
                JSONObject media = new JSONObject();
                media.put("media_uuid", mediaUuid);
                media.put("storage_url", dataUrl);
                media.put("thumb_url", dataUrl);
                media.put("mime_type", mimeType);
                media.put("size_bytes", entry.optLong("size_bytes", bytes.length));
                result.put(mediaUuid, media);
            }
            return result;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Returns an empty array for a null or missing file, a read that returns no bytes, or any
     * exception, so callers only need to check the length.
     */
    private byte[] readFileBytes(File file) {
        if (file != null && file.exists()) {
            try {
                byte[] bytes;
                // The stream is closed by try-with-resources whether or not the read succeeds.
                try (FileInputStream stream = new FileInputStream(file)) {
                    bytes = new byte[(int) file.length()];
                    if (stream.read(bytes) <= 0) {
                        bytes = new byte[0];
                    }
                }
                return bytes;
            } catch (Exception e) {
                return new byte[0];
            }
        }
        return new byte[0];
    }

    @Override
    public void onDestroy() {
        // Set first, so callbacks already queued see that the screen is closing. The WebView is
        // then released before super.onDestroy tears the activity down.
        destroyed = true;
        releaseWebView();
        super.onDestroy();
    }
}
