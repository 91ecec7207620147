/*
 * Tests the rich-text document editor end to end by reaching it the way a user does, through a
 * document's card in the note list, while the QuillPage shadow plays the part of the page. setUp
 * logs in a fresh user and stores one book holding one document, and openEditor must run before
 * any test touches editor or page. Each test sets the page's fields (content, dirty flag, word
 * count, export body, cut bytes), makes the bridge call the page would make, and then polls with
 * waitFor. Each poll calls page.answer(), and the test reads the activity's evaluated scripts from
 * page.scripts through awaitScript and argument.
 */
package com.cyvivan.apk.activity.write.draft.rich_txt;

import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.card;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.clickMenuItem;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.dialog;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.document;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.findText;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.openNoteList;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.settle;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.storedDocument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.draft.ActivityNoteList;
import com.cyvivan.apk.activity.write.local_draft.LocalDraftStore;
import com.cyvivan.apk.activity.write.map.Activity_map;
import com.cyvivan.apk.activity.write.pick_up_item_data.PickUpItemDialog;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.utils.SPUtils;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The rich-text document editor, opened by tapping a document's card in the note list. Its page
 * (assets/vendor/quill) does not run under Robolectric: QuillPage answers the activity's scripts
 * and makes the bridge calls the page makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QuillPage.class)
public class Activity_draft_RtTest {

    /**
     * The text is written into the Delta JSON, the export body and the expected card preview; the
     * Delta adds a trailing newline that the preview is expected to lack.
     */
    private static final String TEXT = "林冲夜奔，风雪山神庙。";

    private DataSyncManager dsm;
    private String bookUuid;
    /**
     * The one document every test works on, titled 人物小传; exported() finds the exported file by
     * this same title.
     */
    private book_draft_rts doc;
    /**
     * editor and page stay null until openEditor runs.
     */
    private Activity_draft_Rt editor;
    private QuillPage page;

    @Before
    public void setUp() {
        AppTestSupport.loginNewUser();
        // the share SDK gets the app context at launch, as Activity_launch hands it
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        // Each test gets a new book inserted with insertAndSync(…, false), so the note list and
        // the reference picker hold only what the test itself adds.
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("山河志");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
        doc = document(bookUuid, "人物小传", 0);
    }

    // ------------------------------------------------------------------ the job

    @Test
    public void writtenTextIsSavedWithWordCountPreviewAndLocalCopy() {
        openEditor();
        // The escaped \\n becomes a \n inside the JSON string, so the stored Delta ends in a
        // newline as Quill content does.
        page.content = "{\"ops\":[{\"insert\":\"" + TEXT + "\\n\"}]}";
        page.dirty = true;
        // This count must come back unchanged as the stored word count, which is 10 here.
        page.words = 10;

        // the page's own save (Ctrl+S in the editor)
        page.callBridge("save", "");
        // Polling has to call page.answer() each time so the scripts the save sends to the page
        // get replies; the save has finished once exactly one local copy exists under
        // "bookDraftRt" for this document.
        AppTestSupport.waitFor(() -> {
            page.answer();
            return LocalDraftStore.countDrafts(editor, "bookDraftRt", doc.getUuid()) == 1;
        });

        book_draft_rts stored = storedDocument(doc.getUuid());
        assertEquals(page.content, stored.getJson_data());
        assertEquals(10, stored.getWords());
        // back in the list, the card shows the start of the text
        ActivityNoteList list = openNoteList(bookUuid);
        // The preview must show TEXT exactly, with the Delta's trailing newline gone.
        assertEquals(TEXT, ((TextView) card(list, "人物小传").findViewById(R.id.w_draft_list_preview_text)).getText().toString());
    }

    @Test
    public void pickedImageIsUploadedAndResolvedByUrl() throws Exception {
        openEditor();

        // the page's image button opens the system picker
        Uri[][] picked = new Uri[1][];
        // A one-element array lets the lambda record the picked URIs while staying effectively
        // final.
        ValueCallback<Uri[]> fileCallback = uris -> picked[0] = uris;
        // The test invokes the chrome client directly, as the page's image button would, and
        // expects the activity to start a picker for a result.
        page.getWebChromeClient().onShowFileChooser(editor.findViewById(R.id.draft_rt_web_view), fileCallback, imageChooser());
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Delivering RESULT_OK with the image URI must reach the page's callback as its first
        // element.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);

        // the page hands the picked image's bytes to the app for upload
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        page.callBridge("uploadMediaImage", new JSONObject()
                .put("requestId", "u1").put("fileName", "cover.png").put("mimeType", "image/png")
                .put("dataUrl", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)).toString());
        // The activity answers with resolveQuillNativeMediaUploadResult("u1", result, …); argument
        // 1 is the result object, which carries media_uuid and storage_url. The prefix includes
        // the opening quote so that a different request id cannot match.
        JSONObject uploaded = new JSONObject(argument(awaitScript("window.resolveQuillNativeMediaUploadResult(\"u1\""), 1));
        String mediaUuid = uploaded.getString("media_uuid");
        // The returned storage URL has to answer with HTTP 200, which proves the upload really
        // landed.
        assertEquals(200, AppTestSupport.openUrl(uploaded.getString("storage_url")));

        // a page showing a saved "media://" image asks for its URL
        page.callBridge("resolveMediaMap", new JSONObject().put("requestId", "m1")
                .put("media_uuids", new org.json.JSONArray().put(mediaUuid)).toString());
        // The map reply is keyed by media uuid, and each entry must carry the same storage_url
        // that the upload returned.
        JSONObject mediaMap = new JSONObject(argument(awaitScript("window.resolveQuillNativeMediaMapResult(\"m1\""), 1));
        assertEquals(uploaded.getString("storage_url"), mediaMap.getJSONObject(mediaUuid).getString("storage_url"));
    }

    @Test
    public void exportWritesTheDocumentAsHtml() throws Exception {
        openEditor();
        // The page hands back this HTML body when the activity asks it to export.
        page.exportBody = "<p>" + TEXT + "</p>";

        editor.findViewById(R.id.draft_rt_more_btn).performClick();
        clickMenuItem("导出文档");
        // Waits until a file named after the document shows up under Documents/NovelDesk.
        AppTestSupport.waitFor(() -> {
            page.answer();
            return exported() != null;
        });

        String html = new String(Files.readAllBytes(exported().toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<p>" + TEXT + "</p>"));
        // The success toast is awaited on its own, since it can come after the file is already
        // present.
        AppTestSupport.waitFor(() -> "导出成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void referencesArePickedFromTheBookAndOpenTheirItem() throws Exception {
        book_maps map = book_maps.initWithBook_uuid(bookUuid);
        map.setTitle("北境图");
        map.setBrief("");
        dsm.insertAndSync(map, false);
        openEditor();

        // the page's reference button opens the picker; the map is picked and inserted
        page.callBridge("openModelRefPicker", new JSONObject().put("types", new org.json.JSONArray().put("bookMap")).toString());
        settle();
        PickUpItemDialog picker = dialog(editor, PickUpItemDialog.class);
        assertNotNull(picker);
        ListView rows = findList(picker.getView());
        // Row 0 is the map, because it is the only bookMap in this book.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        findText(picker.getView(), "插入").performClick();
        settle();
        String inserted = awaitScript("window.insertQuillModelRefFromNative(");
        // Argument 0 is a JSON string literal whose text is itself JSON. Wrapping it as {"v":…}
        // lets JSONObject unescape it, and the result is then parsed a second time. For example,
        // "{\"chunkType\":\"bookMap\"}" becomes {"chunkType":"bookMap"}.
        JSONObject record = new JSONObject(new JSONObject("{\"v\":" + argument(inserted, 0) + "}").getString("v"));
        assertEquals("bookMap", record.getString("chunkType"));
        assertEquals(map.getUuid(), record.getJSONObject("chunkDate").getString("uuid"));

        // tapping the reference in the text opens the map
        page.callBridge("openModelRef", new JSONObject().put("uuid", map.getUuid()).toString());
        settle();
        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(Activity_map.class.getName(), opened.getComponent().getClassName());
        // The map activity receives the uuid through the "map_uuid" extra.
        assertEquals(map.getUuid(), opened.getStringExtra("map_uuid"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void aDeletedReferenceOrAFailedUploadIsReported() throws Exception {
        openEditor();

        // A uuid that matches no stored item must produce a toast and not open an activity.
        page.callBridge("openModelRef", new JSONObject().put("uuid", "no-such-item").toString());
        settle();
        assertEquals("该数据已删除或未同步", ShadowToast.getTextOfLatestToast());

        // with the login no longer valid the server refuses the upload
        SPUtils.put(editor, "localToken", "expired");
        page.callBridge("uploadMediaImage", new JSONObject()
                .put("requestId", "u2").put("fileName", "a.png").put("mimeType", "image/png")
                .put("dataUrl", "data:image/png;base64," + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP)).toString());
        String result = awaitScript("window.resolveQuillNativeMediaUploadResult(\"u2\"");
        // The error arrives as a JSON string literal and uses the same {"v":…} wrapping as the
        // reference record.
        String error = new JSONObject("{\"v\":" + argument(result, 2) + "}").getString("v");
        assertFalse(error.isEmpty());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSaveCutOffAfterItsHeaderIsReportedAndKeepsTheStoredText() {
        openEditor();
        // The document's stored text is taken before the save so the test can check that a broken
        // save leaves it untouched.
        String kept = storedDocument(doc.getUuid()).getJson_data();
        page.content = "{\"ops\":[{\"insert\":\"" + TEXT + "\\n\"}]}";
        page.dirty = true;
        page.words = 10;
        // the zipped text arrives without its last eight bytes
        page.cutZippedBytes = 8;

        page.callBridge("save", "");
        AppTestSupport.waitFor(() -> {
            page.answer();
            return "保存失败".equals(ShadowToast.getTextOfLatestToast());
        });
        // After the failure toast the stored text must still equal the copy taken before the save.
        assertEquals(kept, storedDocument(doc.getUuid()).getJson_data());
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the document's card in the note list and opens the editor the list starts, page loaded. */
    private void openEditor() {
        ActivityNoteList list = openNoteList(bookUuid);
        card(list, doc.getTitle()).findViewById(R.id.w_draft_list_container).performClick();
        // The list must start Activity_draft_Rt, and the editor is built from that same intent so
        // it gets the list's extras.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_draft_Rt.class.getName(), started.getComponent().getClassName());
        editor = Robolectric.buildActivity(Activity_draft_Rt.class, started).setup().get();
        WebView webView = editor.findViewById(R.id.draft_rt_web_view);
        page = QuillPage.of(webView);
        // The page must be the bundled Quill asset, loaded from android_asset.
        assertEquals("file:///android_asset/vendor/quill/index.html", page.getLastLoadedUrl());
        // The page does not run here, so the test fires onPageFinished itself; the activity's
        // scripts after load are then answered before settling.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        page.answer();
        settle();
    }

    private String awaitScript(String start) {
        String[] found = new String[1];
        // Every script seen so far is scanned on each poll, so found ends up holding the last
        // script containing start.
        AppTestSupport.waitFor(() -> {
            page.answer();
            for (String s : page.scripts) {
                if (s.contains(start)) found[0] = s;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The index-th argument of a script "f(a, b, c);" the activity evaluated, as written (JSON
     * literals or objects).
     */
    private static String argument(String script, int index) {
        // The text between the first '(' and the last ')' is split on top-level commas. The loop
        // tracks brace and bracket depth plus a string flag, and inside a string a backslash skips
        // the next character so an escaped quote cannot end it. For f("a,b", {"x":[1,2]}, 3) with
        // index 1, the comma inside "a,b" and the one inside [1,2] are skipped, and the result is
        // {"x":[1,2]}.
        String inner = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        int depth = 0;
        boolean inString = false;
        int start = 0;
        int arg = 0;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                if (arg == index) return inner.substring(start, i).trim();
                arg++;
                start = i + 1;
            }
        }
        // This is reached for the last argument, and also for any index past the last comma, which
        // then gets the last argument as well.
        return inner.substring(start).trim();
    }

    private static ListView findList(android.view.View view) {
        // A depth-first search returns the first ListView found under the dialog's view, or null
        // when there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private File exported() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "NovelDesk");
        // listFiles returns null when the directory does not exist, and this is treated the same
        // as no match.
        File[] files = dir.listFiles((d, name) -> name.startsWith("人物小传") && name.endsWith(".html"));
        return files == null || files.length == 0 ? null : files[0];
    }

    private static WebChromeClient.FileChooserParams imageChooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
    }
}
