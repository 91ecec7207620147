/*
 * Shows one book's inspiration notes in a pull-to-sync RecyclerView, with a horizontal row of
 * classify buttons, a search box and inline editing. refreshList is the hub: it reloads every note
 * of the book from DataSyncManager, rebuilds the classify menu through buildClassifyMap, narrows
 * the rows by the selected classify and the search text, hands them to the adapter and restores
 * the scroll offset saved for that classify. currentClassify is shared state read by the menu,
 * swipes, search, export and scroll memory, and setCurrentClassify also saves it per book. Inline
 * edits flow from a row's focus listener into editingInspiration and are saved by a one-second
 * timer and on focus loss. A pull past the threshold starts a sync, and the sync-end event calls
 * refreshList, which eases the list back.
 */
package com.cyvivan.apk.activity.write;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.DragSyncRecyclerView;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.activity.write.local_draft.ActivityLocalDraftList;
import com.cyvivan.apk.activity.write.local_draft.LocalDraftStore;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.utils.BaseTimer;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives drag, release and swipe callbacks from DragSyncRecyclerView as its listener, and sync
 * start and end events through getMsgDone. The lists, maps and adapter that refreshList uses are
 * created in setUpViewAndData, so that setup has to run before any refresh.
 */
public class Activity_inspiration extends Activity_base implements DragSyncRecyclerView.OnRecyclerDragSyncListener {
    //绑定控件
    @BindView(R.id.inspirationListView)
    DragSyncRecyclerView inspirationListView;
    @BindView(R.id.inspiration_right_menu)
    LinearLayout inspiration_right_menu;
    @BindView(R.id.inspiration_indicator_layout)
    LinearLayout classifyMenuCVLayout;
    @BindView(R.id.inspiration_indicator_ll)
    LinearLayout menuCV;
    @BindView(R.id.inspiration_indicator_sv)
    HorizontalScrollView menuHSV;
    @BindView(R.id.inspiration_commit_btn)
    Button commitBtn;
    @BindView(R.id.inspiration_show_search_btn)
    Button showSearchBtn;
    @BindView(R.id.inspiration_title)
    TextView titleTV;
    @BindView(R.id.inspiration_search_layout)
    LinearLayout searchLayout;
    @BindView(R.id.inspiration_search_input)
    EditText searchInput;
    @BindView(R.id.inspiration_search_clean)
    ImageButton searchCleanBtn;
    @BindView(R.id.inspiration_search_result_info)
    TextView searchResultCountLB;
    @BindView(R.id.inspiration_drag_sync_loading_img)
    ImageView dragSyncLoadingImg;
    @BindView(R.id.inspiration_drag_sync_title)
    TextView dragSyncTitleTV;
    @BindView(R.id.inspiration_drag_sync_ll)
    LinearLayout dragSyncLL;
    @BindView(R.id.ic_autorenew)
    ImageView icAutoRenew;
    //设置各个变量
    public static final int REQUEST_CODE = 35236;
    /**
     * The rows currently shown, after classify and search filtering. refreshList replaces this
     * reference and passes it to the adapter, so row positions, EditText ids and editingIndex all
     * index into it.
     */
    private List<inspirations> inspirationList;
    private Map<String, articles> articleMap;
    private String bookUuid;
    //编辑时使用
    private boolean isEditing = false;
    private inspirations pendingInspiration;//等待操作的model
    //上次编辑状态使用
    private inspirations lastEditedInspiration;
    //导出
    private ExportResultPopup exportPopWindow;
    //数据适配器
    private InspirationAdapter adapter;
    //标签\Button相关：支持分类
    private List<String> menuTags;
    /**
     * Parallel to menuTags: button i shows tag i with its count, and buildMenu rebuilds both lists
     * together.
     */
    private List<Button> menuButtons;
    /**
     * Maps each tag name to its notes, built by buildClassifyMap over the full unfiltered list;
     * showRenameClassify reads the affected notes from here.
     */
    private Map<String, List<inspirations>> classifyDic;
    /**
     * Empty means no classify filter; otherwise it holds a tag name that is compared with each
     * note's parent_uuid.
     */
    private String currentClassify = "";
    private AnimatorSet autoRenewAnimator;
    //正在编辑的灵感
    private inspirations editingInspiration = null;
    /**
     * Adapter position of the row being edited, or -1; it matches the id that onBindViewHolder
     * sets on that row's EditText.
     */
    private int editingIndex = -1;
    /**
     * Brief text captured when editing began; saveEditing and onBriefChanged compare against it to
     * decide whether anything changed.
     */
    private String originalBrief;
    //滚动相关
    private Map<String, int[]> scrollPositions;
    /**
     * Set by selectClassifyButton around its refreshList call, so the menu buttons it has just
     * styled are not destroyed and recreated.
     */
    private boolean skipClassifyRebuild = false;
    /**
     * One-shot flag: the next restoreScrollPosition call clears it and restores nothing.
     */
    private boolean skipNextScroll = false;
    //折叠字数与屏幕宽度
    private int briefLimit;
    /**
     * Pixel width refreshed in onResume; scrollMenuToIndex treats it as the visible width of the
     * menu scroller.
     */
    private int screenWidth;
    //弹框
    PopInputFragment inputFragment;
    private PopInputFragment_WithClassifyView classifyInputFragment;

    /**
     * 拖动刷新：同步控制
     */
    ObjectAnimator loadingAnimator;
    /**
     * True from a successful pull release until dragSyncRunnable has eased the list back to the
     * top; while it is true, onDragSync ignores new pulls.
     */
    private Boolean refreshing = false;//防止多次刷新的标志
    /**
     * Set during a pull that must not trigger a sync; onDragRelease clears it at the end of every
     * gesture.
     */
    private Boolean dragBlocked = false;
    private Handler handler = new Handler();
    /**
     * Keeps dragSyncRunnable reposting itself; stopDragSync clears it.
     */
    private boolean isDragChecking = false;
    /**
     * Pull distance in sp needed to start a sync; onDragSync also scales the header's alpha and
     * position by it.
     */
    private int dragThreshold = 130;
    /**
     * Each handler pass moves the list up by a fifth of its offset and fades the pull header by
     * 0.3, so a list at y = 100 goes to 80, then 64, then 51.2. Once y is 5 or less, the pass
     * stops the loop, snaps the list to 0, hides the header and spinner and clears refreshing.
     */
    private Runnable dragSyncRunnable = new Runnable() {
        @Override
        public void run() {
            if (inspirationListView.getY() <= 5) {
                stopDragSync();
                inspirationListView.setY(0);
                dragSyncLL.setAlpha(0);
                dragSyncLoadingImg.setVisibility(View.GONE);
                if (loadingAnimator != null) {
                    loadingAnimator.cancel();
                }
                refreshing = false;//再开启刷新的标志
            } else {
                inspirationListView.setY(inspirationListView.getY() - inspirationListView.getY() / 5);
                if (dragSyncLL.getAlpha() > 0.f) {
                    dragSyncLL.setAlpha(dragSyncLL.getAlpha() - 0.3f);
                }
            }

            // stopDragSync in the first branch has already cleared isDragChecking, so the pass
            // that snaps the list to 0 is the last one.
            if (isDragChecking) {
                handler.post(this);
            }


        }
    };
    /**
     * currentClassify as it was before search mode; exitSearchMode restores it.
     */
    private String lastClassify = "";
    //记录次数
    private int tickCount = 0;


    /**
     * Runs when the edited row loses focus. Only a brief that differs from originalBrief is saved
     * and copied to a local draft, and the auto-save timer is stopped in either case.
     */
    private void finishEditing() {
        if (editingInspiration != null) {
            if (TextUtils.equals(editingInspiration.getBrief(), originalBrief)) {
                //未变更
            } else {
                //内容变更了
                saveEditing();
                lastEditedInspiration = editingInspiration;
                saveLocalDraft();
            }
        }
        refreshTimer.killTimer();
    }

    /**
     * Creates the timer on first use and ignores the call while the timer is already running, so
     * refocusing rows never stacks intervals; each second the timer calls autoSaveTick.
     */
    private void startAutoSaveTimer() {
        if (TOOLS.isNullOrEmpty(refreshTimer)) {
            refreshTimer = new BaseTimer();
        }
        if (refreshTimer.isRunning()) {
            return;
        } else {
            refreshTimer.startInterval(1000, () -> {
                autoSaveTick();
            });
        }
    }

    private BaseTimer refreshTimer;

    //非正常形态检查
    private void checkBookExists() {
        // Closes the activity when the book can no longer be found. finish() only schedules the
        // close, so refreshList keeps running after this call.
        book_details book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid);
        if (TOOLS.isNullOrEmpty(book)) {
            finish();
        }
    }

    /**
     * Tapping the selected button clears the filter and shows all notes; tapping another button
     * selects its tag. Every other button is reset to the dim style, and a long-press hint is
     * shown whenever consumeFlag returns true.
     */
    private void selectClassifyButton(Button btn) {
        DataSyncManager sync = DataSyncManager.getInstance();
        if (sync.consumeFlag("Activity_inspiration.clickClassifyMenuBtn")) {
            sync.showToast("长按可修改分类名", DataSyncManager.MSG_TYPE_SUCCESS);
        }
        for (int i = 0; i < menuButtons.size(); i++) {
            Button itemBtn = menuButtons.get(i);
            if (itemBtn.equals(btn)) {
                if (currentClassify.equals(menuTags.get(i))) {
                    //一样则取消并恢复默认色
                    setCurrentClassify("");
                    resetButtonStyle(itemBtn);
                } else {
                    setCurrentClassify(menuTags.get(i));
                    selectButtonStyle(itemBtn);
                }
                //只刷新列表，不重建菜单
                skipClassifyRebuild = true;
                // The flag is cleared right after the call; leaving it set would stop every later
                // refresh from rebuilding the menu.
                refreshList();
                skipClassifyRebuild = false;
            } else {
                resetButtonStyle(itemBtn);
            }
        }
    }

    private void hideCommitButton() {
        commitBtn.setVisibility(View.GONE);
    }

    private void showCommitButton() {
        commitBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Any failure, such as a missing input service, is printed and swallowed.
     */
    public static void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region 编辑灵感
    private void showAddInspirationDialog() {
        // Non-VIP2 accounts are stopped only when the book already holds more than 100 notes: with
        // 100 notes the dialog still opens, with 101 it shows the upgrade toast instead.
        DataSyncManager sync = DataSyncManager.getInstance();
        List<inspirations> list = sync.getInspirationsByBookUuid(bookUuid, null);
        if (!sync.isVip2() && list.size() > 100) {
            sync.showToast("条数已超100条" + getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
            return;
        }
        //使用粘性分类选择器
        classifyInputFragment = new PopInputFragment_WithClassifyView();
        Bundle bundle = new Bundle();
        bundle.putString("bookUUID", bookUuid);
        bundle.putInt("menuType", 1);
        classifyInputFragment.setArguments(bundle);
        classifyInputFragment.show(getSupportFragmentManager(), null);
        // onCommit receives the text in content2 and the chosen tag in content3. Empty text keeps
        // the dialog open with an error toast. A saved note switches the view to its tag, or to
        // all notes when it has no tag, and the list is then rebuilt and scrolled to it.
        classifyInputFragment.setOnCommitListener(new PopInputFragment_WithClassifyView.OnCommitListener() {
            @Override
            public void onCommit(@NonNull String content, @NonNull String content2, @NonNull String content3) {
                if (!TOOLS.isNullOrEmpty(content2)) {
                    inspirations model = inspirations.initWithBook_uuid(bookUuid);
                    model.setBrief(content2);
                    model.setParent_uuid(content3);
                    setCurrentClassify(TextUtils.isEmpty(content3) ? "" : content3);
                    sync.insertAndSync(model, true);
                    refreshList();
                    scrollToInspiration(model.getUuid());
                    classifyInputFragment.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请填写内容", Toast.LENGTH_SHORT, true)
                            .show();
                }
            }
        });
    }

    /**
     * Keeps the row in pendingInspiration so the popup's commit button deletes that note. The
     * preview keeps a brief of up to 10 characters whole and cuts a longer one to 8 characters
     * plus "...": 15 characters become 8 + "...".
     */
    private void showDeleteConfirm(int position) {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        pendingInspiration = inspirationList.get(position);
        mPopCommitWin = new ConfirmPopup(this, v -> onCommitPopClick(v));
        String brief = pendingInspiration.getBrief();
        if (brief.length() > 10) {
            brief = brief.substring(0, 8) + "...";
        }
        mPopCommitWin.setMessage(brief + "\n【删除后将无法恢复!】");
        mPopCommitWin.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * Dispatches on the id of the tapped popup button; any other id leaves the popup open.
     */
    private void onCommitPopClick(View v) {
        switch (v.getId()) {
            case R.id.pop_commit_cancel:
                mPopCommitWin.dismiss();
                break;
            case R.id.pop_commit_commit:
                DataSyncManager.getInstance().deleteOrMarkDeleted(pendingInspiration, true);
                refreshList();
                mPopCommitWin.dismiss();
                break;
        }
    }

    //endregion

    //region 导出：多个笔记以----分隔
    private void showExportConfirm() {
        // The count shown is the size of the currently filtered list, which is exactly what
        // exportToTxt writes.
        mPopCommitWin = new ConfirmPopup(this, v -> onExportPopClick(v));
        String exportCount = "导出 " + inspirationList.size() + " 条灵感";
        mPopCommitWin.setMessage(exportCount);
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    private void onExportPopClick(View v) {
        switch (v.getId()) {
            case R.id.pop_commit_cancel:
                mPopCommitWin.dismiss();
                break;
            case R.id.pop_commit_commit:
                exportToTxt();
                mPopCommitWin.dismiss();
                break;
        }
    }

    /**
     * Writes the filtered list to one text file. Each note becomes a "----- " line with its modify
     * time, a blank line, the brief and another blank line. An empty saved path ends the export
     * silently. The path shown is the copy moved to the documents directory when that move returns
     * a path, and the original path otherwise.
     */
    private void exportToTxt() {
        book_details book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid);
        String category = TextUtils.isEmpty(currentClassify) ? "" : currentClassify + "┆";
        // For a book titled A with tag x selected, the raw name is A┆灵感┆x┆ followed by the current
        // date-time; with no tag the x┆ part is left out. covertFileNameString then processes it.
        String fileName = book.getTitle() + "┆灵感┆" + category + TOOLS.getNowDateTime();

        //所有灵感拼接到一起
        StringBuilder bodyText = new StringBuilder("");
        for (int i = 0; i < inspirationList.size(); i++) {
            bodyText.append("----- " + TOOLS.getFormatTimes(inspirationList.get(i).getModify_at(), 3));
            bodyText.append("\n\n");
            bodyText.append(inspirationList.get(i).getBrief());
            bodyText.append("\n\n");
        }

        fileName = TOOLS.covertFileNameString(fileName);

        String filePath = TOOLS.saveTxtToLocal(getBaseContext(), fileName, bodyText.toString(), "/导出");
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        String moveFilePath = TOOLS.moveTxtToDocumentsDir(filePath, fileName + ".txt");
        String showFilePath = filePath;
        if (!TextUtils.isEmpty(moveFilePath)) {
            showFilePath = moveFilePath;
        }

        exportPopWindow = new ExportResultPopup(this, resultOnClick);
        exportPopWindow.setTitle("导出成功");
        exportPopWindow.cancelButton.setVisibility(View.GONE);
        exportPopWindow.confirmButton.setText("好的");
        exportPopWindow.setMessage("文件位置：" + TOOLS.coverSimpleFilePath(showFilePath));
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        exportPopWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        DataSyncManager.getInstance().showToast("导出成功", DataSyncManager.MSG_TYPE_SUCCESS);
    }

    //endregion

    //region 菜单按钮：可点、可弹框重命名分类

    //重命名
    private void onMenuLongPress(Button btn) {
        // Index 0 is skipped, and only the currently selected classify can be renamed. The loop
        // stops at the pressed button whether or not that button is selected.
        for (int i = 0; i < menuButtons.size(); i++) {
            if (i == 0) {
                continue;//'全部' 类禁用
            }
            Button itemBtn = menuButtons.get(i);
            if (btn.equals(itemBtn)) {
                if (currentClassify.equals(menuTags.get(i))) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(20);//震动时间为20ms
                    showRenameClassify(currentClassify);
                    Log.d("dev", "长按修改Tag:" + currentClassify);
                }
                break;
            }
        }
    }

    /**
     * Leaves the menu alone when the button lies wholly inside [scrollX, scrollX + screenWidth].
     * Otherwise it scrolls so the button's left edge lands 20% of screenWidth minus half the
     * button width from the left: with screenWidth 1000, locX 1500 and width 100, the target is
     * 1500 - 200 + 50 = 1350, which puts the left edge at 150.
     */
    private void scrollMenuToIndex(int index) {
        int locX = (int) menuButtons.get(index).getX();
        int btnWidth = menuButtons.get(index).getWidth();
        int offSetX = menuHSV.getScrollX();

        if (locX + btnWidth - offSetX <= screenWidth && locX - offSetX >= 0) {
            //在当前屏幕可见
            return;
        }

        menuHSV.smoothScrollTo(
                (int) (locX - screenWidth * 0.2 + btnWidth / 2)
                , 0);
    }
    //endregion


    //region 主菜单 '+' '百宝箱' 各种选单
    DroppyClickCallbackInterface moreMenuListener = new DroppyClickCallbackInterface() {
        @Override
        public void call(View v, int id) {
            // Ids 0 to 3 follow the order of the items added in buildRightMenu: new note, local
            // drafts, export, sync now. Every choice first hides the keyboard and commit button
            // and leaves search mode, and the menu button is rebuilt afterwards.
            hideKeyboard(v.getContext(), v);
            hideCommitButton();
            exitSearchMode();//退出搜索状态
            if (id == 0) {
                //新建，需判断是否是试用版
                showAddInspirationDialog();
            } else if (id == 1) {
                openLocalDrafts();
            } else if (id == 2) {
                showExportConfirm();
            } else if (id == 3) {
                //立即同步
                DataSyncManager.getInstance().startSync();
            }
            //刷新按钮
            buildRightMenu();
        }
    };
    //endregion

    //region 编辑：自定义弹框

    /**
     * 结果展示页控件点击事件
     */
    private View.OnClickListener resultOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.getId();
        }
    };


    /**
     * Reverse natural String order; it is the first pass of the menu sort, so it decides ties in
     * the count pass.
     */
    private static int compareDesc(String a, String b) {
        return b.compareTo(a);
    }

    /**
     * Orders keys by list size, larger first. Both keys must be present in the map, because a
     * missing key would yield a null list.
     */
    private static int compareByCount(Map a, String b, String c) {
        List clist = (List) a.get(b);
        List dlist = (List) a.get(c);
        return dlist.size() - clist.size();
    }

    /**
     * content is the name typed in the rename dialog. A non-empty name that differs from the
     * current one is checked against a 10-word limit, and the dialog stays open when it fails. A
     * name that passes is written to every note in list, then selected and synced. An unchanged
     * name just closes the dialog. An empty name asks for confirmation and leaves the clearing of
     * tags to ClassifyDeleteListener.
     */
    private void renameClassify(List list, String content, String content2) {
        if (!TOOLS.isNullOrEmpty(content)) {//非删除标签

            if (!content.equals(currentClassify)) {
                if (TOOLS.countWord(content) > 10) {
                    DataSyncManager.getInstance().showToast("请少于10字", DataSyncManager.TOAST_ERROR);
                    return;
                }
                // Each note is marked dirty with false, and a single startSync follows the loop.
                for (inspirations model : (List<inspirations>) list) {
                    model.setParent_uuid(content);
                    DataSyncManager.getInstance().updateDirtyModel(model, false);
                }
                setCurrentClassify(content);
                refreshList();
                DataSyncManager.getInstance().startSync();
            }
            inputFragment.dismiss();
        } else {//标签删除了
            inputFragment.dismiss();
            // The listener receives the empty content and selects it after deleting, which returns
            // the view to all notes.
            mPopCommitWin = new ConfirmPopup(this, new ClassifyDeleteListener(this, list, content));
            mPopCommitWin.setMessage("你删除了1个分类！\n" + list.size() + "条灵感将被修改为无分类");
            mPopCommitWin.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    //endregion

    //region 滑动获取位置，保证显示一致性
    private int[] findVisiblePositions(LinearLayoutManager layoutManager, RecyclerView view, List mListData) {
        // Returns {first completely visible adapter position, top pixel of the first child lying
        // wholly between the padded top and bottom}. The position can be -1 when no item is fully
        // visible, and the offset stays 0 when no child qualifies.
        int[] positions = {0, 0};
        positions[0] = layoutManager.findFirstCompletelyVisibleItemPosition();

        OrientationHelper orientationHelper = OrientationHelper.createOrientationHelper(layoutManager, OrientationHelper.VERTICAL);
        int lastPosition;
        int visibleItem;
        int top;
        int bottom;
        int visibleChildCount;
        int headerViews;

        // The loop walks child indexes from 0 up to the data size and skips indexes with no
        // attached child. With an empty list the step becomes -1, but the test 0 != 0 ends the
        // loop at once.
        visibleChildCount = mListData.size();
        top = orientationHelper.getStartAfterPadding();
        bottom = orientationHelper.getEndAfterPadding();
        lastPosition = (visibleChildCount > 0) ? 1 : -1;
        for (int i = 0; i != visibleChildCount; i += lastPosition) {
            headerViews = i;
            visibleItem = headerViews;
            View child = view.getChildAt(visibleItem);
            if (child == null) {
                continue;
            }

            int childStart = orientationHelper.getDecoratedStart(child);
            int childEnd = orientationHelper.getDecoratedEnd(child);

            // The outer test keeps children that overlap the viewport and the inner one only those
            // fully inside it; the first such child's start becomes the saved offset.
            if (childStart < bottom && childEnd > top) {
                if (childStart >= top && childEnd <= bottom) {
                    positions[1] = childStart;
                    return positions;
                }
            }
        }

        return positions;
    }

    /**
     * 恢复滑动偏移
     *
     * @param values 首个完整可见的位置与偏移
     */
    private void restoreScroll(int[] values) {
        // Skips the restore when both values are -1 or when fewer than 5 notes are shown.
        int x = values[0];
        int y = values[1];
        if (x == -1 && y == -1) {//x和y都没改变，就不用刷新了
            return;
        }
        if (inspirationList.size() < 5) {//太少不用滚动
            return;
        }

        // A saved position past the end is clamped to the last row: a saved 12 with 8 rows becomes
        // 7.
        if (values[0] >= inspirationList.size()) {
            values[0] = inspirationList.size() - 1;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) inspirationListView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(values[0], values[1]);
        }

    }

    /**
     * Uses the key AllInspirations when no classify is selected. The scroll listener in
     * setUpViewAndData stores {position, offset} under the same keys, and the restore is posted so
     * it runs after the adapter change has been handled.
     */
    private void restoreScrollPosition() {
        if (skipNextScroll) {
            skipNextScroll = false;
            return;
        }
        String classifyName;
        if (TextUtils.isEmpty(currentClassify)) {
            classifyName = "AllInspirations";
        } else {
            classifyName = currentClassify;
        }
        if (!scrollPositions.containsKey(classifyName)) {
            return;
        }
        int[] values = scrollPositions.get(classifyName);
        inspirationListView.post(() -> restoreScroll(values));
    }
    //endregion

    //region 分类相关

    public static Map<String, Object> buildClassifyMap(List<inspirations> list, String content, String content3) {
        // content names the total bucket, which receives every note whose tag differs from it;
        // content3 names an optional empty bucket appended last. The result holds menuArr, the
        // ordered key list, and classifyDic, which maps each tag to its notes.
        Map dic = new HashMap<String, List>();
        //遍历列表，按标签分类；content为总类，content3为末尾追加的空分类
        for (int i = 0; i < list.size(); i++) {
            inspirations insp = list.get(i);
            String tTag = TextUtils.isEmpty(insp.getParent_uuid()) ? "" : insp.getParent_uuid();

            // Tags longer than 20 characters are treated as old article uuids. An article found
            // under the uuid supplies its title cut to 10 characters, and anything else gets a
            // fixed placeholder. The note is rewritten in place and marked dirty; in the
            // placeholder case this happens only when the current time is past updated_at.
            if (tTag.length() > 20) {
                //旧版本以uuid存储分组
                Object obj = DataSyncManager.getInstance().findItemByUuid(tTag);
                if (obj instanceof articles) {
                    tTag = TOOLS.strShowLimit(((articles) obj).getTitle(), 10, "");
                    insp.setParent_uuid(tTag);
                    DataSyncManager.getInstance().updateDirtyModel(insp, false);
                } else {
                    tTag = "旧版分组长按修改";
                    insp.setParent_uuid(tTag);
                    if (TOOLS.getNowDateTimeTOMilliSeconds() > insp.getUpdated_at()) {
                        DataSyncManager.getInstance().updateDirtyModel(insp, false);
                    }
                }
            }
            //自身的标签
            if (!TextUtils.isEmpty(tTag)) {
                // Notes without a tag get no bucket of their own and appear only in the total
                // bucket.
                List tList;
                if (dic.containsKey(tTag)) {
                    tList = (List) dic.get(tTag);
                } else {
                    tList = new ArrayList<inspirations>();
                }
                tList.add(insp);
                dic.put(tTag, tList);
            }

            //总类：含空也添加
            if (!TextUtils.isEmpty(content)) {
                List allList;
                // A note whose tag equals the total name has already gone into that same key as
                // its own bucket, so it is not added a second time.
                if (dic.containsKey(content) && !tTag.equals(content)) {
                    allList = (List) dic.get(content);
                } else {
                    allList = new ArrayList<inspirations>();
                }
                if (!tTag.equals(content)) {
                    allList.add(insp);
                    dic.put(content, allList);
                }
            }

        }

        //按名称倒序，再按条数排序，多的显示在前面
        List<String> resArr = new ArrayList<>(dic.keySet());
        // Collections.sort is stable, so the count pass keeps the name-descending order among
        // equal counts: {全部:5, b:2, a:2} ends as 全部, b, a.
        Collections.sort(resArr, (a, b) -> compareDesc(a, b));
        Collections.sort(resArr, (a, b) -> compareByCount(dic, a, b));
        // With exactly two keys of equal size, such as every note tagged x giving {全部:3, x:3}, the
        // name order can put the tag first; the swap moves the key containing content to the
        // front.
        if (resArr.size() == 2 && !resArr.get(0).contains(content)) {
            Collections.swap(resArr, 0, 1);//保证total类的位置一致
        }
        if (!TextUtils.isEmpty(content3)) {
            resArr.add(content3); //最后追加一个空分类
            dic.put(content3, new ArrayList<inspirations>());
        }
        Map<String, Object> resDic = new HashMap<>();
        resDic.put("menuArr", resArr);
        resDic.put("classifyDic", dic);

        return resDic;
    }

    /**
     * Always passes 全部 as the total bucket and no empty bucket, so menuTags[0] is the bucket with
     * the most notes. After rebuilding the buttons, it highlights the one that matches
     * currentClassify and scrolls it into view.
     */
    private Map<String, List<inspirations>> buildMenu(List<inspirations> inspList) {
        Map<String, Object> resDic = buildClassifyMap(inspList, "全部", "");
        menuTags = (List<String>) resDic.get("menuArr");
        Map<String, List<inspirations>> dic = (Map<String, List<inspirations>>) resDic.get("classifyDic");

        //重建Button数组
        rebuildMenuButtons(dic);

        for (int i = 0; i < menuTags.size(); i++) {
            if (currentClassify.equals(menuTags.get(i))) {
                selectButtonStyle(menuButtons.get(i));
                int finalI = i;
                // Posting waits until the new button has been laid out, so getX and getWidth in
                // scrollMenuToIndex return real values.
                menuButtons.get(i).post(() -> scrollMenuToIndex(finalI));
                break;
            }
        }

        return dic;
    }

    /**
     * Empties and refills menuCV and menuButtons in menuTags order, labelling each button "tag
     * count" from dic, for example "全部 12". A click selects the tag and a long click opens the
     * rename.
     */
    private void rebuildMenuButtons(Map<String, List<inspirations>> dic) {
        menuCV.removeAllViews();
        menuButtons.clear();

        for (int i = 0; i < menuTags.size(); i++) {
            Button menuBtn = new Button(getBaseContext());
            menuBtn.setStateListAnimator(null);//去掉自定义框阴影
            menuBtn.setAlpha(0.38f);//暗色
            menuBtn.setBackground(null);
            menuBtn.setTextColor(getResources().getColor(R.color.TEXT));
            menuBtn.setMinWidth(0);
            menuBtn.setMinHeight(0);
            menuBtn.setAllCaps(false);
            menuBtn.setMinimumWidth(0);
            menuBtn.setMinimumHeight(0);
            menuBtn.setPadding(TOOLS.dip2px(getBaseContext(), 10), 0, TOOLS.dip2px(getBaseContext(), 10), 0);
            String menuTitle = menuTags.get(i);
            String showMenuTitle = menuTitle;
            if (dic.containsKey(menuTitle)) {//加上显示数量
                showMenuTitle = menuTitle + " " + dic.get(menuTitle).size();
            }
            menuBtn.setText(showMenuTitle);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    TOOLS.dip2px(getBaseContext(), 27)
            );
            param.setMargins(TOOLS.dip2px(getBaseContext(), 5), 0, 0, 0);
            menuCV.addView(menuBtn, param);
            menuButtons.add(menuBtn);
        }
        //设置所有Button的click事件
        for (int i = 0; i < menuButtons.size(); i++) {
            Button nowBtn = menuButtons.get(i);
            nowBtn.setOnClickListener(v -> onMenuClick(v));
            nowBtn.setOnLongClickListener(v -> onMenuLongClick(v));
        }

    }

    /**
     * Does nothing for a tag with no notes. Otherwise it opens the rename dialog prefilled with
     * the name and the number of affected notes, and passes that same list object on to
     * renameClassify.
     */
    private void showRenameClassify(String classifyName) {
        List list = classifyDic.get(classifyName);
        if (list == null || list.size() == 0) {
            return;
        }

        //修改并返回新值
        inputFragment = new PopInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("intro", "修改分类名：影响 " + list.size() + "条内容，清空文字可删除分类。");
        bundle.putString("title", classifyName);
        bundle.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(bundle);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener((title, brief) -> renameClassify(list, title, brief));

    }

    //保存当前正在编写的为草稿，以便恢复
    private boolean saveLocalDraft() {
        // Stores the last edited note as a text draft keyed by its uuid and titled with its brief
        // shortened by strShowLimit to 20, or 灵感 when that is empty. Returns false when nothing
        // has been edited, and otherwise whatever LocalDraftStore reports.
        if (lastEditedInspiration == null) {
            return false;
        }
        String brief = lastEditedInspiration.getBrief() == null ? "" : lastEditedInspiration.getBrief();
        String title = TOOLS.strShowLimit(brief, 20, "…");
        if (TextUtils.isEmpty(title)) {
            title = "灵感";
        }
        return LocalDraftStore.saveTextDraft(
                getBaseContext(),
                title,
                brief,
                brief,
                "inspiration",
                lastEditedInspiration.getUuid()
        );
    }

    //endregion

    private void scrollToInspiration(String inspirationUuid) {
        // An empty uuid is ignored, and a uuid that is not in the list leaves pos at 0, so the
        // list scrolls to the top. The smooth scroll is followed 300 ms later by a direct
        // scrollToPosition to the same row, and skipNextScroll makes the next saved-position
        // restore do nothing.
        if (TextUtils.isEmpty(inspirationUuid)) {
            return;
        }
        skipNextScroll = true;
        int pos = 0;
        for (int i = 0; i < inspirationList.size(); i++) {
            if (inspirationList.get(i).getUuid().equals(inspirationUuid)) {
                pos = i;
                break;
            }
        }
        inspirationListView.smoothScrollToPosition(pos);
        int finalPos = pos;
        inspirationListView.postDelayed(() -> scrollListTo(finalPos), 300);
    }

    private void scrollListTo(int pos) {
        inspirationListView.scrollToPosition(pos);
    }

    //region 设置选中的Tag

    final void setCurrentClassify(String classify) {
        // Turns null into an empty string and copies the value into lastClassify, so leaving
        // search returns here. The value is saved per book under the setting key plus bookUuid,
        // which setUpViewAndData reads back.
        currentClassify = TextUtils.isEmpty(classify) ? "" : classify;
        lastClassify = currentClassify;
        String key = getString(R.string.HT_APPSetting_display_inspiration_classify_selected) + bookUuid;
        DataSyncManager.getInstance().saveSetting(key, currentClassify);
    }

    /**
     * The same dim style that rebuildMenuButtons gives every new button.
     */
    private void resetButtonStyle(Button btn) {
        btn.setAlpha(0.38f);//暗色
        btn.setBackground(null);
        btn.setTextColor(getResources().getColor(R.color.TEXT));
    }

    /**
     * The selected style holds alpha 0.87, with a 150 ms fade from 0.54 attached through
     * setAnimation.
     */
    private void selectButtonStyle(Button btn) {
        AlphaAnimation fade = new AlphaAnimation(0.54f, 0.87f);
        fade.setDuration(150);//持续150毫秒
        btn.setAlpha(0.87f);
        btn.setBackground(getResources().getDrawable(R.drawable.radius_root_classify_btn_selected));
        btn.setTextColor(getResources().getColor(R.color.BG));
        btn.setAnimation(fade);
    }
    //endregion

    //region 主菜单：+ \百宝箱
    private void buildRightMenu() {
        // Removes any earlier button first, so repeated calls leave exactly one. The button has to
        // be added before its LinearLayout params can be read and resized to 46 dp.
        inspiration_right_menu.removeAllViews();
        ImageButton menuBtn = new ImageButton(this);
        inspiration_right_menu.addView(menuBtn);
        menuBtn.setImageResource(R.drawable.ic_more_horiz_black_36dp);
        menuBtn.setBackgroundColor(android.graphics.Color.TRANSPARENT);//透明背景
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuBtn.getLayoutParams();
        params.height = TOOLS.dip2px(getBaseContext(), 46);
        params.width = TOOLS.dip2px(getBaseContext(), 46);
        params.rightMargin = TOOLS.dip2px(getBaseContext(), 4);//右边距4
        menuBtn.setPadding(
                TOOLS.dip2px(getBaseContext(), 8.8f), TOOLS.dip2px(getBaseContext(), 8.8f),
                TOOLS.dip2px(getBaseContext(), 8.8f), TOOLS.dip2px(Activity_inspiration.this, 8.8f));
        menuBtn.setLayoutParams(params);
        menuBtn.setScaleType(ImageView.ScaleType.FIT_XY);//设置图片铺满
        menuBtn.setAlpha(0.87f);
        menuBtn.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));

        // The positions of these four items are the ids that moreMenuListener branches on.
        DroppyMenuPopup.Builder builderPrimaryMenuDroppyPopup = new DroppyMenuPopup.Builder(Activity_inspiration.this, menuBtn);
        builderPrimaryMenuDroppyPopup
                .addMenuItem(new DroppyMenuItem("＋新灵感"))
                .addMenuItem(new DroppyMenuItem("本地草稿"))
                .addMenuItem(new DroppyMenuItem("导出TXT"))
                .addMenuItem(new DroppyMenuItem("立即同步"))
                .setXOffset(-TOOLS.dip2px(Activity_inspiration.this, 25));
        builderPrimaryMenuDroppyPopup.setOnClick(moreMenuListener);
        //开始创建
        builderPrimaryMenuDroppyPopup.build();

    }
    //endregion

    //region 搜索相关
    //屏蔽标签分类，启用仅搜索状态
    private void enterSearchMode() {
        // Sets currentClassify directly rather than through setCurrentClassify, so the saved
        // per-book setting stays untouched and lastClassify keeps the tag from before the search.
        lastClassify = currentClassify;
        currentClassify = "";
        classifyMenuCVLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        //显示键盘
        showKeyboard(searchInput);
    }

    private void exitSearchMode() {
        // Restores the tag from before the search but does not refresh the list itself.
        currentClassify = lastClassify;//切回原来的位置
        classifyMenuCVLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        searchInput.setText("");
        hideKeyboard(getBaseContext(), searchInput);
    }

    /**
     * The focus request and showSoftInput run in a post, so they happen on a later pass of the UI
     * thread, after the current layout work.
     */
    private void showKeyboard(EditText input) {
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // 显示输入键盘
        input.post(new Runnable() {
            @Override
            public void run() {
                Log.d("dev", input.toString());
                input.requestFocus();
                imm.showSoftInput(input, 0);
            }
        });
    }
    //endregion

    private void openLocalDrafts() {
        Intent intent = new Intent(this, ActivityLocalDraftList.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    //开始自动旋转动画
    private void startSyncAnimation() {
        // Spins the icon forever from its current angle while fading it in. setDuration on the set
        // applies 1000 ms to both children, which replaces the 500 ms set on the fade.
        icAutoRenew.clearAnimation();
        ObjectAnimator rotation = ObjectAnimator.ofFloat(icAutoRenew, "rotation", icAutoRenew.getRotation(), icAutoRenew.getRotation() + 360);
        rotation.setRepeatCount(ValueAnimator.INFINITE);//一直循环播放
        rotation.setInterpolator(new LinearInterpolator());
        //渐显
        ObjectAnimator getin = ObjectAnimator.ofFloat(icAutoRenew, "alpha", icAutoRenew.getAlpha(), 1);
        getin.setDuration(500);
        getin.setRepeatCount(0);
        autoRenewAnimator = new AnimatorSet();
        autoRenewAnimator.setInterpolator(new LinearInterpolator());
        autoRenewAnimator.playTogether(rotation, getin);
        autoRenewAnimator.setDuration(1000);
        autoRenewAnimator.addListener(new Animator.AnimatorListener() {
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
                //从当前角度转完并渐隐
                ObjectAnimator rotation = ObjectAnimator.ofFloat(icAutoRenew, "rotation", icAutoRenew.getRotation(), icAutoRenew.getRotation() + 300);
                rotation.setRepeatCount(0);//不要循环播放
                rotation.setInterpolator(new LinearInterpolator());
                ObjectAnimator getin = ObjectAnimator.ofFloat(icAutoRenew, "alpha", icAutoRenew.getAlpha(), 0);
                getin.setRepeatCount(0);
                autoRenewAnimator = new AnimatorSet();
                autoRenewAnimator.setInterpolator(new LinearInterpolator());
                autoRenewAnimator.playTogether(rotation, getin);
                autoRenewAnimator.setDuration(1000);
                autoRenewAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.i("TAG", "repeat");
            }
        });
        autoRenewAnimator.start();
    }

    /**
     * Does nothing until startSyncAnimation has run, since autoRenewAnimator is only created there.
     */
    private void stopSyncAnimation() {
        if (autoRenewAnimator != null) {
            autoRenewAnimator.cancel();
        }
    }

    //region 点击："新灵感"、按钮、标签...

    private void showEditPopup(int position) {
        //内容编辑使用弹框
        pendingInspiration = inspirationList.get(position);
        // Opens the classify-aware input prefilled with the note's brief and tag;
        // pendingInspiration holds the note until commit.
        classifyInputFragment = new PopInputFragment_WithClassifyView();
        Bundle bundle = new Bundle();
        bundle.putInt("menuType", 1);
        bundle.putString("bookUUID", bookUuid);
        bundle.putString("brief", pendingInspiration.getBrief());
        bundle.putString("defaultSelectTag", pendingInspiration.getParent_uuid());
        classifyInputFragment.setArguments(bundle);
        classifyInputFragment.show(getSupportFragmentManager(), null);
        // Non-empty text updates the note's brief and tag, selects that tag and saves the note as
        // dirty. It also keeps a local draft copy, then refreshes and scrolls back to the note.
        classifyInputFragment.setOnCommitListener(new PopInputFragment_WithClassifyView.OnCommitListener() {
            @Override
            public void onCommit(@NonNull String content, @NonNull String content2, @NonNull String content3) {
                if (!TOOLS.isNullOrEmpty(content2)) {
                    pendingInspiration.setBrief(content2);
                    pendingInspiration.setParent_uuid(content3);
                    setCurrentClassify(TextUtils.isEmpty(content3) ? "" : content3);
                    DataSyncManager.getInstance().updateDirtyModel(pendingInspiration, true);
                    lastEditedInspiration = pendingInspiration;
                    saveLocalDraft();
                    refreshList();
                    scrollToInspiration(pendingInspiration.getUuid());
                    classifyInputFragment.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请填写内容", Toast.LENGTH_SHORT, true)
                            .show();
                }
            }
        });
    }
    //endregion

    //region 管理本地拖拽刷新
    private void stopDragSync() {
        // Removing the callbacks as well as clearing the flag drops any pass that is already
        // queued.
        isDragChecking = false;
        handler.removeCallbacks(dragSyncRunnable);
    }

    /**
     * The flag guard stops a second call from queuing a parallel easing loop.
     */
    private void startDragSync() {
        if (!isDragChecking) {
            isDragChecking = true;
            handler.post(dragSyncRunnable);
        }
    }
    //endregion

    //region 列表滑动相关
    private class InspirationAdapter extends RecyclerView.Adapter<InspirationAdapter.InspirationViewHolder> {
        /**
         * The same list object as inspirationList after each refreshList, so positions here match
         * those used by the activity's handlers.
         */
        List<inspirations> items;

        public InspirationAdapter(List<inspirations> items) {
            this.items = items;
        }

        @Override
        @NonNull
        public InspirationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.cell_inspiration, viewGroup, false);
            return new InspirationViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        //点击Tag：切换到该分类
        private void onParentTagClick(inspirations ins, View v) {
            setCurrentClassify(ins.getParent_uuid());
            refreshList();
        }

        /**
         * The EditText id holds the row position set in onBindViewHolder, which is how the focused
         * row maps back to its note. Gaining focus records the note and its original brief,
         * disables swipes on the list, shows the marker and commit button and starts auto-save.
         * Losing focus saves through finishEditing and resets all editing state.
         */
        private void onBriefFocusChange(InspirationViewHolder holder, View v, boolean hasFocus) {
            if (hasFocus) {
                showKeyboard((EditText) v);
                editingIndex = v.getId();
                inspirationListView.setEnableSwipe(Boolean.FALSE);

                editingInspiration = items.get(v.getId());
                //记录编辑前的
                originalBrief = editingInspiration.getBrief();
                isEditing = true;
                holder.selectedLayout.setVisibility(View.VISIBLE);
                showCommitButton();
                startAutoSaveTimer();
            } else {
                finishEditing();
                inspirationListView.setEnableSwipe(Boolean.TRUE);
                isEditing = false;
                editingIndex = -1;
                editingInspiration = null;
                originalBrief = "";
                holder.selectedLayout.setVisibility(View.INVISIBLE);
                hideKeyboard(getBaseContext(), v);
                hideCommitButton();
            }
        }

        /**
         * Expands a collapsed row in place, showing the full text at 18 sp and making it
         * focusable. Dropping the click listener lets the next tap focus the field for editing.
         */
        private void onCollapsedBriefClick(InspirationViewHolder holder, View v) {
            //展开完整内容
            holder.briefBg.setBackgroundColor(getResources().getColor(R.color.BG));

            String showBriefText = items.get(holder.briefEdit.getId()).getBrief();
            holder.briefEdit.setText(showBriefText);
            holder.briefEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            holder.briefEdit.setAlpha(0.87f);//正常色
            holder.briefEdit.setFocusableInTouchMode(true);
            holder.briefEdit.setClickable(true);

            holder.briefEdit.setOnClickListener(null);
        }

        @Override
        public void onBindViewHolder(@NonNull InspirationViewHolder holder, int i) {
            inspirations ins = items.get(i);
            holder.dateText.setAlpha(0.38f);
            // Pinned notes, with is_top 1, get a bold date prefixed with a heart and 置顶.
            String showDate = TOOLS.getFormatTimes(Long.parseLong(String.valueOf(ins.getModify_at())), 3);
            if (ins.getIs_top() == 1) {
                //置顶样式
                holder.dateText.setTypeface(null, Typeface.BOLD);
                showDate = "\u2665\ufe0e 置顶\u250a" + showDate;
            } else {
                holder.dateText.setTypeface(null, Typeface.NORMAL);
            }
            holder.dateText.setText(showDate);
            //显示标签
            if (!TextUtils.isEmpty(ins.getParent_uuid())) {
                holder.parentTitleButton.setVisibility(View.VISIBLE);
                //Tag型：非色彩型
                holder.parentTitleButton.setAlpha(0.38f);
                holder.parentTitleButton.setText("#" + ins.getParent_uuid());
                holder.parentTitleButton.setOnClickListener((e) -> onParentTagClick(ins, e));
            } else {
                holder.parentTitleButton.setVisibility(View.GONE);
            }

            //灵感主体
            String briefText = ins.getBrief();
            holder.briefEdit.setAlpha(0.87f);
            holder.briefEdit.setId(i);
            // A recycled holder still carries the watcher and attach listener of its previous row,
            // so both are removed before new ones are added; otherwise several would fire for one
            // edit.
            holder.briefEdit.removeOnAttachStateChangeListener(holder.briefAttachListener);
            holder.briefAttachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    //重新设置光标可见
                    EditText thisInspirationBrief = (EditText) v;
                    // Turns the cursor off and back on each time the row is attached to the
                    // window.
                    thisInspirationBrief.setCursorVisible(false);
                    thisInspirationBrief.setCursorVisible(true);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            };
            holder.briefEdit.addOnAttachStateChangeListener(holder.briefAttachListener);
            holder.briefEdit.setOnFocusChangeListener((view, hasFocus) -> onBriefFocusChange(holder, view, hasFocus));
            holder.briefEdit.removeTextChangedListener(holder.briefWatcher);
            holder.briefWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable es) {
                    // Text set while binding is ignored unless a row is being edited, and in that
                    // case onBriefChanged filters it by row.
                    if (isEditing) {
                        onBriefChanged(es.toString(), holder);
                    }
                }
            };
            holder.briefEdit.addTextChangedListener(holder.briefWatcher);

            // A row with more words than briefLimit shows a truncated, greyed, 12 sp preview that
            // cannot take focus, and a tap expands it through onCollapsedBriefClick. With
            // briefLimit at 120, a 150-word note collapses.
            if (TOOLS.countWord(briefText) > briefLimit) {//超过多少字折叠
                holder.briefBg.setBackgroundColor(getResources().getColor(R.color.CELLEXPORTBG));
                holder.briefEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                briefText = TOOLS.strShowLimit(briefText, briefLimit, "…");
                holder.briefEdit.setFocusableInTouchMode(false);//不可获得焦点
                holder.briefEdit.setClickable(false);
                holder.briefEdit.setAlpha(0.54f);//灰色
                holder.briefEdit.setOnClickListener((v) -> onCollapsedBriefClick(holder, v));
            } else {
                holder.briefBg.setBackgroundColor(getResources().getColor(R.color.BG));
                holder.briefEdit.setFocusableInTouchMode(true);
                holder.briefEdit.setOnClickListener(null);
                holder.briefEdit.setClickable(true);
                holder.briefEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                holder.briefEdit.setAlpha(0.87f);//正常色
            }
            //搜索时高亮关键词
            if (searchInput != null) {
                // With a search keyword, the possibly truncated text is set with the keyword
                // highlighted; otherwise it is set as plain text.
                if (!TextUtils.isEmpty(searchInput.getText())) {
                    String keyword = searchInput.getText().toString();
                    TOOLS.setHeightLightTextView(holder.briefEdit, keyword, briefText);
                } else {
                    holder.briefEdit.setText(briefText);
                }
            }

            //同步标记，显示则为未同步
            if (items.get(i).getIs_dirty() == 0) {
                // is_dirty 0 means the note is synced; any other value shows the unsynced flag.
                holder.syncFlag.setVisibility(View.GONE);
            } else {
                holder.syncFlag.setVisibility(View.VISIBLE);
            }

            if (editingInspiration != null && editingInspiration.getUuid().equals(ins.getUuid())) {
                holder.selectedLayout.setVisibility(View.VISIBLE);
            } else {
                holder.selectedLayout.setVisibility(View.INVISIBLE);
            }

            //设置更多角标弹框
            holder.moreButton.setAlpha(0.18f);
            // The row's more menu offers 0 edit, 1 toggle pin (its label follows is_top) and 2
            // delete, each acting on the position bound here.
            DroppyMenuPopup.Builder builderPrimaryMenuDroppyPopup = new DroppyMenuPopup.Builder(
                    holder.moreButton.getContext(), holder.moreButton);
            String menuItem3 = items.get(i).getIs_top() == 1 ? "取消置顶" : "置顶";
            builderPrimaryMenuDroppyPopup.addMenuItem(new DroppyMenuItem("修改灵感"))
                    .addMenuItem(new DroppyMenuItem(menuItem3))
                    .addMenuItem(new DroppyMenuItem("删除"))
                    .setVerticalCenterToAnchor(true);

            DroppyClickCallbackInterface itemsOnClick2 = new DroppyClickCallbackInterface() {
                @Override
                public void call(View v, int id) {
                    if (id == 0) {//修改
                        showEditPopup(i);
                    } else if (id == 1) {//置顶
                        toggleTop(i);
                    } else if (id == 2) {
                        showDeleteConfirm(i);
                    }
                }
            };
            builderPrimaryMenuDroppyPopup.setOnClick(itemsOnClick2);
            builderPrimaryMenuDroppyPopup.build();

        }

        /**
         * Only swaps the reference without notifying the RecyclerView; refreshList follows it with
         * notifyDataSetChanged.
         */
        public void updateItems(List<inspirations> items) {
            this.items = items;
        }

        //region 列表控件：文本

        public class InspirationViewHolder extends RecyclerView.ViewHolder {
            public TextView dateText;
            public EditText briefEdit;
            public LinearLayout briefBg;
            public TextView syncFlag;
            public ImageButton moreButton;
            public Button parentTitleButton;
            private LinearLayout selectedLayout;
            private TextWatcher briefWatcher;
            private View.OnAttachStateChangeListener briefAttachListener;

            public InspirationViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.inspiration_date);
                briefEdit = itemView.findViewById(R.id.inspiration_brief);
                briefBg = itemView.findViewById(R.id.inspiration_brief_bg);
                syncFlag = itemView.findViewById(R.id.inspiration_sync_flag);
                moreButton = itemView.findViewById(R.id.inspiration_morebtn);
                moreButton.setColorFilter(getResources().getColor(R.color.TEXT));
                parentTitleButton = itemView.findViewById(R.id.inspiration_parent_title_btn);
                selectedLayout = itemView.findViewById(R.id.inspiration_selected);
            }
        }

        /**
         * Writes the typed text into the edited note in memory only; saveEditing does the saving.
         * It ignores text equal to originalBrief, text from a row other than editingIndex and
         * calls made with no edit in progress. Empty text is stored as the placeholder 暂无内容….
         * Above 20000 words it only shows a toast, because the brief has already been set by then.
         */
        private void onBriefChanged(String brief, InspirationViewHolder holder) {
            if (originalBrief.equals(brief)) {
                return;
            }
            if (holder.briefEdit.getId() != editingIndex) {
                return;
            }
            if (editingInspiration == null || editingIndex == -1) {
                return;
            }
            editingInspiration = inspirationList.get(editingIndex);
            if (editingInspiration == null) {
                return;
            }
            if (TextUtils.isEmpty(brief)) {
                editingInspiration.setBrief("暂无内容…");
            } else {
                editingInspiration.setBrief(brief);
            }

            if (TOOLS.countWord(editingInspiration.getBrief()) > 20000) {
                DataSyncManager.getInstance().showToast("字数过多", DataSyncManager.TOAST_ERROR);
                return;
            }

            updateItems(inspirationList);
            if (holder.syncFlag != null) {
                holder.syncFlag.setVisibility(View.VISIBLE);
            }
        }
        //endregion
    }

    /**
     * Saves only when the brief differs from originalBrief. originalBrief is not updated here, so
     * each later call saves again for as long as the change stands.
     */
    private void saveEditing() {
        if (editingInspiration != null) {
            if (!editingInspiration.getBrief().equals(originalBrief)) {
                //保存变更了的
                DataSyncManager.getInstance().updateDirtyModel(editingInspiration, false);
            }
        }

    }

    /**
     * Runs every second from the auto-save timer and saves the edit whenever tickCount is even,
     * which includes its initial value 0.
     */
    private void autoSaveTick() {
        if (tickCount % 2 == 0) {
            saveEditing();
        }
    }
    //region 置顶与拖拽同步

    private void toggleTop(int position) {
        // Flips is_top between 1 and 0; any other value is left as it is but still saved as dirty.
        // The list is then rebuilt and scrolled to the note.
        inspirations modifyInspiration = inspirationList.get(position);
        if (modifyInspiration.getIs_top() == 1) {//已为置顶，则取消
            modifyInspiration.setIs_top(0L);
        } else if (modifyInspiration.getIs_top() == 0) {//未置顶，则设置
            modifyInspiration.setIs_top(1L);
        }
        DataSyncManager.getInstance().updateDirtyModel(modifyInspiration, false);
        refreshList();
        scrollToInspiration(modifyInspiration.getUuid());
    }

    @Override
    public void onDragSync(float distance) {
        // The distance arrives in pixels and is converted to sp before it is compared with
        // dragThreshold (130). At 65 sp the header has alpha 0.5 and y ≈ 21.7, and the list moves
        // down 65. From 80 sp the header stops following, and from 130 sp the arrow flips to ↑ and
        // the list stays put.
        float nowSP = TOOLS.px2sp(getBaseContext(), distance);
        DataSyncManager sync = DataSyncManager.getInstance();
        // A pull is blocked when isInitialized() returns true or while a refresh is running, and
        // the flag then holds until onDragRelease.
        if (sync.isInitialized()) {
            dragBlocked = true;
        }

        if (refreshing) {//刷新中，不允许触发新的刷新
            dragBlocked = true;
        }
        if (dragBlocked) {
            return;
        }
        dragSyncLL.setAlpha(nowSP / dragThreshold);
        if (nowSP < dragThreshold - 50) {
            dragSyncLL.setY(nowSP / 3);
        }

        if (nowSP < dragThreshold) {
            dragSyncTitleTV.setText("↓");
        } else {
            dragSyncTitleTV.setText("↑");
        }
        if (nowSP < dragThreshold) {
            inspirationListView.setY(nowSP);
        }
    }

    @Override
    public void onDragRelease(float distance) {
        // A release at or past 130 sp on an unblocked pull sets refreshing, shows the spinner
        // (created once and reused) and starts a sync; the sync-end event later eases the list
        // back through refreshList. A shorter release eases the list back at once.
        float nowSP = TOOLS.px2sp(getBaseContext(), distance);
        if (nowSP >= dragThreshold && !dragBlocked) {
            refreshing = true;//刷新中，所有滑动均不起效
            //执行同步
            dragSyncTitleTV.setText("");
            dragSyncLoadingImg.setVisibility(View.VISIBLE);
            if (loadingAnimator == null) {
                loadingAnimator = ObjectAnimator.ofFloat(dragSyncLoadingImg, "rotation", 0, 360);
                loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);//一直循环播放
                loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
                loadingAnimator.setInterpolator(new LinearInterpolator());
                loadingAnimator.setDuration(1000);//1s转一圈
            }
            loadingAnimator.start();
            DataSyncManager.getInstance().startSync();
        } else {
            startDragSync();
        }
        // Cleared after every release, so the next gesture is judged from scratch.
        dragBlocked = false;
    }


    //endregion

    @Override
    public void onSwipe(int type) {
        //分类菜单隐藏时不切换
        if (classifyMenuCVLayout.getVisibility() == View.INVISIBLE || classifyMenuCVLayout.getVisibility() == View.GONE) {
            return;
        }
        // With no classify selected, the first menu tag becomes current before the step. A right
        // swipe goes to the previous tag and a left swipe to the next, both wrapping round: with 3
        // tags, right from index 0 lands on 2 and left from 2 lands on 0.
        if (menuTags.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(currentClassify)) {
            setCurrentClassify(menuTags.get(0));
        }
        //左右滑动切换到上一个、下一个分类
        int index = 0;
        for (int i = 0; i < menuTags.size(); i++) {
            if (menuTags.get(i).equals(currentClassify)) {
                index = i;
                break;
            }
        }
        if (type == DragSyncRecyclerView.SWIPE_RIGHT) {
            int pre = index == 0 ? menuTags.size() - 1 : index - 1;
            setCurrentClassify(menuTags.get(pre));
            refreshList();
        } else if (type == DragSyncRecyclerView.SWIPE_LEFT) {
            int next = index == menuTags.size() - 1 ? 0 : index + 1;
            setCurrentClassify(menuTags.get(next));
            refreshList();
        }
        hideKeyboard(getBaseContext(), inspirationListView);
        hideCommitButton();
        //列表渐变
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(300);
        inspirationListView.startAnimation(fade);
    }

    //region 绑定重写

    @Override
    public void getMsgDone(MessageEvent msg) {
        // A sync start spins the header icon. A sync end reloads the list, which also eases back a
        // pulled list, and winds the icon down.
        if (msg.getMessageId() == R.string.notify_syncStart) {
            startSyncAnimation();
        } else if (msg.getMessageId() == R.string.notify_syncEnd) {
            refreshList();
            stopSyncAnimation();
        }
    }

    /**
     * The steps run in this order: the book check and the ease-back come first, the menu is built
     * from the full list before any filtering, the classify filter runs before the keyword filter,
     * and the adapter is updated before the saved scroll is restored.
     */
    public void refreshList() {
        checkBookExists();
        //刷新数据源
        if (inspirationListView.getY() > 0) {
            startDragSync();
        }

        if (inspirationList == null || articleMap == null) {
            inspirationList = new ArrayList<>();
            articleMap = new HashMap<>();
        }

        inspirationList = DataSyncManager.getInstance().getInspirationsByBookUuid(bookUuid, "");
        //灵感为0不显示搜索按钮，否则显示
        if (inspirationList.size() == 0) {
            showSearchBtn.setVisibility(View.GONE);
        } else {
            showSearchBtn.setVisibility(View.VISIBLE);
        }

        //排列菜单
        if (!skipClassifyRebuild) {
            classifyDic = buildMenu(inspirationList);
        }
        //然后再根据当前菜单的选择获取内容
        if (!TextUtils.isEmpty(currentClassify)) {
            // A classify with no matching notes, such as 全部 when no note is tagged with it, leaves
            // the full list in place.
            List<inspirations> matchInsp = new ArrayList<>();
            for (int i = 0; i < inspirationList.size(); i++) {
                if (TextUtils.isEmpty(inspirationList.get(i).getParent_uuid())) {
                    continue;
                }
                if (inspirationList.get(i).getParent_uuid().equals(currentClassify)) {
                    matchInsp.add(inspirationList.get(i));
                }
            }
            if (matchInsp.size() > 0) {
                inspirationList = matchInsp;
            }
        }
        //新增关键词搜索或关键词为空时都显示
        if (!TextUtils.isEmpty(searchInput.getText())) {
            // A case-sensitive substring match on the brief, applied to the rows left by the
            // classify filter.
            List<inspirations> matchInsp = new ArrayList<>();
            //关键词不为空，从以上选择的结果中查询用户输入的关键词
            for (int i = 0; i < inspirationList.size(); i++) {

                if (inspirationList.get(i).getBrief().contains(searchInput.getText())) {
                    matchInsp.add(inspirationList.get(i));
                }
            }
            inspirationList = matchInsp;
        }

        if (TextUtils.isEmpty(searchInput.getText())) {
            searchResultCountLB.setText("");
        } else {
            if (inspirationList.size() >= 0) {
                searchResultCountLB.setText("共 " + inspirationList.size() + " 条");
            }
        }
        //计算置顶数量
        int topCount = 0;
        for (int i = 0; i < inspirationList.size(); i++) {
            if (inspirationList.get(i).getIs_top() == 1) {
                topCount++;
            }
        }
        //在搜索框提示总数与置顶数
        if (TextUtils.isEmpty(currentClassify)) {
            // The counts are taken from the rows left after keyword filtering.
            searchInput.setHint("搜索全部 " + inspirationList.size() + " 条灵感，其中 " + topCount + " 条置顶");
        }
        //获取最新数据
        adapter.updateItems(inspirationList);
        adapter.notifyDataSetChanged();
        restoreScrollPosition();
    }

    @Override
    public void onBackPressed() {
        // Syncs pending edits before closing with the drop-to-top transition.
        super.onBackPressed();
        //同步之前的更改
        DataSyncManager.getInstance().startSync();

        finish();
        //动画
        overridePendingTransition(R.anim.stable, R.anim.drop_to_top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume, so scrollMenuToIndex always works with the current width.
        screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_inspiration);

        mBinder = ButterKnife.bind(this);
        //条列视图
        //autoRenew渲染
        icAutoRenew.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
        inspirationListView.setMotionEventSplittingEnabled(false);
        inspirationListView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        menuTags = new ArrayList<>();
        menuButtons = new ArrayList<>();
        classifyDic = new HashMap<>();
        scrollPositions = new HashMap<>();

        //获取参数得到当前书籍ID
        Intent intent = getIntent();
        // The book id comes from the book_uuid extra; without it the activity closes before any
        // list or listener is set up.
        bookUuid = intent.getStringExtra("book_uuid");
        if (bookUuid == null) {
            Toasty.error(getBaseContext(), "没有提供书籍ID", Toast.LENGTH_SHORT, true)
                    .show();
            finish();
            return;
        }

        String classifyKey = getString(R.string.HT_APPSetting_display_inspiration_classify_selected) + bookUuid;
        String defaultClassify = (String) DataSyncManager.getInstance().getSpValue(classifyKey, "");
        setCurrentClassify(defaultClassify);

        //折叠字数上限
        briefLimit = 120;
        if (TOOLS.isPad(getBaseContext())) {
            briefLimit = 300;
        }
        // Clearing the search empties and unfocuses the box, restores the tag from before the
        // search, hides the keyboard and reloads the list.
        searchCleanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
                searchInput.clearFocus();
                exitSearchMode();
                InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                refreshList();
            }
        });
        // Focusing the box drops the classify filter without going through setCurrentClassify, so
        // the saved setting keeps the earlier tag.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    currentClassify = "";
                    refreshList();
                }
            }
        });
        // Every change to the text reruns refreshList, so the results follow the typing.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshList();
            }

            @Override
            public void afterTextChanged(Editable es) {
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Enter only hides the keyboard, and returning false lets the box handle the key
                // as well.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                return false;
            }
        });
        showSearchBtn.setOnClickListener((v) -> onSearchClick(v));

        buildRightMenu();
        inspirationList = new ArrayList<>();
        // The adapter starts on an empty list; the refreshList call at the end of setup supplies
        // the data.
        adapter = new InspirationAdapter(inspirationList);
        inspirationListView.setAdapter(adapter);
        inspirationListView.setEnableSwipe(Boolean.TRUE);
        inspirationListView.setDragSyncListener(this);
        //提交按钮
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the open edit, reloads, scrolls to the edited note if one is still set,
                // then syncs.
                saveEditing(); //保存当前编辑
                hideKeyboard(getBaseContext(), v);
                hideCommitButton();
                refreshList();
                if (editingInspiration != null) {
                    scrollToInspiration(editingInspiration.getUuid());
                }

                DataSyncManager.getInstance().startSync();
            }
        });
        inspirationListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //当前是滚动停止状态
                if (inspirationListView != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling settles, the first fully visible row and its offset are
                    // stored under the current classify key for restoreScrollPosition.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) inspirationListView.getLayoutManager();
                    if (layoutManager == null) {
                        return;
                    }
                    int[] values = findVisiblePositions(layoutManager, inspirationListView, inspirationList);
                    String classifyName;
                    if (TextUtils.isEmpty(currentClassify)) {
                        classifyName = "AllInspirations";
                    } else {
                        classifyName = currentClassify;
                    }
                    scrollPositions.put(classifyName, values);
                    Log.d("dev", "记录位置 = " + classifyName + " nowEditModel = " + editingInspiration);
                }
            }
        });

        // Runs last, after the saved classify has been restored and every listener and the adapter
        // are in place.
        refreshList();
    }

    //endregion

    //region 搜索、分类按钮点击事件
    private void onMenuClick(View view) {
        Button btn = (Button) view;
        selectClassifyButton(btn);
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private boolean onMenuLongClick(View view) {
        Button btn = (Button) view;
        onMenuLongPress(btn);
        return true;
    }

    private void onSearchClick(View v) {
        enterSearchMode();
    }
    //endregion

}
