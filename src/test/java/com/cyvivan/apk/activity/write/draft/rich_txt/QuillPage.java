package com.cyvivan.apk.activity.write.draft.rich_txt;

import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for assets/vendor/quill/index.html, whose scripts do not run under Robolectric: a
 * WebView shadow that keeps every script the activity evaluates, and answers them as draft_rt.js
 * and exportHTML.js would for an editor holding {@link #content}, calling back through the
 * activity's bridge "bridgeApp" where the page does.
 */
@Implements(WebView.class)
public class QuillPage extends ShadowWebView {

    /** The editor's content as the page hands it out: {"ops": [...]} JSON. */
    public String content = "{\"ops\":[{\"insert\":\"\\n\"}]}";
    public boolean dirty;
    public int words;
    /** Bytes left off the end of the zipped content the page hands out. */
    public int cutZippedBytes;
    /** Body of the HTML the page exports. */
    public String exportBody = "<p></p>";
    /** Every script the activity evaluated, in order. */
    public final List<String> scripts = new ArrayList<>();
    private final List<Object[]> pending = new ArrayList<>();

    public static QuillPage of(WebView webView) {
        return Shadow.extract(webView);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (pending) {
            scripts.add(script);
            pending.add(new Object[]{script, callback});
        }
    }

    /** Answers the scripts evaluated so far (and those their answers lead to); call on the main thread. */
    @SuppressWarnings("unchecked")
    public void answer() {
        while (true) {
            Object[] next;
            synchronized (pending) {
                if (pending.isEmpty()) return;
                next = pending.remove(0);
            }
            String script = (String) next[0];
            ValueCallback<String> callback = (ValueCallback<String>) next[1];
            String result = run(script);
            if (callback != null) callback.onReceiveValue(result);
        }
    }

    /** Calls the bridge method as the page's script does. */
    public Object callBridge(String method, Object... args) {
        Object bridge = getJavascriptInterface("bridgeApp");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no bridge method " + method);
    }

    private String run(String script) {
        if (script.contains("window.setQuillContentFromBase64(base64)")) {
            callBridge("onQuillContentRenderReady", true, "");
            return "null";
        }
        if (script.startsWith("getQuillScrollPosition()")) return "0";
        if (script.contains("isQuillContentDirty")) return String.valueOf(dirty);
        if (script.contains("getQuillTotalSizeBytes")) return String.valueOf(content.getBytes(StandardCharsets.UTF_8).length);
        if (script.contains("getQuillWordCount")) return String.valueOf(words);
        if (script.startsWith("getQuillContentAsBase64()")) return JSONObject.quote(gzipBase64(content, cutZippedBytes));
        if (script.contains("markQuillContentSaved")) {
            dirty = false;
            return "true";
        }
        if (script.contains("ExportDraftRtHTML.exportCurrentNative")) {
            String purpose = script.contains("purpose:\"localDraft\"") ? "localDraft" : "manual";
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body><article class=\"ql-editor\">"
                    + exportBody + "</article></body></html>";
            try {
                JSONObject payload = new JSONObject();
                payload.put("fileName", "");
                payload.put("htmlBase64", Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                payload.put("purpose", purpose);
                callBridge("saveExportHTML", payload.toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return "null";
        }
        return "null";
    }

    private static String gzipBase64(String text, int cut) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] zipped = bytes.toByteArray();
        return Base64.encodeToString(zipped, 0, zipped.length - cut, Base64.NO_WRAP);
    }
}
