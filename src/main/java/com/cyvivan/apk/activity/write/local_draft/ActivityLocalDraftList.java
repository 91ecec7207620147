/*
 * Lists locally saved drafts in one of two modes, local drafts or emergency restore points, or
 * only the drafts of one owner when the launching intent carries both filter extras. DraftLoadTask
 * reads the drafts off the main thread into allDrafts. In the normal local mode,
 * groupDraftsByClassify builds per-classify lists and buttons, and filterVisibleDrafts copies the
 * chosen subset into visibleDrafts, which DraftAdapter renders. A folder chosen in the system
 * picker starts ExternalBackupTask, which exports drafts to that folder; while it runs, backupTask
 * is non-null and delete and clear actions are blocked. Delete, clear and backup tasks all end by
 * calling reloadDrafts, and the chosen mode and classify are saved through DataSyncManager
 * settings.
 */
package com.cyvivan.apk.activity.write.local_draft;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.ThreeActionWindow;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;
import event.MessageEvent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for browsing, opening, deleting and backing up local drafts; every list field is read
 * and written only on the main thread, except where a task's doInBackground reads visibleDrafts or
 * the filter fields.
 */
public class ActivityLocalDraftList extends Activity_base {

    private static final String MODE_LOCAL = "local";
    /**
     * Value saved under KEY_MODE_SELECTED for emergency mode; emergencyMode is true only when the
     * saved value equals this constant exactly.
     */
    private static final String MODE_EMERGENCY = "eme\rgency";
    /**
     * Text sizes in sp that styleTitle applies to the selected and unselected mode titles.
     */
    private static final float SELECTED_TITLE_SIZE = 22f, UNSELECTED_TITLE_SIZE = 12f;

    /**
     * Intent extras; filtering is on only when both chunk type and owner uuid are non-empty, and
     * the owner title is used only for display.
     */
    public static final String EXTRA_FILTER_CHUNK_TYPE = "filter_chunk_type";
    public static final String EXTRA_FILTER_OWNER_UUID = "filter_owner_uuid";
    public static final String EXTRA_FILTER_OWNER_TITLE = "filter_owner_title";

    /**
     * Request code matched in onActivityResult to recognise the folder picker's result.
     */
    private static final int REQUEST_CODE_OPEN_TREE = 10086;

    /**
     * These labels are shown on the classify buttons and are also the keys of draftsByClassify;
     * the two KEY_ strings are setting keys.
     */
    private static final String CLASSIFY_ALL = "全部", CLASSIFY_ARTICLE = "文章",
            CLASSIFY_DOCUMENT = "文档", CLASSIFY_INSPIRATION = "灵感", CLASSIFY_SETTINGS = "设定",

    KEY_CLASSIFY_SELECTED = "display_local_draft_classify_selected",
            KEY_MODE_SELECTED = "display_local_draft_mode_selected";

    @BindView(R.id.local_draft_emergency_title)
    TextView emergencyTitleTV;
    @BindView(R.id.local_draft_owner_title)
    TextView ownerTitleTV;
    @BindView(R.id.local_draft_external_backup_status)
    TextView externalBackupStatusTV;
    @BindView(R.id.local_draft_clear_btn)
    TextView clearBtn;
    @BindView(R.id.local_draft_sync_progress)
    TextView syncProgressTV;
    @BindView(R.id.local_draft_storage_info)
    TextView storageInfoTV;
    @BindView(R.id.local_draft_empty)
    TextView emptyTV;
    @BindView(R.id.local_draft_recycler)
    RecyclerView recyclerView;
    // 分类标签布局引用
    @BindView(R.id.local_draft_indicator_ll)
    LinearLayout menuCV;
    @BindView(R.id.local_draft_indicator_layout)
    LinearLayout classifyMenuCVLayout;
    @BindView(R.id.local_draft_indicator_sv)
    HorizontalScrollView menuHSV;

    /**
     * Cached once in initViews and used by scrollClassifyToIndex as the visible width of the
     * classify strip.
     */
    private int screenWidth;
    private String filterChunkType, filterOwnerUuid, filterOwnerTitle;
    private boolean emergencyMode;

    /**
     * loadTask always refers to the newest load; older tasks see loadTask != this and drop their
     * results.
     */
    private DraftAdapter adapter;
    private DraftLoadTask loadTask;
    /**
     * Non-null from the start of an external backup until its onPostExecute; dialogs, clear and
     * delete buttons check it.
     */
    private ExternalBackupTask backupTask;

    private final List<LocalDraftStore.DraftItem> allDrafts = new ArrayList<>(), visibleDrafts = new ArrayList<>();//allDrafts完整列表，visibleDrafts当前筛选结果。

    /**
     * Rebuilt on every normal-mode load with an entry for each label in classifyNames, even when
     * the list is empty.
     */
    private Map<String, List<LocalDraftStore.DraftItem>> draftsByClassify = new HashMap<>();//按分类标签存储草稿，键为分类名，值为草稿列表

    private List<String> classifyNames = new ArrayList<>();//分类标签的名称列表（如"全部"、"文章"等）

    private final List<Button> classifyButtons = new ArrayList<>();//分类标签对应的Button UI组件列表，动态创建。

    /**
     * selectedClassify falls back to CLASSIFY_ALL when the stored label is empty or no longer
     * among the buttons.
     */
    private String selectedClassify = CLASSIFY_ALL, lastClassify = CLASSIFY_ALL;

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_local_draft_list);
        // initViews must run first because it creates the adapter that the load result and
        // updateStorageInfo notify.
        initViews();
        reloadDrafts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are not handled here.
        if (requestCode != REQUEST_CODE_OPEN_TREE) {
            return;
        }

        // The picker was cancelled or returned no folder, so no backup starts.
        if (resultCode != RESULT_OK || null == data || null == data.getData()) {
            return;
        }

        Uri treeUri = data.getData();
        // Keeps only the read and write grant bits, the ones takePersistableUriPermission accepts
        // from the result flags.
        int flags = data.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // A failure to persist the grant is ignored; the backup still starts with the grant the
        // picker gave.
        try {
            getContentResolver().takePersistableUriPermission(treeUri, flags);
        } catch (Exception ignore) {
        }

        // Only one backup runs at a time; a second folder result arriving during a backup is
        // dropped after its permission is taken.
        if (null != backupTask) {
            return;
        }

        backupTask = new ExternalBackupTask(treeUri);
        // Runs on the thread pool executor, so it does not wait behind tasks started with
        // execute() on the serial executor.
        backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void getMsgDone(MessageEvent msg) {
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled; a finished one has nothing to cancel.
        if (null != loadTask && AsyncTask.Status.FINISHED != loadTask.getStatus()) {
            loadTask.cancel(true);
        }
        if (null != backupTask) {
            // Cancelling makes publishThrottledProgress throw on the export's next progress
            // callback.
            backupTask.cancel(true);
        }
        loadingBarCancel();
        super.onDestroy();
    }

    private void initViews() {
        // The loading bar stays until the first load's onPostExecute or a backup's onPreExecute
        // cancels it.
        loadingBarShow();
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;

        // 获取传入筛选参数
        filterChunkType = getIntent().getStringExtra(EXTRA_FILTER_CHUNK_TYPE);
        filterOwnerUuid = getIntent().getStringExtra(EXTRA_FILTER_OWNER_UUID);
        filterOwnerTitle = getIntent().getStringExtra(EXTRA_FILTER_OWNER_TITLE);

        // In filtered mode emergencyMode stays false, so the load lists all drafts and then keeps
        // only the owner's.
        if (isOwnerFiltered()) {
            // 筛选模式：隐藏应急库、分类标签、外部保险
            findViewById(R.id.local_draft_root).setBackgroundColor(0x66000000);
            ownerTitleTV.setText("本地草稿┆" + (TextUtils.isEmpty(filterOwnerTitle) ? "" : filterOwnerTitle));
            emergencyTitleTV.setVisibility(View.GONE);
            classifyMenuCVLayout.setVisibility(View.GONE);
            externalBackupStatusTV.setVisibility(View.GONE);
            clearBtn.setText("清空所有草稿");
        } else {
            // 正常模式
            ownerTitleTV.setText("本地草稿箱");
            // A null setting value is treated as local mode.
            Object modeSelected = DataSyncManager.getInstance().getSpValue(KEY_MODE_SELECTED, MODE_LOCAL);
            this.emergencyMode = MODE_EMERGENCY.equals(null != modeSelected ? modeSelected.toString() : MODE_LOCAL);
            Object classifySelected = DataSyncManager.getInstance().getSpValue(KEY_CLASSIFY_SELECTED, CLASSIFY_ALL);
            // The stored value is cast to String; saveClassifySelection turns an empty value into
            // CLASSIFY_ALL and writes it back.
            this.saveClassifySelection((String) classifySelected);
            this.updateModeViews();
        }

        emptyTV.setVisibility(View.GONE);
        clearBtn.setOnClickListener(v -> showClearAllDialog());
        // Tapping a title switches modes; switchMode ignores the tap in filtered mode or when that
        // mode is already shown.
        ownerTitleTV.setOnClickListener(v -> switchMode(false));
        emergencyTitleTV.setOnClickListener(v -> switchMode(true));
        updateTitleStyles();
        externalBackupStatusTV.setOnClickListener(v -> showDualBackupPopup());
        updateExternalBackupStatus();

        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        adapter = new DraftAdapter();
        recyclerView.setAdapter(adapter);

        if (!isOwnerFiltered()) {
            // Posted 300 ms later; showBackupPrompt rechecks isFinishing and isDestroyed because
            // the activity may close in that time.
            new android.os.Handler().postDelayed(() -> {
                showBackupPrompt();
            }, 300);
        }
    }

    private boolean isOwnerFiltered() {
        // Both values are needed; a chunk type without an owner uuid, or the reverse, gives the
        // normal unfiltered view.
        return !TextUtils.isEmpty(filterChunkType) && !TextUtils.isEmpty(filterOwnerUuid);
    }

    private void showBackupPrompt() {
        // The prompt is skipped in emergency mode and after either of its buttons has been pressed
        // once, since both mark it prompted.
        if (isFinishing() || isDestroyed() || emergencyMode || LocalDraftStore.isBackupPrompted(getBaseContext())) {
            return;
        }

        mPopCommitWin = new ConfirmPopup(this, v -> {
            switch (v.getId()) {
                case R.id.pop_commit_cancel -> {
                    LocalDraftStore.markBackupPrompted(getBaseContext());
                    updateExternalBackupStatus();
                    mPopCommitWin.dismiss();
                }
                // Marks the prompt before opening the picker, so it is not shown again even if the
                // picker is cancelled.
                case R.id.pop_commit_commit -> {
                    LocalDraftStore.markBackupPrompted(getBaseContext());
                    mPopCommitWin.dismiss();
                    openBackupFolderPicker();
                }
            }
        });
        mPopCommitWin.setContentText("推荐把草稿同时备份到外部文件夹，这样即使 APP无法打开,或被卸载,也能找回草稿，双重保险。");
        mPopCommitWin.setCancelText("取消");
        mPopCommitWin.setCommitText("选择备份文件夹");
        mPopCommitWin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void showDualBackupPopup() {
        // A one-element array lets the listener lambda reach the popup, which a lambda cannot do
        // with the local variable it initialises.
        ThreeActionWindow[] popupHolder = new ThreeActionWindow[1];
        ThreeActionWindow popup = new ThreeActionWindow(this, v -> {
            switch (v.getId()) {
                case R.id.pop_three_action_top -> openBackupFolderPicker();
                case R.id.pop_three_action_middle -> {
                    // Turns backup off and refreshes the status text right away.
                    LocalDraftStore.clearBackupSettings(getBaseContext());
                    updateExternalBackupStatus();
                }
            }
            // Any of the three buttons closes the popup; taps on other views leave it open.
            if (R.id.pop_three_action_cancel == v.getId() || R.id.pop_three_action_top == v.getId() || R.id.pop_three_action_middle == v.getId()) {
                popupHolder[0].dismiss();
            }
        });
        popupHolder[0] = popup;
        popup.setTitleText("本地草稿双保险备份");
        popup.setTopText("重选备份文件夹");
        popup.setMiddleText("关闭双保险");
        popup.setCancelText("取消");
        popup.setTitleStyle(R.color.CELLSELECTED, 45, R.color.CELLSELECTED);
        popupHolder[0].showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void openBackupFolderPicker() {
        // 已有备份位置但双保险未开启时，先清除旧的备份设置
        if (LocalDraftStore.hasBackupUri(getBaseContext()) && !LocalDraftStore.hasBackupRoot(getBaseContext())) {
            LocalDraftStore.clearBackupSettings(getBaseContext());
            updateExternalBackupStatus();
        }

        DataSyncManager.getInstance().showToast("请选择用于存放云上写作草稿的文件夹", DataSyncManager.MSG_TYPE_CONFLICT);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        try {
            // Suggests a starting folder to the picker; if building that URI throws, the picker
            // opens at its default location.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, LocalDraftStore.getDocumentsRootUri());
        } catch (Exception ignore) {
        }
        // The chosen folder comes back through onActivityResult with REQUEST_CODE_OPEN_TREE.
        startActivityForResult(intent, REQUEST_CODE_OPEN_TREE);
    }

    private void switchMode(boolean emergency) {
        // No switch in filtered mode and no reload when the requested mode is already active.
        if (isOwnerFiltered() || emergencyMode == emergency) {
            return;
        }

        emergencyMode = emergency;
        // Saved so the next launch reopens in the same mode.
        DataSyncManager.getInstance().saveSetting(KEY_MODE_SELECTED, emergencyMode ? MODE_EMERGENCY : MODE_LOCAL);
        updateModeViews();
        // The loading bar is cancelled by the new DraftLoadTask's onPostExecute.
        loadingBarShow();
        reloadDrafts();
    }

    private void updateTitleStyles() {
        // In filtered mode only the owner title is shown, so it is always bold.
        if (isOwnerFiltered()) {
            ownerTitleTV.setTypeface(Typeface.DEFAULT_BOLD);
            return;
        }
        styleTitle(ownerTitleTV, !emergencyMode);
        styleTitle(emergencyTitleTV, emergencyMode);
    }

    private void styleTitle(TextView textView, boolean selected) {
        textView.setAlpha(selected ? 0.87f : 0.54f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? SELECTED_TITLE_SIZE : UNSELECTED_TITLE_SIZE);
        textView.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * Emergency mode hides the classify strip and backup status and right-aligns the storage line
     * in the highlight color.
     */
    private void updateModeViews() {
        updateTitleStyles();
        classifyMenuCVLayout.setVisibility(emergencyMode ? View.GONE : View.VISIBLE);
        externalBackupStatusTV.setVisibility(emergencyMode ? View.GONE : View.VISIBLE);
        storageInfoTV.setGravity(emergencyMode ? Gravity.END : Gravity.START);
        storageInfoTV.setTextColor(getResources().getColor(emergencyMode ? R.color.CELLSELECTED : R.color.TEXT));
        storageInfoTV.setAlpha(emergencyMode ? 0.54f : 0.28f);
        clearBtn.setText(emergencyMode ? "清空紧急恢复点" : "清空草稿箱");
        emptyTV.setText(emergencyMode ? "暂无紧急恢复点" : "暂无草稿");
    }

    /**
     * Builds one button per classifyNames entry in the same order, so index i in classifyButtons
     * matches classifyNames.get(i).
     */
    private void createClassifyButtons(Map<String, List<LocalDraftStore.DraftItem>> map) {
        menuCV.removeAllViews();
        classifyButtons.clear();

        for (int i = 0; i < classifyNames.size(); i++) {
            Button btn = new Button(getBaseContext());
            // Removes the default pressed-state elevation animation from the plain Button.
            btn.setStateListAnimator(null);
            btn.setAlpha(0.38f);
            btn.setBackground(null);
            btn.setTextColor(getResources().getColor(R.color.TEXT));
            btn.setMinWidth(0);
            btn.setMinHeight(0);
            btn.setAllCaps(false);
            btn.setMinimumWidth(0);
            btn.setMinimumHeight(0);
            btn.setPadding(TOOLS.dip2px(getBaseContext(), 10), 0, TOOLS.dip2px(getBaseContext(), 10), 0);

            String classifyName = classifyNames.get(i);
            // Adds the count after the label, e.g. a label with three drafts reads "文章 3"; after
            // groupDraftsByClassify every label is a key, so empty ones show 0.
            if (map.containsKey(classifyName)) {
                classifyName = classifyName + " " + map.get(classifyName).size();
            }

            btn.setText(classifyName);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, TOOLS.dip2px(getBaseContext(), 27));
            lp.setMargins(TOOLS.dip2px(getBaseContext(), 5), 0, 0, 0);
            menuCV.addView(btn, lp);
            classifyButtons.add(btn);
        }

        for (Button btn : classifyButtons) {
            btn.setOnClickListener(this::onClassifyButtonClicked);
        }
    }

    /**
     * Finds the clicked button by index, saves and highlights its label and refilters the list;
     * every other button is reset.
     */
    private void onClassifyButtonClicked(View v) {
        Button clicked = (Button) v;
        for (int i = 0; i < classifyButtons.size(); i++) {
            Button cur = classifyButtons.get(i);
            if (cur.equals(clicked)) {
                saveClassifySelection(classifyNames.get(i));
                highlightButton(cur);
                filterVisibleDrafts();
                scrollClassifyToIndex(i);
            } else {
                resetButtonStyle(cur);
            }
        }
    }

    /**
     * Scrolls only when the button sticks out past either edge of the window [scrollX, scrollX +
     * screenWidth].
     */
    private void scrollClassifyToIndex(int index) {
        if (index < 0 || index >= classifyButtons.size()) {
            return;
        }
        int btnX = (int) classifyButtons.get(index).getX();
        int btnW = classifyButtons.get(index).getWidth();
        int scrollX = menuHSV.getScrollX();
        if (btnX + btnW - scrollX > screenWidth || btnX - scrollX < 0) {
            // Puts the button's left edge at 0.2 of the width minus half its width from the left:
            // width 1000, btnX 1200, btnW 100, scrollX 0 gives 1300 > 1000, so it scrolls to 1200
            // - 200 + 50 = 1050.
            menuHSV.smoothScrollTo((int) (btnX - screenWidth * 0.2 + btnW / 2), 0);
        }
    }

    /**
     * Every draft goes into the all list; a draft whose type maps to a known label also goes into
     * that label's list, and unknown types appear only under all.
     */
    private void groupDraftsByClassify(List<LocalDraftStore.DraftItem> drafts) {
        classifyNames = new ArrayList<>();
        classifyNames.add(CLASSIFY_ALL);
        classifyNames.add(CLASSIFY_ARTICLE);
        classifyNames.add(CLASSIFY_DOCUMENT);
        classifyNames.add(CLASSIFY_INSPIRATION);
        classifyNames.add(CLASSIFY_SETTINGS);

        draftsByClassify = new HashMap<>();
        for (String name : classifyNames) {
            draftsByClassify.put(name, new ArrayList<>());
        }

        for (LocalDraftStore.DraftItem draft : drafts) {
            draftsByClassify.get(CLASSIFY_ALL).add(draft);
            String classify = getClassifyName(draft);
            if (!TextUtils.isEmpty(classify) && draftsByClassify.containsKey(classify)) {
                draftsByClassify.get(classify).add(draft);
            }
        }

        // Recreates the buttons with counts from the freshly built map.
        createClassifyButtons(draftsByClassify);

        boolean matched = false;
        for (int i = 0; i < classifyNames.size(); i++) {
            if (!selectedClassify.equals(classifyNames.get(i))) {
                continue;
            }
            highlightButton(classifyButtons.get(i));
            final int selectedIndex = i;
            // Posted so the scroll uses getX and getWidth after the new buttons have been laid
            // out, when they are no longer zero.
            classifyButtons.get(i).post(() -> scrollClassifyToIndex(selectedIndex));
            matched = true;
            break;
        }

        // A saved label that no button matches falls back to all, and the first button, which is
        // all, is highlighted.
        if (!matched) {
            saveClassifySelection(CLASSIFY_ALL);
            if (!classifyButtons.isEmpty()) {
                highlightButton(classifyButtons.get(0));
            }
        }
    }

    private void saveClassifySelection(String classify) {
        // Every call also saves the label, so the choice persists across launches.
        selectedClassify = TextUtils.isEmpty(classify) ? CLASSIFY_ALL : classify;
        lastClassify = selectedClassify;
        DataSyncManager.getInstance().saveSetting(KEY_CLASSIFY_SELECTED, selectedClassify);
    }

    private void filterVisibleDrafts() {
        visibleDrafts.clear();
        // All uses allDrafts directly; other labels use their grouped list, and a label missing
        // from the map leaves the list empty.
        String classify = TextUtils.isEmpty(selectedClassify) ? CLASSIFY_ALL : selectedClassify;
        if (CLASSIFY_ALL.equals(classify)) {
            visibleDrafts.addAll(allDrafts);
        } else if (draftsByClassify.containsKey(classify)) {
            visibleDrafts.addAll(draftsByClassify.get(classify));
        }
        // updateStorageInfo also notifies the adapter, so the list redraws here.
        updateStorageInfo();
    }

    private void resetButtonStyle(Button btn) {
        btn.setAlpha(0.38f);
        btn.setBackground(null);
        btn.setTextColor(getResources().getColor(R.color.TEXT));
    }

    private void highlightButton(Button btn) {
        // Fades the selected button from 0.54 to 0.87 alpha over 150 ms, ending at the alpha set
        // on the button.
        Animation alphaAnimation = new AlphaAnimation(0.54f, 0.87f);
        alphaAnimation.setDuration(150);
        btn.setAlpha(0.87f);
        btn.setBackground(getResources().getDrawable(R.drawable.radius_root_classify_btn_selected));
        btn.setTextColor(getResources().getColor(R.color.BG));
        btn.setAnimation(alphaAnimation);
    }

    private String getClassifyName(LocalDraftStore.DraftItem draft) {
        // A null or empty type becomes "none", which matches no branch and gives "" so the draft
        // is listed only under all.
        String type = TextUtils.isEmpty(draft.type) ? "none" : draft.type;
        if ("article".equals(type)) {
            return CLASSIFY_ARTICLE;
        }
        if ("bookDraftRt".equals(type)) {
            return CLASSIFY_DOCUMENT;
        }
        if ("inspiration".equals(type)) {
            return CLASSIFY_INSPIRATION;
        }
        // Three type values all map to the settings label.
        if ("role".equals(type) || "roleType".equals(type) || "roleTreeNode".equals(type)) {
            return CLASSIFY_SETTINGS;
        }
        return "";
    }

    private void showClearAllDialog() {
        // No clear dialog while a backup is running.
        if (null != backupTask) {
            return;
        }

        // The option that also deletes external copies is offered only outside emergency mode when
        // a backup root exists.
        boolean backupEnabled = !emergencyMode && LocalDraftStore.hasBackupRoot(getBaseContext());
        ThreeActionWindow[] popupHolder = new ThreeActionWindow[1];
        ThreeActionWindow popup = new ThreeActionWindow(this, v -> {
            switch (v.getId()) {
                // The middle button also deletes backup copies; the top button deletes local
                // drafts only.
                case R.id.pop_three_action_middle -> new ClearDraftsTask(true).execute();
                case R.id.pop_three_action_top -> new ClearDraftsTask(false).execute();
            }
            if (R.id.pop_three_action_cancel == v.getId() || R.id.pop_three_action_top == v.getId() || R.id.pop_three_action_middle == v.getId()) {
                popupHolder[0].dismiss();
            }
        });
        popupHolder[0] = popup;
        popup.setTitleText((emergencyMode ? "紧急恢复点" : "本地草稿") + " 删除后将无法恢复!");
        popup.setTopText(emergencyMode ? "删除恢复点" : "删除草稿");
        popup.setMiddleText("同时删除外部保险草稿");
        popup.setCancelText("取消");
        popup.setMiddleVisible(backupEnabled);
        popup.setTitleStyle(R.color.CELLSELECTED, 70, R.color.CELLSELECTED);
        popupHolder[0].showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void showDeleteDialog(LocalDraftStore.DraftItem draft) {
        // No delete dialog while a backup is running, matching the disabled delete buttons.
        if (null != backupTask) {
            return;
        }

        // Drafts with an empty title are shown with the same placeholder as the list rows.
        String title = TextUtils.isEmpty(draft.title) ? "未命名草稿" : draft.title;
        boolean backupEnabled = !emergencyMode && LocalDraftStore.hasBackupRoot(getBaseContext());
        ThreeActionWindow[] popupHolder = new ThreeActionWindow[1];
        ThreeActionWindow popup = new ThreeActionWindow(this, v -> {
            switch (v.getId()) {
                // Same choice as the clear dialog, applied to this one draft.
                case R.id.pop_three_action_middle -> new DraftDeleteTask(draft, true).execute();
                case R.id.pop_three_action_top -> new DraftDeleteTask(draft, false).execute();
            }
            if (R.id.pop_three_action_cancel == v.getId() || R.id.pop_three_action_top == v.getId() || R.id.pop_three_action_middle == v.getId()) {
                popupHolder[0].dismiss();
            }
        });
        popupHolder[0] = popup;
        popup.setTitleText(title + "\n删除后将无法恢复!");
        popup.setTopText("删除草稿");
        popup.setMiddleText("同时删除外部保险草稿");
        popup.setCancelText("取消");
        popup.setMiddleVisible(backupEnabled);
        popup.setTitleStyle(R.color.CELLSELECTED, 70, R.color.CELLSELECTED);
        popupHolder[0].showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void reloadDrafts() {
        // The cancelled task's onPostExecute would be dropped anyway, because loadTask will no
        // longer point to it.
        if (null != loadTask && AsyncTask.Status.FINISHED != loadTask.getStatus()) {
            loadTask.cancel(true);
        }
        // The task captures the mode at start, and onPostExecute compares it with the current
        // mode.
        loadTask = new DraftLoadTask(emergencyMode);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateStorageInfo() {
        adapter.notifyDataSetChanged();
        long totalBytes = 0;
        // Sums only the visible drafts, so the size reflects the selected classify.
        for (LocalDraftStore.DraftItem draft : visibleDrafts) {
            totalBytes += draft.size;
        }
        // Emergency mode shows a fixed note instead of the count and size.
        String info = emergencyMode ? "紧急恢复点无时间间隔，最多保留10份"
                : "5分钟一次，当前 " + visibleDrafts.size() + " 条草稿 · " + TOOLS.fileSize(totalBytes);
        storageInfoTV.setText(info);
        emptyTV.setVisibility(visibleDrafts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void updateExternalBackupStatus() {
        // The status color follows whether a backup root exists, not whether the last sync
        // succeeded.
        boolean backupEnabled = LocalDraftStore.hasBackupRoot(getBaseContext());
        externalBackupStatusTV.setText(LocalDraftStore.getBackupStatusText(getBaseContext()));
        externalBackupStatusTV.setTextColor(getResources().getColor(backupEnabled ? R.color.ROLESTAGED : R.color.CELLSELECTED));
    }

    /**
     * Disables clear and the status label while syncing and rebinds rows so their delete buttons
     * follow backupTask.
     */
    private void setSyncing(boolean syncing) {
        syncProgressTV.setVisibility(syncing ? View.VISIBLE : View.GONE);
        clearBtn.setEnabled(!syncing);
        externalBackupStatusTV.setEnabled(!syncing);
        adapter.notifyDataSetChanged();
    }

    private String formatTime(long time) {
        // A new formatter per call, giving the time of day in the default locale.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Load outcome handed from the worker thread to onPostExecute; failed and errorMessage are set
     * when listing throws.
     */
    private static class DraftLoadResult {
        List<LocalDraftStore.DraftItem> drafts = new ArrayList<>();
        long totalBytes = 0;
        int draftCount = 0;
        boolean failed = false;
        String errorMessage = null;
    }

    private class DraftLoadTask extends AsyncTask<Void, Void, DraftLoadResult> {
        private final boolean emergencyOnly;

        DraftLoadTask(boolean emergencyOnly) {
            this.emergencyOnly = emergencyOnly;
        }

        @Override
        protected DraftLoadResult doInBackground(Void... voids) {
            DraftLoadResult result = new DraftLoadResult();
            try {
                // Emergency mode lists only restore points; otherwise all local drafts.
                List<LocalDraftStore.DraftItem> drafts = emergencyOnly
                        ? LocalDraftStore.listEmergencyDrafts(getBaseContext())
                        : LocalDraftStore.listAllDrafts(getBaseContext());

                // 按 owner 筛选
                if (isOwnerFiltered()) {
                    List<LocalDraftStore.DraftItem> filtered = new ArrayList<>();
                    for (LocalDraftStore.DraftItem d : drafts) {
                        // A draft is kept only when both its type and its owner uuid equal the
                        // filter values.
                        if (TextUtils.equals(filterChunkType, d.type) && TextUtils.equals(filterOwnerUuid, d.ownerUuid)) {
                            filtered.add(d);
                        }
                    }
                    drafts = filtered;
                }

                result.drafts = drafts;
                long totalBytes = 0;
                for (LocalDraftStore.DraftItem draft : drafts) {
                    totalBytes += draft.size;
                }
                result.totalBytes = totalBytes;
                result.draftCount = drafts.size();
            } catch (Exception e) {
                e.printStackTrace();
                result.failed = true;
                result.errorMessage = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(DraftLoadResult result) {
            // Results of a replaced task or for a closed activity are dropped.
            if (loadTask != this || isFinishing() || isDestroyed()) {
                return;
            }
            loadingBarCancel();
            // Results for a mode that is no longer active are dropped.
            if (emergencyOnly != emergencyMode) {
                return;
            }
            // On failure the message is shown in the empty view and the current lists stay as they
            // were.
            if (result.failed) {
                emptyTV.setText("加载失败: " + (null == result.errorMessage ? "未知错误" : result.errorMessage));
                emptyTV.setVisibility(View.VISIBLE);
                return;
            }

            allDrafts.clear();
            allDrafts.addAll(result.drafts);

            // Filtered and emergency views show every loaded draft with no classify grouping.
            if (isOwnerFiltered() || emergencyMode) {
                // 筛选或应急模式：直接展示，不分类
                visibleDrafts.clear();
                visibleDrafts.addAll(allDrafts);
                updateStorageInfo();
            } else {
                // 正常模式：按分类展示
                groupDraftsByClassify(allDrafts);
                filterVisibleDrafts();
            }
        }
    }

    /**
     * Selects the picked folder as the backup location, exports drafts to it with throttled
     * progress, and reports the result on the main thread.
     */
    private class ExternalBackupTask extends AsyncTask<Void, String, Boolean> {
        private final Uri folderUri;
        /**
         * Application context for the LocalDraftStore calls made on the worker thread.
         */
        private final Context appContext = getApplicationContext();//应用级Context
        private long lastPublishTime;
        private String lastPublishedName, statusText, failureText = "外部备份未全部同步成功，已恢复的草稿可在列表查看";
        private boolean backupSucceeded;

        ExternalBackupTask(Uri folderUri) {
            this.folderUri = folderUri;
        }

        /**
         * Publishes when the name changes, 100 ms have passed, or the last item is done: same
         * name, 40 ms later, item 5 of 20 is skipped, but item 20 of 20 is published.
         */
        private void publishThrottledProgress(String progressName, int processed, int total) throws IOException {
            if (isCancelled()) {
                // Throwing from the callback is how a cancelled task stops the export.
                throw new IOException("草稿同步已停止");
            }
            long now = SystemClock.uptimeMillis();
            if (!TextUtils.equals(lastPublishedName, progressName) || now - lastPublishTime >= 100L || total > 0 && processed == total) {
                lastPublishedName = progressName;
                lastPublishTime = now;
                // With a positive total it appends "processed/total 项" in full-width brackets,
                // otherwise an ellipsis.
                publishProgress(progressName + (total > 0 ? "（" + processed + "/" + total + " 项）" : "…"));
            }
        }

        @Override
        protected void onPreExecute() {
            // The loading bar gives way to the sync progress text.
            loadingBarCancel();
            syncProgressTV.setText("正在检查备份文件夹…");
            setSyncing(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if (isCancelled()) {
                    return false;
                }
                // If the folder cannot be selected, a specific failure message replaces the
                // default.
                if (!LocalDraftStore.selectBackupLocation(appContext, folderUri)) {
                    failureText = "无法创建或访问外部备份文件夹";
                    return false;
                }
                // The export's own boolean becomes the task result; any exception, including the
                // cancel one, returns false.
                return LocalDraftStore.exportDraftsToBackup(appContext, (progressName, processed, total) -> publishThrottledProgress(progressName, processed, total));
            } catch (Exception e) {
                return false;
            } finally {
                // Status is read in the background so onPostExecute only applies it; a cancelled
                // task leaves it null.
                if (!isCancelled()) {
                    try {
                        backupSucceeded = LocalDraftStore.hasBackupRoot(appContext);
                        statusText = LocalDraftStore.getBackupStatusText(appContext);
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        protected void onProgressUpdate(String... values) {
            // Progress from a replaced task or after the activity closes is ignored.
            if (backupTask != this || isFinishing() || isDestroyed()) {
                return;
            }
            syncProgressTV.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (backupTask != this || isFinishing() || isDestroyed()) {
                return;
            }
            // Cleared before setSyncing so the rebound rows enable their delete buttons again.
            backupTask = null;
            setSyncing(false);
            // statusText stays null when the status could not be read, and then the label is left
            // unchanged.
            if (null != statusText) {
                externalBackupStatusTV.setText(statusText);
                externalBackupStatusTV.setTextColor(getResources().getColor(backupSucceeded ? R.color.ROLESTAGED : R.color.CELLSELECTED));
            }
            // Reloads because the sync may have changed the drafts on disk.
            reloadDrafts();
            DataSyncManager.getInstance().showToast(success ? "同步完成，已开启双保险备份" : failureText, success ? DataSyncManager.MSG_TYPE_SUCCESS : DataSyncManager.TOAST_ERROR);
        }
    }

    /**
     * Deletes one draft, first its backup copy when asked, then the local file, and then reloads
     * the list.
     */
    private class DraftDeleteTask extends AsyncTask<Void, Void, Void> {
        private final LocalDraftStore.DraftItem draft;
        private final boolean deleteFile;

        DraftDeleteTask(LocalDraftStore.DraftItem draft, boolean deleteFile) {
            this.draft = draft;
            this.deleteFile = deleteFile;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (deleteFile) {
                LocalDraftStore.deleteFromBackup(getBaseContext(), draft);
            }
            LocalDraftStore.deleteDraft(draft);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            reloadDrafts();
        }
    }

    private class ClearDraftsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The mode is copied at construction, so switching modes after the tap does not change
         * which set is cleared.
         */
        private final boolean deleteExternalCopy, emergencyMode;

        ClearDraftsTask(boolean deleteExternalCopy) {
            this.deleteExternalCopy = deleteExternalCopy;
            this.emergencyMode = ActivityLocalDraftList.this.emergencyMode;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Clearing restore points ignores deleteExternalCopy.
            if (emergencyMode) {
                LocalDraftStore.clearEmergencyDrafts(getBaseContext());
            } else if (isOwnerFiltered()) {
                // 按 owner 筛选：只清空当前页面显示的草稿
                for (LocalDraftStore.DraftItem draft : new ArrayList<>(visibleDrafts)) {
                    if (deleteExternalCopy) {
                        LocalDraftStore.deleteFromBackup(getBaseContext(), draft);
                    }
                    LocalDraftStore.deleteDraft(draft);
                }
            } else {
                if (deleteExternalCopy) {
                    // The backup folder is cleared before the local drafts when external copies
                    // are to be deleted too.
                    LocalDraftStore.clearBackupDirectory(getBaseContext());
                }
                LocalDraftStore.deleteAllDrafts(getBaseContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            reloadDrafts();
        }
    }

    /**
     * Binds visibleDrafts rows, with each row opening the detail page or the delete dialog for its
     * draft.
     */
    class DraftAdapter extends RecyclerView.Adapter<ActivityLocalDraftList.DraftAdapter.DraftViewHolder> {

        @Override
        public int getItemCount() {
            return visibleDrafts.size();
        }

        @Override
        public void onBindViewHolder(@NonNull DraftViewHolder holder, int position) {
            LocalDraftStore.DraftItem draft = visibleDrafts.get(position);
            // The type label is read twice from LocalDraftStore, once per boolean flag, for the
            // badge and for the meta line.
            holder.typeView.setText(LocalDraftStore.getTypeLabel(draft.type, true));
            holder.titleView.setText(TextUtils.isEmpty(draft.title) ? "未命名草稿" : draft.title);
            holder.titleView.setTextColor(getResources().getColor(emergencyMode ? R.color.CELLSELECTED : R.color.TEXT));
            // Restore points show only the clock time; drafts use the TOOLS time format.
            String timeText = emergencyMode ? formatTime(draft.saveTime)
                    : TOOLS.getFormatTimes(draft.saveTime, 1);
            holder.metaView.setText(LocalDraftStore.getTypeLabel(draft.type, false) + " · " + TOOLS.fileSize(draft.size) + " · " + timeText);
            holder.itemView.setOnClickListener(v -> openDraft(draft, v));
            holder.deleteButton.setOnClickListener(v -> deleteDraft(draft, v));
            // Delete is disabled while a backup runs; setSyncing rebinds rows to update this.
            holder.deleteButton.setEnabled(null == backupTask);
        }

        @NonNull
        @Override
        public DraftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_local_draft_item, parent, false);
            return new DraftViewHolder(itemView);
        }

        private void openDraft(LocalDraftStore.DraftItem draft, View view) {
            // Briefly tints the tapped row, then restores the background after 300 ms.
            view.setBackgroundColor(getBaseContext().getColor(R.color.TAGBG));
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundColor(getBaseContext().getColor(R.color.BG));
                }
            }, 300);

            Intent intent = new Intent(ActivityLocalDraftList.this, ActivityLocalDraftDetail.class);
            // The detail screen receives the draft file's absolute path under "draft_path".
            intent.putExtra("draft_path", draft.file.getAbsolutePath());
            startActivity(intent);
        }

        private void deleteDraft(LocalDraftStore.DraftItem draft, View view) {
            showDeleteDialog(draft);
        }

        class DraftViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views looked up once per holder and reused on each bind.
             */
            TextView typeView, titleView, metaView, deleteButton;

            DraftViewHolder(@NonNull View itemView) {
                super(itemView);
                typeView = itemView.findViewById(R.id.local_draft_type);
                titleView = itemView.findViewById(R.id.local_draft_title);
                metaView = itemView.findViewById(R.id.local_draft_meta);
                deleteButton = itemView.findViewById(R.id.local_draft_delete);
            }
        }
    }
}
