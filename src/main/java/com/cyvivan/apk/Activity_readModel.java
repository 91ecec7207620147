/*
 * Shows one book's articles for reading, either as a scrolling list with one row per article or as
 * a ViewPager of pages, with an outline list for jumping between articles. Page mode cuts each
 * body into ReadPage spans with StaticLayout. A small window around the reading position is built
 * first on a cached thread pool, while the whole book is built on a two-thread pool and streamed
 * into the pager. Results are kept in memory per layout key and persisted per article through
 * DataSyncManager on a single-thread executor, and layoutToken and pageKey let the UI thread drop
 * results of an older request. Reading aloud binds ReadingAloudService, speaks one sentence at a
 * time under a fresh utterance token, highlights and follows that sentence, and saves the position
 * per book; staged role titles found in bodies become underlined spans that open an edit dialog.
 */
package com.cyvivan.apk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.reading.ReadingAloudService;
import com.cyvivan.apk.reading.TextSegmenter;
import com.cyvivan.apk.utils.TOOLS;

import event.MessageEvent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Setup runs in setUpViewAndData rather than onCreate, and the loading bar, night mode and event
 * hooks used below (loadingBarShow, loadingBarCancel, isNightMode, setEnableNightMode, getMsgDone)
 * come from Activity_base.
 */
public class Activity_readModel extends Activity_base {

    /**
     * Written into the persisted cache root and into each entry, and embedded in every per-article
     * cache key. A stored root with another version is discarded on load, so raising this number
     * invalidates all persisted pagination at once.
     */
    private static final int READING_CONFIG_VERSION = 1;

    /**
     * A dedicated subclass lets applyReadingHighlight find and remove its own sentence highlight
     * by type, without touching any other background span in the text.
     */
    private static class ReadingAloudHighlightSpan extends BackgroundColorSpan {

        ReadingAloudHighlightSpan(int color) {
            super(color);
        }
    }

    @BindView(R.id.readmodel_bg_img)
    ImageView readmodelBgImg;
    @BindView(R.id.readmodel_article_title_row)
    FrameLayout readmodelArticleTitleRow;
    @BindView(R.id.readmodel_article_title)
    TextView readmodelArticleTitle;
    @BindView(R.id.readmodel_book_title)
    TextView readmodelBookTitle;
    @BindView(R.id.readmodel_title_textsubsize)
    Button readmodelTitleTextsubsize;
    @BindView(R.id.readmodel_title_textaddsize)
    Button readmodelTitleTextaddsize;
    @BindView(R.id.readmodel_title_outline)
    Button readmodelTitleOutline;
    @BindView(R.id.readmodel_title_bg)
    ImageButton readmodelTitleBg;
    /**
     * The scroll list, the outline list and the pager share one area; toggleOutline and
     * toggleReadModelPageMode decide which of them is visible, and updateReadingAloudBar pads both
     * lists.
     */
    @BindView(R.id.readmodel_list_view)
    ListView readmodelListView;
    @BindView(R.id.readmodel_outline_list_view)
    ListView readmodelOutlineListView;
    @BindView(R.id.readmodel_article_fullscreen_exit)
    ImageView readmodelArticleFullscreenExit;
    @BindView(R.id.readmodel_view_pager)
    ViewPager readmodelViewPager;
    /**
     * Both menus are hidden while fullscreen is on and shown again by setFullscreen(false, ...).
     */
    @BindView(R.id.readmodel_top_menu)
    LinearLayout readmodelTopMenu;
    @BindView(R.id.readmodel_bottom_menu)
    LinearLayout readmodelBottomMenu;

    /**
     * Article order from getArticleArrInOrder; a position in this list is the articleIndex used by
     * ReadPage, both adapters, the cell tags and the reading segments.
     */
    List<articles> articles;
    private ReadModelAdapter bodyAdapter;
    private ReadModelAdapter outlineAdapter;
    private Map<String, String> readBgMap;
    /**
     * Resolved by applyTextColor from the per-background color map; used for list cells, page
     * views and the role click spans.
     */
    private int textColor;
    private boolean fullscreen = false;
    /**
     * Persisted setting; while true no role spans are built and getRoleHighlights returns an empty
     * list.
     */
    private boolean roleHidden = false;
    /**
     * statusBarHidden marks that immersive flags are applied; savedUiVisibility holds the flags
     * from before, so leaving fullscreen restores them.
     */
    private boolean statusBarHidden = false;
    private int savedUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    /**
     * pageMode selects the pager; pageModeReady is set only once page mode has been entered and
     * the pager can be measured, and it gates pagination, page appends and progress updates.
     */
    boolean pageMode = false;
    private boolean pageModeReady = false;
    /**
     * currentArticleIndex follows the selected page; pageArticleIndex and pageOffset remember the
     * reading position so a repagination can reopen the page that holds that offset.
     */
    private int currentArticleIndex = 0;
    private int pageArticleIndex = 0;
    private int pageOffset = 0;
    private int pageWidth = 0;
    private int pageHeight = 0;
    /**
     * Raised on each layout or configuration change; a delayed repagination runs only if no newer
     * change has arrived, so a burst of changes triggers one repagination.
     */
    private int layoutChangeSeq = 0;
    /**
     * Mirror of the pager's scroll state; page-list swaps and appends are postponed while it is
     * not idle, and pageScrolling marks that the current scroll began with a drag.
     */
    private int pageScrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean pageScrolling = false;
    /**
     * Namespaces the persisted pagination cache and the reading progress keys per book.
     */
    private String bookUuid = "";
    private ReadPagerAdapter pagerAdapter;
    /**
     * Backing list of the pager adapter, changed only on the UI thread by setPagesAndShow and the
     * two append methods.
     */
    private final List<ReadPage> pages = new ArrayList<>();
    /**
     * cachedExecutor runs the quick PaginateTask and ArticlePagesTask jobs, paginateExecutor runs
     * at most two whole-book ChapterLoadTask jobs at once, and dbExecutor serializes writes of the
     * persisted cache.
     */
    private final ExecutorService cachedExecutor = Executors.newCachedThreadPool();
    private final ExecutorService paginateExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * The PaginateTask in flight, cancelled with interruption whenever a newer page request
     * starts.
     */
    private Future<?> paginateFuture;
    /**
     * Raised for each new layout request and compared on the UI thread against the value a task
     * captured, so results of superseded requests are thrown away.
     */
    volatile int layoutToken = 0;
    /**
     * Complete book paginations keyed by buildLayoutKey; pendingPageCache holds partial windows
     * under the same keys, and pageCacheKeys orders both from least to most recently used.
     */
    final Map<String, List<ReadPage>> pageCache = new HashMap<>();
    private final Map<String, List<ReadPage>> pendingPageCache = new HashMap<>();
    private final List<String> pageCacheKeys = new ArrayList<>();
    /**
     * Whole-book tasks in flight per layout key; startPaginateTask uses it to avoid duplicates,
     * and progress posts are dropped once a key is gone from it.
     */
    final Map<String, Future<?>> paginateTasks = new HashMap<>();
    /**
     * Layout key of the pagination currently shown or being built; background results for any
     * other key are ignored.
     */
    String pageKey = "";
    /**
     * Progress of whole-book pagination, appended to the article title by getProgressSuffix while
     * progressVisible is true and progressKey matches pageKey.
     */
    private String progressKey = "";
    private int progressPercent = 0;
    private boolean progressVisible = false;
    /**
     * While true, getItemPosition answers POSITION_UNCHANGED, so appending pages keeps the
     * existing page views instead of rebuilding them all.
     */
    private boolean pagerRefreshing = false;
    /**
     * Record the article and end offset for which prePaginateNext last requested follow-up pages,
     * so the same request is not sent twice; setPagesAndShow resets both to -1.
     */
    private int highlightArticle = -1;
    private int highlightEnd = -1;

    /**
     * One page as a span of one article body: ReadPage(2, 1200, 450) shows characters 1200 to 1649
     * of article 2. An articleIndex of -1 marks the single placeholder page used when nothing was
     * paginated.
     */
    static class ReadPage {

        final int articleIndex;
        final int startOffset;
        final int length;

        ReadPage(int articleIndex, int startOffset, int length) {
            this.articleIndex = articleIndex;
            this.startOffset = startOffset;
            this.length = length;
        }
    }

    /**
     * Used both to show a page and, in paginateAndShow and prePaginateNext, as a measuring sample,
     * so pagination sees the same paddings, line spacing and paint as the displayed page; styling
     * changed here changes both together.
     */
    private TextView createPageTextView() {
        PageTextView view = new PageTextView(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setGravity(Gravity.TOP | Gravity.START);
        styleBodyText(view, true);
        view.setTextColor(textColor);
        view.setTextSize(getTextSize());
        return view;
    }

    // Loads the persisted pagination cache and drops entries of removed or modified articles.
    private synchronized Map<String, Object> loadPageCacheMap() {
        // The stored map is copied, so edits below only take effect through setSpValue.
        Object value = DataSyncManager.getInstance().getSpValue(getPageCacheKey(), new HashMap<String, Object>());
        Map<String, Object> root = value instanceof Map ? new HashMap<>((Map<String, Object>) value) : new HashMap<String, Object>();
        Object articlesValue = root.get("articles");
        // A wrong version or a missing articles map starts a fresh root; toInt of a missing
        // version gives 0, which never matches READING_CONFIG_VERSION.
        boolean dirty = toInt(root.get("version")) != READING_CONFIG_VERSION || !(articlesValue instanceof Map);
        if (dirty) {
            // The fresh root is written back only when something non-empty was stored, so an
            // absent cache does not cause a write on each load.
            dirty = value instanceof Map && !((Map<?, ?>) value).isEmpty();
            root.clear();
            root.put("version", READING_CONFIG_VERSION);
            root.put("articles", new HashMap<String, Object>());
            articlesValue = root.get("articles");
        }
        Map<String, Object> articlesCache = new HashMap<>((Map<String, Object>) articlesValue);

        // Current articles by uuid with their modify time; articles without a uuid are skipped and
        // so never keep cached pages.
        Set<String> uuids = new HashSet<>();
        Map<String, Long> modifyAt = new HashMap<>();
        for (articles article : articles) {
            String uuid = article.getUuid() == null ? "" : article.getUuid();
            if (uuid.length() == 0) continue;
            uuids.add(uuid);
            modifyAt.put(uuid, article.getModify_at());
        }
        // Iterates over a copy of the keys, because entries are removed inside the loop.
        for (String key : new ArrayList<>(articlesCache.keySet())) {
            if (!uuids.contains(key)) {
                articlesCache.remove(key);
                dirty = true;
                continue;
            }
            Object articleValue = articlesCache.get(key);
            if (!(articleValue instanceof Map)) {
                articlesCache.remove(key);
                dirty = true;
                continue;
            }
            Map<String, Object> entries = new HashMap<>((Map<String, Object>) articleValue);
            long expectedModifyAt = modifyAt.containsKey(key) ? modifyAt.get(key) : 0;
            for (String entryKey : new ArrayList<>(entries.keySet())) {
                Object entryValue = entries.get(entryKey);
                // An entry survives only when its stored modifyAt equals the article's current
                // one, so any edit of an article drops all of its layouts; toLong accepts stored
                // values that come back as another Number type or as text.
                if (!(entryValue instanceof Map) || toLong(((Map<String, Object>) entryValue).get("modifyAt")) != expectedModifyAt) {
                    entries.remove(entryKey);
                    dirty = true;
                }
            }
            if (entries.isEmpty()) {
                articlesCache.remove(key);
                dirty = true;
            } else {
                articlesCache.put(key, entries);
            }
        }
        root.put("articles", articlesCache);
        // Written back only if pruning changed something. The method is synchronized on the
        // activity, as is the writer in saveCachedPagesToDb, so a prune and a save never
        // interleave.
        if (dirty) DataSyncManager.getInstance().setSpValue(getPageCacheKey(), root);
        return root;
    }

    /**
     * Loads and prunes the whole persisted map on each call; loops use the four-argument form with
     * one shared map, as paginateAllArticles and findNeighborPages do.
     */
    private List<ReadPage> loadCachedPages(int articleIndex, String layoutKey, List<String> bodies) {
        return loadCachedPages(articleIndex, layoutKey, bodies, loadPageCacheMap());
    }

    private List<ReadPage> loadCachedPages(int articleIndex, String layoutKey, List<String> bodies, Map<String, Object> cache) {
        // Any mismatch returns null rather than a partial list, and callers treat null as a cache
        // miss.
        if (articleIndex < 0 || articleIndex >= articles.size()) return null;
        articles article = articles.get(articleIndex);
        String articleUuid = article.getUuid() == null ? "" : article.getUuid();
        Object articleValue = cache.get("articles");
        if (!(articleValue instanceof Map)) return null;
        Object cacheValue = ((Map<String, Object>) articleValue).get(articleUuid);
        if (!(cacheValue instanceof Map)) return null;
        // The key is rebuilt from the article's current uuid and modify time, so an entry stored
        // for an older state of the article cannot match.
        String cacheKey = buildCacheKey(articleIndex, layoutKey);
        Object entryValue = ((Map<String, Object>) cacheValue).get(cacheKey);
        if (!(entryValue instanceof Map)) return null;

        Map<String, Object> entry = (Map<String, Object>) entryValue;
        // All four stored identity fields must equal the current values before the page list is
        // trusted.
        if (!articleUuid.equals(entry.get("articleUUID")) || toLong(entry.get("modifyAt")) != article.getModify_at() || !layoutKey.equals(entry.get("layoutKey")) || !cacheKey.equals(entry.get("cacheKey"))) return null;
        Object pagesValue = entry.get("pages");
        if (!(pagesValue instanceof List) || ((List<?>) pagesValue).isEmpty()) return null;

        String body = bodies.get(articleIndex);
        List<ReadPage> cachedPages = new ArrayList<>();
        for (Object item : (List<?>) pagesValue) {
            if (!(item instanceof Map)) return null;
            Map<String, Object> pageMap = (Map<String, Object>) item;
            int offset = toInt(pageMap.get("startOffset"));
            int length = toInt(pageMap.get("length"));
            // Each page is checked against the current body, and one bad page rejects the whole
            // entry. Example: body length 1000, offset 900, length 150 gives 150 > 100, so null is
            // returned.
            if (length <= 0 || offset < 0 || offset >= body.length() || length > body.length() - offset) return null;
            cachedPages.add(new ReadPage(articleIndex, offset, length));
        }
        return cachedPages;
    }

    private void saveCachedPagesToDb(List<ReadPage> built, String layoutKey) {
        // Nothing is queued once onDestroy has shut dbExecutor down; submitting then would be
        // rejected.
        if (built == null || built.isEmpty() || articles == null || articles.isEmpty() || dbExecutor.isShutdown()) return;
        // Snapshots are taken on the calling thread, so later changes to articles or to the built
        // list do not reach the write.
        List<articles> articleSnapshot = new ArrayList<>(articles);
        List<ReadPage> pageSnapshot = new ArrayList<>(built);
        String pageCacheKey = getPageCacheKey();
        dbExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Same monitor as the synchronized loadPageCacheMap, so the read, merge and write
                // happen as one step against a concurrent prune.
                synchronized (Activity_readModel.this) {
                Object value = DataSyncManager.getInstance().getSpValue(pageCacheKey, new HashMap<String, Object>());
                Map<String, Object> root = value instanceof Map ? new HashMap<>((Map<String, Object>) value) : new HashMap<String, Object>();
                Object articlesValue = root.get("articles");
                if (toInt(root.get("version")) != READING_CONFIG_VERSION || !(articlesValue instanceof Map)) {
                    root.clear();
                    root.put("version", READING_CONFIG_VERSION);
                    articlesValue = new HashMap<String, Object>();
                }
                Map<String, Object> allArticles = new HashMap<>((Map<String, Object>) articlesValue);
                Set<String> articleUuids = new HashSet<>();
                // Pages are matched to articles by position i in the snapshot, so the built list
                // must come from the same article order.
                for (int i = 0; i < articleSnapshot.size(); i++) {
                    articles article = articleSnapshot.get(i);
                    String uuid = article.getUuid() == null ? "" : article.getUuid();
                    if (uuid.length() == 0) continue;
                    articleUuids.add(uuid);
                    List<Map<String, Object>> pageList = new ArrayList<>();
                    for (ReadPage page : pageSnapshot) {
                        if (page.articleIndex != i) continue;
                        Map<String, Object> pageMap = new HashMap<>();
                        pageMap.put("startOffset", page.startOffset);
                        pageMap.put("length", page.length);
                        pageList.add(pageMap);
                    }
                    // Articles without pages in this batch keep whatever entries they already had.
                    if (pageList.isEmpty()) continue;

                    // Same format as buildCacheKey; loadCachedPages compares this stored key with
                    // a rebuilt one, so the two formats have to change together.
                    String cacheKey = "article-v" + READING_CONFIG_VERSION + "-" + uuid + "-" + article.getModify_at() + "-" + layoutKey;
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("version", READING_CONFIG_VERSION);
                    entry.put("cacheKey", cacheKey);
                    entry.put("articleUUID", uuid);
                    entry.put("modifyAt", article.getModify_at());
                    entry.put("layoutKey", layoutKey);
                    entry.put("pages", pageList);
                    entry.put("createdAt", TOOLS.getNowDateTimeTOMilliSeconds());

                    Object articleValue = allArticles.get(uuid);
                    Map<String, Object> articleCache = articleValue instanceof Map ? new HashMap<>(
                            (Map<String, Object>) articleValue) : new HashMap<String, Object>();
                    // Entries are keyed by cacheKey inside each article, so layouts for several
                    // screen sizes or text sizes coexist for one article.
                    articleCache.put(cacheKey, entry);
                    allArticles.put(uuid, articleCache);
                }
                // Removes articles that are no longer in the book.
                for (String uuid : new ArrayList<>(allArticles.keySet())) {
                    if (!articleUuids.contains(uuid)) allArticles.remove(uuid);
                }
                root.put("version", READING_CONFIG_VERSION);
                root.put("articles", allArticles);
                DataSyncManager.getInstance().setSpValue(pageCacheKey, root);
                }
            }
        });
    }

    private String getPageCacheKey() {
        return "readingPaginationCache_" + bookUuid;
    }

    /**
     * An index outside the list gives an empty key.
     */
    private String buildCacheKey(int articleIndex, String layoutKey) {
        if (articleIndex < 0 || articleIndex >= articles.size()) return "";
        articles article = articles.get(articleIndex);
        return "article-v" + READING_CONFIG_VERSION + "-" + (article.getUuid() == null ? "" : article.getUuid()) + "-" + article.getModify_at() + "-" + layoutKey;
    }

    /**
     * The in-memory key adds every article's uuid and modify time to the layout signature, so
     * adding, removing, reordering or editing any article yields a new key. Example:
     * "readpage-v2-B-sig|a1,100|a2,200".
     */
    private String buildLayoutKey(String layoutKey) {
        StringBuilder key = new StringBuilder();
        key.append("readpage-v2-").append(bookUuid).append("-").append(layoutKey);
        if (articles == null) return key.toString();
        for (articles article : articles) {
            key.append("|").append(article.getUuid() == null ? "" : article.getUuid()).append(",").append(article.getModify_at());
        }
        return key.toString();
    }

    /**
     * Rebuilds the whole book from persisted pages only; one article without a valid entry makes
     * the result null so the caller paginates instead.
     */
    private List<ReadPage> paginateAllArticles(String layoutKey, List<String> bodies) {
        List<ReadPage> built = new ArrayList<>();
        Map<String, Object> cache = loadPageCacheMap();
        for (int i = 0; i < articles.size(); i++) {
            List<ReadPage> pages = loadCachedPages(i, layoutKey, bodies, cache);
            if (pages == null || pages.isEmpty()) return null;
            built.addAll(pages);
        }
        return built;
    }

    /**
     * Promotes a complete result: it enters pageCache, its partial window is dropped, it becomes
     * most recently used, and it is persisted.
     */
    final void cachePages(String key, List<ReadPage> value, String layoutKey) {
        if (value == null || value.isEmpty()) return;
        pageCache.put(key, new ArrayList<>(value));
        pendingPageCache.remove(key);
        touchPageKey(key);
        saveCachedPagesToDb(value, layoutKey);
    }

    final void showPaginatedPages(String key, int width, int height) {
        // A result for another layout, or one arriving after leaving page mode or finishing, is
        // not shown.
        if (!pageMode || isFinishing() || isDestroyed() || !key.equals(pageKey)) return;
        List<ReadPage> built = pageCache.get(key);
        if (built == null || built.isEmpty()) return;
        // While the pager scrolls, showing is retried every 80 ms until the scroll is idle, so the
        // page list is not swapped mid-gesture.
        if (pageScrollState != ViewPager.SCROLL_STATE_IDLE) {
            readmodelViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPaginatedPages(key, width, height);
                }
            }, 80);
            return;
        }
        // The remembered offset is reused only if it belongs to the clamped article; otherwise the
        // article is opened at its start.
        int articleIndex = Math.max(0, Math.min(pageArticleIndex, articles.size() - 1));
        int startOffset = pageArticleIndex == articleIndex ? pageOffset : 0;
        // Raising the token also makes a PaginateTask still running for this key discard its
        // window, since the full book is about to be shown.
        layoutToken++;
        if (paginateFuture != null) paginateFuture.cancel(true);
        loadingBarCancel();
        setPagesAndShow(built, articleIndex, startOffset, width, height, false);
    }

    /**
     * Runs on a paginateExecutor thread. Each article reuses persisted pages when valid and is
     * laid out otherwise, and the growing list is posted to the UI every three pages and after
     * each article so appendPaginatedPages can extend the pager. Progress counts each article as
     * at least one character, matching totalCharCount: bodies of 300 and 700 characters give 30%
     * after the first article, and the value is capped at 99.
     */
    final List<ReadPage> paginateLayout(List<String> bodies, String layoutKey, int textWidth, int textHeight, TextPaint basePaint, final String key, final long totalChars) {
        final List<ReadPage> built = new ArrayList<>();
        Map<String, Object> cache = loadPageCacheMap();
        long consumedChars = 0;
        int lastProgress = -1;
        for (int i = 0; i < bodies.size(); i++) {
            // On interruption the partial list is returned; ChapterLoadTask checks the interrupt
            // flag again and drops it.
            if (Thread.currentThread().isInterrupted()) return built;
            String body = bodies.get(i);
            List<ReadPage> cached = loadCachedPages(i, layoutKey, bodies, cache);
            if (cached != null && !cached.isEmpty()) {
                built.addAll(cached);
                postPartialPages(key, new ArrayList<>(built));
            } else {
                // Captured because the anonymous listener needs an effectively final value; page
                // offsets are relative to the article, so this turns them into book-wide progress.
                final long consumedBefore = consumedChars;
                paginateTextCore(i, 0, body, textWidth, textHeight, basePaint, Integer.MAX_VALUE, new PageSpanListener() {
                    @Override
                    public void onPageSpan(ReadPage page) {
                        built.add(page);
                        if (built.size() % 3 == 0) {
                            postPartialPages(key, new ArrayList<>(built));
                            postPaginationProgress(key, consumedBefore + page.startOffset + page.length, totalChars);
                        }
                    }
                });
                postPartialPages(key, new ArrayList<>(built));
            }
            // Math.max mirrors totalCharCount, so the running count ends at the same total.
            consumedChars += Math.max(1, body == null ? 0 : body.length());
            int progress = (int) Math.max(0, Math.min(99, consumedChars * 100 / Math.max(1, totalChars)));
            if (progress != lastProgress) {
                lastProgress = progress;
                postPaginationProgress(key, consumedChars, totalChars);
            }
        }
        return built;
    }

    // Paginates the whole book in the background and shows it once done.
    private static class ChapterLoadTask implements Runnable {

        /**
         * Held weakly so a queued or running task does not keep a finished activity alive.
         */
        private final WeakReference<Activity_readModel> activityRef;
        private final List<String> bodies;
        private final String layoutKey;
        private final int textWidth;
        private final int textHeight;
        private final TextPaint basePaint;
        private final String key;
        private final long totalChars;
        private final int viewWidth;
        private final int viewHeight;

        ChapterLoadTask(Activity_readModel a, List<String> bodies, String layoutKey, int textWidth, int textHeight, TextPaint basePaint, String key, long totalChars, int viewWidth, int viewHeight) {
            this.activityRef = new WeakReference<>(a);
            this.bodies = bodies;
            this.layoutKey = layoutKey;
            this.textWidth = textWidth;
            this.textHeight = textHeight;
            this.basePaint = basePaint;
            this.key = key;
            this.totalChars = totalChars;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }

        @Override
        public void run() {
            Activity_readModel a = activityRef.get();
            // Checked before the long pagination, which is skipped for a finishing activity.
            if (a == null || a.isFinishing() || a.isDestroyed()) return;
            final List<ReadPage> built = a.paginateLayout(bodies, layoutKey, textWidth, textHeight, basePaint, key, totalChars);
            // An interrupted task, cancelled by cancelAllPagination or shutdownNow, posts nothing.
            if (Thread.currentThread().isInterrupted()) return;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity_readModel a = activityRef.get();
                    if (a == null) return;
                    // The task entry is removed and its progress cleared even when the result is
                    // empty, so a later request for this key can start a new task.
                    a.paginateTasks.remove(key);
                    a.clearProgressIfMatches(key);
                    if (a.isFinishing() || a.isDestroyed() || built == null || built.isEmpty()) return;
                    // Caching happens even when page mode has been left, so a later return to page
                    // mode with the same layout can show the book at once; showPaginatedPages then
                    // decides whether to display it.
                    a.cachePages(key, built, layoutKey);
                    a.showPaginatedPages(key, viewWidth, viewHeight);
                }
            });
        }
    }

    /**
     * Same as paginateTextCore without a per-page callback.
     */
    final List<ReadPage> paginateText(int articleIndex, int baseOffset, String text, int width, int height, TextPaint basePaint, int maxPages) {
        return paginateTextCore(articleIndex, baseOffset, text, width, height, basePaint, maxPages, null);
    }

    // Lays out the text in growing windows and cuts it into pages that fit the given height.
    private List<ReadPage> paginateTextCore(int articleIndex, int baseOffset, String text, int width, int height, TextPaint basePaint, int maxPages, PageSpanListener listener) {
        // Lays out at most a window of text at a time, starting at 6000 characters, to bound
        // StaticLayout cost on long bodies. Page offsets are article-relative: baseOffset plus
        // windowStart plus the line start inside the window.
        List<ReadPage> pages = new ArrayList<>();
        if (TOOLS.isNullOrEmpty(text)) return pages;
        TextPaint paint = new TextPaint(basePaint);
        int windowStart = 0;
        int windowLength = 6000;
        // Stops early once maxPages pages are cut, which lets callers request only a few pages.
        while (windowStart < text.length() && pages.size() < maxPages) {
            if (Thread.currentThread().isInterrupted()) return pages;
            int windowEnd = Math.min(text.length(), windowStart + windowLength);
            String window = text.substring(windowStart, windowEnd);
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(window, 0, window.length(), paint, width).setAlignment(
                    Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(1, getLineSpacing()).setBreakStrategy(
                    Layout.BREAK_STRATEGY_SIMPLE).setHyphenationFrequency(
                    Layout.HYPHENATION_FREQUENCY_NONE).setUseLineSpacingFromFallbacks(true);
            StaticLayout layout = builder.build();
            int start = 0;
            int startTop = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (Thread.currentThread().isInterrupted()) return pages;
                if (layout.getLineBottom(i) - startTop > height && layout.getLineStart(i) > start) {
                    int nextStart = layout.getLineStart(i);
                    ReadPage page = new ReadPage(articleIndex, baseOffset + windowStart + start, nextStart - start);
                    pages.add(page);
                    if (listener != null) listener.onPageSpan(page);
                    if (pages.size() >= maxPages) return pages;
                    start = nextStart;
                    startTop = layout.getLineTop(i);
                }
            }
            // When the window does not reach the end, and a page was cut, the window slides to the
            // start of the last unfinished page and is laid out afresh. With no page cut, the
            // whole window fit on one page, so the window doubles (6000 to 12000, capped at the
            // rest of the text).
            if (windowEnd < text.length()) {
                if (start > 0) {
                    windowStart += start;
                    windowLength = 6000;
                } else {
                    windowLength = Math.min(text.length() - windowStart, windowLength * 2);
                }
            } else {
                // In the last window the remaining text becomes the final page, unless maxPages
                // has already been reached.
                if (start < window.length() && pages.size() < maxPages) {
                    ReadPage page = new ReadPage(articleIndex, baseOffset + windowStart + start, window.length() - start);
                    pages.add(page);
                    if (listener != null) listener.onPageSpan(page);
                }
                break;
            }
        }
        return pages;
    }

    /**
     * Replaces the pager contents. An empty result becomes the single placeholder page, and the
     * follow-up markers are reset so prePaginateNext may request pages again.
     */
    final void setPagesAndShow(List<ReadPage> built, int articleIndex, int startOffset, int width, int height, boolean releaseLoadingAfterLayout) {
        pages.clear();
        pages.addAll(built);
        if (pages.isEmpty()) pages.add(new ReadPage(-1, 0, 0));
        pageWidth = width;
        pageHeight = height;
        highlightArticle = -1;
        highlightEnd = -1;
        // pagerRefreshing is false here, so getItemPosition returns POSITION_NONE and every page
        // view is rebuilt for the new list.
        pagerAdapter.notifyDataSetChanged();
        // Jumps without animation to the page that holds the remembered offset, then makes that
        // page's article the current one and updates the title.
        int pageIndex = findPageIndexForOffset(articleIndex, startOffset);
        readmodelViewPager.setCurrentItem(pageIndex, false);
        if (pageIndex >= 0 && pageIndex < pages.size()) {
            int viewAtArticle = pages.get(pageIndex).articleIndex;
            currentArticleIndex = viewAtArticle;
            if (viewAtArticle >= 0) updateTitle(viewAtArticle);
        }
        // The loading bar is released only after the pager has laid out, and only if no newer
        // layout request began in the meantime.
        if (releaseLoadingAfterLayout) {
            final int token = layoutToken;
            readmodelViewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (token == layoutToken) loadingBarCancel();
                }
            });
        }
    }

    /**
     * Stops the quick window task and invalidates its token; whole-book tasks in paginateTasks
     * keep running and are stopped only by cancelAllPagination.
     */
    private void cancelPagination() {
        layoutToken++;
        if (paginateFuture != null) {
            paginateFuture.cancel(true);
            paginateFuture = null;
        }
        clearProgressIfMatches(null);
        loadingBarCancel();
    }

    /**
     * Interrupts every whole-book task, for example when the text size changes or the activity is
     * destroyed.
     */
    private void cancelAllPagination() {
        for (Future<?> task : paginateTasks.values()) {
            task.cancel(true);
        }
        paginateTasks.clear();
        clearProgressIfMatches(null);
    }

    /**
     * readingService is set once bound; utteranceToken names the current utterance, and callbacks
     * with any other token are ignored; utteranceSeq makes each token unique.
     */
    private ReadingAloudService readingService;
    private String utteranceToken;
    private long utteranceSeq = 0;
    /**
     * Index and identity (uuid, modify time) of the article being read, captured with its
     * sentences; progress is saved only while the article still has that identity.
     */
    private int readingArticleIndex;
    private String articleUuid;
    private long articleModifyAt = 0;
    /**
     * Sentence ranges [start, end) from TextSegmenter for readingArticleIndex. segmentIndex is the
     * current sentence, segmentStart is where the current utterance began, and segmentOffset is
     * the last spoken position, used to resume inside a sentence.
     */
    private List<int[]> readingSegments = new ArrayList<>();
    private int segmentIndex = 0;
    private int segmentStart = 0;
    private int segmentOffset = 0;
    /**
     * readingServiceBound is set when bindService succeeds; readingAloudActive only after the
     * service reports its voice applied. readingFromStart decides whether speech starts at once
     * then or stays paused.
     */
    private boolean readingAloudActive = false;
    private boolean readingPlaying = false;
    private boolean readingFromStart = false;
    private boolean readingServiceBound = false;
    /**
     * resumed is false between onPause and onResume and suppresses dialogs and scroll-following.
     * readingTouching and scrollFollow stop the list from jumping to the spoken sentence while the
     * user touches or has scrolled away.
     */
    private boolean resumed = true;
    private boolean readingTouching = false;
    private boolean scrollFollow = true;
    /**
     * Speech rate step from -5 to 10; the rate sent is 1 + 0.1 × step, so 0.5 to 2.0.
     */
    private int speedStep = 0;
    private boolean speedHintShown = false;
    private LinearLayout aloudBar;
    private GradientDrawable aloudBarBackground;
    private Button aloudSlowerButton;
    private Button aloudPlayButton;
    private ImageView aloudPlayIcon;
    private Button aloudFasterButton;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If stopReadingAloud already cleared readingServiceBound before the connection
            // arrived, the late binder is ignored.
            if (!readingServiceBound || isFinishing()) return;
            readingService = ((ReadingAloudService.LocalBinder) binder).getService();
            readingService.setListener(readingCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost service ends the session: refreshReadingUi saves progress and tears down the
            // rest.
            readingService = null;
            refreshReadingUi();
        }
    };

    /**
     * Called from a posted runnable after leaving page mode, so the activity may already be
     * finishing.
     */
    private void startReadingIfAlive(int[] position) {
        if (isFinishing() || isDestroyed()) return;
        bindReadingService(position, true);
    }

    /**
     * Several roles can share one matched title, so a picker lists each title with its brief
     * shortened to 12 characters; a single role opens the editor directly, and nothing happens
     * while reading aloud.
     */
    private void chooseRoleToEdit(List<roles> choices) {
        if (readingAloudActive) return;
        if (choices == null || choices.isEmpty()) return;
        if (choices.size() == 1) {
            editRole(choices.get(0).getUuid());
            return;
        }
        String[] items = new String[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            roles item = choices.get(i);
            String brief = item.getBrief() == null ? "" : item.getBrief().trim();
            items[i] = brief.length() == 0 ? item.getTitle() : item.getTitle() + "｜" + TOOLS.strShowLimit(brief, 12, "…");
        }
        new AlertDialog.Builder(this).setTitle("选择要编辑的情报").setItems(items, (dialog, which) -> onRoleChosen(choices, dialog, which)).setNegativeButton("取消", null).show();
    }

    private void onRoleChosen(List<roles> choices, DialogInterface dialog, int which) {
        editRole(choices.get(which).getUuid());
    }

    private void speakCurrentSegment() {
        if (!readingAloudActive || !readingPlaying || readingService == null) return;
        // Past the last sentence, reading moves to the next article's sentences; it loops because
        // an article can yield no sentences, and it stops after the last article.
        while (segmentIndex >= readingSegments.size()) {
            int nextArticle = readingArticleIndex + 1;
            if (nextArticle >= articles.size()) {
                stopReading();
                return;
            }
            setReadingSegments(nextArticle, TextSegmenter.splitSentences(getArticleBody(nextArticle)));
        }
        int[] range = readingSegments.get(segmentIndex);
        String body = getArticleBody(readingArticleIndex);
        // A sentence ending beyond the current body means the text changed since it was split, so
        // reading ends and the user is asked to start it again.
        if (range[1] > body.length()) {
            refreshReadingUi();
            showOfflineError("正文已更新，请重新开启朗读");
            return;
        }
        // The start is clamped into the sentence. Example: range [100, 140] with segmentOffset 0
        // gives 100, with 125 gives 125, and with 200 gives 139.
        segmentStart = Math.max(range[0], Math.min(range[1] - 1, segmentOffset));
        segmentOffset = segmentStart;
        saveReadingProgress();
        // A new token is registered with the service before the SPEAK intent, so callbacks from
        // the previous utterance no longer match.
        utteranceToken = Long.toString(++utteranceSeq);
        readingService.setExpectedToken(utteranceToken);
        // Rate for speedStep 3 is 1.3; title and book uuid travel with the text.
        Intent intent = new Intent(this, ReadingAloudService.class).setAction("reading.aloud.SPEAK").putExtra("text", body.substring(segmentStart, range[1])).putExtra("token", utteranceToken).putExtra(
                "rate", 1f + speedStep * 0.1f).putExtra("title", readmodelBookTitle.getText().toString()).putExtra("bookUUID", bookUuid);
        try {
            startForegroundService(intent);
        } catch (RuntimeException e) {
            setReadingPlaying(false);
            showOfflineError("暂时无法启动后台朗读，请返回阅读页面后重试");
        }
        refreshHighlights();
        scrollHighlightIntoView();
        updateReadingAloudBar();
    }

    private final ReadingAloudService.PlaybackListener readingCallback = new ReadingAloudService.PlaybackListener() {
        @Override
        public void onVoiceApplied(String warning) {
            // A voice warning, or a switch to page mode while binding, ends the session instead of
            // starting it.
            if (warning != null || isFinishing() || pageMode) {
                refreshReadingUi();
                if (warning != null) showOfflineError(warning);
                return;
            }
            readingAloudActive = true;
            // A user start plays at once; a restored session opens paused at the saved position.
            readingPlaying = readingFromStart;
            saveReadingAloudEnabled(true);
            scrollFollow = true;
            // Rebuilding the rows drops role spans, because buildSpannableBody leaves them out
            // while reading aloud.
            bodyAdapter.notifyDataSetChanged();
            updateReadingAloudBar();
            // Posted so the rebuilt rows exist before speaking or scrolling to the sentence.
            readmodelListView.post(() -> {
                if (!readingAloudActive) return;
                if (readingPlaying) speakCurrentSegment();
                else scrollHighlightIntoView();
            });
        }

        @Override
        public void onUtteranceStart(String token) {
            if (token.equals(utteranceToken)) refreshHighlights();
        }

        @Override
        public void onUtteranceDone(String token) {
            if (!readingAloudActive || !readingPlaying || !token.equals(utteranceToken)) return;
            // Moves to the next sentence and speaks it from its start.
            segmentIndex++;
            segmentOffset = 0;
            speakCurrentSegment();
        }

        @Override
        public void onRangeStart2(String token, int start) {
            // start is relative to the spoken text, which began at segmentStart.
            if (token.equals(utteranceToken)) segmentOffset = segmentStart + start;
        }

        @Override
        public void onPlayingChanged(boolean playing) {
            setReadingPlaying(playing);
        }

        @Override
        public void onClose() {
            stopReading();
        }

        @Override
        public void onError2(String message) {
            setReadingPlaying(false);
            if (resumed) showOfflineError(message);
        }

        @Override
        public void onClientGone() {
            saveReadingProgress();
            stopReadingAloud();
        }
    };

    private void showOfflineError(String message) {
        // Dialogs are shown only while the activity is resumed.
        if (isFinishing() || isDestroyed() || !resumed) return;
        new AlertDialog.Builder(this).setTitle("离线朗读").setMessage(message).setPositiveButton("语音设置", (dialog, which) -> openTtsSettings(dialog, which)).setNegativeButton("取消", null).show();
    }

    private void openTtsSettings(DialogInterface dialog, int which) {
        // Falls back to the general settings screen when no TTS settings screen can be started.
        try {
            startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent("android.settings.SETTINGS"));
        }
    }

    private void setReadingSegments(int articleIndex, List<int[]> segments) {
        readingArticleIndex = articleIndex;
        // An index outside the list leaves articleUuid null, which makes saveReadingProgress skip
        // saving.
        articles article = articleIndex >= 0 && articleIndex < articles.size() ? articles.get(articleIndex) : null;
        articleUuid = article == null ? null : article.getUuid();
        articleModifyAt = article == null ? 0 : article.getModify_at();
        readingSegments = segments;
        segmentIndex = 0;
        segmentOffset = 0;
    }

    private void refreshReadingUi() {
        // Progress is saved before stopReadingAloud clears readingAloudActive, because
        // saveReadingProgress skips saving once that flag is false.
        saveReadingProgress();
        stopReadingAloud();
        updateReadingAloudBar();
        if (readmodelListView != null && bodyAdapter != null) bodyAdapter.notifyDataSetChanged();
    }

    /**
     * Clears all session state; nulling the token and raising utteranceSeq makes every pending
     * callback mismatch.
     */
    private void stopReadingAloud() {
        readingAloudActive = false;
        readingPlaying = false;
        speedHintShown = false;
        if (aloudPlayButton != null) aloudPlayButton.removeCallbacks(resetSpeakHint);
        readingTouching = false;
        utteranceToken = null;
        utteranceSeq++;
        // The listener is detached before shutdown, so the service cannot call back into a stopped
        // session.
        if (readingService != null) {
            readingService.setListener(null);
            readingService.shutdown();
            readingService = null;
        }
        // Unbinding follows the flag, so a session that only got as far as binding is released
        // too.
        if (readingServiceBound) {
            unbindService(serviceConnection);
            readingServiceBound = false;
        }
    }

    // Moves reading to the sentence at the tapped offset.
    private boolean startReadingAt(int articleIndex, int offset) {
        // Only in scroll mode with an active session; a false result lets the tap fall through to
        // the other tap actions.
        if (!readingAloudActive || pageMode) return false;
        String body = getArticleBody(articleIndex);
        if (offset < 0 || offset >= body.length()) return false;
        List<int[]> segments = TextSegmenter.splitSentences(body);
        int index = TextSegmenter.findSegmentIndex(segments, offset);
        if (index < 0) return false;
        // The token is cleared before stopping playback, so the completion callback of the
        // interrupted sentence is ignored.
        utteranceToken = null;
        if (readingService != null) readingService.stopPlayback();
        setReadingSegments(articleIndex, segments);
        segmentIndex = index;
        // Reading resumes at the start of the tapped sentence, not at the tapped character.
        segmentOffset = segments.get(index)[0];
        scrollFollow = true;
        if (readingPlaying) speakCurrentSegment();
        else saveReadingProgress();
        refreshHighlights();
        updateReadingAloudBar();
        return true;
    }

    private void restoreReadingAloud() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Runs once after setup; it needs the persisted enabled flag and no session in progress or
        // binding.
        if (isFinishing() || isDestroyed() || readingAloudActive || readingServiceBound || !prefs.getBoolean("readingAloudEnabled", false)) return;
        // Default position is the current article in page mode or the first visible line in scroll
        // mode; saved progress overrides it when its article still exists.
        int[] position = pageMode ? new int[]{getCurrentArticleIndex(), 0} : getFirstVisibleOffset();
        String prefix = getProgressPrefKey();
        String uuid = prefs.getString(prefix + "articleUUID", null);
        if (uuid != null) {
            for (int i = 0; i < articles.size(); i++) {
                articles article = articles.get(i);
                if (uuid.equals(article.getUuid())) {
                    int offset = prefs.getInt(prefix + "offset", 0);
                    // The saved offset is used only if the article's modify time is unchanged and
                    // the offset lies inside the body; otherwise reading restarts at the article's
                    // start.
                    boolean validOffset = article.getModify_at() == prefs.getLong(prefix + "modifyAt", Long.MIN_VALUE) && offset >= 0 && offset < getArticleBody(i).length();
                    position = new int[]{i, validOffset ? offset : 0};
                    break;
                }
            }
        }
        // Reading aloud works only in scroll mode, so page mode is left first; nothing is bound
        // yet, so the toggle does not clear the enabled flag.
        if (pageMode) toggleReadModelPageMode();
        bindReadingService(position, false);
    }

    private void bindReadingService(int[] position, boolean fromStart) {
        // Refused in page mode or while a session exists or is binding.
        if (pageMode || readingAloudActive || readingServiceBound) return;
        int articleIndex = position[0];
        setReadingSegments(articleIndex, TextSegmenter.splitSentences(getArticleBody(articleIndex)));
        readingFromStart = fromStart;
        // Picks the first sentence that ends after the offset, or the last sentence if none does.
        // Example: sentences [0,10], [10,25], [25,40] and offset 12 give index 1. With no
        // sentences, segmentIndex stays 0.
        for (int i = 0; i < readingSegments.size(); i++) {
            segmentIndex = i;
            if (readingSegments.get(i)[1] > position[1]) break;
        }
        // A fresh start keeps segmentOffset 0, so speech begins at the sentence start; a restore
        // resumes at the exact saved offset.
        if (!fromStart) segmentOffset = position[1];
        // Only the binding starts here; the session becomes active once the service reports its
        // voice in onVoiceApplied.
        readingServiceBound = bindService(new Intent(this, ReadingAloudService.class), serviceConnection, BIND_AUTO_CREATE);
        if (!readingServiceBound) showOfflineError("无法启动系统离线语音引擎，请检查系统语音设置");
    }

    private void updateReadingAloudBar() {
        // Returns early until setupAloudBar has run, which lets applyTheme call this during setup.
        if (aloudBar == null || readmodelListView == null || readmodelOutlineListView == null) return;
        aloudBar.setVisibility(readingAloudActive ? View.VISIBLE : View.GONE);
        // The bar uses inverted theme colors: text color at 98% opacity (round(249.9) = 250) as
        // background and the background color for its buttons.
        int bgColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.TEXT), Math.round(255f * 0.98f));
        aloudBarBackground.setColor(bgColor);
        int btnColor = getResources().getColor(R.color.BG);
        aloudSlowerButton.setTextColor(btnColor);
        aloudPlayButton.setTextColor(btnColor);
        aloudFasterButton.setTextColor(btnColor);
        aloudPlayIcon.setImageResource(readingPlaying ? R.drawable.ic_reading_aloud_pause : R.drawable.ic_reading_aloud_play);
        aloudPlayIcon.setColorFilter(btnColor);
        // For one second after a speed change, the play icon is replaced by the rate, for example
        // "1.3".
        aloudPlayIcon.setVisibility(speedHintShown ? View.INVISIBLE : View.VISIBLE);
        aloudPlayButton.setText(speedHintShown ? String.format(Locale.CHINA, "%.1f 倍", 1f + speedStep * 0.1f) : "");
        aloudPlayButton.setContentDescription(readingPlaying ? "暂停朗读" : "继续朗读");
        aloudSlowerButton.setEnabled(speedStep > -5);
        aloudFasterButton.setEnabled(speedStep < 10);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) aloudBar.getLayoutParams();
        // Both lists get bottom padding equal to the bar's height plus margin while it is visible,
        // so their last lines can scroll above it.
        int listPadding = readingAloudActive ? params.height + params.bottomMargin : 0;
        setBottomPadding(readmodelListView, listPadding);
        setBottomPadding(readmodelOutlineListView, listPadding);
    }

    private void setBottomPadding(ListView view, int bottom) {
        // Skipped when unchanged, avoiding a needless relayout.
        if (view.getPaddingBottom() == bottom) return;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
    }

    /**
     * Persisted numbers may come back as another Number type or as text; "12" gives 12, while null
     * or "x" gives 0.
     */
    private int toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.toString());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0;
        try {
            return Long.parseLong(value.toString());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Prefix of the three per-book progress keys: article uuid, modify time and offset.
     */
    private String getProgressPrefKey() {
        return "readingAloudProgress:" + bookUuid + ":";
    }

    private void saveReadingAloudEnabled(boolean enabled) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs.getBoolean("readingAloudEnabled", false) != enabled) {
            // commit writes synchronously, and only when the stored value differs.
            prefs.edit().putBoolean("readingAloudEnabled", enabled).commit();
        }
    }

    private void saveReadingProgress() {
        // Saves nothing unless a session is active and the current sentence index and article are
        // valid.
        if (!readingAloudActive || articleUuid == null || readingArticleIndex < 0 || readingArticleIndex >= articles.size() || segmentIndex >= readingSegments.size()) return;
        articles article = articles.get(readingArticleIndex);
        // The article at the index must still be the one the sentences came from, so an edited or
        // moved article never receives a stale offset.
        if (!articleUuid.equals(article.getUuid()) || articleModifyAt != article.getModify_at()) return;
        int range[] = readingSegments.get(segmentIndex);
        // Same clamp as speakCurrentSegment, so the saved offset always lies inside the current
        // sentence.
        int offset = Math.max(range[0], Math.min(range[1] - 1, segmentOffset));
        String prefix = getProgressPrefKey();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Skips the write when all three stored values already match.
        if (articleUuid.equals(prefs.getString(prefix + "articleUUID", null)) && articleModifyAt == prefs.getLong(prefix + "modifyAt", Long.MIN_VALUE) && offset == prefs.getInt(prefix + "offset", -1)) return;
        prefs.edit().putString(prefix + "articleUUID", articleUuid).putLong(prefix + "modifyAt", articleModifyAt).putInt(prefix + "offset", offset).commit();
    }

    private String getPageText(ReadPage page) {
        // The placeholder page and any out-of-range page show the empty-book message.
        if (page.articleIndex < 0 || page.articleIndex >= articles.size()) return "暂无内容,快去写一些吧.";
        String body = articles.get(page.articleIndex).getBody();
        // An empty body gets the same placeholder text paginateAndShow paginates, so page offsets
        // fit it.
        if (TOOLS.isNullOrEmpty(body)) body = "暂无内容...";
        if (page.startOffset < 0 || page.startOffset >= body.length()) return "";
        int fetchEnd = Math.min(body.length(), page.startOffset + page.length);
        return body.substring(page.startOffset, fetchEnd);
    }

    /**
     * A matched role title as [start, end) offsets into an article body, or into one page's text
     * after pageRoleHighlights; roles lists every role sharing that title.
     */
    private static class RoleHighlight {

        final int start;
        final int end;
        final List<roles> roles;

        RoleHighlight(int start, int end, List<roles> roles) {
            this.start = start;
            this.end = end;
            this.roles = new ArrayList<>(roles);
        }
    }

    /**
     * Drawn in the body color, underlined and without background; taps reach it through
     * ReadTouchListener, which calls onClick.
     */
    private class RoleClickSpan extends ClickableSpan {

        private final List<roles> roles;

        RoleClickSpan(List<roles> roles) {
            this.roles = new ArrayList<>(roles);
        }

        @Override
        public void onClick(View widget) {
            chooseRoleToEdit(roles);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(textColor);
            ds.setUnderlineText(true);
            ds.bgColor = Color.TRANSPARENT;
        }
    }

    // Handles short taps on body text: jump reading position, open role spans, or flip pages.
    private class ReadTouchListener implements View.OnTouchListener {

        /**
         * Tracks one gesture from ACTION_DOWN so that on ACTION_UP a short, still tap can be told
         * apart from drags, long presses and selection.
         */
        private float downX;
        private float downY;
        private long downTime;
        /**
         * True while the gesture still counts as a tap; it starts false if the text already had a
         * selection, so a tap that clears a selection does nothing else.
         */
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!(v instanceof TextView)) return false;

            TextView textView = (TextView) v;
            int action = event.getActionMasked();
            if (readingAloudActive) {
                // readingTouching pauses scroll-following while a finger is down.
                if (action == MotionEvent.ACTION_DOWN) readingTouching = true;
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) readingTouching = false;

                // Holding past the long-press timeout during reading turns scroll-following off.
                if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) scrollFollow = false;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                moved = !textView.hasSelection();
                // Returns false so the TextView still handles selection and long press itself.
                return false;
            }

            int slop = ViewConfiguration.get(Activity_readModel.this).getScaledTouchSlop();
            // A cancel, a second pointer or movement beyond the touch slop ends the tap candidate.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                moved = false;
            } else if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                moved = false;
            }

            if (action != MotionEvent.ACTION_UP) return false;
            boolean clicked = moved;
            moved = false;
            if (!clicked || textView.hasSelection()) return false;

            long duration = event.getEventTime() - downTime;
            // Presses of 300 ms or more, or of the long-press timeout if shorter, are not taps.
            if (duration >= Math.min(300, ViewConfiguration.getLongPressTimeout())) return false;

            // A tap is tried in order as a reading jump, then as a role span, then as a page flip;
            // only list cells carry an Integer tag.
            if (readingAloudActive && textView.getTag() instanceof Integer) {
                int offset = offsetAtPoint(textView, event.getX(), event.getY());
                if (startReadingAt((Integer) textView.getTag(), offset)) {
                    textView.cancelLongPress();
                    textView.setPressed(false);
                    return true;
                }
            }

            if (!readingAloudActive && !roleHidden) {
                // Role spans are looked up only when roles are shown and reading aloud is off,
                // because only then are the spans built.
                int offset = offsetForPoint(textView, event.getX(), event.getY());
                if (offset >= 0 && textView.getText() instanceof Spannable) {
                    RoleClickSpan[] spans = ((Spannable) textView.getText()).getSpans(offset, offset, RoleClickSpan.class);
                    if (spans.length > 0) {
                        spans[0].onClick(textView);
                        return true;
                    }
                }
            }

            if (textView instanceof PageTextView && pageMode && pageScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Tapping the left half turns back and the right half turns forward; the offset is
                // recorded first so a repagination reopens the target page.
                int dir = event.getX() < textView.getWidth() / 2f ? -1 : 1;
                int target = readmodelViewPager.getCurrentItem() + dir;
                if (target >= 0 && target < pages.size()) {
                    updatePageOffset(target);
                    readmodelViewPager.setCurrentItem(target, true);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Converts to layout coordinates and returns -1 above or below the text or beyond a line's
     * drawn extent, so taps in margins or after a line's end hit no span.
     */
    private int offsetForPoint(TextView textView, float x, float y) {
        Layout layout = textView.getLayout();
        if (layout == null) return -1;
        float lx = x - textView.getTotalPaddingLeft() + textView.getScrollX();
        float ly = y - textView.getTotalPaddingTop() + textView.getScrollY();
        if (ly < 0 || ly > layout.getHeight()) return -1;
        int line = layout.getLineForVertical((int) ly);
        if (lx < layout.getLineLeft(line) || lx > layout.getLineRight(line)) return -1;
        return layout.getOffsetForHorizontal(line, lx);
    }

    // Returns the offset of the character actually under the point, or -1.
    private int offsetAtPoint(TextView textView, float x, float y) {
        // getOffsetForHorizontal returns the nearest caret position, which for a tap on the right
        // half of a character is the one after it. The raw offset and the preceding code point are
        // both checked, and the one whose drawn extent contains x wins: a tap on the right half of
        // character 5 gives raw 6, and 5 is returned.
        int raw = offsetForPoint(textView, x, y);
        if (raw < 0) return -1;
        Layout layout = textView.getLayout();
        CharSequence text = textView.getText();
        float lx = x - textView.getTotalPaddingLeft() + textView.getScrollX();
        int line = layout.getLineForVertical((int) (y - textView.getTotalPaddingTop() + textView.getScrollY()));
        int previous = raw > 0 ? Character.offsetByCodePoints(text, raw, -1) : -1;
        for (int candidate : new int[]{raw, previous}) {
            if (candidate < layout.getLineStart(line) || candidate >= layout.getLineVisibleEnd(line) || candidate >= text.length()) continue;
            int end = Character.offsetByCodePoints(text, candidate, 1);
            float start = layout.getPrimaryHorizontal(candidate);
            // For the last visible character the far edge is the line's right or left, depending
            // on paragraph direction.
            float stop = end < layout.getLineVisibleEnd(
                    line) ? layout.getPrimaryHorizontal(end) : (layout.getParagraphDirection(line) > 0 ? layout.getLineRight(line) : layout.getLineLeft(line));
            if (lx >= Math.min(start, stop) && lx <= Math.max(start, stop)) return candidate;
        }
        return -1;
    }

    private int[] getFirstVisibleOffset() {
        // The first attached row whose body has a layout and a visible part gives the position:
        // the line at the top of its visible part maps to that line's start offset. Without one,
        // reading starts at article 0.
        for (int i = 0; i < readmodelListView.getChildCount(); i++) {
            TextView body = readmodelListView.getChildAt(i).findViewById(R.id.readmodel_cell_body);
            if (body == null || body.getLayout() == null || !(body.getTag() instanceof Integer)) continue;
            Rect visible = new Rect();
            if (body.getLocalVisibleRect(visible)) {
                int top = Math.max(0, visible.top - body.getTotalPaddingTop());
                int line = body.getLayout().getLineForVertical(top);
                return new int[]{(Integer) body.getTag(), body.getLayout().getLineStart(line)};
            }
        }
        return new int[]{0, 0};
    }

    /**
     * Only attached rows are refreshed; rows created later get the highlight in getView.
     */
    private void refreshHighlights() {
        for (int i = 0; i < readmodelListView.getChildCount(); i++) {
            TextView body = readmodelListView.getChildAt(i).findViewById(R.id.readmodel_cell_body);
            if (body != null && body.getTag() instanceof Integer) applyReadingHighlight(body, (Integer) body.getTag());
        }
    }

    private void applyReadingHighlight(TextView body, int articleIndex) {
        if (!(body.getText() instanceof Spannable)) return;
        Spannable text = (Spannable) body.getText();
        // Any earlier sentence highlight is removed before the current one is added, so at most
        // one stays on a row.
        ReadingAloudHighlightSpan[] spans = text.getSpans(0, text.length(), ReadingAloudHighlightSpan.class);
        for (ReadingAloudHighlightSpan span : spans) text.removeSpan(span);
        if (readingAloudActive && articleIndex == readingArticleIndex && segmentIndex < readingSegments.size()) {
            int range[] = readingSegments.get(segmentIndex);
            // A sentence range beyond the text, left from before an edit, gets no highlight.
            if (range[1] <= text.length()) {
                int color = isNightMode() ? 0x66C99A32 : 0x55FFD45A;
                text.setSpan(new ReadingAloudHighlightSpan(color), range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    // Keeps the sentence being read inside the visible part of the list.
    private void scrollHighlightIntoView() {
        // Following stops while the user touches the list, has scrolled it away, or while the
        // activity is paused or the list has no size.
        if (!readingAloudActive || !scrollFollow || readingTouching || !resumed || !readmodelListView.isShown() || readmodelListView.getHeight() <= 0 || segmentIndex >= readingSegments.size()) return;
        // An active text selection turns following off, so the list does not move under it.
        if (hasTextSelection()) {
            scrollFollow = false;
            return;
        }
        final int targetArticle = readingArticleIndex;
        int row = targetArticle - readmodelListView.getFirstVisiblePosition();
        View cell = row >= 0 && row < readmodelListView.getChildCount() ? readmodelListView.getChildAt(row) : null;
        TextView body = cell == null ? null : cell.findViewById(R.id.readmodel_cell_body);
        // If the article's row is not attached or not laid out yet, the list jumps to the row and
        // retries after the next layout pass.
        if (body == null || body.getLayout() == null) {
            readmodelListView.setSelection(targetArticle);
            readmodelListView.post(() -> onHighlightScrollDone(targetArticle));
            return;
        }
        int range[] = readingSegments.get(segmentIndex);
        int offset = Math.max(range[0], Math.min(range[1] - 1, segmentOffset));
        int line = body.getLayout().getLineForOffset(Math.min(offset, body.length()));
        int parentY[] = new int[2];
        int cellY[] = new int[2];
        body.getLocationInWindow(parentY);
        cell.getLocationInWindow(cellY);
        // Line top relative to the cell: body padding, plus the line's top in the layout, plus the
        // body's offset inside the cell from their window positions.
        int lineTop = body.getTotalPaddingTop() + body.getLayout().getLineTop(line) + (parentY[1] - cellY[1]);
        int y = cell.getTop() + lineTop;
        // The list scrolls only if the line is above the top padding or lower than 90 dp above the
        // bottom padding, and then the line is put 40 dp below the list top. Example: height 2000,
        // bottom padding 150 and 90 dp = 270 px give a limit of 1580.
        int bottomLimit = readmodelListView.getHeight() - readmodelListView.getPaddingBottom() - TOOLS.dip2px(this, 90);
        if (y < readmodelListView.getPaddingTop() || y > bottomLimit) readmodelListView.setSelectionFromTop(targetArticle, TOOLS.dip2px(this, 40) - lineTop);
        updateTitle(targetArticle);
    }

    /**
     * Retries only if the same article is still being read.
     */
    private void onHighlightScrollDone(int targetArticle) {
        if (!readingAloudActive || readingArticleIndex != targetArticle) return;
        scrollHighlightIntoView();
    }

    private boolean hasTextSelection() {
        for (int i = 0; i < readmodelListView.getChildCount(); i++) {
            TextView body = readmodelListView.getChildAt(i).findViewById(R.id.readmodel_cell_body);
            if (body != null && body.hasSelection()) return true;
        }
        return false;
    }

    final void appendPagesAfter(ReadPage page, List<ReadPage> more) {
        // Appends only in page mode and only if the pager's last page is still the page the task
        // continued from; otherwise the list has been replaced meanwhile.
        if (!pageMode || !pageModeReady || more == null || more.isEmpty() || pages.isEmpty()) return;
        ReadPage last = pages.get(pages.size() - 1);
        if (last.articleIndex != page.articleIndex || last.startOffset != page.startOffset || last.length != page.length) return;
        int oldCount = pages.size();
        for (ReadPage next : more) {
            // Stops at the first page that does not directly follow the current last page.
            if (!isContiguous(pages.get(pages.size() - 1), next)) break;
            pages.add(next);
        }
        if (pages.size() == oldCount) return;
        // The flag keeps existing page views during this notify, so only the new positions are
        // created.
        pagerRefreshing = true;
        pagerAdapter.notifyDataSetChanged();
        pagerRefreshing = false;
    }

    /**
     * Pages of one article must touch, as (2, 0, 500) then (2, 500, 400). Across articles, only
     * page 0 of the next article follows, checked by index and start offset.
     */
    private boolean isContiguous(ReadPage left, ReadPage right) {
        if (left.articleIndex == right.articleIndex) return left.startOffset + left.length == right.startOffset;
        return right.articleIndex == left.articleIndex + 1 && right.startOffset == 0;
    }

    private void appendPaginatedPages(final String key, final List<ReadPage> built) {
        // Skipped once the full result is cached, because showPaginatedPages will replace the
        // list.
        if (!pageMode || !pageModeReady || !key.equals(pageKey) || pageCache.containsKey(key) || pages.isEmpty()) return;
        // Retried every 80 ms until the pager is idle.
        if (pageScrollState != ViewPager.SCROLL_STATE_IDLE) {
            readmodelViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    appendPaginatedPages(key, built);
                }
            }, 80);
            return;
        }
        // Finds the pager's last page inside the partial result and appends whatever comes after
        // it.
        int anchor = indexOfPage(built, pages.get(pages.size() - 1));
        if (anchor < 0 || anchor >= built.size() - 1) return;
        int oldCount = pages.size();
        for (int i = anchor + 1; i < built.size(); i++) {
            ReadPage next = built.get(i);
            if (!isContiguous(pages.get(pages.size() - 1), next)) break;
            pages.add(next);
        }
        if (pages.size() == oldCount) return;
        pagerRefreshing = true;
        pagerAdapter.notifyDataSetChanged();
        pagerRefreshing = false;
    }

    /**
     * Compares pages by value, since lists from different runs hold different ReadPage objects.
     */
    private int indexOfPage(List<ReadPage> values, ReadPage target) {
        for (int i = 0; i < values.size(); i++) {
            ReadPage value = values.get(i);
            if (value.articleIndex == target.articleIndex && value.startOffset == target.startOffset && value.length == target.length) return i;
        }
        return -1;
    }

    /**
     * Called from the pagination thread with a copy; the append itself runs on the UI thread.
     */
    private void postPartialPages(final String key, final List<ReadPage> values) {
        if (values == null || values.isEmpty()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appendPaginatedPages(key, values);
            }
        });
    }

    private void postPaginationProgress(final String key, long consumed, long total) {
        final int progress = (int) Math.max(0, Math.min(99, consumed * 100 / Math.max(1, total)));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress for a task that has finished or been cancelled is dropped.
                if (!paginateTasks.containsKey(key)) return;
                updateProgress(key, progress);
            }
        });
    }

    /**
     * Each body counts at least one character, and the total is at least one, so progress never
     * divides by zero. Example: "" and "abc" give 1 + 3 = 4.
     */
    private long totalCharCount(List<String> values) {
        long total = 0;
        if (values != null) for (String value : values) total += Math.max(1, value == null ? 0 : value.length());
        return Math.max(1, total);
    }

    // True when the pages hold the target page plus three pages on each side (or the book's start/end).
    private boolean hasEnoughPages(List<ReadPage> values, int articleIndex, int startOffset) {
        int index = findPageIndexAt(values, articleIndex, startOffset);
        if (index < 0) return false;
        ReadPage current = values.get(index);
        // An offset past the end of the found page means the list has a gap after it, so it is not
        // enough.
        if (current.length > 0 && startOffset >= current.startOffset + current.length) return false;
        boolean atStart = current.articleIndex == 0 && current.startOffset == 0;
        ReadPage last = values.get(values.size() - 1);
        String lastBody = last.articleIndex >= 0 && last.articleIndex < articles.size() ? articles.get(last.articleIndex).getBody() : "";
        if (TOOLS.isNullOrEmpty(lastBody)) lastBody = "暂无内容...";
        // The list reaches the end when its last page is in the last article and ends at or past
        // that body's length.
        boolean atEnd = last.articleIndex == articles.size() - 1 && last.startOffset + last.length >= lastBody.length();
        // Example: target at index 2 without atStart gives false, so a wider window is needed.
        return (index >= 3 || atStart) && (values.size() - index - 1 >= 3 || atEnd);
    }

    /**
     * Returns the last page of the article that starts at or before offset, or -1 when the list
     * has no such page; it scans forward and stops at the first page beyond the position.
     */
    private int findPageIndexAt(List<ReadPage> values, int articleIndex, int offset) {
        int found = -1;
        if (values != null && !values.isEmpty()) {
            for (int i = 0; i < values.size(); i++) {
                ReadPage page = values.get(i);
                if (page.articleIndex >= articleIndex) {
                    if (page.articleIndex > articleIndex || page.startOffset > offset) return found;
                    found = i;
                }
            }
        }
        return found;
    }

    /**
     * Tells whether an outline jump can reuse the current page list.
     */
    private boolean isArticleOnPage(int articleIndex) {
        for (ReadPage page : pages) {
            if (page.articleIndex == articleIndex) return true;
        }
        return false;
    }

    // Builds a few pages around the target position and shows them.
    private static class PaginateTask implements Runnable {

        /**
         * Builds a page window around a position on cachedExecutor and shows it, unless a newer
         * request has started.
         */
        private final WeakReference<Activity_readModel> activityRef;
        private final List<String> bodies;
        private final int articleIndex;
        private final int startOffset;
        private final int width;
        private final int height;
        private final TextPaint basePaint;
        private final int token;
        private final String key;
        private final int viewWidth;
        private final int viewHeight;

        PaginateTask(Activity_readModel a, List<String> bodies, int articleIndex, int startOffset, int width, int height, TextPaint basePaint, int token, String key, int viewWidth, int viewHeight) {
            this.activityRef = new WeakReference<>(a);
            this.bodies = bodies;
            this.articleIndex = articleIndex;
            this.startOffset = startOffset;
            this.width = width;
            this.height = height;
            this.basePaint = basePaint;
            this.token = token;
            this.key = key;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }

        @Override
        public void run() {
            final Activity_readModel a = activityRef.get();
            if (a == null) return;
            // buildPageWindow returns an empty list if interrupted, and the interrupt check then
            // skips the UI post.
            final List<ReadPage> built = a.buildPageWindow(bodies, articleIndex, startOffset, width, height, basePaint);
            if (Thread.currentThread().isInterrupted()) return;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both the token and the key must still match; any later call to
                    // paginateAndShow or showPaginatedPages changes the token.
                    if (a.isFinishing() || a.isDestroyed() || token != a.layoutToken || !key.equals(a.pageKey)) return;
                    // Keeps the window as a partial result so reopening the same layout can reuse
                    // it.
                    a.cacheTransientPages(key, built);
                    a.setPagesAndShow(built, articleIndex, startOffset, viewWidth, viewHeight, true);
                }
            });
        }
    }

    /**
     * Partial windows share the eight-key limit with complete results.
     */
    final void cacheTransientPages(String key, List<ReadPage> built) {
        if (built == null || built.isEmpty()) return;
        pendingPageCache.put(key, new ArrayList<>(built));
        touchPageKey(key);
    }

    // Paginates the pages following the last shown page and appends them.
    private static class ArticlePagesTask implements Runnable {

        private final WeakReference<Activity_readModel> activityRef;
        private final int articleIndex;
        private final int articleStartOffset;
        private final int width;
        private final int height;
        private final TextPaint basePaint;
        private final int token;
        private final String key;
        private final ReadPage beforePage;

        ArticlePagesTask(Activity_readModel a, int articleIndex, int articleStartOffset, int width, int height, TextPaint basePaint, int token, String key, ReadPage beforePage) {
            this.activityRef = new WeakReference<>(a);
            this.articleIndex = articleIndex;
            this.articleStartOffset = articleStartOffset;
            this.width = width;
            this.height = height;
            this.basePaint = basePaint;
            this.token = token;
            this.key = key;
            this.beforePage = beforePage;
        }

        @Override
        public void run() {
            final Activity_readModel a = activityRef.get();
            if (a == null) return;
            // Continues at the end of the given page; at an article's end it moves to the next
            // article's start, and after the last article nothing is built.
            int index = articleIndex;
            int offset = articleStartOffset;
            String body = a.getArticleBody(index);
            if (body.length() == 0) body = "暂无内容...";
            if (offset >= body.length()) {
                index++;
                offset = 0;
                if (index >= a.articles.size()) return;
                body = a.getArticleBody(index);
                if (body.length() == 0) body = "暂无内容...";
            }
            // Lays out at most four pages, enough to stay ahead of the reader.
            final List<ReadPage> built = a.paginateText(index, offset, body.substring(offset), width, height, basePaint, 4);
            if (Thread.currentThread().isInterrupted()) return;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dropped when a newer layout request or another key has taken over.
                    if (a.isFinishing() || a.isDestroyed() || token != a.layoutToken || !key.equals(a.pageKey)) return;
                    a.appendPagesAfter(beforePage, built);
                }
            });
        }
    }

    private class ReadPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE rebuilds every page after a full list swap; during appends the flag
            // keeps the existing pages.
            return pagerRefreshing ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ReadPage page = pages.get(position);
            // Each page gets a new text view holding its slice of the body and the role spans
            // clipped to that slice.
            TextView textView = createPageTextView();
            String text = getPageText(page);
            textView.setText(buildSpannableBody(text, pageRoleHighlights(page)));
            container.addView(textView);
            return textView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Expects highlights sorted by start: those ending before the page are skipped, the loop stops
     * at the first starting after it, and spans crossing an edge are clipped and shifted. Example:
     * page 100 to 200 and a match 190 to 205 give 90 to 100.
     */
    private List<RoleHighlight> pageRoleHighlights(ReadPage page) {
        List<RoleHighlight> slice = new ArrayList<>();
        if (page == null || page.articleIndex < 0) return slice;
        int start = page.startOffset;
        int end = page.startOffset + page.length;
        for (RoleHighlight item : getRoleHighlights(page.articleIndex)) {
            if (item.end <= start) continue;
            if (item.start >= end) break;
            slice.add(new RoleHighlight(Math.max(item.start, start) - page.startOffset, Math.min(item.end, end) - page.startOffset, item.roles));
        }
        return slice;
    }

    private void startPaginateTask(String key, String layoutKey, List<String> bodies, int width, int height, TextPaint basePaint, int viewWidth, int viewHeight) {
        // At most one whole-book task per key, and none once the book is cached for it; with a
        // fixed pool of two threads, further tasks wait in the queue.
        if (pageCache.containsKey(key) || paginateTasks.containsKey(key)) return;
        long total = totalCharCount(bodies);
        // Shows 0% at once so the user sees that pagination has begun.
        updateProgress(key, 0);
        Future<?> task = paginateExecutor.submit(new ChapterLoadTask(this, bodies, layoutKey, width, height, basePaint, key, total, viewWidth, viewHeight));
        paginateTasks.put(key, task);
    }

    private interface PageSpanListener {

        void onPageSpan(ReadPage page);
    }

    final void clearProgressIfMatches(String key) {
        if (!progressVisible) return;
        // A null or empty key clears any progress; otherwise only progress belonging to that key
        // is cleared.
        if (key != null && key.length() > 0 && !key.equals(progressKey)) return;
        progressVisible = false;
        progressPercent = 0;
        progressKey = "";
        updateTitle(currentArticleIndex);
    }

    private void updateProgress(String key, int percent) {
        // Shown only for the layout on screen in page mode, clamped to 0 to 99, and the title is
        // redrawn only when the value changes.
        if (!pageMode || !pageModeReady || key == null || !key.equals(pageKey)) return;
        percent = Math.max(0, Math.min(99, percent));
        if (progressVisible && key.equals(progressKey) && progressPercent == percent) return;
        progressKey = key;
        progressPercent = percent;
        progressVisible = true;
        updateTitle(currentArticleIndex);
    }

    private String getProgressSuffix() {
        if (!progressVisible || !progressKey.equals(pageKey)) return "";
        return "┊" + progressPercent + "%已渲染";
    }

    // Keeps at most 8 layouts in the in-memory page caches.
    private void touchPageKey(String key) {
        // Moves the key to the most recently used end and evicts the oldest keys from both
        // in-memory maps; the persisted cache is not affected.
        pageCacheKeys.remove(key);
        pageCacheKeys.add(key);
        while (pageCacheKeys.size() > 8) {
            String oldKey = pageCacheKeys.remove(0);
            pageCache.remove(oldKey);
            pendingPageCache.remove(oldKey);
        }
    }

    private void enterPageMode(int articleIndex) {
        // Page mode comes from the saved setting; otherwise the scroll list set up before stays in
        // use.
        pageMode = (Boolean) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_readModelPageMode), false);
        if (!pageMode) return;
        currentArticleIndex = articleIndex;
        pageArticleIndex = articleIndex;
        pageOffset = 0;
        readmodelListView.setVisibility(View.GONE);
        readmodelViewPager.setVisibility(View.VISIBLE);
        // Delayed so the pager has a measured size before pagination measures it.
        readmodelViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!pageMode || isFinishing() || isDestroyed()) return;
                pageModeReady = true;
                paginateAndShow(articleIndex);
            }
        }, 80);
    }

    private void showBgSettings() {
        (new Fragment_read_bg_setting()).show(getSupportFragmentManager(), null);
    }

    /**
     * The background map holds a type and data: "img" names a drawable resource, "color" a
     * parseable color, "def" hides the image, and "custom" a path containing "jpg" that must exist
     * as a file.
     */
    private void loadBackground() {
        Map map = (Map) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_READ_BG_MAP), new HashMap<>());
        readBgMap = map;
        if (map != null && !map.isEmpty() && readBgMap.containsKey("type")) {
            String type = readBgMap.get("type");
            String data = readBgMap.get("data");
            readmodelBgImg.setVisibility(View.VISIBLE);
            readmodelBgImg.clearColorFilter();
            if (type.equals("img")) {
                int identifier = getResources().getIdentifier(data, "drawable", getPackageName());
                readmodelBgImg.setImageResource(identifier);
            } else if (type.equals("color")) {
                readmodelBgImg.setImageDrawable(new ColorDrawable(Color.parseColor(data)));
            } else if (type.equals("def")) {
                readmodelBgImg.setVisibility(View.GONE);
            } else if (type.equals("custom")) {
                if (data.contains("jpg") && new File(data).exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(data);
                    readmodelBgImg.setImageBitmap(bitmap);
                } else {
                    readmodelBgImg.setVisibility(View.GONE);
                }
            }
            return;
        }
        readmodelBgImg.setVisibility(View.GONE);
    }

    /**
     * Text color is chosen per background value from a separate saved map and falls back to the
     * theme's text color; all three adapters then redraw with it.
     */
    private void applyTextColor() {
        String bgValue = getBgValue();
        Object value;
        String color;
        if (!TOOLS.isNullOrEmpty(bgValue) && (value = DataSyncManager.getInstance().getSpValue(
                getString(R.string.HT_APPSetting_READ_TEXT_COLOR_MAP), new HashMap<>())) instanceof Map) {
            color = (String) ((Map) value).get(bgValue);
        } else {
            color = "";
        }
        if (TOOLS.isNullOrEmpty(color)) {
            textColor = getResources().getColor(R.color.TEXT);
        } else {
            textColor = Color.parseColor(color);
        }
        applyTheme();
        if (bodyAdapter != null) {
            bodyAdapter.notifyDataSetChanged();
        }
        if (outlineAdapter != null) {
            outlineAdapter.notifyDataSetChanged();
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns an empty string for the default or an incomplete background, which selects the theme
     * text color.
     */
    private String getBgValue() {
        if (readBgMap == null || readBgMap.isEmpty()) return "";
        String type = readBgMap.get("type");
        String data = readBgMap.get("data");
        if (TOOLS.isNullOrEmpty(type) || type.equals("def") || TOOLS.isNullOrEmpty(data)) return "";
        return data;
    }

    private void highlightOutlineItem(View view, boolean on) {
        if (view == null) return;
        LinearLayout itemBg = view.findViewById(R.id.readmodel_outline_item_bg);
        TextView item = view.findViewById(R.id.readmodel_outline_item);
        if (itemBg == null || item == null) return;
        itemBg.setBackgroundColor(on ? getResources().getColor(R.color.BTNBGPRESSED) : getResources().getColor(R.color.BG));
        item.setTextColor(getResources().getColor(on ? R.color.BG : R.color.TEXT));
    }

    private void highlightTitle(TextView t) {
        if (t == null) return;
        t.setBackgroundColor(getResources().getColor(R.color.TAGBG));
    }

    private void applyTheme() {
        // Recolors the bar and the header controls with the current theme colors.
        updateReadingAloudBar();
        readmodelBookTitle.setTextColor(getResources().getColor(R.color.TEXT));
        readmodelArticleTitle.setTextColor(getResources().getColor(R.color.TEXT));
        readmodelTitleTextsubsize.setTextColor(getResources().getColor(R.color.TEXT));
        readmodelTitleTextaddsize.setTextColor(getResources().getColor(R.color.TEXT));
        readmodelTitleOutline.setTextColor(getResources().getColor(R.color.TEXT));
        readmodelTitleBg.setColorFilter(getResources().getColor(R.color.TEXT));
        readmodelTitleBg.setAlpha(0.87f);
        highlightTitle(readmodelArticleTitle);
    }

    private void applyFullscreenFlags(boolean setFullscreen) {
        if (setFullscreen) {
            // The current flags are saved only on the first entry, so repeated calls from onResume
            // and setup do not overwrite the saved normal flags with fullscreen ones.
            if (!statusBarHidden) {
                savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            }
            statusBarHidden = true;
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            statusBarHidden = false;
            getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(getResources().getColor(R.color.BG));
        }
    }

    /**
     * Sets or clears the given bits in the window's layout flags and applies the attributes again.
     */
    public static void setWindowFlag(Activity activity, int bits, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (on) {
            attributes.flags = bits | attributes.flags;
        } else {
            attributes.flags = ~bits & attributes.flags;
        }
        window.setAttributes(attributes);
    }

    /**
     * save is false when setup or onResume reapplies the stored value, so the setting is written
     * only on a user toggle.
     */
    private void setFullscreen(boolean value, boolean save) {
        fullscreen = value;
        readmodelTopMenu.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        readmodelBottomMenu.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        applyFullscreenFlags(fullscreen);
        updateChromeForFullscreen();
        if (save) {
            DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_readModelFullscreen), fullscreen);
        }
    }

    /**
     * Updates attached rows only; new rows read fullscreen in getView.
     */
    private void updateChromeForFullscreen() {
        readmodelArticleFullscreenExit.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        setEndPadding(readmodelArticleTitle);
        for (int i = 0; i < readmodelListView.getChildCount(); i++) {
            View child = readmodelListView.getChildAt(i);
            ImageView exit = child.findViewById(R.id.readmodel_cell_fullscreen_exit);
            if (exit != null) exit.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
            setEndPadding(child.findViewById(R.id.readmodel_cell_title));
        }
    }

    private void setEndPadding(TextView textView) {
        if (textView == null) return;
        int end = TOOLS.dip2px(this, 10);
        textView.setPaddingRelative(textView.getPaddingStart(), textView.getPaddingTop(), end, textView.getPaddingBottom());
    }

    private void enterFullscreen() {
        setFullscreen(true, true);
    }

    private void exitFullscreen() {
        setFullscreen(false, true);
    }

    private void toggleFullscreen() {
        if (fullscreen) exitFullscreen();
        else enterFullscreen();
    }

    private void toggleReadModelPageMode() {
        // The index is read before pageMode flips, since getCurrentArticleIndex depends on it.
        int articleIndex = getCurrentArticleIndex();
        // Reading aloud is only offered in scroll mode, so any session is ended, which also clears
        // its persisted enabled flag.
        if (readingAloudActive || readingServiceBound) stopReading();
        pageMode = !pageMode;
        DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_readModelPageMode), pageMode);
        readmodelOutlineListView.setVisibility(View.GONE);
        if (pageMode) {
            pageArticleIndex = articleIndex;
            pageOffset = 0;
            // The pager is already in the layout here, so page mode is ready at once; pagination
            // is posted so it runs after the pager becomes visible and is measured.
            pageModeReady = true;
            readmodelListView.setVisibility(View.GONE);
            readmodelViewPager.setVisibility(View.VISIBLE);
            readmodelViewPager.post(new Runnable() {
                @Override
                public void run() {
                    paginateAndShow(articleIndex);
                }
            });
        } else {
            pageModeReady = false;
            // Leaving page mode stops only the window task; whole-book tasks still finish and
            // cache their result for a later return.
            cancelPagination();
            readmodelViewPager.setVisibility(View.GONE);
            readmodelListView.setVisibility(View.VISIBLE);
            currentArticleIndex = articleIndex;
            if (articleIndex >= 0 && articleIndex < articles.size()) {
                readmodelListView.setSelection(articleIndex);
                updateTitle(articleIndex);
            }
        }
    }

    private void toggleReadingAloud() {
        if (readingAloudActive || readingServiceBound) stopReading();
        else if (pageMode) {
            // In page mode the current page's article and start offset become the reading start;
            // scroll mode is entered first, and reading starts after the list has laid out.
            int position = readmodelViewPager.getCurrentItem();
            ReadPage page = position >= 0 && position < pages.size() ? pages.get(position) : null;
            int[] range = page == null || page.articleIndex < 0 ? new int[]{0, 0} : new int[]{page.articleIndex, page.startOffset};
            toggleReadModelPageMode();
            readmodelListView.post(() -> startReadingIfAlive(range));
        } else {
            startReadingFromScreen();
        }
    }

    private void startReadingFromScreen() {
        bindReadingService(getFirstVisibleOffset(), true);
    }

    /**
     * Restarts an active session at the first sentence of an article chosen in the outline;
     * without an active session it does nothing.
     */
    private void startReadingFromArticle(int articleIndex) {
        if (!readingAloudActive) return;
        if (readingService != null) readingService.stopPlayback();
        utteranceToken = null;
        setReadingSegments(articleIndex, TextSegmenter.splitSentences(getArticleBody(articleIndex)));
        scrollFollow = true;
        if (readingPlaying) speakCurrentSegment();
        else saveReadingProgress();
        refreshHighlights();
    }

    private void setReadingPlaying(boolean playing) {
        if (!readingAloudActive) return;
        readingPlaying = playing;
        // Clearing the token first means a callback from the stopped utterance cannot advance the
        // sentence.
        utteranceToken = null;
        if (playing) {
            scrollFollow = true;
            speakCurrentSegment();
        } else {
            saveReadingProgress();
            if (readingService != null) readingService.stopPlayback();
        }
        updateReadingAloudBar();
    }

    private void stopReading() {
        // A user stop also clears the persisted flag, so the next opening does not restore reading
        // aloud.
        saveReadingAloudEnabled(false);
        refreshReadingUi();
    }

    private int getCurrentArticleIndex() {
        // Page mode uses the tracked page article; scroll mode uses the first visible row.
        return pageMode ? currentArticleIndex : readmodelListView.getFirstVisiblePosition();
    }

    private float getLineSpacing() {
        // The line-spacing multiplier enters both the displayed text and the layout signature, so
        // changing it yields new page keys.
        float progLspace = (float) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_writtingBodyTextLineSpace), 1.0f);
        return progLspace;
    }

    private int getTextHorizontalPadding() {
        int progLRspace = (int) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_writtingBodyTextLRSpace), 0);
        // A stored 0 means unset and becomes 10 dp.
        return progLRspace == 0 ? TOOLS.dip2px(this, 10) : progLRspace;
    }

    private void styleBodyText(TextView textView, boolean scrollable) {
        if (textView == null) return;
        // These layout settings match the StaticLayout builder in paginateTextCore; if they drift
        // apart, displayed pages no longer fit the computed page breaks.
        textView.setIncludeFontPadding(false);
        textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        textView.setFallbackLineSpacing(true);
        textView.setLineSpacing(1f, getLineSpacing());
        int p = getTextHorizontalPadding();
        // Page views (true) get 10 dp top and bottom padding; list cells (false) get none.
        int v = scrollable ? TOOLS.dip2px(this, 10) : 0;
        textView.setPadding(p, v, p, v);
        textView.setTextIsSelectable(true);
        textView.setLongClickable(true);
        textView.setLinksClickable(false);
        // Each call installs a new touch listener, so each text view tracks its own gesture.
        textView.setOnTouchListener(new ReadTouchListener());
    }

    private int getTextSize() {
        // A stored 0 means unset and becomes 18 sp.
        int fontSize = (int) DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_readModelTextSize), 0);
        if (fontSize == 0) {
            fontSize = 18;
        }
        return fontSize;
    }

    public void updateTitle(int pos) {
        String progress = getProgressSuffix();
        if (TOOLS.isNullOrEmpty(articles)) {
            readmodelArticleTitle.setText("暂无内容,快去写一些吧." + progress);
        } else {
            // Clamped so any index maps to a valid article; the chapter-number prefix follows a
            // saved setting.
            pos = Math.max(0, Math.min(pos, articles.size() - 1));
            String title = (Boolean) DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_SN),
                    true) ? "第" + (pos + 1) + "章 " + articles.get(pos).getTitle() : articles.get(pos).getTitle();
            readmodelArticleTitle.setText(title + progress);
        }
    }

    /**
     * Staged, not deleted roles whose trimmed title has at least two characters, longest first;
     * highlight results per article are cached under uuid, modify time and body length.
     */
    private final List<roles> roles = new ArrayList<>();
    private final Map<String, List<RoleHighlight>> roleHighlightCache = new HashMap<>();

    private void reloadRoles() {
        roles.clear();
        roleHighlightCache.clear();
        if (TOOLS.isNullOrEmpty(bookUuid)) return;
        List<roles> flat = new RoleTree(bookUuid).flatten();
        if (flat == null) return;

        for (roles roleItem : flat) {
            // Deleted, unstaged or very short titles are left out, which keeps one-character
            // titles from matching everywhere.
            if (roleItem == null || roleItem.getIs_delete() != 0 || roleItem.getIs_staged() != 1) continue;
            String title = roleItem.getTitle() == null ? "" : roleItem.getTitle().trim();
            if (title.length() < 2) continue;
            roles.add(roleItem);
        }
        Collections.sort(roles, new Comparator<roles>() {
            @Override
            public int compare(roles left, roles right) {
                int leftLen = left.getTitle() == null ? 0 : left.getTitle().trim().length();
                int rightLen = right.getTitle() == null ? 0 : right.getTitle().trim().length();
                int result = Integer.compare(rightLen, leftLen);
                if (result != 0) return result;
                return (left.getTitle() == null ? "" : left.getTitle()).compareTo(right.getTitle() == null ? "" : right.getTitle());
            }
        });
    }

    // Finds role titles in the article body; longer titles win, matches never overlap.
    private List<RoleHighlight> getRoleHighlights(int articleIndex) {
        List<RoleHighlight> empty = new ArrayList<>();
        // No highlights while reading aloud, while roles are hidden, or for an invalid index.
        if (readingAloudActive || roleHidden || roles.isEmpty() || articleIndex < 0 || articleIndex >= articles.size()) return empty;
        articles article = articles.get(articleIndex);
        String body = article.getBody();
        if (TOOLS.isNullOrEmpty(body)) return empty;

        String key = (article.getUuid() == null ? "" : article.getUuid()) + "-" + article.getModify_at() + "-" + body.length();
        List<RoleHighlight> cached = roleHighlightCache.get(key);
        // Reused until the article changes or the roles are reloaded.
        if (cached != null) return cached;

        final Map<String, List<roles>> rolesByTitle = new LinkedHashMap<>();
        final Map<String, String> displayByTitle = new LinkedHashMap<>();
        for (roles item : roles) {
            String title = item.getTitle() == null ? "" : item.getTitle().trim();
            if (title.length() < 2) continue;
            // Titles with ASCII letters, digits or underscore match case-insensitively under a
            // lowercased key; other titles match exactly.
            String title_key = containsWordChar(title) ? title.toLowerCase(Locale.ROOT) : title;
            if (!rolesByTitle.containsKey(title_key)) {
                rolesByTitle.put(title_key, new ArrayList<roles>());
                displayByTitle.put(title_key, title);
            }
            rolesByTitle.get(title_key).add(item);
        }

        List<String> keys = new ArrayList<>(rolesByTitle.keySet());
        // Longer titles are searched first, so a long title claims its text before a shorter title
        // inside it can.
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String left, String right) {
                int result = Integer.compare(displayByTitle.get(right).length(), displayByTitle.get(left).length());
                if (result != 0) return result;
                return displayByTitle.get(left).compareTo(displayByTitle.get(right));
            }
        });

        // Marks matched characters, so later shorter titles cannot overlap an earlier match.
        BitSet occupied = new BitSet(body.length());
        List<RoleHighlight> result = new ArrayList<>();
        String lowerBody = body.toLowerCase(Locale.ROOT);
        for (String title_key : keys) {
            String title = displayByTitle.get(title_key);
            boolean wordLike = containsWordChar(title);
            String searchBody = wordLike ? lowerBody : body;
            String needle = wordLike ? title_key : title;
            int from = 0;
            while (from <= searchBody.length() - needle.length()) {
                int start = searchBody.indexOf(needle, from);
                if (start < 0) break;
                int end = start + needle.length();
                // ASCII-style titles must stand between non-word characters, so "Al" matches in
                // "Al met" but not in "Alan"; other titles match anywhere.
                boolean boundary = !wordLike || isWordBoundary(body, start, end);
                int occupiedAt = occupied.nextSetBit(start);
                // A match is taken only if no marked character lies inside [start, end).
                if (boundary && (occupiedAt < 0 || occupiedAt >= end)) {
                    result.add(new RoleHighlight(start, end, rolesByTitle.get(title_key)));
                    occupied.set(start, end);
                }
                // Searching resumes after the candidate, so one title's matches never overlap each
                // other.
                from = Math.max(start + 1, end);
            }
        }
        // Sorted by start, which pageRoleHighlights relies on to stop early.
        Collections.sort(result, new Comparator<RoleHighlight>() {
            @Override
            public int compare(RoleHighlight a, RoleHighlight b) {
                return Integer.compare(a.start, b.start);
            }
        });
        roleHighlightCache.put(key, result);
        return result;
    }

    /**
     * Only ASCII letters, digits and underscore count, so titles in other scripts are matched
     * without word boundaries.
     */
    private boolean containsWordChar(String text) {
        if (TOOLS.isNullOrEmpty(text)) return false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch <= 127 && (Character.isLetterOrDigit(ch) || ch == '_')) return true;
        }
        return false;
    }

    private boolean isWordBoundary(String text, int start, int end) {
        if (start > 0 && isWordChar(text.charAt(start - 1))) return false;
        return end >= text.length() || !isWordChar(text.charAt(end));
    }

    private boolean isWordChar(char ch) {
        return ch <= 127 && (Character.isLetterOrDigit(ch) || ch == '_');
    }

    private CharSequence buildSpannableBody(String text, List<RoleHighlight> highlights) {
        if (text == null) text = "";
        // While reading aloud, a plain SpannableString without role spans is returned, so
        // applyReadingHighlight can add its span.
        if (readingAloudActive) return new SpannableString(text);
        // With nothing to mark, the plain String is returned; list cells still become spannable
        // through their SPANNABLE buffer type.
        if (roleHidden || highlights == null || highlights.isEmpty()) return text;
        SpannableString spannable = new SpannableString(text);
        for (RoleHighlight highlight : highlights) {
            // Out-of-range or empty spans are skipped, so a stale highlight cannot throw.
            if (highlight.start < 0 || highlight.end > text.length() || highlight.start >= highlight.end) continue;
            spannable.setSpan(new RoleClickSpan(highlight.roles), highlight.start, highlight.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Returns an empty string for a null body or invalid index, without the placeholder text
     * pagination uses, so reading aloud works on the real text.
     */
    private String getArticleBody(int articleIndex) {
        if (articles == null || articleIndex < 0 || articleIndex >= articles.size()) return "";
        String body = articles.get(articleIndex).getBody();
        return body == null ? "" : body;
    }

    private void editRole(String roleUUID) {
        // The role is fetched again, so edits apply to its current stored state.
        Object value = DataSyncManager.getInstance().findItemByUuid(roleUUID);
        if (!(value instanceof roles)) {
            Toast.makeText(this, "情报已不存在", Toast.LENGTH_SHORT).show();
            refreshRoles();
            return;
        }
        final roles roleDetail = (roles) value;
        // A role that was deleted, unstaged or moved to another book cannot be edited; the list is
        // reloaded so its stale spans go away.
        if (roleDetail.getIs_delete() != 0 || roleDetail.getIs_staged() != 1 || !bookUuid.equals(roleDetail.getBook_uuid())) {
            Toast.makeText(this, "情报已不可编辑", Toast.LENGTH_SHORT).show();
            refreshRoles();
            return;
        }

        PopInputFragment popInputFragment = new PopInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("intro", "修改 " + roleDetail.getTitle());
        bundle.putString("title", roleDetail.getTitle());
        bundle.putString("brief", roleDetail.getBrief());
        popInputFragment.setArguments(bundle);
        popInputFragment.show(getSupportFragmentManager(), null);

        popInputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                if (TOOLS.isNullOrEmpty(title)) {
                    Toast.makeText(Activity_readModel.this, "请填写标题", Toast.LENGTH_SHORT).show();
                    return;
                }
                String nextBrief = brief == null ? "" : brief;
                // Writes only when title or brief changed, marks the role for sync and reloads the
                // roles so the text is matched again.
                if (!title.equals(roleDetail.getTitle()) || !nextBrief.equals(roleDetail.getBrief())) {
                    roleDetail.setTitle(title);
                    roleDetail.setBrief(nextBrief);
                    DataSyncManager.getInstance().updateDirtyModel(roleDetail, true);
                    refreshRoles();
                }
                popInputFragment.dismiss();
            }
        });
    }

    private void refreshRoles() {
        reloadRoles();
        if (bodyAdapter != null) {
            bodyAdapter.notifyDataSetChanged();
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void toggleRoleHidden() {
        // Blocked while reading aloud, since role spans are off then anyway.
        if (readingAloudActive) {
            Toast.makeText(this, "朗读期间情报已临时关闭，退出朗读后恢复", Toast.LENGTH_SHORT).show();
            return;
        }
        roleHidden = !roleHidden;
        DataSyncManager.getInstance().setSpValue(getString(R.string.HT_APPSetting_readModelRoleHidden), roleHidden);
        roleHighlightCache.clear();
        refreshRoles();
    }

    // Shows cached pages when possible, otherwise paginates around the target and the whole book in the background.
    private void paginateAndShow(int articleIndex) {
        // Needs page mode, a ready pager and at least one article.
        if (!pageMode || !pageModeReady || isFinishing() || isDestroyed() || articles == null || articles.isEmpty()) return;
        int width = readmodelViewPager.getWidth();
        int height = readmodelViewPager.getHeight();
        // Returns until the pager has a size; the delayed calls and the layout listener call this
        // again.
        if (width <= 0 || height <= 0) return;

        articleIndex = Math.max(0, Math.min(articleIndex, articles.size() - 1));
        int articleStartOffset;
        // The remembered offset is kept only for the same article; a new article resets the
        // remembered position to its start.
        if (pageArticleIndex == articleIndex) {
            articleStartOffset = pageOffset;
        } else {
            articleStartOffset = 0;
            pageArticleIndex = articleIndex;
            pageOffset = 0;
        }

        // A measured sample gives the text area: view size minus compound and extended paddings.
        TextView sample = createPageTextView();
        sample.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        int horizontalPadding = sample.getCompoundPaddingLeft() + sample.getCompoundPaddingRight();
        int verticalPadding = sample.getExtendedPaddingTop() + sample.getExtendedPaddingBottom();
        int textWidth = sample.getMeasuredWidth() - horizontalPadding;
        int textHeight = sample.getMeasuredHeight() - verticalPadding;
        if (textWidth <= 0 || textHeight <= 0) return;
        TextPaint basePaint = new TextPaint(sample.getPaint());
        float textSize = basePaint.getTextSize();
        // Empty bodies become the placeholder so each article yields at least one page.
        List<String> bodies = new ArrayList<>();
        for (articles article : articles) {
            String body = article.getBody();
            bodies.add(TOOLS.isNullOrEmpty(body) ? "暂无内容..." : body);
        }
        // An offset beyond the body, as after the article shrank, restarts at the article's start.
        if (articleStartOffset >= bodies.get(articleIndex).length()) {
            articleStartOffset = 0;
            pageOffset = 0;
        }

        // The persisted cache is keyed per article by this signature alone, since article identity
        // is already in each entry's key; the in-memory key adds every article's identity.
        String layoutSignature = buildLayoutSignature(width, height, textSize, horizontalPadding, verticalPadding, getLineSpacing());
        String key = buildLayoutKey(layoutSignature);
        // The new token invalidates every earlier window task still in flight.
        layoutToken++;
        final int token = layoutToken;
        pageKey = key;
        pageWidth = width;
        pageHeight = height;

        if (paginateFuture != null) paginateFuture.cancel(true);
        // Called for its pruning side effect, so stale persisted entries are removed before
        // anything is read.
        loadPageCacheMap();
        // Memory first, then a complete book from persisted pages.
        List<ReadPage> built = pageCache.get(key);
        if (built == null || built.isEmpty()) {
            built = paginateAllArticles(layoutSignature, bodies);
            if (built != null && !built.isEmpty()) {
                pageCache.put(key, new ArrayList<>(built));
                touchPageKey(key);
            }
        }
        if (built != null && !built.isEmpty()) {
            clearProgressIfMatches(null);
            loadingBarCancel();
            touchPageKey(key);
            setPagesAndShow(built, articleIndex, articleStartOffset, width, height, false);
            return;
        }

        // Without a complete book, a partial window or the cached neighbours of the target are
        // tried.
        List<ReadPage> builtPages = pendingPageCache.get(key);
        if (!hasEnoughPages(builtPages, articleIndex, articleStartOffset)) {
            builtPages = findNeighborPages(articleIndex, articleStartOffset, layoutSignature, bodies);
            if (builtPages != null && !builtPages.isEmpty()) cacheTransientPages(key, builtPages);
        }
        // Enough surrounding pages are shown at once while the whole book paginates in the
        // background.
        if (hasEnoughPages(builtPages, articleIndex, articleStartOffset)) {
            loadingBarCancel();
            touchPageKey(key);
            startPaginateTask(key, layoutSignature, bodies, textWidth, textHeight, basePaint, width, height);
            setPagesAndShow(builtPages, articleIndex, articleStartOffset, width, height, false);
            return;
        }

        // Otherwise the loading bar shows while a quick window task and a whole-book task both
        // start.
        loadingBarShow();
        loadingBarSetMsg("正在排版");
        startPaginateTask(key, layoutSignature, bodies, textWidth, textHeight, basePaint, width, height);
        paginateFuture = cachedExecutor.submit(new PaginateTask(this, bodies, articleIndex, articleStartOffset, textWidth, textHeight, basePaint, token, key, width, height));
    }

    /**
     * Starts at the article's first page and advances while pages stay in that article and start
     * at or before offset. Example: pages of article 1 at 0, 400 and 800 with offset 500 give the
     * page at 400. An article not in the list gives 0.
     */
    private int findPageIndexForOffset(int articleIndex, int offset) {
        int index = findPageIndexForArticle(articleIndex);
        int found = index;
        for (; index < pages.size(); index++) {
            ReadPage page = pages.get(index);
            if (page.articleIndex != articleIndex || page.startOffset > offset) break;
            found = index;
        }
        return found;
    }

    /**
     * Returns 0 when the article has no page.
     */
    private int findPageIndexForArticle(int articleIndex) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).articleIndex == articleIndex) return i;
        }
        return 0;
    }

    // Page view that never scrolls vertically.
    private static class PageTextView extends TextView {

        PageTextView(Context context) {
            super(context);
            setVerticalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
        }

        @Override
        public void scrollTo(int x, int y) {
            super.scrollTo(x, 0);
        }
    }

    private void updatePageOffset(int position) {
        if (position < 0 || position >= pages.size()) return;
        ReadPage page = pages.get(position);
        // The placeholder page is never remembered as a position.
        if (page.articleIndex < 0) return;
        pageArticleIndex = page.articleIndex;
        pageOffset = page.startOffset;
    }

    private void setupPager() {
        pagerAdapter = new ReadPagerAdapter();
        readmodelViewPager.setAdapter(pagerAdapter);
        // Keeps one page built on each side of the current page.
        readmodelViewPager.setOffscreenPageLimit(1);
        readmodelViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                pageScrollState = state;
                // The position is recorded only after a drag settles, not during programmatic
                // moves.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) pageScrolling = true;
                else if (state == ViewPager.SCROLL_STATE_IDLE && pageScrolling) {
                    updatePageOffset(readmodelViewPager.getCurrentItem());
                    pageScrolling = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position < 0 || position >= pages.size()) return;
                currentArticleIndex = pages.get(position).articleIndex;
                if (currentArticleIndex >= 0) updateTitle(currentArticleIndex);
                // Selecting the last known page requests more pages when the full book is not
                // cached yet.
                prePaginateNext(position);
            }
        });
        readmodelViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;
                // Reacts only when the size differs from the one last paginated.
                if (!pageMode || !pageModeReady || width <= 0 || height <= 0) return;
                if (width == pageWidth && height == pageHeight) return;
                final int seq = ++layoutChangeSeq;
                readmodelViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 80 ms later and only for the newest change, and again only if the
                        // size still differs.
                        if (!pageMode || seq != layoutChangeSeq) return;
                        if (readmodelViewPager.getWidth() == pageWidth && readmodelViewPager.getHeight() == pageHeight) return;
                        paginateAndShow(currentArticleIndex);
                    }
                }, 80);
            }
        });
    }

    private void setupAloudBar() {
        aloudBar = findViewById(R.id.readmodel_aloud_bar);
        aloudBarBackground = new GradientDrawable();
        // A corner radius of half the height gives a pill shape.
        aloudBarBackground.setCornerRadius(aloudBar.getLayoutParams().height / 2f);
        aloudBar.setBackground(aloudBarBackground);
        aloudPlayButton = findViewById(R.id.readmodel_aloud_play);
        aloudPlayIcon = findViewById(R.id.readmodel_aloud_play_icon);
        aloudSlowerButton = findViewById(R.id.readmodel_aloud_slower);
        aloudFasterButton = findViewById(R.id.readmodel_aloud_faster);
        aloudPlayButton.setOnClickListener(this::onPlayClicked);
        aloudSlowerButton.setOnClickListener(this::onSlowerClicked);
        aloudFasterButton.setOnClickListener(this::onFasterClicked);
        // The saved step is clamped to -5 to 10 in case the stored value is out of range.
        speedStep = Math.max(-5, Math.min(10, getPreferences(MODE_PRIVATE).getInt("readingAloudSpeedStep", 0)));
        updateReadingAloudBar();
    }

    /**
     * One stored instance, so removeCallbacks can cancel a pending reset before a new one is
     * posted.
     */
    private final Runnable resetSpeakHint = () -> clearSpeakHint();

    private void clearSpeakHint() {
        speedHintShown = false;
        updateReadingAloudBar();
    }

    private void adjustReadingSpeed(int step) {
        if (!readingAloudActive) return;
        // Clamped to -5 to 10 and saved with apply, which writes in the background.
        speedStep = Math.max(-5, Math.min(10, speedStep + step));
        getPreferences(MODE_PRIVATE).edit().putInt("readingAloudSpeedStep", speedStep).apply();
        // The current sentence restarts from its beginning at the new rate, because
        // speakCurrentSegment clamps offset 0 to the sentence start.
        segmentOffset = 0;
        if (readingService != null) readingService.stopPlayback();
        if (readingPlaying) speakCurrentSegment();
        if (readingAloudActive) {
            speedHintShown = true;
            // The rate hint stays visible for one second after the last change.
            aloudPlayButton.removeCallbacks(resetSpeakHint);
            aloudPlayButton.postDelayed(resetSpeakHint, 1000);
        }
        updateReadingAloudBar();
    }

    private void onPlayClicked(View v) {
        setReadingPlaying(!readingPlaying);
    }

    private void onSlowerClicked(View v) {
        adjustReadingSpeed(-1);
    }

    private void onFasterClicked(View v) {
        adjustReadingSpeed(1);
    }

    // When the last known page is reached, paginates what follows it.
    private void prePaginateNext(int position) {
        // Requests more pages only from the last known page, and only while the full book is not
        // cached.
        if (!pageMode || !pageModeReady || position < pages.size() - 1 || pageCache.containsKey(pageKey) || position < 0 || position >= pages.size()) return;
        ReadPage last = pages.get(position);
        if (last.articleIndex < 0) return;
        int articleStartOffset = last.startOffset + last.length;
        // The same continuation is not requested twice.
        if (highlightArticle == last.articleIndex && highlightEnd == articleStartOffset) return;
        int width = readmodelViewPager.getWidth();
        int height = readmodelViewPager.getHeight();
        if (width <= 0 || height <= 0) return;
        TextView sample = createPageTextView();
        sample.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // These locals are text-area sizes, unlike the pageWidth and pageHeight fields, which hold
        // the pager's size.
        int pageWidth = sample.getMeasuredWidth() - sample.getCompoundPaddingLeft() - sample.getCompoundPaddingRight();
        int pageHeight = sample.getMeasuredHeight() - sample.getExtendedPaddingTop() - sample.getExtendedPaddingBottom();
        if (pageWidth <= 0 || pageHeight <= 0) return;
        TextPaint basePaint = new TextPaint(sample.getPaint());
        final String key = pageKey;
        final int token = layoutToken;
        highlightArticle = last.articleIndex;
        highlightEnd = articleStartOffset;
        cachedExecutor.submit(new ArticlePagesTask(this, last.articleIndex, articleStartOffset, pageWidth, pageHeight, basePaint, token, key, last));
    }

    // Builds the target page plus up to three cached pages on each side.
    private List<ReadPage> findNeighborPages(int targetArticle, int targetOffset, String layoutKey, List<String> bodies) {
        Map<String, Object> cache = loadPageCacheMap();
        // Needs the target article's own cached pages; without them there is no window.
        List<ReadPage> targetPages = loadCachedPages(targetArticle, layoutKey, bodies, cache);
        if (targetPages == null || targetPages.isEmpty()) return null;
        int index = findPageIndexAt(targetPages, targetArticle, targetOffset);
        if (index < 0) return null;
        List<ReadPage> previous = new ArrayList<>();
        // Collects up to three pages before the target, first from its own article, then backwards
        // through earlier articles, stopping at the first article without cached pages.
        for (int i = index - 1; i >= 0 && previous.size() < 3; i--) {
            previous.add(0, targetPages.get(i));
        }
        for (int i = targetArticle - 1; i >= 0 && previous.size() < 3; i--) {
            List<ReadPage> cached = loadCachedPages(i, layoutKey, bodies, cache);
            if (cached == null || cached.isEmpty()) break;
            for (int j = cached.size() - 1; j >= 0 && previous.size() < 3; j--) {
                previous.add(0, cached.get(j));
            }
        }
        List<ReadPage> following = new ArrayList<>();
        // Likewise up to three pages after the target, going forwards.
        for (int i = index + 1; i < targetPages.size() && following.size() < 3; i++) {
            following.add(targetPages.get(i));
        }
        for (int i = targetArticle + 1; i < articles.size() && following.size() < 3; i++) {
            List<ReadPage> cached = loadCachedPages(i, layoutKey, bodies, cache);
            if (cached == null || cached.isEmpty()) break;
            for (int j = 0; j < cached.size() && following.size() < 3; j++) {
                following.add(cached.get(j));
            }
        }
        // Each side is complete with three pages or when the target article is the book's first or
        // last; otherwise null makes the caller paginate.
        boolean previousComplete = previous.size() >= 3 || targetArticle == 0;
        boolean followingComplete = following.size() >= 3 || targetArticle == articles.size() - 1;
        if (!previousComplete || !followingComplete) return null;
        List<ReadPage> built = new ArrayList<>();
        built.addAll(previous);
        built.add(targetPages.get(index));
        built.addAll(following);
        return built;
    }

    private String buildLayoutSignature(int width, int height, float textSize, int horizontalPadding, int verticalPadding, float lineSpacing) {
        // Sizes are encoded as raw float bits, so values differing in any bit give different keys;
        // the suffix changes when the layout rules change.
        return width + "x" + height + "-textPx" + Float.floatToIntBits(textSize) + "-padding" + horizontalPadding + "x" + verticalPadding + "-line" + Float.floatToIntBits(
                lineSpacing) + "-v3";
    }

    /**
     * Appends and then drops from the front, keeping the last limit pages. Example: five pages
     * with limit 3 keep the last three.
     */
    private void trimPages(List<ReadPage> built, List<ReadPage> pages, int limit) {
        built.addAll(pages);
        while (built.size() > limit) {
            built.remove(0);
        }
    }

    // Up to three pages before the start position and four pages from it on.
    final List<ReadPage> buildPageWindow(List<String> bodies, int articleIndex, int startOffset, int width, int height, TextPaint basePaint) {
        // Returns up to three pages before the start and up to four from it on, all in book order.
        List<ReadPage> built = new ArrayList<>();
        String body = bodies.get(articleIndex);
        if (startOffset < 0 || startOffset >= body.length()) {
            startOffset = 0;
        }
        if (startOffset > 0) {
            // The article is laid out from its beginning up to the start offset, so the previous
            // pages break as they would from offset 0.
            trimPages(built, paginateText(articleIndex, 0, body.substring(0, startOffset), width, height, basePaint, Integer.MAX_VALUE), 3);
        }
        // Earlier articles are laid out whole until three previous pages are collected.
        for (int i = articleIndex - 1; i >= 0 && built.size() < 3; i--) {
            List<ReadPage> prefix = paginateText(i, 0, bodies.get(i), width, height, basePaint, Integer.MAX_VALUE);
            prefix.addAll(built);
            built.clear();
            trimPages(built, prefix, 3);
        }
        List<ReadPage> following = new ArrayList<>();
        while (articleIndex < bodies.size() && following.size() < 4) {
            if (Thread.currentThread().isInterrupted()) {
                // An interrupted task yields an empty list, which the caller discards.
                return new ArrayList<>();
            }
            String next = bodies.get(articleIndex);
            if (startOffset < 0 || startOffset >= next.length()) {
                startOffset = 0;
            }
            // The pages from the start cross into later articles until four exist.
            following.addAll(paginateText(articleIndex, startOffset, next.substring(startOffset), width, height, basePaint, 4 - following.size()));
            articleIndex++;
            startOffset = 0;
        }
        built.addAll(following);
        return built;
    }

    @Override
    public void getMsgDone(MessageEvent messageEvent) {
        // A background change reloads the image and the text color; the end of a sync reloads the
        // roles.
        if (messageEvent.getMsgId() == R.string.HT_APPSetting_READ_BG_MAP) {
            loadBackground();
            applyTextColor();
        } else if (messageEvent.getMsgId() == R.string.notify_syncEnd) {
            refreshRoles();
        }
    }

    private void showReadMenu() {
        String mode = pageMode ? "滚动模式" : "翻页模式";
        String theme = isNightMode() ? "白天模式" : "黑夜模式";
        String roleAction = readingAloudActive ? "情报禁止" : (roleHidden ? "显示情报" : "关闭情报");
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(this, readmodelTitleBg);
        builder.addMenuItem(new DroppyMenuItem("全屏阅读")).addMenuItem(new DroppyMenuItem(mode)).addMenuItem(new DroppyMenuItem(readingAloudActive || readingServiceBound ? "关闭朗读" : "朗读模式")).addMenuItem(new DroppyMenuItem(theme)).addMenuItem(
                new DroppyMenuItem(roleAction)).addMenuItem(new DroppyMenuItem("阅读背景")).setXOffset(-TOOLS.dip2px(this, 25)).triggerOnAnchorClick(false).setOnClick(
                new DroppyClickCallbackInterface() {
                    @Override
                    public void call(View v, int id) {
                        // Item ids follow the order items were added, so the branches must match
                        // that order.
                        if (id == 0) enterFullscreen();
                        else if (id == 1) toggleReadModelPageMode();
                        else if (id == 2) toggleReadingAloud();
                        else if (id == 3) setEnableNightMode(!isNightMode());
                        else if (id == 4) toggleRoleHidden();
                        else if (id == 5) showBgSettings();
                    }
                });

        DroppyMenuPopup menuPopup = builder.build();
        menuPopup.show();
    }

    public void onTitleClicked() {
        toggleFullscreen();
    }

    @Override
    public void setStatusBarColor(int color) {
        // Theme changes do not repaint a status bar hidden by fullscreen.
        if (statusBarHidden) {
            return;
        }
        super.setStatusBarColor(color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and data are set up in setUpViewAndData.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // onStop cleared the fullscreen flags, so they are reapplied; the view fields are null
        // before setup has run.
        if (readmodelTopMenu != null) setFullscreen(fullscreen, false);
        if (!readingAloudActive) return;
        refreshHighlights();
        scrollHighlightIntoView();
    }

    @Override
    protected void onStop() {
        // Normal system UI is restored while the activity is hidden.
        applyFullscreenFlags(false);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Reading aloud keeps playing while paused; it ends here only when the activity is
        // finishing.
        resumed = false;
        saveReadingProgress();
        if (isFinishing()) {
            stopReadingAloud();
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateReadingAloudBar();
        if (!pageMode) return;
        // Shares layoutChangeSeq with the layout listener, so only the last pending change
        // repaginates.
        final int token = ++layoutChangeSeq;
        readmodelViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token != layoutChangeSeq) return;
                paginateAndShow(currentArticleIndex);
            }
        }, 80);
    }

    @Override
    public void onDestroy() {
        // Progress is saved before stopReadingAloud clears the active flag.
        saveReadingProgress();
        stopReadingAloud();
        pageModeReady = false;
        cancelPagination();
        cancelAllPagination();
        pageCache.clear();
        pendingPageCache.clear();
        pageCacheKeys.clear();
        // shutdownNow interrupts the pagination workers, which check the interrupt flag;
        // dbExecutor only stops taking work, so queued cache writes still finish.
        cachedExecutor.shutdownNow();
        paginateExecutor.shutdownNow();
        dbExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_reading_model);
        loadBackground();
        applyTextColor();
        String book_uuid = getIntent().getStringExtra("book_uuid");
        // bookUuid is set before reloadRoles and the cache keys that need it.
        bookUuid = book_uuid == null ? "" : book_uuid;
        roleHidden = (Boolean) DataSyncManager.getInstance().getSpValue(
                getString(R.string.HT_APPSetting_readModelRoleHidden), false);
        fullscreen = (Boolean) DataSyncManager.getInstance().getSpValue(
                getString(R.string.HT_APPSetting_readModelFullscreen), false);
        reloadRoles();
        // Article index to open at; 0 opens the first article.
        int scrollToSN = getIntent().getIntExtra("scrollToSN", 0);
        book_details book = (book_details) DataSyncManager.getInstance().findItemByUuid(book_uuid);
        readmodelBookTitle.setText(book.getTitle());
        applyTheme();
        articles = DataSyncManager.getInstance().getArticleArrInOrder(book_uuid);
        bodyAdapter = new ReadModelAdapter(getBaseContext(), articles, 1);
        readmodelListView.setAdapter(bodyAdapter);
        readmodelListView.setBackgroundColor(Color.TRANSPARENT);
        readmodelListView.setCacheColorHint(Color.TRANSPARENT);
        readmodelListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        readmodelListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scrolling by hand turns reading-aloud scroll-following off.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    scrollFollow = false;
                }
                if (!TOOLS.isNullOrEmpty(readmodelListView)) {
                    updateTitle(readmodelListView.getFirstVisiblePosition());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        readmodelArticleTitleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullscreen();
            }
        });
        readmodelArticleFullscreenExit.setAlpha(0.38f);
        readmodelArticleFullscreenExit.setColorFilter(getResources().getColor(R.color.TEXT));
        setupAloudBar();
        setupPager();
        readmodelTitleBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReadMenu();
            }
        });
        outlineAdapter = new ReadModelAdapter(getBaseContext(), articles, 2);
        readmodelOutlineListView.setAdapter(outlineAdapter);
        readmodelOutlineListView.setBackgroundColor(getResources().getColor(R.color.BG));
        readmodelOutlineListView.setCacheColorHint(getResources().getColor(R.color.BG));
        readmodelOutlineListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        readmodelOutlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
                highlightOutlineItem(view, true);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleOutline();
                        if (pageMode) {
                            pageArticleIndex = i;
                            pageOffset = 0;
                            // In page mode the current pages are reused when they contain the
                            // article; otherwise it is paginated from its start.
                            if (isArticleOnPage(i)) {
                                int page = findPageIndexForArticle(i);
                                readmodelViewPager.setCurrentItem(page, false);
                                currentArticleIndex = i;
                            } else {
                                currentArticleIndex = i;
                                paginateAndShow(i);
                            }
                        } else {
                            readmodelListView.setSelection(i);
                            // In scroll mode an active reading session restarts at the chosen
                            // article.
                            startReadingFromArticle(i);
                        }
                        updateTitle(i);
                    }
                }, 200);
            }
        });
        if (scrollToSN != 0) {
            readmodelListView.setSelection(scrollToSN);
            updateTitle(scrollToSN);
        } else {
            updateTitle(readmodelListView.getFirstVisiblePosition());
        }
        enterPageMode(scrollToSN);
        setFullscreen(fullscreen, false);
        // Posted so list rows are laid out before the first visible offset is read.
        readmodelListView.post(() -> restoreReadingAloud());
    }

    @OnClick({R.id.readmodel_title_outline, R.id.readmodel_title_textaddsize, R.id.readmodel_title_textsubsize})
    public void onViewClicked(View view) {
        // Text size changes in steps of 2 sp.
        switch (view.getId()) {
            case R.id.readmodel_title_outline:
                toggleOutline();
                break;
            case R.id.readmodel_title_textaddsize:
                changeTextSize(2);
                break;
            case R.id.readmodel_title_textsubsize:
                changeTextSize(-2);
                break;
        }
    }

    public void toggleOutline() {
        // The outline covers both reading views, and closing it restores the view that matches
        // pageMode.
        if (readmodelOutlineListView.getVisibility() == View.GONE) {
            outlineAdapter.notifyDataSetChanged();
            readmodelOutlineListView.setSelection(getCurrentArticleIndex());
            readmodelOutlineListView.setVisibility(View.VISIBLE);
            readmodelListView.setVisibility(View.GONE);
            readmodelViewPager.setVisibility(View.GONE);
            readmodelArticleTitle.setTextColor(getResources().getColor(R.color.TEXT));
            readmodelArticleTitle.setText("目录");
            readmodelTitleOutline.setText("返回阅读");
        } else {
            readmodelOutlineListView.setVisibility(View.GONE);
            readmodelListView.setVisibility(pageMode ? View.GONE : View.VISIBLE);
            readmodelViewPager.setVisibility(pageMode ? View.VISIBLE : View.GONE);
            readmodelArticleTitle.setTextColor(getResources().getColor(R.color.TEXT));
            readmodelTitleOutline.setText("目录");
            updateTitle(getCurrentArticleIndex());
        }
    }

    /**
     * mode 1 builds body cells and mode 2 outline rows; a fresh row is inflated on every call, so
     * no spans or tags carry over from another article.
     */
    public class ReadModelAdapter extends BaseAdapter {

        int mode = 0;
        List<articles> articles;
        LayoutInflater inflater;

        public ReadModelAdapter(Context context, List<articles> articles, int mode) {
            this.articles = articles;
            this.inflater = LayoutInflater.from(context);
            this.mode = mode;
        }

        public void setArticles(List<articles> articles) {
            this.articles = articles;
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int i) {
            return articles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (mode == 1) {
                view = inflater.inflate(R.layout.cell_read_model, viewGroup, false);
                TextView readmodelCellTitle = view.findViewById(R.id.readmodel_cell_title);
                FrameLayout readmodelCellTitleRow = view.findViewById(R.id.readmodel_cell_title_row);
                ImageView readmodelCellFullscreenExit = view.findViewById(R.id.readmodel_cell_fullscreen_exit);
                TextView readmodelCellBody = view.findViewById(R.id.readmodel_cell_body);
                String title = (Boolean) DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_SN),
                        true) ? "第" + (i + 1) + "章 " + articles.get(i).getTitle() : articles.get(i).getTitle();
                readmodelCellTitle.setText(title);
                readmodelCellTitle.setTextColor(getResources().getColor(R.color.TEXT));
                highlightTitle(readmodelCellTitle);
                readmodelCellTitleRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFullscreen();
                    }
                });
                readmodelCellFullscreenExit.setAlpha(0.38f);
                readmodelCellFullscreenExit.setColorFilter(getResources().getColor(R.color.TEXT));
                readmodelCellFullscreenExit.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
                setEndPadding(readmodelCellTitle);
                // The first article's own title row is hidden.
                if (i == 0) {
                    readmodelCellTitleRow.setVisibility(View.GONE);
                }
                String body = articles.get(i).getBody();
                if (TOOLS.isNullOrEmpty(body)) {
                    body = "暂无内容...";
                }
                styleBodyText(readmodelCellBody, false);
                // The tag links the cell to its article for touch handling, highlights and the
                // reading start position.
                readmodelCellBody.setTag(i);
                // The SPANNABLE buffer type lets applyReadingHighlight add its span to the cell
                // text.
                readmodelCellBody.setText(buildSpannableBody(body, getRoleHighlights(i)), TextView.BufferType.SPANNABLE);
                applyReadingHighlight(readmodelCellBody, i);
                readmodelCellBody.setTextColor(textColor);
                int fontSize = (int) DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_readModelTextSize), 0);
                readmodelCellBody.setTextSize(fontSize == 0 ? 18 : fontSize);
            } else if (mode == 2) {
                view = inflater.inflate(R.layout.cell_read_model_menu, viewGroup, false);
                TextView readmodelOutlineItem = view.findViewById(R.id.readmodel_outline_item);
                String title = (Boolean) DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_DP_ARTICLE_SN),
                        true) ? "第" + (i + 1) + "章 " + articles.get(i).getTitle() : articles.get(i).getTitle();
                readmodelOutlineItem.setText(title);
                readmodelOutlineItem.setTextColor(getResources().getColor(R.color.TEXT));
                highlightOutlineItem(view, i == getCurrentArticleIndex());
            }
            return view;
        }
    }

    public void changeTextSize(int progress) {
        int fontSize = (int) DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_readModelTextSize), 0);
        if (fontSize == 0) {
            fontSize = 18;
        }
        int newFontSize = fontSize + progress;
        // Clamped to 10 to 35 sp; 34 + 2 gives 35.
        newFontSize = newFontSize < 10 ? 10 : newFontSize;
        newFontSize = newFontSize > 35 ? 35 : newFontSize;

        // 把修改保存
        DataSyncManager.getInstance().setSpValue(getResources().getString(R.string.HT_APPSetting_readModelTextSize), newFontSize);

        // The text size is part of the layout signature, so old whole-book tasks are cancelled
        // before the list redraws and page mode paginates again.
        cancelAllPagination();
        bodyAdapter.notifyDataSetChanged();
        if (pageMode) paginateAndShow(currentArticleIndex);
    }

}
