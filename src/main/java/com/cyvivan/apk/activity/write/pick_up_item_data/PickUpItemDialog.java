/*
 * Shows a full-screen picker dialog where the user chooses one record of a book (roles, articles,
 * volumes, inspirations, maps, drafts or rich-text drafts) and receives it as JSON. Options arrive
 * as a JSON string in the fragment arguments. onCreateView parses them, builds the view tree in
 * code, restores the last active type from a stored setting, and fills the list through
 * applyFilter. applyFilter reloads the active type's records from DataSyncManager, filters them
 * into the shared items list, and ChunkAdapter renders that list. Confirming a selected row builds
 * the result JSON, dismisses the dialog, then calls the OnPickListener; the close, cancel and back
 * actions and a left-edge swipe all dismiss without calling it.
 */
package com.cyvivan.apk.activity.write.pick_up_item_data;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.treeview.TreeUtils;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The listener is kept only in a field, not in the arguments Bundle, so an instance the system
 * recreates has a null listener until setListener is called again; confirmSelection then dismisses
 * without reporting anything.
 */
public class PickUpItemDialog extends DialogFragment {

    /**
     * Receives the object built by buildResultJson; it is called after dismissDialog has been
     * requested.
     */
    public interface OnPickListener {
        void onPicked(JSONObject resultJson);
    }

    /**
     * key is the plural name used for chips, lookups, the saved setting and loadItemsForType;
     * label is the chip text and part of the search hint; chunkType is the camel-case name written
     * into the result's "chunkType" field.
     */
    private static class TypeInfo {
        final String key;
        final String label;
        final String chunkType;

        TypeInfo(String key, String label, String chunkType) {
            this.key = key;
            this.label = label;
            this.chunkType = chunkType;
        }
    }

    /**
     * A swipe qualifies only if it goes down within 28dp of the screen's left edge and then
     * travels more than 80dp to the right; at density 3 that is 84px and 240px.
     */
    private static final int EDGE_SWIPE_DP = 28;
    private static final int SWIPE_DISTANCE_DP = 80;

    /**
     * Ordered and free of duplicate keys; its order sets the chip order and the fallback active
     * type.
     */
    private final List<TypeInfo> types = new ArrayList<>();
    /**
     * Rows of the active type after filtering; the adapter and onItemClick both index into it, so
     * each change must be followed by refreshList to notify the adapter.
     */
    private final List<basicModel> items = new ArrayList<>();
    /**
     * Neither set removes rows from the list: existing UUIDs only dim a row, while ignored UUIDs
     * dim it and block confirmation.
     */
    private final Set<String> existingUuids = new HashSet<>();
    private final Set<String> ignoredUuids = new HashSet<>();

    private OnPickListener listener;
    private ChunkAdapter adapter;
    /**
     * Rows are matched to this by UUID in getView; it is reset to null whenever the type or search
     * text changes, so confirming then shows the "choose first" toast.
     */
    private basicModel selectedItem;

    private String bookUuid = "";
    /**
     * Suffix of the settings key that remembers the last active type, letting different callers
     * keep separate remembered tabs.
     */
    private String storageKey = "draft_rt_model_ref";
    private String confirmText = "插入";
    /**
     * Holds a TypeInfo key; it stays empty until onCreateView resolves it.
     */
    private String activeType = "";
    private String searchText = "";

    private EditText searchInput;
    private TextView countText;
    private ImageButton clearButton;
    private ListView listView;
    private Button closeButton;
    private Button confirmButton;
    private LinearLayout chipContainer;

    /**
     * Shared by all six touch listeners, since each one forwards to handleEdgeSwipe; the state
     * spans one gesture from ACTION_DOWN to ACTION_UP or ACTION_CANCEL.
     */
    private float touchStartX = 0;
    private float touchStartY = 0;
    private boolean edgeSwiping = false;

    public static PickUpItemDialog newInstance(String optionsJson, OnPickListener listener) {
        PickUpItemDialog dialog = new PickUpItemDialog();
        Bundle args = new Bundle();
        // A null options string becomes "{}", so readOptions always parses an object.
        args.putString("optionsJson", optionsJson == null ? "{}" : optionsJson);
        dialog.setArguments(args);
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(OnPickListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before buildLayout, which uses confirmText for the confirm button, and before
        // readSavedActiveType, which builds its key from storageKey.
        readOptions();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // A window feature has to be requested before the dialog's content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCancelable(true);
            dialog.setCancelable(true);
            // A touch outside the panel does not cancel the dialog; back-key handling goes through
            // onDialogKey instead of the default cancel.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener((dlg, keyCode, event) -> onDialogKey(dlg, keyCode, event));
        }
        View root = buildLayout();
        // The adapter can only be attached after buildLayout has assigned listView.
        adapter = new ChunkAdapter();
        listView.setAdapter(adapter);
        setupListeners();
        // The stored type may be empty or may not be among this call's types; then the first type
        // is used, and since loadTypes never leaves types empty, activeType always ends up a valid
        // key.
        activeType = readSavedActiveType();
        if (findTypeByKey(activeType) == null && !types.isEmpty()) {
            activeType = types.get(0).key;
        }
        rebuildTypeChips();
        // Loads and filters the rows for the resolved type and updates the hint and count.
        applyFilter(1);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Window size is set here because the dialog would otherwise wrap its content;
        // MATCH_PARENT in both directions lets the translucent root cover the screen, and
        // ADJUST_RESIZE shrinks the list above the soft keyboard.
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    private void readOptions() {
        // Both camel-case and snake_case option names are accepted; the camel-case one is read
        // first and the snake_case one is only its fallback, so {"book_uuid":"b1"} gives bookUuid
        // "b1".
        String json = getArguments() == null ? "{}" : getArguments().getString("optionsJson", "{}");
        try {
            JSONObject options = new JSONObject(json);
            bookUuid = options.optString("bookUuid", options.optString("book_uuid", ""));
            confirmText = options.optString("confirmText", options.optString("confirmBtnText", "插入"));
            storageKey = options.optString("activeTypeStorageKey", options.optString("storageKey", "draft_rt_model_ref"));
            loadTypes(options.optJSONArray("types"));
            readUuidSet(options.optJSONArray("existingUUIDList"), existingUuids);
            readUuidSet(options.optJSONArray("ignoreUUIDList"), ignoredUuids);
        } catch (Exception ignored) {
            // A parse failure leaves bookUuid empty and uses the six default types, so every type
            // then lists no rows.
            loadTypes(null);
        }
    }

    /**
     * A missing or empty array gives six default types in a fixed order, without inspirations.
     * Otherwise input order is kept, singular or camel-case names map to the same type, and
     * repeats are dropped after mapping: ["role","roles","article"] gives roles, articles. An
     * array of only unknown names falls back to roles alone.
     */
    private void loadTypes(@Nullable JSONArray array) {
        types.clear();
        if (array == null || array.length() == 0) {
            addTypeIfSupported("roles");
            addTypeIfSupported("articles");
            addTypeIfSupported("book_volumes");
            addTypeIfSupported("book_draft_rts");
            addTypeIfSupported("book_maps");
            addTypeIfSupported("book_drafts");
            return;
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            TypeInfo type = typeForKey(array.optString(i));
            if (type != null && !seen.contains(type.key)) {
                seen.add(type.key);
                types.add(type);
            }
        }
        if (types.isEmpty()) {
            addTypeIfSupported("roles");
        }
    }

    /**
     * Each call builds a new TypeInfo, so types are compared by key, as findTypeByKey does, never
     * by reference.
     */
    @Nullable
    private TypeInfo typeForKey(String key) {
        if ("role".equals(key) || "roles".equals(key)) return new TypeInfo("roles", "设定", "role");
        if ("article".equals(key) || "articles".equals(key)) return new TypeInfo("articles", "文章", "article");
        if ("bookVolume".equals(key) || "book_volumes".equals(key)) return new TypeInfo("book_volumes", "分卷", "bookVolume");
        if ("inspiration".equals(key) || "inspirations".equals(key)) return new TypeInfo("inspirations", "灵感", "inspiration");
        if ("bookMap".equals(key) || "book_maps".equals(key)) return new TypeInfo("book_maps", "地图", "bookMap");
        if ("bookDraft".equals(key) || "book_drafts".equals(key)) return new TypeInfo("book_drafts", "手稿", "bookDraft");
        if ("bookDraftRt".equals(key) || "book_draft_rts".equals(key)) return new TypeInfo("book_draft_rts", "文档", "bookDraftRt");
        return null;
    }

    private void addTypeIfSupported(String key) {
        TypeInfo type = typeForKey(key);
        if (type != null) types.add(type);
    }

    /**
     * Builds the whole hierarchy in code and assigns the view fields that setupListeners,
     * rebuildTypeChips and applyFilter use, so it must run first. The root is a translucent black
     * scrim padded around a rounded panel holding the chip header, search row, list and action
     * row.
     */
    private View buildLayout() {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(toPx(10), toPx(30), toPx(10), toPx(30));
        root.setBackgroundColor(0x88000000);
        // The root, panel, header, chip scroller, search row and list each forward to
        // handleEdgeSwipe, so the gesture is seen whichever of them receives the touch; returning
        // false except on dismissal keeps scrolling and clicks working.
        root.setOnTouchListener((v, event) -> onPanelTouch(v, event));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, toPx(10), 0, toPx(10));
        panel.setBackground(createPanelBackground());
        panel.setOnTouchListener((v, event) -> onInnerPanelTouch(v, event));
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(getColor2(R.color.BG));
        header.setOnTouchListener((v, event) -> onChipRowTouch(v, event));
        HorizontalScrollView chipScroll = new HorizontalScrollView(context);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setOnTouchListener((v, event) -> onChipScrollTouch(v, event));
        chipContainer = new LinearLayout(context);
        chipContainer.setOrientation(LinearLayout.HORIZONTAL);
        chipScroll.addView(chipContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPx(44)));
        // Width 0 with weight 1 lets the chip scroller take the space the close button leaves.
        header.addView(chipScroll, new LinearLayout.LayoutParams(0, toPx(44), 1));

        closeButton = new Button(context);
        closeButton.setText("关闭");
        closeButton.setTextSize(15);
        closeButton.setTypeface(null, Typeface.BOLD);
        closeButton.setAllCaps(false);
        closeButton.setMinWidth(0);
        closeButton.setMinimumWidth(0);
        closeButton.setMinHeight(0);
        closeButton.setMinimumHeight(0);
        closeButton.setIncludeFontPadding(false);
        closeButton.setPadding(toPx(12), 0, toPx(4), 0);
        closeButton.setTextColor(getColor2(R.color.TEXT));
        closeButton.setBackgroundColor(getColor2(R.color.BG));
        header.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPx(44)));

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(44));
        headerParams.setMargins(toPx(10), 0, toPx(10), 0);
        panel.addView(header, headerParams);

        LinearLayout searchRow = new LinearLayout(context);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setOnTouchListener((v, event) -> onSearchRowTouch(v, event));
        searchInput = new EditText(context);
        searchInput.setSingleLine(true);
        searchInput.setHint("搜索内容");
        searchInput.setTextColor(getColor2(R.color.INPUTTEXT));
        searchInput.setHintTextColor(getColor2(R.color.TEXTHINT));
        searchInput.setTextSize(14);
        searchInput.setAlpha(0.87f);
        searchInput.setPadding(toPx(13), 0, toPx(6), 0);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        // The input takes the leftover width; the count label and clear button start as GONE until
        // there is text or focus.
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, toPx(34), 1));

        countText = new TextView(context);
        countText.setSingleLine(true);
        countText.setTextSize(14);
        countText.setTextColor(getColor2(R.color.TEXT));
        countText.setAlpha(0.38f);
        countText.setVisibility(View.GONE);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPx(34));
        countParams.setMargins(0, 0, toPx(5), 0);
        searchRow.addView(countText, countParams);

        clearButton = new ImageButton(context);
        clearButton.setVisibility(View.GONE);
        clearButton.setBackgroundColor(Color.TRANSPARENT);
        clearButton.setPadding(toPx(3), toPx(3), toPx(3), toPx(3));
        clearButton.setScaleType(ImageView.ScaleType.FIT_XY);
        clearButton.setImageResource(R.mipmap.ic_close_circle);
        clearButton.setAlpha(0.87f);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(toPx(34), toPx(34));
        clearParams.setMargins(0, 0, toPx(10), 0);
        searchRow.addView(clearButton, clearParams);

        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(44));
        searchParams.setMargins(toPx(10), 0, toPx(10), 0);
        panel.addView(searchRow, searchParams);

        listView = new ListView(context);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnTouchListener((v, event) -> onListTouch(v, event));
        // Height 0 with weight 1 makes the list fill the space between the search row and the
        // action row.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        panel.addView(listView, listParams);

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        Button cancelButton = createActionButton("取消");
        // Labelled from the options, which is why readOptions must already have run.
        confirmButton = createActionButton(confirmText);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, toPx(44), 1);
        cancelParams.gravity = Gravity.CENTER_VERTICAL;
        actions.addView(cancelButton, cancelParams);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, toPx(44), 1);
        confirmParams.gravity = Gravity.CENTER_VERTICAL;
        actions.addView(confirmButton, confirmParams);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(54));
        actionsParams.setMargins(toPx(10), 0, toPx(10), 0);
        panel.addView(actions, actionsParams);

        cancelButton.setOnClickListener(v -> onCancelClick(v));
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
        return root;
    }

    private void setupListeners() {
        closeButton.setOnClickListener(v -> onCloseClick(v));
        searchInput.setOnClickListener(v -> onSearchClick(v));
        searchInput.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChange(v, hasFocus));
        // Programmatic setText calls in clearSearch and onChipClick also reach this watcher, so
        // the filter reruns there too.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s == null ? "" : s.toString();
                // Each edit drops the selection, since the selected row may no longer be listed.
                selectedItem = null;
                applyFilter(1);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        clearButton.setOnClickListener(v -> onClearClick(v));
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    }

    /**
     * Builds a transparent, bold 20sp text button for the bottom action row.
     */
    private Button createActionButton(String text) {
        Button button = new Button(requireContext());
        button.setText(text);
        button.setTextSize(20);
        button.setAllCaps(false);
        button.setTextColor(getColor2(R.color.TEXT));
        button.setTypeface(null, Typeface.BOLD);
        button.setAlpha(.87f);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    @NonNull
    private GradientDrawable createPanelBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getColor2(R.color.BG));
        drawable.setCornerRadius(toPx(20));
        return drawable;
    }

    @NonNull
    private GradientDrawable createInputBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getColor2(R.color.WHITEORBLACK));
        drawable.setCornerRadius(toPx(10));
        return drawable;
    }

    @NonNull
    private GradientDrawable createSelectedChipBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getColor2(R.color.TEXT));
        drawable.setCornerRadius(toPx(10));
        return drawable;
    }

    @NonNull
    private ColorDrawable transparentDrawable() {
        return new ColorDrawable(Color.TRANSPARENT);
    }

    /**
     * Only the size of data is used, for the hint and the count; the rows themselves always come
     * from items through the adapter. For example, 12 filtered roles put 12 and the roles label
     * into the hint. The hint is skipped while searchInput is not yet built.
     */
    public void refreshList(List<basicModel> data) {
        if (searchInput != null) {
            TypeInfo type = findTypeByKey(activeType);
            String label = type == null ? "" : type.label;
            searchInput.setHint("搜索 / 添加 " + data.size() + " 条" + label + "…");
        }
        updateCountLabel(data.size());
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the set, and null just empties it; refreshList repaints row dimming without
     * reloading, because these UUIDs affect only appearance, not which rows are listed.
     */
    public void setExistingUuids(List<String> uuids) {
        existingUuids.clear();
        if (uuids != null) existingUuids.addAll(uuids);
        refreshList(items);
    }

    /**
     * Replaces the blocked set and repaints the rows without reloading; null empties the set.
     */
    public void setIgnoredUuids(List<String> uuids) {
        ignoredUuids.clear();
        if (uuids != null) ignoredUuids.addAll(uuids);
        refreshList(items);
    }

    public void dismissDialog() {
        // Unlike dismiss, this does not throw when called after the host has saved its state.
        dismissAllowingStateLoss();
    }

    /**
     * Reloads from DataSyncManager on every call, so each keystroke queries the data source again.
     * An active type that is not found empties the list and shows a count of zero.
     */
    public void applyFilter(int ignored) {
        items.clear();
        TypeInfo active = findTypeByKey(activeType);
        if (active == null) {
            refreshList(new ArrayList<>());
            return;
        }
        List<basicModel> loaded = loadItemsForType(active.key);
        for (basicModel item : loaded) {
            // Null records and any with is_delete other than 0 are dropped.
            if (item == null || item.getIs_delete() != 0) continue;
            String title = item.getTitle() == null ? "" : item.getTitle();
            // A null title counts as empty, an empty search keeps everything, and the match is a
            // case-sensitive substring test: "an" keeps "Hannah" but drops "Anna".
            if (!TextUtils.isEmpty(searchText) && !title.contains(searchText)) continue;
            items.add(item);
        }
        refreshList(items);
    }

    /**
     * Matched against the plural TypeInfo keys, and any other value gives an empty list. An empty
     * bookUuid also yields an empty list, which is what happens when the options carry no book
     * UUID.
     */
    private List<basicModel> loadItemsForType(String chunkType) {
        List<basicModel> result = new ArrayList<>();
        if (TextUtils.isEmpty(bookUuid)) return result;
        if ("roles".equals(chunkType)) {
            // Roles come as a tree built under a fresh root; after flattening, only nodes whose
            // value is a basicModel are kept, so nodes that carry no model are skipped.
            TreeNode all = TreeNode.createRoot();
            TreeNode root = com.cyvivan.apk.db.DataSyncManager.getInstance().buildRoleTree(all, bookUuid);
            List<TreeNode> flat = TreeUtils.getAllNodes(root);
            for (TreeNode node : flat) {
                Object tag = node.getValue();
                if (tag instanceof basicModel) result.add((basicModel) tag);
            }
        } else if ("articles".equals(chunkType)) {
            result.addAll(com.cyvivan.apk.db.DataSyncManager.getInstance().getArticleArrInOrder(bookUuid));
        } else if ("book_volumes".equals(chunkType)) {
            result.addAll(com.cyvivan.apk.db.DataSyncManager.getInstance().getBookVolumesByBookUUID(bookUuid));
        } else if ("inspirations".equals(chunkType)) {
            result.addAll(com.cyvivan.apk.db.DataSyncManager.getInstance().getInspirationsByBookUuid(bookUuid, null));
        } else if ("book_maps".equals(chunkType)) {
            result.addAll(com.cyvivan.apk.db.DataSyncManager.getInstance().getBookMapsInOrder(bookUuid));
        } else if ("book_drafts".equals(chunkType)) {
            result.addAll(com.cyvivan.apk.db.DataSyncManager.getInstance().getDraftsInOrder(bookUuid));
        } else if ("book_draft_rts".equals(chunkType)) {
            result.addAll(com.cyvivan.apk.db.DataSyncManager.getInstance().getDraftRtsInOrder(bookUuid));
        }
        return result;
    }

    private String readSavedActiveType() {
        // The stored value may be missing or name a type this call does not offer, so onCreateView
        // validates it; null becomes "".
        Object value = com.cyvivan.apk.db.DataSyncManager.getInstance().getSpValue("pick_up_item_data_active_type:" + storageKey, "");
        return value == null ? "" : String.valueOf(value);
    }

    private void saveActiveType() {
        // Called only from onChipClick, so the remembered tab changes only on an explicit chip
        // tap.
        com.cyvivan.apk.db.DataSyncManager.getInstance().saveSetting("pick_up_item_data_active_type:" + storageKey, activeType);
    }

    @Nullable
    private TypeInfo findTypeByKey(String key) {
        for (TypeInfo type : types) {
            if (type.key.equals(key)) return type;
        }
        return null;
    }

    /**
     * The target is cleared first, so an absent array empties it; entries are trimmed and blanks
     * skipped, so [" a1 ", "", "a1"] gives {"a1"}.
     */
    private void readUuidSet(@Nullable JSONArray array, Set<String> target) {
        target.clear();
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            String uuid = array.optString(i, "").trim();
            if (!TextUtils.isEmpty(uuid)) target.add(uuid);
        }
    }

    /**
     * An empty or null UUID never counts as ignored, whatever the set holds.
     */
    private boolean isIgnored(String uuid) {
        return !TextUtils.isEmpty(uuid) && ignoredUuids.contains(uuid);
    }

    /**
     * An empty or null UUID never counts as existing.
     */
    private boolean isExisting(String uuid) {
        return !TextUtils.isEmpty(uuid) && existingUuids.contains(uuid);
    }

    /**
     * Recreates every chip on each call so the selected styling follows activeType; the active
     * chip shows BG-colored text on a TEXT-colored rounded fill, and the others show TEXT-colored
     * text on a transparent background.
     */
    private void rebuildTypeChips() {
        chipContainer.removeAllViews();
        for (TypeInfo type : types) {
            Button chip = new Button(requireContext());
            chip.setText(type.label);
            chip.setTextSize(15);
            chip.setAllCaps(false);
            chip.setTypeface(null, Typeface.NORMAL);
            chip.setMinWidth(0);
            chip.setMinimumWidth(0);
            chip.setMinHeight(0);
            chip.setMinimumHeight(0);
            chip.setIncludeFontPadding(false);
            chip.setPadding(toPx(8), 0, toPx(8), 0);
            chip.setTextColor(getColor2(type.key.equals(activeType) ? R.color.BG : R.color.TEXT));
            chip.setBackground(type.key.equals(activeType) ? createSelectedChipBackground() : transparentDrawable());
            chip.setOnClickListener(v -> onChipClick(type, v));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPx(36));
            params.setMargins(0, toPx(4), toPx(4), toPx(4));
            chipContainer.addView(chip, params);
        }
    }

    /**
     * Reads the EditText's current text rather than searchText. Empty text hides the count, and
     * hides the clear button only when the input lacks focus, because onSearchFocusChange shows it
     * on focus; other text shows the count, such as 3 for three matches, and the clear button.
     */
    private void updateCountLabel(int count) {
        if (countText == null || searchInput == null) return;
        if (TextUtils.isEmpty(searchInput.getText())) {
            countText.setText("");
            countText.setVisibility(View.GONE);
            if (clearButton != null && !searchInput.hasFocus()) clearButton.setVisibility(View.GONE);
        } else {
            countText.setText("共 " + count + " 条");
            countText.setVisibility(View.VISIBLE);
            if (clearButton != null) clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the count even when its text is empty, as when the input gains focus before any
     * typing.
     */
    private void showClearButton() {
        if (clearButton != null) clearButton.setVisibility(View.VISIBLE);
        if (countText != null) countText.setVisibility(View.VISIBLE);
    }

    /**
     * setText runs while the input still has focus, so the watcher's updateCountLabel leaves the
     * clear button visible; after clearFocus, the clear button and count are hidden explicitly.
     */
    private void clearSearch() {
        searchText = "";
        searchInput.setText("");
        searchInput.clearFocus();
        hideKeyboard();
        if (clearButton != null) clearButton.setVisibility(View.GONE);
        if (countText != null) {
            countText.setText("");
            countText.setVisibility(View.GONE);
        }
        selectedItem = null;
        applyFilter(1);
    }

    private void hideKeyboard() {
        try {
            // Failures are swallowed, for example when requireActivity throws because the fragment
            // is detached.
            InputMethodManager manager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    private void focusAndShowKeyboard(EditText input) {
        input.requestFocus();
        // Posting defers showSoftInput until after the focus request has taken effect; the IME can
        // ignore a request for a view that is not focused yet.
        input.post(() -> showKeyboard(input));
    }

    private void showKeyboard(EditText input) {
        InputMethodManager manager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Blocks a missing or ignored selection with a toast. Otherwise the result uses the current
     * active type, which matches the item because changing type clears the selection, and the
     * listener is called only after dismissal is requested.
     */
    private void confirmSelection() {
        if (selectedItem == null) {
            com.cyvivan.apk.db.DataSyncManager.getInstance().showToast("请先选择一个数据", com.cyvivan.apk.db.DataSyncManager.TOAST_INFO);
            return;
        }
        if (isIgnored(selectedItem.getUuid())) {
            com.cyvivan.apk.db.DataSyncManager.getInstance().showToast("无法使用本项", com.cyvivan.apk.db.DataSyncManager.TOAST_INFO);
            return;
        }
        JSONObject result = buildResultJson(selectedItem, findTypeByKey(activeType));
        dismissDialog();
        if (listener != null) listener.onPicked(result);
    }

    /**
     * The result has the shape {"chunkType": ..., "chunkDate": {uuid, title, brief, modify_at,
     * book_uuid}}; an empty title gets a placeholder and a null brief becomes "". A JSON error is
     * swallowed, leaving whatever was put so far.
     */
    private JSONObject buildResultJson(basicModel item, @Nullable TypeInfo type) {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            result.put("chunkType", type == null ? "" : type.chunkType);
            data.put("uuid", item.getUuid());
            data.put("title", TextUtils.isEmpty(item.getTitle()) ? "未命名" : item.getTitle());
            data.put("brief", item.getBrief() == null ? "" : item.getBrief());
            data.put("modify_at", item.getModify_at());
            data.put("book_uuid", getBookUuid(item));
            result.put("chunkDate", data);
        } catch (Exception ignored) {}
        return result;
    }

    // Dismisses the dialog on a rightward swipe that starts near the left screen edge.
    private boolean handleEdgeSwipe(MotionEvent event) {
        if (event == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                // Raw coordinates are screen-based, so the edge is measured from the screen's left
                // side, not the panel's.
                edgeSwiping = touchStartX <= toPx(EDGE_SWIPE_DP);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!edgeSwiping) return false;
                float moveX = event.getRawX() - touchStartX;
                float moveY = Math.abs(event.getRawY() - touchStartY);
                // At density 2, a move of 200px right and 100px down dismisses (200 > 160 and 200
                // > 140); with 150px down it does not (200 < 210). Clearing the flag first stops
                // later moves in the same gesture from dismissing again, and returning true
                // consumes the event.
                if (moveX > toPx(SWIPE_DISTANCE_DP) && moveX > moveY * 1.4f) {
                    edgeSwiping = false;
                    dismissDialog();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                edgeSwiping = false;
                return false;
            default:
                return false;
        }
    }

    private int getColor2(int color) {
        return requireContext().getResources().getColor(color);
    }

    private int toPx(int dp) {
        // Rounds to the nearest pixel: 28dp at density 2.625 is 73.5 + 0.5, which truncates to 74.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String formatTime(long value) {
        // Zero or negative times, such as an unset modify_at, show as blank subtitles.
        if (value <= 0) return "";
        // Values below 10^10 are taken as seconds and converted to milliseconds.
        long ms = value < 10000000000L ? value * 1000L : value;
        // For example, 1,500,000,000 is below the threshold and becomes 1,500,000,000,000 ms
        // before formatting with style code 3.
        return TOOLS.getFormatTimes(ms, 3);
    }

    /**
     * basicModel exposes no book UUID in this code, so each known subclass is cast; any other type
     * yields "".
     */
    public static String getBookUuid(basicModel item) {
        if (item instanceof roles) return ((roles) item).getBook_uuid();
        if (item instanceof articles) return ((articles) item).getBook_uuid();
        if (item instanceof book_volumes) return ((book_volumes) item).getBook_uuid();
        if (item instanceof inspirations) return ((inspirations) item).getBook_uuid();
        if (item instanceof book_maps) return ((book_maps) item).getBook_uuid();
        if (item instanceof book_drafts) return ((book_drafts) item).getBook_uuid();
        if (item instanceof book_draft_rts) return ((book_draft_rts) item).getBook_uuid();
        return "";
    }

    /**
     * The six touch handlers below all share one gesture state through handleEdgeSwipe.
     */
    private boolean onPanelTouch(View v, MotionEvent event) {
        return handleEdgeSwipe(event);
    }

    private boolean onInnerPanelTouch(View v, MotionEvent event) {
        return handleEdgeSwipe(event);
    }

    private boolean onChipRowTouch(View v, MotionEvent event) {
        return handleEdgeSwipe(event);
    }

    private boolean onChipScrollTouch(View v, MotionEvent event) {
        return handleEdgeSwipe(event);
    }

    private boolean onSearchRowTouch(View v, MotionEvent event) {
        return handleEdgeSwipe(event);
    }

    private boolean onListTouch(View v, MotionEvent event) {
        return handleEdgeSwipe(event);
    }

    private void onCloseClick(View v) {
        dismissDialog();
    }

    private void onSearchClick(View v) {
        focusAndShowKeyboard(searchInput);
    }

    /**
     * Gaining focus shows the clear button and count; losing it hides the keyboard.
     */
    private void onSearchFocusChange(View v, boolean hasFocus) {
        if (hasFocus) showClearButton();
        else hideKeyboard();
    }

    private void onClearClick(View v) {
        clearSearch();
    }

    private void onCancelClick(View v) {
        dismissDialog();
    }

    private void onConfirmClick(View v) {
        confirmSelection();
    }

    /**
     * An ignored row can still be selected and highlighted; the toast only warns, and
     * confirmSelection blocks its use.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedItem = items.get(position);
        adapter.notifyDataSetChanged();
        if (isIgnored(selectedItem.getUuid())) {
            com.cyvivan.apk.db.DataSyncManager.getInstance().showToast("无法使用本项", com.cyvivan.apk.db.DataSyncManager.TOAST_INFO);
        }
    }

    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP and returning true keeps the dialog's default back handling
        // from also running; ACTION_DOWN returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismissDialog();
            return true;
        }
        return false;
    }

    /**
     * Switching type clears the selection and the search, saves the choice, restyles the chips,
     * and reloads the rows for the new type.
     */
    private void onChipClick(TypeInfo type, View v) {
        activeType = type.key;
        selectedItem = null;
        searchText = "";
        searchInput.setText("");
        saveActiveType();
        rebuildTypeChips();
        applyFilter(1);
    }

    /**
     * Reads the outer items list directly, and an item's id is its position, so both change
     * whenever applyFilter reloads.
     */
    private class ChunkAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            View row = convertView;
            // Row views are built in code once and reused through the ItemViewHolder stored in the
            // row's tag.
            if (row == null) {
                holder = new ItemViewHolder();
                LinearLayout root = new LinearLayout(requireContext());
                row = root;
                root.setOrientation(LinearLayout.HORIZONTAL);
                root.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout textColumn = new LinearLayout(requireContext());
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setGravity(Gravity.CENTER_VERTICAL);
                textColumn.setPadding(toPx(14), toPx(6), 0, toPx(6));
                holder.titleView = new TextView(requireContext());
                holder.titleView.setSingleLine(true);
                holder.titleView.setTextSize(17);
                holder.titleView.setTextColor(getColor2(R.color.TEXT));
                holder.subtitleView = new TextView(requireContext());
                holder.subtitleView.setSingleLine(true);
                holder.subtitleView.setTextSize(12);
                holder.subtitleView.setTextColor(getColor2(R.color.TEXTHINT));
                textColumn.addView(holder.titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(26)));
                textColumn.addView(holder.subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(20)));
                root.addView(textColumn, new LinearLayout.LayoutParams(0, toPx(58), 1));

                holder.actionButton = new Button(requireContext());
                holder.actionButton.setAllCaps(false);
                holder.actionButton.setTextSize(12);
                holder.actionButton.setMinWidth(0);
                holder.actionButton.setMinimumWidth(0);
                holder.actionButton.setMinHeight(0);
                holder.actionButton.setMinimumHeight(0);
                holder.actionButton.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(toPx(88), toPx(36));
                actionParams.setMargins(0, 0, toPx(6), 0);
                root.addView(holder.actionButton, actionParams);
                root.setTag(holder);
            } else {
                holder = (ItemViewHolder) row.getTag();
            }

            basicModel item = items.get(position);
            boolean ignored = isIgnored(item.getUuid());
            // Matched by UUID, not reference, so a selected record still highlights when it is a
            // different object with the same UUID.
            boolean selected = selectedItem != null && item.getUuid().equals(selectedItem.getUuid());
            boolean exists = isExisting(item.getUuid());

            holder.titleView.setText(TextUtils.isEmpty(item.getTitle()) ? "未命名" : item.getTitle());
            holder.titleView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            // Existing and ignored rows are both dimmed, but only ignored ones are blocked from
            // confirmation.
            holder.titleView.setAlpha(ignored || exists ? 0.38f : 0.87f);
            holder.subtitleView.setText(formatTime(item.getModify_at()));

            holder.actionButton.setText(ignored ? "无法使用本项" : confirmText);
            // INVISIBLE rather than GONE keeps each row's text column the same width whether or
            // not the row is selected.
            holder.actionButton.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            holder.actionButton.setEnabled(selected && !ignored);
            holder.actionButton.setTextColor(ignored ? getColor2(R.color.TEXTHINT) : getColor2(R.color.TEXT));
            holder.actionButton.setAlpha(0.54f);
            holder.actionButton.setBackgroundColor(Color.TRANSPARENT);
            // Re-set on every bind so a recycled row's button captures its current item rather
            // than the one it first showed.
            holder.actionButton.setOnClickListener(v -> {
                selectedItem = item;
                notifyDataSetChanged();
                confirmSelection();
            });

            // Only the selected row gets the highlight background; every other row is reset to
            // transparent, since recycled views keep old colors.
            row.setBackgroundColor(selected ? getColor2(R.color.CELLEXPORTBG) : Color.TRANSPARENT);
            return row;
        }
    }

    /**
     * Caches a row's child views in its tag so rebinding avoids rebuilding them.
     */
    private static class ItemViewHolder {
        TextView titleView;
        TextView subtitleView;
        Button actionButton;
    }
}
