/*
 * Shows the editable outline of one book's setting entries. It is a tree of roles loaded from
 * DataSyncManager, drawn by TreeView's RecyclerView, with a search box that swaps the tree for a
 * flat filtered list. Edits come from the node menu, the top menu and returned activities. Each
 * edit changes TreeNode objects, inserts or marks the matching roles dirty, then refreshes the
 * adapter; saving fills blank titles and starts a sync. A pull-down at the top of the list also
 * starts a sync, and the sync start and end messages in getMsgDone drive the spinning icons and
 * the list's spring-back.
 */
package com.cyvivan.apk.activity.write;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.umeng.socialize.utils.ContextUtil;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopSetOutlineTextStyleFragment;
import com.cyvivan.apk.activity.write.local_draft.ActivityLocalDraftList;
import com.cyvivan.apk.activity.write.treeview.Activity_BMTISelector;
import com.cyvivan.apk.activity.write.treeview.Activity_presetComm;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.activity.write.treeview.TreeNodeImgSelectDialog;
import com.cyvivan.apk.activity.write.treeview.TreeView;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_outline extends Activity_base {
    /**
     * Result code set when the screen closes through the normal back path, with the last list
     * scroll offset in the "outlineScrollY" extra.
     */
    public final static int RESULT_OUTLINE_SAVED = 35536;

    private ImageButton graphModeButton;
    /**
     * Delayed graph-button action; while it is non-null a press is waiting, and further presses
     * are ignored until cancelPendingPress clears it.
     */
    private Runnable pendingPressRunnable;
    /**
     * Rotation set for the top-bar renew icon; it is replaced by a wind-down set when cancelled.
     */
    private AnimatorSet syncAnimatorSet;

    /**
     * Endless spinner for the pull-down loading image, created on the first release past the
     * threshold and reused after that.
     */
    private ObjectAnimator rotate;

    LinearLayout dragSyncLayout;
    TextView dragSyncTitle;
    ImageView dragSyncLoadingImg;

    View menuLayout;

    private ViewGroup treeContainer;
    private RecyclerView outlineRecyclerView;

    ConstraintLayout searchLayout;

    EditText searchInput;
    ImageButton searchCleanButton;
    View searchLine;
    ListView searchResultList;
    TextView searchResultInfo;

    Unbinder unbinder;
    TreeView treeAdapter;

    private String bookUuid;
    private String shareTitle;
    private Map<String, Map<String, Object>> mbtiTypes;
    private Map<String, Map<String, Object>> mbtiTypeExplains;

    /**
     * Vertical scroll offset of the tree list: read from the intent, updated whenever scrolling
     * comes to rest, applied once in refreshTree and handed back on exit.
     */
    private int outlineScrollY;
    /**
     * Guards releaseResources so its cleanup runs once, even though onPause and onDestroy can both
     * call it.
     */
    private boolean isDestroyed = false;

    private TreeNode rootNode;

    /**
     * Which field of a node had focus and where its caret was, captured by saveEditFocus before a
     * level change replaces the node, so restoreEditFocus can put the user back.
     */
    private boolean editingBrief = false;
    private int editCaret = 0;
    /**
     * True until refreshTree has applied the saved scroll offset once; later rebuilds keep the
     * current position.
     */
    private boolean scrollPending = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageView renewIcon;

    private boolean isExiting;

    private SearchAdapter searchAdapter;

    private List<roles> searchResults;

    /**
     * Runs the spring-back frames; it is created with the activity on the UI thread, so
     * retractRunnable executes there.
     */
    private Handler scrollHandler = new Handler();
    /**
     * True while retractRunnable keeps re-posting itself; stopRetract ends the loop after the
     * current frame.
     */
    private boolean autoScrolling = false;
    /**
     * Pull distance in sp that separates a spring-back from a sync.
     */
    private int dragThreshold = 130;
    /**
     * Finger Y where the pull started, or -1 when no pull is in progress because the list was not
     * at its top.
     */
    private float touchStartY = -1.0f;

    private final Runnable retractRunnable = new Runnable() {
        @Override
        public void run() {
            // Each frame moves the list a fifth of the way back to 0 and fades the pull header by
            // 0.3. Starting from Y=100 the list goes 100, 80, 64, 51.2 and so on until it is 5 or
            // less; it is then snapped to 0 and the loading state is reset.
            if (outlineRecyclerView.getY() <= 5) {
                stopRetract();

                outlineRecyclerView.setY(0);

                dragSyncLayout.setAlpha(0);
                dragSyncLoadingImg.setVisibility(View.GONE);
                if (rotate != null) rotate.cancel();

                loadingShown = false;
            } else {
                outlineRecyclerView.setY(outlineRecyclerView.getY() - outlineRecyclerView.getY() / 5);
                if (dragSyncLayout.getAlpha() > 0)
                    dragSyncLayout.setAlpha(dragSyncLayout.getAlpha() - 0.3f);

            }
            // Posting with no delay repeats the step on the next looper pass until the flag is
            // cleared; the snap branch calls stopRetract first, so that frame is the last.
            if (autoScrolling) scrollHandler.post(this);
        }
    };

    /**
     * Set when a pull starts a sync; while it is true further pulls are ignored until the
     * spring-back finishes.
     */
    private Boolean loadingShown = false;
    /**
     * Set for the rest of a gesture made while syncing was locked or loading was shown, so its
     * release cannot start another sync; every release resets it.
     */
    private Boolean dragSuppressed = false;

    /**
     * Starts the spring-back loop only if it is not already running, so repeated calls never post
     * a second copy of the runnable.
     */
    private void startRetract() {
        if (!autoScrolling) {
            autoScrolling = true;
            scrollHandler.post(retractRunnable);
        }
    }

    private void stopRetract() {
        autoScrolling = false;
    }

    private void setupTouchDrag() {
        outlineRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // canScrollVertically(-1) is false only when the list cannot scroll further up,
                // which is when a pull may begin.
                boolean atTop = !outlineRecyclerView.canScrollVertically(-1);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A press counts as the start of a pull only when the list is already at its
                    // top; otherwise -1 marks the gesture as ordinary scrolling.
                    touchStartY = atTop ? event.getY() : -1.0f;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // A gesture that scrolls the list up to its top mid-move starts the pull from
                    // the current finger position.
                    if (touchStartY == -1.0f && atTop) touchStartY = event.getY();

                    if (touchStartY != -1.0f) {
                        float dragDistance = event.getY() - touchStartY;

                        // Moving above the start point gives a negative distance, which is
                        // ignored.
                        if (dragDistance >= 0.0f) updateDragProgress(dragDistance);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (touchStartY != -1.0f) onDragRelease(event.getY() - touchStartY);
                    touchStartY = -1.0f;
                }
                // Returning false leaves the event to the RecyclerView, so normal scrolling and
                // taps keep working alongside the pull.
                return false;
            }
        });
    }

    private void updateDragProgress(float distance) {
        // The pixel distance is converted to sp before comparing with the 130 threshold. Example:
        // a 65 sp pull sets the header alpha to 0.5, moves the header to about 21.7, shows the
        // down arrow and offsets the list by 65. At 130 or more the arrow flips and the list stops
        // following.
        int distanceSp = TOOLS.px2sp(Activity_outline.this, distance);
        // While DataSyncManager reports the drag as locked, or a previous pull's loading is still
        // shown, the gesture is only marked suppressed and the views are left untouched.
        if (com.cyvivan.apk.db.DataSyncManager.getInstance().isDragLocked()) {
            dragSuppressed = true;
            return;
        }

        if (loadingShown) {
            dragSuppressed = true;
            return;
        }

        if (dragSuppressed) return;

        dragSyncLayout.setAlpha(distanceSp / (float) dragThreshold);
        // Past 80 sp (threshold minus 50) the header stops moving down but its alpha keeps
        // updating.
        if (distanceSp < dragThreshold - 50)
            dragSyncLayout.setY(distanceSp / 3.0f);
        if (distanceSp < dragThreshold) dragSyncTitle.setText("↓");
        else dragSyncTitle.setText("↑");

        if (distanceSp <  dragThreshold) {
            float displayOffset = (float) distanceSp;
            outlineRecyclerView.setY(displayOffset);
        }
    }

    private void onDragRelease(float distance) {
        // A release at or past the threshold, unless suppressed, swaps the arrow for the spinning
        // loading image, drops editing focus and starts a sync; the sync-end message later calls
        // startRetract. Any shorter pull springs back at once.
        int distanceSp = TOOLS.px2sp(Activity_outline.this, distance);
        float threshold = (float) dragThreshold;

        if (distanceSp >= threshold && !dragSuppressed) {
            loadingShown = true;

            dragSyncTitle.setText("");
            dragSyncLoadingImg.setVisibility(View.VISIBLE);
            if (rotate == null) {
                rotate = ObjectAnimator.ofFloat(dragSyncLoadingImg, "rotation", 0, 360f);
                rotate.setRepeatCount(ValueAnimator.INFINITE);
                rotate.setRepeatMode(ValueAnimator.RESTART);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setDuration(1000);
            }
            rotate.start();

            resetFocusAndRefresh();

            com.cyvivan.apk.db.DataSyncManager.getInstance().startSync();
        } else startRetract();

        // Cleared on every release so the next gesture is judged afresh.
        dragSuppressed = false;
    }


    public void sharePopup(String uuid) {
        // The book lookup only gives an early return when the book is not found. The share link is
        // built from the uuid argument, and the sheet uses shareTitle from whichever share request
        // ran last.
        book_details bd = (book_details) com.cyvivan.apk.db.DataSyncManager.getInstance().findItemByUuid(bookUuid);
        if (TOOLS.isNullOrEmpty(bd)) return;
        TOOLS.popShareInfoWin(
                shareTitle,
                "设定",
                com.cyvivan.apk.db.DataSyncManager.serverUrl("http://www.quilldesk.example/" + this.getString(R.string.str_share_page_getter) + uuid),
                this);
    }

    public void scrollToNode(TreeNode node, int cursorPosition) {
        scrollToNodeField(node, cursorPosition, false);
    }

    public void scrollToNodeField(TreeNode node, int cursorPosition, boolean loadBrief) {
        // The 100 ms delay lets the adapter lay out after a refresh. ScrollAndFocusTask then
        // scrolls the node into view and focuses its title, or its brief when loadBrief is set, at
        // cursorPosition.
        if (node == null) return;

        new Handler().postDelayed(new ScrollAndFocusTask(Activity_outline.this, node, loadBrief, cursorPosition), 100);
    }


    public void setupTopMenu() {
        // Rebuilds the top-right bar from scratch with the graph button and a drop-down menu. It
        // runs again after the shortcut toggle so the item label updates, which is why any pending
        // graph press is cancelled and the old buttons removed first.
        cancelPendingPress();
        ViewGroup menuRight = findViewById(R.id.outline_top_menu_right_layout);
        menuRight.removeAllViews();

        ImageButton graphBtn = new ImageButton(this);

        graphModeButton = graphBtn;
        graphBtn.setImageResource(R.drawable.brain);
        graphBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        graphBtn.setAdjustViewBounds(true);
        graphBtn.setContentDescription("切换为导图模式");
        graphBtn.setBackgroundColor(Color.TRANSPARENT);
        graphBtn.setColorFilter(getResources().getColor(R.color.TEXT));
        graphBtn.setAlpha(0.87f);

        // The graph button is 46 dp square with 13 dp padding on each side.
        int buttonSize = TOOLS.dip2px(this, 46);
        int dip15 = TOOLS.dip2px(this, 13);
        graphBtn.setPadding(dip15, dip15, dip15, dip15);
        menuRight.addView(graphBtn, new LinearLayout.LayoutParams(buttonSize, buttonSize));

        graphBtn.setOnClickListener(v -> onGraphButtonClick(graphBtn, v));


        ImageButton moreButton = new ImageButton(this);
        menuRight.addView(moreButton);

        moreButton.setImageResource(R.drawable.ic_more_horiz_black_36dp);
        moreButton.setBackgroundColor(Color.TRANSPARENT);

        // addView gave the button its parent's default LayoutParams, which the cast expects to be
        // LinearLayout ones; they are then edited to 46 dp square with a 4 dp right margin.
        LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) moreButton.getLayoutParams();
        int dip13 = TOOLS.dip2px(ContextUtil.getContext(), 46);
        btnParams.height = dip13;
        btnParams.width = dip13;
        btnParams.rightMargin = TOOLS.dip2px(ContextUtil.getContext(), 4);
        int dip5 = TOOLS.dip2px(ContextUtil.getContext(), 8.8f);
        moreButton.setPadding(dip5, dip5, dip5, TOOLS.dip2px(this, 8.8f));
        moreButton.setLayoutParams(btnParams);
        moreButton.setScaleType(ImageView.ScaleType.FIT_XY);
        moreButton.setAlpha(0.87f);
        moreButton.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));

        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(Activity_outline.this, moreButton);
        // The shortcut item's label reflects the current setting, and choosing it flips that
        // setting.
        String shortCutNameText = com.cyvivan.apk.db.DataSyncManager.getInstance().isShortcutEnabled() ? "关闭快捷" : "快捷按钮";
        droppyBuilder
                .addMenuItem(new DroppyMenuItem("＋新设定"))
                .addMenuItem(new DroppyMenuItem("分享全部"))
                .addMenuItem(new DroppyMenuItem("本地草稿"))
                .addMenuItem(new DroppyMenuItem("导出TXT"))
                .addMenuItem(new DroppyMenuItem("展开首级"))
                .addMenuItem(new DroppyMenuItem("折叠首级"))
                .addMenuItem(new DroppyMenuItem("字体设置"))
                .addMenuItem(new DroppyMenuItem(shortCutNameText))
                .addMenuItem(new DroppyMenuItem("立即同步"))
                .addMenuItem(new DroppyMenuItem("关闭退出"))
                .setXOffset(-TOOLS.dip2px(Activity_outline.this, 25));

        droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                // Ids are the item positions in the order added above, 0 through 9; reordering the
                // addMenuItem calls means renumbering these branches.
                if (id == 0) {
                    addNewNode();
                } else if (id == 1) {
                    shareAllRoles();
                } else if (id == 2) {
                    openLocalDrafts();
                } else if (id == 3) {
                    exportTxt();
                } else if (id == 4) {
                    treeAdapter.expandToLevel(0);
                } else if (id == 5) {
                    treeAdapter.collapseToLevel(0);
                } else if (id == 6) {
                    showTextStyleDialog();
                } else if (id == 7) {
                    // After toggling, the tree is redrawn and the whole menu rebuilt so the item
                    // shows the new label.
                    com.cyvivan.apk.db.DataSyncManager.getInstance().toggleShortcut();
                    treeAdapter.refresh();
                    setupTopMenu();
                } else if (id == 8) {
                    // Manual sync drops editing focus, shows the loading bar and saves; the
                    // sync-end message cancels the bar.
                    resetFocusAndRefresh();
                    loadingBarShow();
                    saveAndRefresh();
                } else if(id == 9){
                    onBackPressed();
                }
            }
        });

        droppyBuilder.build();
    }


    public void showTextStyleDialog() {
        // Opens the font-size dialog seeded with the current title and brief sizes. On confirm
        // both sizes are stored as settings and the tree is redrawn.
        PopSetOutlineTextStyleFragment dialog = new PopSetOutlineTextStyleFragment();

        // 传递初始值
        Bundle args = new Bundle();
        args.putInt("titleSize", TOOLS.getOutlineTitleSize(ContextUtil.getContext()));
        args.putInt("briefSize", TOOLS.getOutlineBriefSize(ContextUtil.getContext()));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(),null);

        dialog.setCallback(new PopSetOutlineTextStyleFragment.OutlineTextStyleCallback() {
            @Override
            public void onConfirm(int newTitleSize, int newBriefSize) {
                com.cyvivan.apk.db.DataSyncManager.getInstance().saveIntSetting(getString(R.string.HT_APPSetting_outLineTitleSize), newTitleSize);
                com.cyvivan.apk.db.DataSyncManager.getInstance().saveIntSetting(getString(R.string.HT_APPSetting_outLineBriefSize), newBriefSize);
                treeAdapter.refresh();
            }
        });
    }


    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_write_outline);

        // The screen cannot work without a book uuid, so it closes with an error toast. In that
        // case rootNode and treeAdapter are never created.
        bookUuid = getIntent().getStringExtra("book_uuid");
        if (bookUuid == null) {
            Toasty.error(getBaseContext(), "没有提供书籍ID", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }

        outlineScrollY = getIntent().getIntExtra("outlineScrollY", 0);

        unbinder = ButterKnife.bind(this);

        shareTitle = "";

        renewIcon = findViewById(R.id.outline_top_menu_renew);
        renewIcon.setColorFilter(getResources().getColor(R.color.TEXT));
        treeContainer = findViewById(R.id.outline_menu_tree_view_container);

        dragSyncLayout = findViewById(R.id.outline_drag_sync_ll);
        dragSyncTitle = findViewById(R.id.outline_drag_sync_title);
        dragSyncLoadingImg = findViewById(R.id.outline_drag_sync_loading_img);

        menuLayout = findViewById(R.id.outline_menu_tree_menu_layout);

        // The tree starts as an empty root. Its content is first loaded by the delayed
        // updateSearch at the end of setup, which takes the tree branch because the query is
        // empty.
        rootNode = TreeNode.createRoot();

        // TreeView owns the RecyclerView. This activity places it in the container and keeps its
        // own reference for the pull gesture and scroll tracking.
        treeAdapter = new TreeView(rootNode, getBaseContext(), bookUuid);
        RecyclerView recyclerView =treeAdapter.getRecyclerView();
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        treeContainer.addView(recyclerView);

        outlineRecyclerView = recyclerView;
        outlineRecyclerView.addOnScrollListener(scrollListener);
        setupTouchDrag();

        treeAdapter.bindMenuLayout(menuLayout);

        searchLayout = findViewById(R.id.outline_search_ll);

        searchInput = findViewById(R.id.outline_search_input);

        searchCleanButton = findViewById(R.id.outline_search_clean);
        // The clear button and underline stay hidden until the search box gains focus.
        searchCleanButton.setVisibility(View.INVISIBLE);

        searchLine=findViewById(R.id.outline_search_line);
        searchLine.setVisibility(View.INVISIBLE);

        searchResultList = findViewById(R.id.outline_search_lv);
        searchResultInfo = findViewById(R.id.outline_search_result_info);
        searchCleanButton.setOnClickListener(view -> clearSearch());

        searchResults = new ArrayList<>();
        searchAdapter = new SearchAdapter(this, searchResults);
        searchResultList.setAdapter(searchAdapter);

        // filterSearchResults replaces searchResults, and the click reads the field at click time,
        // so it indexes the list the adapter currently shows.
        searchResultList.setOnItemClickListener((parent, view, position, id) -> jumpToRole(searchResults.get(position).getUuid()));

        loadMbtiData();

        Button levelUpBtn = menuLayout.findViewById(R.id.outline_menu_btn_level_up);
        levelUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the selected node one level up, so it sits beside its former parent. A
                // copy of the node has its level, and each descendant's level, reduced by one;
                // then the original is removed.
                TreeNode targetNode = treeAdapter.selectedNode;
                if (targetNode == null) {
                    showSelectNodeToast();
                    return;
                }

                int level = targetNode.getLevel();
                // Level 0 is the top level, where addNewNode puts nodes, so there is nothing above
                // it.
                if (level == 0) return;

                saveEditFocus(targetNode);

                TreeNode parent = targetNode.getParent();
                TreeNode dupnode = TreeNode.copyNode(targetNode);
                dupnode.setLevel(dupnode.getLevel() - 1);
                List<TreeNode> dupChildren = com.cyvivan.apk.activity.write.treeview.TreeUtils.getAllDescendants(dupnode);

                for (TreeNode child : dupChildren)
                    child.setLevel(child.getLevel() - 1);

                roles changeRole = (roles) dupnode.getData();
                // Top-level roles carry their own uuid as parent_uuid, the same rule addNewNode
                // follows; otherwise the role takes its parent's parent_uuid, which is the
                // grandparent.
                if (parent.getLevel() != 0)
                    changeRole.setParent_uuid(((roles) parent.getData()).getParent_uuid());
                else
                    changeRole.setParent_uuid(changeRole.getUuid());

                com.cyvivan.apk.db.DataSyncManager.getInstance().updateDirtyModel(changeRole, false);

                // The original is removed before the copy is passed to relinkNode with the old
                // parent. The caret is then restored on the copy.
                treeAdapter.removeNode(targetNode);
                treeAdapter.relinkNode(parent, dupnode);

                restoreEditFocus(dupnode);
                com.cyvivan.apk.activity.write.treeview.TreeUtils.syncParentBook(dupnode.getParent(), treeAdapter.bookUuid);

            }
        });

        Button levelDownBtn = menuLayout.findViewById(R.id.outline_menu_btn_level_down);
        levelDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the selected node a child of the sibling just before it, one level deeper,
                // with all its descendants. A node whose getIndex() is 1 is left in place.
                TreeNode targetNode = treeAdapter.selectedNode;
                if (targetNode == null) {
                    showSelectNodeToast();
                    return;
                }

                if (targetNode.getIndex() == 1) return;

                saveEditFocus(targetNode);

                List<TreeNode> siblings = targetNode.getParent().getChildren();
                // For a node at list position 2 in its parent's children, the child at position 1
                // becomes the new parent.
                TreeNode newParent = siblings.get(siblings.indexOf(targetNode) - 1);
                TreeNode dupnode = TreeNode.copyNode(targetNode);
                dupnode.setLevel(dupnode.getLevel() + 1);

                roles changeRole = (roles) dupnode.getData();
                changeRole.setParent_uuid(((roles) newParent.getData()).getUuid());
                com.cyvivan.apk.db.DataSyncManager.getInstance().updateDirtyModel(changeRole, false);

                List<TreeNode> dupChildren = com.cyvivan.apk.activity.write.treeview.TreeUtils.getAllDescendants(dupnode);

                for (TreeNode child : dupChildren)
                    child.setLevel(child.getLevel() + 1);

                // The copy is attached before the original is removed, and the new parent is
                // expanded so the moved node stays visible when refresh redraws the list.
                treeAdapter.attachChild(newParent, dupnode);
                treeAdapter.removeNode(targetNode);
                treeAdapter.expandNode(newParent);
                treeAdapter.refresh();

                restoreEditFocus(dupnode);
                com.cyvivan.apk.activity.write.treeview.TreeUtils.syncParentBook(dupnode.getParent(), treeAdapter.bookUuid);
            }
        });

        Button writeMenuBtnBrief = menuLayout.findViewById(R.id.outline_menu_btn_brief);

        writeMenuBtnBrief.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TreeNode userNode = treeAdapter.selectedNode;
                if (userNode != null) {
                    // Puts the caret at the start of the selected node's brief and opens the
                    // keyboard, using the selected node's current row view.
                    EditText point = userNode.getView().findViewById(R.id.outline_tree_node_item_brief);
                    focusEditText(point, 0);
                } else {
                    showSelectNodeToast();
                }
            }
        });

        Button writeMenuBtnHeadImg = menuLayout.findViewById(R.id.outline_menu_btn_head_img);
        writeMenuBtnHeadImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TreeNode userNode = treeAdapter.selectedNode;
                if (userNode != null) {
                    roles role = (roles) userNode.getData();
                    // A role with USN 0 gets the sync prompt instead, whose text asks for a sync
                    // before images can be set. Otherwise the picker opens with request code 1000.
                    if (role.getUSN() == 0) {
                        showSyncPopup();
                        return;
                    }
                    Intent in = new Intent(getBaseContext(), TreeNodeImgSelectDialog.class);
                    in.putExtra("role_uuid", role.getUuid());
                    in.putExtra("bookUUID", bookUuid);
                    startActivityForResult(in, 1000);
                    overridePendingTransition(R.anim.fade_for_history_in, 0);
                } else {
                    showSelectNodeToast();
                }

            }
        });

        Button writeMenuBtnMore = menuLayout.findViewById(R.id.outline_menu_btn_more);
        com.cyvivan.apk.activity.view.DroppyMenuBuilder droppyMenuBuilder = new com.cyvivan.apk.activity.view.DroppyMenuBuilder(treeAdapter.getHeaderView().getContext(), writeMenuBtnMore);
        droppyMenuBuilder
                .addMenuItem(new DroppyMenuItem("+/-创作情报"))
                .addMenuItem(new DroppyMenuItem("● 人格预设"))
                .addMenuItem(new DroppyMenuItem("● 剧情预设"))
                .addMenuItem(new DroppyMenuItem("● 阵营预设"))
                .addMenuItem(new DroppyMenuItem("分享此项"))
                .addMenuItem(new DroppyMenuItem("删除"))
        ;
        droppyMenuBuilder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                // Every item acts on the selected node, so with no selection only the toast
                // appears; ids follow the order the items were added.
                TreeNode targetNode = treeAdapter.selectedNode;
                if (targetNode == null) {
                    showSelectNodeToast();
                    return;
                }

                if (id == 0) {
                    toggleStagedNode();
                } else if (id == 1) {
                    openBmtiSelector();
                } else if (id == 2) {
                    openPresetStory();
                } else if (id == 3) {
                    openPresetSide();
                } else if (id == 4) {
                    shareOneRole();
                } else if (id == 5) {
                    showDeletePopup(targetNode);
                }
            }
        });

        droppyMenuBuilder.build();

        Button writeMenuBtnComplete = menuLayout.findViewById(R.id.outline_menu_btn_complete);
        writeMenuBtnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeEditing();
            }
        });


        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus alone shows the clear button and line. The results list replaces the tree
                // only when there is text.
                if (hasFocus) {
                    searchCleanButton.setVisibility(View.VISIBLE);
                    searchLine.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(searchInput.getText()))
                        updateSearch();
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-runs the search. Clearing the text, or losing focus, switches back
                // to the tree and rebuilds it.
                updateSearch();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        setupTopMenu();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                updateSearch();
            }
        }, 100);
    }


    private void updateSearch() {
        // An empty query or an unfocused box shows the tree rebuilt from storage. Otherwise the
        // tree is hidden and the results list is refiltered, with a count line. Because
        // refreshTree reloads everything, each switch back to the tree shows the stored state.
        if (TextUtils.isEmpty(searchInput.getText()) || !searchInput.hasFocus()) {
            treeContainer.setVisibility(View.VISIBLE);
            searchResultList.setVisibility(View.GONE);
            refreshTree();
            searchResultInfo.setText("");
        } else {
            treeContainer.setVisibility(View.GONE);
            searchResultList.setVisibility(View.VISIBLE);
            filterSearchResults();
            searchResultInfo.setText("共 " + searchResults.size() + " 条");
        }
    }


    private void jumpToRole(String uuid) {
        // Focus is cleared first because updateSearch takes the tree branch only when the box is
        // unfocused or empty.
        searchInput.clearFocus();
        hideKeyboard();
        searchResultList.setVisibility(View.GONE);
        treeContainer.setVisibility(View.VISIBLE);

        TreeNode targetNode = com.cyvivan.apk.activity.write.treeview.TreeUtils.findNodeByUuid(rootNode, uuid);
        if (targetNode == null) return;

        expandAncestors(targetNode);

        updateSearch();


        List<TreeNode> flatList = treeAdapter.getNodeAdapter().getNodes();
        // Rows are matched by role uuid in the adapter's node list; the first match is highlighted
        // and smooth-scrolled to, and with no match nothing scrolls.
        for (int i = 0; i < flatList.size(); i++) {
            if (((roles) flatList.get(i).getData()).getUuid().equals(uuid)) {
                flatList.get(i).setHighlighted(true);
                treeAdapter.getRecyclerView().smoothScrollToPosition(i);
                return;
            }
        }
    }

    /**
     * Walks up through every ancestor, including the root, and sets each one to expanded.
     */
    private void expandAncestors(TreeNode node) {
        if (node == null) return;

        if (node.getParent() != null) {
            TreeNode parent = node.getParent();
            com.cyvivan.apk.activity.write.treeview.TreeUtils.setExpanded(parent, true);
            expandAncestors(parent);
        }
    }

    private void openLocalDrafts() {
        Intent intent = new Intent(Activity_outline.this, ActivityLocalDraftList.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    /**
     * Adapter for the flat search results; setItems swaps the backing list, and the caller
     * notifies the change. Each row highlights the current query text in title and brief.
     */
    private class SearchAdapter extends BaseAdapter {
        List<roles> items;
        LayoutInflater inflater;

        public SearchAdapter(Context context, List<roles> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        public void setItems(List<roles> items) {
            this.items = items;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return items.get(i).hashCode();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A row is inflated once and its views cached in a ViewHolder tag; recycled rows reuse
            // the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cell_comm, parent, false);

                holder.titleView = convertView.findViewById(R.id.cell_comm_title);
                holder.titleView.setLines(1);

                holder.briefView = convertView.findViewById(R.id.cell_comm_brief);
                holder.briefView.setLines(1);

                holder.syncFlagView = convertView.findViewById(R.id.cell_comm_sync_flag);
                holder.moreButton = convertView.findViewById(R.id.cell_comm_more_btn);

                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            roles item = (roles) getItem(i);


            // Alpha and colour are set on every bind because a recycled row can come from any
            // earlier position.
            holder.titleView.setAlpha(0.87f);
            holder.titleView.setTextColor(getResources().getColor(R.color.TEXT));
            TOOLS.setHeightLightTextView(holder.titleView, searchInput.getText().toString(), item.getTitle());

            holder.briefView.setAlpha(0.38f);
            holder.briefView.setTextColor(getResources().getColor(R.color.TEXT));
            TOOLS.setHeightLightTextView(holder.briefView, searchInput.getText().toString(), item.getBrief());

            return convertView;
        }

        class ViewHolder {
            private TextView titleView;
            private TextView briefView;
            private TextView syncFlagView;
            private ImageButton moreButton;
        }
    }

    private void loadMbtiData() {
        // Parses assets/mbti.json into two maps. "MBTIType" is read by single letter and
        // "MBTITypeExplain" by whole type string, as addMbtiNodes uses them. Empty JSON leaves
        // both maps null.
        String jsonData = TOOLS.getAssetsJsonData(getBaseContext(), "mbti.json");
        if (!TextUtils.isEmpty(jsonData)) {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> map = (Map<String, Object>) gson.fromJson(jsonData, type);
            mbtiTypes = (Map<String, Map<String, Object>>) map.get("MBTIType");
            mbtiTypeExplains = (Map<String, Map<String, Object>>) map.get("MBTITypeExplain");
        }
    }

    private void openPresetStory() {
        // Opens the preset picker on the story preset file with request code 1000. The chosen
        // entry comes back as result 998855 and becomes a child node; a node without a title only
        // gets a toast.
        String presetNodeTitle = ((roles) treeAdapter.selectedNode.getData()).getTitle();
        if (!TextUtils.isEmpty(presetNodeTitle)) {
            Intent in = new Intent(getBaseContext(), Activity_presetComm.class);
            in.putExtra("jsonFileName", "preset_story.json");
            in.putExtra("helpStr", "乔治·普罗蒂的“三十六种戏剧模式”，常被运用于小说影视等创作中。\n\n这36种戏剧模式，几乎可运用于所有的戏剧、小说、故事、影视剧本等情节设计当中，加以巧妙组合，即能实现非同凡响的创意。");
            in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(in, 1000);
            overridePendingTransition(R.anim.fade_for_history_in, 0);
        } else {
            Toast.makeText(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT).show();
        }
    }

    private void openPresetSide() {
        // Same flow as openPresetStory, with the side preset file and its own help text.
        String presetNodeTitle = ((roles) treeAdapter.selectedNode.getData()).getTitle();
        if (!TextUtils.isEmpty(presetNodeTitle)) {
            Intent in = new Intent(getBaseContext(), Activity_presetComm.class);
            in.putExtra("jsonFileName", "preset_side.json");
            in.putExtra("helpStr", "阵营预设用来归类你的设定是正义还是邪恶，有无纪律。\n\n但是不要忘记了，故事中人物的阵营是会变化的，一开始的邪恶大统领，最后也有可能变成正义独行侠。");
            in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(in, 1000);
            overridePendingTransition(R.anim.fade_for_history_in, 0);
        } else {
            Toast.makeText(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT).show();
        }
    }

    private void openBmtiSelector() {
        // Opens the type selector with the node title. A result of 998866 carries "mbtiType",
        // which onActivityResult turns into nodes through addMbtiNodes.
        TreeNode targetNode = treeAdapter.selectedNode;
        String presetNodeTitle = ((roles) targetNode.getData()).getTitle();
        if (!TextUtils.isEmpty(presetNodeTitle)) {
            Intent in = new Intent(getBaseContext(), Activity_BMTISelector.class);
            in.putExtra("title", ((roles) targetNode.getData()).getTitle());
            in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(in, 1000);
            overridePendingTransition(R.anim.fade_for_history_in, 0);
        } else {
            Toast.makeText(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT).show();
        }
    }

    private void exportTxt() {
        // Captures the book and timestamp and shows the loading bar. The export then runs 200 ms
        // later on the main thread through a Handler post, after the bar has been shown.
        book_details bd = (book_details) com.cyvivan.apk.db.DataSyncManager.getInstance().findItemByUuid(bookUuid);
        String dateTime = TOOLS.getNowDateTime();
        loadingBarShow();
        new Handler().postDelayed(() -> exportToZip(bd, dateTime), 200);
    }

    private void exportToZip(book_details bookDetails, String dateTime) {
        // Writes the book's roles as files under the app-private ExportOutline folder, zips that
        // folder into the public export folder, then tries to move the zip into a Documents
        // subfolder. The tree is rebuilt from storage into a fresh root, independent of the one on
        // screen.
        String appDir = ContextUtil.getContext().getApplicationInfo().dataDir;
        String exportDirPath = appDir + "/ExportOutline";

        File exportDir = new File(exportDirPath);
        // Deleting and recreating the folder keeps files from an earlier export out of the new
        // zip.
        if (exportDir.isDirectory()) TOOLS.deleteFolder(exportDir);
        exportDir.mkdir();

        TreeNode rootTreeNode = TreeNode.createRoot();

        TreeNode builtTree = com.cyvivan.apk.db.DataSyncManager.getInstance().buildRoleTree(rootTreeNode, bookUuid);

        String basePath = exportDirPath + "/";
        // Each top-level node goes to exportRoleTree with the same base path; a book without roles
        // gives an empty folder.
        if (builtTree.hasChildren()) {
            for (TreeNode treeNode : builtTree.getChildren())
                com.cyvivan.apk.db.DataSyncManager.getInstance().exportRoleTree(treeNode, basePath);
        }

        String publicPath = TOOLS.getSDCardPath(getBaseContext());
        String outputDirPath = publicPath + "/导出";
        try {
            File outputDir = new File(outputDirPath);
            if (!outputDir.exists()) outputDir.mkdirs();

            // The file name is the book title, a fixed marker and the timestamp, ending in .zip.
            String zipName = bookDetails.getTitle() + "┆设定┆" + dateTime + ".zip";
            String zipPath = outputDirPath + "/" + zipName;
            String displayPath = TOOLS.coverSimpleFilePath(zipPath);

            try {
                TOOLS.zipFolder(exportDirPath, zipPath);
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown so the outer catch cancels the loading bar and shows the failure toast
                // instead of the success popup.
                throw e;
            }
            File downloadDir = TOOLS.commonDocumentDirPath("QuillDesk");
            File targetFile = new File(zipPath);
            // The move is best effort. If the Documents folder is absent or renameTo fails, the
            // zip stays in the export folder and the shown path points there.
            if (downloadDir.exists() && targetFile.exists()) {
                String newPath = downloadDir.getPath() + "/" + zipName;
                if (targetFile.renameTo(new File(newPath)))
                    displayPath = "设备目录/Documents/" + zipName;
            }

            ExportResultPopup popup = new ExportResultPopup(this, ignoreView -> ignoreClick(ignoreView));
            popup.setTitle("导出成功");
            popup.hintView.setVisibility(View.GONE);
            popup.confirmView.setText("好的");
            popup.setPathText("文件位置：" + displayPath);
            View rootView = getWindow().getDecorView();
            popup.showAtLocation((ViewGroup) rootView, Gravity.CENTER, 0, 0);

            loadingBarCancel();
            com.cyvivan.apk.db.DataSyncManager.getInstance().showToast("导出成功", com.cyvivan.apk.db.DataSyncManager.MSG_TYPE_SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            loadingBarCancel();
            com.cyvivan.apk.db.DataSyncManager.getInstance().showToast("导出失败", com.cyvivan.apk.db.DataSyncManager.TOAST_ERROR);
        }
    }

    private static void ignoreClick(View clickView) {
        clickView.getId();
    }

    private void shareOneRole() {
        // Requests a share link for the selected role. It ends editing, saves and syncs, then
        // sends JSON with the action, the shortened title and the book and role uuids.
        // sharePending makes the matching done message open the share sheet.
        TreeNode targetNode = treeAdapter.selectedNode;
        if (targetNode != null) {
            treeAdapter.getRecyclerView().requestFocus();
            treeAdapter.getRecyclerView().clearFocus();
            hideKeyboard();
            treeAdapter.clearSelection();
            saveAndRefresh();
            Map<String, Object> params = new HashMap<>();
            params.put("action", "shareRoleOneSet");
            book_details bd = (book_details) com.cyvivan.apk.db.DataSyncManager.getInstance().findItemByUuid(bookUuid);
            roles role = (roles) targetNode.getData();
            // strShowLimit cuts the title to 30 characters plus "...", and the same text is kept
            // in shareTitle for the share sheet.
            String subTitle = TOOLS.strShowLimit(role.getTitle(), 30, "...");
            shareTitle = subTitle;
            params.put("title", subTitle);
            params.put("book_uuid", bd.getUuid());
            params.put("role_uuid", role.getUuid());
            String paramsStr = new Gson().toJson(params);
            sharePending = true;
            com.cyvivan.apk.db.DataSyncManager.getInstance().createShareBox(paramsStr, R.string.notify_shareCreator_RoleOneSetDone);
        } else {
            showSelectNodeToast();
        }
    }

    private void shareAllRoles() {
        // Same as shareOneRole but for the whole book: no role uuid, the book title as share
        // title, and a different done message id.
        treeAdapter.getRecyclerView().requestFocus();
        treeAdapter.getRecyclerView().clearFocus();
        hideKeyboard();
        treeAdapter.clearSelection();
        saveAndRefresh();
        Map<String, Object> params = new HashMap<>();
        params.put("action", "shareRoleAllSet");
        book_details bd = (book_details) com.cyvivan.apk.db.DataSyncManager.getInstance().findItemByUuid(bookUuid);
        String subTitle = TOOLS.strShowLimit(bd.getTitle(), 30, "...");
        shareTitle = subTitle;
        params.put("title", subTitle);
        params.put("book_uuid", bd.getUuid());
        String paramsStr = new Gson().toJson(params);
        sharePending = true;
        com.cyvivan.apk.db.DataSyncManager.getInstance().createShareBox(paramsStr, R.string.notify_shareCreator_RoleAllSetDone);
    }

    private void resetFocusAndRefresh() {
        // Moving focus onto the RecyclerView and then clearing it takes focus off any node
        // EditText, so the keyboard can be hidden and the selection cleared. Nothing is saved
        // here.
        treeAdapter.getRecyclerView().requestFocus();
        treeAdapter.getRecyclerView().clearFocus();
        hideKeyboard();
        treeAdapter.clearSelection();
    }

    /**
     * True from a share request until its first done message; share-done messages arriving at any
     * other time are ignored.
     */
    private boolean sharePending;

    @Override
    public void getMsgDone(MessageEvent message) {
        // Sync start spins the renew icon. Sync end cancels the bar, stops the icon, refreshes the
        // hint and the view (rebuilding the tree when not searching) and springs back the pull. A
        // share-done message opens the share sheet with the "shareUUID" read from its JSON
        // payload.
        if (message.getMessageId() == R.string.notify_syncStart) {
            startSyncAnimation();
        } else if (message.getMessageId() == R.string.notify_syncEnd) {
            loadingBarCancel();
            stopSyncAnimation();

            updateSearchHint();
            updateSearch();

            startRetract();
        } else if (message.getMessageId() == R.string.notify_shareCreator_RoleAllSetDone || message.getMessageId() == R.string.notify_shareCreator_RoleOneSetDone) {
            if (!isExiting && !isFinishing() && sharePending) {
                sharePending = false;
                sharePopup(TOOLS.getJsonValueByKey("shareUUID", message.getPayload().toString()));
            }
        }
    }

    private void startSyncAnimation() {
        renewIcon.clearAnimation();
        // Spins the renew icon endlessly from its current angle while fading it in. setDuration on
        // the set applies to both children, so one turn takes 1000 ms and the fade also takes 1000
        // ms.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(renewIcon, "rotation", renewIcon.getRotation(), renewIcon.getRotation() + 360);
        rotate.setRepeatCount(ValueAnimator.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        ObjectAnimator alpha = ObjectAnimator.ofFloat(renewIcon, "alpha", renewIcon.getAlpha(), 1);
        alpha.setDuration(500);
        alpha.setRepeatCount(0);
        syncAnimatorSet = new AnimatorSet();
        syncAnimatorSet.setInterpolator(new LinearInterpolator());
        syncAnimatorSet.playTogether(rotate, alpha);
        syncAnimatorSet.setDuration(1000);
        syncAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.i("TAG", "writeIndex 转圈 start");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.i("TAG", "writeIndex 转圈 end");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancelling through stopSyncAnimation starts a one-shot set in place of the old
                // one, which turns the icon another 300 degrees and fades it to 0 over one second.
                ObjectAnimator rotate = ObjectAnimator.ofFloat(renewIcon, "rotation", renewIcon.getRotation(), renewIcon.getRotation() + 300);
                rotate.setRepeatCount(0);
                rotate.setInterpolator(new LinearInterpolator());
                ObjectAnimator alpha = ObjectAnimator.ofFloat(renewIcon, "alpha", renewIcon.getAlpha(), 0);
                alpha.setRepeatCount(0);
                syncAnimatorSet = new AnimatorSet();
                syncAnimatorSet.setInterpolator(new LinearInterpolator());
                syncAnimatorSet.playTogether(rotate, alpha);
                syncAnimatorSet.setDuration(1000);
                syncAnimatorSet.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

                Log.i("TAG", "repeat");
            }
        });
        syncAnimatorSet.start();
    }

    private void stopSyncAnimation() {
        if (syncAnimatorSet != null) syncAnimatorSet.cancel();
    }

    private void addNewNode() {
        // Non-VIP users are capped. With 100 nodes another is still allowed; once the count is
        // above 100 the toast is shown and nothing is added.
        if (!com.cyvivan.apk.db.DataSyncManager.getInstance().isVip()) {
            List<TreeNode> allNodes = com.cyvivan.apk.activity.write.treeview.TreeUtils.getAllDescendants(rootNode);
            long roleCount = allNodes.size();
            if (roleCount > 100) {
                com.cyvivan.apk.db.DataSyncManager.getInstance().showToast("条数已超100条，" + getResources().getString(R.string.str_PleaseUpgradeVIP), com.cyvivan.apk.db.DataSyncManager.TOAST_ERROR);
                return;
            }
        }

        // The "-1" parent uuid is a placeholder, overwritten in both branches below.
        roles newRole = roles.initWithBook_uuid(bookUuid, "-1");
        TreeNode newTreeNode = new TreeNode(newRole, 0);

        if (treeAdapter.selectedNode != null) {
            // With a node selected, the new role becomes its child one level deeper and the parent
            // is expanded.
            newTreeNode.setLevel(treeAdapter.selectedNode.getLevel() + 1);
            newRole.setParent_uuid(((roles) treeAdapter.selectedNode.getData()).getUuid());
            treeAdapter.selectedNode.addChild(newTreeNode);
            treeAdapter.selectedNode.setExpanded(true);
        } else {
            rootNode.addChild(newTreeNode);
            // Top-level roles point parent_uuid at themselves.
            newRole.setParent_uuid(newRole.getUuid());
        }

        // Refresh comes before scrollToNode so the new node is in the adapter's node list when the
        // delayed task looks it up.
        treeAdapter.refresh();
        scrollToNode(newTreeNode, 0);

        com.cyvivan.apk.db.DataSyncManager.getInstance().insertAndSync(newRole, false);
        com.cyvivan.apk.activity.write.treeview.TreeUtils.syncParentBook(newTreeNode.getParent(), treeAdapter.bookUuid);
    }


    private void toggleStagedNode() {
        TreeNode node = treeAdapter.selectedNode;
        // Flips is_staged between 1 and 0 with a matching toast; any value other than 1 counts as
        // unstaged and becomes 1. Only the changed row is redrawn, found by its position in the
        // adapter's node list, and the title is refocused at its end.
        if (((roles) node.getData()).getIs_staged() == 1L) {
            ((roles) node.getData()).setIs_staged(0L);
            Toasty.normal(ContextUtil.getContext(), "已移出『" + getResources().getString(R.string.page_name_role) + "』", Toast.LENGTH_SHORT).show();
        } else {
            ((roles) node.getData()).setIs_staged(1L);
            Toasty.success(ContextUtil.getContext(), "已登场『" + getResources().getString(R.string.page_name_role) + "』", Toast.LENGTH_SHORT).show();
        }
        com.cyvivan.apk.db.DataSyncManager.getInstance().updateDirtyModel(node.getData(), false);
        treeAdapter.getNodeAdapter().notifyItemChanged(treeAdapter.getNodeAdapter().getNodes().indexOf(node));
        scrollToNode(node, ((roles) node.getData()).getTitle().length());
        updateSearchHint();
    }


    private void saveAndRefresh() {
        // Every save path goes through here, so blank titles are filled before the sync starts.
        fillEmptyTitles();
        com.cyvivan.apk.db.DataSyncManager.getInstance().startSync();
    }

    private void fillEmptyTitles() {
        // Each role in the tree with an empty or null title gets the placeholder title and is
        // marked dirty.
        List<TreeNode> allNodes = com.cyvivan.apk.activity.write.treeview.TreeUtils.getAllDescendants(rootNode);

        for (int i = 0; i < allNodes.size(); i++) {
            roles firstRole = (roles) allNodes.get(i).getData();
            if (TextUtils.isEmpty(firstRole.getTitle())) {
                firstRole.setTitle("无标题");
                com.cyvivan.apk.db.DataSyncManager.getInstance().updateDirtyModel(firstRole, false);
            }
        }
    }

    public static Bitmap loadRolePreview(String name) {
        // Loads the jpg for this name from the preview folder. It returns null when the file is
        // missing or cannot be decoded. A decoded image is copied to RGB_565, two bytes per pixel:
        // 1.6 MB for an 800 by 1000 image instead of 3.2 MB in ARGB_8888.
        String path = getRolePreviewDir() + name + ".jpg";
        Bitmap bitmap = null;
        FileInputStream stream;
        try {
            stream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            stream = null;
        }
        if (stream != null) {
            bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap != null) {
                bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
            } else {
                Log.e("Penwood", "decodeStream failed, bitmap is null");
            }
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static String getRolePreviewDir() {
        // mkdir creates only the last folder, which is enough because the app data directory
        // exists. The path ends in a slash so callers append the file name.
        String path = com.cyvivan.apk.db.DataSyncManager.getInstance().context.getApplicationInfo().dataDir + "/RolesPreview/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return path;
    }

    public static void deleteRolePreview(String name) {
        String path = getRolePreviewDir() + name + ".jpg";
        File file = new File(path);
        // A missing file is left as is.
        if (file.exists()) {
            file.delete();
        }
    }

    public static void saveRolePreview(Bitmap bitmap, String name) {
        String fileName = name + ".jpg";
        File file = new File(getRolePreviewDir() + fileName);
        try {
            FileOutputStream stream = new FileOutputStream(file);
            // Written as JPEG at quality 80; write errors are printed and not rethrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The names other screens use for the role preview image above: one jpg per role uuid.
     */
    public static Bitmap loadPreviewBitmap(String name) {
        return loadRolePreview(name);
    }

    public static void savePreviewBitmap(Bitmap bitmap, String name) {
        saveRolePreview(bitmap, name);
    }

    public static void saveHeadImage(Bitmap bitmap, String name) {
        saveRolePreview(bitmap, name);
    }

    public static void saveRoleImage(Bitmap bitmap, String name) {
        saveRolePreview(bitmap, name);
    }

    public static void deletePreviewImage(String name) {
        deleteRolePreview(name);
    }

    public static void deleteRoleImage(String name) {
        deleteRolePreview(name);
    }

    public static String getPreviewDir() {
        return getRolePreviewDir();
    }

    public static String getImageDir() {
        return getRolePreviewDir();
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // State 0 is SCROLL_STATE_IDLE, so the offset is recorded only when scrolling has come
            // to rest.
            if (newState == 0) {
                outlineScrollY = treeAdapter.getScrollPosition();
            }
        }
    };


    private void completeEditing() {
        // Done button: ends editing, refreshes the hint and rows, then saves and syncs.
        treeAdapter.getRecyclerView().requestFocus();
        treeAdapter.getRecyclerView().clearFocus();
        hideKeyboard();
        treeAdapter.clearSelection();
        updateSearchHint();
        treeAdapter.refresh();
        saveAndRefresh();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showKeyboardFor(final EditText editText) {
        final InputMethodManager imm = (InputMethodManager) treeAdapter.getRecyclerView().getContext().getSystemService(INPUT_METHOD_SERVICE);
        // Posted to the field's queue so focus and the keyboard request run after the current
        // layout pass. The selection is then re-announced to the adapter.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                imm.showSoftInput(editText, 0);
                if (treeAdapter.selectedNode != null)
                    treeAdapter.notifySelection();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void onGraphButtonClick(ImageButton graphBtn, View v) {
        postButtonPress(graphBtn);
    }

    private void postButtonPress(ImageButton btn) {
        // Press feedback for the graph button: it dims to 0.54 and acts 150 ms later. While a
        // press is pending, or once the screen is exiting or gone, further taps do nothing.
        if (pendingPressRunnable != null) return;
        if (isExiting || isFinishing() || isDestroyed()) return;
        btn.setAlpha(0.54f);
        pendingPressRunnable = () -> showGraphTipDelayed(btn);
        mainHandler.postDelayed(pendingPressRunnable, 150);
    }

    private void showGraphTipDelayed(ImageButton btn) {
        // Screen and button are re-checked when the delay fires, since either may have changed in
        // the 150 ms. The press is cleared and the button restored whether or not the tip is
        // shown.
        boolean canShow = !isFinishing()
                && !isDestroyed()
                && !isExiting
                && btn.isEnabled()
                && btn.isShown();
        cancelPendingPress();
        if (canShow) showGraphModeTip();
    }

    private void showGraphModeTip() {
        if (isExiting || isFinishing()) return;
        if (mPopCommitWin != null && mPopCommitWin.isShowing()) return;

        // consumeFlag decides whether the explanatory popup appears; when it returns false the
        // screen exits straight away.
        boolean shouldShow = com.cyvivan.apk.db.DataSyncManager.getInstance().consumeFlag("OutlineModeSelector.toGraphics");
        if (!shouldShow) {
            exitActivity();
            return;
        }

        // Confirm exits through exitActivity; cancel only dismisses and stays.
        mPopCommitWin = new ConfirmPopup(Activity_outline.this, v -> onPopupCommitClick(v));
        mPopCommitWin.setMessage("切换为『导图模式』\n右上菜单可返回经典模式");
        mPopCommitWin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void onPopupCommitClick(View view) {
        if (view.getId() == R.id.pop_commit_commit) {
            mPopCommitWin.dismiss();
            exitActivity();
        } else if (view.getId() == R.id.pop_commit_cancel) {
            mPopCommitWin.dismiss();
        }
    }

    private void cancelPendingPress() {
        // Removes a pending press if there is one and restores the graph button's 0.87 alpha. It
        // does nothing harmful when no press is pending or the button does not exist yet.
        if (pendingPressRunnable != null) {
            mainHandler.removeCallbacks(pendingPressRunnable);
        }
        pendingPressRunnable = null;
        if (graphModeButton != null) graphModeButton.setAlpha(0.87f);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each return first refocuses the selected node's title at its end. Results are told apart
        // by resultCode, not requestCode, since every launch here uses 1000. 889977 updates the
        // head image and title colour, 998866 adds type nodes and 998855 adds a preset node.
        TreeNode targetNode = treeAdapter.selectedNode;
        if (targetNode != null)
            scrollToNode(targetNode, ((roles) targetNode.getData()).getTitle().length());

        if (resultCode == 889977) {
            String headImg = data.getStringExtra("");
            String titleColor = data.getStringExtra("outline_titleColor");
            if (treeAdapter.selectedNode != null) {
                roles role = (roles) treeAdapter.selectedNode.getData();
                role.setHead_img(headImg);
                // The title colour lives in the role's time model, so the model is loaded, changed
                // and written back before the role is stored.
                SLTimeModel timeModel = role.loadTimeModel();
                timeModel.setOutLine_titleColor(titleColor);
                role.saveTimeModelToModel(timeModel);
                com.cyvivan.apk.db.DataSyncManager.getInstance().updateDirtyModel(role, false);
            }
            treeAdapter.refresh();
            treeAdapter.clearSelection();
        } else if (resultCode == 998866) {
            String type = data.getStringExtra("mbtiType");
            if (!TextUtils.isEmpty(type)) addMbtiNodes(type);
        } else if (resultCode == 998855) {
            String title = data.getStringExtra("presetTitle");
            String brief = data.getStringExtra("presetBrief");
            if (!TextUtils.isEmpty(title)) addPresetNode(title, brief);
        }
    }

    private void addMbtiNodes(String type) {
        // Builds a small subtree under the selected node from the type data. One parent node is
        // titled with the type's name and gets five children: behaviour, speech, thinking,
        // strengths and weaknesses. Each role is inserted and synced as it is made, and the parent
        // book is synced once at the end.
        TreeNode targetNode = treeAdapter.selectedNode;
        if (targetNode == null) return;

        String treeNodeParentUuid = ((roles) targetNode.getData()).getUuid();
        Map<String, Object> typeItem = mbtiTypeExplains.get(type);
        roles treeNodeRole = roles.initWithBook_uuid(bookUuid, treeNodeParentUuid);
        treeNodeRole.setIs_expand(1L);
        treeNodeRole.setTitle("基础人格：" + typeItem.get("name").toString());
        treeNodeRole.setHead_img("node_other_14.png");

        String tempStr = "";
        // One line per character of the type string, each looked up in mbtiTypes; a four-letter
        // type gives four lines before the summary from mbtiTypeExplains.
        for (int i = 0; i < type.length(); i++) {
            String key = String.valueOf(type.charAt(i));
            tempStr += "→「" + mbtiTypes.get(key).get("name").toString() + "型」\n";
        }
        treeNodeRole.setBrief(tempStr + "\n↓ 简要 ↓\n\n" + typeItem.get("brief").toString());

        TreeNode treeNode = new TreeNode(treeNodeRole, treeAdapter.selectedNode.getLevel() + 1);
        treeAdapter.selectedNode.addChild(treeNode);
        com.cyvivan.apk.db.DataSyncManager.getInstance().insertAndSync(treeNodeRole, false);


        roles voiceRole = roles.initWithBook_uuid(bookUuid, treeNodeRole.getUuid());
        voiceRole.setTitle("行为方式");
        voiceRole.setHead_img("node_other_202.png");
        tempStr = "";
        for (int i = 0; i < type.length(); i++) {
            String key = String.valueOf(type.charAt(i));
            Map<String, Object> tempItem = mbtiTypes.get(key);
            tempStr += "↓ " + tempItem.get("name").toString() + " ↓\n\n" + tempItem.get("acting").toString() + "\n\n";
        }
        voiceRole.setBrief(tempStr);
        TreeNode voiceRoleTreeNode = new TreeNode(voiceRole, treeNode.getLevel() + 1);
        treeNode.addChild(voiceRoleTreeNode);
        com.cyvivan.apk.db.DataSyncManager.getInstance().insertAndSync(voiceRole, false);

        roles actingRole = roles.initWithBook_uuid(bookUuid, treeNodeRole.getUuid());
        actingRole.setTitle("说话方式");
        actingRole.setHead_img("node_other_203.png");
        tempStr = "";
        for (int i = 0; i < type.length(); i++) {
            String key = String.valueOf(type.charAt(i));
            Map<String, Object> tempItem = mbtiTypes.get(key);
            tempStr += "↓ " + tempItem.get("name").toString() + " ↓\n\n" + tempItem.get("saying").toString() + "\n\n";
        }
        actingRole.setBrief(tempStr);
        TreeNode actingRoleTreeNode = new TreeNode(actingRole, treeNode.getLevel() + 1);
        treeNode.addChild(actingRoleTreeNode);
        com.cyvivan.apk.db.DataSyncManager.getInstance().insertAndSync(actingRole, false);

        roles thinkingRole = roles.initWithBook_uuid(bookUuid, treeNodeRole.getUuid());
        thinkingRole.setTitle("思维方式");
        thinkingRole.setHead_img("node_other_204.png");
        tempStr = "";
        for (int i = 0; i < type.length(); i++) {
            String key = String.valueOf(type.charAt(i));
            Map<String, Object> tempItem = mbtiTypes.get(key);
            tempStr += "↓ " + tempItem.get("name").toString() + " ↓\n\n" + tempItem.get("thinking").toString() + "\n\n";
        }
        thinkingRole.setBrief(tempStr);
        TreeNode thinkingRoleTreeNode = new TreeNode(thinkingRole, treeNode.getLevel() + 1);
        treeNode.addChild(thinkingRoleTreeNode);
        com.cyvivan.apk.db.DataSyncManager.getInstance().insertAndSync(thinkingRole, false);

        roles advantageRole = roles.initWithBook_uuid(bookUuid, treeNodeRole.getUuid());
        advantageRole.setTitle("人格优势");
        advantageRole.setHead_img("node_other_205.png");
        // Each sentence-ending 。 gets a blank line after it, so the text reads as paragraphs.
        advantageRole.setBrief(typeItem.get("advantage").toString().replace("。", "。\n\n"));
        TreeNode advantageRoleTreeNode = new TreeNode(advantageRole, treeNode.getLevel() + 1);
        treeNode.addChild(advantageRoleTreeNode);
        com.cyvivan.apk.db.DataSyncManager.getInstance().insertAndSync(advantageRole, false);

        roles disadvantageRole = roles.initWithBook_uuid(bookUuid, treeNodeRole.getUuid());
        disadvantageRole.setTitle("人格劣势");
        disadvantageRole.setHead_img("node_other_206.png");
        disadvantageRole.setBrief(typeItem.get("disadvantage").toString().replace("。", "。\n\n"));
        TreeNode disadvantageRoleTreeNode = new TreeNode(disadvantageRole, treeNode.getLevel() + 1);
        treeNode.addChild(disadvantageRoleTreeNode);
        com.cyvivan.apk.db.DataSyncManager.getInstance().insertAndSync(disadvantageRole, false);
        com.cyvivan.apk.activity.write.treeview.TreeUtils.syncParentBook(disadvantageRoleTreeNode.getParent(), bookUuid);

        // Both the selected node and the new parent are expanded in the tree. Only the selected
        // node's expand flag is stored here; the new parent got is_expand = 1 when it was created.
        treeAdapter.selectedNode.setExpanded(true);
        treeNode.setExpanded(true);

        roles changeRole = (roles) treeAdapter.selectedNode.getData();
        changeRole.setIs_expand(1L);
        com.cyvivan.apk.db.DataSyncManager.getInstance().updateDirtyModel(changeRole, false);
        treeAdapter.refresh();
    }

    private void addPresetNode(String title, String brief) {
        // Adds one child under the selected node with the returned title and, if present, brief.
        // It stores the child, then stores the parent as expanded.
        TreeNode targetNode = treeAdapter.selectedNode;
        if (targetNode == null) return;

        String treeNodeParentUuid = ((roles) targetNode.getData()).getUuid();
        roles treeNodeRole = roles.initWithBook_uuid(bookUuid, treeNodeParentUuid);
        treeNodeRole.setTitle(title);
        if (!TextUtils.isEmpty(brief)) treeNodeRole.setBrief(brief);

        TreeNode treeNode = new TreeNode(treeNodeRole, treeAdapter.selectedNode.getLevel() + 1);
        treeAdapter.selectedNode.addChild(treeNode);
        com.cyvivan.apk.db.DataSyncManager.getInstance().insertAndSync(treeNodeRole, false);

        treeAdapter.selectedNode.setExpanded(true);
        roles changeRole = (roles) treeAdapter.selectedNode.getData();
        changeRole.setIs_expand(1L);
        com.cyvivan.apk.db.DataSyncManager.getInstance().updateDirtyModel(changeRole, false);
        treeAdapter.refresh();
    }

    private void exitActivity() {
        // Marks the exit so onBackPressed takes the reopen branch; repeat calls while exiting or
        // finishing do nothing.
        if (isExiting || isFinishing()) return;
        isExiting = true;
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Both branches first end editing and fill blank titles. When exiting, the book is
        // reopened through openOutline; if that returns false, the outline flag and isExiting are
        // rolled back and the screen stays. Otherwise the screen syncs, returns
        // RESULT_OUTLINE_SAVED with the offset and closes.
        if (isFinishing()) return;

        cancelPendingPress();

        View focus = getCurrentFocus();
        if (focus != null) focus.clearFocus();
        hideKeyboard();
        // treeAdapter and rootNode are null when setup stopped early for lack of a book uuid.
        if (treeAdapter != null) treeAdapter.clearSelection();

        if (rootNode != null) fillEmptyTitles();

        if (isExiting) {
            // The extras are copied so the changes below leave this screen's own intent untouched.
            // The copy gets the scroll offset added and "selectedUUID" removed.
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            args.putInt("outlineScrollY", outlineScrollY);
            args.remove("selectedUUID");

            com.cyvivan.apk.db.DataSyncManager dataSyncManager = com.cyvivan.apk.db.DataSyncManager.getInstance();
            boolean previousMode = dataSyncManager.isOutlineMode();
            dataSyncManager.setOutlineMode(true);
            if (!dataSyncManager.openOutline(Activity_outline.this, bookUuid, args, -1, true)) {
                dataSyncManager.setOutlineMode(previousMode);
                isExiting = false;
            }
        } else {
            com.cyvivan.apk.db.DataSyncManager.getInstance().startSync();

            Intent intent = new Intent();
            intent.putExtra("outlineScrollY", outlineScrollY);
            setResult(RESULT_OUTLINE_SAVED, intent);

            finish();
            overridePendingTransition(R.anim.stable, R.anim.drop_to_top);
        }
    }

    private void saveEditFocus(TreeNode targetNode) {
        // Defaults to the title at position 0 and overrides that only when the node's brief or
        // title has focus; a node without a view keeps the defaults. getSelectionStart can return
        // -1, which is clamped to 0.
        editingBrief = false;
        editCaret = 0;
        if (targetNode == null || targetNode.getView() == null) return;

        EditText outlineTreeNodeItemTitle = targetNode.getView().findViewById(R.id.outline_tree_node_item_title);
        EditText outlineTreeNodeItemBrief = targetNode.getView().findViewById(R.id.outline_tree_node_item_brief);
        if (outlineTreeNodeItemBrief != null && outlineTreeNodeItemBrief.hasFocus()) {
            editingBrief = true;
            editCaret = outlineTreeNodeItemBrief.getSelectionStart();
        } else if (outlineTreeNodeItemTitle != null && outlineTreeNodeItemTitle.hasFocus()) {
            editingBrief = false;
            editCaret = outlineTreeNodeItemTitle.getSelectionStart();
        }
        if (editCaret < 0) editCaret = 0;
    }

    private void restoreEditFocus(TreeNode targetNode) {
        scrollToNodeField(targetNode, editCaret, editingBrief);
    }

    @Override
    public void onPause() {
        // Resources are released here only when the screen is finishing, so animations and popups
        // stop before onDestroy, which calls the same method.
        cancelPendingPress();
        super.onPause();

        if (isFinishing()) releaseResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    private void releaseResources() {
        // cancelPendingPress runs on every call; the rest runs once, guarded by isDestroyed.
        cancelPendingPress();
        if (isDestroyed) return;
        isDestroyed = true;

        if (mPopCommitWin != null) {
            mPopCommitWin.dismiss();
            mPopCommitWin = null;
        }
        loadingBarCancel();
        scrollHandler.removeCallbacks(retractRunnable);

        if (rotate != null) rotate.cancel();

    }

    public void focusEditText(final EditText editText, final int position) {
        // Posted to run after the row is laid out. It makes the field visible and focusable,
        // clamps the caret into the text and opens the keyboard. Example: position 12 on a
        // 5-character text gives 5, and position -1 gives 0.
        if (editText == null) return;
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.setVisibility(View.VISIBLE);

                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                int safePos = Math.max(0, Math.min(position, editText.getText().length()));
                editText.setSelection(safePos);
                showKeyboardFor(editText);
            }
        });
    }

    private void showSyncPopup() {
        // Confirm saves and syncs; cancel only dismisses.
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.pop_commit_cancel) {
                    mPopCommitWin.dismiss();
                } else if (id == R.id.pop_commit_commit) {
                    saveAndRefresh();
                    mPopCommitWin.dismiss();
                }
            }
        });

        mPopCommitWin.setMessage("需要同步才能设置图片\n【是否马上同步?】");
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    private void filterSearchResults() {
        // Loads every role of the book from storage and keeps those whose title contains the
        // query, or failing that whose brief does. The else-if adds each role at most once.
        // Matching is case-sensitive substring search, and an empty query keeps all roles.
        searchResults = com.cyvivan.apk.db.DataSyncManager.getInstance().getAllRolesInBook(bookUuid);
        if (!TextUtils.isEmpty(searchInput.getText())) {
            List<roles> tempRoles = new ArrayList<>();
            for (int i = 0; i < searchResults.size(); i++) {
                roles tempRole = searchResults.get(i);
                if (!TextUtils.isEmpty(tempRole.getTitle()) && searchResults.get(i).getTitle().contains(searchInput.getText())) {
                    tempRoles.add(searchResults.get(i));
                } else if (!TextUtils.isEmpty(tempRole.getBrief()) && searchResults.get(i).getBrief().contains(searchInput.getText())) {
                    tempRoles.add(searchResults.get(i));
                }
            }
            searchResults = tempRoles;
        }
        searchAdapter.setItems(searchResults);
        searchAdapter.notifyDataSetChanged();
    }

    private void refreshTree() {
        // Empties rootNode and refills it from storage, so the tree mirrors saved data. The saved
        // scroll offset is applied once, posted to run after the refreshed list lays out. An empty
        // book skips both the refresh and the scroll.
        treeAdapter.clearSelection();
        List<TreeNode> allNodes = com.cyvivan.apk.activity.write.treeview.TreeUtils.getAllDescendants(rootNode);
        for (int i = 0; i < allNodes.size(); i++) rootNode.removeChild(allNodes.get(i));

        rootNode = com.cyvivan.apk.db.DataSyncManager.getInstance().buildRoleTree(rootNode, bookUuid);

        if (rootNode.hasChildren()) {
            treeAdapter.refresh();
            if (outlineScrollY > 0 && scrollPending) {
                RecyclerView recyclerView = treeAdapter.getRecyclerView();
                recyclerView.post(new Runnable() {
                    public void run() {
                        recyclerView.scrollBy(0, outlineScrollY);
                    }
                    });
                scrollPending = false;
            }
        }
        updateSearchHint();
    }

    private void updateSearchHint() {
        // The hint shows the number of roles in the book and the size of the flattened role tree,
        // counted afresh from a new RoleTree.
        RoleTree mTree = new RoleTree(bookUuid);
        searchInput.setHint("搜索 " + mTree.getAllRoles().size() + " 条设定，其中 " + mTree.flatten().size() + " 条添加到" + getResources().getString(R.string.page_name_role));
    }

    public void showDeletePopup(TreeNode targetNode) {
        // Asks for confirmation before deleting. A leaf is removed from the tree and then deleted.
        // For a node with children, every descendant is deleted, then the node itself, and the
        // node is removed from the tree last.
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.pop_commit_cancel) {
                    mPopCommitWin.dismiss();
                } else if (id == R.id.pop_commit_commit) {
                    if (!targetNode.hasChildren()) {
                        treeAdapter.removeNode(targetNode);
                        com.cyvivan.apk.db.DataSyncManager.getInstance().deleteOrMarkDeleted(targetNode.getData(), false);
                    } else {
                        List<TreeNode> allNodes = com.cyvivan.apk.activity.write.treeview.TreeUtils.getAllDescendants(targetNode);
                        for (int i = 0; i < allNodes.size(); i++) {
                            roles firstRole = (roles) allNodes.get(i).getData();
                            com.cyvivan.apk.db.DataSyncManager.getInstance().deleteOrMarkDeleted(firstRole, false);
                        }
                        com.cyvivan.apk.db.DataSyncManager.getInstance().deleteOrMarkDeleted(targetNode.getData(), false);
                        treeAdapter.removeNode(targetNode);
                    }

                    treeAdapter.clearSelection();
                    treeAdapter.refresh();
                    mPopCommitWin.dismiss();
                }

            }
        });

        String msg = "";
        // The message shows the title cut to 8 characters and, for a branch, how many descendants
        // will go with it.
        if (targetNode.hasChildren()) {
            List<TreeNode> allNodes = com.cyvivan.apk.activity.write.treeview.TreeUtils.getAllDescendants(targetNode);
            msg = TOOLS.strShowLimit(((roles) targetNode.getData()).getTitle(), 8, "...") + "\n下有『" + allNodes.size() + "条』子设定，将被同时删除\n" + "【 删除后将无法恢复! 】";
        } else {
            msg = TOOLS.strShowLimit(((roles) targetNode.getData()).getTitle(), 8, "...") + "\n" + "【删除后将无法恢复!】";
        }

        mPopCommitWin.setMessage(msg);
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    private void showSelectNodeToast() {
        Toasty.normal(ContextUtil.getContext(), "请先选中一个设定哦", Toast.LENGTH_SHORT).show();
    }

    private void clearSearch() {
        // Setting empty text already re-runs the search through the watcher; the final
        // updateSearch runs once more after focus is cleared.
        searchInput.setText("");
        searchInput.clearFocus();
        searchCleanButton.setVisibility(View.INVISIBLE);
        searchLine.setVisibility(View.INVISIBLE);
        hideKeyboard();
        updateSearch();
    }
}
