/*
 * Shows one book's role outline as a zoomable tree canvas, with an optional sidebar list that can
 * be searched, and a toolbar that adds, edits, styles, shares, exports and deletes nodes. Edits go
 * to the data layer through RoleTreeManager, and reloadOutline then rebuilds the tree and pushes
 * it, the collapse sets and the styles into the canvas, the list and the toolbar. View state lives
 * in one SharedPreferences file under a per-user, per-book key prefix: collapse sets, zoom and pan
 * for each layout mode, sidebar settings and editor drafts. The node editor is a PopInputFragment
 * that the fragment lifecycle callbacks wire to drafts and commits. Selection from the canvas and
 * from the list both pass through onSelected.
 */
package com.cyvivan.apk.activity.write.treeview_graphics_mode;
import event.MessageEvent;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.DroppyMenuBuilder;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.local_draft.ActivityLocalDraftList;
import com.cyvivan.apk.activity.write.local_draft.LocalDraftStore;
import com.cyvivan.apk.activity.write.treeview.Activity_BMTISelector;
import com.cyvivan.apk.activity.write.treeview.Activity_presetComm;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.activity.write.treeview.TreeNodeImgSelectDialog;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_outline_graphics_mode extends Activity_base implements OutlineGraphicsView.OutlineListener,
        OutlineDisplayDialog.OnSettingsChangedListener {

    /**
     * Request codes that onActivityResult uses to tell the image/style picker from the preset
     * pickers; results with any other request code are ignored there.
     */
    private static final int REQUEST_IMAGE_SELECT = 30422;
    private static final int REQUEST_PRESET_PICK = 30423;
    /**
     * Tag the fragment callbacks match to recognise the node editor, both one shown by showEditor
     * and one the fragment manager brings back after recreation.
     */
    private static final String EDITOR_TAG = "outline-graphics-editor";
    /**
     * Base sidebar title size in sp before the font setting scales it. ROOT_EXTRA_DP is added on
     * top in the title sizing.
     */
    private static final float TITLE_TEXT_SIZE_DP = 13f;
    private static final float ROOT_EXTRA_DP = 2f;
    /**
     * Sidebar background alpha out of 255, so the background is almost opaque.
     */
    private static final int SIDEBAR_ALPHA = 245;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Canvas collapse state, handed to the canvas in setData and saved under "collapsed". Besides
     * node uuids it can hold the side keys from OutlineGraphicsView.rootKeyForSide, which collapse
     * a whole side of the root.
     */
    private final Set<String> collapsedIds = new HashSet<>();
    /**
     * Collapse state of the sidebar list only. It is independent of the canvas set, so folding a
     * row in the list does not fold the canvas.
     */
    private final Set<String> leftCollapsedIds = new HashSet<>();
    /**
     * Rows the adapter shows. refreshList rebuilds it, either as the depth-first visible tree or
     * as the search hits.
     */
    private final List<RoleTreeManager.TreeNode> visibleEntries = new ArrayList<>();
    /**
     * Buttons created with removeAfterVisit true. updateToolbarState enables them only while a
     * node that exists is selected.
     */
    private final List<View> actionButtons = new ArrayList<>();

    private RoleTreeManager outline;
    private OutlineGraphicsView canvas;
    private RecyclerView treeList;
    private OutlineAdapter adapter;
    private View sidebar;
    private EditText searchInput;
    private ImageButton searchClear;
    private Button addButton;
    private Button childButton;
    private Button moreButton;
    private Button zoomButton;
    private SharedPreferences prefs;
    private PopInputFragment inputFragment;
    private ExportResultPopup exportPopup;
    private String keyPrefix;
    private String editingUuid;
    private EditText titleInput;
    private EditText briefInput;
    private String originalTitle;
    private String originalBrief;
    /**
     * Sentinel meaning nothing is selected. The empty string is handled separately: it keeps the
     * toolbar and child button usable and makes a new node top-level.
     */
    private String selectedUuid = "__outline_graphics_none__";
    /**
     * Node that launched a picker activity. It is kept in saved state so a result still reaches
     * that node after recreation or a change of selection.
     */
    private String pendingNodeUuid = "";
    private JSONObject stylesJson = new JSONObject();
    /**
     * syncing and exporting choose the loading bar message in updateLoadingBar. The bar closes
     * once both are false.
     */
    private boolean syncing;
    private boolean exporting;
    /**
     * Set while a commit creates a node, so a second commit before the editor closes is ignored.
     */
    private boolean creatingNode;
    /**
     * When set, onBackPressed hands over to the classic outline instead of finishing with a
     * result.
     */
    private boolean switchingToClassic;
    private boolean wideLayout;
    private boolean navigationShown;
    private boolean sidebarVisible;
    private int sidebarPercent;
    private int scrollY;
    private int statusBarInset;
    private int layoutMode;
    /**
     * The share request waits in shareBody while a sync runs. getMsgDone sends it only after the
     * sync ends with nothing left dirty.
     */
    private boolean sharing;
    private String shareTitle = "";
    private String shareBody;
    private int shareMessageRes;
    /**
     * Button and runnable of the one delayed toolbar press that may be pending. cancelPendingPress
     * clears both.
     */
    private Button pressedButton;
    private Runnable pendingPress;
    /**
     * Debounced draft writer. The editor's text watchers re-post it on every change.
     */
    private final Runnable draftSaver = () -> saveDraft();

    /**
     * Attaches draft restore, the commit listener and autosave to the editor view when it is
     * created, and tears them down when the view goes away.
     */
    private final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(@NonNull FragmentManager fm,
                      @NonNull Fragment fragment,
                      @NonNull View view,
                      @Nullable Bundle savedInstanceState) {
            // Other fragments, and PopInputFragments without the editor tag, are left alone.
            if (!(fragment instanceof PopInputFragment) || !EDITOR_TAG.equals(fragment.getTag())) {
                return;
            }
            // Adopt whatever editor instance produced this view, which may be a fresh one restored
            // by the fragment manager rather than the one from showEditor.
            inputFragment = (PopInputFragment) fragment;
            Bundle arguments = inputFragment.getArguments();
            if (arguments == null) {
                return;
            }
            editingUuid = arguments.getString("graphics_uuid", "");
            originalTitle = arguments.getString("graphics_original_title", "");
            originalBrief = arguments.getString("graphics_original_brief", "");
            titleInput = view.findViewById(R.id.pop_input_title);
            briefInput = view.findViewById(R.id.pop_input_brief);
            // A stored draft takes priority over the arguments. The original title and brief come
            // from the draft too, so the conflict check in commitEditor still compares against the
            // values first opened.
            JSONObject draft = parseJsonOrEmpty(prefs.getString(draftKey(editingUuid), "{}"));
            if (draft.has("title")) {
                titleInput.setText(draft.optString("title"));
                briefInput.setText(draft.optString("brief"));
                originalTitle = draft.optString("originalTitle", originalTitle);
                originalBrief = draft.optString("originalBrief", originalBrief);
            }
            // Set here as well as in showEditor, so the editor instance this callback sees always
            // commits through commitEditor.
            inputFragment.setCommitListener((title, brief) -> commitEditor(false));
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change cancels the pending save and posts a new one, so saveDraft runs
                    // only 400 ms after the last keystroke in either field.
                    handler.removeCallbacks(draftSaver);
                    handler.postDelayed(draftSaver, 400);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            titleInput.addTextChangedListener(watcher);
            briefInput.addTextChangedListener(watcher);
        }

        @Override
        public void onFragmentViewDestroyed(@NonNull FragmentManager fm,
                      @NonNull Fragment fragment) {
            // Only the current editor's teardown matters; views of other fragments are ignored.
            if (fragment != inputFragment) {
                return;
            }
            handler.removeCallbacks(draftSaver);
            // A fragment that is being removed was dismissed, so its stored draft is dropped. If
            // only its view is destroyed while it stays attached, the text is saved so it can come
            // back.
            if (fragment.isRemoving()) {
                prefs.edit().remove(draftKey(editingUuid)).apply();
            } else {
                saveDraft();
            }
            inputFragment = null;
            titleInput = briefInput = null;
            editingUuid = null;
            // reloadOutline stops early while inputFragment is set, so this refresh is what shows
            // on the canvas the changes made while the editor was open.
            creatingNode = false;
            if (!isFinishing() && !isDestroyed()) {
                refreshOutline();
            }
        }
    };

    /**
     * Builds the screen for the book in the "book_uuid" extra. It checks ownership, restores
     * stored view state, then creates the canvas, sidebar list and toolbar before the first
     * refresh.
     */
    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_outline_graphics_mode);
        setupSystemBars();
        String bookUuid = getIntent().getStringExtra("book_uuid");
        // Without a book uuid nothing can load, so the activity closes at once.
        if (TextUtils.isEmpty(bookUuid)) {
            finish();
            return;
        }
        scrollY = getIntent().getIntExtra("outlineScrollY", 0);
        outline = new RoleTreeManager(bookUuid);
        // The book must exist, must not be marked deleted, and must belong to the current user;
        // otherwise a toast is shown and the activity finishes.
        if (outline.loadBookDetails() == null || outline.loadBookDetails().getIs_delete() != 0
                || !DataSyncManager.getInstance().getCurrentUser().getUuid()
                .equals(outline.loadBookDetails().getUser_uuid())) {
            toast("书籍不存在");
            finish();
            return;
        }
        // Example: user "u1" and book "b1" give the prefix "u1::b1::", so collapse state is stored
        // under "u1::b1::collapsed".
        keyPrefix = DataSyncManager.getInstance().getCurrentUser().getUuid() + "::"
                + bookUuid + "::";
        prefs = getSharedPreferences("outline_graphics_v1", MODE_PRIVATE);
        // The stored layout mode passes through TreeLayoutCalculator.normalizeMode before use, and
        // prefKey reads it to pick the viewport keys.
        layoutMode = TreeLayoutCalculator.normalizeMode(prefs.getInt(
                keyPrefix + "layoutMode", 0));
        collapsedIds.addAll(prefs.getStringSet(keyPrefix + "collapsed", new HashSet<>()));
        leftCollapsedIds.addAll(prefs.getStringSet(keyPrefix + "leftCollapsed", new HashSet<>()));
        stylesJson = parseJsonOrEmpty(prefs.getString(keyPrefix + "styles", "{}"));
        // Selection is restored only from saved instance state. persistViewState removes the
        // stored "selected" key, so a fresh open starts with nothing selected.
        selectedUuid = "__outline_graphics_none__";
        if (savedInstanceState != null) {
            selectedUuid = savedInstanceState.getString("selectedUUID", "__outline_graphics_none__");
            pendingNodeUuid = savedInstanceState.getString("pendingNodeUUID", "");
        }

        canvas = findViewById(R.id.outline_graphics_canvas);
        canvas.setListener(this);
        searchInput = findViewById(R.id.outline_graphics_search);
        sidebar = findViewById(R.id.outline_graphics_sidebar);
        sidebar.setBackground(roundedBackground(0, SIDEBAR_ALPHA));
        View toolPanel = findViewById(R.id.outline_graphics_toolbar_panel);
        toolPanel.setBackgroundResource(R.drawable.radius_draft_color_picker);
        toolPanel.setElevation(dp(4));
        toolPanel.setPadding(0, 0, 0, 0);
        LinearLayout actionRow = findViewById(R.id.outline_graphics_actions);
        GradientDrawable divider = new GradientDrawable();
        // Divider colour: the RGB of TAGBG with alpha round(255 × 0.87) = 222.
        divider.setColor((getResources().getColor(R.color.TAGBG) & 0x00ffffff)
                | (Math.round(255f * 0.87f) << 24));
        divider.setSize(dp(1), dp(44));
        actionRow.setDividerDrawable(divider);
        actionRow.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        treeList = findViewById(R.id.outline_graphics_tree);
        treeList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OutlineAdapter();
        treeList.setAdapter(adapter);
        // No item animator, so the full rebinds in refreshList and the single-row updates in
        // onSelected redraw straight away without change animations.
        treeList.setItemAnimator(null);
        // Registered as non-recursive, so only fragments of the activity's own manager are
        // reported, which is where showEditor adds the editor.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
        bindMoreButton();
        setupInsets();
        addToolbarButtons();
        bindSearchViews();
        // Every layout pass of the workspace recomputes the sidebar width and the canvas insets
        // from the new width.
        findViewById(R.id.outline_graphics_workspace).addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        layoutSidebar(right - left));
        refreshOutline();
        // On the first open of this book no collapse set is stored yet, so every node below the
        // first level that has children starts collapsed. The loop reads nodesByUuid after the
        // first refresh has rebuilt the tree, then refreshes again to apply the new set.
        if (!prefs.contains(keyPrefix + "collapsed")) {
            for (RoleTreeManager.TreeNode node : outline.nodesByUuid.values()) {
                if (node.parent != outline.rootNode && !node.children.isEmpty()) {
                    collapsedIds.add(node.getUuid());
                }
            }
            refreshOutline();
        }
        // Posted so the viewport is restored after the first layout, when the canvas has its size.
        canvas.post(this::restoreViewport);
    }

    /**
     * Restores scale and pan saved for the current layout mode, as chosen by prefKey. If no scale
     * was saved, the canvas keeps its own initial viewport.
     */
    private void restoreViewport() {
        if (prefs.contains(prefKey("scale"))) {
            canvas.restoreState(prefs.getFloat(prefKey("scale"), 1f),
                    prefs.getFloat(prefKey("x"), 0),
                    prefs.getFloat(prefKey("y"), 0));
        }
    }

    /**
     * The order of the calls sets the order of the buttons in the action row. The boolean decides
     * which buttons join actionButtons; the child button stays out because it must also work when
     * the empty selection is active.
     */
    private void addToolbarButtons() {
        addButton = createActionButton("＋添加情报", true, this::onAddInfoClicked);
        childButton = createActionButton("＋子级", false, this::addChild);
        createActionButton("＋同级", true, this::addSibling);
        createActionButton("样式", true, this::openImagePicker);
        moreButton = createActionButton("•••", true, this::showNodeMenu);
        moreButton.setContentDescription("节点更多");

        addZoomButton("−", this::zoomOut);
        zoomButton = addZoomButton("100%", this::resetZoom);
        addZoomButton("＋", this::zoomIn);
    }

    /**
     * Builds the button through createActionButton, then moves it into the view-actions row. Its
     * listener is replaced by runClick, so zooming runs at once, without the 150 ms delay or the
     * selection check that the other buttons get.
     */
    private Button addZoomButton(String text, Runnable action) {
        Button button = createActionButton(text, false, action);
        ((ViewGroup) button.getParent()).removeView(button);
        button.setTextSize(13);
        button.setTextColor(buildTextColors(1f));
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setAlpha(0.38f);
        button.setOnClickListener(v -> runClick(action, v));
        ((LinearLayout) findViewById(R.id.outline_graphics_view_actions)).addView(button,
                new LinearLayout.LayoutParams(-2, dp(46)));
        return button;
    }

    /**
     * Adds a borderless button to the action row. Taps go through onActionClick, which delays the
     * action briefly and shows the activated colour meanwhile.
     */
    private Button createActionButton(String text, boolean removeAfterVisit, Runnable action) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextSize(15);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextColor(buildTextColors(0.87f));
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setPadding(dp(12), 0, dp(12), 0);
        ((LinearLayout) findViewById(R.id.outline_graphics_actions)).addView(button,
                new LinearLayout.LayoutParams(-2, dp(44)));
        button.setOnClickListener(v -> onActionClick(button, action, v));
        if (removeAfterVisit) {
            actionButtons.add(button);
        }
        return button;
    }

    /**
     * Each change of the query rebuilds the sidebar list at once. The keyboard's search action
     * opens a dialog with every match instead.
     */
    private void bindSearchViews() {
        searchClear = findViewById(R.id.outline_graphics_search_clean);
        searchClear.setOnClickListener(v -> clearSearch());
        searchInput.setOnFocusChangeListener((view, focus) -> updateSearchClear());
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSearchClear();
                refreshList();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                openSearchDialog();
                return true;
            }
            return false;
        });
        updateSearchClear();
    }

    /**
     * Mode 0 in openCreateDialog: the new node goes under the selected node.
     */
    private void addChild() {
        openCreateDialog(0);
    }

    /**
     * Mode 1 in openCreateDialog: the new node goes right after the selected node, under the same
     * parent.
     */
    private void addSibling() {
        openCreateDialog(1);
    }

    /**
     * Nothing opens while an editor is open, after state was saved, with nothing selected, or, for
     * a sibling, when the selected uuid is not a real node. For a child the empty selection is
     * allowed: selected is then null and parentUuid stays empty.
     */
    private void openCreateDialog(int mode) {
        if (inputFragment != null || getSupportFragmentManager().isStateSaved()
                || "__outline_graphics_none__".equals(selectedUuid)
                || mode == 1
                && !outline.nodesByUuid.containsKey(selectedUuid)) {
            return;
        }
        // Any RuntimeException from checkLimit(1) is shown as a toast with its message, and no
        // editor opens.
        try {
            outline.checkLimit(1);
        } catch (RuntimeException e) {
            toast(e.getMessage());
            return;
        }
        RoleTreeManager.TreeNode selected = outline.nodesByUuid.get(selectedUuid);
        String parentUuid = "";
        String beforeUuid = "";
        if (mode == 0 && selected != null) {
            parentUuid = selected.getUuid();
        } else if (mode == 1 && selected != null) {
            parentUuid = selected.parent.getUuid();
            int index = selected.parent.children.indexOf(selected) + 1;
            if (index < selected.parent.children.size()) {
                beforeUuid = selected.parent.children.get(index).getUuid();
            }
        }
        hideKeyboard();
        Bundle args = new Bundle();
        args.putString("intro", "＋ 新建设定");
        args.putString("title", "");
        args.putString("brief", "");
        args.putBoolean("graphics_create", true);
        args.putString("graphics_parent", parentUuid);
        args.putString("graphics_before", beforeUuid);
        // In a non-zero layout mode, a sibling of a first-level node takes that node's side, so it
        // lands beside it on the canvas.
        if (mode == 1 && selected != null
                && selected.parent == outline.rootNode
                && layoutMode != 0) {
            args.putInt("graphics_side",
                    RoleTreeManager.getOutlineGraphicsSide(selected.roles));
        }
        // A random "new::" key gives the unsaved node its own draft key until commit creates the
        // real role.
        args.putString("graphics_uuid", "new::" + UUID.randomUUID());
        showEditor(args);
    }

    /**
     * Shows a new editor with the given arguments. The lifecycle callbacks then attach drafts and
     * watchers when its view exists.
     */
    private void showEditor(Bundle args) {
        creatingNode = false;
        inputFragment = new PopInputFragment();
        inputFragment.setArguments(args);
        inputFragment.setCommitListener((title, brief) -> commitEditor(false));
        inputFragment.show(getSupportFragmentManager(), EDITOR_TAG);
    }

    /**
     * Saves the editor. New nodes are created through runSafely. Edits of existing nodes first
     * check whether the stored title or brief changed since the editor opened; overwriteRemote
     * true skips the first, interactive part of that check.
     */
    private void commitEditor(boolean overwriteRemote) {
        if (creatingNode || inputFragment == null || titleInput == null || briefInput == null) {
            return;
        }
        String title = titleInput.getText().toString().trim();
        String brief = briefInput.getText().toString();
        // The title is trimmed and must not be empty; the brief is kept exactly as typed.
        if (TextUtils.isEmpty(title)) {
            titleInput.setError("标题不能为空");
            return;
        }
        // The draft is written before any change to the data, so a failed save still leaves the
        // input on the device.
        saveDraft();
        Bundle args = inputFragment.getArguments();
        if (args != null && args.getBoolean("graphics_create", false)) {
            creatingNode = true;
            String parentUuid = args.getString("graphics_parent", "");
            String beforeUuid = args.getString("graphics_before", "");
            // runSafely refreshes and shows a toast on failure. creatingNode is then reset so the
            // user can try again while the editor stays open.
            if (!runSafely(() -> createNodeFromEditor(parentUuid, beforeUuid, title, brief, args))) {
                creatingNode = false;
                return;
            }
            handler.removeCallbacks(draftSaver);
            // After success the pending debounced save is cancelled and the draft removed, so no
            // stale draft comes back when this node is next opened.
            prefs.edit().remove(draftKey(editingUuid)).apply();
            canvas.focusNode(selectedUuid);
            inputFragment.dismiss();
            return;
        }
        roles role = outline.loadRole(editingUuid);
        if (role == null) {
            toast("该设定已被删除，输入已暂存本机");
            return;
        }
        // Example: the editor opened with title "A", and a sync has since changed the stored title
        // to "B". The titles differ, so a dialog offers to overwrite, which calls back with
        // overwriteRemote true.
        boolean openedChanged = !originalTitle.equals(RoleTreeManager.nullToEmpty(role.getTitle()))
                || !originalBrief.equals(RoleTreeManager.nullToEmpty(role.getBrief()));
        if (openedChanged && !overwriteRemote) {
            new AlertDialog.Builder(this)
                    .setTitle("其他位置已更新此设定")
                    .setMessage("当前输入已暂存本机，是否用当前输入覆盖标题和简介？")
                    .setPositiveButton("保存当前输入", (d, i) -> commitEditor(true))
                    .setNegativeButton("继续编辑", null)
                    .show();
            return;
        }
        try {
            // The values seen now are checked again inside the transaction. If they change once
            // more in between, the exception makes the save fail with a toast, and the draft is
            // kept.
            String expectedTitle = RoleTreeManager.nullToEmpty(role.getTitle());
            String expectedBrief = RoleTreeManager.nullToEmpty(role.getBrief());
            DataSyncManager.getInstance().daoSession.runInTx(() -> {
                roles latest = outline.loadRole(editingUuid);
                if (latest == null || !expectedTitle.equals(RoleTreeManager.nullToEmpty(latest.getTitle()))
                        || !expectedBrief.equals(RoleTreeManager.nullToEmpty(latest.getBrief()))) {
                    throw new IllegalStateException("同步内容已再次变化");
                }
                // The role is written and marked dirty only when the title or brief really differ.
                if (!title.equals(latest.getTitle()) || !brief.equals(latest.getBrief())) {
                    latest.setTitle(title);
                    latest.setBrief(brief);
                    DataSyncManager.getInstance().updateDirtyModel(latest, false);
                }
            });
            prefs.edit().remove(draftKey(editingUuid)).apply();
            inputFragment.dismiss();
        } catch (RuntimeException e) {
            toast("保存失败，输入已暂存本机");
        }
    }

    /**
     * Creates the role at the given parent and position, selects it, expands its parent on the
     * canvas and, in layout mode 1, opens its side of the root.
     */
    private void createNodeFromEditor(String parentUuid, String beforeUuid,
                                      String title, String brief, Bundle arguments) {
        selectedUuid = outline.addRoleAt(parentUuid, beforeUuid, title, brief,
                arguments.getInt("graphics_side", 0));
        collapsedIds.remove(parentUuid);
        removeSideKey();
    }

    /**
     * Does nothing without a bound editor. Otherwise it stores the text and the opened originals
     * as JSON under the draft key, and also keeps a copy in LocalDraftStore with a fallback title
     * when the title is empty.
     */
    private void saveDraft() {
        if (titleInput == null || editingUuid == null) {
            return;
        }
        String title = titleInput.getText().toString();
        String brief = briefInput.getText().toString();
        JSONObject draft = new JSONObject();
        try {
            draft.put("title", title);
            draft.put("brief", brief);
            draft.put("originalTitle", originalTitle);
            draft.put("originalBrief", originalBrief);
        } catch (JSONException e) {
            return;
        }
        prefs.edit().putString(draftKey(editingUuid), draft.toString()).apply();
        LocalDraftStore.saveTextDraft(this,
                TextUtils.isEmpty(title) ? "未命名设定" : title,
                brief,
                title + "\n\n" + brief,
                "role",
                editingUuid);
    }

    /**
     * Example: prefix "u1::b1::" and uuid "r9" give "u1::b1::draft::r9".
     */
    private String draftKey(String uuid) {
        return keyPrefix + "draft::" + uuid;
    }

    /**
     * Indices follow the items in showNodeMenu: 0 toggles the staged flag, 1 to 3 open the preset
     * pickers with that index as the kind, 4 shares this node, and anything higher deletes it.
     */
    private void onNodeMenuClick(View view, int which) {
        if (which == 0) {
            onAddInfoClicked();
        } else if (which < 4) {
            openPresetPicker(which);
        } else if (which == 4) {
            shareRoles(true);
        } else {
            showDeleteDialog();
        }
    }

    /**
     * Runs only for a real node. runSafely refreshes afterwards, so the add button's label follows
     * the new staged state.
     */
    private void onAddInfoClicked() {
        if (!outline.nodesByUuid.containsKey(selectedUuid)) return;
        runSafely(this::toggleStaged);
    }

    private void onActionClick(Button button, Runnable action, View view) {
        schedulePress(button, action);
    }

    /**
     * Only one press may be pending at a time. The button stays activated, using the pressed
     * colour from buildTextColors, during the 150 ms delay. The selection at tap time is captured
     * so the action can be dropped if it changes.
     */
    private void schedulePress(Button button, Runnable action) {
        if (pendingPress != null || !button.isEnabled() || isFinishing() || isDestroyed()) {
            return;
        }
        String nodeUuid = selectedUuid;
        pressedButton = button;
        button.setActivated(true);
        pendingPress = () -> runPressAction(button, nodeUuid, action);
        handler.postDelayed(pendingPress, 150);
    }

    /**
     * The action runs only if the activity is still live, state is not saved, the button is still
     * enabled and on screen, and the same node is still selected.
     */
    private void runPressAction(Button button, String nodeUuid, Runnable action) {
        cancelPendingPress();
        if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved()
                && button.isEnabled() && button.isShown() && nodeUuid.equals(selectedUuid)) {
            action.run();
        }
    }

    private void cancelPendingPress() {
        if (pendingPress != null) {
            handler.removeCallbacks(pendingPress);
        }
        if (pressedButton != null) {
            pressedButton.setActivated(false);
        }
        pendingPress = null;
        pressedButton = null;
    }

    /**
     * Flips the staged flag: 1 becomes 0, and any other value becomes 1. A missing role throws, so
     * runSafely shows a toast.
     */
    private void toggleStaged() {
        roles role = outline.loadRole(selectedUuid);
        if (role == null) {
            throw new IllegalStateException("设定已不存在");
        }
        role.setIs_staged(role.getIs_staged() == 1L ? 0L : 1L);
        DataSyncManager.getInstance().updateDirtyModel(role, false);
    }

    /**
     * A role whose USN is 0 must be synced first, so the user gets a sync prompt instead of the
     * picker.
     */
    private void openImagePicker() {
        roles selectedRole = outline.loadRole(selectedUuid);
        if (selectedRole == null) return;
        if (selectedRole.getUSN() == 0) {
            new AlertDialog.Builder(this)
                    .setMessage("新设定需要先同步，才能设置图标和图片。")
                    .setPositiveButton("立即同步", (d, i) -> syncNow())
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        pendingNodeUuid = selectedUuid;
        Intent newIntent = new Intent(this, TreeNodeImgSelectDialog.class);
        newIntent.putExtra("role_uuid", selectedUuid);
        newIntent.putExtra("bookUUID", outline.bookUuid);
        startActivityForResult(newIntent, REQUEST_IMAGE_SELECT);
        overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    /**
     * Kind 1 opens Activity_BMTISelector. Kind 2 opens Activity_presetComm with preset_story.json,
     * and any other kind opens it with preset_side.json. The result comes back under
     * REQUEST_PRESET_PICK.
     */
    private void openPresetPicker(int kind) {
        RoleTreeManager.TreeNode node = outline.nodesByUuid.get(selectedUuid);
        if (node == null) {
            return;
        }
        pendingNodeUuid = selectedUuid;
        Intent intent = new Intent(this, kind == 1 ? Activity_BMTISelector.class
                : Activity_presetComm.class);
        intent.putExtra("title", node.getTitle());
        if (kind != 1) {
            intent.putExtra("jsonFileName", kind == 2 ? "preset_story.json" : "preset_side.json");
            intent.putExtra("helpStr", kind == 2 ? "选择剧情预设，添加到当前设定下面。"
                    : "选择阵营预设，添加到当前设定下面。");
        }
        startActivityForResult(intent, REQUEST_PRESET_PICK);
    }

    /**
     * Applies a picker result to the node that launched the picker, not to the current selection.
     * Throwing when that role is gone lets runSafely report it.
     */
    private void onNodeResult(String pendingUuid, int requestCode, int resultCode, Intent data) {
        roles role = outline.loadRole(pendingUuid);
        if (role == null) {
            throw new IllegalStateException("原设定已不存在");
        }
        // The image picker's result code 889977 stores the head image and the outline title
        // colour, then marks the role dirty.
        if (requestCode == REQUEST_IMAGE_SELECT
                && resultCode == 889977) {
            role.setHead_img(data.getStringExtra(""));
            SLTimeModel model = role.loadTimeModel();
            model.setOutLine_titleColor(data.getStringExtra("outline_titleColor"));
            role.saveTimeModelToModel(model);
            DataSyncManager.getInstance().updateDirtyModel(role, false);
        } else if (requestCode == REQUEST_PRESET_PICK
                && resultCode == 998855) {
            String title = data.getStringExtra("presetTitle");
            if (!TextUtils.isEmpty(title)) {
                selectedUuid = outline.addRole(pendingUuid, "", title,
                        data.getStringExtra("presetBrief"));
            }
            collapsedIds.remove(pendingUuid);
        } else if (requestCode == REQUEST_PRESET_PICK
                && resultCode == 998866) {
            createMbtiPresets(pendingUuid, data.getStringExtra("mbtiType"));
            collapsedIds.remove(pendingUuid);
        }
    }

    /**
     * Builds one base node plus five children from the mbti.json asset. The whole type string is
     * looked up in MBTITypeExplain, and each character of it in MBTIType. An empty string does
     * nothing; an unknown whole string throws before anything is written.
     */
    private void createMbtiPresets(String parentUuid, String types) {
        if (TextUtils.isEmpty(types)) {
            return;
        }
        Gson gson = new Gson();
        //noinspection unchecked
        Map<String, Object> allTypes = gson.fromJson(TOOLS.getAssetsJsonData(this, "mbti.json"),
                new TypeToken<Map<String, Object>>() {
                }.getType());
        //noinspection unchecked
        Map<String, Map<String, Object>> mbtiTypes = (Map<String, Map<String, Object>>) allTypes.get("MBTIType");
        //noinspection unchecked
        Map<String, Map<String, Object>> explainTypes = (Map<String, Map<String, Object>>) allTypes.get("MBTITypeExplain");
        Map<String, Object> base = explainTypes.get(types);
        if (base == null) {
            throw new IllegalStateException("人格预设数据不存在");
        }
        // Six nodes are added in total, the base and five children, so the limit is checked for
        // six up front.
        outline.checkLimit(6);
        // All six inserts run in one greenDAO transaction, so an exception inside rolls them all
        // back.
        DataSyncManager.getInstance().daoSession.runInTx(() -> {
            StringBuilder foreword = new StringBuilder();
            // Example: for a two-character type string, each character with an MBTIType entry adds
            // one line with its name to the base node's text. Characters with no entry are
            // skipped.
            for (char type : types.toCharArray()) {
                Map<String, Object> piece = mbtiTypes.get(String.valueOf(type));
                if (piece != null) {
                    foreword.append("→「").append((String) piece.get("name")).append("型」\n");
                }
            }
            String baseUuid = outline.addRole(parentUuid, "",
                    "基础人格：" + (String) base.get("name"),
                    foreword + "\n↓ 简要 ↓\n\n" + (String) base.get("brief"));
            roles baseRole = outline.loadRole(baseUuid);
            baseRole.setHead_img("node_other_14.png");
            DataSyncManager.getInstance().updateDirtyModel(baseRole, false);
            String[] keys = {"acting", "saying", "thinking", "advantage", "disadvantage"};
            String[] titles = {"行为方式", "说话方式", "思维方式", "人格优势", "人格劣势"};
            for (int i = 0; i < keys.length; i++) {
                StringBuilder brief = new StringBuilder();
                // The first three keys (acting, saying, thinking) join the matching text from each
                // character's entry. The last two keys come straight from the base entry. The
                // children get head images node_other_202.png to node_other_206.png in order.
                if (i < 3) {
                    for (char type : types.toCharArray()) {
                        Map<String, Object> piece = mbtiTypes.get(String.valueOf(type));
                        if (piece != null) {
                            brief.append("↓ ").append((String) piece.get("name")).append(" ↓\n\n")
                                    .append((String) piece.get(keys[i])).append("\n\n");
                        }
                    }
                } else {
                    brief.append((String) base.get(keys[i]));
                }
                String childUuid = outline.addRole(baseUuid, "", titles[i], brief.toString());
                roles child = outline.loadRole(childUuid);
                child.setHead_img("node_other_" + (202 + i) + ".png");
                DataSyncManager.getInstance().updateDirtyModel(child, false);
            }
            selectedUuid = baseUuid;
            collapsedIds.remove(baseUuid);
        });
    }

    /**
     * Shares one node or, with one false, the whole book. It saves the request, then syncs;
     * getMsgDone creates the share only after the sync ends with no dirty data. The sharing flag
     * blocks a second request until then.
     */
    private void shareRoles(boolean one) {
        if (sharing) {
            toast("正在准备分享，请稍候");
            return;
        }
        roles role = outline.loadRole(selectedUuid);
        if (one && role == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        // The share title is cut to 30 characters with a trailing "…".
        shareTitle = TOOLS.strShowLimit(one ? role.getTitle()
                : outline.loadBookDetails().getTitle(), 30, "…");
        data.put("action", one ? "shareRoleOneSet" : "shareRoleAllSet");
        data.put("title", shareTitle);
        data.put("book_uuid", outline.bookUuid);
        if (one) {
            data.put("role_uuid", role.getUuid());
        }
        // The network check comes after the body is built but before sharing is set, so offline
        // attempts leave no pending share.
        if (!TOOLS.isNetworkAvailable(this)) {
            toast("分享需要联网，设定已保存在本机");
            return;
        }
        sharing = true;
        shareBody = new Gson().toJson(data);
        shareMessageRes = one ? R.string.notify_shareCreator_RoleOneSetDone
                : R.string.notify_shareCreator_RoleAllSetDone;
        syncNow();
    }

    /**
     * Opens a confirm popup, unless one is already showing. The message names the node's
     * descendant count when it has children. The uuid is captured now, so a later change of
     * selection does not change which node gets deleted.
     */
    private void showDeleteDialog() {
        RoleTreeManager.TreeNode node = outline.nodesByUuid.get(selectedUuid);
        if (node == null || mPopCommitWin != null && mPopCommitWin.isShowing()) {
            return;
        }
        String uuid = node.getUuid();
        mPopCommitWin = new ConfirmPopup(this, view -> onDeleteDialogClick(uuid, view));
        String safeTitle = TOOLS.strShowLimit(node.getTitle(), 8, "...");
        String message = node.children.isEmpty()
                ? safeTitle + "\n【删除后将无法恢复!】"
                : safeTitle + "\n下有『" + node.descendantCount + "条』子设定，将被同时删除\n"
                        + "【 删除后将无法恢复! 】";
        mPopCommitWin.setMessage(message);
        mPopCommitWin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void onDeleteDialogClick(String uuid, View view) {
        if (view.getId() == R.id.pop_commit_commit) {
            mPopCommitWin.dismiss();
            runSafely(() -> deleteNode(uuid));
        } else if (view.getId() == R.id.pop_commit_cancel) {
            mPopCommitWin.dismiss();
        }
    }

    /**
     * Deleting clears the selection, because the deleted node and its subtree are gone.
     */
    private void deleteNode(String uuid) {
        outline.deleteRole(uuid);
        selectedUuid = "__outline_graphics_none__";
    }

    /**
     * Saves the new state under the wide or compact key, then relays out at the current width,
     * where layoutSidebar reads the value back.
     */
    private void toggleNavigation() {
        navigationShown = !navigationShown;
        prefs.edit().putBoolean(modePrefKey("navigationEnabled"), navigationShown).apply();
        layoutSidebar(findViewById(R.id.outline_graphics_workspace).getWidth());
    }

    /**
     * zoomIn and zoomOut use the factors 1.2 and 1/1.2, so one step in and one step out ask the
     * canvas for the same scale as before.
     */
    private void zoomIn() {
        canvas.zoomBy(1.2f);
    }

    private void zoomOut() {
        canvas.zoomBy(1f / 1.2f);
    }

    private void resetZoom() {
        canvas.resetZoom();
    }

    private void refreshOutline() {
        reloadOutline(null);
    }

    /**
     * Saves the draft and view state first, so nothing is lost if there is no network. The end of
     * the sync arrives in getMsgDone as notify_syncEnd, which clears syncing.
     */
    private void syncNow() {
        saveDraft();
        persistViewState();
        if (!TOOLS.isNetworkAvailable(this)) {
            toast("已保存本机，联网后可同步");
            return;
        }
        syncing = true;
        loadingBarShow();
        loadingBarSetMsg("正在同步…");
        DataSyncManager.getInstance().startSync();
    }

    /**
     * Only one settings dialog at a time, found by its tag. It gets font 15 and gap 24 as defaults
     * when none are stored, and reports back through onSettingsChanged.
     */
    private void openDisplaySettings() {
        if (getSupportFragmentManager().findFragmentByTag("outline-graphics-display") != null) {
            return;
        }
        OutlineDisplayDialog dialog = new OutlineDisplayDialog();
        Bundle args = new Bundle();
        args.putFloat("font",
                prefs.getFloat(keyPrefix + "font", 15f));
        args.putFloat("gap",
                prefs.getFloat(keyPrefix + "gap", 24f));
        args.putInt("sidebarPercent", sidebarPercent);
        args.putInt("layoutMode", layoutMode);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "outline-graphics-display");
    }

    /**
     * The tree is copied on the main thread, then a worker thread writes and zips the files.
     * exporting blocks a second export until onExportSuccess or onExportFailed clears it.
     */
    private void exportTxt() {
        if (exporting) {
            return;
        }
        exporting = true;
        TreeNode treeRoot = buildTreeNode(outline.rootNode, -1);
        String bookTitle = outline.loadBookDetails().getTitle();
        loadingBarShow();
        loadingBarSetMsg("正在导出TXT…");
        new Thread(() -> exportTextArchive(treeRoot, bookTitle),
                "outline-graphics-export").start();
    }

    // Builds the export tree from copies of the roles, so the worker thread does not touch live entities.
    private TreeNode buildTreeNode(RoleTreeManager.TreeNode node, int level) {
        // The root node has no roles, so it becomes a TreeNode root. Levels start at -1 for the
        // root, so first-level nodes get level 0.
        roles copy = node.roles == null ? null
                : new Gson().fromJson(new Gson().toJson(node.roles), roles.class);
        TreeNode treeNode;
        if (node.roles == null) {
            treeNode = TreeNode.createRoot();
        } else {
            treeNode = new TreeNode(copy, level);
        }
        for (RoleTreeManager.TreeNode child : node.children) {
            treeNode.addChild(buildTreeNode(child, level + 1));
        }
        return treeNode;
    }

    private void exportTextArchive(TreeNode treeRoot, String bookTitle) {
        // Each export works in its own timestamped folder in the cache. The finally block deletes
        // it after success or failure.
        File workRoot = new File(getCacheDir(), "OutlineExport-" + System.currentTimeMillis());
        try {
            if (!workRoot.mkdirs()) {
                throw new IllegalStateException("无法创建导出目录");
            }
            // Each first-level subtree is written under the work folder, which is then zipped into
            // the export folder as a whole.
            for (TreeNode child : treeRoot.getChildren()) {
                DataSyncManager.getInstance().exportRoleTree(child, workRoot.getPath() + "/");
            }
            File exportDir = new File(TOOLS.getSDCardPath(this), "导出");
            if (!exportDir.exists() && !exportDir.mkdirs()) {
                throw new IllegalStateException("无法创建文件夹");
            }
            // Characters in the set \ / : * ? " < > | become underscores, so a book title "A/B"
            // gives a file name starting with "A_B".
            String fileName = (bookTitle + "┆设定┆" + TOOLS.getNowDateTime()).replaceAll("[\\\\/:*?\"<>|]", "_")
                    + ".zip";
            File archive = new File(exportDir, fileName);
            TOOLS.zipFolder(workRoot.getPath(), archive.getPath());
            // Results go back to the main thread through the handler, since the callbacks touch
            // views.
            handler.post(() -> onExportSuccess(archive));
        } catch (Exception e) {
            handler.post(() -> onExportFailed(e));
        } finally {
            TOOLS.deleteFolder(workRoot);
        }
    }

    /**
     * Clears the export flag, then updateLoadingBar either closes the bar or switches it to the
     * sync message.
     */
    private void onExportSuccess(File archive) {
        exporting = false;
        updateLoadingBar();
        showExportSuccess(archive.getPath());
    }

    private void onExportFailed(Exception error) {
        exporting = false;
        updateLoadingBar();
        if (!isFinishing()) {
            toast("导出失败：" + error.getMessage());
        }
    }

    /**
     * If consumeFlag returns false the switch happens at once; only a true result asks for
     * confirmation first.
     */
    private void showSwitchDialog() {
        if (switchingToClassic || isFinishing()
                || mPopCommitWin != null && mPopCommitWin.isShowing()) {
            return;
        }
        if (!DataSyncManager.getInstance()
                .consumeFlag("OutlineModeSelector.toClassic")) {
            switchToClassic();
            return;
        }
        mPopCommitWin = new ConfirmPopup(this, this::onSwitchDialogClick);
        mPopCommitWin.setMessage("切换为经典模式");
        mPopCommitWin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void onSwitchDialogClick(View view) {
        if (view.getId() == R.id.pop_commit_commit) {
            mPopCommitWin.dismiss();
            switchToClassic();
        } else if (view.getId() == R.id.pop_commit_cancel) {
            mPopCommitWin.dismiss();
        }
    }

    /**
     * Only sets the flag. onBackPressed does the actual handover, so both exit paths share its
     * save steps.
     */
    private void switchToClassic() {
        if (switchingToClassic || isFinishing()) {
            return;
        }
        switchingToClassic = true;
        onBackPressed();
    }

    /**
     * The order of the labels must match the switch in onToolbarMenuClick, which dispatches by
     * index. The first label shows the action that matches the sidebar's current visibility.
     */
    private void showToolbarMenu(View anchor) {
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(this, anchor);
        builder.triggerOnAnchorClick(false);
        String[] items = {
                sidebarVisible ? "关闭导航" : "显示导航",
                "分享全部",
                "本地草稿",
                "导出TXT",
                "展开首级",
                "折叠首级",
                "显示设置",
                "立即同步",
                "经典模式",
                "关闭退出",
        };
        for (String item : items) {
            builder.addMenuItem(new DroppyMenuItem(item));
        }
        builder.setXOffset(-TOOLS.dip2px(this, 25));
        builder.setOnClick(this::onToolbarMenuClick);
        builder.build().show();
    }

    /**
     * Every choice ends in persistViewState, so collapse changes from cases 4 and 5 are stored at
     * once.
     */
    private void onToolbarMenuClick(View view, int which) {
        switch (which) {
            case 0:
                toggleNavigation();
                break;
            case 1:
                shareRoles(false);
                break;
            case 2:
                startActivity(new Intent(this, ActivityLocalDraftList.class));
                break;
            case 3:
                exportTxt();
                break;
            // Expanding the first level also clears "", which collapses the root on the canvas,
            // and both root side keys, so nothing above the first level stays hidden.
            case 4:
                for (RoleTreeManager.TreeNode node : outline.rootNode.children) {
                    collapsedIds.remove(node.getUuid());
                }
                collapsedIds.remove("");
                collapsedIds.remove("__outline_graphics_root_left__");
                collapsedIds.remove("__outline_graphics_root_right__");
                refreshOutline();
                break;
            // Collapsing adds only the first-level nodes; any side keys already in the set stay as
            // they are.
            case 5:
                for (RoleTreeManager.TreeNode node : outline.rootNode.children) {
                    collapsedIds.add(node.getUuid());
                }
                refreshOutline();
                break;
            case 6:
                openDisplaySettings();
                break;
            case 7:
                syncNow();
                break;
            case 8:
                showSwitchDialog();
                break;
            case 9:
                onBackPressed();
                break;
            default:
                break;
        }
        persistViewState();
    }

    /**
     * Needs a real selected node. The item order here is the index order onNodeMenuClick relies
     * on.
     */
    private void showNodeMenu() {
        if (!outline.nodesByUuid.containsKey(selectedUuid)) {
            return;
        }
        DroppyMenuBuilder builder = new DroppyMenuBuilder(this, moreButton);
        builder.triggerOnAnchorClick(false);
        String[] items = {"+/-创作情报", "● 人格预设", "● 剧情预设", "● 阵营预设", "分享此项", "删除"};
        for (String item : items) {
            builder.addMenuItem(new DroppyMenuItem(item));
        }
        builder.setOnClick(this::onNodeMenuClick);
        builder.build().show();
    }

    /**
     * Handles selection from the canvas, the list and the search. A null uuid means nothing is
     * selected. It adjusts the search and the sidebar collapse so the node shows in the list,
     * updates as few rows as needed, scrolls, updates the toolbar, selects on the canvas and
     * schedules a save.
     */
    @Override
    public void onSelected(String uuid) {
        String previous = selectedUuid;
        selectedUuid = uuid != null ? uuid : "__outline_graphics_none__";
        RoleTreeManager.TreeNode node = outline.nodesByUuid.get(selectedUuid);
        boolean clearedSearch = false;
        boolean expanded = false;
        if (node != null) {
            String query = searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
            // Example: with query "sea" and a node whose title and brief lack it, the query is
            // cleared so the node can appear; the search watcher then rebuilds the list.
            if (!TextUtils.isEmpty(query)
                    && !node.getTitle().toLowerCase(Locale.ROOT).contains(query)
                    && !RoleTreeManager.nullToEmpty(node.roles.getBrief())
                    .toLowerCase(Locale.ROOT).contains(query)) {
                searchInput.setText("");
                clearedSearch = true;
            }
            // Every ancestor that was folded in the sidebar is opened. The list needs a full
            // rebuild only if at least one was.
            for (RoleTreeManager.TreeNode parent = node.parent; parent != null; parent = parent.parent) {
                if (leftCollapsedIds.remove(parent.getUuid())) {
                    expanded = true;
                }
            }
        }
        if (expanded) {
            refreshList();
        } else if (!clearedSearch) {
            // indexOf returns -1 for a node not in the list, including a previous selection that
            // no longer exists, so only rows actually shown get rebound.
            int oldPos = visibleEntries.indexOf(outline.nodesByUuid.get(previous));
            int newPos = visibleEntries.indexOf(node);
            if (oldPos >= 0) {
                adapter.notifyItemChanged(oldPos);
            }
            if (newPos >= 0 && newPos != oldPos) {
                adapter.notifyItemChanged(newPos);
            }
        }
        int position = visibleEntries.indexOf(node);
        LinearLayoutManager layoutManager = (LinearLayoutManager) treeList.getLayoutManager();
        // Scrolls only when the sidebar is showing and the row is outside the visible range.
        if (sidebarVisible && position >= 0 && layoutManager != null
                && (position < layoutManager.findFirstVisibleItemPosition()
                || position > layoutManager.findLastVisibleItemPosition())) {
            treeList.scrollToPosition(position);
        }
        updateToolbarState();
        canvas.select(selectedUuid, false);
        // Selection changes share the 350 ms debounce with viewport changes, so rapid taps save
        // the view state once.
        handler.removeCallbacks(zoomUpdater);
        handler.postDelayed(zoomUpdater, 350);
    }

    /**
     * Tapping the selected row folds or unfolds it in the sidebar; tapping another row selects it.
     */
    private void onEntryClicked(String uuid) {
        if (uuid.equals(selectedUuid)) {
            toggleCollapsed(uuid);
        } else {
            selectNode(uuid);
        }
    }

    /**
     * Leaf nodes cannot be folded. add returns false when the uuid is already present, which turns
     * the call into a toggle.
     */
    private void toggleCollapsed(String uuid) {
        RoleTreeManager.TreeNode node = outline.nodesByUuid.get(uuid);
        if (node == null || node.children.isEmpty()) {
            return;
        }
        if (!leftCollapsedIds.add(uuid)) {
            leftCollapsedIds.remove(uuid);
        }
        refreshList();
        persistViewState();
    }

    /**
     * Also centres the canvas on the node and saves the view state at once, not after the
     * debounce.
     */
    private void selectNode(String uuid) {
        hideKeyboard();
        onSelected(uuid);
        canvas.focusNode(uuid);
        persistViewState();
    }

    private void clearSearch() {
        searchInput.setText("");
        hideKeyboard();
        updateSearchClear();
    }

    /**
     * Opens the editor for an existing role, unless one is already open or state is saved. Each
     * field comes from the stored draft if there is one, otherwise from the role, and a toast
     * reports a restored draft.
     */
    private void openEditor(String uuid) {
        roles role = outline.loadRole(uuid);
        if (role == null || inputFragment != null || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        onSelected(uuid);
        hideKeyboard();
        JSONObject draft = parseJsonOrEmpty(prefs.getString(draftKey(uuid), "{}"));
        Bundle args = new Bundle();
        args.putString("intro", "- 编辑设定");
        args.putString("title", draft.optString("title", RoleTreeManager.nullToEmpty(role.getTitle())));
        args.putString("brief", draft.optString("brief", RoleTreeManager.nullToEmpty(role.getBrief())));
        args.putString("graphics_uuid", uuid);
        args.putString("graphics_original_title",
                draft.optString("originalTitle", RoleTreeManager.nullToEmpty(role.getTitle())));
        args.putString("graphics_original_brief",
                draft.optString("originalBrief", RoleTreeManager.nullToEmpty(role.getBrief())));
        showEditor(args);
        if (draft.has("title")) {
            toast("已恢复上次暂存的输入");
        }
    }

    /**
     * Widths of 740 dp and up count as wide. Wide and compact keep separate settings: the sidebar
     * shows by default only when wide, and its share defaults to 25 % wide and 50 % compact,
     * clamped to 10–80.
     */
    private void layoutSidebar(int width) {
        if (width <= 0) {
            return;
        }
        wideLayout = width >= dp(740);
        navigationShown = prefs.getBoolean(modePrefKey("navigationEnabled"), wideLayout);
        sidebarPercent = prefs.getInt(modePrefKey("sidebarPercent"),
                wideLayout ? 25 : 50);
        sidebarPercent = Math.max(10,
                Math.min(80, sidebarPercent));
        // Hides the keyboard when the sidebar goes from shown to hidden.
        if (sidebarVisible && !navigationShown) {
            hideKeyboard();
        }
        sidebarVisible = navigationShown;
        sidebar.setVisibility(sidebarVisible ? View.VISIBLE : View.GONE);
        // Example: a 1000 px workspace at 25 % gives a 250 px sidebar. Layout params are set only
        // when the width changes, to avoid extra layout passes.
        int targetWidth = Math.round(width * sidebarPercent / 100f);
        if (sidebar.getLayoutParams().width != targetWidth) {
            sidebar.getLayoutParams().width = targetWidth;
            sidebar.setLayoutParams(sidebar.getLayoutParams());
        }
        int sidebarWidth = sidebarVisible ? targetWidth : 0;
        View toolbarLayer = findViewById(R.id.outline_graphics_toolbar_host);
        ViewGroup.MarginLayoutParams toolbarParams =
                (ViewGroup.MarginLayoutParams) toolbarLayer.getLayoutParams();
        int bottomMargin = dp(28);
        if (toolbarParams.leftMargin != sidebarWidth
                || toolbarParams.bottomMargin != bottomMargin) {
            toolbarParams.leftMargin = sidebarWidth;
            toolbarParams.bottomMargin = bottomMargin;
            toolbarLayer.setLayoutParams(toolbarParams);
        }
        // The canvas keeps clear of the sidebar on the left, the status bar plus 58 dp at the top,
        // 8 dp on the right, and the 64 dp toolbar plus its 28 dp margin at the bottom.
        canvas.setInsets(sidebarWidth, statusBarInset + dp(58), dp(8), dp(64) + bottomMargin);
    }

    /**
     * Does nothing before setup has created the outline and adapter. A non-blank query shows the
     * search hits; otherwise the tree as the sidebar collapse allows.
     */
    private void refreshList() {
        if (outline == null || adapter == null) {
            return;
        }
        visibleEntries.clear();
        if (!TextUtils.isEmpty(searchInput.getText().toString().trim())) {
            visibleEntries.addAll(searchEntries());
        } else {
            collectVisibleEntries(outline.rootNode);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Depth-first, parent before children. A folded node is listed, but its descendants are not.
     */
    private void collectVisibleEntries(RoleTreeManager.TreeNode node) {
        for (RoleTreeManager.TreeNode child : node.children) {
            visibleEntries.add(child);
            if (!leftCollapsedIds.contains(child.getUuid())) {
                collectVisibleEntries(child);
            }
        }
    }

    /**
     * Case-insensitive substring match on the title or the brief, with a null brief read as empty.
     * Results come in the iteration order of nodesByUuid, not tree order.
     */
    private List<RoleTreeManager.TreeNode> searchEntries() {
        String query = searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<RoleTreeManager.TreeNode> result = new ArrayList<>();
        for (RoleTreeManager.TreeNode node : outline.nodesByUuid.values()) {
            if (node.getTitle().toLowerCase(Locale.ROOT).contains(query)
                    || RoleTreeManager.nullToEmpty(node.roles.getBrief()).toLowerCase(Locale.ROOT)
                    .contains(query)) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Lists each hit as its title plus up to 60 characters of brief on one line. Choosing one
     * selects it and moves the canvas to it.
     */
    private void openSearchDialog() {
        List<RoleTreeManager.TreeNode> results = searchEntries();
        if (results.isEmpty()) {
            toast("没有找到匹配的设定");
            return;
        }
        String[] labels = new String[results.size()];
        for (int i = 0; i < results.size(); i++) {
            RoleTreeManager.TreeNode node = results.get(i);
            labels[i] = node.getTitle() + "\n" + TOOLS.strShowLimit(
                    RoleTreeManager.nullToEmpty(node.roles.getBrief()).replace('\n', ' '), 60, "…");
        }
        hideKeyboard();
        new AlertDialog.Builder(this)
                .setTitle("搜索结果（" + results.size() + "条）")
                .setItems(labels, (dialog, which) -> selectNode(results.get(which).getUuid()))
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * The query is quoted, so characters like "." or "*" match only themselves. Every
     * case-insensitive hit gets a yellow background and dark text.
     */
    private CharSequence highlightMatches(String text) {
        String query = searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            return text;
        }
        SpannableString result = new SpannableString(text);
        Matcher matcher = Pattern.compile(Pattern.quote(query),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        while (matcher.find()) {
            result.setSpan(new BackgroundColorSpan(0xffffff00), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(0xff252525), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Example: in a 100-character brief with a hit at 50–52, start becomes 38 and end 88, giving
     * "…" plus 50 characters plus "…". No hit, or no query, gives an empty string, and the row
     * hides its brief line.
     */
    private String matchSnippet(RoleTreeManager.TreeNode node) {
        String query = searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            return "";
        }
        String brief = RoleTreeManager.nullToEmpty(node.roles.getBrief()).replace('\n', ' ');
        Matcher matcher = Pattern.compile(Pattern.quote(query),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(brief);
        if (!matcher.find()) {
            return "";
        }
        int start = Math.max(0, matcher.start() - 12);
        int end = Math.min(brief.length(), matcher.end() + 36);
        return (start > 0 ? "…" : "") + brief.substring(start, end) + (end < brief.length() ? "…" : "");
    }

    /**
     * The clear button shows while the field has focus or text, and the end padding grows to 37 dp
     * so the text stays clear of it.
     */
    private void updateSearchClear() {
        boolean showing = searchInput.hasFocus() || !TextUtils.isEmpty(searchInput.getText());
        searchClear.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
        searchInput.setPaddingRelative(dp(8), 0, dp(showing ? 37 : 8), 0);
    }

    private void hideKeyboard() {
        searchInput.clearFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    /**
     * The sets are copied because the stored sets should not be the live ones. The viewport is
     * saved under the current layout mode's keys. The "expandedBriefs" and "selected" keys are
     * removed on every save.
     */
    private void persistViewState() {
        if (canvas == null || prefs == null) {
            return;
        }
        Bundle state = canvas.saveState();
        prefs.edit()
                .putStringSet(keyPrefix + "collapsed", new HashSet<>(collapsedIds))
                .putStringSet(keyPrefix + "leftCollapsed", new HashSet<>(leftCollapsedIds))
                .remove(keyPrefix + "expandedBriefs")
                .remove(keyPrefix + "selected")
                .putString(keyPrefix + "styles", stylesJson.toString())
                .putFloat(prefKey("scale"),
                        state.getFloat("scale"))
                .putFloat(prefKey("x"),
                        state.getFloat("x"))
                .putFloat(prefKey("y"),
                        state.getFloat("y"))
                .apply();
    }

    /**
     * Mode 0 uses plain keys; other modes add a segment. Example: mode 2 turns "scale" into prefix
     * + "layout2::scale", so each layout keeps its own zoom and pan.
     */
    private String prefKey(String key) {
        return keyPrefix + (layoutMode == 0
                ? "" : "layout" + layoutMode + "::") + key;
    }

    /**
     * Moves a selection hidden by canvas collapse to the highest collapsed ancestor, so the canvas
     * shows what is selected. A node that no longer exists clears the selection.
     */
    private void fixSelection() {
        if ("__outline_graphics_none__".equals(selectedUuid) || "".equals(selectedUuid)) {
            return;
        }
        RoleTreeManager.TreeNode node = outline.nodesByUuid.get(selectedUuid);
        if (node == null) {
            selectedUuid = "__outline_graphics_none__";
            return;
        }
        RoleTreeManager.TreeNode visible = node;
        RoleTreeManager.TreeNode parent = node.parent;
        while (parent != null) {
            if (collapsedIds.contains(parent.getUuid())) {
                visible = parent;
            }
            parent = parent.parent;
        }
        // In layout mode 1 a side with no stored value falls back to alternating by index: index 0
        // gives -1, index 1 gives 1. If that whole side is collapsed, the root is selected
        // instead.
        if (layoutMode == 1) {
            RoleTreeManager.TreeNode rootChild = node;
            while (rootChild.parent != outline.rootNode) {
                rootChild = rootChild.parent;
            }
            int side = RoleTreeManager.getOutlineGraphicsSide(rootChild.roles);
            if (side == 0) {
                side = outline.rootNode.children.indexOf(rootChild) % 2 == 0
                        ? -1 : 1;
            }
            if (collapsedIds.contains(OutlineGraphicsView.rootKeyForSide(side))) {
                visible = outline.rootNode;
            }
        }
        selectedUuid = visible.getUuid();
    }

    private JSONObject parseJsonOrEmpty(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Runs the action at once; the zoom buttons use it to skip the delayed press.
     */
    private static void runClick(Runnable action, View view) {
        action.run();
    }

    /**
     * The toolbar shows when a node exists or the empty selection is active; then only the child
     * button works. The other buttons need a real node. The add label changes when the selected
     * node is staged.
     */
    private void updateToolbarState() {
        boolean exists = outline.nodesByUuid.containsKey(selectedUuid);
        boolean editable = exists || "".equals(selectedUuid);
        findViewById(R.id.outline_graphics_toolbar_host)
                .setVisibility(editable ? View.VISIBLE : View.GONE);
        if (childButton != null) {
            childButton.setEnabled(editable);
            childButton.setAlpha(editable ? 1f : 0.35f);
        }
        for (View button : actionButtons) {
            button.setEnabled(exists);
            button.setAlpha(exists ? 1f : 0.35f);
        }
        String addLabel = "＋添加情报";
        RoleTreeManager.TreeNode selected = outline.nodesByUuid.get(selectedUuid);
        if (selected != null && selected.roles.getIs_staged() == 1) {
            addLabel = "－离场情报";
        }
        if (addButton != null && !addLabel.contentEquals(addButton.getText())) {
            addButton.setText(addLabel);
        }
    }

    /**
     * The hint counts all roles and the flattened RoleTree, drawn at 11 sp. It is rebuilt on every
     * reload, so the counts follow edits.
     */
    private void updateSearchHint() {
        RoleTree roleTree = new RoleTree(outline.bookUuid);
        SpannableString hint = new SpannableString("搜索 " + roleTree.getAllRoles().size()
                + " 条设定，其中 " + roleTree.flatten().size() + " 条添加到" + getString(R.string.page_name_role));
        hint.setSpan(new AbsoluteSizeSpan(
                Math.round(getResources().getDisplayMetrics().scaledDensity * 11f)), 0, hint.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchInput.setHint(hint);
    }

    private void bindMoreButton() {
        ImageButton more = findViewById(R.id.outline_graphics_more);
        more.setColorFilter(getResources().getColor(R.color.TEXT));
        more.setAlpha(0.87f);
        findViewById(R.id.outline_graphics_more).setOnClickListener(this::showToolbarMenu);
    }

    /**
     * Pressed and activated states share the CELLSELECTED colour, so a button highlighted by
     * schedulePress looks pressed until the action runs. Example: alpha 0.87 puts 222 in the top
     * byte of both colours.
     */
    private ColorStateList buildTextColors(float alpha) {
        int a = Math.round(alpha * 255f) << 24;
        int pressed = getResources().getColor(R.color.CELLSELECTED) & 0x00ffffff | a;
        int normal = getResources().getColor(R.color.TEXT) & 0x00ffffff | a;
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_activated},
                new int[]{}
        }, new int[]{pressed, pressed, normal});
    }

    /**
     * While both a sync and an export run, the sync message wins; with neither running, or when
     * the activity is going away, the bar closes.
     */
    private void updateLoadingBar() {
        if (isFinishing() || isDestroyed() || !(syncing || exporting)) {
            loadingBarCancel();
        } else if (syncing) {
            loadingBarSetMsg("正在同步…");
        } else {
            loadingBarSetMsg("正在导出TXT…");
        }
    }

    private void showExportSuccess(String path) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (exportPopup != null) {
            exportPopup.dismiss();
        }
        exportPopup = new ExportResultPopup(this, null);
        exportPopup.setTitle("导出成功");
        exportPopup.titleView.setVisibility(View.GONE);
        exportPopup.confirmButton.setText("好的");
        exportPopup.setDetail("文件位置：" + TOOLS.coverSimpleFilePath(path));
        exportPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Content draws behind a transparent status bar. Outside night mode the status bar icons are
     * dark, to suit a light background.
     */
    private void setupSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility((isNightMode()
                ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setStatusBarContrastEnforced(false);
    }

    /**
     * The status bar height is kept in statusBarInset for layoutSidebar. It pushes the top actions
     * and the sidebar content below the status bar, and every inset change relays the sidebar.
     */
    private void setupInsets() {
        View root = findViewById(R.id.outline_graphics_root);
        View topActions = findViewById(R.id.outline_graphics_top_actions);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            statusBarInset = insets.getSystemWindowInsetTop();
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) topActions.getLayoutParams();
            int top = statusBarInset + dp(6);
            if (params.topMargin != top) {
                params.topMargin = top;
                topActions.setLayoutParams(params);
            }
            sidebar.setPadding(0, statusBarInset, 0, 0);
            layoutSidebar(findViewById(R.id.outline_graphics_workspace).getWidth());
            return view.onApplyWindowInsets(insets);
        });
        root.requestApplyInsets();
    }

    /**
     * Example: "navigationEnabled" becomes prefix + "navigationEnabledWide" or prefix +
     * "navigationEnabledCompact".
     */
    private String modePrefKey(String base) {
        return keyPrefix + base + (wideLayout ? "Wide" : "Compact");
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable roundedBackground(float radiusDp, int alpha) {
        int color = getResources().getColor(R.color.BG);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor((alpha << 24) | (color & 0x00ffffff));
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Used in layout mode 1 after a node is created or focused. It finds the node's first-level
     * ancestor, works out its side with the same fallback as the selection adjustment, and opens
     * that side so the node can be seen.
     */
    private void removeSideKey() {
        if (layoutMode != 1) {
            return;
        }
        RoleTreeManager.TreeNode node = outline.nodesByUuid.get(selectedUuid);
        if (node == null) {
            return;
        }
        while (node.parent != outline.rootNode) {
            node = node.parent;
        }
        int side = RoleTreeManager.getOutlineGraphicsSide(node.roles);
        if (side == 0) {
            side = outline.rootNode.children.indexOf(node) % 2 == 0
                    ? -1 : 1;
        }
        collapsedIds.remove(OutlineGraphicsView.rootKeyForSide(side));
    }

    /**
     * Order matters here. The book is checked, then the tree rebuilt. While the editor is open the
     * method stops there, leaving the canvas and list untouched. Otherwise sides are normalised,
     * the focused node's ancestors opened, and the selection adjusted against the collapse set
     * before the data reaches the canvas, the list, the toolbar and the hint.
     */
    private void reloadOutline(String focusUuid) {
        if (canvas == null) {
            return;
        }
        if (outline.loadBookDetails() == null || outline.loadBookDetails().getIs_delete() != 0) {
            toast("书籍已不存在");
            finish();
            return;
        }
        outline.rebuildTree();
        if (inputFragment != null) {
            return;
        }
        if (layoutMode != 0) {
            try {
                outline.normalizeOutlineSides();
            } catch (RuntimeException e) {
                toast("布局方向保存失败：" + e.getMessage());
            }
        }
        // Focusing a node opens every canvas ancestor of it and its root side, so the selection
        // adjustment that follows keeps it selected.
        if (focusUuid != null && outline.nodesByUuid.containsKey(focusUuid)) {
            selectedUuid = focusUuid;
            RoleTreeManager.TreeNode parent = outline.nodesByUuid.get(focusUuid);
            while ((parent = parent.parent) != null) {
                collapsedIds.remove(parent.getUuid());
            }
            removeSideKey();
        }
        fixSelection();
        canvas.setStyle(prefs.getFloat(keyPrefix + "font", 15f),
                prefs.getFloat(keyPrefix + "gap", 24f),
                layoutMode);
        canvas.setData(outline, collapsedIds,
                stylesJson,
                outline.loadBookDetails().getTitle() + " · 设定");
        canvas.select(selectedUuid, false);
        refreshList();
        updateToolbarState();
        updateSearchHint();
    }


    /**
     * Shared debounced save of the view state. onChanged and onSelected re-post it 350 ms ahead.
     */
    private final Runnable zoomUpdater = this::persistViewState;

    /**
     * Canvas viewport changed. The zoom label is set only when the text differs, and the save is
     * debounced.
     */
    @Override
    public void onChanged() {
        String text = canvas.zoomPercent() + "%";
        if (zoomButton != null && !text.contentEquals(zoomButton.getText())) {
            zoomButton.setText(text);
        }
        handler.removeCallbacks(zoomUpdater);
        handler.postDelayed(zoomUpdater, 350);
    }

    @Override
    public void onCollapseChanged(String uuid, boolean open) {
        persistViewState();
    }

    @Override
    public void onNodeOpen(String uuid) {
        openEditor(uuid);
    }

    /**
     * Returns true once the brief flag is stored. On failure it refreshes the canvas from the
     * stored data, shows the error and returns false.
     */
    @Override
    public boolean onBriefRequested(String uuid, boolean visible) {
        try {
            outline.setBriefShow(uuid, visible);
            return true;
        } catch (RuntimeException e) {
            refreshOutline();
            toast("切换简介失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * A successful move reloads with focus on the moved node, which opens its ancestors. A move
     * that returns false reloads without focus.
     */
    @Override
    public void onMoveNode(String uuid, String parentUuid, String beforeUuid, int rootSide) {
        try {
            boolean moved = outline.moveRoleToPosition(uuid, parentUuid, beforeUuid, rootSide);
            reloadOutline(moved ? uuid : null);
        } catch (RuntimeException e) {
            refreshOutline();
            toast("操作未完成：" + e.getMessage());
        }
    }

    /**
     * Sides are normalised first for non-zero modes, and if that fails nothing is saved. On a mode
     * change the viewport is saved under the old mode's keys before layoutMode changes, and the
     * pending debounced save is dropped so it cannot write under the new mode's keys.
     */
    @Override
    public void onSettingsChanged(float fontSize, float verticalGap, int sidebarPercent,
                                  int layoutMode) {
        int normalizedMode = TreeLayoutCalculator.normalizeMode(layoutMode);
        if (normalizedMode != 0) {
            try {
                outline.normalizeOutlineSides();
            } catch (RuntimeException e) {
                toast("布局方向保存失败：" + e.getMessage());
                return;
            }
        }
        boolean changedMode = normalizedMode != this.layoutMode;
        if (changedMode) {
            handler.removeCallbacks(zoomUpdater);
            persistViewState();
        }
        this.layoutMode = normalizedMode;
        this.sidebarPercent = Math.max(10,
                Math.min(80, sidebarPercent));
        prefs.edit()
                .putFloat(keyPrefix + "font", fontSize)
                .putFloat(keyPrefix + "gap", verticalGap)
                .putInt(modePrefKey("sidebarPercent"),
                        this.sidebarPercent)
                .putInt(keyPrefix + "layoutMode", this.layoutMode)
                .apply();
        layoutSidebar(findViewById(R.id.outline_graphics_workspace).getWidth());
        refreshOutline();
        // After a mode change the new mode's saved viewport is restored. If it has none, the
        // canvas fits the content and then moves to the selection, if any.
        if (changedMode) {
            if (prefs.contains(prefKey("scale"))) {
                canvas.restoreState(prefs.getFloat(prefKey("scale"), 1f),
                        prefs.getFloat(prefKey("x"), 0),
                        prefs.getFloat(prefKey("y"), 0));
            } else {
                canvas.fitToContent();
                if (!"__outline_graphics_none__".equals(selectedUuid)) {
                    canvas.focusNode(selectedUuid);
                }
            }
        }
    }

    /**
     * Handles events while the screen is live. At the end of a sync it refreshes, then either
     * sends a waiting share or drops it if the book or any role is still dirty. A share-done event
     * shows the share link popup, and an image upload refreshes the canvas.
     */
    @Override
    public void getMsgDone(MessageEvent event) {
        if (canvas == null || isFinishing() || isDestroyed()) {
            return;
        }
        if (event.getId() == R.string.notify_syncEnd) {
            syncing = false;
            updateLoadingBar();
            refreshOutline();
            if (isFinishing()) {
                return;
            }
            if (sharing && shareBody != null) {
                boolean pending = outline.loadBookDetails().getIs_dirty() == 1;
                for (roles item : outline.loadRoles()) {
                    if (item.getIs_dirty() == 1) {
                        pending = true;
                    }
                }
                if (pending) {
                    sharing = false;
                    toast("部分设定尚未同步成功，请同步后再分享");
                } else {
                    DataSyncManager.getInstance()
                            .createShareBox(shareBody, shareMessageRes);
                }
                shareBody = null;
            }
            return;
        }
        // Share results count only while a share is pending. Without a shareUUID in the event data
        // no popup opens.
        if (sharing && (event.getId() == R.string.notify_shareCreator_RoleAllSetDone
                || event.getId() == R.string.notify_shareCreator_RoleOneSetDone)) {
            sharing = false;
            String shareUuid = TOOLS.getJsonValueByKey("shareUUID", event.getData().toString());
            if (!TextUtils.isEmpty(shareUuid)) {
                TOOLS.popShareInfoWin(shareTitle, "设定",
                        DataSyncManager.serverUrl("http://www.share-site.example/"
                                + getString(R.string.str_share_page_getter) + shareUuid), this);
            }
        } else if (event.getId() == R.string.notify_uploadRoleImgDone) {
            refreshOutline();
        }
    }

    /**
     * Ignores other request codes. Null data counts as cancelled. Otherwise the tree is rebuilt so
     * the pending node can be found, the result applied through runSafely, and the canvas moved to
     * the resulting selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (outline == null) {
            return;
        }
        if (requestCode != REQUEST_IMAGE_SELECT && requestCode != REQUEST_PRESET_PICK) {
            return;
        }
        if (data == null) {
            pendingNodeUuid = "";
            refreshOutline();
            return;
        }
        outline.rebuildTree();
        String pendingUuid = pendingNodeUuid;
        runSafely(() -> onNodeResult(pendingUuid, requestCode, resultCode, data));
        pendingNodeUuid = "";
        canvas.focusNode(selectedUuid);
    }

    /**
     * Used both to leave and to switch to the classic outline. Both paths first cancel any pending
     * press and save the draft and view state.
     */
    @Override
    public void onBackPressed() {
        if (isFinishing()) {
            return;
        }
        if (outline == null) {
            finish();
            return;
        }
        cancelPendingPress();
        hideKeyboard();
        saveDraft();
        persistViewState();
        // The classic outline gets the same extras with the current scroll position and no
        // selection. If openOutline fails, the previous global mode is restored and the flag
        // cleared, so the user stays here and can try again.
        if (switchingToClassic) {
            Bundle args = getIntent().getExtras() == null ? new Bundle()
                    : new Bundle(getIntent().getExtras());
            args.putInt("outlineScrollY", scrollY);
            args.remove("selectedUUID");
            DataSyncManager manager = DataSyncManager.getInstance();
            boolean previous = manager.isOutlineGraphicsMode();
            manager.setOutlineMode(false);
            if (!manager.openOutline(this, outline.bookUuid, args, -1, true)) {
                manager.setOutlineMode(previous);
                switchingToClassic = false;
            }
            return;
        }
        // Normal exit returns result code 35536 with the selection, or an empty string when it is
        // not a real node, and the scroll position, then starts a sync when online.
        Intent result = new Intent();
        result.putExtra("selectedUUID", outline.nodesByUuid.containsKey(selectedUuid)
                ? selectedUuid : "");
        result.putExtra("outlineScrollY", scrollY);
        setResult(35536, result);
        loadingBarCancel();
        handler.removeCallbacks(zoomUpdater);
        if (canvas != null) {
            canvas.release();
        }
        if (TOOLS.isNetworkAvailable(this)) {
            DataSyncManager.getInstance().startSync();
        }
        finish();
    }

    /**
     * Returning from another screen reloads the outline, except while the editor is open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (canvas != null && inputFragment == null) {
            refreshOutline();
        }
    }

    /**
     * Selection and pending picker node go into the bundle, which setUpViewAndData reads back
     * after recreation.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        saveDraft();
        persistViewState();
        outState.putString("selectedUUID", selectedUuid);
        outState.putString("pendingNodeUUID", pendingNodeUuid);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every pause saves the draft and view state. Only when finishing are popups closed and the
     * canvas released.
     */
    @Override
    public void onPause() {
        cancelPendingPress();
        saveDraft();
        persistViewState();
        super.onPause();
        if (isFinishing()) {
            if (mPopCommitWin != null) {
                mPopCommitWin.dismiss();
            }
            if (exportPopup != null) {
                exportPopup.dismiss();
            }
            loadingBarCancel();
            if (canvas != null) {
                canvas.release();
            }
        }
    }

    /**
     * Cancels every queued runnable, drafts and delayed presses included, and unregisters the
     * fragment callbacks before the views go away.
     */
    @Override
    public void onDestroy() {
        cancelPendingPress();
        saveDraft();
        handler.removeCallbacksAndMessages(null);
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
        if (mPopCommitWin != null) {
            mPopCommitWin.dismiss();
            mPopCommitWin = null;
        }
        if (exportPopup != null) {
            exportPopup.dismiss();
            exportPopup = null;
        }
        loadingBarCancel();
        if (canvas != null) {
            canvas.release();
        }
        super.onDestroy();
    }

    /**
     * Refreshes after success and after failure alike. Only RuntimeExceptions are caught, and
     * their message is shown in a toast.
     */
    private boolean runSafely(Runnable action) {
        try {
            action.run();
            refreshOutline();
            return true;
        } catch (RuntimeException e) {
            refreshOutline();
            toast("操作未完成：" + e.getMessage());
            return false;
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Left empty: calls to it do nothing here, so the transparent status bar from setupSystemBars
     * stays.
     */
    @Override
    public void setStatusBarColor(int color) {
    }

    /**
     * Sidebar title that uses a hidden measuring view at the base size to decide between one and
     * two lines. The visible text is larger by ROOT_EXTRA_DP, and the row height comes from the
     * measuring view.
     */
    private final class TitleTextView extends TextView {
        private final TextView measureView = new TextView(Activity_outline_graphics_mode.this);

        TitleTextView() {
            super(Activity_outline_graphics_mode.this);
            measureView.setLayoutParams(new ViewGroup
                    .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            measureView.setIncludeFontPadding(false);
            measureView.setMaxLines(2);
            measureView.setPadding(dp(4), dp(6), dp(4), dp(6));
            setEllipsize(TextUtils.TruncateAt.END);
            setTitleSize(getResources().getDisplayMetrics().scaledDensity * TITLE_TEXT_SIZE_DP);
        }

        void setTitleSize(float sizePx) {
            measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx
                    + getResources().getDisplayMetrics().scaledDensity * ROOT_EXTRA_DP);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureView.setText(getText());
            measureView.setTypeface(getTypeface());
            measureView.measure(widthMeasureSpec, heightMeasureSpec);
            // The line count is clamped to the range 1–2 and becomes the visible view's maxLines.
            int lines = Math.max(1, Math.min(2, measureView.getLineCount()));
            // Example: a visible line height 3 px above the measured one over two lines gives 6 px
            // extra. The padding becomes dp(6) − 3, and never goes below 0, so the larger text
            // fits the fixed height.
            int extraLineSpace = Math.max(0, getLineHeight() - measureView.getLineHeight()) * lines;
            int paddingY = Math.max(0, dp(6) - (extraLineSpace + 1) / 2);
            if (getMaxLines() != lines) {
                setMaxLines(lines);
            }
            if (getPaddingTop() != paddingY || getPaddingBottom() != paddingY) {
                setPadding(dp(4), paddingY, dp(4), paddingY);
            }
            // The height is forced to the measuring view's height, so rows keep the size of the
            // base text size.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    measureView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    private static final class OutlineViewHolder extends RecyclerView.ViewHolder {
        final TitleTextView titleView;
        final TextView briefView;
        final TextView countView;
        final TextView reportBadge;
        final LinearLayout childContainer;

        OutlineViewHolder(View itemView, TitleTextView titleView, TextView briefView,
                          TextView countView, TextView reportBadge, LinearLayout childContainer) {
            super(itemView);
            this.titleView = titleView;
            this.briefView = briefView;
            this.countView = countView;
            this.reportBadge = reportBadge;
            this.childContainer = childContainer;
        }
    }

    /**
     * Shows visibleEntries as indented rows with a child-count control. Every row tap goes to
     * onEntryClicked.
     */
    private final class OutlineAdapter extends RecyclerView.Adapter<OutlineViewHolder> {
        @Override
        public int getItemCount() {
            return visibleEntries.size();
        }

        @NonNull
        @Override
        public OutlineViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                    int viewType) {
            // Row layout: an indent container, then a column holding the title line (count, title,
            // staged badge) and a brief line.
            LinearLayout row = new LinearLayout(Activity_outline_graphics_mode.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

            LinearLayout childLines = new LinearLayout(Activity_outline_graphics_mode.this);
            childLines.setPadding(0, 0, dp(10), 0);
            row.addView(childLines, new LinearLayout.LayoutParams(-2, -1));

            TitleTextView title = new TitleTextView();
            title.setTextColor(getResources().getColor(R.color.TEXT));
            title.setMaxLines(2);
            title.setIncludeFontPadding(false);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setPadding(dp(4), dp(6), dp(4), dp(6));
            LinearLayout textColumn = new LinearLayout(Activity_outline_graphics_mode.this);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            LinearLayout titleLine = new LinearLayout(Activity_outline_graphics_mode.this);
            titleLine.setGravity(Gravity.CENTER_VERTICAL);
            titleLine.setBaselineAligned(false);
            titleLine.setMinimumHeight(dp(32));
            titleLine.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView reportBadge = new TextView(Activity_outline_graphics_mode.this);
            reportBadge.setText("\u62a5");
            reportBadge.setTextSize(9);
            reportBadge.setIncludeFontPadding(false);
            reportBadge.setTextColor(getResources().getColor(R.color.TEXT));
            reportBadge.setAlpha(0.18f);
            reportBadge.setPadding(dp(4), 0, dp(6), 0);
            reportBadge.setContentDescription("\u5df2\u52a0\u5165\u60c5\u62a5");
            titleLine.addView(reportBadge, new LinearLayout.LayoutParams(-2, -2));
            textColumn.addView(titleLine, new LinearLayout.LayoutParams(-1, -2));
            TextView brief = new TextView(Activity_outline_graphics_mode.this);
            brief.setTextColor(getResources().getColor(R.color.TEXT));
            brief.setTextSize(11);
            brief.setMaxLines(2);
            brief.setPadding(dp(4), 0, dp(4), dp(4));
            textColumn.addView(brief, new LinearLayout.LayoutParams(-1, -2));
            row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1f));

            TextView count = new TextView(Activity_outline_graphics_mode.this);
            count.setGravity(Gravity.CENTER);
            count.setTextSize(11);
            count.setTextColor(getResources().getColor(R.color.TEXT));
            count.setIncludeFontPadding(false);
            count.setPadding(0, 0, dp(2), 0);
            count.setMinWidth(0);
            // Inserted at index 0, so the count comes before the title in its line.
            titleLine.addView(count, 0, new LinearLayout.LayoutParams(-2, -1));
            return new OutlineViewHolder(row, title, brief, count, reportBadge, childLines);
        }

        @Override
        public void onBindViewHolder(@NonNull OutlineViewHolder holder,
                                     int position) {
            RoleTreeManager.TreeNode node = visibleEntries.get(position);
            int depth = 0;
            // Depth counts ancestors that have roles, so the root is excluded. A first-level node
            // gets no indent lines and its grandchild gets two.
            for (RoleTreeManager.TreeNode parent = node.parent;
                 parent != null && parent.roles != null; parent = parent.parent) {
                depth++;
            }
            // Indent lines are rebuilt on every bind, because recycled holders may come from rows
            // at other depths.
            holder.childContainer.removeAllViews();
            for (int i = 0; i < depth; i++) {
                View line = new View(Activity_outline_graphics_mode.this);
                line.setBackgroundColor(getResources().getColor(R.color.TEXT));
                line.setAlpha(0.09f);
                LinearLayout.LayoutParams lineParams =
                        new LinearLayout.LayoutParams(dp(1), -1);
                lineParams.leftMargin = dp(13);
                holder.childContainer.addView(line, lineParams);
            }
            boolean selected = selectedUuid.equals(node.getUuid());
            int titleColor = titleColorFor(node);
            holder.titleView.setTextColor(titleColor);
            // Sizes scale with the font setting divided by 15. Example: a setting of 18 gives 1.2,
            // so the title is 15.6 sp and the brief 13.2 sp.
            float zoom = prefs.getFloat(keyPrefix + "font", 15f)
                    / 15f;
            float scaledSp = TITLE_TEXT_SIZE_DP * zoom;
            float densityPx = scaledSp * getResources().getDisplayMetrics().scaledDensity;
            // First-level rows get dp(ROOT_EXTRA_DP) more, and are also bold.
            holder.titleView.setTitleSize(densityPx
                    + (node.parent == outline.rootNode ? dp(ROOT_EXTRA_DP) : 0));
            holder.briefView.setTextSize(11 * zoom);
            holder.countView.setTextSize(11 * zoom);
            holder.reportBadge.setTextSize(9 * zoom);
            holder.reportBadge.setTextColor(titleColor);
            holder.reportBadge.setAlpha(0.18f);
            holder.briefView.setTextColor(titleColor);
            holder.titleView.setAlpha(0.87f);
            holder.briefView.setAlpha(0.87f);
            holder.titleView.setTypeface(null, selected || node.parent == outline.rootNode
                    ? Typeface.BOLD : Typeface.NORMAL);
            holder.briefView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            int flags = holder.titleView.getPaintFlags();
            holder.titleView.setPaintFlags(selected ? flags | Paint.UNDERLINE_TEXT_FLAG
                    : flags & ~Paint.UNDERLINE_TEXT_FLAG);
            holder.titleView.setText(highlightMatches(node.getTitle()));
            holder.reportBadge.setVisibility(node.roles.getIs_staged() == 1
                    ? View.VISIBLE : View.GONE);
            // Outside a search the snippet is empty, so the brief line stays hidden.
            String snippet = matchSnippet(node);
            holder.briefView.setText(highlightMatches(snippet));
            holder.briefView.setVisibility(TextUtils.isEmpty(snippet) ? View.GONE : View.VISIBLE);
            holder.countView.setText(String.valueOf(node.children.size()));
            boolean collapsed = leftCollapsedIds.contains(node.getUuid());
            holder.countView.setTypeface(null, collapsed ? Typeface.BOLD : Typeface.NORMAL);
            holder.countView.setTextColor(getResources().getColor(collapsed
                    ? R.color.CELLSELECTED : R.color.TEXT));
            holder.countView.setAlpha(collapsed ? 0.54f : 0.18f);
            holder.countView.setVisibility(node.children.isEmpty() ? View.GONE : View.VISIBLE);
            // The description states what a tap would do: fold or unfold a selected row, or select
            // and locate an unselected one.
            holder.countView.setContentDescription((selected
                    ? collapsed ? "展开" : "折叠" : "选中并定位") + node.getTitle()
                    + "，" + node.children.size() + "条直接下级设定");
            holder.countView.setEnabled(!node.children.isEmpty());
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            holder.itemView.setOnClickListener(v -> onItemClick(node, v));
            holder.countView.setOnClickListener(v -> onCountClick(node, v));
        }

        /**
         * Uses the outline title colour stored in the role's time model. An empty or unparsable
         * value falls back to the theme text colour.
         */
        private int titleColorFor(RoleTreeManager.TreeNode node) {
            String hex = node.roles.loadTimeModel().getOutLine_titleColor();
            if (!TextUtils.isEmpty(hex)) {
                try {
                    return Color.parseColor(hex);
                } catch (IllegalArgumentException ignored) {
                }
            }
            return getResources().getColor(R.color.TEXT);
        }

        /**
         * Row taps and count taps both go to onEntryClicked, so each selects first and folds on a
         * second tap.
         */
        private void onItemClick(RoleTreeManager.TreeNode node, View view) {
            onEntryClicked(node.getUuid());
        }

        private void onCountClick(RoleTreeManager.TreeNode node, View view) {
            onEntryClicked(node.getUuid());
        }
    }
}
