/*
 * Lists one book's drafts as horizontally scrolling cards, grouped into trees through each draft's
 * parent_list so each root card shows its descendants' count and stroke-data size and, optionally,
 * a strip of circular child previews. refreshList rebuilds everything: it reloads drafts from
 * DataSyncManager, lets buildDraftTree pick roots and refill the shared childDrafts map, sorts,
 * optionally filters, then redraws the adapter. It runs on resume, on each search keystroke, after
 * create, rename or delete, on toggling the strip and when a sync ends. Previews render on bind
 * into previewCache, which openDraft invalidates; sync notices drive the spinning icon.
 */
package com.cyvivan.apk.activity.write.draft;
import event.MessageEvent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.draft.draw.Activity_draft;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftStroke;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftItem;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.draft.draw.view.DraftSurfaceView;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.utils.TOOLS;
import res.DrawableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * refreshList needs adapter, childDrafts and screenWidth to be in place, which setUpViewAndData
 * and onResume set; calling it earlier would find them unset.
 */
public class ActivityDraftList extends Activity_base {

    @BindView(R.id.draft_list_right_menu)
    LinearLayout rightMenuView;
    @BindView(R.id.w_draft_list_search)
    EditText searchInputTF;
    @BindView(R.id.w_draft_list_search_clean)
    ImageButton searchClearBtn;
    @BindView(R.id.w_draft_list_search_result_info)
    TextView searchResultCountLB;
    @BindView(R.id.draft_list_content_rv)
    RecyclerView draftRV;
    @BindView(R.id.draft_list_sync_frame_layout)
    FrameLayout syncFrameLayout;
    @BindView(R.id.draft_list_drag_sync_ll)
    LinearLayout dragSyncLL;
    @BindView(R.id.draft_list_drag_sync_loading_img)
    ImageView dragSyncLoadingImg;
    @BindView(R.id.draft_list_drag_sync_title)
    TextView dragSyncTitleTV;
    @BindView(R.id.draft_list_ic_autorenew)
    ImageView icAutorenew;
    /**
     * Book whose drafts are listed, read from the book_uuid extra; the activity finishes when it
     * is absent.
     */
    private String bookUuid;
    /**
     * Root drafts from the last refresh, newest first; its size is the count used by the free-tier
     * limit and as a new draft's draft_index.
     */
    private List<book_drafts> drafts;
    /**
     * Flat list of every draft of the book, roots and descendants; search matches against it and
     * the hint shows its size.
     */
    private List<book_drafts> allDrafts;
    private DraftListAdapter adapter;
    public ConfirmPopup confirmPopup;
    private PopInputFragment inputFragment;
    /**
     * Root UUID to all of that root's descendants, newest first. buildDraftTree clears and refills
     * this same instance, which the adapter also holds.
     */
    private Map<String, List<book_drafts>> childDrafts;
    /**
     * Currently running sync-icon animation; replaced by the wind-down set when it is cancelled.
     */
    private AnimatorSet loadingAnimator;
    /**
     * Whether root cards show the strip of child previews; persisted by toggleShowChildDrafts.
     */
    private boolean showChildDrafts;
    private int screenWidth;
    /**
     * Set by calculateColumns and read by onBindViewHolder to size each card.
     */
    private int columnCount;
    private float itemSpacing;
    private Map<String, Bitmap> previewCache;

    /**
     * UUIDs whose cover flip has already played; used as a set, key and value are both the UUID.
     */
    Map<String, String> flipShown;

    /**
     * 计算列数
     */
    private void calculateColumns() {
        int cellWidth = TOOLS.dip2px(getBaseContext(), 200); // 每个单元格的理想宽度
        itemSpacing = TOOLS.dip2px(getBaseContext(), 12);
        // Columns that fit with a gap before each cell: with screenWidth 1080, cellWidth 600 and
        // itemSpacing 36, (1080-36)/636 = 1.64, truncated to 1.
        columnCount = (int) ((screenWidth - itemSpacing) / (cellWidth + itemSpacing));
        int min = 3;
        // Never fewer than 3 columns; the example above becomes 3, and the gap narrows to 10dp to
        // leave room for the narrower cards.
        if (columnCount < min) {
            columnCount = min;

            itemSpacing = TOOLS.dip2px(getBaseContext(), 10);
        }
    }

    /**
     * Builds a popup anchored to the card's more button, item 0 rename and item 1 delete; pos is
     * the adapter position captured at bind time and is looked up in adapter.drafts when chosen.
     */
    private void showItemMenu(Context mContext, ImageButton more, int pos) {
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(mContext, more);
        droppyBuilder.addMenuItem(new DroppyMenuItem("修改标题"))//0
                .addMenuItem(new DroppyMenuItem("删除"));//1

        droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View view, int id) {
                onItemMenuClick(pos, view, id);
            }

        });
        droppyBuilder.build();
    }

    private void showNewDraftDialog() {
        // Non-VIP users are stopped once three or more root drafts exist (3 > 2); descendants do
        // not count toward the limit.
        if (!DataSyncManager.getInstance().isVip() && drafts.size() > 2) {
            DataSyncManager.getInstance().showToast("画布已超2张，" + getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
            return;
        }
        inputFragment = new PopInputFragment();
        Bundle _bundle = new Bundle();
        _bundle.putString("intro", "新建草稿");
        _bundle.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(_bundle);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                // An empty title keeps the dialog open with an error toast.
                if (!TOOLS.isNullOrEmpty(title)) {
                    book_drafts draft = book_drafts.initWithBook_uuid(bookUuid);
                    draft.setTitle(title);
                    // The new draft's index is the current root count, e.g. 4 roots give index 4.
                    draft.setDraft_index(drafts.size());
                    DataSyncManager.getInstance().insertAndSync(draft, false);
                    // Refreshed before scrolling so drafts already includes the new draft.
                    refreshList();
                    if (!drafts.isEmpty())
                        draftRV.scrollToPosition(drafts.size() - 1);
                    inputFragment.dismiss();
                } else {
                    es.dmoral.toasty.Toasty.error(getBaseContext(), "请输入标题", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * Detaches every note under the draft from it before deleting, so those notes lose this parent
     * and, with no other valid parent, come back as roots on the refresh that follows.
     */
    private void deleteDraft(book_drafts draft) {
        List<basicModel> noteInDraft = DataSyncManager.getInstance().getAllChildList(draft.getUuid(), draft.getBook_uuid());
        for (basicModel _note : noteInDraft) {
            Set<String> parentList = TOOLS.strListToSet(_note.getParent_list());
            for (String parentUUID : parentList) {
                // Any parent entry containing the draft UUID as a substring is removed, each with
                // its own removeParent call.
                if (parentUUID.contains(draft.getUuid())) {
                    Log.d("devlog", _note.getTitle() + " 删除了内部父类: " + draft.getTitle() + " UUID: " + parentUUID);
                    DataSyncManager.getInstance().removeParent(_note, parentUUID, false);
                }
            }
        }
        // The list is refreshed from local data first, then sync is started to push the deletion
        // and the parent changes.
        DataSyncManager.getInstance().deleteOrMarkDeleted(draft, false);
        refreshList();
        DataSyncManager.getInstance().startSync();
    }

    private void showDeleteDialog(int pos) {
        // pos indexes adapter.drafts, which during a search holds search results rather than
        // roots.
        book_drafts draft = adapter.drafts.get(pos);
        DraftItem draftShell = new DraftItem(getBaseContext(), draft, 1f, false, new HashSet<>());
        // A decode failure only warns; a null strokes list afterwards counts as 0 strokes and
        // leads to the simple confirm.
        try {
            draftShell.loadStrokes();
        } catch (Exception e) {
            DataSyncManager.getInstance().showToast("解码笔划错误", DataSyncManager.TOAST_ERROR);
        }
        List<DraftStroke> _ges = draftShell.strokes;
        int elementCount = 0;
        if (_ges != null) {
            elementCount = draftShell.strokes.size();
        }
        String tipStr = draft.getTitle() + " 删除后无法恢复！";
        String extraTip = "";
        // Only a root with descendants gets the extra note, because childDrafts is keyed by root
        // UUID; deleting a descendant found by search never adds it.
        if (childDrafts.containsKey(draftShell.getUuid()) && !childDrafts.get(draftShell.getUuid()).isEmpty()) {
            extraTip = "\n\n每次只能删除一张草稿\n内部稿件不会被删除！将释放到表面。";
            tipStr += extraTip;
        }
        // Under 100 strokes a confirm popup is enough; from 100 up the user must type the exact
        // stroke count, e.g. 250 strokes accepts 250 and rejects 249 with a toast.
        if (elementCount < 100) {
            confirmPopup = new ConfirmPopup(ActivityDraftList.this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.pop_commit_cancel:
                            confirmPopup.dismiss();
                            break;
                        case R.id.pop_commit_commit:
                            deleteDraft(draft);
                            confirmPopup.dismiss();
                            break;
                    }
                }
            });
            confirmPopup.setMessage(tipStr);
            ViewGroup root = (ViewGroup) getWindow().getDecorView();
            confirmPopup.showAtLocation(root, Gravity.CENTER, 0, 0);
        } else {
            inputFragment = new PopInputFragment();
            Bundle _bundle = new Bundle();
            _bundle.putString("intro", elementCount + " 笔划将被删除！【" + draft.getTitle() + "】删除后无法恢复！" + extraTip);
            _bundle.putString("titleHintStr", "请输入笔画数确认删除");
            _bundle.putBoolean("setInputBriefGone", true);
            inputFragment.setArguments(_bundle);
            inputFragment.show(getSupportFragmentManager(), null);
            int strokeCount = elementCount;
            inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
                @Override
                public void onCommit(String title, String brief) {
                    // isInteger guards parseInt, so non-numeric or out-of-range input gets the
                    // toast instead of throwing.
                    if (!TOOLS.isNullOrEmpty(title) && isInteger(title) && Integer.parseInt(title) == strokeCount) {
                        deleteDraft(draft);
                        inputFragment.dismiss();
                    } else {
                        es.dmoral.toasty.Toasty.error(getBaseContext(), "请输入准确笔划数", Toast.LENGTH_SHORT, true).show();
                    }
                }
            });
        }
    }

    /**
     * Reports whether parseInt accepts str, so a value beyond int range such as 3000000000 gives
     * false.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen width is re-read on every resume so a changed width reaches calculateColumns
        // during this refresh.
        screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        refreshList();
    }

    private void onItemMenuClick(int pos, View v, int id) {
        // Ids follow the order the items were added in showItemMenu.
        if (id == 0) {
            renameDraft(pos);
        } else if (id == 1) {
            showDeleteDialog(pos);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 根据父稿件UUID递归获取所有子稿件，包括间接子稿件
     */
    private static Set<book_drafts> collectChildDrafts(book_drafts parent, List<book_drafts> allDrafts, Set<book_drafts> result, Set<String> visitedUuids) {
        // Depth-first walk: a draft is a child when its parent_list string contains the parent's
        // UUID and it is not the parent itself. visitedUuids is shared down the recursion, so each
        // draft is descended into once and a cycle ends; a draft reached twice is still added, but
        // result is a set. Example: R, B with parent R, C with parent B gives {B, C}.
        if (visitedUuids == null) {
            visitedUuids = new HashSet<>();
        }
        for (book_drafts draft : allDrafts) {
            if (!TextUtils.isEmpty(draft.getParent_list()) && draft.getParent_list().contains(parent.getUuid()) && !draft.getUuid().equals(parent.getUuid())) {
                result.add(draft);
                if (visitedUuids.contains(draft.getUuid())) {
                    continue;
                }
                visitedUuids.add(draft.getUuid());
                collectChildDrafts(draft, allDrafts, result, visitedUuids);
            }
        }
        return result;
    }

    /**
     * 对稿件进行树状结构分组
     */
    public static List<book_drafts> buildDraftTree(List<book_drafts> all, Map<String, List<book_drafts>> childDrafts) {
        // Null inputs give an empty list and leave childDrafts untouched; with both present the
        // map is cleared and refilled even when all is empty.
        if (childDrafts == null) {
            return new ArrayList<>();
        }
        if (all == null) {
            return new ArrayList<>();
        }

        // 获取所有根稿件(没有父稿件的稿件)
        Set<book_drafts> rootDrafts = new HashSet<>();
        // findRootDraft returns the instance held in all, so several drafts under one root add the
        // same object once; drafts on a parent cycle give null and add nothing.
        for (book_drafts draft : all) {
            book_drafts root = findRootDraft(draft, all, null);
            if (root != null) {
                rootDrafts.add(root);
            }
        }
        List<book_drafts> rootList = new ArrayList<>(rootDrafts);
        // Roots are ordered by draft_index ascending here; refreshList later re-sorts them by
        // modify time.
        Collections.sort(rootList, (d1, d2) -> compareByIndex(d1, d2));

        // Cleared in place rather than replaced because the adapter holds this same map.
        childDrafts.clear();
        // 为每个根稿件查找归属于它的稿件
        for (book_drafts root : rootDrafts) {
            List<book_drafts> children = new ArrayList<>();
            for (book_drafts draft : all) {
                if (draft.getUuid().equals(root.getUuid())) {
                    continue;
                }
                book_drafts draftRoot = findRootDraft(draft, all, null);
                if (draftRoot != null && draftRoot.getUuid().equals(root.getUuid())) {
                    children.add(draft);
                }
            }
        }

        // 为每个根稿件收集所有子孙稿件
        for (book_drafts root : rootDrafts) {
            Set<book_drafts> allChildren = new HashSet<>();
            // Descendants come from parent_list containment, not from findRootDraft, so a draft
            // with two parents appears under each root whose subtree reaches it.
            collectChildDrafts(root, all, allChildren, null);

            List<book_drafts> allChildList = new ArrayList<>(allChildren);
            // Newest modification first, e.g. a child modified at 200 precedes one at 100.
            Collections.sort(allChildList, (d1, d2) -> compareByModifyTime(d1, d2));

            childDrafts.put(root.getUuid(), allChildList);
        }

        return rootList;
    }

    /**
     * Climbs parent links to the top: the draft is looked up in all by UUID (null if absent), then
     * the first parent_list entry naming a draft in all is followed recursively; a draft with no
     * such parent is its own root. Example: C with parent B, B with parent A, A with none gives A.
     * Reaching an already visited UUID, as in X to Y to X, returns null.
     */
    private static book_drafts findRootDraft(book_drafts draft, List<book_drafts> all, Set<String> visitedUuids) {
        if (visitedUuids == null) {
            visitedUuids = new HashSet<>();
        }

        book_drafts currentDraft = null;
        for (book_drafts d : all) {
            if (draft.getUuid().equals(d.getUuid())) {
                currentDraft = d;
                break;
            }
        }

        // 检测循环引用 返回null表示此稿件为循环链接
        if (currentDraft != null) {
            if (visitedUuids.contains(currentDraft.getUuid())) {
                Log.w("devlog", "忽略重复子稿: " + currentDraft.getTitle());
                return null;
            }
            visitedUuids.add(currentDraft.getUuid());

            // 获取直接父稿件
            List<String> parentUuids = TOOLS.strSplitToList(currentDraft.getParent_list());
            for (String parentUuid : parentUuids) {
                book_drafts parent = null;
                for (book_drafts d : all) {
                    if (parentUuid.equals(d.getUuid())) {
                        parent = d;
                        break;
                    }
                }
                if (parent != null) {
                    // A draft listing itself as parent is skipped so it can still be its own root.
                    if (draft.getUuid().equals(parent.getUuid())) {
                        continue;
                    }
                    // Only the first resolvable parent is followed; later entries in parent_list
                    // are ignored.
                    return findRootDraft(parent, all, visitedUuids);
                }
            }
        }

        // 没有找到父稿件，这可能是根稿件
        if (currentDraft != null) {
            return currentDraft;
        } else {
            return null;
        }
    }

    private static int compareByIndex(book_drafts o1, book_drafts o2) {
        // Ascending draft_index, the manual order.
        return Long.compare(o1.getDraft_index(), o2.getDraft_index());
    }

    private static int compareByModifyTime(book_drafts o1, book_drafts o2) {
        // Arguments reversed so the newest modify_at sorts first.
        return Long.compare(o2.getModify_at(), o1.getModify_at());
    }

    /**
     * Each text change runs a full refreshList, reloading drafts and rebuilding the tree before
     * filtering.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            refreshList();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Renames the book_drafts instance from adapter.drafts in place, marks it dirty, refreshes,
     * and starts sync 200ms later through the list's handler; an empty title keeps the dialog open
     * with a toast.
     */
    private void renameDraft(int pos) {
        book_drafts draft = adapter.drafts.get(pos);
        inputFragment = new PopInputFragment();
        Bundle _bundle = new Bundle();
        _bundle.putString("intro", "修改标题");
        _bundle.putString("title", draft.getTitle());
        _bundle.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(_bundle);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                if (!TextUtils.isEmpty(title)) {
                    draft.setTitle(title);
                    DataSyncManager.getInstance().updateDirtyModel(draft, false);
                    refreshList();
                    draftRV.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            DataSyncManager.getInstance().startSync();
                        }
                    }, 200);
                    inputFragment.dismiss();
                } else {
                    es.dmoral.toasty.Toasty.error(getBaseContext(), "请输入标题", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * Binds one card per entry of drafts, which refreshList sets to the root list or to search
     * results; childDrafts is the activity's map, passed again on each update.
     */
    private class DraftListAdapter extends RecyclerView.Adapter<DraftListAdapter.DraftViewHolder> {

        List<book_drafts> drafts;
        Map<String, List<book_drafts>> childDrafts;

        public DraftListAdapter(List<book_drafts> _draft, Map<String, List<book_drafts>> _child) {
            this.drafts = _draft;
            this.childDrafts = _child;
        }

        @Override
        public void onBindViewHolder(@NonNull DraftViewHolder holder, @SuppressLint("RecyclerView") int position) {
            int columns = columnCount;
            int padding = TOOLS.dip2px(getBaseContext(), 8);
            // Width per column after removing columns+1 gaps: screenWidth 1080, 3 columns and
            // spacing 30 give (1080-120)/3 = 320.
            int horizontalPadding = (int) ((screenWidth - (columns + 1) * itemSpacing) / columns);
            // Shrinks the card by half of horizontalPadding/columns, with integer division first:
            // 320/3 = 106, times 0.5 = 53, so cellWidth is 267.
            int cellWidth = (int) (horizontalPadding - (horizontalPadding / columns * 0.5f));

            book_drafts draft = drafts.get(position);

            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                    cellWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            // Every card gets a left gap and an 8dp top; the last one also gets a right gap so the
            // scroll end keeps the same spacing.
            params.setMargins((int) itemSpacing, padding, 0, 0);
            if (!drafts.isEmpty() && position == drafts.size() - 1) {
                params.setMargins((int) itemSpacing, padding, (int) itemSpacing, 0);
            }
            holder.container.setLayoutParams(params);
            holder.container.setOrientation(LinearLayout.VERTICAL);

            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                    cellWidth, FrameLayout.LayoutParams.MATCH_PARENT
            );
            holder.previewImage.setLayoutParams(imageParams);

            // previewCache is shared with ChildDraftAdapter and keyed by draft UUID (inner circles
            // under childPreviewKey). A miss renders synchronously on the main thread. Only a
            // non-null render is cached, so a draft without a preview is rendered again on every bind.
            if (previewCache.containsKey(draft.getUuid())) {
                holder.previewImage.setAlpha(1f);
                holder.previewImage.setImageBitmap(previewCache.get(draft.getUuid()));
            } else {
                Bitmap pre = DrawGeometry.loadBitmap(draft.getUuid(), DraftSurfaceView.CaptureScope.NOW_SCREEN, getBaseContext(), Bitmap.CompressFormat.JPEG);
                if (pre != null) {
                    holder.previewImage.setImageBitmap(pre);
                    holder.previewImage.setAlpha(1f);
                    previewCache.put(draft.getUuid(), pre);
                } else {
                    holder.previewImage.setImageDrawable(DrawableUtil.getDrawable(getBaseContext(), R.drawable.draft_no_preview));
                    holder.previewImage.setAlpha(0.87f);
                }
            }

            // The strip shows only when the setting is on and the root has descendants; a fresh
            // layout manager and ChildDraftAdapter are set on every bind.
            if (showChildDrafts && ActivityDraftList.this.childDrafts.containsKey(draft.getUuid()) && !ActivityDraftList.this.childDrafts.get(draft.getUuid()).isEmpty()) {
                holder.childList.setVisibility(View.VISIBLE);
                holder.childList.setMotionEventSplittingEnabled(false);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.HORIZONTAL, false);
                holder.childList.setLayoutManager(layoutManager);
                ChildDraftAdapter childDraftAdapter = new ChildDraftAdapter(ActivityDraftList.this.childDrafts.get(draft.getUuid()), draft.getUuid());
                holder.childList.setAdapter(childDraftAdapter);
                // Holders are recycled, so childTouchAdded keeps the listener from being added
                // again on each bind of the same holder.
                if (!holder.childTouchAdded) holder.childList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                    @Override
                    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                    }

                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        // On a drag inside the child strip the ancestors are asked not to
                        // intercept, so the outer horizontal list does not take the scroll;
                        // returning false leaves the event to the strip.
                        if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        return false;
                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                    }
                });
                holder.childTouchAdded = true;
            } else {
                holder.childList.setVisibility(View.GONE);
            }

            holder.titleView.setText(draft.getTitle());

            String sizeStr = draft.getStroke_data();
            if (TextUtils.isEmpty(sizeStr)) {
                sizeStr = "";
            }
            // Size is the byte length of stroke_data in the platform charset, summed over the card
            // and every descendant; null or empty data counts as 0.
            int draftSize = sizeStr.getBytes().length;
            int childCount = 0;
            if (childDrafts.containsKey(draft.getUuid()) && !childDrafts.get(draft.getUuid()).isEmpty()) {
                childCount = childDrafts.get(draft.getUuid()).size();
                for (book_drafts d : childDrafts.get(draft.getUuid())) {
                    sizeStr = d.getStroke_data();
                    if (sizeStr == null) {
                        sizeStr = "";
                    }
                    draftSize += sizeStr.getBytes().length;
                }
            }
            String brief = TOOLS.fileSize(draftSize) + " " + childCount + "子稿 ";
            brief += TOOLS.getFormatTimes(draft.getModify_at(), 1);
            holder.briefView.setText(brief);

            // The popup is rebuilt on every bind so it captures the card's current position.
            showItemMenu(ActivityDraftList.this, holder.moreButton, position);

            // The sync flag shows only while is_dirty is exactly 1.
            if (draft.getIs_dirty() == 1) {
                holder.syncFlag.setVisibility(View.VISIBLE);
            } else {
                holder.syncFlag.setVisibility(View.GONE);
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dims the brief as a tap cue; a root card opens with an empty target.
                    holder.briefView.setAlpha(0.54f);
                    openDraft(draft.getUuid(), "");
                }
            });
            // The cover flip plays once per UUID for the activity's lifetime, staggered by
            // position: position 4 starts after 400ms.
            if (!flipShown.containsKey(draft.getUuid())) {
                holder.previewFlipImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flipView(holder.previewFlipImage, holder.previewImage);
                        flipShown.put(draft.getUuid(), draft.getUuid());
                    }
                }, position * 100);
            } else {
                holder.previewFlipImage.setVisibility(View.GONE);
            }

        }

        @NonNull
        @Override
        public DraftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_draft_list_cell, parent, false);
            return new DraftViewHolder(view);
        }

        public void updateData(List<book_drafts> _draft, Map<String, List<book_drafts>> _child) {
            this.drafts = _draft;
            this.childDrafts = _child;
        }

        @Override
        public int getItemCount() {
            return drafts.size();
        }

        public class DraftViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            ImageView previewImage;
            ImageView previewFlipImage;
            RecyclerView childList;
            boolean childTouchAdded;
            TextView titleView, briefView, syncFlag;
            AppCompatImageButton moreButton;

            public DraftViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.w_draft_list_container);
                previewImage = itemView.findViewById(R.id.w_draft_list_preview_image);
                previewFlipImage = itemView.findViewById(R.id.w_draft_list_preview_image_flip);
                childList = itemView.findViewById(R.id.draft_list_child_rv);
                titleView = itemView.findViewById(R.id.w_draft_list_title);
                briefView = itemView.findViewById(R.id.w_draft_list_brief);
                moreButton = itemView.findViewById(R.id.w_draft_list_morebtn);
                moreButton.setColorFilter(getBaseContext().getColor(R.color.TEXT));
                syncFlag = itemView.findViewById(R.id.w_draft_list_sync_flag);
            }
        }
    }

    /**
     * Two steps of 100ms each: front turns from 0 to 90 degrees while back is hidden, then on end
     * front is hidden and back turns from -90 to 0 and becomes visible, about 200ms in all.
     */
    private void flipView(View front, View back) {
        front.setVisibility(View.VISIBLE);
        ObjectAnimator flipToBack = ObjectAnimator.ofFloat(front, "rotationY", 0, 90);
        flipToBack.setDuration(100);
        flipToBack.setInterpolator(new DecelerateInterpolator());
        back.setVisibility(View.GONE);
        ObjectAnimator flipFromFront = ObjectAnimator.ofFloat(back, "rotationY", -90, 0);
        flipFromFront.setDuration(100);
        flipFromFront.setInterpolator(new DecelerateInterpolator());
        flipToBack.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                front.setVisibility(View.GONE);
                flipFromFront.start();
                back.setVisibility(View.VISIBLE);
            }
        });
        flipToBack.start();
    }

    /**
     * Binds the circular previews of one root's descendants; parentUuid is that root, opened with
     * the tapped child as target.
     */
    private class ChildDraftAdapter extends RecyclerView.Adapter<ChildDraftAdapter.ChildViewHolder> {

        List<book_drafts> drafts;
        String parentUuid;

        public ChildDraftAdapter(List<book_drafts> _draft, String uuid) {
            this.drafts = _draft;
            this.parentUuid = uuid;
        }

        @Override
        public void onBindViewHolder(@NonNull ChildViewHolder holder, @SuppressLint("RecyclerView") int position) {
            book_drafts draft = drafts.get(position);
            holder.previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tints the tapped preview as a tap cue before opening.
                    holder.previewImage.setColorFilter(getColor(R.color.ROLESTAGED));
                    openDraft(parentUuid, draft.getUuid());
                }
            });
            // Kept under childPreviewKey because these are full-canvas PNG circles, while the root
            // card caches a screen-capture JPEG under the bare UUID.
            if (previewCache.containsKey(childPreviewKey(draft.getUuid()))) {
                holder.previewImage.setAlpha(1f);
                holder.previewImage.setImageBitmap(previewCache.get(childPreviewKey(draft.getUuid())));
            } else {
                Bitmap pre = DrawGeometry.loadBitmap(draft.getUuid(), DraftSurfaceView.CaptureScope.GLOBAL, getBaseContext(), Bitmap.CompressFormat.PNG);
                if (pre != null) {
                    holder.previewImage.setAlpha(1f);
                    pre = TOOLS.getCircleBitmap(pre);
                    holder.previewImage.setImageBitmap(pre);
                    previewCache.put(childPreviewKey(draft.getUuid()), pre);
                } else {
                    holder.previewImage.setAlpha(0.87f);
                    Bitmap blank;
                    // The placeholder circle is built once and shared by every child without a
                    // preview, under a fixed key.
                    if (previewCache.containsKey("draft_no_preview")) {
                        blank = previewCache.get("draft_no_preview");
                    } else {
                        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.draft_no_preview);
                        // decodeResource returns an immutable bitmap by default, so it is copied
                        // into a mutable ARGB_8888 one before circling.
                        Bitmap mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        blank = TOOLS.getCircleBitmap(mutableBitmap);
                        previewCache.put("draft_no_preview", blank);
                    }
                    holder.previewImage.setImageBitmap(blank);
                    holder.previewImage.setAlpha(0.87f);
                }
            }
        }

        @NonNull
        @Override
        public ChildViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_draft_list_cell_child, parent, false);
            return new ChildViewHolder(view);
        }

        public void updateData(List<book_drafts> _draft) {
            this.drafts = _draft;
        }

        @Override
        public int getItemCount() {
            return drafts.size();
        }

        public class ChildViewHolder extends RecyclerView.ViewHolder {
            ImageView previewImage;

            public ChildViewHolder(View itemView) {
                super(itemView);
                previewImage = itemView.findViewById(R.id.w_draft_list_child_image);
            }
        }
    }

    /**
     * Cache key for a child's circle preview: abc becomes abc#circle, distinct from the root card
     * key abc.
     */
    private static String childPreviewKey(String uuid) {
        return uuid + "#circle";
    }

    /**
     * Drops the cached previews of the opened root, the target and all of the root's descendants, so
     * the refreshList on return renders them fresh. From a root card targetUuid is empty.
     */
    private void openDraft(String uuid, String targetUuid) {
        // The editor receives the root and the child to focus on as the rootUUID and targetUUID
        // extras.
        Intent intent = new Intent(this, Activity_draft.class);
        intent.putExtra("rootUUID", uuid);
        intent.putExtra("targetUUID", targetUuid);
        previewCache.remove(targetUuid);
        previewCache.remove(childPreviewKey(targetUuid));
        previewCache.remove(uuid);
        // Descendants are found under the root UUID, so opening from a child strip clears the
        // whole family's previews.
        List<book_drafts> list = childDrafts.get(uuid);
        if (list != null) {
            for (book_drafts child : list) {
                previewCache.remove(child.getUuid());
                previewCache.remove(childPreviewKey(child.getUuid()));
            }
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
    }

    /**
     * Opens the manual ordering screen for this book; onResume re-reads the list on return.
     */
    private void openDraftOrder() {
        Intent intent = new Intent(this, Activity_book_draft_order.class);
        intent.putExtra("bookUUID", bookUuid);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    /**
     * Reloads the book's drafts, rebuilds roots and the shared childDrafts map, then hands either
     * the roots or the search matches to the adapter and redraws every card.
     */
    private void refreshList() {
        allDrafts = DataSyncManager.getInstance().getDraftsInOrder(bookUuid);
        // Copied so buildDraftTree works on its own list while allDrafts keeps the flat set for
        // search and the hint count.
        drafts = new ArrayList<>(allDrafts);
        boolean search = !TextUtils.isEmpty(searchInputTF.getText());

        // Columns are recomputed here so a width read in onResume applies before binding.
        calculateColumns();
        drafts = buildDraftTree(drafts, childDrafts);
        if (!drafts.isEmpty()) {
            // Roots are shown newest modified first, replacing buildDraftTree's index order.
            Collections.sort(drafts, new Comparator<book_drafts>() {
                @Override
                public int compare(book_drafts o1, book_drafts o2) {
                    Long time1 = o1.getModify_at();
                    Long time2 = o2.getModify_at();
                    return time2.compareTo(time1);
                }
            });
        }
        if (!search) {
            adapter.updateData(drafts, childDrafts);
            if (!allDrafts.isEmpty()) {
                // Hint shows root count and total, e.g. 3 roots with 5 descendants reads 3 and 8.
                searchInputTF.setHint("搜索 " + drafts.size() + " 稿件，包含内部共 " + allDrafts.size() + " 条数据");
            } else {
                searchInputTF.setHint("使用手写笔绘制心中所想");
            }
        } else {
            List<book_drafts> searchResult = new ArrayList<>();
            // Search scans all drafts, descendants included, with a case-sensitive substring test
            // on the title; matches become separate cards in load order.
            for (book_drafts draft : allDrafts) {
                if (draft.getTitle().contains(searchInputTF.getText())) {
                    searchResult.add(draft);
                }
            }
            adapter.updateData(searchResult, childDrafts);
            searchResultCountLB.setText("共 " + searchResult.size() + " 条");
        }
        // Full rebind of every card, which also rebuilds each child strip.
        adapter.notifyDataSetChanged();
    }

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            onSearchFocusChanged(view, b);
        }
    };

    /**
     * Focus shows the keyboard after 300ms and reveals the clear button and result count; losing
     * focus only hides the keyboard, and the controls stay until clearSearch.
     */
    private void onSearchFocusChanged(View view, boolean focused) {
        if (view.equals(searchInputTF)) {
            if (focused) {
                showKeyboardDelayed(searchInputTF);
                showSearchControls();
            } else {
                hideKeyboard(getBaseContext(), searchInputTF);
            }
        }
    }

    private void hideKeyboard(Context mContext, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSearchControls() {
        searchClearBtn.setVisibility(View.VISIBLE);
        searchResultCountLB.setVisibility(View.VISIBLE);
    }

    private void clearSearch() {
        // Emptying the text fires the watcher, so the full list returns; clearing focus hides the
        // keyboard through the focus listener.
        searchInputTF.setText("");
        searchInputTF.clearFocus();
        searchClearBtn.setVisibility(View.GONE);
        searchResultCountLB.setVisibility(View.GONE);
    }

    private void onSearchClearClick(View view) {
        clearSearch();
    }

    private void buildRightMenu() {
        // Rebuilt whenever the child-strip setting flips, because showMoreMenu reads the toggle
        // label at build time; removeAllViews keeps buttons from stacking.
        rightMenuView.removeAllViews();
        ImageButton more = new ImageButton(this);
        rightMenuView.addView(more);
        more.setImageResource(R.drawable.ic_more_horiz_black_36dp);
        more.setBackgroundColor(0x00000000);
        // Read after addView, which gives the button LinearLayout parameters; a new view has none
        // before that, so the cast needs this order.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) more.getLayoutParams();
        params.height = TOOLS.dip2px(getBaseContext(), 46);
        params.width = TOOLS.dip2px(getBaseContext(), 46);
        params.rightMargin = TOOLS.dip2px(getBaseContext(), 4);
        int pading = TOOLS.dip2px(getBaseContext(), 8.8f);
        more.setPadding(pading, pading, pading, pading);
        more.setLayoutParams(params);
        more.setScaleType(ImageView.ScaleType.FIT_XY);
        more.setAlpha(0.87f);
        more.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));

        showMoreMenu(more);
    }

    private void showKeyboardDelayed(EditText searchBar) {
        // new Handler() binds to the calling thread's looper, the UI thread when reached from the
        // focus listener; focus and showSoftInput run 300ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchBar.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    private void startSyncAnimation() {
        // Endless linear spin from the icon's current angle plus a fade-in to full opacity. The
        // set's 1000ms duration applies to both children, so each spin takes one second and the
        // fade's own 500ms is replaced.
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(icAutorenew, "rotation", icAutorenew.getRotation(), icAutorenew.getRotation() + 360f);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(icAutorenew, "alpha", icAutorenew.getAlpha(), 1f);
        alphaAnimator.setDuration(500);
        alphaAnimator.setRepeatCount(0);
        // Listeners are removed before cancelling the old set so its cancel handler does not start
        // a wind-down over the new spin.
        if (loadingAnimator != null) {
            loadingAnimator.removeAllListeners();
            loadingAnimator.cancel();
        }
        loadingAnimator = new AnimatorSet();
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.playTogether(rotationAnimator, alphaAnimator);
        loadingAnimator.setDuration(1000);

        loadingAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.i("TAG", "转圈 start");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.i("TAG", "转圈 end");
            }

            // Cancelling is how the spin stops: a 300-degree turn with a fade to 0 over 1000ms
            // replaces loadingAnimator, and that set has no listener, so cancelling it simply
            // stops it.
            @Override
            public void onAnimationCancel(Animator animation) {
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(icAutorenew, "rotation", icAutorenew.getRotation(), icAutorenew.getRotation() + 300f);
                animator1.setRepeatCount(0);
                animator1.setInterpolator(new LinearInterpolator());
                ValueAnimator alphaAnimation = ObjectAnimator.ofFloat(icAutorenew, "alpha", icAutorenew.getAlpha(), 0f);
                alphaAnimation.setRepeatCount(0);
                loadingAnimator = new AnimatorSet();
                loadingAnimator.setInterpolator(new LinearInterpolator());
                loadingAnimator.playTogether(animator1, alphaAnimation);
                loadingAnimator.setDuration(1000);
                loadingAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.i("TAG", "repeat");
            }
        });

        loadingAnimator.start();
    }

    private void stopSyncAnimation() {
        // Triggers the wind-down through the cancel listener of the running set.
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
    }

    private void showMoreMenu(ImageButton button) {
        String hideChildDraftsStr = showChildDrafts ? "隐藏内稿" : "显示内稿";
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(ActivityDraftList.this, button);
        // Item ids follow add order: 0 new draft, 1 order, 2 toggle the child strip, 3 sync now;
        // toggling rebuilds this menu for the new label and refreshes the cards.
        droppyBuilder.addMenuItem(new DroppyMenuItem("+ 新草稿"))
                .addMenuItem(new DroppyMenuItem("草稿排序"))
                .addMenuItem(new DroppyMenuItem(hideChildDraftsStr))
                .addMenuItem(new DroppyMenuItem("立即同步"));
        droppyBuilder.setXOffset(-TOOLS.dip2px(this, 13));
        droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                if (id == 0) {
                    showNewDraftDialog();
                } else if (id == 1) {
                    openDraftOrder();
                } else if (id == 2) {
                    toggleShowChildDrafts();
                    buildRightMenu();
                    refreshList();
                } else if (id == 3) {
                    DataSyncManager.getInstance().startSync();
                }
            }

        });
        droppyBuilder.build();
    }

    @Override
    public void getMsgDone(MessageEvent event) {
        // Sync start animates only while the window has focus; sync end refreshes with the synced
        // data and winds down the icon. Order and editor-save notices spin the icon and start a
        // sync 300ms later.
        if (event.getId() == R.string.notify_syncStart) {
            if (hasWindowFocus()) {
                startSyncAnimation();
            }
        } else if (event.getId() == R.string.notify_syncEnd) {
            refreshList();
            stopSyncAnimation();
        } else if (event.getId() == R.string.notify_draft_drag_order_done) {
            startSyncAnimation();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    DataSyncManager.getInstance().startSync();
                }
            }, 300);
        } else if (event.getId() == R.string.notify_draft_exit_page_save_done) {
            startSyncAnimation();
            new Handler().postDelayed(() -> flushDb(), 300);
        }
    }

    private static void flushDb() {
        DataSyncManager.getInstance().startSync();
    }

    public void toggleShowChildDrafts() {
        // Flips the strip setting and saves it under the key setUpViewAndData reads, where the
        // default is false.
        showChildDrafts = !showChildDrafts;
        DataSyncManager.getInstance().saveSetting(getResources().getString(R.string.HT_APPSetting_display_draft_merge_display), showChildDrafts);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        // Allows every operation on this thread under StrictMode, which covers the synchronous
        // preview loads done while binding cards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_draft_list);

        icAutorenew.setColorFilter(getBaseContext().getColor(R.color.TEXT));

        // Keeps a second finger from being dispatched to a different card at the same time.
        draftRV.setMotionEventSplittingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        draftRV.setLayoutManager(layoutManager);

        bookUuid = getIntent().getStringExtra("book_uuid");
        // Without a book the activity finishes before the caches and adapter are created.
        if (bookUuid == null) {
            es.dmoral.toasty.Toasty.error(getBaseContext(), "没有提供书籍ID", Toast.LENGTH_SHORT, true).show();
            this.finish();
            return;
        }
        previewCache = new HashMap<>();
        flipShown = new HashMap<>();
        childDrafts = new HashMap<>();
        drafts = new ArrayList<>();
        // The adapter starts on the same childDrafts map that buildDraftTree later clears and
        // refills.
        adapter = new DraftListAdapter(drafts, childDrafts);
        draftRV.setAdapter(adapter);

        showChildDrafts = (boolean) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_display_draft_merge_display), false);
        searchInputTF.addTextChangedListener(this.searchTextWatcher);
        searchInputTF.setOnFocusChangeListener(focusListener);
        searchClearBtn.setOnClickListener(view -> onSearchClearClick(view));

        buildRightMenu();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Starts a sync on leaving, then finishes with the drop-out transition.
        DataSyncManager.getInstance().startSync();
        finish();
        this.overridePendingTransition(R.anim.stable, R.anim.drop_to_top);
    }
}
