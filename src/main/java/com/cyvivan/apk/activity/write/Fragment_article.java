/*
 * Shows one book's chapters on the writing screen, either as a flat chapter list or as an outline
 * of volumes with their chapters, and adds search, pull-to-sync, drag reordering, inline editing
 * of chapter briefs, TXT export and sharing. onDismiss is the central refresh. It decides
 * volumeMode and reverseOrder, then reloads from DataSyncManager into articleList (flat mode) or
 * into outlineList and then visibleList (volume mode), and one of two RecyclerView adapters draws
 * the rows. Edits are written back through updateDirtyModel and followed by startSync. The flags
 * dragEnabled, syncing, refreshBlocked and editingBrief decide whether row dragging, the pull
 * gesture and brief editing may run, so only one of them is active at a time.
 */
package com.cyvivan.apk.activity.write;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.DragSyncRecyclerView;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.WritingStatsModel;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.utils.BaseTimer;
import com.cyvivan.apk.utils.TOOLS;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import event.MessageEvent;

/**
 * Receives host callbacks (onShow, onHide, onDismiss, onItemSelected, onSwipe) and the
 * pull-gesture callbacks onDragSync and onDragRelease from DragSyncRecyclerView. Rows are bound by
 * ArticleListAdapter in flat mode and by OutlineAdapter in volume mode.
 */
public class Fragment_article
        extends Fragment
        implements WritingCallback, DragSyncRecyclerView.OnRecyclerDragSyncListener
{
    /**
     * Preference key for the show-writing-speed setting. buildSpeedText reads it and
     * toggleWritingSpeed flips it.
     */
    private static final String WRITING_SPEED_KEY = "display_article_writing_speed";
    private Unbinder unbinder;
    @BindView(R.id.w_article_recyclerView)
    DragSyncRecyclerView articleRecyclerView;
    @BindView(R.id.w_article_commit_btn)
    Button commitBtn;
    @BindView(R.id.w_article_drag_sync_ll)
    LinearLayout dragSyncLL;
    @BindView(R.id.w_article_drag_sync_loading_img)
    ImageView dragSyncLoadingImg;
    @BindView(R.id.w_article_drag_sync_title)
    TextView dragSyncTitleTV;
    /**
     * Infinite rotation of the sync spinner, built on the first qualifying release. resetDragState
     * cancels it and sets it to null, so the next release builds a new one.
     */
    ObjectAnimator loadingAnimator;
    /**
     * Volumes of the book in display order. When reverseOrder is on, the list is reversed in
     * place, so index 0 is then the last volume.
     */
    private List<book_volumes> volumeList;
    /**
     * Flattened outline. Each entry is a map with "type" ("book_volumes" or "articles") and "data"
     * (the model), and article entries also hold "SN", their chapter number. Each volume header is
     * followed by its chapters, and chapters listed in no volume come last.
     */
    private List<Map<String, Object>> outlineList;
    /**
     * Rows shown in volume mode: outlineList without the chapters of folded volumes. Outline
     * adapter positions, drag positions and menu positions all index into this list.
     */
    private List<Map<String, Object>> visibleList;
    /**
     * Maps the uuid of each folded volume to "YES". It is read once from the "modelFoldedDic"
     * preference and written back as JSON by toggleFolded.
     */
    private Map<String, Object> foldedMap;
    /**
     * In flat mode, every chapter in display order. In volume mode, once loadOutline has run, it
     * holds only the chapters that no volume lists. performSearch replaces it with the full
     * ordered list.
     */
    private List<articles> articleList;
    private articles currentArticle;
    /**
     * Per-article show-outline state. A missing key means the global show-outline setting applies
     * to that article.
     */
    private Map<String, Boolean> outlineExpanded;
    private PopInputFragment inputPopup;
    private ConfirmPopup actionPopup;
    /**
     * Row picked up by onDragSyncStart: an articles object in flat mode, an outline map in volume
     * mode. onDragSyncDrop writes it back at the drop position.
     */
    private Object draggingItem;
    private ImageButton moreButton;
    /**
     * True when the book has volumes. It is recomputed on every onDismiss and decides which list,
     * adapter and position mapping every handler uses.
     */
    private boolean volumeMode;
    private boolean reverseOrder;
    List<Map<String, String>> searchResults;
    SearchResultAdapter searchAdapter;
    /**
     * Maps each volume uuid to a map holding KEY_WORDS_COUNT and KEY_ARTICLE_COUNT. onDismiss
     * rebuilds it; OutlineAdapter and showNewArticleDialog read it.
     */
    private Map volumeStats;
    @BindView(R.id.w_article_book_replace_ll)
    LinearLayout replaceContentView;
    @BindView(R.id.w_article_book_replace_2)
    EditText replaceInputTF;
    @BindView(R.id.w_article_book_search_clean)
    ImageButton searchClearBtn;
    @BindView(R.id.w_article_book_search)
    EditText searchInputTF;
    @BindView(R.id.w_article_book_search_line)
    LinearLayout searchLineView;
    @BindView(R.id.w_article_book_search_result_info)
    TextView searchResultCountLB;
    @BindView(R.id.w_article_search_result_listview)
    ListView searchResultTB;
    private ArticleListAdapter articleAdapter;
    private Fragment_article.OutlineAdapter outlineAdapter;
    /**
     * The adapter currently attached to the recycler view. It is compared so that setAdapter runs
     * only when the mode switches.
     */
    private Object currentAdapter;
    private ItemTouchHelper itemTouchHelper;
    private String bookUuid;
    private Activity_write_index writeActivity;
    /**
     * Set once by release, so unbinding happens a single time. onDismiss also checks it to skip
     * refreshes after the views are unbound.
     */
    private boolean released = false;
    private final String KEY_WORDS_COUNT = "key_wordsCount";
    private final String KEY_ARTICLE_COUNT = "key_articleCount";
    /**
     * Runs performSearch on every text change. This includes hideSearchUi clearing the field,
     * which is what blanks the count label and the result list.
     */
    TextWatcher searchTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            Fragment_article.this.performSearch();
        }
        
        @Override
        public void afterTextChanged(Editable editable)
        {
        }
    };
    /**
     * When the search field gains focus, opens the keyboard and switches to the search UI. When it
     * loses focus, only the keyboard is hidden; the results stay until clearSearch runs.
     */
    View.OnFocusChangeListener searchFocusListener = (view, hasFocus) -> this.onSearchFocusChanged(view, hasFocus);
    /**
     * True from a release past the threshold until the spring-back reaches the top. While true,
     * each new pull gesture is ignored.
     */
    private Boolean syncing = false;
    /**
     * Starts false, copied from syncing at construction. Set during a pull that starts while a
     * sync or the spinner is active, so the rest of that gesture is ignored. onDragRelease clears
     * it after every release.
     */
    private Boolean refreshBlocked = syncing;
    private Handler handler = new Handler();
    /**
     * Prevents dragSyncRunnable from being posted twice. The runnable reposts itself only while
     * this is true.
     */
    private boolean dragSyncRunning = false;
    /**
     * Pull distance, in the sp units returned by TOOLS.px2sp, that a release must reach to start a
     * sync. Below dragThreshold - 50 (80), the header also follows the finger.
     */
    private int dragThreshold = 130;
    // Animates the list back to its resting position after a pull-to-sync gesture
    private Runnable dragSyncRunnable = new Runnable()
    {
        // Each frame moves the list up by a fifth of its remaining offset and fades the header by
        // 0.3, e.g. Y goes 100 → 80 → 64 → 51.2. Once Y is 5 or less, the list snaps to 0, the
        // header and spinner are hidden and syncing is cleared, which allows the next pull.
        public void run()
        {
            // After onDestroyView the bound views can be null, so the loop stops instead of
            // touching them.
            if (!areViewsReady()) {
                stopDragSync();
                return;
            }
            if (articleRecyclerView.getY() <= 5.0F) {
                stopDragSync();
                articleRecyclerView.setY(0.0F);
                dragSyncLL.setAlpha(0.0F);
                dragSyncLoadingImg.setVisibility(View.GONE);
                if (loadingAnimator != null) {
                    loadingAnimator.cancel();
                }
                syncing = false;
            } else {
                articleRecyclerView.setY(articleRecyclerView.getY() - articleRecyclerView.getY() / 5.0F);
                if (dragSyncLL.getAlpha() > 0.0F) {
                    dragSyncLL.setAlpha(dragSyncLL.getAlpha() - 0.3F);
                }
            }
            if (dragSyncRunning) {
                handler.post(this);
            }
        }
    };
    /**
     * Adapter position of the brief EditText being edited (bindOutlineItem sets the view id to the
     * row position), or -1 when none is focused.
     */
    private int focusedViewId = -1;
    private Boolean editingBrief = false;
    /**
     * Brief text at the moment editing began. applyBriefEdit and saveCurrentArticle compare
     * against it to detect a change.
     */
    private String originalBrief = "";
    private articles editingArticle = null;
    private int clickCount = 0;
    /**
     * Gates ItemTouchHelper dragging. It is turned off while a brief is edited, while a sync runs,
     * or when a volume header has been picked up.
     */
    private Boolean dragEnabled = false;
    public ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback()
    {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            // 51 is passed as the drag-direction mask and 0 as the swipe mask, so rows can be
            // dragged but never swiped, and only while dragEnabled is set.
            return Fragment_article.this.dragEnabled ? ItemTouchHelper.Callback.makeMovementFlags(51, 0)
                    : ItemTouchHelper.Callback.makeMovementFlags(0, 0);
        }
        
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            if (!dragEnabled) {
                return false;
            }
            // A short 20 ms vibration on each step of the drag.
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(20L);
            int fromPosition = viewHolder.getAbsoluteAdapterPosition();
            int toPosition = target.getAbsoluteAdapterPosition();
            Log.d("ArticleFragment", "---- 拖动中......" + fromPosition + " ----> " + toPosition);
            // Flat mode swaps any two positions. In volume mode, row 0 is always the first volume
            // header, so moves onto or off it are skipped. The header then stays first and every
            // chapter keeps a header above it.
            if (!volumeMode) {
                articleAdapter.swapItems(fromPosition, toPosition);
            } else if (toPosition != 0 && fromPosition != 0) {
                outlineAdapter.swapItems(fromPosition, toPosition);
            }
            return true;
        }
        
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
        {
        }
        
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
        {
            if (!dragEnabled) {
                return;
            }
            // State 2 is ItemTouchHelper's drag state. The picked row is dimmed and vibrates for
            // 50 ms, and onDragSyncStart records the item and turns off pull-to-sync.
            if (actionState == 2) {
                Log.d("ArticleFragment", "---- 拖动开始 ----");
                viewHolder.itemView.setAlpha(0.38F);
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50L);
                onDragSyncStart(viewHolder.getAbsoluteAdapterPosition());
            }
            super.onSelectedChanged(viewHolder, actionState);
        }
        
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            super.clearView(recyclerView, viewHolder);
            // Here itemView is the base ViewHolder root view, the same view dimmed in
            // onSelectedChanged, not ArticleViewHolder's field of that name.
            viewHolder.itemView.setAlpha(1.0F);
            int finalPosition = viewHolder.getAbsoluteAdapterPosition();
            // -1 is RecyclerView's no-position value, meaning the holder has left the adapter; no
            // drop is recorded then.
            if (finalPosition != -1) {
                Fragment_article.this.onDragSyncDrop(finalPosition);
            }
        }
    };
    
    public Fragment_article()
    {
    }
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // The book uuid comes from the host activity, not from the arguments. The argument bundle
        // only has to exist for the lists and listeners to be set up.
        View rootView = layoutInflater.inflate(R.layout.fragment_w_article, viewGroup, false);
        unbinder = ButterKnife.bind(this, rootView);
        writeActivity = (Activity_write_index) getActivity();
        if (writeActivity == null) {
            DataSyncManager.getInstance().showToast("工作区域出错", DataSyncManager.TOAST_ERROR);
            return rootView;
        }
        if (getArguments() != null) {
            bookUuid = writeActivity.bookUUID;
            if (TextUtils.isEmpty(bookUuid)) {
                DataSyncManager.getInstance().showToast("Fragment 书籍ID出错", DataSyncManager.TOAST_ERROR);
                getActivity().finish();
                return rootView;
            }
            outlineExpanded = new HashMap<>();
            volumeList = new ArrayList<>();
            outlineList = new ArrayList<>();
            visibleList = new ArrayList<>();
            articleList = new ArrayList<>();
            searchResults = new ArrayList<>();
            // Turns off splitting of touch events across child rows, so only one row takes a
            // gesture at a time.
            articleRecyclerView.setMotionEventSplittingEnabled(false);
            articleRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The drag helper is attached before any adapter is set. loadArticlesFlat or
            // loadOutline attaches the right adapter on the first onDismiss.
            itemTouchHelper = new ItemTouchHelper(touchCallback);
            itemTouchHelper.attachToRecyclerView(articleRecyclerView);
            // OutlineAdapter receives the visibleList instance itself, so rebuildVisibleList
            // refilling that list in place plus a notify is enough.
            outlineAdapter = new Fragment_article.OutlineAdapter(visibleList);
            articleAdapter = new ArticleListAdapter(articleList);
            articleRecyclerView.setDragSyncListener(this);
            // Saves the brief first so the dirty model is recorded before onDismiss reloads and
            // startSync runs. It then hides the keyboard and button and scrolls back to the
            // selected chapter.
            commitBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    saveCurrentArticle();
                    hideKeyboard(getContext(), view);
                    hideCommitButton();
                    Fragment_article.this.onDismiss();
                    if (!TextUtils.isEmpty(getSelectedUuid())) {
                        scrollToArticle(getSelectedUuid());
                    }
                    DataSyncManager.getInstance().startSync();
                }
            });
            // Builds the top-bar more button and its menu, which showMoreMenu later needs as an
            // anchor.
            onHide();
            searchInputTF.addTextChangedListener(searchTextWatcher);
            searchInputTF.setOnFocusChangeListener(searchFocusListener);
            searchClearBtn.setOnClickListener(view -> this.clearSearch(view));
            searchAdapter = new SearchResultAdapter(getContext(), searchResults);
            searchResultTB.setAdapter(searchAdapter);
            searchResultTB.setOnItemClickListener((parent, view, position, id) -> this.onSearchResultClick(parent, view, position, id));
            return rootView;
        }
        // Without an argument bundle the activity is finished; the views are bound but no lists
        // are created.
        DataSyncManager.getInstance().showToast("Fragment 无Bundle", DataSyncManager.TOAST_ERROR);
        getActivity().finish();
        return rootView;
    }
    
    private void noOp()
    {
    }
    
    /**
     * Shared cleanup for onDestroyView and release. It stops the spring-back loop, discards the
     * spinner animator and clears both pull flags, so a later pull starts from a clean state.
     */
    private void resetDragState()
    {
        stopDragSync();
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
            loadingAnimator = null;
        }
        syncing = false;
        refreshBlocked = false;
    }
    
    private void hideCommitButton()
    {
        commitBtn.setVisibility(View.GONE);
    }
    
    /**
     * Flips the stored boolean. Row text and menu titles pick it up when the menu handler then
     * calls onDismiss and onHide.
     */
    private void toggleWritingSpeed()
    {
        boolean showSpeed = (boolean) DataSyncManager.getInstance().getSpValue(WRITING_SPEED_KEY, false);
        DataSyncManager.getInstance().setSpValue(WRITING_SPEED_KEY, !showSpeed);
    }
    
    private void showCommitButton()
    {
        commitBtn.setVisibility(View.VISIBLE);
    }
    
    /**
     * Toggles the fold state of one volume, stores the whole map as JSON so loadOutline restores
     * it next time, then refreshes. Folding V1 keeps its header row and removes its chapters from
     * visibleList.
     */
    private void toggleFolded(String uuid)
    {
        if (foldedMap.containsKey(uuid)) {
            foldedMap.remove(uuid);
        } else {
            foldedMap.put(uuid, "YES");
        }
        Log.d("ArticleFragment", foldedMap.containsKey(uuid) ? "折叠" : "展开");
        Gson gson = new Gson();
        String modelFoldedDic = gson.toJson(foldedMap);
        DataSyncManager.getInstance().setSpValue("modelFoldedDic", modelFoldedDic);
        onDismiss();
    }
    
    /**
     * volumeIndex is a position in volumeList, or -1 in flat mode. The dialog is refused when the
     * target already holds 1000 or more chapters. The count comes from volumeStats in volume mode
     * or from articleList in flat mode, e.g. a volume with 1000 chapters gets the capacity toast.
     */
    private void showNewArticleDialog(int volumeIndex)
    {
        inputPopup = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("titleHintStr", "标题");
        args.putString("briefHintStr", "章节简介…");
        long articleCount = 0L;
        if (volumeMode) {
            args.putString("intro", volumeList.get(volumeIndex).getTitle() + " 新建章节");
            // volumeStats counts start as Integer 0 and become Long once incremented, so the value
            // is parsed from its string form. A missing entry counts as zero.
            Map counts = (Map) volumeStats.get(volumeList.get(volumeIndex).getUuid());
            if (counts == null) {
                articleCount = 0L;
            } else {
                articleCount = new Integer(String.valueOf(counts.get(KEY_ARTICLE_COUNT)));
            }
        } else {
            // In flat mode the intro proposes the next chapter number, e.g. 12 chapters give 13.
            args.putString("intro", "第" + (articleList.size() + 1) + "章");
            articleCount = articleList.size();
        }
        if (articleCount >= 1000) {
            DataSyncManager.getInstance().showToast("已超章节最大容量，请新开分卷", DataSyncManager.TOAST_ERROR);
        } else {
            inputPopup.setArguments(args);
            inputPopup.show(getActivity().getSupportFragmentManager(), null);
            inputPopup.setCommitListener(new PopInputFragment.CommitListener()
            {
                @Override
                public void onCommit(String title, String brief)
                {
                    // A title is required. The new chapter is created for this book, its body
                    // starts with two full-width spaces when the HT_APPSetting_WRITE_FORMAT_SJ
                    // setting is on, and it is inserted.
                    if (!TOOLS.isNullOrEmpty(title)) {
                        articles article = articles.initWithBook_uuid(bookUuid);
                        article.setTitle(title);
                        article.setBrief(brief);
                        if ((Boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_WRITE_FORMAT_SJ), false)) {
                            article.setBody("　　");
                        }
                        DataSyncManager.getInstance().insertAndSync(article, false);
                        // In volume mode the new uuid is appended to the chosen volume's order and
                        // the volume is marked dirty. In flat mode the book order is saved after
                        // onDismiss has reloaded articleList.
                        if (volumeIndex != -1) {
                            book_volumes volume = volumeList.get(volumeIndex);
                            volume.addArticleToOrder(article.getUuid());
                            DataSyncManager.getInstance().updateDirtyModel(volume, false);
                        }
                        Fragment_article.this.onDismiss();
                        scrollToArticle(article.getUuid());
                        if (!volumeMode) {
                            saveArticleOrder();
                        }
                        inputPopup.dismiss();
                    } else {
                        DataSyncManager.getInstance().showToast("请填写标题", DataSyncManager.TOAST_ERROR);
                    }
                }
            });
        }
    }
    
    /**
     * Unfolds only in memory; unlike toggleFolded it does not write the preference.
     */
    private void removeFoldState(String uuid)
    {
        foldedMap.remove(uuid);
        onDismiss();
    }
    
    /**
     * position indexes articleList in flat mode or visibleList in volume mode. The chosen article
     * is kept in currentArticle so the popup callback can reach it.
     */
    private void showDeleteConfirm(int position)
    {
        if (!volumeMode) {
            currentArticle = articleList.get(position);
        } else {
            currentArticle = (articles) visibleList.get(position).get("data");
        }
        actionPopup = new ConfirmPopup(getActivity(), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel:
                        actionPopup.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        // Flat mode: remove the chapter locally, delete the model, refresh, then
                        // save the book order so it no longer lists the uuid. Volume mode:
                        // reorderArticles with SORT_DELETE drops the row from outlineList and
                        // rewrites every volume's articles_order.
                        if (!volumeMode) {
                            articleList.remove(currentArticle);
                            articleAdapter.notifyDataSetChanged();
                            outlineExpanded.remove(currentArticle.getUuid());
                            DataSyncManager.getInstance().deleteOrMarkDeleted(currentArticle, false);
                            Fragment_article.this.onDismiss();
                            saveArticleOrder();
                            DataSyncManager.getInstance().startSync();
                        } else {
                            visibleList.remove(currentArticle);
                            outlineAdapter.notifyDataSetChanged();
                            outlineExpanded.remove(currentArticle.getUuid());
                            DataSyncManager.getInstance().deleteOrMarkDeleted(currentArticle, false);
                            reorderArticles(currentArticle.getUuid(), null, SortTypes.SORT_DELETE);
                            Fragment_article.this.onDismiss();
                            DataSyncManager.getInstance().startSync();
                        }
                        actionPopup.dismiss();
                        break;
                }
            }
        });
        actionPopup.setMessage(currentArticle.getTitle() + "\n【删除后将无法恢复!】");
        actionPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }
    
    /**
     * Walks outlineList, remembering the last volume header passed. When the target chapter is
     * reached, its volume is unfolded if folded and visibleList is rebuilt, so scrollToArticle can
     * find the row. A chapter listed before any header leaves parentUuid empty and changes
     * nothing.
     */
    private void unfoldVolumeOf(String uuid)
    {
        if (TextUtils.isEmpty(uuid) || !volumeMode || foldedMap == null) {
            return;
        }
        String parentUuid = "";
        for (Map item : outlineList) {
            Object obj = item.get("data");
            if (item.get("type").equals("book_volumes")) {
                parentUuid = ((book_volumes) obj).getUuid();
            }
            if (item.get("type").equals("articles")) {
                articles art = (articles) obj;
                if (art.getUuid().equals(uuid)) {
                    if (!TextUtils.isEmpty(parentUuid) && foldedMap.containsKey(parentUuid)) {
                        foldedMap.remove(parentUuid);
                        rebuildVisibleList();
                    }
                    return;
                }
            }
        }
    }
    
    @Override
    public void onDestroyView()
    {
        // Resets drag state before the views go, so no posted runnable moves views of a destroyed
        // layout.
        resetDragState();
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        release();
    }
    
    @Override
    public void onPause()
    {
        // When the activity is finishing, release runs here ahead of onDestroy; the released flag
        // makes the later call return at once.
        super.onPause();
        if (getActivity().isFinishing()) {
            release();
        }
    }
    
    private void release()
    {
        if (released) {
            return;
        }
        released = true;
        resetDragState();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
    
    /**
     * The first toggle stores the opposite of the global default; later toggles flip the stored
     * value. With the default hidden (false), the first toggle stores true and the outline opens,
     * and the next stores false.
     */
    private void toggleOutline(String uuid)
    {
        if (!outlineExpanded.containsKey(uuid)) {
            Boolean defaultOutlineOpen = (boolean) DataSyncManager.getInstance()
                    .getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_OUTLINE), false);
            outlineExpanded.put(uuid, !defaultOutlineOpen);
        } else {
            outlineExpanded.put(uuid, !outlineExpanded.get(uuid));
        }
        articleAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The first data load happens here, once the views exist.
        onDismiss();
    }
    
    /**
     * Called by the brief's text watcher. It returns early when the text equals originalBrief,
     * when this holder's EditText is not the focused one, or when no edit is in progress.
     * Otherwise it re-reads the article at focusedViewId from the active list and sets its brief
     * in memory. Persisting is left to saveCurrentArticle. A brief over 10000 words gives a toast;
     * otherwise the sync flag is shown.
     */
    private void applyBriefEdit(String brief, final Fragment_article.ArticleViewHolder holder)
    {
        if (originalBrief.equals(brief)) {
            return;
        }
        if (holder.briefEdit.getId() != focusedViewId) {
            return;
        }
        if (editingArticle == null || focusedViewId == -1) {
            return;
        }
        if (volumeMode) {
            editingArticle = (articles) visibleList.get(focusedViewId).get("data");
        } else {
            editingArticle = articleList.get(focusedViewId);
        }
        if (editingArticle != null) {
            if (TextUtils.isEmpty(brief)) {
                editingArticle.setBrief("");
            } else {
                editingArticle.setBrief(brief);
            }
            if (TOOLS.countWord(editingArticle.getBrief()) > 10000) {
                DataSyncManager.getInstance().showToast("字数过多", DataSyncManager.TOAST_ERROR);
                return;
            } else if (holder != null && holder.syncFlag != null) {
                holder.syncFlag.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Selects a chapter from outside this fragment. The refresh runs before unfoldVolumeOf so that
     * the rebuilt outline contains the volume, and scrolling comes last so it sees the unfolded
     * rows. An empty uuid or a missing activity does nothing.
     */
    public void onArticleSelected(String uuid)
    {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        if (writeActivity == null) {
            return;
        } else {
            writeActivity.setArticleUUID(uuid);
            onDismiss();
            unfoldVolumeOf(uuid);
            scrollToArticle(uuid);
        }
    }
    
    private boolean isReverseOrderSetting()
    {
        return (boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_ARTICLE_REVERSE), false);
    }
    
    @Override
    public void onShow()
    {
    }
    
    /**
     * Replaces whatever is in the host activity's top-right bar with a fresh more button and
     * attaches a new drop-down menu. The toggle titles reflect current settings. Callback ids 0 to
     * 8 cover: new chapter, volume manager, share, export, outline, creation date, speed, chapter
     * numbers, reverse order. The separators take no id.
     */
    @Override
    public void onHide()
    {
        Activity_write_index activity = (Activity_write_index) getActivity();
        LinearLayout rightLayout = activity.findViewById(R.id.outline_top_menu_right_layout);
        rightLayout.removeAllViews();
        moreButton = new ImageButton(activity);
        rightLayout.addView(moreButton);
        moreButton.setImageResource(R.mipmap.ic_more_horiz_1);
        moreButton.setBackgroundColor(0);
        moreButton.setColorFilter(getActivity().getResources().getColor(R.color.TEXT));
        moreButton.setAlpha(0.87F);
        // The params come from the addView call above, so they are LinearLayout params. The button
        // is sized 46 dp square with a 4 dp right margin and 8.8 dp padding.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) moreButton.getLayoutParams();
        lp.height = TOOLS.dip2px(getActivity(), 46);
        lp.width = TOOLS.dip2px(getActivity(), 46);
        lp.rightMargin = TOOLS.dip2px(getActivity(), 4);
        moreButton.setPadding(TOOLS.dip2px(getActivity(), 8.8F), TOOLS.dip2px(getActivity(), 8.8F),
                TOOLS.dip2px(getActivity(), 8.8F), TOOLS.dip2px(getActivity(), 8.8F));
        moreButton.setLayoutParams(lp);
        moreButton.setScaleType(ImageView.ScaleType.FIT_XY);
        moreButton.setAlpha(0.87F);
        String menuTitle_outline = (boolean) DataSyncManager.getInstance()
                .getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_OUTLINE), false) ? "隐藏细纲" : "显示细纲";
        String menuTitle_ArticleCreatAt = (boolean) DataSyncManager.getInstance()
                .getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_ARTICLE_CREATE_AT), false) ? "隐创日期" : "创建日期";
        String menuTitle_writingSpeed = (boolean) DataSyncManager.getInstance()
                .getSpValue(WRITING_SPEED_KEY, false) ? "隐藏字速" : "显示字速";
        String menuTitle_serialNumber = (boolean) DataSyncManager.getInstance()
                .getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_ARTICLE_SN), true) ? "隐藏章数" : "显示章数";
        String menuTitle_ArticleReverse = (boolean) DataSyncManager.getInstance()
                .getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_ARTICLE_REVERSE), false) ? "正序显示" : "倒序显示";
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(getActivity(), moreButton);
        droppyBuilder.addMenuItem(new DroppyMenuItem("＋新建章"))
                .addMenuItem(new DroppyMenuItem("卷管理器"))
                .addSeparator()
                .addMenuItem(new DroppyMenuItem("分享本书"))
                .addMenuItem(new DroppyMenuItem("导出TXT"))
                .addSeparator()
                .addMenuItem(new DroppyMenuItem(menuTitle_outline))
                .addMenuItem(new DroppyMenuItem(menuTitle_ArticleCreatAt))
                .addMenuItem(new DroppyMenuItem(menuTitle_writingSpeed))
                .addMenuItem(new DroppyMenuItem(menuTitle_serialNumber))
                .addMenuItem(new DroppyMenuItem(menuTitle_ArticleReverse))
                .setXOffset(-TOOLS.dip2px(getActivity(), 25));
        droppyBuilder.setOnClick(new DroppyClickCallbackInterface()
        {
            @Override
            public void call(View v, int id)
            {
                // With reverse order, volumeList was reversed, so index 0 is the last volume;
                // otherwise the last index is. Either way, the new chapter goes into the book's
                // last volume.
                if (id == 0) {
                    if (!volumeMode) {
                        showNewArticleDialog(-1);
                    } else if (reverseOrder) {
                        showNewArticleDialog(0);
                    } else {
                        showNewArticleDialog(volumeList.size() - 1);
                    }
                } else if (id == 1) {
                    openVolumeManager();
                } else if (id == 2) {
                    // Id 2 opens a second menu with two share choices instead of sharing directly.
                    showMoreMenu();
                } else if (id == 3) {
                    exportWholeBook();
                } else if (id == 4) {
                    DataSyncManager.getInstance().toggleOutline();
                    Fragment_article.this.onDismiss();
                } else if (id == 5) {
                    DataSyncManager.getInstance().toggleArticleCreateTimeSort();
                    Fragment_article.this.onDismiss();
                } else if (id == 6) {
                    toggleWritingSpeed();
                    Fragment_article.this.onDismiss();
                } else if (id == 7) {
                    DataSyncManager.getInstance().toggleArticleSerialNumber();
                    Fragment_article.this.onDismiss();
                } else if (id == 8) {
                    DataSyncManager.getInstance().toggleArticleReverse();
                    Fragment_article.this.onDismiss();
                }
                // Rebuilds the button so the toggle titles match the setting just changed.
                onHide();
            }
        });
        droppyBuilder.setOnDismissCallback(new DroppyMenuPopup.OnDismissCallback()
        {
            @Override
            public void call()
            {
            }
        });
        droppyBuilder.build();
    }
    
    /**
     * Opens the volume manager for this book. onItemSelected refreshes the list when a
     * notify_volumeReorder event arrives.
     */
    private void openVolumeManager()
    {
        Intent intent = new Intent(getActivity(), com.cyvivan.apk.activity.write.Activity_book_volumes.class);
        intent.putExtra("bookUUID", ((Activity_write_index) getActivity()).bookUUID);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_for_history_in, 0);
    }
    
    private void stopDragSync()
    {
        dragSyncRunning = false;
        handler.removeCallbacks(dragSyncRunnable);
    }
    
    /**
     * Posts the spring-back loop only if it is not already running and the views are still bound.
     */
    private void startDragSync()
    {
        if (!areViewsReady()) {
            stopDragSync();
            return;
        }
        if (!dragSyncRunning) {
            dragSyncRunning = true;
            handler.post(dragSyncRunnable);
        }
    }
    
    /**
     * Reloads the full ordered chapter list and reverses it in place for reverse display. The flat
     * adapter is attached only when it is not already, and otherwise just receives the new list.
     */
    private void loadArticlesFlat()
    {
        articleList = DataSyncManager.getInstance().getArticleArrInOrder(bookUuid);
        if (reverseOrder) {
            Collections.reverse(articleList);
        }
        if (currentAdapter == null || !currentAdapter.equals(articleAdapter)) {
            articleRecyclerView.setAdapter(articleAdapter);
            currentAdapter = articleAdapter;
        }
        articleAdapter.setArticles(articleList);
        articleAdapter.notifyDataSetChanged();
    }
    
    /**
     * Builds outlineList: each volume header followed by its chapters in the order of its
     * articles_order, each given a chapter number. Matched chapters are removed from articleList,
     * so whatever remains is appended at the end. visibleList is not rebuilt here; onDismiss calls
     * rebuildVisibleList afterwards, and that order is needed.
     */
    private void loadOutline()
    {
        // foldedMap is loaded only once per fragment instance; later calls keep the in-memory map.
        if (foldedMap == null) {
            String modelFoldedJson = (String) DataSyncManager.getInstance().getSpValue("modelFoldedDic", "");
            if (!TextUtils.isEmpty(modelFoldedJson)) {
                try {
                    foldedMap = DataSyncManager.jsonMapper.readValue(modelFoldedJson, Map.class);
                } catch (IOException e) {
                }
            } else if (foldedMap == null) {
                foldedMap = new HashMap();
            }
        }
        volumeList.clear();
        outlineList.clear();
        articleList.clear();
        volumeList = DataSyncManager.getInstance().getBookVolumesByBookUUID(bookUuid);
        if (reverseOrder) {
            Collections.reverse(volumeList);
        }
        articleList = DataSyncManager.getInstance().getArticleArrInOrder(bookUuid);
        // Total chapter count taken before any removal, used as the top of the reverse numbering.
        int articleCount = articleList.size();
        int currentNumber = 1;
        for (int i = 0; i < volumeList.size(); i++) {
            Map<String, Object> volumeMap = new HashMap<>();
            volumeMap.put("data", volumeList.get(i));
            volumeMap.put("type", "book_volumes");
            outlineList.add(volumeMap);
            if (volumeList.get(i).getArticles_order() != null) {
                // The order is a comma-separated uuid list; uuids with no matching chapter add no
                // row.
                List<String> articlesInVolume = Arrays.asList(volumeList.get(i).getArticles_order().split(","));
                if (reverseOrder) {
                    Collections.reverse(articlesInVolume);
                }
                for (int k = 0; k < articlesInVolume.size(); k++) {
                    int foundIndex = -1;
                    String uuid = articlesInVolume.get(k);
                    for (int m = 0; m < articleList.size(); m++) {
                        articles art = articleList.get(m);
                        if (art.getUuid().equals(uuid)) {
                            foundIndex = m;
                            Map<String, Object> articleMap = new HashMap<>();
                            articleMap.put("data", articleList.get(foundIndex));
                            articleMap.put("type", "articles");
                            // Reverse numbering counts down from the total, e.g. with 10 chapters
                            // the first listed is 10 and the next is 9. Forward numbering counts
                            // up from 1.
                            if (reverseOrder) {
                                articleMap.put("SN", articleCount - currentNumber + 1);
                            } else {
                                articleMap.put("SN", currentNumber);
                            }
                            currentNumber++;
                            outlineList.add(articleMap);
                            break;
                        }
                    }
                    if (foundIndex != -1) {
                        articles foundArticle = articleList.get(foundIndex);
                        articleList.remove(foundArticle);
                    }
                }
            }
        }
        // Chapters in no volume continue currentNumber upward in both orders.
        if (articleList.size() > 0) {
            for (int k = 0; k < articleList.size(); k++) {
                Map<String, Object> articleMap = new HashMap<>();
                articleMap.put("data", articleList.get(k));
                articleMap.put("type", "articles");
                articleMap.put("SN", currentNumber);
                currentNumber++;
                outlineList.add(articleMap);
            }
        }
        if (currentAdapter == null || !currentAdapter.equals(outlineAdapter)) {
            articleRecyclerView.setAdapter(outlineAdapter);
            currentAdapter = outlineAdapter;
        }
        // The adapter is pointed at visibleList, which rebuildVisibleList fills afterwards.
        outlineAdapter.setItems(visibleList);
        outlineAdapter.notifyDataSetChanged();
    }
    
    /**
     * Scans every chapter in book order and matches the keyword as a substring of the title or
     * body. When chapter numbers are on, a row's label uses its position in the full list. The
     * total label sums title and body occurrences, while each row's "times" holds body occurrences
     * only. A keyword found once in a title and three times in the body adds 4 to the total, and
     * the row shows 3.
     */
    private void performSearch()
    {
        Boolean showSerialNumber = true;
        // Overwrites the articleList field with the full list; the next onDismiss reloads it for
        // the current mode.
        articleList = DataSyncManager.getInstance().getArticleArrInOrder(bookUuid);
        showSerialNumber = (boolean) DataSyncManager.getInstance().getSpValue(DataSyncManager.getInstance().context.getString(R.string.HT_APPSetting_DP_ARTICLE_SN), true);
        searchResults = new ArrayList<>();
        String keyword = searchInputTF.getText().toString().trim();
        int occurrenceCount = 0;
        int occurrenceCountTitle = 0;
        int occurrenceCountBody = 0;
        if (!TextUtils.isEmpty(keyword)) {
            for (int i = 0; i < articleList.size(); i++) {
                articles art = articleList.get(i);
                if (art.getTitle().contains(keyword) || (!TextUtils.isEmpty(art.getBody()) && art.getBody().contains(keyword))) {
                    String showTitle = showSerialNumber ? "第" + (i + 1) + "章 " + art.getTitle() : art.getTitle();
                    occurrenceCountTitle = TOOLS.countOccurrencesOfString(keyword, art.getTitle());
                    occurrenceCountBody = TOOLS.countOccurrencesOfString(keyword, art.getBody());
                    occurrenceCount = occurrenceCount + occurrenceCountBody + occurrenceCountTitle;
                    Map<String, String> searchResult = new HashMap<>();
                    searchResult.put("title", showTitle);
                    searchResult.put("times", "" + occurrenceCountBody);
                    searchResult.put("uuid", art.getUuid());
                    searchResults.add(searchResult);
                }
            }
        }
        if (TextUtils.isEmpty(keyword)) {
            searchResultCountLB.setText("");
        } else {
            if (occurrenceCount >= 0) {
                searchResultCountLB.setText("共 " + occurrenceCount + " 条");
            }
        }
        searchAdapter.setResults(searchResults);
        searchAdapter.notifyDataSetChanged();
    }
    
    /**
     * Finds the row for the uuid in the active list and falls back to position 0 when it is
     * absent. Posting the scroll queues it behind the pending adapter updates.
     */
    private void scrollToArticle(String uuid)
    {
        int scrollTo = 0;
        if (volumeMode) {
            for (int i = 0; i < visibleList.size(); i++) {
                if (((basicModel) visibleList.get(i).get("data")).getUuid().equals(uuid)) {
                    scrollTo = i;
                    break;
                }
            }
        } else {
            for (int m = 0; m < articleList.size(); m++) {
                if (articleList.get(m).getUuid().equals(uuid)) {
                    scrollTo = m;
                    break;
                }
            }
        }
        final int finalScrollTo = scrollTo;
        articleRecyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                articleRecyclerView.smoothScrollToPosition(finalScrollTo);
            }
        });
    }
    
    private void clearSearch(View view)
    {
        hideSearchUi();
    }
    
    /**
     * Selects the chapter, tints the tapped row and drops focus and keyboard. After 300 ms it runs
     * a ReplaceTask built from this fragment, the row view and its position.
     */
    private void onSearchResultClick(AdapterView<?> parent, View view, int position, long id)
    {
        String uuid = searchResults.get(position).get("uuid");
        writeActivity.setArticleUUID(uuid);
        view.setBackgroundColor(getResources().getColor(R.color.TAGBG));
        searchInputTF.clearFocus();
        hideKeyboard(getContext(), searchInputTF);
        Handler handler = new Handler();
        ReplaceTask myTask = new ReplaceTask(this, view, position);
        handler.postDelayed(myTask, 300);
    }
    
    /**
     * Moves the host to page 1 unless the activity is finishing. onRowClick calls this, and
     * refreshAfterArticleSwap below, 100 ms after a tap.
     */
    private void refreshAfterArticleMove()
    {
        if (!writeActivity.isFinishing()) {
            writeActivity.goToPage(1);
        }
    }
    
    private void refreshAfterArticleSwap()
    {
        if (!writeActivity.isFinishing()) {
            writeActivity.goToPage(1);
        }
    }
    
    /**
     * Hides the chapter list and shows the search widgets. The replace panel fades in over 300 ms,
     * and only when it is not already visible.
     */
    private void showSearchUi()
    {
        searchClearBtn.setVisibility(View.VISIBLE);
        searchLineView.setVisibility(View.VISIBLE);
        searchResultCountLB.setVisibility(View.VISIBLE);
        searchResultTB.setVisibility(View.VISIBLE);
        articleRecyclerView.setVisibility(View.GONE);
        if (replaceContentView.getVisibility() != View.VISIBLE) {
            replaceContentView.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0F, 1.0F);
            animation.setDuration(300);
            replaceContentView.startAnimation(animation);
        }
    }
    
    /**
     * Setting the search text to empty fires the text watcher, which blanks the count and results.
     * The rest hides the search widgets and shows the chapter list again.
     */
    private void hideSearchUi()
    {
        searchInputTF.setText("");
        searchInputTF.clearFocus();
        replaceInputTF.setText("");
        replaceInputTF.clearFocus();
        searchClearBtn.setVisibility(View.GONE);
        searchLineView.setVisibility(View.GONE);
        searchResultCountLB.setVisibility(View.GONE);
        searchResultTB.setVisibility(View.GONE);
        articleRecyclerView.setVisibility(View.VISIBLE);
        replaceContentView.setVisibility(View.GONE);
        searchResults.clear();
        searchAdapter.setResults(searchResults);
        searchAdapter.notifyDataSetChanged();
    }
    
    private void onSearchFocusChanged(View view, boolean hasFocus)
    {
        if (view.equals(searchInputTF)) {
            if (hasFocus) {
                showKeyboardFor(searchInputTF);
                showSearchUi();
            } else {
                hideKeyboard(getContext(), searchInputTF);
            }
        }
    }
    
    /**
     * The hint holds the book title, the volume and chapter counts, and the word total with
     * grouping, e.g. 1234567 becomes 1,234,567.
     */
    private void updateSearchHint()
    {
        book_details book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid);
        DecimalFormat df = new DecimalFormat("#,###");
        String wordsPrintStr = df.format((double) book.getWords());
        if (volumeMode) {
            // In volume mode articleList then holds only unplaced chapters, so the chapter count
            // comes from a fresh full list.
            List<articles> articleList = DataSyncManager.getInstance().getArticleArrInOrder(bookUuid);
            searchInputTF.setHint("搜索" + book.getTitle() + " " + volumeList.size() + "卷" + articleList.size() + "章" + wordsPrintStr + "字");
        } else {
            searchInputTF.setHint("搜索" + book.getTitle() + " " + articleList.size() + "章 " + wordsPrintStr + "字");
        }
    }
    
    /**
     * Posts the update onto the search field's queue. It is skipped while the activity is
     * finishing or before the book uuid and views exist.
     */
    public void refreshSearchHint()
    {
        if (getActivity().isFinishing()) {
            return;
        }
        if (bookUuid != null && searchInputTF != null) {
            searchInputTF.post(() -> this.updateSearchHint());
        }
    }
    
    /**
     * Follows a pull in progress; distanceY is converted to sp.
     */
    @Override
    public void onDragSync(float distanceY)
    {
        if (!areViewsReady()) {
            return;
        }
        float threshold = TOOLS.px2sp(getContext(), distanceY);
        // While a sync or the spinner is active, the gesture is marked blocked and the rest of it
        // is ignored until release.
        if (DataSyncManager.getInstance().isSyncingNow()) {
            refreshBlocked = true;
            return;
        }
        if (syncing) {
            refreshBlocked = true;
            return;
        } else if (refreshBlocked) {
            return;
        }
        // Header alpha is distance / 130, e.g. a 65 sp pull gives 0.5. The header follows at a
        // third of the distance below 80 sp, and the list follows the finger below 130 sp. At 130
        // sp or more, the arrow flips to signal that release will sync.
        dragSyncLL.setAlpha(threshold / dragThreshold);
        if (threshold < dragThreshold - 50) {
            dragSyncLL.setY(threshold / 3.0F);
        }
        if (threshold < dragThreshold) {
            dragSyncTitleTV.setText("↓");
        } else {
            dragSyncTitleTV.setText("↑");
        }
        if (threshold < dragThreshold) {
            articleRecyclerView.setY(threshold);
        }
    }
    
    /**
     * A release at 130 sp or more that is not blocked enters the syncing state, shows the spinner
     * and starts a sync. The list stays pulled down until notify_syncEnd triggers startDragSync. A
     * shorter pull springs back at once.
     */
    @Override
    public void onDragRelease(float distanceY)
    {
        if (!areViewsReady()) {
            return;
        }
        if ((float) TOOLS.px2sp(getContext(), distanceY) >= (float) dragThreshold && !refreshBlocked) {
            syncing = true;
            dragSyncTitleTV.setText("");
            dragSyncLoadingImg.setVisibility(View.VISIBLE);
            // One turn per 1000 ms with a linear interpolator, repeating without end until
            // resetDragState or the spring-back cancels it.
            if (loadingAnimator == null) {
                loadingAnimator = ObjectAnimator.ofFloat(dragSyncLoadingImg, "rotation", 0F, 360F);
                loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
                loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
                loadingAnimator.setInterpolator(new LinearInterpolator());
                loadingAnimator.setDuration(1000);
            }
            loadingAnimator.start();
            DataSyncManager.getInstance().startSync();
        } else {
            startDragSync();
        }
        // Cleared after every release so the next gesture is evaluated fresh.
        refreshBlocked = false;
    }
    
    /**
     * True only while the fragment has a view and every view the pull gesture touches is bound.
     */
    private boolean areViewsReady()
    {
        return getView() != null
                && articleRecyclerView != null
                && dragSyncLL != null
                && dragSyncTitleTV != null
                && dragSyncLoadingImg != null;
    }
    
    /**
     * Routes events by type. Share results open the share window, a volume reorder refreshes, and
     * a sync start locks dragging when a network is available. A sync end unlocks dragging and
     * springs the list back, and a finished word count updates the hint.
     */
    @Override
    public void onItemSelected(MessageEvent messageEvent)
    {
        if (messageEvent.getType() == R.string.notify_shareCreator_BookDone) {
            String shareJson = messageEvent.getData().toString();
            String shareUUID = TOOLS.getJsonValueByKey("shareUUID", shareJson);
            onShareBookDone(shareUUID);
        } else if (messageEvent.getType() == R.string.notify_shareCreator_BookVolumeDone) {
            onShareVolumeDone(messageEvent.getData().toString());
        } else if (messageEvent.getType() == R.string.notify_volumeReorder) {
            onDismiss();
        } else if (messageEvent.getType() == R.string.notify_syncStart) {
            if (TOOLS.isNetworkAvailable(getActivity())) {
                setDragEnabled(false);
            }
        } else if (messageEvent.getType() == R.string.notify_syncEnd) {
            setDragEnabled(true);
            startDragSync();
        } else if (messageEvent.getType() == R.string.notify_countBookWordsDone) {
            refreshSearchHint();
        }
    }
    
    /**
     * Passing false always disables dragging. Passing true enables it only if no sync is running
     * at that moment.
     */
    private void setDragEnabled(boolean sync)
    {
        if (!sync) {
            dragEnabled = false;
        } else {
            if (!DataSyncManager.getInstance().isSyncingNow()) {
                dragEnabled = true;
            }
        }
    }
    
    private static void onExportVolumePopupClick(View view)
    {
        view.getId();
    }
    
    private static void onExportPopupClick(View view)
    {
        view.getId();
    }
    
    /**
     * Builds the three-item menu on a row's more button; it runs at every bind. position indexes
     * articleList or visibleList depending on the mode. Choice 0 selects the chapter and toggles
     * its outline, 1 edits the title and brief, 2 asks to delete.
     */
    private void showArticleMenu(Fragment_article.ArticleViewHolder holder, int position, final RecyclerView.Adapter adapter)
    {
        articles art = null;
        final int pos = position;
        // Visibility 8 is View.GONE, so a hidden outline section offers to expand.
        String menuTitle_fold = holder.bottomView.getVisibility() == 8 ? "展开" : "收起";
        if (!volumeMode) {
            art = articleList.get(position);
        } else {
            art = (articles) visibleList.get(position).get("data");
        }
        if (art == null) {
            DataSyncManager.getInstance().showToast("没有找到文章UUID", DataSyncManager.TOAST_ERROR);
            return;
        } else {
            final articles a = art;
            DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(getActivity(), holder.moreButton);
            builder.addMenuItem(new DroppyMenuItem(menuTitle_fold))
                    .addMenuItem(new DroppyMenuItem("修改细纲"))
                    .addMenuItem(new DroppyMenuItem("删除"))
                    .setVerticalCenterToAnchor(true);
            builder.setOnClick(new DroppyClickCallbackInterface()
            {
                @Override
                public void call(View v, int i)
                {
                    if (i == 0) {
                        writeActivity.setArticleUUID(a.getUuid());
                        toggleOutline(a.getUuid());
                        adapter.notifyDataSetChanged();
                    } else if (i == 1) {
                        showEditArticlePopup(a);
                    } else if (i == 2) {
                        showDeleteConfirm(pos);
                    }
                }
            });
            builder.build();
        }
    }
    
    /**
     * Writes and refreshes only when the title or brief changed. An empty title keeps the dialog
     * open with a toast.
     */
    private void showEditArticlePopup(articles art)
    {
        currentArticle = art;
        inputPopup = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "修改细纲");
        args.putString("title", currentArticle.getTitle());
        args.putString("brief", currentArticle.getBrief());
        inputPopup.setArguments(args);
        inputPopup.show(getActivity().getSupportFragmentManager(), null);
        inputPopup.setCommitListener(new PopInputFragment.CommitListener()
        {
            @Override
            public void onCommit(String title, String brief)
            {
                if (!TOOLS.isNullOrEmpty(title)) {
                    if ((!TOOLS.isNullOrEmpty(title) && !title.equals(currentArticle.getTitle()))
                            || !brief.equals(currentArticle.getBrief())) {
                        currentArticle.setTitle(title);
                        currentArticle.setBrief(brief);
                        DataSyncManager.getInstance().updateDirtyModel(currentArticle, true);
                        Fragment_article.this.onDismiss();
                    }
                    inputPopup.dismiss();
                } else {
                    DataSyncManager.getInstance().showToast("请填写标题", DataSyncManager.TOAST_ERROR);
                }
            }
        });
    }
    
    /**
     * Stores the flat display order as the book's article_order.
     */
    public void saveArticleOrder()
    {
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < articleList.size(); i++) {
            uuids.add(articleList.get(i).getUuid());
            // Collection stops once the index passes 1000, so at most 1002 uuids are stored, and a
            // warning toast is posted 10 ms later.
            if (i > 1000) {
                Handler handler = new Handler();
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showSortLimitWarning();
                    }
                };
                handler.postDelayed(runnable, 10);
                break;
            }
        }
        String articleOrder = TOOLS.listSplitToStr(uuids);
        // In reverse mode articleList runs last-to-first, so the joined string is reversed to
        // store first-to-last: a display of c,b,a is stored as a,b,c.
        if (reverseOrder) {
            StringBuffer reverseUUIDs = new StringBuffer();
            String[] sourceStrArray = articleOrder.split(",");
            for (int i = sourceStrArray.length - 1; i >= 0; i--) {
                reverseUUIDs.append(sourceStrArray[i]);
                if (i != 0) {
                    reverseUUIDs.append(",");
                }
            }
            articleOrder = reverseUUIDs.toString();
        }
        // The book is marked dirty only when the new string differs from the stored one; a null
        // stored order counts as empty.
        book_details book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid);
        String originalOrder = book.getArticle_order() == null ? "" : book.getArticle_order();
        if (!originalOrder.equals(articleOrder)) {
            book.setArticle_order(articleOrder);
            DataSyncManager.getInstance().updateDirtyModel(book, false);
        }
    }
    
    private static void showSortLimitWarningLater()
    {
        DataSyncManager.getInstance().showToast("文章超过1000条请另开分卷收纳,否则无法正确排序", DataSyncManager.TOAST_ERROR);
    }
    
    private static void showSortLimitWarning()
    {
        DataSyncManager.getInstance().showToast("文章超过1000条请另开分卷收纳,否则无法正确排序", DataSyncManager.TOAST_ERROR);
    }
    
    /**
     * Builds a two-item share menu on the same button and clicks the button to open it. Closing it
     * calls onHide, which rebuilds the button with the main menu. Choice 0 posts the "shareBook"
     * action and 1 the "shareBookBrief" action.
     */
    private void showMoreMenu()
    {
        if (moreButton == null) {
            return;
        }
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(getActivity(), moreButton);
        builder.addMenuItem(new DroppyMenuItem("分享正文"))
                .addMenuItem(new DroppyMenuItem("分享细纲"))
                .setXOffset(-TOOLS.dip2px(getActivity(), 25));
        builder.setOnClick(new DroppyClickCallbackInterface()
        {
            @Override
            public void call(View v, int id)
            {
                if (id == 0) {
                    shareBook("shareBook");
                } else if (id == 1) {
                    shareBook("shareBookBrief");
                }
            }
        });
        builder.setOnDismissCallback(new DroppyMenuPopup.OnDismissCallback()
        {
            @Override
            public void call()
            {
                onHide();
            }
        });
        builder.build();
        moreButton.performClick();
    }
    
    /**
     * Rewrites every volume's articles_order from outlineList. SORT_SWAP first moves the uuid's
     * entry to just after the entry with absoluteParentUUID; SORT_DELETE removes it. The walk then
     * gives each chapter to the nearest header above it. Moving c after a in [V1,a,b,V2,c] gives
     * [V1,a,c,b,V2]: V1 becomes a,c,b and V2 empty.
     */
    private void reorderArticles(String uuid, String absoluteParentUUID, String SortType)
    {
        if (SortType.equals(SortTypes.SORT_SWAP)) {
            Map<String, Object> targetModel = null;
            for (int i = 0; i < outlineList.size(); ++i) {
                Map<String, Object> singleModel = outlineList.get(i);
                Object singleModelObj = singleModel.get("data");
                basicModel modefier = (basicModel)singleModelObj;
                if (modefier.getUuid().equals(uuid)) {
                    targetModel = singleModel;
                    break;
                }
            }
            if (targetModel == null) {
                DataSyncManager.getInstance().showToast("sort err", DataSyncManager.TOAST_ERROR);
                return;
            }
            outlineList.remove(targetModel);
            
            for (int k = 0; k < outlineList.size(); ++k) {
                Map<String, Object> singleModel = outlineList.get(k);
                Object singleModelObj = singleModel.get("data");
                basicModel modefier = (basicModel)singleModelObj;
                if (modefier.getUuid().equals(absoluteParentUUID)) {
                    outlineList.add(k + 1, targetModel);
                    break;
                }
            }
        } else if (SortType.equals(SortTypes.SORT_DELETE)) {
            Map<String, Object> targetModel = null;
            for (int k = 0; k < outlineList.size(); ++k) {
                Map<String, Object> singleModel = outlineList.get(k);
                Object singleModelObj = singleModel.get("data");
                basicModel modefier = (basicModel)singleModelObj;
                if (modefier.getUuid().equals(uuid)) {
                    targetModel = singleModel;
                    break;
                }
            }
            if (targetModel == null) {
                DataSyncManager.getInstance().showToast("sort del err", DataSyncManager.TOAST_ERROR);
                return;
            }
            outlineList.remove(targetModel);
        }
        // Walk state: the volume being filled, its order before the rewrite (used to detect a
        // change), and how many chapters it has taken.
        book_volumes lastVolume = null;
        Boolean alreadyShowError = false;
        int articleCountInLastVolume = 0;
        String lastOrder = ""; 
        for (int k = 0; k < outlineList.size(); ++k) {
            if (outlineList.get(k).get("type").toString().equals("book_volumes")) {
                // A new header closes the previous volume; at index 0 there is none yet to close.
                if (k != 0) {
                    saveVolumeOrder(lastVolume, lastOrder);
                }
                lastVolume = (book_volumes)outlineList.get(k).get("data");
                lastOrder = lastVolume.getArticles_order();
                // The order is rebuilt from empty with a trailing comma after each uuid;
                // saveVolumeOrder trims the last comma.
                lastVolume.setArticles_order("");
                articleCountInLastVolume = 0;
            } else if (outlineList.get(k).get("type").toString().equals("articles")) {
                // Chapters above the first header belong to no volume and are skipped.
                if (lastVolume == null) {
                    continue;
                }
                // Each volume takes at most 1000 uuids. Further chapters are left out of its
                // order, and one warning toast is posted per rewrite.
                if (articleCountInLastVolume < 1000) {
                    lastVolume.setArticles_order(lastVolume.getArticles_order() + ((articles)outlineList.get(k).get("data")).getUuid() + ",");
                    articleCountInLastVolume++;
                } else {
                    if (!alreadyShowError) {
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showSortLimitWarningLater();
                            }
                        };
                        handler.postDelayed(runnable, 10);
                        alreadyShowError = true;
                    }
                }
            }
        }
        // Flushes the last volume, which no following header closes.
        saveVolumeOrder(lastVolume, lastOrder);
    }
    
    /**
     * Same flow as the chapter edit popup, applied to a volume's title and brief.
     */
    private void showEditVolumePopup(book_volumes volume)
    {
        inputPopup = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "修改卷信息");
        args.putString("title", volume.getTitle());
        args.putString("brief", volume.getBrief());
        inputPopup.setArguments(args);
        inputPopup.show(getActivity().getSupportFragmentManager(), null);
        inputPopup.setCommitListener(new PopInputFragment.CommitListener()
        {
            @Override
            public void onCommit(String title, String brief)
            {
                if (!TOOLS.isNullOrEmpty(title)) {
                    if ((!TOOLS.isNullOrEmpty(title) && !title.equals(volume.getTitle())) || !brief.equals(volume.getBrief())) {
                        volume.setTitle(title);
                        volume.setBrief(brief);
                        DataSyncManager.getInstance().updateDirtyModel(volume, true);
                        Fragment_article.this.onDismiss();
                    }
                    inputPopup.dismiss();
                } else {
                    DataSyncManager.getInstance().showToast("请填写标题", DataSyncManager.TOAST_ERROR);
                }
            }
        });
    }
    
    /**
     * Writes the whole book as one text: for each chapter an optional number, the title, a blank
     * line, the body (or a placeholder when empty) and a blank line. The file name is the cleaned
     * book title, a marker and the current date-time.
     */
    private void exportWholeBook()
    {
        String fileName = TOOLS.covertFileNameString(((book_details) DataSyncManager
                .getInstance()
                .findItemByUuid(bookUuid)).getTitle()) + "┆全书┆" + TOOLS.getNowDateTime();
        StringBuilder sb = new StringBuilder("");
        Boolean showSerialNumber = (boolean) DataSyncManager
                .getInstance()
                .getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_ARTICLE_SN), true);
        List<articles> allArticles = DataSyncManager.getInstance().getArticleArrInOrder(bookUuid);
        for (int i = 0; i < allArticles.size(); i++) {
            if (showSerialNumber) {
                sb.append("第" + (i + 1) + "章 ");
            }
            sb.append(allArticles.get(i).getTitle());
            sb.append("\n\n");
            sb.append(TextUtils.isEmpty(allArticles.get(i).getBody()) ? "无正文" : allArticles.get(i).getBody());
            sb.append("\n\n");
        }
        String filePath = TOOLS.saveTxtToLocal(getContext(), fileName, sb.toString(), "/导出");
        // The file is saved first, then moved into the documents directory. When the move returns
        // an empty path, the popup shows the original location.
        if (!TextUtils.isEmpty(filePath)) {
            String documentPath = TOOLS.moveTxtToDocumentsDir(filePath, fileName + ".txt");
            if (TextUtils.isEmpty(documentPath)) {
                documentPath = filePath;
            }
            ExportResultPopup exportPopup = new ExportResultPopup(getActivity(), Fragment_article::onExportPopupClick);
            exportPopup.setTitle("导出成功");
            exportPopup.titleText.setVisibility(View.GONE);
            exportPopup.confirmButton.setText("好的");
            exportPopup.setPath("文件位置：" + TOOLS.coverSimpleFilePath(documentPath));
            exportPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            DataSyncManager.getInstance().showToast("导出成功", DataSyncManager.TOAST_SUCCESS);
        }
    }
    
    /**
     * Posts a JSON message with the action, the title cut to 30 characters plus "...", and the
     * volume uuid, under notify_shareCreator_BookVolumeDone. onItemSelected routes that id to
     * onShareVolumeDone.
     */
    private void shareVolume(book_volumes volume)
    {
        Map<String, String> messageMap = new HashMap<>();
        messageMap.put("action", "shareBookVolume");
        messageMap.put("title", TOOLS.strShowLimit(volume.getTitle(), 30, "..."));
        messageMap.put("volume_uuid", volume.getUuid());
        Gson gson = new Gson();
        String jsonStr = gson.toJson(messageMap);
        DataSyncManager.getInstance().postMessage(jsonStr, R.string.notify_shareCreator_BookVolumeDone);
    }
    
    /**
     * Finishes a volume rebuilt by reorderArticles: null orders become empty and the trailing
     * comma is dropped. In reverse mode the uuids are flipped back to first-to-last storage order,
     * e.g. "c,b," becomes "c,b" and then "b,c". The volume is marked dirty only when the result
     * differs from oldOrder.
     */
    private void saveVolumeOrder(book_volumes vol, String oldOrder)
    {
        if (oldOrder == null) {
            oldOrder = "";
        }
        if (vol.getArticles_order() == null) {
            vol.setArticles_order("");
        }
        if (!TextUtils.isEmpty(vol.getArticles_order())) {
            String articles_order = vol.getArticles_order();
            String lastChar = articles_order.substring(articles_order.length() - 1);
            if (lastChar.equals(",")) {
                vol.setArticles_order(articles_order.substring(0, articles_order.length() - 1));
            }
        }
        if (reverseOrder && !TextUtils.isEmpty(vol.getArticles_order())) {
            List<String> uuidList = Arrays.asList(vol.getArticles_order().split(","));
            Collections.reverse(uuidList);
            vol.setArticles_order(TOOLS.listSplitToStr(uuidList));
        }
        if (!oldOrder.equals(vol.getArticles_order())) {
            DataSyncManager.getInstance().updateDirtyModel(vol, false);
        }
    }
    
    /**
     * Requests focus and the soft keyboard 300 ms later on a main-thread handler.
     */
    private void showKeyboardFor(final EditText editText)
    {
        Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                editText.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 1);
            }
        };
        handler.postDelayed(runnable, 300);
    }
    
    /**
     * Refills visibleList in place. Every header is kept, and chapters follow only while the
     * latest header is not folded. [V1,a,V2,b] with V2 folded gives [V1,a,V2].
     */
    private void rebuildVisibleList()
    {
        visibleList.clear();
        boolean canAdd = false;
        for (Map modelWithType : outlineList) {
            if (modelWithType.get("type").equals("book_volumes")) {
                book_volumes volume = (book_volumes) modelWithType.get("data");
                canAdd = !foldedMap.containsKey(volume.getUuid());
                visibleList.add(modelWithType);
            } else if (modelWithType.get("type").equals("articles")) {
                if (canAdd) {
                    visibleList.add(modelWithType);
                }
            }
        }
        outlineAdapter.notifyDataSetChanged();
    }
    
    /**
     * Any failure to get the input manager or hide the keyboard is printed and ignored.
     */
    private void hideKeyboard(Context context, View view)
    {
        try {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String getSelectedUuid()
    {
        String uuid = writeActivity.getArticleUUID();
        return uuid;
    }
    
    /**
     * Adds a speed suffix only when the speed setting is on and the chapter's mentions yield
     * writing stats; the suffix is their average per hour. Otherwise it returns an empty string.
     */
    private String buildSpeedText(articles art)
    {
        if ((boolean) DataSyncManager.getInstance().getSpValue(WRITING_SPEED_KEY, false) && art != null) {
            List<WritingStatsModel> stats = WritingStatsModel.modelsFromMentions(art.getMentions());
            if (stats.isEmpty()) {
                return "";
            }
            return "┊字速 " + WritingStatsModel.averageSpeedPerHour(stats) + "字/时";
        } else {
            return "";
        }
    }
    
    /**
     * Flat mode selects the chapter at the tapped position, redraws the highlight and changes page
     * 100 ms later. In volume mode a chapter row does the same, and a header row toggles its fold
     * instead.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void onRowClick(int currentPosition)
    {
        if (!volumeMode) {
            writeActivity.setArticleUUID(articleList.get(currentPosition).getUuid());
            articleAdapter.notifyDataSetChanged();
            Handler handler = new Handler();
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    refreshAfterArticleSwap();
                }
            };
            handler.postDelayed(runnable, 100);
        } else {
            final Map singleInfo = visibleList.get(currentPosition);
            if (singleInfo.get("type").toString().equals("articles")) {
                writeActivity.setArticleUUID(((articles) singleInfo.get("data")).getUuid());
                outlineAdapter.notifyDataSetChanged();
                Handler handler = new Handler();
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshAfterArticleMove();
                    }
                };
                handler.postDelayed(runnable, 100);
            } else if (singleInfo.get("type").toString().equals("book_volumes")) {
                book_volumes vol = ((book_volumes) singleInfo.get("data"));
                toggleFolded(vol.getUuid());
            }
        }
    }
    
    /**
     * i is the menu index. 0 adds a chapter to this volume and unfolds it; the volume's index is
     * found by uuid in volumeList, which is already in display order. 1 shares, 2 exports and 3
     * edits the volume.
     */
    private void showVolumeMenu(Object obj, int position, View view, int i)
    {
        book_volumes volume = null;
        if (i == 0) {
            int pos = -1;
            for (int m = 0; m < volumeList.size(); m++) {
                if (((basicModel) obj).getUuid().equals(volumeList.get(m).getUuid())) {
                    pos = m;
                    break;
                }
            }
            if (pos != -1) {
                showNewArticleDialog(pos);
                removeFoldState(((basicModel) obj).getUuid());
            }
        } else if (i == 1) {
            shareVolume((book_volumes) visibleList.get(position).get("data"));
        } else if (i == 2) {
            volume = (book_volumes) visibleList.get(position).get("data");
            exportVolume(volume);
        } else if (i == 3) {
            showEditVolumePopup((book_volumes) visibleList.get(position).get("data"));
        }
    }
    
    /**
     * Mode tags passed to reorderArticles.
     */
    private interface SortTypes {
      String SORT_SWAP = "Sort_swap";
      String SORT_INSERT = "Sort_insert";
      String SORT_DELETE = "Sort_delete";
    }
    
    @Override
    public void onSwipe(int direction)
    {
    }
    
    /**
     * Central refresh, called after most edits and events. It does nothing when the fragment is
     * released or its views are gone.
     */
    @Override
    public void onDismiss()
    {
        if (released || getView() == null || searchInputTF == null || articleRecyclerView == null) {
            return;
        }
        // While search text is present, only the results are refreshed and the chapter list is
        // left as is.
        String text = searchInputTF.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            performSearch();
            return;
        } else if (articleRecyclerView.getY() > 0.0F) {
            startDragSync();
        }
        // Mode and order are re-read on every refresh, so changes made in the volume manager or
        // the menu take effect here.
        volumeMode = DataSyncManager.getInstance().hasBookVolumes(bookUuid);
        reverseOrder = isReverseOrderSetting();
        if (volumeStats == null) {
            volumeStats = new HashMap();
        } else {
            volumeStats.clear();
        }
        if (!volumeMode) {
            loadArticlesFlat();
        } else {
            loadOutline();
            Map<String, Object> statsMap = null;
            for (int i = 0; i < outlineList.size(); i++) {
                ((basicModel) outlineList.get(i).get("data")).getUuid();
                if (outlineList.get(i).get("type").toString().equals("book_volumes")) {
                    book_volumes vol = (book_volumes) outlineList.get(i).get("data");
                    statsMap = new HashMap<>();
                    volumeStats.put(vol.getUuid(), statsMap);
                    statsMap.put(KEY_WORDS_COUNT, 0);
                    statsMap.put(KEY_ARTICLE_COUNT, 0);
                } else if (outlineList.get(i).get("type").toString().equals("articles")) {
                    articles art = (articles) outlineList.get(i).get("data");
                    // Walking the outline, each header starts a fresh zeroed map and each
                    // following chapter adds its words and 1 to the count. V1 with chapters of
                    // 1200 and 800 words ends at 2000 words and 2 chapters. Values start as
                    // Integer and grow as Long, and parsing the string form accepts both.
                    statsMap.put(KEY_WORDS_COUNT, Long.valueOf(statsMap.get(KEY_WORDS_COUNT).toString()) + art.getWords());
                    statsMap.put(KEY_ARTICLE_COUNT, Long.valueOf(statsMap.get(KEY_ARTICLE_COUNT).toString()) + 1);
                }
            }
            // Must follow loadOutline and the stats loop so the outline adapter gets rows whose
            // headers have stats.
            rebuildVisibleList();
        }
        // Starts a word recount; onItemSelected refreshes the hint when notify_countBookWordsDone
        // arrives.
        DataSyncManager.getInstance().countBookWords(bookUuid);
        if (searchInputTF != null) {
            refreshSearchHint();
        }
        // Unlocks dragging unless a sync is running.
        setDragEnabled(true);
    }
    
    /**
     * Called from clearView. It re-enables pull-to-sync and dragging. onMove has already moved the
     * item; this writes the dragged item at the drop position and persists the new order. Flat
     * mode saves the book order, selects the chapter and refreshes. In volume mode only chapter
     * drops are handled.
     */
    public void onDragSyncDrop(int position)
    {
        if (articleRecyclerView != null) {
            articleRecyclerView.setEnableDragSync(true);
        }
        dragEnabled = true;
        if (draggingItem == null) {
            return;
        }
        if (!volumeMode) {
            articleList.set(position, (articles) draggingItem);
            saveArticleOrder();
            writeActivity.setArticleUUID(articleList.get(position).getUuid());
            onDismiss();
        } else {
            if (((Map) draggingItem).get("type").toString().equals("articles")) {
                int finalPosition = position;
                // Row 0 is always the first header, so a drop there is treated as row 1, which
                // keeps a row above as the anchor.
                if (finalPosition == 0) {
                    finalPosition = 1;
                }
                Log.d("ArticleFragment", "finalPosition = " + finalPosition + " visibleModelList = " + visibleList.size());
                visibleList.set(finalPosition, (Map) draggingItem);
                String currentArticleUUID = ((articles) visibleList.get(finalPosition).get("data")).getUuid();
                // The row above becomes the anchor for SORT_SWAP, so the chapter joins the volume
                // heading that part. In [V1,a,V2,b], dragging b to row 2 gives [V1,a,b,V2]; the
                // anchor is a, so b moves into V1.
                String lastModelUUID = ((basicModel) visibleList.get(finalPosition - 1).get("data")).getUuid();
                reorderArticles(currentArticleUUID, lastModelUUID, SortTypes.SORT_SWAP);
                if (!TextUtils.isEmpty(currentArticleUUID)) {
                    writeActivity.setArticleUUID(currentArticleUUID);
                }
                onDismiss();
            }
        }
    }
    
    /**
     * Turns off pull-to-sync for the duration of the drag and records the picked item.
     */
    public void onDragSyncStart(int position)
    {
        if (articleRecyclerView != null) {
            articleRecyclerView.setEnableDragSync(false);
        }
        if (!volumeMode) {
            draggingItem = articleList.get(position);
            dragEnabled = true;
        } else {
            draggingItem = visibleList.get(position);
            // Volume headers cannot be dragged here: a toast points to the volume manager and
            // dragEnabled goes false, so getMovementFlags offers no directions.
            if (outlineAdapter.modelList.get(position).get("type").toString().equals("book_volumes")) {
                DataSyncManager.getInstance().showToast("卷排序，请在『卷管理器』操作", DataSyncManager.TOAST_ERROR);
                dragEnabled = false;
            } else {
                dragEnabled = true;
            }
        }
    }
    
    /**
     * Row holder for cell_article, used by both adapters. Its itemView field hides the base
     * ViewHolder.itemView: adapter code reaches the w_article_item layout through it, while
     * touchCallback code typed as RecyclerView.ViewHolder gets the root view.
     */
    public class ArticleViewHolder
            extends RecyclerView.ViewHolder
    {
        private TextView titleText;
        private TextView secondaryText;
        private TextView syncFlag;
        private EditText briefEdit;
        private LinearLayout bottomView;
        private ImageButton moreButton;
        private LinearLayout selectedView;
        private LinearLayout itemView;
        
        public ArticleViewHolder(View view)
        {
            super(view);
            titleText = view.findViewById(R.id.w_article_title);
            secondaryText = view.findViewById(R.id.w_article_secondary);
            syncFlag = view.findViewById(R.id.w_article_sync_flag);
            briefEdit = view.findViewById(R.id.w_article_brief);
            bottomView = view.findViewById(R.id.w_article_bottom_view);
            moreButton = view.findViewById(R.id.ic_w_morebtn);
            moreButton.setColorFilter(getActivity().getResources().getColor(R.color.TEXT));
            selectedView = view.findViewById(R.id.w_article_selected);
            itemView = view.findViewById(R.id.w_article_item);
        }
    }
    
    /**
     * Flat-mode adapter. Its list is the same object as articleList once loadArticlesFlat passes
     * it in.
     */
    private class ArticleListAdapter
            extends RecyclerView.Adapter<ArticleViewHolder>
    {
        private static final int TYPE_VOLUME = 0;
        private static final int TYPE_ARTICLE = 1;
        List<articles> articles;
        
        public ArticleListAdapter(List<articles> articles)
        {
            this.articles = articles;
        }
        
        private void onRowClick(int currentPosition, View view)
        {
            Fragment_article.this.onRowClick(currentPosition);
        }
        
        /**
         * Rebinds every part of the row, since holders are recycled. The chapter number is
         * position + 1, or articleList.size() - position in reverse, so position 0 of 20 reads 20.
         * The secondary line holds words and modify time, plus the optional creation time and
         * speed. The selection marker uses INVISIBLE so it keeps its space.
         */
        @Override
        public void onBindViewHolder(@NonNull final Fragment_article.ArticleViewHolder holder, @SuppressLint("RecyclerView") final int position)
        {
            String title = "";
            final articles data = articles.get(position);
            final ArticleListAdapter adapter = this;
            // The listener captures the bind position; refreshes use notifyDataSetChanged, which
            // rebinds with current positions.
            holder.itemView.setOnClickListener(view -> adapter.onRowClick(position, view));
            if ((boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_ARTICLE_SN), true)) {
                if (reverseOrder) {
                    title = "第" + (articleList.size() - position) + "章 " + data.getTitle();
                } else {
                    title = "第" + (position + 1) + "章 " + data.getTitle();
                }
            } else {
                title = data.getTitle();
            }
            holder.titleText.setAlpha(0.87F);
            holder.titleText.setText(title);
            holder.secondaryText.setAlpha(0.38F);
            String wordAndModifyTime = data.getWords() + "字 " + TOOLS.getFormatTimes(data.getModify_at(), 1);
            Boolean showCreateAt = (boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_ARTICLE_CREATE_AT), false);
            if (showCreateAt) {
                wordAndModifyTime += "┊" + TOOLS.getFormatTimes(data.getCreated_at(), 1);
            }
            wordAndModifyTime += buildSpeedText(data);
            holder.secondaryText.setText(wordAndModifyTime);
            if (data.getIs_dirty() == 0) {
                holder.syncFlag.setVisibility(View.GONE);
            } else {
                holder.syncFlag.setVisibility(View.VISIBLE);
            }
            String uuid = data.getUuid();
            // With no per-article entry, the global show-outline setting decides whether the brief
            // section appears.
            if (!outlineExpanded.containsKey(uuid)) {
                boolean defaultOutlineOpen = (boolean) DataSyncManager.getInstance()
                        .getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_OUTLINE), false);
                if (!defaultOutlineOpen) {
                    holder.bottomView.setVisibility(View.GONE);
                } else {
                    bindOutlineItem(holder, data, position);
                }
            } else {
                boolean isExpanded = outlineExpanded.get(uuid);
                if (isExpanded) {
                    bindOutlineItem(holder, data, position);
                } else {
                    holder.bottomView.setVisibility(View.GONE);
                }
            }
            if (data.getUuid().equals(getSelectedUuid())) {
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                holder.selectedView.setVisibility(View.INVISIBLE);
            }
            holder.moreButton.setAlpha(0.18F);
            showArticleMenu(holder, position, this);
        }
        
        @NonNull
        @Override
        public Fragment_article.ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_article, parent, false);
            return new Fragment_article.ArticleViewHolder(view);
        }
        
        @Override
        public int getItemCount()
        {
            return articles.size();
        }
        
        /**
         * Called on each onMove step. Because this list is articleList itself, the swap already
         * reorders what saveArticleOrder reads on drop.
         */
        public void swapItems(int fromPosition, int toPosition)
        {
            Collections.swap(articles, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }
        
        public void setArticles(List<articles> newArticles)
        {
            this.articles = newArticles;
        }
    }
    
    /**
     * Volume-mode adapter over visibleList.
     */
    private class OutlineAdapter
            extends RecyclerView.Adapter<ArticleViewHolder>
    {
        private static final int TYPE_VOLUME = 0;
        private static final int TYPE_ARTICLE = 1;
        List<Map<String, Object>> modelList;
        
        public OutlineAdapter(List<Map<String, Object>> modelList)
        {
            this.modelList = modelList;
        }
        
        private void onRowClick(int position, View view)
        {
            Fragment_article.this.onRowClick(position);
        }
        
        /**
         * Header rows show a large single-line title, totals from volumeStats, no outline, no
         * selection marker and a four-item volume menu. A folded header is dimmed to 0.18 and
         * prefixed with a marker. Chapter rows show their stored chapter number and the same
         * secondary line, outline and selection handling as the flat adapter.
         */
        @Override
        public void onBindViewHolder(@NonNull final Fragment_article.ArticleViewHolder holder, @SuppressLint("RecyclerView") final int position)
        {
            final Object data = modelList.get(position).get("data");
            final OutlineAdapter adapter = this;
            holder.itemView.setOnClickListener(view -> adapter.onRowClick(position, view));
            int rowType = isVolumeRow(position);
            if (rowType == TYPE_VOLUME) {
                holder.secondaryText.setPadding(TOOLS.dip2px(getActivity(), 0), TOOLS.dip2px(getActivity(), 0), TOOLS.dip2px(getActivity(), 0), TOOLS.dip2px(getActivity(), 5));
            } else {
                holder.secondaryText.setPadding(TOOLS.dip2px(getActivity(), 0), TOOLS.dip2px(getActivity(), 0), TOOLS.dip2px(getActivity(), 0), TOOLS.dip2px(getActivity(), 0));
            }
            holder.titleText.setText(((basicModel) data).getTitle());
            if (rowType == TYPE_VOLUME) {
                holder.titleText.setAlpha(0.87F);
                holder.titleText.setMaxLines(1);
                holder.titleText.setTextSize(35);
            } else {
                holder.titleText.setAlpha(0.87F);
                holder.titleText.setMaxLines(5);
                holder.titleText.setTextSize(18);
                String articleTitle = "";
                if ((boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_ARTICLE_SN), true)) {
                    // The SN stored by loadOutline is used, so numbers keep counting across the
                    // whole outline even when folded volumes hide rows.
                    Integer sn = (Integer) visibleList.get(position).get("SN");
                    if (reverseOrder) {
                        articleTitle = "第" + sn + "章 " + ((articles) data).getTitle();
                    } else {
                        articleTitle = "第" + sn + "章 " + ((articles) data).getTitle();
                    }
                } else {
                    articleTitle = ((articles) data).getTitle();
                }
                holder.titleText.setAlpha(0.87F);
                holder.titleText.setText(articleTitle);
            }
            if (rowType == TYPE_VOLUME) {
                holder.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.secondaryText.setAlpha(0.80F);
                // A stats map exists for every header, because onDismiss builds volumeStats from
                // the same outlineList before rebuildVisibleList.
                Map volInfo = (Map) volumeStats.get(((basicModel) data).getUuid());
                DecimalFormat df = new DecimalFormat("#,###");
                String wordsCount = df.format(Long.valueOf(volInfo.get(KEY_WORDS_COUNT).toString()));
                String articleCount = volInfo.get(KEY_ARTICLE_COUNT).toString();
                String secondary = " 共" + articleCount + "章┊" + wordsCount + "字";
                if (foldedMap.containsKey(((basicModel) data).getUuid())) {
                    secondary = "₪ " + secondary;
                    holder.titleText.setAlpha(0.18F);
                    holder.secondaryText.setAlpha(0.18F);
                }
                holder.secondaryText.setText(secondary);
            } else {
                holder.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.secondaryText.setAlpha(0.38F);
                String secondary = ((articles) data).getWords() + "字 " + TOOLS.getFormatTimes(((articles) data).getModify_at(), 1);
                Boolean showCreateAt = (boolean) DataSyncManager.getInstance().getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_ARTICLE_CREATE_AT), false);
                if (showCreateAt) {
                    secondary += "┊" + TOOLS.getFormatTimes(((articles) data).getCreated_at(), 1);
                }
                secondary += buildSpeedText((articles) data);
                holder.secondaryText.setText(secondary);
            }
            if (((basicModel) data).getIs_dirty() == 0) {
                holder.syncFlag.setVisibility(View.GONE);
            } else {
                holder.syncFlag.setVisibility(View.VISIBLE);
            }
            String uuid = ((basicModel) data).getUuid();
            if (rowType != TYPE_VOLUME) {
                if (!outlineExpanded.containsKey(uuid)) {
                    Boolean defaultOutlineOpen = (boolean) DataSyncManager.getInstance()
                            .getSpValue(getActivity().getString(R.string.HT_APPSetting_DP_OUTLINE), false);
                    if (defaultOutlineOpen) {
                        bindOutlineItem(holder, (articles) data, position);
                    } else {
                        holder.bottomView.setVisibility(View.GONE);
                    }
                } else {
                    boolean isExpanded = outlineExpanded.get(uuid);
                    if (isExpanded) {
                        bindOutlineItem(holder, (articles) data, position);
                    } else {
                        holder.bottomView.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.bottomView.setVisibility(View.GONE);
            }
            if (rowType == TYPE_VOLUME) {
                holder.selectedView.setVisibility(View.GONE);
            } else {
                if (uuid.equals(getSelectedUuid())) {
                    holder.selectedView.setBackgroundColor(getResources().getColor(R.color.CELLSELECTED));
                    holder.selectedView.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedView.setVisibility(View.INVISIBLE);
                }
            }
            if (rowType == TYPE_VOLUME) {
                holder.moreButton.setAlpha(0.80F);
                DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(getActivity(), holder.moreButton);
                builder.addMenuItem(new DroppyMenuItem("添加新章"))
                        .addMenuItem(new DroppyMenuItem("分享本卷"))
                        .addMenuItem(new DroppyMenuItem("导出TXT"))
                        .addMenuItem(new DroppyMenuItem("修改卷"))
                        .setVerticalCenterToAnchor(true);
                builder.setOnClick((view, i) -> adapter.onVolumeMenuClick(data, position, view, i));
                builder.build();
            } else {
                holder.moreButton.setAlpha(0.18F);
                showArticleMenu(holder, position, this);
            }
        }
        
        private void onVolumeMenuClick(Object data, int position, View view, int i)
        {
            showVolumeMenu(data, position, view, i);
        }
        
        @NonNull
        @Override
        public Fragment_article.ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_article, parent, false);
            return new Fragment_article.ArticleViewHolder(view);
        }
        
        /**
         * Returns TYPE_VOLUME for header rows, and TYPE_ARTICLE otherwise, including for an empty
         * list or a negative position.
         */
        public int isVolumeRow(int position)
        {
            int type = TYPE_ARTICLE;
            if (modelList.size() == 0 || position < 0 || position > modelList.size()) {
                return type;
            }
            String rowType = modelList.get(position).get("type").toString();
            if (rowType.equals("book_volumes")) {
                type = TYPE_VOLUME;
            }
            return type;
        }
        
        @Override
        public int getItemCount()
        {
            return modelList.size();
        }
        
        /**
         * Swaps within visibleList itself during a drag; onDragSyncDrop then maps the result back
         * to outlineList.
         */
        public void swapItems(int fromPosition, int toPosition)
        {
            Collections.swap(modelList, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }
        
        /**
         * Only repoints the list; the caller must notify.
         */
        public void setItems(List<Map<String, Object>> newItems)
        {
            modelList = newItems;
        }
    }
    
    /**
     * Shows the outline section and wires its brief EditText. Text changes reach applyBriefEdit
     * only while editingBrief is set, so text set during binding is not treated as an edit.
     */
    private void bindOutlineItem(@NonNull final Fragment_article.ArticleViewHolder holder, final articles art, final int position)
    {
        holder.bottomView.setVisibility(View.VISIBLE);
        holder.briefEdit.setText(TextUtils.isEmpty(art.getBrief()) ? "" : art.getBrief());
        // The view id doubles as the row position, which onBriefFocusChanged stores as
        // focusedViewId.
        holder.briefEdit.setId(position);
        holder.briefEdit.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View view)
            {
                EditText editText = (EditText) view;
                editText.setCursorVisible(false);
                editText.setCursorVisible(true);
            }
            
            @Override
            public void onViewDetachedFromWindow(View view)
            {
            }
        });
        holder.briefEdit
                .setOnFocusChangeListener((view, isFocused) -> {
                    onBriefFocusChanged(art, holder, view, isFocused);
                });
        holder.briefEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            
            @Override
            public void afterTextChanged(Editable editable)
            {
                if (editingBrief) {
                    applyBriefEdit(editable.toString(), holder);
                }
            }
        });
        // Returning true consumes the long press, so the platform's long-press handling on the
        // field does not run.
        holder.briefEdit.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                return true;
            }
        });
    }
    
    /**
     * On gaining focus, pull-to-sync and dragging are turned off, the keyboard is requested, and
     * the row, article and starting brief are recorded. The chapter is then selected, the commit
     * button shown and a once-per-second save timer started. On losing focus, stopping the timer
     * saves first, then dragging returns and the editing state is cleared.
     */
    private void onBriefFocusChanged(final articles art, final Fragment_article.ArticleViewHolder holder, View view, boolean hasFocus)
    {
        if (hasFocus) {
            if (articleRecyclerView != null) {
                articleRecyclerView.setEnableDragSync(false);
            }
            dragEnabled = false;
            setDragEnabled(false);
            showKeyboardFor((EditText) view);
            focusedViewId = view.getId();
            editingArticle = art;
            originalBrief = art.getBrief();
            editingBrief = true;
            holder.selectedView.setVisibility(View.VISIBLE);
            writeActivity.setArticleUUID(art.getUuid());
            showCommitButton();
            startSpeedTimer();
        } else {
            stopSpeedTimer();
            if (articleRecyclerView != null) {
                articleRecyclerView.setEnableDragSync(true);
            }
            dragEnabled = true;
            setDragEnabled(true);
            editingArticle = null;
            editingBrief = false;
            focusedViewId = -1;
            originalBrief = "";
            holder.selectedView.setVisibility(View.INVISIBLE);
            hideKeyboard(getContext(), view);
            hideCommitButton();
        }
    }
    
    /**
     * Created on first use by startSpeedTimer and reused afterwards.
     */
    private BaseTimer speedTimer;
    
    /**
     * Saves before stopping, so the last change is written even between ticks.
     */
    private void stopSpeedTimer()
    {
        saveCurrentArticle();
        speedTimer.killTimer();
    }
    
    /**
     * Writes only when the brief differs from the one captured at focus time.
     */
    private void saveCurrentArticle()
    {
        if (editingArticle != null) {
            if (!editingArticle.getBrief().equals(originalBrief)) {
                DataSyncManager.getInstance().updateDirtyModel(editingArticle, false);
                Log.d("ArticleFragment", "正在保存");
            }
        }
    }
    
    // Called every second while a brief is being edited
    private void onSpeedTick()
    {
        // Saves on ticks where clickCount is even.
        if (clickCount % 2 == 0) {
            saveCurrentArticle();
        }
    }
    
    /**
     * Creates the timer once. A start request while it is running is ignored, so repeated focus
     * changes never stack timers.
     */
    private void startSpeedTimer()
    {
        if (TOOLS.isNullOrEmpty(speedTimer)) {
            speedTimer = new BaseTimer();
        }
        if (speedTimer.isRunning()) {
            return;
        }
        speedTimer.startInterval(1000, () -> this.onSpeedTick());
    }
    
    /**
     * Exports one volume as text. The file name combines the cleaned book title, a marker, the
     * cleaned volume title and the current date-time. A null volume or one with an empty order
     * only shows a toast.
     */
    private void exportVolume(book_volumes vol)
    {
        if (vol != null && !TextUtils.isEmpty(vol.getArticles_order())) {
            String fileName = TOOLS.covertFileNameString(((book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid)).getTitle())
                    + "┆卷┆"
                    + TOOLS.covertFileNameString(vol.getTitle())
                    + "┆"
                    + TOOLS.getNowDateTime();
            Boolean showSerialNumber = (boolean) DataSyncManager
                    .getInstance()
                    .getSpValue(getActivity()
                    .getString(R.string.HT_APPSetting_DP_ARTICLE_SN), true);
            List<articles> allArticleList = DataSyncManager.getInstance().getArticleArrInOrder(bookUuid);
            StringBuilder sb = new StringBuilder();
            // Chapters follow the volume's order, and each is looked up in the full book order.
            // The number printed is its index in the whole book, so a volume whose first chapter
            // is the book's 11th numbers it 11.
            List<String> uuids = TOOLS.strSplitToList(vol.getArticles_order());
            for (int i = 0; i < uuids.size(); i++) {
                for (int j = 0; j < allArticleList.size(); j++) {
                    if (uuids.get(i).equals(allArticleList.get(j).getUuid())) {
                        if (showSerialNumber) {
                            sb.append("第" + (j + 1) + "章 ");
                        }
                        sb.append(allArticleList.get(j).getTitle());
                        sb.append("\n\n");
                        sb.append(TextUtils.isEmpty(allArticleList.get(j).getBody()) ? "无正文" : allArticleList.get(j).getBody());
                        sb.append("\n\n");
                        break;
                    }
                }
            }
            // Same save-then-move path as the whole-book export, with the same fallback to the
            // saved path.
            String file_path = TOOLS.saveTxtToLocal(getContext(), fileName, sb.toString(), "/导出");
            if (!TextUtils.isEmpty(file_path)) {
                String doucument_path = TOOLS.moveTxtToDocumentsDir(file_path, fileName + ".txt");
                if (TextUtils.isEmpty(doucument_path)) {
                    doucument_path = file_path;
                }
                ExportResultPopup exportPopup = new ExportResultPopup(getActivity(), Fragment_article::onExportVolumePopupClick);
                exportPopup.setTitle("导出成功");
                exportPopup.titleText.setVisibility(View.GONE);
                exportPopup.confirmButton.setText("好的");
                exportPopup.setPath("文件位置：" + TOOLS.coverSimpleFilePath(doucument_path));
                exportPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                DataSyncManager.getInstance().showToast("导出成功", DataSyncManager.TOAST_SUCCESS);
            }
        } else {
            DataSyncManager.getInstance().showToast("无内容", DataSyncManager.TOAST_ERROR);
        }
    }
    
    /**
     * Posts a JSON message with the given action, the title cut to 30 characters plus "..." and
     * the book uuid, under notify_shareCreator_BookDone. onItemSelected routes that id to
     * onShareBookDone.
     */
    private void shareBook(String shareAction)
    {
        book_details book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid);
        Map<String, String> messageMap = new HashMap<>();
        messageMap.put("action", shareAction);
        messageMap.put("title", TOOLS.strShowLimit(book.getTitle(), 30, "..."));
        messageMap.put("book_uuid", book.getUuid());
        Gson gson = new Gson();
        String jsonStr = gson.toJson(messageMap);
        DataSyncManager.getInstance().postMessage(jsonStr, R.string.notify_shareCreator_BookDone);
    }
    
    /**
     * Builds the share link from DataSyncManager.serverUrl, the share-page resource string and the
     * returned share uuid, and shows it with the book's title and brief. Does nothing when the
     * book is not found.
     */
    public void onShareBookDone(String shareUUID)
    {
        book_details info = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid);
        if (TOOLS.isNullOrEmpty(info)) {
            return;
        } else {
            TOOLS.popShareInfoWin(info.getTitle(),
                    info.getBrief(),
                    DataSyncManager.serverUrl("http://www.writing-app.example/"
                    + getString(R.string.str_share_page_getter)
                    + shareUUID),
                    getActivity());
        }
    }
    
    /**
     * Reads shareUUID and the nested json_data from the response, then takes the share title from
     * json_data. An empty response returns without showing anything.
     */
    public void onShareVolumeDone(String responseStr)
    {
        String shareUUID = TOOLS.getJsonValueByKey("shareUUID", responseStr);
        String shareJson = TOOLS.getJsonValueByKey("json_data", responseStr);
        if (TOOLS.isNullOrEmpty(responseStr)) {
            return;
        } else {
            String shareTitle = TOOLS.getJsonValueByKey("title", shareJson);
            TOOLS.popShareInfoWin(shareTitle,
                    "卷分享…",
                    DataSyncManager.serverUrl("http://www.writing-app.example/"
                    + getString(R.string.str_share_page_getter)
                    + shareUUID),
                    getActivity());
        }
    }
    
    /**
     * ListView adapter over the search result maps. setResults only swaps the list, so callers
     * follow it with notifyDataSetChanged.
     */
    class SearchResultAdapter
            extends BaseAdapter
    {
        List<Map<String, String>> results;
        LayoutInflater inflater;
        
        public SearchResultAdapter(Context context, List<Map<String, String>> results)
        {
            this.results = results;
            this.inflater = LayoutInflater.from(context);
        }
        
        public void setResults(List<Map<String, String>> results)
        {
            this.results = results;
        }
        
        @Override
        public int getCount()
        {
            return results.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return results.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // The row id is derived from the hash of the result map.
            return results.get(position).hashCode();
        }
        
        /**
         * Reuses row views through the tag-stored holder. The keyword is read fresh from the
         * search field at each bind to highlight it in the title.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final SearchViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new SearchViewHolder();
                convertView = inflater.inflate(R.layout.cell_comm, null);
                viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.cell_comm_item);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.cell_comm_title);
                viewHolder.titleText.setSingleLine(true);
                viewHolder.titleText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                viewHolder.briefText = (TextView) convertView.findViewById(R.id.cell_comm_brief);
                viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.cell_comm_LinearLayout);
                viewHolder.moreButton = (ImageButton) convertView.findViewById(R.id.cell_comm_more_btn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SearchViewHolder) convertView.getTag();
            }
            Map<String, String> status = results.get(position);
            EditText text = searchInputTF;
            String keyword = text.getText().toString().trim();
            viewHolder.titleText.setAlpha(0.87F);
            viewHolder.titleText.setText(status.get("title"));
            // The title only contains the keyword when the match was in the title; body-only
            // matches show plain text.
            if (status.get("title").contains(keyword)) {
                TOOLS.setHeightLightTextView(viewHolder.titleText, keyword, status.get("title"));
            } else {
                viewHolder.titleText.setText(status.get("title"));
            }
            viewHolder.briefText.setAlpha(0.38F);
            // times holds body matches only, so a chapter matched only in its title shows the
            // no-body-match text.
            int times = Integer.parseInt(status.get("times"));
            if (times > 0) {
                viewHolder.briefText.setText(status.get("times") + " 条结果");
            } else {
                viewHolder.briefText.setText("正文无匹配");
            }
            return convertView;
        }
        
        /**
         * Caches the row's child views so getView skips repeated lookups on recycled rows.
         */
        class SearchViewHolder
        {
            public LinearLayout itemLayout;
            private TextView titleText;
            private TextView briefText;
            private ImageButton moreButton;
        }
    }
}
