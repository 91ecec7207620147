/*
 * Runs a rich-text editor page, loaded from app assets into a WebView, for one book_draft_rts
 * record whose uuid comes from the launching intent. When the page finishes loading, the activity
 * styles it, injects host settings and renders the record's stored JSON. It then saves on a
 * five-minute timer, on pause, on Done, on Ctrl+S and on exit. Each save reads scroll position, a
 * dirty flag, size and word count from page functions, decodes the content on a worker thread,
 * updates the record through DataSyncManager and, when the JSON changed, stores an HTML snapshot
 * as a local draft. The page calls back through a JavaScript bridge for render completion, focus
 * changes, HTML export, image upload, media lookup over HTTP and references to other book records.
 * Flags such as saving, savePending, disposed and the local-draft token keep these callbacks in
 * order, and the media cache is guarded by a lock because bridge calls arrive off the main thread.
 */
package com.cyvivan.apk.activity.write.draft.rich_txt;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.activity.write.draft.draw.Activity_draft;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.local_draft.ActivityLocalDraftList;
import com.cyvivan.apk.activity.write.local_draft.LocalDraftStore;
import com.cyvivan.apk.activity.write.map.Activity_map;
import com.cyvivan.apk.activity.write.pick_up_item_data.PickUpItemDialog;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import event.MessageEvent;

public class Activity_draft_Rt extends Activity_base {
  private static final String LOG_TAG = "RtEditor";
  /**
   * Scroll positions are stored per draft under this prefix followed by the draft uuid (see
   * getScrollKey), so each document reopens at its own place.
   */
  private static final String SCROLL_POSITION_KEY_PREFIX = "HT_APPSetting_draft_rts_scroll_position_";
  /**
   * Key prefix for the preview snippet written by savePreviewText; the stored value is either a
   * JSON object with text and updatedAt or an empty string.
   */
  private static final String PREVIEW_TEXT_KEY_PREFIX = "ysxz_draft_rt_preview_text::";
  /**
   * Sent both in the injected host config and as the owner_type form field of every image upload,
   * so the server links uploads to this kind of record.
   */
  private static final String OWNER_TYPE = "book_draft_rts";
  /**
   * 5 × 60 × 1000 = 300000 ms between automatic saves; onResume restarts the full interval.
   */
  private static final long AUTO_SAVE_INTERVAL_MS = 5 * 60 * 1000L;
  /**
   * 60000 ms during which a uuid that failed to resolve is not requested again; after a whole
   * request fails, the same window blocks every uncached uuid.
   */
  private static final long MEDIA_BACKOFF_MS = 60 * 1000L;
  /**
   * Request code that onActivityResult matches to hand picked images back to the page's file
   * input.
   */
  private static final int REQUEST_FILE_CHOOSER = 0x1005;

  private WebView webView;
  private TextView titleView;
  private AppCompatImageButton moreButton;
  private AppCompatImageButton toolsButton;
  private TextView doneButton;
  private ImageView backButton;
  private ImageView syncIcon;
  private ConfirmPopup exitPopup;
  private AnimatorSet syncAnimator;
  /**
   * Callback of the page's pending file input. The WebView expects exactly one value for each
   * chooser, including null on cancel, so a new chooser first completes any older one.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Set in loadDraft once the page has loaded; until then the save paths see null and run their
   * continuation at once without touching the page.
   */
  private book_draft_rts draft;
  private String draftUuid;
  private Runnable autoSaveRunnable;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set in onPageFinished; injectHostConfig and pushLocalDraftCount do nothing before it, because
   * the page's globals do not exist yet.
   */
  private boolean pageLoaded = false;
  /**
   * Blocks a second saveAndExit while a save-and-exit chain is running; it is cleared by
   * onSaveFailed and by onResume.
   */
  private boolean saving = false;
  private final OkHttpClient httpClient = new OkHttpClient.Builder().build();
  /**
   * Guards mediaCache, mediaFailUntil, mediaBackoffUntil and resolvingMedia, which are read and
   * written from bridge threads and worker threads.
   */
  private final Object lock = new Object();
  /**
   * uuid to resolved entry from the server's media_map. Entries are only added, so a uuid resolved
   * once is served from memory for the rest of the activity's life.
   */
  private final Map<String, JSONObject> mediaCache = new HashMap<>();
  /**
   * uuid to the time in ms before which that uuid is not sent to the server again.
   */
  private final Map<String, Long> mediaFailUntil = new HashMap<>();
  /**
   * While in the future, this refuses every uncached uuid; markMediaFailed sets it after a failed
   * request.
   */
  private long mediaBackoffUntil = 0L;
  /**
   * True while one HTTP resolve is in flight; a concurrent call throws instead of waiting.
   */
  private boolean resolvingMedia = false;
  /**
   * Set once by disposeWebView; later callbacks check it and skip scripts aimed at the destroyed
   * view.
   */
  private boolean disposed = false;
  /**
   * Set by the page's render-ready callback, after which the fallback posted in loadDraft does
   * nothing.
   */
  private boolean renderReady = false;
  /**
   * True while Done replaces More, which happens when the page reports edit focus; Ctrl+S saves
   * only in this mode.
   */
  private boolean doneMode = false;
  /**
   * Set when a save that ends in a sync has started, and cleared on sync end or on failure; while
   * set, keyboard saves are ignored.
   */
  private boolean savePending = false;
  /**
   * Only the Ctrl+S path sets this, so only that path shows a success toast when the sync ends.
   */
  private boolean showSaveToast = false;
  /**
   * True while waiting for the page's HTML snapshot for a local draft.
   */
  private boolean localDraftPending = false;
  /**
   * Incremented for each snapshot request, so a 30 s timeout belonging to an older request can
   * tell that it is stale.
   */
  private int localDraftToken = 0;
  /**
   * Marks a snapshot request that arrived while another was pending; runPendingAction starts it
   * once the current one ends.
   */
  private boolean localDraftQueued = false;
  private boolean toolbarVisible = true;
  /**
   * Continuations that wait for the local-draft snapshot; several are chained by combineActions
   * and run exactly once by runPendingAction.
   */
  private Runnable pendingAction;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Activity_base calls this to build the screen; the layout and intent are read here.
   */
  @Override
  protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
    setContentView(R.layout.activity_draft_rt);
    draftUuid = getIntent().getStringExtra("draftUUID_Rt");
    // Without a uuid there is nothing to load, so the activity closes before any view or WebView
    // setup.
    if (TextUtils.isEmpty(draftUuid)) {
      DataSyncManager.getInstance().showToast("没有提供富文本稿件UUID", DataSyncManager.TOAST_ERROR);
      finish();
      return;
    }
    initViews();
  }

  /**
   * Finds views, sets up the header, attaches the JavaScript bridge and clients, and loads the
   * editor page from assets; the draft itself is read only after the page loads.
   */
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  private void initViews() {
    titleView = findViewById(R.id.draft_rt_title);
    moreButton = findViewById(R.id.draft_rt_more_btn);
    toolsButton = findViewById(R.id.draft_rt_tools_btn);
    doneButton = findViewById(R.id.draft_rt_done_btn);
    backButton = findViewById(R.id.draft_rt_back_btn);
    syncIcon = findViewById(R.id.draft_rt_ic_autorenew);
    webView = findViewById(R.id.draft_rt_web_view);
    // The loading bar stays up until the page reports that rendering finished or the fallback
    // timer in loadDraft fires.
    loadingBarShow();
    webView.setVerticalScrollBarEnabled(true);
    webView.setScrollbarFadingEnabled(false);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    backButton.setImageResource(R.drawable.abc_ic_ab_back_material);
    backButton.setColorFilter(ContextCompat.getColor(this, R.color.TEXT));
    syncIcon.setColorFilter(ContextCompat.getColor(this, R.color.TEXT));
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.BG));
    showMoreButton();

    // The document does not exist yet, so only the WebView background is set now; page styling
    // waits for onPageFinished.
    applyTheme(false);
    // The page reaches JsBridge as window.bridgeApp; the render and export scripts call it by this
    // name, and disposeWebView removes it by the same name.
    webView.addJavascriptInterface(new JsBridge(), "bridgeApp");
    webView.setWebViewClient(new WebViewClient() {
      // Theme and config need the loaded document. loadDraft injects the config again once the
      // draft is known, because book_uuid and allowMediaUpload depend on it. The auto-save timer
      // starts last.
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pageLoaded = true;
        applyTheme(true);
        injectHostConfig();
        loadDraft();
        scheduleAutoSave();
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      // Opens an image picker for the page's file input and keeps its callback until
      // onActivityResult delivers the chosen uris.
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
          FileChooserParams fileChooserParams) {
        if (filePathCallback != null) {
          filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        Intent intent;
        try {
          // createIntent can throw, so a plain openable image picker is built instead.
          intent = fileChooserParams.createIntent();
        } catch (Exception e) {
          intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType("image/*");
        }
        // Set after both branches, so the chooser is always limited to openable images, whatever
        // the page's accept types were.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
          startActivityForResult(intent, REQUEST_FILE_CHOOSER);
          return true;
        } catch (Exception e) {
          // Cleared so onActivityResult delivers nothing; returning false tells the WebView that
          // no chooser was shown.
          filePathCallback = null;
          DataSyncManager.getInstance().showToast("无法打开图片选择器", DataSyncManager.TOAST_ERROR);
          return false;
        }
      }
    });

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    // Every page function called later (getQuillContentAsBase64, setQuillScrollPosition and the
    // others) is defined by this page.
    webView.loadUrl("file:///android_asset/vendor/quill/index.html");
  }

  /**
   * Switches the header to viewing mode: Done is hidden, More and the tools button are shown, and
   * the back arrow saves and exits. The button is sized in dp through TOOLS.dip2px: 46 dp square
   * with 8.8 dp padding and a 4 dp right margin.
   */
  private void showMoreButton() {
    doneMode = false;
    if (doneButton != null) {
      doneButton.setVisibility(View.GONE);
      doneButton.setOnClickListener(null);
    }
    moreButton.setVisibility(View.VISIBLE);
    showToolsButton();
    backButton.setOnClickListener(this::onSaveClick);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreButton.getLayoutParams();
    layoutParams.height = TOOLS.dip2px(getBaseContext(), 46);
    layoutParams.width = TOOLS.dip2px(getBaseContext(), 46);
    layoutParams.rightMargin = TOOLS.dip2px(getBaseContext(), 4);
    moreButton.setLayoutParams(layoutParams);
    moreButton.setImageResource(R.drawable.ic_more_horiz_black_36dp);
    moreButton.setBackgroundColor(Color.TRANSPARENT);
    moreButton.setPadding(TOOLS.dip2px(getBaseContext(), 8.8f),
        TOOLS.dip2px(getBaseContext(), 8.8f),
        TOOLS.dip2px(getBaseContext(), 8.8f),
        TOOLS.dip2px(this, 8.8f));
    moreButton.setScaleType(ImageView.ScaleType.FIT_XY);
    moreButton.setAlpha(0.87f);
    moreButton.setColorFilter(ContextCompat.getColor(this, R.color.TEXT));
    moreButton.setOnClickListener(this::onMoreClick);
  }

  /**
   * Switches the header to editing mode. The early return makes repeated focus events harmless;
   * INVISIBLE keeps More's layout space, so the header does not shift.
   */
  private void showDoneButton() {
    if (doneMode) {
      return;
    }
    doneMode = true;
    moreButton.setVisibility(View.INVISIBLE);
    showToolsButton();
    // The tools button is already shown at this point, so a layout without a Done view still
    // changes mode.
    if (doneButton == null) {
      return;
    }
    doneButton.setVisibility(View.VISIBLE);
    doneButton.setText("完成");
    doneButton.setTextSize(16);
    doneButton.setTextColor(ContextCompat.getColor(this, R.color.TEXT));
    doneButton.setAlpha(0.87f);
    doneButton.setOnClickListener(this::onDoneClick);
  }

  /**
   * Shows the toolbar toggle as a 46 dp square with 9 dp padding; its alpha follows toolbarVisible
   * through updateToolsAlpha.
   */
  private void showToolsButton() {
    if (toolsButton == null) {
      return;
    }
    toolsButton.setVisibility(View.VISIBLE);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolsButton.getLayoutParams();
    layoutParams.height = TOOLS.dip2px(getBaseContext(), 46);
    layoutParams.width = TOOLS.dip2px(getBaseContext(), 46);
    toolsButton.setLayoutParams(layoutParams);
    toolsButton.setImageResource(R.mipmap.ic_tools);
    toolsButton.setBackgroundColor(Color.TRANSPARENT);
    toolsButton.setPadding(TOOLS.dip2px(getBaseContext(), 9),
        TOOLS.dip2px(getBaseContext(), 9),
        TOOLS.dip2px(getBaseContext(), 9),
        TOOLS.dip2px(this, 9));
    toolsButton.setScaleType(ImageView.ScaleType.FIT_XY);
    toolsButton.setColorFilter(ContextCompat.getColor(this, R.color.TEXT));
    updateToolsAlpha();
    toolsButton.setOnClickListener(this::onToolsClick);
  }

  private void onMoreClick(View view) {
    showMoreMenu();
  }

  /**
   * The first item shows how many local drafts exist for this document. It counts by the loaded
   * draft's uuid, or by the intent uuid before loading.
   */
  private void showMoreMenu() {
    int localDraftCount = LocalDraftStore.countDrafts(this, "bookDraftRt", draft != null && !TextUtils.isEmpty(draft.getUuid()) ? draft.getUuid() : draftUuid);
    DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(this, moreButton);
    // Built on the button's tap, so it is shown now and the tap stays with onMoreClick.
    droppyBuilder.triggerOnAnchorClick(false);
    // Items are at positions 0, 1 and 2, and onMoreMenuClick dispatches on those indexes, so
    // reordering here must be done in both places.
    droppyBuilder.addMenuItem(new DroppyMenuItem("草稿 " + localDraftCount))
        .addMenuItem(new DroppyMenuItem("导出文档"))
        .addMenuItem(new DroppyMenuItem("保存退出"))
        .setYOffset(TOOLS.dip2px(this, 78f))
        .setXOffset(-TOOLS.dip2px(this, 25f))
        .setOnClick(this::onMoreMenuClick)
        .build().show();
  }

  private void onMoreMenuClick(View view, int index) {
    if (index == 0) {
      openLocalDrafts();
    } else if (index == 1) {
      exportHtml();
    } else if (index == 2) {
      saveAndExit();
    }
  }

  private void onDoneClick(View view) {
    closeEditor();
  }

  private void onToolsClick(View view) {
    toggleToolbar();
  }

  /**
   * Opens the local-draft list filtered to this document's rich-text snapshots, passing the title
   * for display.
   */
  private void openLocalDrafts() {
    String draftofUuid = draft != null && !TextUtils.isEmpty(draft.getUuid()) ? draft.getUuid() : draftUuid;
    if (TextUtils.isEmpty(draftofUuid)) {
      DataSyncManager.getInstance().showToast("未选择文档", DataSyncManager.TOAST_ERROR);
      return;
    }
    Intent intent = new Intent(this, ActivityLocalDraftList.class);
    intent.putExtra("filter_chunk_type", "bookDraftRt");
    intent.putExtra("filter_owner_uuid", draftofUuid);
    intent.putExtra("filter_owner_title", getDocTitle());
    startActivity(intent);
    overridePendingTransition(R.anim.fade_for_history_in, 0);
  }

  /**
   * Fallback posted 8500 ms after rendering starts. If the page never called back, it still
   * restores scroll and removes the loading bar so the screen is usable.
   */
  private void finishIfNotRendered() {
    if (renderReady) {
      return;
    }
    restoreScrollPosition();
    loadingBarCancel();
  }

  /**
   * Runs in onPageFinished. It looks the record up by uuid, shows its title and hands the stored
   * JSON to the page; a missing or wrongly typed record closes the activity.
   */
  private void loadDraft() {
    Object item = DataSyncManager.getInstance().findItemByUuid(draftUuid);
    if (!(item instanceof book_draft_rts)) {
      loadingBarCancel();
      DataSyncManager.getInstance().showToast("未找到富文本稿件", DataSyncManager.TOAST_ERROR);
      finish();
      return;
    }
    draft = (book_draft_rts) item;
    String title = draft.getTitle();
    titleView.setText(title);
    setTitle(title);
    injectHostConfig();

    String jsonData = draft.getJson_data();
    // An empty document has nothing to render, so the loading bar ends without waiting for a
    // callback.
    if (TextUtils.isEmpty(jsonData)) {
      restoreScrollPosition();
      loadingBarCancel();
      return;

    }
    renderReady = false;
    // Base64 with NO_WRAP gives one line of plain ASCII, which can be embedded in the script
    // without JSON escaping issues or line breaks.
    String base64 = Base64.encodeToString(jsonData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    String renderBridge = "bridgeApp";
    String script = buildRenderScript(base64, renderBridge);
    webView.evaluateJavascript(script, result -> Log.d(LOG_TAG, "✅ 已提交 Quill 内容渲染任务"));
    // Fallback in case the page never reports that rendering finished
    webView.postDelayed(this::finishIfNotRendered, 8500);
  }


  /**
   * Builds a self-contained script that polls every 80 ms, for up to 8000 ms, until the editor
   * element and setQuillContentFromBase64 exist. It then sets the content, waits for images inside
   * the editor to load or fail (at most 3000 ms), waits two animation frames, and calls
   * onQuillContentRenderReady exactly once; the posted flag stops a second call when the image
   * timeout fires after all images have loaded.
   */
  private String buildRenderScript(String base64, String bridgeName) {
    String safeBase64 = base64 == null ? "" : base64;
    return "(function(){"
        + "var base64=" + JSONObject.quote(safeBase64) + ";"
        + "var start=Date.now();var posted=false;"
        + "var done=function(ok,msg){"
        + "if(posted){return;}posted=true;"
        + "try{window." + bridgeName + ".onQuillContentRenderReady(ok!==false,msg||'');}catch(e){}"
        + "};"
        + "var afterRender=function(){"
        + "try{"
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
        + "try{window.setQuillContentFromBase64(base64);setTimeout(afterRender,120);}catch(error){done(false,error.message||String(error));}"
        + "return;"
        + "}"
        + "if(Date.now()-start>8000){done(false,'quill-not-ready');return;}"
        + "setTimeout(waitReady,80);"
        + "};"
        + "waitReady();"
        + "})()";
  }

  /**
   * Starts the exit chain: fetchEditorStateThen saves, then saveAndFinish refreshes the preview
   * and finishActivity closes the screen. The saving flag turns repeated taps into no-ops.
   */
  private void saveAndExit() {
    if (saving) {
      return;
    }
    saving = true;
    loadingBarShow();
    fetchEditorStateThen(this::saveAndFinish);
  }

  private void saveAndFinish() {
    fetchContentThen(this::finishActivity);
  }

  /**
   * Runs when Done is tapped: it blurs the editor, hides the keyboard and returns the header to
   * viewing mode before saving. savePending keeps the loading bar up until the sync end event; no
   * toast is shown because showSaveToast stays false.
   */
  private void closeEditor() {
    if (webView != null) {
      webView.evaluateJavascript("window.blurQuillEditor && window.blurQuillEditor()", null);
    }
    hideKeyboard();
    showMoreButton();
    savePending = true;
    loadingBarShow();
    fetchEditorStateThen(this::flushAfterSave);
  }

  /**
   * Second step after closeEditor's save: refreshes the preview text from the page's current
   * content, then starts a sync.
   */
  private void flushAfterSave() {
    fetchContentThen(Activity_draft_Rt::flushDatabase);
  }

  private void saveBeforeSync() {
    fetchContentThen(Activity_draft_Rt::flushDatabase);
  }

  /**
   * Ctrl+S path. It does nothing while an earlier save is still waiting for its sync, and asks for
   * a success toast when this one's sync ends.
   */
  private void saveFromKeyboard() {
    if (savePending || webView == null || disposed) {
      return;
    }
    savePending = true;
    showSaveToast = true;
    loadingBarShow();
    fetchEditorStateThen(this::saveBeforeSync);
  }


  /**
   * Reads the page content only to rebuild the preview text; the record itself is saved earlier by
   * fetchEditorStateThen. Without a page or draft, the continuation runs at once.
   */
  private void fetchContentThen(@Nullable Runnable afterSave) {
    if (webView == null || draft == null) {
      if (afterSave != null) {
        afterSave.run();
      }
      return;
    }
    webView.evaluateJavascript("getQuillContentAsBase64()", source -> generatePreviewThen(afterSave, source));
  }

  /**
   * An empty result falls back to the stored JSON for the preview. Otherwise decoding runs on a
   * new thread, and the continuation is posted back to the UI thread either way.
   */
  private void generatePreviewThen(Runnable afterSave, String rawStringResult) {
    String json = unwrapJsString(rawStringResult);
    if (TextUtils.isEmpty(json)) {
      savePreviewText(draft.getJson_data());
      if (afterSave != null) {
        afterSave.run();
      }
      return;
    }
    new Thread(() -> {
      try {
        String plainText = DrawGeometry.unzipFromBase64(json);
        savePreviewText(plainText);
      } catch (Exception e) {
        Log.e(LOG_TAG, "❌ 准备富文本预览文字失败", e);
        savePreviewText(draft.getJson_data());
      }
      if (afterSave != null) {
        runOnUiThread(afterSave);
      }
    }).start();
  }

  /**
   * Main save pipeline, used by auto-save, pause, Done, Ctrl+S and exit. It stores the scroll
   * position, then asks the page whether the content is dirty. Clean content only refreshes the
   * size and word statistics; dirty content goes on through size, word count and content to
   * persistContent. Both evaluateJavascript results arrive on the UI thread in the order they were
   * issued.
   */
  private void fetchEditorStateThen(@Nullable Runnable afterSave) {
    if (webView == null || draft == null) {
      if (afterSave != null) {
        afterSave.run();
      }
      return;
    }
    webView.evaluateJavascript("getQuillScrollPosition()", rawStringResult -> saveScrollPosition(rawStringResult));
    webView.evaluateJavascript("window.isQuillContentDirty && window.isQuillContentDirty()", rawStringResult -> {
      String value = unwrapJsString(rawStringResult);
      // A page without isQuillContentDirty returns null, which unwrapJsString turns into an empty
      // string, so the content counts as unchanged.
      boolean contentChanged = "true".equalsIgnoreCase(value);
      if (!contentChanged) {
        Log.d(LOG_TAG, "内容无变化,跳过压缩保存");
        savePreviewText(draft.getJson_data());
        checkTotalSizeThen(afterSave);
        return;
      }
      webView.evaluateJavascript("window.getQuillTotalSizeBytes ? window.getQuillTotalSizeBytes() : 0",
          rawStringResult2 -> fetchTotalSizeThen(afterSave, rawStringResult2));
    });
  }


  /**
   * Dirty path, step two: keeps the page's reported byte total and asks for the word count.
   */
  private void fetchTotalSizeThen(@Nullable Runnable afterSave, String rawStringResult) {
    long jsonBytes = parseLongValue(rawStringResult);
    webView.evaluateJavascript("window.getQuillWordCount ? window.getQuillWordCount() : 0",
        rawStringResult2 -> fetchContentThenSave(jsonBytes, afterSave, rawStringResult2));
  }

  /**
   * Clean path: the text is unchanged, but the size and word statistics are still compared against
   * the record.
   */
  private void checkTotalSizeThen(@Nullable Runnable afterSave) {
    if (webView == null || draft == null) {
      if (afterSave != null) {
        afterSave.run();
      }
      return;
    }

    webView.evaluateJavascript("window.getQuillTotalSizeBytes ? window.getQuillTotalSizeBytes() : 0",
        rawStringResult -> fetchWordCountThen(afterSave, rawStringResult));
  }

  private void fetchWordCountThen(@Nullable Runnable afterSave, String rawStringResult) {
    long totalSizeBytes = parseLongValue(rawStringResult);
    webView.evaluateJavascript("window.getQuillWordCount ? window.getQuillWordCount() : 0",
        rawStringResult2 -> updateWordStats(totalSizeBytes, afterSave, rawStringResult2));
  }

  /**
   * Dirty path, step three: keeps the word count and asks for the content, then passes all three
   * values on to onContentFetched.
   */
  private void fetchContentThenSave(long nextTotalSizeBytes, @Nullable Runnable afterSave, String rawStringResult) {
    long nextWords = parseLongValue(rawStringResult);
    webView.evaluateJavascript("getQuillContentAsBase64()", raw -> onContentFetched(nextTotalSizeBytes, nextWords, afterSave, raw));
  }

  /**
   * Words are stored on any difference. The byte total is stored only when it is positive and
   * larger than the recorded one; for example, a recorded 2048 with a reported 1500 or 0 stays
   * 2048. The record is marked dirty only if something changed, and the continuation always runs.
   */
  private void updateWordStats(long nextTotalSizeBytes, @Nullable Runnable afterSave, String rawStringResult) {
    long nextWords = parseLongValue(rawStringResult);
    boolean totalSizeChanged = nextTotalSizeBytes > 0 && nextTotalSizeBytes > draft.getTotal_size_bytes();
    boolean wordCountChanged = draft.getWords() != nextWords;
    if (totalSizeChanged || wordCountChanged) {
      if (totalSizeChanged) {
        draft.setTotal_size_bytes(nextTotalSizeBytes);
      }
      draft.setWords(nextWords);
      DataSyncManager.getInstance().updateDirtyModel(draft, false);
    }
    if (afterSave != null) {
      afterSave.run();
    }
  }

  /**
   * Empty content skips the save but still runs the continuation, so an exit or sync chain is
   * never held up here.
   */
  private void onContentFetched(long nextTotalSizeBytes, long nextWords, @Nullable Runnable afterSave, String rawStringResult) {
    String json = unwrapJsString(rawStringResult);
    if (TextUtils.isEmpty(json)) {
      Log.d(LOG_TAG, "❌ 获取到的数据为空");
      if (afterSave != null) {
        afterSave.run();
      }
      return;
    }
    persistContentAsync(json, nextTotalSizeBytes, nextWords, afterSave);
  }

  private void persistContentAsync(String json, long nextTotalSizeBytes, long nextWords, @Nullable Runnable afterSave) {
    new Thread(() -> persistContent(json, nextTotalSizeBytes, nextWords, afterSave)).start();
  }

  /**
   * Runs on a worker thread. It decodes the page's base64 content into the JSON string kept in
   * json_data, recomputes the byte total including media, and writes all three fields only if one
   * of them differs. articleChanged alone decides later whether an HTML snapshot is taken.
   */
  private void persistContent(String json, long nextTotalSizeBytes, long nextWords, @Nullable Runnable afterSave) {
    boolean articleChanged = false;
    try {
      String contentZipJson = DrawGeometry.unzipFromBase64(json);
      long totalSizeBytes = computeTotalSize(contentZipJson, nextTotalSizeBytes);
      articleChanged = !TextUtils.equals(draft.getJson_data(), contentZipJson);
      boolean totalSizeChanged = draft.getTotal_size_bytes() != totalSizeBytes;
      boolean wordsChanged = draft.getWords() != nextWords;
      savePreviewText(contentZipJson);
      if (articleChanged || totalSizeChanged || wordsChanged) {
        // The logged size is the length of the base64 text from the page, not of the decoded JSON.
        float kb = json.length() / 1024f;
        Log.d(LOG_TAG, "📦 保存Json_data " + kb
            + " KB, totalSize=" + TOOLS.fileSize(totalSizeBytes)
            + ", words=" + nextWords);
        draft.setJson_data(contentZipJson);
        draft.setTotal_size_bytes(totalSizeBytes);
        draft.setWords(nextWords);
        DataSyncManager.getInstance().updateDirtyModel(draft, false);
      } else {
        Log.d(LOG_TAG, "内容无变化,无需保存");
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "❌ 保存 Quill 内容失败", e);
      runOnUiThread(this::onSaveFailed);
      return;
    }
    boolean finalArticleChanged = articleChanged;
    runOnUiThread(() -> onSaveFinished(finalArticleChanged, afterSave));
  }

  private void onSaveFailed() {
    saving = false;
    savePending = false;
    showSaveToast = false;
    loadingBarCancel();
    DataSyncManager.getInstance().showToast("保存失败", DataSyncManager.TOAST_ERROR);
  }

  /**
   * Runs on the UI thread. It resets the page's dirty flag so the next auto-save skips unchanged
   * content, and when the JSON changed it runs the continuation only after the local-draft
   * snapshot.
   */
  private void onSaveFinished(boolean finalArticleChanged, @Nullable Runnable afterSave) {
    if (webView != null) {
      webView.evaluateJavascript("window.markQuillContentSaved && window.markQuillContentSaved()", null);
    }
    if (finalArticleChanged) {
      saveLocalDraft(afterSave);
    } else if (afterSave != null) {
      afterSave.run();
    }
  }

  /**
   * User export. The page answers later through saveExportHTML with purpose manual, or through
   * onExportHTMLError.
   */
  private void exportHtml() {
    if (webView == null) {
      DataSyncManager.getInstance().showToast("文档还在加载中", DataSyncManager.TOAST_ERROR);
      return;
    }
    loadingBarShow();
    requestHtmlExport("manual");
  }

  // Queues the follow-up action and asks the page for an HTML snapshot; a second request while one is running is deferred
  private void saveLocalDraft(@Nullable Runnable afterSave) {
    // Continuations that arrive while a snapshot is running are chained rather than dropped, so
    // each save still gets its follow-up step.
    if (afterSave != null) {
      pendingAction = pendingAction == null ? afterSave : combineActions(pendingAction, afterSave);
    }
    if (localDraftPending) {
      localDraftQueued = true;
      return;
    }
    // With no page left, no snapshot can be made, so the waiting continuations run immediately.
    if (webView == null || disposed || isDestroyed()) {
      runPendingAction();
      return;
    }
    localDraftPending = true;
    int token = ++localDraftToken;
    requestHtmlExport("localDraft");
    // If the page answers neither through saveExportHTML nor through onExportHTMLError within 30
    // s, the timeout releases the continuations so an exit is not stuck.
    handler.postDelayed(() -> onLocalDraftTimeout(token), 30_000);
  }

  /**
   * Stale timeouts are ignored. For example, if request 1 finished and request 2 got token 2, the
   * timer of request 1 sees 1 ≠ 2 and returns.
   */
  private void onLocalDraftTimeout(int token) {
    if (!localDraftPending || token != localDraftToken) {
      return;
    }
    Log.e(LOG_TAG, "[草稿箱] HTML生成超时");
    runPendingAction();
  }

  /**
   * Asks the page to export the current document as HTML. The result comes back through
   * saveExportHTML or onExportHTMLError with the same purpose, which tells a local-draft snapshot
   * from a user export.
   */
  private void requestHtmlExport(String purpose) {
    if (webView == null || disposed) {
      // A snapshot that cannot be requested must still release localDraftPending and the waiting
      // continuations.
      if ("localDraft".equals(purpose)) {
        runPendingAction();
      }
      return;
    }
    // JSONObject.quote yields valid JavaScript string literals, so titles with quotes or
    // backslashes cannot break the script.
    String titleLiteral = JSONObject.quote(getDocTitle());
    String purposeLiteral = JSONObject.quote(TextUtils.isEmpty(purpose) ? "manual" : purpose);
    // exportHTML.js is loaded on first use relative to the page; later calls find
    // ExportDraftRtHTML already defined and start at once. A load or init failure is reported back
    // through onExportHTMLError.
    String script = "(function(){"
        + "var start=function(){"
        + "if(window.ExportDraftRtHTML&&typeof window.ExportDraftRtHTML.exportCurrentNative==='function'){"
        + "window.ExportDraftRtHTML.exportCurrentNative({platform:'android',title:" + titleLiteral + ",purpose:" + purposeLiteral + "});"
        + "}else{"
        + "if(window.bridgeApp&&window.bridgeApp.onExportHTMLError){window.bridgeApp.onExportHTMLError('导出组件初始化失败'," + purposeLiteral + ");}"
        + "}"
        + "};"
        + "if(window.ExportDraftRtHTML&&typeof window.ExportDraftRtHTML.exportCurrentNative==='function'){start();return;}"
        + "var s=document.createElement('script');"
        + "s.src='exportHTML.js';"
        + "s.onload=start;"
        + "s.onerror=function(){if(window.bridgeApp&&window.bridgeApp.onExportHTMLError){window.bridgeApp.onExportHTMLError('导出组件加载失败'," + purposeLiteral + ");}};"
        + "document.head.appendChild(s);"
        + "})()";
    webView.evaluateJavascript(script, null);
  }

  private void saveScrollPosition(String rawStringResult) {
    int scrollPosition = parseIntValue(rawStringResult);
    DataSyncManager.getInstance().setSpValue(getScrollKey(), scrollPosition);
  }

  /**
   * Turns a JavaScript result into an int by parsing it as a double and rounding: "123.6" gives
   * 124, while null, undefined or non-numeric text gives 0.
   */
  private int parseIntValue(String rawStringResult) {
    String value = unwrapJsString(rawStringResult);
    if (TextUtils.isEmpty(value)) {
      value = rawStringResult == null ? "0" : rawStringResult.replace("\"", "");
    }
    try {
      return (int) Math.round(Double.parseDouble(value));
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Same parsing as parseIntValue but returning a long, for byte totals and word counts.
   */
  private long parseLongValue(String rawStringResult) {
    String value = unwrapJsString(rawStringResult);
    if (TextUtils.isEmpty(value)) {
      value = rawStringResult == null ? "0" : rawStringResult.replace("\"", "");
    }
    try {
      return Math.round(Double.parseDouble(value));
    } catch (Exception e) {
      return 0L;
    }
  }

  /**
   * Zero or less means no stored position, so nothing is posted. The 500 ms delay gives the page
   * time to lay out the rendered content before scrolling.
   */
  private void restoreScrollPosition() {
    int scrollPosition = (int) DataSyncManager.getInstance().getSpValue(getScrollKey(), 0);
    if (scrollPosition <= 0) {
      return;
    }
    handler.postDelayed(() -> setScrollPosition(scrollPosition), 500);
  }

  private void setScrollPosition(int scrollPosition) {
    if (webView == null) {
      return;
    }
    String script = "setQuillScrollPosition(" + scrollPosition + ");";
    webView.evaluateJavascript(script, null);
  }

  private String getScrollKey() {
    return SCROLL_POSITION_KEY_PREFIX + draftUuid;
  }

  /**
   * Merges settings into window.QuillHostConfig with Object.assign, so keys the page set itself
   * survive and these values override. Uploads are allowed only once canUploadMedia holds. Runs
   * after page load and again after the draft loads, when book_uuid and the upload flag are known.
   */
  private void injectHostConfig() {
    if (webView == null || !pageLoaded) {
      return;
    }
    try {
      JSONObject config = new JSONObject();
      config.put("mode", "android");
      config.put("enableMediaUpload", true);
      config.put("enableModelRefInsert", true);
      config.put("allowMediaUpload", canUploadMedia());
      config.put("ownerType", OWNER_TYPE);
      config.put("ownerUUID", draftUuid == null ? "" : draftUuid);
      config.put("book_uuid", draft != null ? draft.getBook_uuid() : "");
      config.put("uploadUrl", DataSyncManager.serverUrl("http://www.draft-host.example/api/media/upload"));
      config.put("resolveUrl", DataSyncManager.serverUrl("http://www.draft-host.example/api/media/resolve"));
      config.put("apiToken", DataSyncManager.getInstance().getAuthHeader());
      config.put("placeholderImageUrl", DataSyncManager.serverUrl("http://www.draft-host.example/images/icon_image.png"));
      config.put("networkAvailable", TOOLS.isNetworkAvailable(this));
      config.put("localDraftCount", getLocalDraftCount());
      String script = "window.isIOS = false; window.isAndroid = true; window.QuillHostConfig = Object.assign({}, window.QuillHostConfig || {}, " + config.toString() + ");"
          + "if(window.setQuillLocalDraftCount){window.setQuillLocalDraftCount(window.QuillHostConfig.localDraftCount);}";
      webView.evaluateJavascript(script, Activity_draft_Rt::logQuillConfigInjected);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "❌ QuillHostConfig 注入失败", e);
    }
  }

  private static void logQuillConfigInjected(String ignored) {
    Log.d(LOG_TAG, "✅ QuillHostConfig 注入成功");
  }

  /**
   * Keeps the page's local-draft badge current; called on resume and after each snapshot is
   * stored.
   */
  private void pushLocalDraftCount() {
    if (webView == null || disposed || !pageLoaded) {
      return;
    }
    String script = "window.setQuillLocalDraftCount && window.setQuillLocalDraftCount("
        + getLocalDraftCount()
        + ")";
    webView.evaluateJavascript(script, null);
  }

  private int getLocalDraftCount() {
    String ownerUuid = draft != null && !TextUtils.isEmpty(draft.getUuid()) ? draft.getUuid() : draftUuid;
    return LocalDraftStore.countDrafts(this, "bookDraftRt", ownerUuid);
  }

  /**
   * The runnable re-posts itself after each run, so saves repeat every interval until onPause
   * clears the handler; onResume re-posts the same runnable. Passing null clears every callback
   * pending on this handler, not only a previous auto-save.
   */
  private void scheduleAutoSave() {
    handler.removeCallbacksAndMessages(null);
    autoSaveRunnable = new Runnable() {
      @Override
      public void run() {
        fetchEditorStateThen(null);
        handler.postDelayed(this, AUTO_SAVE_INTERVAL_MS);
      }
    };
    handler.postDelayed(autoSaveRunnable, AUTO_SAVE_INTERVAL_MS);
  }

  private void onSaveClick(View view) {
    saveAndExit();
  }

  /**
   * Confirm starts the save-and-exit chain before the popup is dismissed; cancel just closes the
   * popup.
   */
  private void onExitPopupClick(View view) {
    switch (view.getId()) {
      case R.id.pop_commit_cancel:
        exitPopup.dismiss();
        break;
      case R.id.pop_commit_commit:
        saveAndExit();
        exitPopup.dismiss();
        break;
      default:
        break;
    }
  }

  /**
   * End of the exit chain. The WebView is torn down before finish, so the page stops running while
   * the exit animation plays.
   */
  private void finishActivity() {
    loadingBarCancel();
    overridePendingTransition(R.anim.stable, R.anim.drop_to_top);
    disposeWebView();
    finish();
  }

  /**
   * Safe to call more than once: after the first call the disposed flag makes it return early. The
   * page gets disposeQuillEditor first while it still exists; then the bridge is removed so later
   * page calls cannot reach the activity, the view is blanked, its clients detached, and it is
   * removed from its parent before destroy.
   */
  private void disposeWebView() {
    if (disposed || webView == null) {
      loadingBarCancel();
      return;
    }
    disposed = true;
    handler.removeCallbacksAndMessages(null);
    try {
      webView.evaluateJavascript("if (window.disposeQuillEditor) { window.disposeQuillEditor(); }", null);
    } catch (Exception ignored) {
    }
    webView.removeJavascriptInterface("bridgeApp");
    webView.stopLoading();
    webView.loadUrl("about:blank");
    webView.setWebChromeClient(null);
    webView.setWebViewClient(null);
    ViewGroup parent = (ViewGroup) webView.getParent();
    if (parent != null) {
      parent.removeView(webView);
    }
    webView.destroy();
    webView = null;
    loadingBarCancel();
  }

  /**
   * Spins the sync icon while a sync runs. The previous animator's listeners are removed before it
   * is cancelled, so that cancel does not start the fade-out set. The set's 1000 ms duration
   * applies to both children, and the rotation repeats without end.
   */
  private void startSyncAnimation() {
    if (syncIcon == null) {
      return;
    }
    if (syncAnimator != null) {
      syncAnimator.removeAllListeners();
      syncAnimator.cancel();
    }
    ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(
        syncIcon, "rotation", syncIcon.getRotation(), syncIcon.getRotation() + 360);
    rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    rotationAnimator.setInterpolator(new LinearInterpolator());
    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(
        syncIcon, "alpha", syncIcon.getAlpha(), 1f);
    alphaAnimator.setDuration(500);
    alphaAnimator.setRepeatCount(0);
    syncAnimator = new AnimatorSet();
    syncAnimator.setInterpolator(new LinearInterpolator());
    syncAnimator.playTogether(rotationAnimator, alphaAnimator);
    syncAnimator.setDuration(1000);
    syncAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
      }

      // Cancelling through stopSyncAnimation turns into a wind-down: 300° more rotation and a fade
      // to 0 over 1000 ms. The new set has no listener, so cancelling it later starts nothing
      // more.
      @Override
      public void onAnimationCancel(Animator animator) {
        ObjectAnimator degreeAnimator = ObjectAnimator.ofFloat(
            syncIcon, "rotation", syncIcon.getRotation(), syncIcon.getRotation() + 300);
        ObjectAnimator alpha2Animator = ObjectAnimator.ofFloat(
            syncIcon, "alpha", syncIcon.getAlpha(), 0f);
        syncAnimator = new AnimatorSet();
        syncAnimator.setInterpolator(new LinearInterpolator());
        syncAnimator.playTogether(degreeAnimator, alpha2Animator);
        syncAnimator.setDuration(1000);
        syncAnimator.start();
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });
    syncAnimator.start();
  }

  /**
   * If no animation was ever started, the icon is simply hidden.
   */
  private void stopSyncAnimation() {
    if (syncAnimator != null) {
      syncAnimator.cancel();
    } else if (syncIcon != null) {
      syncIcon.setAlpha(0f);
    }
  }

  /**
   * Night mode swaps the BG and TEXT color resources for the WebView background and the page
   * colors. Before the page loads, only the native background is set; after it, the body gets
   * marker classes and CSS variables, and the inline background is set only in dark mode.
   */
  private void applyTheme(boolean injectToWeb) {
    boolean night = DataSyncManager.getInstance().isNightMode();
    int background = ContextCompat.getColor(this, night ? R.color.TEXT : R.color.BG);
    int foreColor = ContextCompat.getColor(this, night ? R.color.BG : R.color.TEXT);
    if (webView == null) {
      return;
    }
    webView.setBackgroundColor(background);
    if (!injectToWeb) {
      return;
    }
    String bgColor = toHexColor(background);
    String fgColor = toHexColor(foreColor);
    String script = "(function(){"
        + "var isDark=" + night + ";"
        + "var bg=" + JSONObject.quote(bgColor) + ";"
        + "var fg=" + JSONObject.quote(fgColor) + ";"
        + "document.body.classList.add('ysxz-native-android');"
        + "document.body.classList.toggle('ysxz-native-dark', isDark);"
        + "document.documentElement.style.setProperty('--ysxz-native-rt-bg', bg);"
        + "document.documentElement.style.setProperty('--ysxz-native-rt-fg', fg);"
        + "document.body.style.backgroundColor = isDark ? bg : '';"
        + "})();";
    webView.evaluateJavascript(script, null);
  }

  /**
   * Drops the alpha byte; 0xFF1E1E1E becomes "#1E1E1E".
   */
  private String toHexColor(int color) {
    return String.format("#%06X", (0xFFFFFF & color));
  }

  /**
   * evaluateJavascript returns JSON-encoded text: a string arrives quoted with escapes, a number
   * as its digits, and null or undefined as null. Wrapping the text in [ ] and parsing it with
   * JSONArray decodes the escapes, so a quoted a\nb becomes a, newline, b. Unparseable text falls
   * back to manual unescaping and quote stripping.
   */
  private String unwrapJsString(String rawValue) {
    if (TextUtils.isEmpty(rawValue) || "null".equals(rawValue)) {
      return "";
    }
    try {
      JSONArray array = new JSONArray("[" + rawValue + "]");
      Object value = array.get(0);
      return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    } catch (Exception e) {
      return rawValue.replace("\\n", "\n").replace("\\\"", "\"").replaceAll("^\"|\"$", "");
    }
  }

  /**
   * Uploads are allowed only for a loaded draft with USN above 0 and is_delete not equal to 1.
   */
  private boolean canUploadMedia() {
    return draft != null && draft.getUSN() > 0 && draft.getIs_delete() != 1;
  }

  private String getPreviewKey() {
    return PREVIEW_TEXT_KEY_PREFIX + (draftUuid == null ? "" : draftUuid);
  }

  /**
   * Called from both the UI thread and worker threads. An empty preview is stored as an empty
   * string rather than removed, so readers see that there is no text.
   */
  private void savePreviewText(String contentZipJson) {
    if (TextUtils.isEmpty(draftUuid)) {
      return;
    }
    String previewText = extractPlainText(contentZipJson);
    if (TextUtils.isEmpty(previewText)) {
      DataSyncManager.getInstance().setSpValue(getPreviewKey(), "");
      return;
    }
    try {
      JSONObject previewObject = new JSONObject();
      previewObject.put("text", previewText);
      previewObject.put("updatedAt", System.currentTimeMillis());
      DataSyncManager.getInstance().setSpValue(getPreviewKey(), previewObject.toString());
    } catch (Exception e) {
      DataSyncManager.getInstance().setSpValue(getPreviewKey(), "");
    }
  }

  /**
   * Reads a Delta-style ops array and joins only string inserts; embeds such as images are
   * skipped. It stops once 300 characters are collected, collapses whitespace, trims, and cuts to
   * 150 characters plus "..."; for example, 200 characters of text give 153. Any parse error
   * yields an empty string.
   */
  private String extractPlainText(String contentJson) {
    if (TextUtils.isEmpty(contentJson)) {
      return "";
    }
    StringBuilder plainTextBuilder = new StringBuilder();
    try {
      JSONObject object = new JSONObject(contentJson);
      JSONArray ops = object.optJSONArray("ops");
      if (ops == null) {
        return "";
      }
      for (int i = 0; i < ops.length(); i++) {
        JSONObject op = ops.optJSONObject(i);
        if (op == null) {
          continue;
        }

        Object insert = op.opt("insert");
        if (insert instanceof String) {
          plainTextBuilder.append((String) insert);
          if (plainTextBuilder.length() >= 300) {
            break;
          }
        }
      }
    } catch (Exception e) {
      return "";
    }
    String plainText = plainTextBuilder.toString().replaceAll("\\s+", " ").trim();
    if (plainText.length() > 150) {
      plainText = plainText.substring(0, 150) + "...";
    }
    return plainText;
  }

  /**
   * Prefers the record's title, then the header text, then a fixed default, so exports and
   * snapshots always have a name.
   */
  private String getDocTitle() {
    if (draft != null && !TextUtils.isEmpty(draft.getTitle())) {
      return draft.getTitle();
    }
    if (titleView != null && !TextUtils.isEmpty(titleView.getText())) {
      return titleView.getText().toString();
    }
    return "未命名文档";
  }

  // Adds the size of referenced media to the JSON size when the page did not report a larger total
  private long computeTotalSize(String contentZipJson, long totalSizeBytes) {
    // Example: if the page reports 0 and the JSON is 10000 bytes with media sizes 50000 and 20000,
    // the total is 80000. A reported 90000 is kept, since it already exceeds the JSON. With no
    // media sizes and an old record of 30000 total over 8000 JSON bytes, the result is 10000 +
    // 22000 = 32000.
    long realBytes = utf8ByteLength(contentZipJson);
    long calculatedTotalSize = totalSizeBytes > 0 ? totalSizeBytes : realBytes;
    if (draft == null || calculatedTotalSize > realBytes || !contentZipJson.contains("media://")) {
      return calculatedTotalSize;
    }
    long mediaSize = sumMediaSize(contentZipJson);
    if (mediaSize > 0) {
      return realBytes + mediaSize;
    }
    long oldJsonBytes = utf8ByteLength(draft.getJson_data());
    long oldMediaBytes = draft.getTotal_size_bytes() - oldJsonBytes;
    return oldMediaBytes > 0 ? realBytes + oldMediaBytes : calculatedTotalSize;
  }

  /**
   * Counts UTF-8 bytes rather than characters; each CJK character counts as 3.
   */
  private long utf8ByteLength(String text) {
    if (TextUtils.isEmpty(text)) {
      return 0L;
    }
    return text.getBytes(StandardCharsets.UTF_8).length;
  }

  /**
   * Sums size_bytes over every entry of the media_meta object, skipping non-objects and sizes of 0
   * or less; a parse error gives 0, so computeTotalSize falls back to older figures.
   */
  private long sumMediaSize(String json) {
    if (TextUtils.isEmpty(json)) {
      return 0L;
    }
    try {
      JSONObject root = new JSONObject(json);
      JSONObject mediaMeta = root.optJSONObject("media_meta");
      if (mediaMeta == null) {
        return 0L;
      }
      JSONArray names = mediaMeta.names();
      if (names == null) {
        return 0L;
      }
      long mediaSize = 0L;
      for (int i = 0; i < names.length(); i++) {
        String mediaUuid = names.optString(i);
        JSONObject meta = mediaMeta.optJSONObject(mediaUuid);
        if (meta == null) {
          continue;
        }
        long sizeBytes = meta.optLong("size_bytes", 0);
        if (sizeBytes > 0) {
          mediaSize += sizeBytes;
        }
      }
      return mediaSize;
    } catch (Exception e) {
      return 0L;
    }
  }

  /**
   * Ignored while the activity is closing. The picked record is sent to the page through
   * insertModelRef.
   */
  private void onOpenModelRefPicker(String refJson) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    PickUpItemDialog dialog = PickUpItemDialog.newInstance(addBookUuid(refJson), model -> insertModelRef(model));
    dialog.show(getSupportFragmentManager(), "pick_up_item_data");
  }

  /**
   * Accepts bookUuid or book_uuid from the page and fills bookUuid from the draft only when both
   * are empty, so "{}" becomes an object holding the draft's book uuid. Unparseable input is
   * replaced by a fresh object with that uuid, or an empty one when there is no draft.
   */
  private String addBookUuid(String refJson) {
    try {
      JSONObject config = new JSONObject(TextUtils.isEmpty(refJson) ? "{}" : refJson);
      String bookUuid = config.optString("bookUuid", config.optString("book_uuid", ""));
      if (TextUtils.isEmpty(bookUuid) && draft != null) {
        config.put("bookUuid", draft.getBook_uuid());
      }
      return config.toString();
    } catch (Exception e) {
      try {
        JSONObject config = new JSONObject();
        config.put("bookUuid", draft != null ? draft.getBook_uuid() : "");
        return config.toString();
      } catch (Exception ignored) {
        return "{}";
      }
    }
  }

  /**
   * The record is quoted as a string literal, so the page function receives JSON text and parses
   * it itself.
   */
  private void insertModelRef(JSONObject record) {
    if (webView == null || disposed) {
      return;
    }
    String script = "window.insertQuillModelRefFromNative && window.insertQuillModelRefFromNative("
        + JSONObject.quote(record.toString())
        + ")";
    webView.evaluateJavascript(script, null);
  }

  /**
   * A missing uuid, an unknown or non-model record, a deleted record and a parse error all end in
   * the same toast.
   */
  private void onOpenModelRef(String refJson) {
    try {
      JSONObject refObject = new JSONObject(refJson);
      String refUuid = refObject.optString("uuid", "");
      if (TextUtils.isEmpty(refUuid)) {
        DataSyncManager.getInstance().showToast("该数据已删除或未同步", DataSyncManager.TOAST_ERROR);
        return;
      }
      Object item = DataSyncManager.getInstance().findItemByUuid(refUuid);
      if (!(item instanceof basicModel) || ((basicModel) item).getIs_delete() != 0) {
        DataSyncManager.getInstance().showToast("该数据已删除或未同步", DataSyncManager.TOAST_ERROR);
        return;
      }
      openModel((basicModel) item);
    } catch (Exception e) {
      DataSyncManager.getInstance().showToast("该数据已删除或未同步", DataSyncManager.TOAST_ERROR);
    }
  }

  /**
   * Roles, articles and volumes are edited in place through a popup. Drafts, maps and rich-text
   * drafts open their own screens, a rich-text draft as a new instance of this activity. Anything
   * else opens the book's writing index, which opens an article straight into writing.
   */
  private void openModel(basicModel model) {
    if (isEditableModel(model)) {
      showEditModelPopup(model);
      return;
    }
    if (model instanceof book_draft_rts) {
      Intent intent = new Intent(this, Activity_draft_Rt.class);
      intent.putExtra("draftUUID_Rt", model.getUuid());
      startActivity(intent);
      overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
      return;
    }
    if (model instanceof book_maps) {
      Intent intent = new Intent(this, Activity_map.class);
      intent.putExtra("map_uuid", model.getUuid());
      intent.putExtra("book_uuid", ((book_maps) model).getBook_uuid());
      startActivity(intent);
      overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
      return;
    }
    if (model instanceof book_drafts) {
      Intent intent = new Intent(this, Activity_draft.class);
      intent.putExtra("rootUUID", model.getUuid());
      intent.putExtra("targetUUID", model.getUuid());
      startActivity(intent);
      overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
      return;
    }
    Intent intent = new Intent(this, Activity_write_index.class);
    intent.putExtra("bookUUID", PickUpItemDialog.getBookUuid(model));
    if (model instanceof articles) {
      intent.putExtra("articleUUID", model.getUuid());
      intent.putExtra("autoOpenWriting", true);
    }
    startActivity(intent);
    overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
  }

  private boolean isEditableModel(basicModel model) {
    return model instanceof roles || model instanceof articles || model instanceof book_volumes;
  }

  /**
   * The intro line depends on the model type; the commit listener saves the title and brief and
   * refreshes the reference shown in the page.
   */
  private void showEditModelPopup(basicModel model) {
    PopInputFragment popInputFragment = new PopInputFragment();
    Bundle bundle = new Bundle();
    if (model instanceof roles) {
      bundle.putString("intro", "- 编辑设定");
    } else if (model instanceof articles) {
      bundle.putString("intro", "- 编辑章节");
    } else if (model instanceof book_volumes) {
      bundle.putString("intro", "- 编辑卷");
    } else {
      DataSyncManager.getInstance().showToast("编辑数据有误", DataSyncManager.TOAST_ERROR);
      return;
    }
    bundle.putString("title", model.getTitle());
    bundle.putString("brief", model.getBrief());
    popInputFragment.setArguments(bundle);
    popInputFragment.show(getSupportFragmentManager(), null);
    popInputFragment.setCommitListener((title, brief) -> saveModelTitle(model, popInputFragment, title, brief));
  }

  /**
   * An empty title keeps the popup open with a toast. Otherwise the record is marked dirty and the
   * page updates its chip text.
   */
  private void saveModelTitle(basicModel model, PopInputFragment popInputFragment, String title, String brief) {
    if (TOOLS.isNullOrEmpty(title)) {
      DataSyncManager.getInstance().showToast("请填写标题", DataSyncManager.TOAST_ERROR);
      return;
    }
    model.setTitle(title);
    model.setBrief(brief);
    DataSyncManager.getInstance().updateDirtyModel(model, false);
    updateModelRef(model);
    popInputFragment.dismiss();
  }

  /**
   * Sends the same chunkType, uuid, book_uuid and title shape that resolveModelRefs produces;
   * errors are ignored, since only the page's display is affected.
   */
  private void updateModelRef(basicModel model) {
    if (webView == null || disposed || model == null) {
      return;
    }
    try {
      JSONObject refObject = new JSONObject();
      refObject.put("chunkType", getChunkType(model));
      refObject.put("uuid", model.getUuid());
      refObject.put("book_uuid", PickUpItemDialog.getBookUuid(model));
      refObject.put("title", model.getTitle());
      String script = "window.updateQuillModelRefFromNative && window.updateQuillModelRefFromNative("
          + JSONObject.quote(refObject.toString())
          + ")";
      webView.evaluateJavascript(script, null);
    } catch (Exception e) {
    }
  }

  /**
   * Type tags exchanged with the page and with LocalDraftStore. An empty tag makes
   * resolveModelRefs skip the record.
   */
  private String getChunkType(basicModel model) {
    if (model instanceof roles) {
      return "role";
    }
    if (model instanceof articles) {
      return "article";
    }
    if (model instanceof book_volumes) {
      return "bookVolume";
    }
    if (model instanceof book_draft_rts) {
      return "bookDraftRt";
    }
    if (model instanceof book_maps) {
      return "bookMap";
    }
    if (model instanceof book_drafts) {
      return "bookDraft";
    }
    return "";
  }

  private void showExportSuccess(String displayPath) {
    loadingBarCancel();
    ExportResultPopup popup = new ExportResultPopup(this, Activity_draft_Rt::onPopupClick);
    popup.setTitle("导出成功");
    popup.titleView.setVisibility(View.GONE);
    popup.confirmButton.setText("好的");
    popup.setDetail("文件位置：" + TOOLS.coverSimpleFilePath(displayPath));
    popup.showAtLocation(getWindow().getDecorView(),
        android.view.Gravity.CENTER,
        0,
        0);
    DataSyncManager.getInstance().showToast("导出成功", DataSyncManager.MSG_TYPE_SUCCESS);
  }

  private static void onPopupClick(View view) {
    view.getId();
  }

  /**
   * Bridge and worker threads call this, so handling moves to the UI thread.
   */
  private void postExportError(String message, String purpose) {
    runOnUiThread(() -> handleExportError(purpose, message));
  }

  /**
   * A failed snapshot only logs and releases the waiting continuations, with no toast; a failed
   * user export clears the loading bar and shows the page's message, or a default one.
   */
  private void handleExportError(String purpose, String message) {
    if ("localDraft".equals(purpose)) {
      Log.e(LOG_TAG, "[草稿箱] HTML生成失败: " + message);
      runPendingAction();
      return;
    }
    if (isFinishing() || isDestroyed()) {
      return;
    }
    loadingBarCancel();
    DataSyncManager.getInstance().showToast(TextUtils.isEmpty(message) ? "导出失败" : message, DataSyncManager.TOAST_ERROR);
  }

  /**
   * Ends the current snapshot. If another was queued while the page is alive, it starts that one
   * and keeps pendingAction for after it. For example, save A starts a snapshot and save B
   * arrives: both actions are chained, snapshot 2 runs after snapshot 1, and then A runs followed
   * by B.
   */
  private void runPendingAction() {
    localDraftPending = false;
    if (localDraftQueued && webView != null && !disposed && !isDestroyed()) {
      localDraftQueued = false;
      saveLocalDraft(null);
      return;
    }
    localDraftQueued = false;
    Runnable action = pendingAction;
    pendingAction = null;
    if (action != null && !isDestroyed()) {
      action.run();
    }
  }

  /**
   * Runs the older action before the newer one, keeping the order in which saves were requested.
   */
  private Runnable combineActions(Runnable first, Runnable second) {
    return () -> {
      first.run();
      second.run();
    };
  }

  /**
   * Runs on the worker thread started by saveExportHTML. A missing name becomes title_time.html.
   * replace removes every ".html" before the base is sanitized with TOOLS.covertFileNameString, so
   * "a.html" becomes the sanitized "a" plus ".html". An existing file with that name is
   * overwritten, and the returned path is for display only.
   */
  private String exportHtmlToFile(String fileName, String htmlBase64) throws Exception {
    File documentsDir = TOOLS.commonDocumentDirPath("NovelDesk");
    if (documentsDir == null) {
      throw new IOException("无法建立导出文件夹");
    }
    if (TextUtils.isEmpty(fileName)) {
      fileName = getDocTitle() + "_" + TOOLS.getNowDateTime() + ".html";
    }
    if (!fileName.endsWith(".html")) {
      fileName += ".html";
    }
    String safeFileName = TOOLS.covertFileNameString(fileName.replace(".html", "")) + ".html";
    File file = new File(documentsDir, safeFileName);
    byte[] htmlBytes = Base64.decode(htmlBase64, Base64.DEFAULT);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(htmlBytes);
    }
    return "设备目录/Documents/NovelDesk/" + safeFileName;
  }

  /**
   * Worker-thread half of resolveMediaMap: any failure, including cooling, is reported to the page
   * as an empty map plus a message.
   */
  private void resolveMediaAsync(List<String> uuids, String requestId) {
    try {
      JSONObject mediaMap = resolveMediaUrls(uuids);
      postMediaMapResult(requestId, mediaMap, "");
    } catch (Exception e) {
      postMediaMapResult(requestId, new JSONObject(), e.getMessage());
    }
  }

  private void postMediaMapResult(String requestId, JSONObject mediaMap, String errorMessage) {
    runOnUiThread(() -> sendMediaMapResult(requestId, mediaMap, errorMessage));
  }

  /**
   * Resolves the page's pending request by requestId; the map is embedded as an object literal,
   * and the message is quoted as a string.
   */
  private void sendMediaMapResult(String requestId, JSONObject mediaMap, String errorMessage) {
    if (webView == null) {
      return;
    }
    String script = "window.resolveQuillNativeMediaMapResult("
        + JSONObject.quote(requestId)
        + ", "
        + (mediaMap == null ? "{}" : mediaMap.toString())
        + ", "
        + JSONObject.quote(errorMessage == null ? "" : errorMessage)
        + ");";
    webView.evaluateJavascript(script, null);
  }

  // Serves cached media entries and asks the server only for the rest; failed uuids are held back for a minute
  private JSONObject resolveMediaUrls(List<String> mediaUuids) throws Exception {
    // Empty uuids are dropped and duplicates collapsed, keeping first-seen order.
    LinkedHashSet<String> uuids = new LinkedHashSet<>();
    if (mediaUuids != null) {
      for (String uuid : mediaUuids) {
        if (!TextUtils.isEmpty(uuid)) {
          uuids.add(uuid);
        }
      }
    }
    if (uuids.isEmpty()) {
      return new JSONObject();
    }
    JSONObject result = new JSONObject();
    List<String> missing = new ArrayList<>();
    long now = System.currentTimeMillis();
    boolean cooling = false;
    // Sorting happens under the lock: cached uuids go straight into the result, cooling ones are
    // skipped, and the rest are requested.
    synchronized (lock) {
      for (String uuid : uuids) {
        JSONObject cached = mediaCache.get(uuid);
        if (cached != null && cached.length() > 0) {
          result.put(uuid, cached);
          continue;
        }
        Long failUntil = mediaFailUntil.get(uuid);
        if ((failUntil != null && failUntil > now) || mediaBackoffUntil > now) {
          cooling = true;
          continue;
        }
        missing.add(uuid);
      }
      if (missing.isEmpty()) {
        // Example: a is cached and b failed 20 s ago, so nothing is missing but 1 < 2; the call
        // throws so the page learns that b is unresolved instead of getting a partial map.
        if (cooling && result.length() < uuids.size()) {
          throw new IOException("图片解析冷却中");
        }
        return result;
      }
      // A global backoff or a request already in flight refuses the call instead of sending a
      // duplicate request.
      if (mediaBackoffUntil > now || resolvingMedia) {
        throw new IOException("图片解析冷却中");
      }
      // Set before leaving the lock, so the slow network call runs outside it while other callers
      // still see the in-flight state.
      resolvingMedia = true;
    }
    JSONObject requestBody = new JSONObject();
    requestBody.put("media_uuids", new JSONArray(missing));
    RequestBody body = RequestBody.create(
        requestBody.toString(),
        MediaType.parse("application/json; charset=utf-8"));
    Request request = new Request.Builder()
        .url(DataSyncManager.serverUrl("http://www.draft-host.example/api/media/resolve"))
        .header("Accept", "application/json")
        .header("Authorization", DataSyncManager.getInstance().getAuthHeader())
        .post(body)
        .build();
    try {
      try (Response response = httpClient.newCall(request).execute()) {
        String responseText = response.body() == null ? "" : response.body().string();
        JSONObject payload = new JSONObject(responseText);
        // A non-2xx status or a code other than 1 counts as failure and starts the one-minute
        // backoff.
        if (!response.isSuccessful() || payload.optInt("code") != 1) {
          Log.e(LOG_TAG, "❌ resolveMedia 返回异常: " + payload.optString("msg", "图片解析失败"));
          markMediaFailed(missing);
          throw new IOException(payload.optString("msg", "图片解析失败"));
        }
        JSONObject data = payload.optJSONObject("data");
        JSONObject mediaMap = data == null ? null : data.optJSONObject("media_map");
        // Cached entries and fetched entries are returned together; uuids missing from the
        // server's map get their own backoff in cacheMediaMap.
        result = mergeJsonObjects(result, mediaMap);
        cacheMediaMap(missing, mediaMap);
      } catch (Exception e) {
        Log.e(LOG_TAG, "❌ resolveMedia 请求失败", e);
        markMediaFailed(missing);
        throw e;
      }
    } finally {
      // Cleared on every path, success or failure, so later calls are not refused forever.
      synchronized (lock) {
        resolvingMedia = false;
      }
    }
    return result;
  }

  /**
   * Copies current through a toString round trip, so the caller's object is left unchanged; only
   * object values with non-empty keys are taken from incoming, and they replace existing keys.
   */
  private JSONObject mergeJsonObjects(JSONObject current, @Nullable JSONObject incoming) throws JSONException {
    JSONObject merged = new JSONObject(current == null ? "{}" : current.toString());
    if (incoming == null) {
      return merged;
    }
    JSONArray names = incoming.names();
    if (names == null) {
      return merged;
    }
    for (int i = 0; i < names.length(); i++) {
      String key = names.optString(i);
      JSONObject value = incoming.optJSONObject(key);
      if (!TextUtils.isEmpty(key) && value != null) {
        merged.put(key, value);
      }
    }
    return merged;
  }

  /**
   * A uuid the server left out or answered with an empty object is held back for the backoff
   * window; a resolved one is cached and its failure mark cleared.
   */
  private void cacheMediaMap(List<String> missing, @Nullable JSONObject mediaMap) {
    long now = System.currentTimeMillis();
    synchronized (lock) {
      for (String uuid : missing) {
        JSONObject value = mediaMap == null ? null : mediaMap.optJSONObject(uuid);
        if (value == null || value.length() <= 0) {
          mediaFailUntil.put(uuid, now + MEDIA_BACKOFF_MS);
          continue;
        }
        mediaCache.put(uuid, value);
        mediaFailUntil.remove(uuid);
      }
    }
  }

  /**
   * Marks each requested uuid and also sets the global backoff, so for one minute no uncached uuid
   * is requested.
   */
  private void markMediaFailed(List<String> missing) {
    long now = System.currentTimeMillis();
    long backoffUntil = now + MEDIA_BACKOFF_MS;
    synchronized (lock) {
      mediaBackoffUntil = backoffUntil;
      for (String uuid : missing) {
        mediaFailUntil.put(uuid, backoffUntil);
      }
    }
  }

  /**
   * Collects unique uuids from the page's refs and returns {"items":[...]} with the current title
   * and book for each live record. Unknown, deleted or untyped records are left out, so the page
   * can show them as missing.
   */
  private JSONObject resolveModelRefs(JSONArray refs) throws JSONException {
    JSONObject result = new JSONObject();
    JSONArray items = new JSONArray();
    LinkedHashSet<String> uuids = new LinkedHashSet<>();
    if (refs != null) {
      for (int i = 0; i < refs.length(); i++) {
        JSONObject ref = refs.optJSONObject(i);
        String uuid = ref == null ? "" : ref.optString("uuid", "");
        if (!TextUtils.isEmpty(uuid)) {
          uuids.add(uuid);
        }
      }
    }
    for (String uuid : uuids) {
      Object item = DataSyncManager.getInstance().findItemByUuid(uuid);
      if (!(item instanceof basicModel)) {
        continue;
      }
      basicModel model = (basicModel) item;
      if (model.getIs_delete() != 0) {
        continue;
      }
      String chunkType = getChunkType(model);
      if (TextUtils.isEmpty(chunkType)) {
        continue;
      }
      JSONObject ref = new JSONObject();
      ref.put("chunkType", chunkType);
      ref.put("uuid", model.getUuid());
      ref.put("book_uuid", PickUpItemDialog.getBookUuid(model));
      ref.put("title", model.getTitle());
      items.put(ref);
    }
    result.put("items", items);
    return result;
  }

  /**
   * Worker-thread half of uploadMediaImage; success or failure is reported to the page under the
   * same requestId.
   */
  private void uploadAndReport(String dataUrl, String fileName, String mimeType, String requestId) {
    try {
      byte[] imageBytes = decodeDataUrl(dataUrl);
      JSONObject uploaded = uploadImage(imageBytes, fileName, mimeType);
      postMediaUploadResult(requestId, uploaded, "");
    } catch (Exception e) {
      postMediaUploadResult(requestId, new JSONObject(), e.getMessage());
    }
  }

  private void postMediaUploadResult(String requestId, JSONObject uploaded, String errorMessage) {
    runOnUiThread(() -> sendMediaUploadResult(errorMessage, requestId, uploaded));
  }

  /**
   * Errors are also shown as a toast, because the page may only mark the image as failed.
   */
  private void sendMediaUploadResult(String errorMessage, String requestId, JSONObject uploaded) {
    if (webView == null) {
      return;
    }
    if (!TextUtils.isEmpty(errorMessage)) {
      DataSyncManager.getInstance().showToast(errorMessage, DataSyncManager.TOAST_ERROR);
    }
    String script = "window.resolveQuillNativeMediaUploadResult("
        + JSONObject.quote(requestId)
        + ", "
        + (uploaded == null ? "{}" : uploaded.toString())
        + ", "
        + JSONObject.quote(errorMessage == null ? "" : errorMessage)
        + ");";
    webView.evaluateJavascript(script, null);
  }

  /**
   * Everything after the first comma is decoded, so data-URL prefixes are ignored; text without a
   * comma is decoded whole. Empty input gives zero bytes, which uploadImage rejects.
   */
  private byte[] decodeDataUrl(String dataUrl) {
    if (TextUtils.isEmpty(dataUrl)) {
      return new byte[0];
    }
    int comma = dataUrl.indexOf(',');
    String base64 = comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl;
    return Base64.decode(base64, Base64.DEFAULT);
  }

  /**
   * Posts a multipart form with the file, owner type and draft uuid, defaulting to upload.jpeg and
   * image/jpeg. A non-2xx status or a code other than 1 throws with the server's message; success
   * returns the data object, or an empty one.
   */
  private JSONObject uploadImage(byte[] bytes, String fileName, String mimeType) throws Exception {
    if (bytes == null || bytes.length == 0) {
      throw new IOException("图片数据为空");
    }
    String safeFileName = TextUtils.isEmpty(fileName) ? "upload.jpeg" : fileName;
    RequestBody fileBody = RequestBody.create(bytes, MediaType.parse(TextUtils.isEmpty(mimeType) ? "image/jpeg" : mimeType));
    MultipartBody multipartBody = new MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("media_file", safeFileName, fileBody)
        .addFormDataPart("owner_type", OWNER_TYPE)
        .addFormDataPart("owner_uuid", draftUuid)
        .build();
    Request request = new Request.Builder()
        .url(DataSyncManager.serverUrl("http://www.draft-host.example/api/media/upload"))
        .header("Accept", "application/json")
        .header("Authorization", DataSyncManager.getInstance().getAuthHeader())
        .post(multipartBody)
        .build();
    try (Response response = httpClient.newCall(request).execute()) {
      String responseText = response.body() == null ? "" : response.body().string();
      JSONObject payload = new JSONObject(responseText);
      if (!response.isSuccessful() || payload.optInt("code") != 1) {
        throw new IOException(payload.optString("msg", "图片上传失败"));
      }
      JSONObject data = payload.optJSONObject("data");
      return data == null ? new JSONObject() : data;
    }
  }

  /**
   * Runs on a worker thread. purpose is read before any step that can throw, so a failure after
   * parsing is reported under the right purpose. Snapshots go to LocalDraftStore; the outcome is
   * only logged, and the queue is released either way.
   */
  private void handleExportHtml(String payloadJson) {
    String purpose = "manual";
    try {
      JSONObject payload = new JSONObject(payloadJson);
      String fileName = payload.optString("fileName", "");
      String htmlBase64 = payload.optString("htmlBase64", "");
      purpose = payload.optString("purpose", "manual");
      if ("localDraft".equals(purpose)) {
        String draftTitle = draft == null ? "未命名文档" : draft.getTitle();
        String ownerUuid = draft == null ? draftUuid : draft.getUuid();
        boolean saved = LocalDraftStore.saveEncodedDraft(getApplicationContext(), draftTitle, htmlBase64, ownerUuid);
        Log.d(LOG_TAG, saved ? "[草稿箱] 已保存HTML草稿或紧急恢复点" : "[草稿箱] HTML草稿保存失败");
        runOnUiThread(this::onLocalDraftSaved);
        return;
      }
      String displayPath = exportHtmlToFile(fileName, htmlBase64);
      runOnUiThread(() -> showExportResult(displayPath));
    } catch (Exception e) {
      Log.e(LOG_TAG, "❌ 保存HTML导出文件失败", e);
      postExportError("导出失败", purpose);
    }
  }

  /**
   * Refreshes the page's badge before running the continuations, which may close the activity.
   */
  private void onLocalDraftSaved() {
    pushLocalDraftCount();
    runPendingAction();
  }

  private void showExportResult(String displayPath) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    showExportSuccess(displayPath);
  }

  /**
   * Called synchronously from the bridge thread, so the download blocks the page's call until it
   * ends; any failure returns an empty string.
   */
  private String imageToDataUrl(String imageUrl) {
    if (TextUtils.isEmpty(imageUrl)) {
      return "";
    }
    try {
      byte[] imageBytes = downloadBytes(imageUrl);
      String mimeType = guessMimeType(imageUrl);
      return "data:" + mimeType + ";base64," + Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    } catch (Exception e) {
      Log.e(LOG_TAG, "❌ 导出图片读取失败", e);
      return "";
    }
  }

  private byte[] downloadBytes(String url) throws IOException {
    Request request = new Request.Builder().url(url).build();
    try (Response response = httpClient.newCall(request).execute()) {
      if (!response.isSuccessful() || response.body() == null) {
        throw new IOException("图片下载失败");
      }
      return response.body().bytes();
    }
  }

  /**
   * Matches the extension anywhere in the lowercased URL, so "x.PNG?v=1" gives image/png; anything
   * unmatched defaults to image/jpeg.
   */
  private String guessMimeType(String url) {
    String lower = TextUtils.isEmpty(url) ? "" : url.toLowerCase();
    if (lower.contains(".png")) {
      return "image/png";
    }
    if (lower.contains(".gif")) {
      return "image/gif";
    }
    if (lower.contains(".webp")) {
      return "image/webp";
    }
    if (lower.contains(".svg")) {
      return "image/svg+xml";
    }
    return "image/jpeg";
  }

  /**
   * Only key-down events count, and either Enter key works with Shift held.
   */
  private boolean isShiftEnter(KeyEvent event) {
    if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
      return false;
    }
    return (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) && event.isShiftPressed();
  }

  /**
   * Matches every action, so dispatchKeyEvent consumes both the down and up events of Ctrl+S.
   */
  private boolean isCtrlS(KeyEvent event) {
    return event != null && event.getKeyCode() == KeyEvent.KEYCODE_S && event.isCtrlPressed();
  }

  private void insertSoftBreak() {
    if (webView == null || disposed) {
      return;
    }
    webView.evaluateJavascript("window.insertQuillSoftBreak && window.insertQuillSoftBreak()", null);
  }

  /**
   * The page returns the new toolbar state; without the page function the result is true, meaning
   * visible.
   */
  private void toggleToolbar() {
    if (webView == null) {
      return;
    }
    webView.evaluateJavascript("window.toggleQuillToolbarVisible ? window.toggleQuillToolbarVisible() : true",
        rawStringResult -> setToolbarVisible(rawStringResult));
  }

  /**
   * Only the literal false counts as hidden. The button is dimmed to 0.18 while the toolbar is
   * visible and is 0.87 while it is hidden.
   */
  private void setToolbarVisible(String rawStringResult) {
    toolbarVisible = !"false".equals(rawStringResult);
    updateToolsAlpha();
  }

  private void updateToolsAlpha() {
    if (toolsButton == null) {
      return;
    }
    toolsButton.setAlpha(toolbarVisible ? 0.18f : 0.87f);
  }

  /**
   * Hiding switches the header back only when it is in editing mode, so repeated blur events do
   * not rebuild the viewing header.
   */
  private void setDoneVisible(boolean visible) {
    if (visible) {
      showDoneButton();
    } else if (doneMode) {
      showMoreButton();
    }
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (imm == null || getWindow() == null || getWindow().getDecorView() == null) {
      return;
    }
    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
  }

  /**
   * Sync end also completes a save waiting on it, clearing the loading bar and showing the toast
   * only for Ctrl+S saves.
   */
  @Override
  public void getMsgDone(MessageEvent msgEvent) {
    if (msgEvent.getType() == R.string.notify_syncStart) {
      startSyncAnimation();
    } else if (msgEvent.getType() == R.string.notify_syncEnd) {
      stopSyncAnimation();
      if (savePending) {
        savePending = false;
        loadingBarCancel();
        if (showSaveToast) {
          showSaveToast = false;
          DataSyncManager.getInstance().showToast("保存成功", DataSyncManager.MSG_TYPE_SUCCESS);
        }
      }
    }
  }

  /**
   * Ctrl+S is always consumed, but saves only on the first key-down in editing mode, so held or
   * released keys do not trigger more saves. Shift+Enter inserts a soft break instead of a new
   * paragraph.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (isCtrlS(event)) {
      if (doneMode && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        saveFromKeyboard();
      }
      return true;
    }
    if (isShiftEnter(event)) {
      insertSoftBreak();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Starts a sync; its end event finishes any save waiting through savePending.
   */
  private static void flushDatabase() {
    DataSyncManager.getInstance().startSync();
  }

  /**
   * Saves the editor state before the handler is cleared. Clearing removes the auto-save tick and
   * any other pending callback on this handler, such as the local-draft timeout.
   */
  @Override
  protected void onPause() {
    fetchEditorStateThen(null);
    handler.removeCallbacksAndMessages(null);
    super.onPause();
  }

  /**
   * saving is reset so an exit can be tried again after returning. The auto-save restarts from a
   * full interval, but only once the page has loaded and the timer exists.
   */
  @Override
  protected void onResume() {
    super.onResume();
    saving = false;
    pushLocalDraftCount();
    if (pageLoaded && autoSaveRunnable != null) {
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(autoSaveRunnable, AUTO_SAVE_INTERVAL_MS);
    }
  }

  /**
   * Delivers the picked uris, or null on cancel, to the page exactly once and clears the callback;
   * other request codes are ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != REQUEST_FILE_CHOOSER) {
      return;
    }
    Log.d(LOG_TAG, "[Quill选图] onActivityResult resultCode=" + resultCode + ", data=" + data);
    if (data != null) {
      Log.d(LOG_TAG, "[Quill选图] dataUri=" + data.getData() + ", clipDataCount=" + (data.getClipData() == null ? 0 : data.getClipData().getItemCount()));
      if (data.getClipData() != null) {
        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
          Log.d(LOG_TAG, "[Quill选图] clipData[" + i + "]=" + data.getClipData().getItemAt(i).getUri());
        }
      }
    }
    if (filePathCallback == null) {
      Log.d(LOG_TAG, "[Quill选图] filePathCallback为空，无法回传给WebView");
      return;
    }
    Uri[] results = parseFileChooserResult(resultCode, data);
    Log.d(LOG_TAG, "[Quill选图] parseResult count=" + (results == null ? 0 : results.length));
    if (results != null) {
      for (int i = 0; i < results.length; i++) {
        Log.d(LOG_TAG, "[Quill选图] result[" + i + "]=" + results[i]);
      }
    }
    filePathCallback.onReceiveValue(results);
    filePathCallback = null;
  }

  /**
   * Clip data items come first, then the single data uri unless it is already among them. When
   * both are empty, the platform's parser decides; a cancelled or empty result is null.
   */
  private Uri[] parseFileChooserResult(int resultCode, @Nullable Intent data) {
    if (resultCode != RESULT_OK || data == null) {
      return null;
    }
    List<Uri> uris = new ArrayList<>();
    if (data.getClipData() != null) {
      for (int i = 0; i < data.getClipData().getItemCount(); i++) {
        Uri uri = data.getClipData().getItemAt(i).getUri();
        if (uri != null) {
          uris.add(uri);
        }
      }
    }
    Uri dataUri = data.getData();
    if (dataUri != null && !uris.contains(dataUri)) {
      uris.add(dataUri);
    }
    return uris.isEmpty() ? WebChromeClient.FileChooserParams.parseResult(resultCode, data) : uris.toArray(new Uri[0]);
  }

  /**
   * Back opens a confirm popup instead of closing, so leaving always goes through saveAndExit.
   */
  @Override
  public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      showExitPopup();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void showExitPopup() {
    exitPopup = new ConfirmPopup(this, this::onExitPopupClick);
    exitPopup.setMessage("退出？");
    ViewGroup parent = (ViewGroup) getWindow().getDecorView();
    exitPopup.showAtLocation(parent, android.view.Gravity.CENTER, 0, 0);
  }

  /**
   * The handler and animator are stopped first; listeners are removed before cancel so the
   * wind-down set does not start on a closing screen. disposeWebView returns early if
   * finishActivity already ran it.
   */
  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    if (syncAnimator != null) {
      syncAnimator.removeAllListeners();
      syncAnimator.cancel();
      syncAnimator = null;
    }
    disposeWebView();
    super.onDestroy();
  }

  private class JsBridge {
    @JavascriptInterface
    public void onExportHTMLError(String message, String purpose) {
      postExportError(message, purpose);
    }

    @JavascriptInterface
    public void onQuillContentRenderReady(boolean ok, String message) {
      runOnUiThread(() -> onRenderReady(ok, message));
    }

    /**
     * A failed render still counts as ready, so the fallback does nothing and the loading bar
     * ends.
     */
    private void onRenderReady(boolean ok, String message) {
      renderReady = true;
      Log.d(LOG_TAG, "✅ Quill 内容渲染完成 ok=" + ok + " message=" + (message == null ? "" : message));
      restoreScrollPosition();
      loadingBarCancel();
    }

    @JavascriptInterface
    public void onQuillEditFocusChanged(boolean editingMode) {
      runOnUiThread(() -> onEditFocusChanged(editingMode));
    }

    private void onEditFocusChanged(boolean editingMode) {
      setDoneVisible(editingMode);
    }

    @JavascriptInterface
    public void openModelRefPicker(String refJson) {
      runOnUiThread(() -> onOpenModelRefPicker(refJson));
    }

    @JavascriptInterface
    public void openModelRef(String refJson) {
      runOnUiThread(() -> onOpenModelRef(refJson));
    }

    /**
     * The page's argument is ignored; the content is read back from the page like an auto-save
     * tick.
     */
    @JavascriptInterface
    public void save(String contentBase64) {
      runOnUiThread(this::saveFromPage);
    }

    /**
     * Decoding and writing the file happen on a new thread, so the page's call returns at once.
     */
    @JavascriptInterface
    public void saveExportHTML(String payloadJson) {
      new Thread(() -> handleExportHtml(payloadJson)).start();
    }

    /**
     * Returns at once; the result arrives later through resolveQuillNativeMediaMapResult under the
     * page's requestId, and a bad payload is only logged.
     */
    @JavascriptInterface
    public String resolveMediaMap(String payloadJson) {
      try {
        JSONObject payload = new JSONObject(payloadJson);
        String requestId = payload.optString("requestId", "");
        JSONArray mediaUuids = payload.optJSONArray("media_uuids");
        List<String> uuids = new ArrayList<>();
        if (mediaUuids != null) {
          for (int i = 0; i < mediaUuids.length(); i++) {
            String uuid = mediaUuids.optString(i);
            if (!TextUtils.isEmpty(uuid)) {
              uuids.add(uuid);
            }
          }
        }
        new Thread(() -> resolveMediaAsync(uuids, requestId)).start();
      } catch (Exception e) {
        Log.e(LOG_TAG, "❌ resolveMediaMap 参数解析失败", e);
      }
      return "";
    }

    /**
     * Synchronous variant used for export: it blocks until resolved and answers "{}" on any
     * failure, including cooling.
     */
    @JavascriptInterface
    public String resolveExportMediaMap(String payloadJson) {
      try {
        JSONObject payload = new JSONObject(payloadJson);
        JSONArray mediaUuids = payload.optJSONArray("media_uuids");
        List<String> uuids = new ArrayList<>();
        if (mediaUuids != null) {
          for (int i = 0; i < mediaUuids.length(); i++) {
            String uuid = mediaUuids.optString(i);
            if (!TextUtils.isEmpty(uuid)) {
              uuids.add(uuid);
            }
          }
        }
        JSONObject mediaMap = resolveMediaUrls(uuids);
        return mediaMap == null ? "{}" : mediaMap.toString();
      } catch (Exception e) {
        Log.e(LOG_TAG, "❌ 导出图片映射解析失败", e);
        return "{}";
      }
    }

    @JavascriptInterface
    public String imageUrlToDataURL(String imageUrl) {
      return imageToDataUrl(imageUrl);
    }

    @JavascriptInterface
    public boolean isNetworkAvailable() {
      return TOOLS.isNetworkAvailable(Activity_draft_Rt.this);
    }

    /**
     * Without a network, the failure is reported through the normal upload-result path, so the
     * page's request still completes; otherwise the upload runs on a new thread.
     */
    @JavascriptInterface
    public String uploadMediaImage(String payloadJson) {
      try {
        JSONObject payload = new JSONObject(payloadJson);
        String requestId = payload.optString("requestId", "");
        String fileName = payload.optString("fileName", "upload.jpeg");
        String mimeType = payload.optString("mimeType", "image/jpeg");
        String dataUrl = payload.optString("dataUrl", "");
        if (!TOOLS.isNetworkAvailable(Activity_draft_Rt.this)) {
          postMediaUploadResult(requestId, new JSONObject(), "当前无网络,无法使用图片功能");
          return "";
        }
        new Thread(() ->
            uploadAndReport(dataUrl, fileName, mimeType, requestId)).start();
      } catch (Exception e) {
        Log.e(LOG_TAG, "❌ uploadMediaImage 参数解析失败", e);
      }
      return "";
    }

    /**
     * Returns the resolved references directly; a bad payload gives an empty items array, so the
     * page always gets the same shape.
     */
    @JavascriptInterface
    public String resolveModelRefMap(String payloadJson) {
      try {
        JSONObject payload = new JSONObject(payloadJson);
        JSONArray refs = payload.optJSONArray("refs");
        return resolveModelRefs(refs).toString();
      } catch (Exception e) {
        Log.e(LOG_TAG, "❌ resolveModelRefMap 参数解析失败", e);
        return "{\"items\":[]}";
      }
    }

    private void saveFromPage() {
      fetchEditorStateThen(null);
    }
  }
}
