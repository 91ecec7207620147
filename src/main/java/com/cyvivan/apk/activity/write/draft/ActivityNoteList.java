/*
 * Shows one book's handwritten drafts and rich-text documents as a grid of cards, where each
 * RecyclerView row holds up to CELLMAXSIZE cards. refreshList is the central path. It reloads both
 * kinds from DataSyncManager, folds nested drafts under their root drafts, and builds the category
 * menu from the type-filtered list. It then filters by category and search text, sorts, and
 * recomputes the number of rows. Category, type filter and sort order are fields that are also
 * saved as settings keyed by the book uuid, so each book remembers its own view. Pulling the list
 * down past a threshold starts a sync. When the sync-end event arrives, the list is refreshed and
 * slides back to the top.
 */
package com.cyvivan.apk.activity.write.draft;
import com.kw.rxbus.RxBus;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import event.MessageEvent;
import res.DrawableUtil;

import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.DragSyncRecyclerView;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.activity.write.draft.draw.Activity_draft;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftItem;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.draft.draw.view.DraftSurfaceView;
import com.cyvivan.apk.activity.write.draft.rich_txt.Activity_draft_Rt;
import com.cyvivan.apk.activity.write.local_draft.ActivityLocalDraftList;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the drag listener of its own DragSyncRecyclerView. onDragSync, onDragRelease and
 * onSwipe receive the pull-down and swipe gestures.
 */
public class ActivityNoteList extends Activity_base implements
        DragSyncRecyclerView.OnRecyclerDragSyncListener {
    private static final String TYPE_ALL = "all";
    private static final String SORT_INDEX = "index";
    private static final String SORT_RECENT = "recent";
    private static final Log LOG = LogFactory.getLog(ActivityNoteList.class);
    private static final String TYPE_RT = "rt";
    private static final String TYPE_DRAW = "draw";
    /**
     * Display size in pixels, read in onResume. It is the width fallback while draftRV has not
     * been measured yet.
     */
    private int screenWidth, screenHeight;
    /**
     * Number of cards per grid row, clamped to 3..10 by computeColumns. The adapter uses it both
     * to size cards and to slice displayList into rows.
     */
    private int CELLMAXSIZE;
    /**
     * Number of grid rows, which is ceil(displayList.size() / CELLMAXSIZE). It is returned as the
     * adapter's item count and used to scroll to the last row after creating an item.
     */
    private int pageCount;
    private float columnGap;
    /**
     * When true, a root draft's card also shows a horizontal strip of its descendant drafts.
     */
    private boolean mergeDisplay;
    /**
     * Thumbnails keyed by model uuid, shared by the grid cards and the child strips. The child
     * strip also stores a shared placeholder under its own key. Entries are removed before opening
     * an editor so edited drafts are redrawn.
     */
    private Map<String, Bitmap> previewCache;
    private String bookUuid;
    /**
     * The list the adapter renders. The same instance is passed to the adapter and filled in place
     * by refreshList.
     */
    private List<basicModel> displayList;
    /**
     * After refreshList this holds only root drafts. Nested drafts are reachable through
     * childDrafts.
     */
    private List<book_drafts> draftList;
    private List<book_draft_rts> rtList;
    /**
     * Maps a root draft uuid to all of its descendant drafts, newest modification first. It is
     * cleared and refilled by groupRootDrafts on each refresh.
     */
    private Map<String, List<book_drafts>> childDrafts;
    /**
     * menuNames and menuButtons are index-aligned. Index 0 is the "all" entry, whose real category
     * is treated as blank.
     */
    private List<String> menuNames;
    private List<Button> menuButtons;
    /**
     * Category name to items, built from the type-filtered list. The "all" key maps to the whole
     * list.
     */
    private Map<String, List<basicModel>> classifyMap;
    private PopInputFragment inputFragment;
    private DraftGridAdapter draftAdapter;
    private AnimatorSet rotateAnimSet;
    private ObjectAnimator loadingAnimator;
    private final Handler handler = new Handler();
    /**
     * True while dragSyncTask keeps reposting itself on the handler.
     */
    private boolean dragSyncRunning = false;
    /**
     * Set when a pull-to-sync is triggered. It is cleared by dragSyncTask once the list has slid
     * back to the top, and it blocks new pulls meanwhile.
     */
    private boolean refreshing = false;
    /**
     * Set during a drag that began while a sync or refresh was busy, so the rest of that drag is
     * ignored. It is reset on release.
     */
    private boolean dragBlocked = false;
    /**
     * Pull distance in sp that arms the sync. Below it the list follows the finger; at or above it
     * the arrow flips.
     */
    private final int dragThreshold = 130;
    /**
     * category is the active filter, with blank meaning all. lastCategory keeps the value to
     * restore when search mode ends, because entering search clears category.
     */
    private String category = "";
    private String lastCategory = "";
    private String typeFilter = TYPE_ALL;
    private String sortOrder = SORT_INDEX;
    private boolean searchMode = false;
    private boolean loading = false;
    public ConfirmPopup popupDialog;
    @BindView(R.id.draft_list_ic_autorenew)
    ImageView icAutorenew;
    @BindView(R.id.draft_list_content_rv)
    DragSyncRecyclerView draftRV;
    @BindView(R.id.draft_list_right_menu)
    LinearLayout rightMenuView;
    @BindView(R.id.draft_list_indicator_sv)
    HorizontalScrollView menuHSV;
    @BindView(R.id.draft_list_indicator_ll)
    LinearLayout menuCV;
    @BindView(R.id.draft_list_indicator_layout)
    LinearLayout classifyMenuCVLayout;
    @BindView(R.id.w_draft_list_search)
    EditText searchInputTF;
    @BindView(R.id.w_draft_list_search_clean)
    ImageButton searchClearBtn;
    @BindView(R.id.w_draft_list_search_result_info)
    TextView searchResultCountLB;
    @BindView(R.id.draft_list_search_layout)
    LinearLayout searchLayout;
    @BindView(R.id.draft_list_type_filter_btn)
    Button typeFilterBtn;
    @BindView(R.id.draft_list_sync_frame_layout)
    FrameLayout syncFrameLayout;
    @BindView(R.id.draft_list_drag_sync_title)
    TextView dragSyncTitleTV;
    @BindView(R.id.draft_list_drag_sync_loading_img)
    ImageView dragSyncLoadingImg;
    @BindView(R.id.draft_list_drag_sync_ll)
    LinearLayout dragSyncLL;
    /**
     * Unfiltered draft list as returned by DataSyncManager, before grouping under roots.
     */
    private List<book_drafts> rawDrafts;
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every text change re-runs the whole refreshList, so the title filter updates as the
            // user types.
            refreshList();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    View.OnFocusChangeListener searchFocusListener = (v, hasFocus) -> onSearchFocusChange(v, hasFocus);

    /**
     * 下拉同步后逐帧还原列表位置
     */
    private final Runnable dragSyncTask = new Runnable() {
        @Override
        public void run() {
            // Once the list is within 5 px of the top, it snaps to 0, hides the pull header and
            // spinner, and re-enables pull-to-sync.
            if (draftRV.getY() <= 5.0f) {
                stopDragSync();
                draftRV.setY(0.0f);
                dragSyncLL.setAlpha(0.0f);
                dragSyncLL.setY(0.0f);
                dragSyncLoadingImg.setVisibility(View.GONE);
                if (loadingAnimator != null) {
                    loadingAnimator.cancel();
                }
                refreshing = false;
                dragSyncTitleTV.setText("↓ 下拉同步");
            } else {
                // Moves one fifth of the remaining distance per frame. For example, Y 100 becomes
                // 80, then 64, then 51.2, and so on until it is at or below 5.
                draftRV.setY(draftRV.getY() - draftRV.getY() / 5.0f);
                if (dragSyncLL.getAlpha() > 0.0f) {
                    dragSyncLL.setAlpha(dragSyncLL.getAlpha() - 0.3f);
                }
            }
            // Reposts itself for the next frame until stopDragSync clears the flag, which the snap
            // branch above does.
            if (dragSyncRunning) {
                handler.post(this);
            }
        }
    };

    private void showNewDocDialog() {
        // Non-VIP users are refused once more than 2 documents exist, so a third document is
        // allowed and a fourth is not.
        if (!DataSyncManager.getInstance().isVip() && rtList.size() > 2) {
            DataSyncManager.getInstance().showToast("文档已超2件，" + getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
        } else {
            inputFragment = new PopInputFragment();
            Bundle bundle1 = new Bundle();
            bundle1.putString("intro", "新建文档");
            bundle1.putBoolean("setInputBriefGone", true);
            inputFragment.setArguments(bundle1);
            inputFragment.show(getSupportFragmentManager(), null);
            inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
                @SuppressLint("CheckResult")
                @Override
                public void onCommit(String userInputTitle, String textContent) {
                    if (!TOOLS.isNullOrEmpty(userInputTitle)) {
                        book_draft_rts draftNow = book_draft_rts.initWithBook_uuid(bookUuid);
                        draftNow.setTitle(userInputTitle);
                        draftNow.setCategory(category);
                        // The new document's index equals the number of cards now shown, which
                        // places it after them in the default order.
                        draftNow.setDraft_index(displayList.size());
                        DataSyncManager.getInstance().insertModel(draftNow, true);
                        refreshList();
                        // pageCount is recomputed by refreshList just above, so this scrolls to
                        // the row that now holds the new card.
                        if (pageCount > 0)
                            draftRV.scrollToPosition(pageCount - 1);
                        inputFragment.dismiss();
                    } else {
                        //提示输入
                        Toasty.error(getBaseContext(), "请输入标题", Toast.LENGTH_SHORT,
                                true).show();
                    }
                }
            });
        }
    }

    private void selectMenuButton(Button button) {
        button.setAlpha(0.87f);
        button.setBackground(getResources().getDrawable(R.drawable.radius_root_classify_btn_selected));
        button.setTextColor(getResources().getColor(R.color.BG));
    }

    private DroppyMenuItem createMenuItem(String label, boolean selected) {
        return new DroppyMenuItem(label)
                .setTitleTextColor(getResources().getColor(R.color.TEXT))
                .setTitleAlpha(selected ? 0.87f : 0.18f)
                .setTitleBold(selected);
    }


    /**
     * 绘制右上角三点菜单按钮
     */
    private void initRightMenu() {
        // Clears the container first so calling this again does not stack a second button.
        rightMenuView.removeAllViews();
        ImageButton infoButton = new ImageButton(this);
        rightMenuView.addView(infoButton);
        infoButton.setImageResource(R.drawable.ic_more_horiz_black_36dp);
        infoButton.setBackgroundColor(Color.TRANSPARENT);
        // The params already exist because addView was called before this line; they are
        // LinearLayout params since the parent is a LinearLayout.
        LinearLayout.LayoutParams infoButtonLayoutParams = (LinearLayout.LayoutParams) infoButton.getLayoutParams();
        infoButtonLayoutParams.height = TOOLS.dip2px(getBaseContext(), 46);
        infoButtonLayoutParams.width = TOOLS.dip2px(getBaseContext(), 46);
        infoButtonLayoutParams.rightMargin = TOOLS.dip2px(getBaseContext(), 4);
        infoButton.setPadding(TOOLS.dip2px(getBaseContext(), 8.8f), TOOLS.dip2px(getBaseContext(), 8.8f), TOOLS.dip2px(getBaseContext(), 8.8f), TOOLS.dip2px(this, 8.8f));
        infoButton.setLayoutParams(infoButtonLayoutParams);
        infoButton.setScaleType(ImageView.ScaleType.FIT_XY);
        infoButton.setAlpha(0.87f);
        infoButton.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
        showMoreMenu(infoButton);
    }

    private void deleteDraftRt(@NonNull book_draft_rts draft) {
        DataSyncManager.getInstance().deleteModel(draft, false);
        refreshList();
        DataSyncManager.getInstance().startSync();
    }

    /**
     * A null category is stored as blank. Models of any other type are left unchanged.
     */
    private static void setModelCategory(@NonNull basicModel model, String category) {
        if (category == null) category = "";
        if (model instanceof book_draft_rts) {
            ((book_draft_rts) model).setCategory(category);
        } else if (model instanceof book_drafts) {
            ((book_drafts) model).setCategory(category);
        }
    }

    private void deleteDraft(book_drafts draft) {
        // Before the draft is deleted, every descendant has each parent entry that contains the
        // draft's uuid removed. This way nested drafts become roots instead of pointing at a
        // deleted parent.
        for (basicModel m : DataSyncManager.getInstance().getAllChildList(draft.getUuid(), draft.getBook_uuid())) {
            for (String parent_uuid : TOOLS.strListToSet(m.getParent_list())) {
                if (parent_uuid.contains(draft.getUuid())) {
                    android.util.Log.d("draft_list", m.getTitle() + " 删除了内部父类: " + draft.getTitle() + " UUID: " + parent_uuid);
                    DataSyncManager.getInstance().removeParent(m, parent_uuid, false);
                }
            }
        }
        // Deletion and the parent edits are written locally first. refreshList redraws from the
        // database, and startSync then pushes the changes.
        DataSyncManager.getInstance().deleteModel(draft, false);
        refreshList();
        DataSyncManager.getInstance().startSync();
    }

    private void exitSearchMode() {
        searchMode = false;
        // Restores the category that was active before enterSearchMode cleared it.
        category = lastCategory;
        // Clearing the text also fires searchTextWatcher, which refreshes the list once before the
        // refresh at the end of this method.
        clearSearchText();
        classifyMenuCVLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        hideKeyboard(getBaseContext(), searchInputTF);
        refreshList();
    }


    private void confirmDelete(basicModel d) {
        if (d == null) {
            return;
        }
        if (d instanceof book_draft_rts) {
            confirmDeleteRt((book_draft_rts) d);
        } else {
            book_drafts draft = (book_drafts) d;
            // A DraftItem is built only to decode the strokes and count them for the confirmation
            // text.
            DraftItem item = new DraftItem(getBaseContext(), draft, 1.0f, false, new HashSet<String>());
            try {
                item.loadStrokes();
            } catch (Exception e) {
                // If decoding fails, the toast is shown and the flow continues with whatever
                // strokes were loaded. It counts 0 when none were.
                DataSyncManager.getInstance().showToast("解码笔划错误", DataSyncManager.TOAST_ERROR);
            }
            int s = item.strokes != null ? item.strokes.size() : 0;
            String childNotSyncMsg = "";
            String hasChildDraftsMsg = "";
            // The extra warning appears only when this draft is a root with at least one
            // descendant in childDrafts.
            if (childDrafts.containsKey(item.getUuid()) && !childDrafts.get(item.getUuid()).isEmpty()) {
                hasChildDraftsMsg = "\n\n" + "每次只能删除一张草稿\n内部稿件不会被删除！将释放到表面。";
                childNotSyncMsg += hasChildDraftsMsg;
            }
            // Drafts with fewer than 100 strokes get a simple confirm popup. Larger ones require
            // typing the stroke count, for example exactly 250 for a 250-stroke draft.
            if (s < 100) {
                popupDialog = new ConfirmPopup(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.pop_commit_cancel: {
                                popupDialog.dismiss();
                                break;
                            }
                            case R.id.pop_commit_commit: {
                                //确定删除
                                deleteDraft(draft);
                                popupDialog.dismiss();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                popupDialog.setMessage(draft.getTitle() + " 删除后无法恢复！" + childNotSyncMsg);
                ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
                popupDialog.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            } else {
                inputFragment = new PopInputFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putString("intro", s + " 笔划将被删除！【" + draft.getTitle() + "】删除后无法恢复！" + childNotSyncMsg);
                bundle1.putString("titleHintStr", "请输入笔画数确认删除");
                bundle1.putBoolean("setInputBriefGone", true);
                inputFragment.setArguments(bundle1);
                inputFragment.show(getSupportFragmentManager(), null);
                inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
                    @Override
                    public void onCommit(String userInputTitle, String textContent) {
                        // The input must parse as an int and equal the count. "0250" parses to 250
                        // and is accepted, while a value beyond int range fails isInteger and is
                        // rejected.
                        if (!TOOLS.isNullOrEmpty(userInputTitle) && isInteger(userInputTitle) && Integer.parseInt(userInputTitle) == s) {
                            //确定删除
                            deleteDraft(draft);
                            inputFragment.dismiss();
                        } else {
                            Toasty.error(getBaseContext(), "请输入准确笔划数", Toast.LENGTH_SHORT,
                                    true).show();
                        }
                    }
                });
            }
        }
    }

    private void showKeyboardDelayed(final EditText editText) {
        // Waits 300 ms before requesting focus and showing the soft keyboard.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    private void confirmDeleteRt(@NonNull book_draft_rts draftRt) {
        String imageCountText = formatImageCount(countServerImages(draftRt));
        // Documents over 1 MiB (1048576 bytes) require typing the title to confirm. Smaller ones
        // get the simple popup in the else branch.
        if (draftRt.getTotal_size_bytes() > 1024 * 1024) {
            inputFragment = new PopInputFragment();
            Bundle bundle1 = new Bundle();
            bundle1.putString("intro", TOOLS.fileSize(draftRt.getTotal_size_bytes()) + "大小的文档将被删除,\n【" + draftRt.getTitle() + "】删除后将无法恢复" + imageCountText);
            bundle1.putString("titleHintStr", "请输入文档标题确认删除！");
            bundle1.putBoolean("setInputBriefGone", true);
            inputFragment.setArguments(bundle1);
            inputFragment.show(getSupportFragmentManager(), null);
            inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
                @Override
                public void onCommit(String userInputTitle, String textContent) {
                    // The input is trimmed before comparison but the stored title is not, so the
                    // typed text must match the title exactly apart from surrounding spaces.
                    if (TOOLS.isNullOrEmpty(userInputTitle) || !userInputTitle.trim().equals(draftRt.getTitle())) {
                        Toasty.error(getBaseContext(), "请输入准确文档标题", Toast.LENGTH_SHORT,
                                true).show();
                        return;
                    }
                    deleteDraftRt(draftRt);
                    inputFragment.dismiss();
                }
            });
        } else {
            popupDialog = new ConfirmPopup(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.pop_commit_cancel: {
                            popupDialog.dismiss();
                            break;
                        }
                        case R.id.pop_commit_commit: {
                            //确定删除
                            deleteDraftRt(draftRt);
                            popupDialog.dismiss();
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            popupDialog.setMessage(draftRt.getTitle() + "\n【删除后将无法恢复】" + imageCountText);
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
            popupDialog.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
    }

    private void openLocalDrafts() {
        startActivity(new Intent(this, ActivityLocalDraftList.class));
        overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    /**
     * Keeps items whose normalized category equals the given one exactly. Blank categories match
     * only a blank argument.
     */
    private List<basicModel> filterByCategory(@NonNull List<basicModel> list, @NonNull String category) {
        List<basicModel> filtrate = new ArrayList<>();
        for (basicModel item : list) {
            if (category.equals(getCategory2(item))) {
                filtrate.add(item);
            }
        }
        return filtrate;
    }

    private void showTypeFilterMenu() {
        // Counts use draftList, which after a refresh holds only root drafts, so nested drafts are
        // not included.
        int allCount = draftList.size() + rtList.size();
        int rtCount = rtList.size();
        int drawCount = draftList.size();
        // 使用Droppy创建菜单，可勾选声明当前选中状态
        DroppyMenuPopup.Builder droppyBuilder_creation = new DroppyMenuPopup.Builder(this, typeFilterBtn);
        // onFilterMenuSelected treats click ids 0 to 5 as the six entries below in order: three
        // type filters, two sort orders and search.
        droppyBuilder_creation.triggerOnAnchorClick(false);
        droppyBuilder_creation.addMenuItem(createMenuItem("全部 " + allCount, TYPE_ALL.equals(typeFilter)))
                .addMenuItem(createMenuItem("仅文档 " + rtCount, TYPE_RT.equals(typeFilter)))
                .addMenuItem(createMenuItem("仅手写 " + drawCount, TYPE_DRAW.equals(typeFilter)))
                .addSeparator()
                .addMenuItem(createMenuItem("默认排序", SORT_INDEX.equals(sortOrder)))
                .addMenuItem(createMenuItem("最新修改", SORT_RECENT.equals(sortOrder)))
                .addSeparator()
                .addMenuItem(createMenuItem("搜索", false))
                .setXOffset(-TOOLS.dip2px(this, 25))
                .setOnClick((v, id) -> onFilterMenuSelected(v, id));
        droppyBuilder_creation.build().show();
    }

    /**
     * The match is a case-sensitive substring test on the title. Items with an empty title never
     * match.
     */
    private List<basicModel> filterByTitle(@NonNull List<basicModel> list, @NonNull String keyword) {
        List<basicModel> filtrate = new ArrayList<>();
        for (basicModel item : list) {
            String title = item.getTitle();
            if (TextUtils.isEmpty(title)) {
                continue;
            }
            if (title.contains(keyword)) {
                filtrate.add(item);
            }
        }
        return filtrate;
    }

    /**
     * 数据同步开始时图标旋转
     */
    private void startSyncAnimation() {
        // The rotation starts from the icon's current angle, so restarting mid-turn does not make
        // it jump.
        ObjectAnimator objectAnimatorRotaion = ObjectAnimator.ofFloat(icAutorenew, "rotation", icAutorenew.getRotation(), icAutorenew.getRotation() + 360f);
        objectAnimatorRotaion.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimatorRotaion.setInterpolator(new LinearInterpolator());


        ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(icAutorenew, "alpha", icAutorenew.getAlpha(), 1f);
        objectAnimatorAlpha.setDuration(500);
        objectAnimatorAlpha.setRepeatCount(0);

        // Listeners are removed before cancelling so the old set's onAnimationCancel does not
        // start its wind-down animation over the new one.
        if (rotateAnimSet != null) {
            rotateAnimSet.removeAllListeners();
            rotateAnimSet.cancel();
        }


        rotateAnimSet = new AnimatorSet();
        rotateAnimSet.setInterpolator(new LinearInterpolator());
        //两个动画同时执行
        rotateAnimSet.playTogether(objectAnimatorRotaion, objectAnimatorAlpha);
        // AnimatorSet.setDuration applies to every child, so the fade-in also runs for 1000 ms
        // instead of the 500 set above.
        rotateAnimSet.setDuration(1000);
        rotateAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                android.util.Log.i("TAG", "转圈 start");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                android.util.Log.i("TAG", "转圈 end");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel, the icon finishes with a 300-degree turn while fading to 0. The new
                // set replaces rotateAnimSet and has no listener, so cancelling it later does
                // nothing further.
                ObjectAnimator objectAnimatorRotaion = ObjectAnimator.ofFloat(icAutorenew, "rotation", icAutorenew.getRotation(), icAutorenew.getRotation() + 300f);
                objectAnimatorRotaion.setRepeatCount(0);
                objectAnimatorRotaion.setInterpolator(new LinearInterpolator());


                //逐渐消失
                ValueAnimator objectAnimator = ObjectAnimator.ofFloat(icAutorenew, "alpha", icAutorenew.getAlpha(), 0f);
                objectAnimator.setRepeatCount(0);
                rotateAnimSet = new AnimatorSet();
                rotateAnimSet.setInterpolator(new LinearInterpolator());
                //两个动画同时执行
                rotateAnimSet.playTogether(objectAnimatorRotaion, objectAnimator);
                rotateAnimSet.setDuration(1000);
                rotateAnimSet.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                android.util.Log.i("TAG", "repeat");
            }
        });
        rotateAnimSet.start();
    }

    /**
     * Collects every draft whose parent_list text contains the parent's uuid, then recurses into
     * each newly found child to reach deeper levels. The visited set stops recursion when drafts
     * form a cycle. The same childDrafts set is filled and returned.
     */
    private static Set<book_drafts> collectChildDrafts(book_drafts parentDraft, List<book_drafts> allDrafts, Set<book_drafts> childDrafts, Set<String> visited) {
        if (visited == null) { // 首次调用时初始化
            visited = new HashSet<>();
        }

        for (book_drafts draft : allDrafts) {
            if (TextUtils.isEmpty(draft.getParent_list())) {
                continue;
            }
            // The test is a substring match on the raw parent_list string. A draft listing itself
            // is skipped.
            if (draft.getParent_list().contains(parentDraft.getUuid()) && !draft.getUuid().equals(parentDraft.getUuid())) {
                childDrafts.add(draft);
                if (!visited.contains(draft.getUuid())) {
                    visited.add(draft.getUuid());
                    Set<book_drafts> tmpDrafts = collectChildDrafts(draft, allDrafts, childDrafts, visited);
                    childDrafts.addAll(tmpDrafts);
                }
            }
        }
        return childDrafts;
    }

    /**
     * 取消数据同步时的动画
     */
    private void cancelSyncAnimation() {
        if (rotateAnimSet != null)
            rotateAnimSet.cancel();
    }

    /**
     * Walks upward from a draft to the topmost ancestor present in allDrafts and returns it. A
     * draft with no parent found is its own root. At each level only the first parent that exists
     * in allDrafts is followed.
     */
    private static book_drafts findRootDraft(book_drafts parentDraft, List<book_drafts> allDrafts, Set<String> visited) {
        if (visited == null) { // 首次调用时初始化
            visited = new HashSet<>();
        }

        book_drafts thisDraft = null;
        for (book_drafts draft : allDrafts) {
            if (parentDraft.getUuid().equals(draft.getUuid())) {
                thisDraft = draft;
                break;
            }
        }
        if (thisDraft != null) { // 如果找到了父草稿，递归查找根草稿
            // Cycle guard: if A lists B as parent and B lists A, the walk goes from A to B and
            // back to A, finds A visited, and returns null. Such drafts then have no root.
            if (visited.contains(thisDraft.getUuid())) { // 如果这张草稿已处理过，忽略
                android.util.Log.w("draft_list", "忽略重复子稿: " + thisDraft.getTitle());
                return null;
            }
            visited.add(thisDraft.getUuid()); // 标记这张草稿为已处理
            for (String parent_uuid : TOOLS.strSplitToList(thisDraft.getParent_list())) {
                book_drafts tmpParent = null;
                for (book_drafts draft : allDrafts) {
                    if (parent_uuid.equals(draft.getUuid())) {
                        tmpParent = draft;
                        break;
                    }
                }

                // A parent entry equal to the draft's own uuid is skipped, so self-references do
                // not recurse.
                if (tmpParent != null && !parentDraft.getUuid().equals(tmpParent.getUuid())) {
                    return findRootDraft(tmpParent, allDrafts, visited);
                }
            }
        }
        return thisDraft; // 返回当前草稿或找不到时为 null
    }

    /**
     * Returns blank for zero or a negative count. Otherwise it returns the line appended to the
     * delete message.
     */
    private String formatImageCount(int imageCount) {
        if (imageCount <= 0) return "";
        return "\n包含上传服务器的\n" + imageCount + " 张图片";
    }

    private void showMoreMenu(ImageButton infoButton) {
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(this, infoButton);
        droppyBuilder.addMenuItem(new DroppyMenuItem("＋新文档"))
                .addMenuItem(new DroppyMenuItem("＋新手写"))
                .addMenuItem(new DroppyMenuItem("本地草稿"))
                .addMenuItem(new DroppyMenuItem("卡片排序"))
                .addMenuItem(new DroppyMenuItem("立即同步"))
                .setXOffset(-TOOLS.dip2px(this, 25))
                .setOnClick(new DroppyClickCallbackInterface() {
                    @Override
                    public void call(@NonNull View view, int i) {
                        // Click index follows the order items were added: new document, new
                        // sketch, local drafts, card ordering, sync now.
                        if (i == 0) {
                            showNewDocDialog();
                        } else if (i == 1) {
                            createNewSketch();
                        } else if (i == 2) {
                            openLocalDrafts();
                        } else if (i == 3) {
                            openSortOrder();
                        } else if (i == 4) {
                            syncNow();
                        }
                    }
                });
        droppyBuilder.build();
    }

    private int countServerImages(@Nullable book_draft_rts draftRt) {
        if (draftRt == null || TextUtils.isEmpty(draftRt.getJson_data())) {
            return 0;
        }
        Set<String> mediaUuids = new HashSet<>();
        try {
            JSONObject root = new JSONObject(draftRt.getJson_data());
            JSONArray ops = root.optJSONArray("ops");
            if (ops == null) {
                return 0;
            }
            for (int i = 0; i < ops.length(); i++) {
                JSONObject op = ops.optJSONObject(i);
                JSONObject insert = op == null ? null : op.optJSONObject("insert");
                if (insert == null) {
                    continue;
                }
                String image = insert.optString("image", "");
                if (image.startsWith("media://") && image.length() > 8) {
                    mediaUuids.add(image.substring(8));
                }
            }
        } catch (Exception e) {
            // On a parse error the images counted so far are still returned.
            android.util.Log.w("draft_list", "统计富文本文档服务器图片失败", e);
        }
        return mediaUuids.size();
    }

    private void updateTypeFilterText() {
        int allCount = draftList.size() + rtList.size();
        int rtCount = rtList.size();
        int drawCount = draftList.size();
        // The label shows the active type filter and its count. It is highlighted in a different
        // color only when a specific type is selected.
        String text = "全部 " + allCount;
        if (TYPE_RT.equals(typeFilter)) {
            text = "仅文档 " + rtCount;
        } else if (TYPE_DRAW.equals(typeFilter)) {
            text = "仅手写 " + drawCount;
        }
        typeFilterBtn.setText(text);
        boolean filterApplied = TYPE_RT.equals(typeFilter) || TYPE_DRAW.equals(typeFilter);
        typeFilterBtn.setTextColor(getResources().getColor(filterApplied ? R.color.CELLSELECTED : R.color.TEXT));
    }

    /**
     * Size of a draft is the byte length of its stroke data in the platform default charset.
     * Documents use their stored total size. The size and the formatted modify time form the
     * card's second line.
     */
    private String buildSubtitle(basicModel item) {
        long totalSizeBytes = 0;
        if (item instanceof book_drafts) {
            String strokeData = ((book_drafts) item).getStroke_data();
            totalSizeBytes = TextUtils.isEmpty(strokeData) ? 0 : strokeData.getBytes().length;
        } else if (item instanceof book_draft_rts) {
            totalSizeBytes = ((book_draft_rts) item).getTotal_size_bytes();
        }
        String sizeText = TOOLS.fileSize(totalSizeBytes);
        String timeText = TOOLS.getFormatTimes(item.getModify_at(), 1);
        return sizeText + " " + timeText;
    }

    private String loadPreviewText(@Nullable String rtUuid) {
        return DrawGeometry.loadDraftPreviewText(rtUuid);
    }

    /**
     * Returns the model's category, or blank when it is null, empty, or the model is neither a
     * draft nor a document.
     */
    private static String getCategory2(basicModel model) {
        String cat = "";
        if (model instanceof book_draft_rts) {
            String category = ((book_draft_rts) model).getCategory();
            cat = !TextUtils.isEmpty(category) ? category : "";
        } else if (model instanceof book_drafts) {
            String category = ((book_drafts) model).getCategory();
            cat = !TextUtils.isEmpty(category) ? category : "";
        }
        return cat;
    }

    /**
     * Returns a new list, so callers can filter it without touching rtList or draftList. For
     * "all", drafts come before documents.
     */
    private List<basicModel> listByType(String type) {
        List<basicModel> selectedList = new ArrayList<>();
        if (TYPE_RT.equals(type)) {
            selectedList.addAll(rtList);
        } else if (TYPE_DRAW.equals(type)) {
            selectedList.addAll(draftList);
        } else {
            selectedList.addAll(draftList);
            selectedList.addAll(rtList);
        }
        return selectedList;
    }

    /**
     * Returns a map with "menuArr", the ordered menu names, and "classifyDic", name to items.
     * Order is: allKey first when not blank, then non-blank categories by item count descending
     * with ties alphabetical, then emptyKey when not blank. Uncategorized items appear only under
     * allKey.
     */
    public static Map<String, Object> buildClassifyMap(List<basicModel> list, String allKey, String emptyKey) {
        Map<String, List<basicModel>> categoryMap = new LinkedHashMap<>();
        List<String> menuList = new ArrayList<>();
        if (list == null) list = new ArrayList<>();


        if (!TextUtils.isEmpty(allKey)) {
            categoryMap.put(allKey, list);
            menuList.add(allKey);
        }

        Map<String, Integer> counts = new HashMap<>();
        for (basicModel model : list) {
            String category = getCategory2(model);
            if (!TextUtils.isEmpty(category)) {
                Integer oldCount = counts.get(category);
                counts.put(category, oldCount == null ? 1 : oldCount + 1);
            }
        }

        List<String> categories = new ArrayList<>(counts.keySet());
        // Example: counts {b:3, a:3, c:5} sort as c, a, b.
        Collections.sort(categories, (c1, c2) -> compareByCount(counts, c1, c2));
        for (String category : categories) {
            List<basicModel> group = new ArrayList<>();
            for (basicModel model : list) {
                if (category.equals(getCategory2(model))) {
                    group.add(model);
                }
            }
            categoryMap.put(category, group);
            menuList.add(category);
        }

        if (!TextUtils.isEmpty(emptyKey)) {
            // The emptyKey entry always has an empty item list.
            categoryMap.put(emptyKey, new ArrayList<>());
            menuList.add(emptyKey);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("menuArr", menuList);
        result.put("classifyDic", categoryMap);
        return result;
    }

    private Button createMenuButton() {
        Button button = new Button(getBaseContext());
        // Removing the state list animator drops the elevation shadow the default Button style
        // adds.
        button.setStateListAnimator(null); // 取消阴影
        button.setAlpha(0.38f);
        button.setBackground(null);
        button.setTextColor(getResources().getColor(R.color.TEXT));
        button.setTextSize(16);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setAllCaps(false);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setPadding(TOOLS.dip2px(getBaseContext(), 10), 0, TOOLS.dip2px(getBaseContext(), 10), 0);
        return button;
    }

    private void enterSearchMode() {
        searchMode = true;
        // The current category is remembered and cleared so the search covers every item of the
        // active type.
        lastCategory = category;
        category = "";
        classifyMenuCVLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        searchResultCountLB.setVisibility(View.VISIBLE);
        searchClearBtn.setVisibility(View.VISIBLE);
        showKeyboardDelayed(searchInputTF);
        refreshList();
    }


    private void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts anything Integer.parseInt accepts, including a leading sign. Overflowing values and
     * null return false.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void onDraftClick(basicModel item, View v) {
        if (item instanceof book_drafts) {
            openDraftEditor(item.getUuid(), "");
        } else if (item instanceof book_draft_rts) {
            openRtEditor(item.getUuid());
        }
    }

    private void onMenuClick(View v) {
        onMenuButtonClick((Button) v);
    }

    private boolean onMenuLongClick(View v) {
        onMenuLongPress((Button) v);
        return true;
    }

    /**
     * Action ids match the item menu order built in showItemMenu: 0 edits title and category, 1
     * deletes.
     */
    private void onItemMenuAction(basicModel item, View anchor, int actionId) {
        if (actionId == 0) {
            showClassifyEditor(item);
        } else if (actionId == 1) {
            confirmDelete(item);
        }
    }

    private static void syncNow() {
        DataSyncManager.getInstance().startSync();
    }

    /**
     * Sorts categories by count descending. A missing count is treated as 0, and equal counts fall
     * back to String.compareTo order.
     */
    private static int compareByCount(Map<String, Integer> counts, String c1, String c2) {
        Object objCount1 = counts.get(c1);
        int count1 = objCount1 == null ? 0 : (int) counts.get(c1);
        Object objCount2 = counts.get(c2);
        int count2 = objCount2 == null ? 0 : (int) counts.get(c2);
        if (count1 != count2) {
            // The subtraction cannot overflow here because counts are non-negative item counts.
            return count2 - count1;
        }
        return c1.compareTo(c2);
    }

    /**
     * Newest modification first; used for ordering children inside childDrafts.
     */
    private static int compareModifyDesc(book_drafts o1, book_drafts o2) {
        long m1 = o1.getModify_at();
        long m2 = o2.getModify_at();
        return Long.compare(m2, m1);
    }

    /**
     * Ascending draft_index, which is the default order of root drafts.
     */
    private static int compareDraftIndex(book_drafts o1, book_drafts o2) {
        return Long.compare(o1.getDraft_index(), o2.getDraft_index());
    }

    private void onDeleteCategoryClick(List<basicModel> items, View v) {
        switch (v.getId()) {
            case R.id.pop_commit_cancel: {
                popupDialog.dismiss();
                break;
            }
            case R.id.pop_commit_commit: {
                // Confirming a category deletion clears the category on every item and selects
                // "all". Each item is only updated locally until startSync.
                for (basicModel item : items) {
                    setModelCategory(item, "");
                    DataSyncManager.getInstance().updateModel(item, false);
                }
                saveCategory("");
                refreshList();
                DataSyncManager.getInstance().startSync();
                popupDialog.dismiss();
                break;
            }
            default:
                break;
        }
    }

    private void applyCategoryRename(List<basicModel> items, String userInputTitle, String textContent) {
        // Empty input means delete the category. The input dialog closes and a second confirmation
        // lists how many items lose their category.
        if (TOOLS.isNullOrEmpty(userInputTitle)) {
            inputFragment.dismiss();
            popupDialog = new ConfirmPopup(this, v -> onDeleteCategoryClick(items, v));
            popupDialog.setMessage("你删除了1个分类！\n" + items.size() + "条文档将被修改为无分类");
            popupDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else {
            // Renaming to the current name does nothing except close the dialog. Names over 10
            // words by TOOLS.countWord are rejected and the dialog stays open.
            if (!userInputTitle.equals(category)) {
                if (TOOLS.countWord(userInputTitle) > 10) {
                    DataSyncManager.getInstance().showToast("请少于10字", DataSyncManager.TOAST_ERROR);
                    return;
                }
                for (basicModel item : items) {
                    setModelCategory(item, userInputTitle);
                    DataSyncManager.getInstance().updateModel(item, false);
                }
                // Selects the renamed category so the list stays on the same group under its new
                // name.
                saveCategory(userInputTitle);
                refreshList();
                DataSyncManager.getInstance().startSync();
            }
            inputFragment.dismiss();
        }
    }

    private void onSearchFocusChange(View v, boolean hasFocus) {
        if (v.equals(searchInputTF)) {
            if (hasFocus) {
                showKeyboardDelayed(searchInputTF);
                showSearchControls();
            } else {
                hideKeyboard(getBaseContext(), searchInputTF);
            }
        }
    }

    private void onSearchClearClick(View v) {
        exitSearchMode();
    }

    private void onTypeFilterClick(View v) {
        showTypeFilterMenu();
    }

    private void onFilterMenuSelected(View v, int actionId) {
        if (actionId == 0) {
            // Reselecting the active type is ignored. Switching type resets the category to all,
            // because categories are counted per type.
            if (TYPE_ALL.equals(typeFilter)) {
                return;
            }
            saveTypeFilter(TYPE_ALL);
            saveCategory("");
            refreshList();
        } else if (actionId == 1) {
            if (TYPE_RT.equals(typeFilter)) {
                return;
            }
            saveTypeFilter(TYPE_RT);
            saveCategory("");
            refreshList();
        } else if (actionId == 2) {
            if (TYPE_DRAW.equals(typeFilter)) {
                return;
            }
            saveTypeFilter(TYPE_DRAW);
            saveCategory("");
            refreshList();
        } else if (actionId == 3) {
            // Sort changes keep the current category and type.
            saveSortOrder(SORT_INDEX);
            refreshList();
        } else if (actionId == 4) {
            saveSortOrder(SORT_RECENT);
            refreshList();
        } else if (actionId == 5) {
            enterSearchMode();
        }
    }

    private void onMenuLongPress(Button button) {
        for (int i = 0; i < menuButtons.size(); i++) {
            // Only a long press on the already-selected category opens rename. The "all" button at
            // index 0 is excluded.
            if (i != 0 && button.equals(menuButtons.get(i)) && Objects.equals(category, menuNames.get(i))) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(20);
                renameCategory(category);
                break;
            }
        }
    }

    /**
     * 返回父草稿
     */
    public static List<book_drafts> groupRootDrafts(List<book_drafts> allDrafts, Map<String, List<book_drafts>> childDrafts) {
        // Null inputs return an empty list and leave childDrafts untouched.
        if (childDrafts == null || allDrafts == null) {
            return new ArrayList<>();
        }

        // 获取所有根草稿
        Set<book_drafts> parentDrafts = new HashSet<>();
        for (book_drafts draft : allDrafts) {
            // Each draft is walked to its root, and the set removes duplicates when several drafts
            // share a root. Drafts caught in a parent cycle return null and are left out.
            book_drafts root = findRootDraft(draft, allDrafts, null);
            if (root != null) {
                parentDrafts.add(root);
            }
        }
        List<book_drafts> sortedParents = new ArrayList<>(parentDrafts);
        // Returned roots are ordered by ascending draft_index. The iteration below uses the
        // unordered set, which only fills the map.
        Collections.sort(sortedParents, (o1, o2) -> compareDraftIndex(o1, o2));

        // 初始化子草稿
        childDrafts.clear();

        for (book_drafts parent : parentDrafts) {
            List<book_drafts> childList = new ArrayList<>();
            for (book_drafts draft : allDrafts) {
                if (draft.getUuid().equals(parent.getUuid())) {
                    continue;
                }
                book_drafts root = findRootDraft(draft, allDrafts, null);
                if (root != null && root.getUuid().equals(parent.getUuid())) {
                    childList.add(draft);
                }
            }
        }

        // 递归填充所有子草稿，包括嵌套的
        for (book_drafts parent : parentDrafts) {
            // Descendants come from parent_list links starting at each root, and are ordered
            // newest modification first.
            Set<book_drafts> allChildren = collectChildDrafts(parent, allDrafts, new HashSet<>(), null);
            List<book_drafts> allChildrenList = new ArrayList<>(allChildren);
            Collections.sort(allChildrenList, (o1, o2) -> compareModifyDesc(o1, o2));
            childDrafts.put(parent.getUuid(), allChildrenList);
        }

        return sortedParents;
    }

    private void showClassifyEditor(basicModel model) {
        if (model == null) {
            return;
        }
        PopInputFragment_WithClassifyView inputFragment = new PopInputFragment_WithClassifyView();
        Bundle args = new Bundle();
        // Passes the book, current title and current category so the dialog opens prefilled. The
        // selected category becomes the item's category on commit.
        args.putInt("menuType", 2);
        args.putString("bookUUID", bookUuid);
        args.putString("title", model.getTitle());
        args.putString("defaultSelectTag", getCategory2(model));
        args.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(args);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setOnCommitListener(new PopInputFragment_WithClassifyView.OnCommitListener() {
            @Override
            public void onCommit(@NonNull String userInputTitle, @NonNull String tag, @NonNull String selectCategory) {
                if (!TextUtils.isEmpty(userInputTitle)) {
                    String t = userInputTitle;
                    model.setTitle(t);
                    setModelCategory(model, selectCategory);

                    String tagToSave = TextUtils.isEmpty(selectCategory) ? "" : selectCategory;
                    // The chosen category becomes the active filter, so the list shows the edited
                    // item's group after refresh.
                    saveCategory(tagToSave);
                    DataSyncManager.getInstance().updateModel(model, false);
                    refreshList();
                    // Sync runs 200 ms later through the list's message queue, after the refresh
                    // above has been queued.
                    draftRV.postDelayed(() -> syncNow(), 200);
                    inputFragment.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请输入标题", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    private void renameCategory(String category) {
        // Uses the items grouped under the category by the latest refresh. A missing or empty
        // group shows no dialog.
        List<basicModel> items = classifyMap.get(category);
        if (items == null || items.size() == 0) {
            return;
        }
        inputFragment = new PopInputFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putString("intro", "修改分类名：影响 " + items.size() + "条内容，清空文字可删除分类。");
        bundle1.putString("title", category);
        bundle1.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(bundle1);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener((userInputTitle, textContent) -> applyCategoryRename(items, userInputTitle, textContent));
    }


    /**
     * Drops the cached previews of the root, the target and the root's descendants so they are
     * redrawn when the list is shown again. subUuid is "" when a root is opened directly.
     */
    private void openDraftEditor(String mainUuid, String subUuid) {
        Intent toDrawDraft = new Intent(ActivityNoteList.this, Activity_draft.class);
        toDrawDraft.putExtra("rootUUID", mainUuid);
        toDrawDraft.putExtra("targetUUID", subUuid);
        previewCache.remove(subUuid);
        previewCache.remove(mainUuid);
        // childDrafts is keyed by root uuid, so this drops the thumbnails of every descendant
        // shown in the root's child strip.
        if (childDrafts.get(mainUuid) != null) {
            List<book_drafts> drafts = childDrafts.get(mainUuid);
            for (book_drafts draft : drafts) {
                previewCache.remove(draft.getUuid());
            }
        }
        startActivity(toDrawDraft);
        overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
    }

    private void openSortOrder() {
        Intent toSortOrder = new Intent(this, ActivityNotesOrder.class);
        toSortOrder.putExtra("bookUUID", bookUuid);
        startActivity(toSortOrder);
        overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    private void openRtEditor(String rtUuid) {
        // Drops the cached preview so the card is rebuilt after editing.
        previewCache.remove(rtUuid);
        Intent in = new Intent(getBaseContext(), Activity_draft_Rt.class);
        in.putExtra("draftUUID_Rt", rtUuid);
        startActivity(in);
        overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
    }

    private void stopDragSync() {
        dragSyncRunning = false;
        handler.removeCallbacks(dragSyncTask);
    }

    private void startDragSync() {
        // The guard keeps dragSyncTask from being posted twice, which would run two frame steps
        // per frame.
        if (!dragSyncRunning) {
            dragSyncRunning = true;
            handler.post(dragSyncTask);
        }
    }

    private void refreshList() {
        if (!loading) {
            RxBus.getDefault().post(new MessageEvent(R.string.notify_loading_bar_msg, "加载文档"));
            loadingBarShow();
            loading = true;
        }
        // A list left pulled down, for example after a pull-to-sync, starts sliding back.
        if (draftRV.getY() > 0) {   // 还原DragSync RV位置
            startDragSync();
        }
        displayList.clear();
        rawDrafts = DataSyncManager.getInstance().getDraftsInOrder(bookUuid);
        draftList = new ArrayList<>(rawDrafts);
        rtList = DataSyncManager.getInstance().getDraftRtsInOrder(bookUuid);

        // 生成父-子草稿映射
        draftList = groupRootDrafts(draftList, childDrafts);
        updateTypeFilterText();

        List<basicModel> typeList = listByType(typeFilter);
        // The menu is built from the type-filtered list, so category counts reflect the current
        // type.
        Map<String, Object> classifyResult = buildClassifyMap(typeList, "全部", "");
        menuNames = (List<String>) classifyResult.get("menuArr");
        classifyMap = (Map<String, List<basicModel>>) classifyResult.get("classifyDic");
        // A saved category that no longer exists in this type, for example after its last item was
        // recategorized, falls back to all before the menu is drawn.
        if (!TextUtils.isEmpty(category) && !classifyMap.containsKey(category)) {
            saveCategory("");
        }

        rebuildMenu(classifyMap);
        List<basicModel> currentList = listByType(typeFilter);
        if (!TextUtils.isEmpty(category)) {
            currentList = filterByCategory(currentList, category);
        }
        // The title filter applies only in search mode. Text left in the field outside search mode
        // is ignored.
        String keyword = searchInputTF.getText() == null ? "" : searchInputTF.getText().toString();
        if (searchMode && !TextUtils.isEmpty(keyword)) {
            currentList = filterByTitle(currentList, keyword);
        }
        displayList.addAll(currentList);

        // Adapter and this method share displayList, so the sort below reorders what the adapter
        // already holds.
        draftAdapter.updateData(displayList, childDrafts);
        searchResultCountLB.setText("共 " + displayList.size() + " 条");

        if (displayList != null && !displayList.isEmpty()) {
            // Order: when sorting by recent, modify_at descending first; then draft_index
            // ascending; then created_at descending. Fields are read by name on each object's own
            // class, so drafts and documents can be compared together.
            Collections.sort(displayList, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    try {
                        if (SORT_RECENT.equals(sortOrder)) {
                            // getDeclaredField sees only fields declared directly on that class.
                            // Any lookup, access or cast failure is printed and the pair compares
                            // as equal.
                            Field modify1 = o1.getClass().getDeclaredField("modify_at");
                            Field modify2 = o2.getClass().getDeclaredField("modify_at");
                            modify1.setAccessible(true);
                            modify2.setAccessible(true);
                            long t1 = ((Number) modify1.get(o1)).longValue();
                            long t2 = ((Number) modify2.get(o2)).longValue();
                            if (t1 != t2) {
                                return Long.compare(t2, t1);
                            }
                        }

                        Field draftIndex1 = o1.getClass().getDeclaredField("draft_index");
                        Field draftIndex2 = o2.getClass().getDeclaredField("draft_index");
                        draftIndex1.setAccessible(true);
                        draftIndex2.setAccessible(true);
                        int i1 = ((Number) draftIndex1.get(o1)).intValue();
                        int i2 = ((Number) draftIndex2.get(o2)).intValue();
                        if (i1 != i2) {
                            return Integer.compare(i1, i2);
                        }

                        Field create1 = o1.getClass().getDeclaredField("created_at");
                        Field create2 = o2.getClass().getDeclaredField("created_at");
                        create1.setAccessible(true);
                        create2.setAccessible(true);
                        long c1 = ((Number) create1.get(o1)).longValue();
                        long c2 = ((Number) create2.get(o2)).longValue();
                        return Long.compare(c2, c1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
        }

        // Must run after displayList is final because it sets pageCount, which the adapter reports
        // as its item count.
        computeColumns();

        draftAdapter.updateData(displayList, childDrafts);
        draftAdapter.notifyDataSetChanged();
        // Posting waits until the list has been laid out with the new data before hiding the
        // loading bar.
        draftRV.post(new Runnable() {
            @Override
            public void run() {
                loadingBarCancel(); // 结束加载
            }
        });
    }

    private void syncOnResume() {
        draftRV.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the sync when the activity is closing or there is no network by
                // TOOLS.isNetworkAvailable.
                if (!isFinishing() && TOOLS.isNetworkAvailable(getBaseContext())) {
                    DataSyncManager.getInstance().startSync();
                }
            }
        }, 300);
    }

    /**
     * 绘制 Cell
     *
     * @param cell      视图
     * @param item      草稿
     * @param index     索引
     * @param cellWidth 方形宽度
     */
    private void bindDraftItem(View cell, basicModel item, int index, int cellWidth) {
        RelativeLayout cellPlane = cell.findViewById(R.id.w_draft_list_container);
        ImageView thumbnail = cell.findViewById(R.id.w_draft_list_preview_image);
        TextView rtPreviewText = cell.findViewById(R.id.w_draft_list_preview_text);
        RecyclerView childRV = cell.findViewById(R.id.draft_list_child_rv);
        TextView title = cell.findViewById(R.id.w_draft_list_title);
        TextView brief = cell.findViewById(R.id.w_draft_list_brief);
        AppCompatImageButton menuBtn = cell.findViewById(R.id.w_draft_list_morebtn);
        TextView syncFlagView = cell.findViewById(R.id.w_draft_list_sync_flag);
        menuBtn.setColorFilter(getBaseContext().getColor(R.color.TEXT));
        ViewGroup.LayoutParams previewLayoutParams = cellPlane.getLayoutParams();
        if (previewLayoutParams != null) {
            previewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            previewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            cellPlane.setLayoutParams(previewLayoutParams);
        }
        // FrameLayout params fix the thumbnail to fill its parent regardless of the params set by
        // the inflated layout.
        thumbnail.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        if (item instanceof book_draft_rts) {
            thumbnail.setVisibility(View.GONE);
            rtPreviewText.setVisibility(View.VISIBLE);
            String previewText = loadPreviewText(item.getUuid());
            if (TextUtils.isEmpty(previewText)) {
                rtPreviewText.setText("");
                // A document without preview text gets a blank ruled-paper background drawn by
                // RoundedPaperDrawable.
                rtPreviewText.setBackground(new RoundedPaperDrawable(this));
            } else {
                rtPreviewText.setText(previewText);
                rtPreviewText.setBackgroundResource(R.drawable.radius_draft_rt_preview_bg);
            }
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            rtPreviewText.setVisibility(View.GONE);
            if (previewCache.containsKey(item.getUuid())) {
                thumbnail.setAlpha(1.0f);
                thumbnail.setImageBitmap(previewCache.get(item.getUuid()));
            } else {
                // A cache miss loads a JPEG capture of the draft's current screen. Only successful
                // loads are cached, so a missing preview is tried again on the next bind.
                Bitmap draftThumbnail = DrawGeometry.loadBitmap(item.getUuid(), DraftSurfaceView.CaptureScope.NOW_SCREEN, getBaseContext(), Bitmap.CompressFormat.JPEG);
                if (draftThumbnail != null) {
                    thumbnail.setImageBitmap(draftThumbnail);
                    thumbnail.setAlpha(1.0f);
                    previewCache.put(item.getUuid(), draftThumbnail);
                } else {
                    thumbnail.setImageDrawable(DrawableUtil.getDrawable(getBaseContext(), R.drawable.draft_no_preview));
                    thumbnail.setAlpha(0.87f);
                }
            }
        }
        // The child strip appears only in merge display mode, for a draft that has at least one
        // descendant.
        if (mergeDisplay && item instanceof book_drafts && childDrafts.containsKey(item.getUuid()) && !childDrafts.get(item.getUuid()).isEmpty()) {
            childRV.setVisibility(View.VISIBLE);

            childRV.setMotionEventSplittingEnabled(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            childRV.setLayoutManager(layoutManager);
            ChildDraftAdapter adapter = new ChildDraftAdapter(childDrafts.get(item.getUuid()), item.getUuid());
            childRV.setAdapter(adapter);
            childRV.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        // During a move inside the strip, parents are asked not to intercept, so
                        // horizontal scrolling is not taken over by the surrounding list.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }

                @Override
                public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            });
        } else {
            childRV.setVisibility(View.GONE);
        }

        title.setText(TextUtils.isEmpty(item.getTitle()) ? "未命名" : item.getTitle());
        brief.setText(buildSubtitle(item));
        // The per-card menu is rebuilt on each bind and anchored to this card's more button.
        showItemMenu(this, menuBtn, item);

        // Items marked dirty, meaning not yet synced, show the sync flag.
        if (item.getIs_dirty() == 1) {
            syncFlagView.setVisibility(View.VISIBLE);
        } else {
            syncFlagView.setVisibility(View.GONE);
        }
        cellPlane.setOnClickListener(v -> onDraftClick(item, v));
    }

    private void showSearchControls() {
        searchClearBtn.setVisibility(View.VISIBLE);
        searchResultCountLB.setVisibility(View.VISIBLE);
    }

    private void computeColumns() {
        // Example: width 1000 px, column 300 px and gap 10 px give (1000 − 10) / 310 = 3.19, so 3
        // cards per row.
        int columnWidth = TOOLS.dip2px(getBaseContext(), 150);   //每一列的宽度
        columnGap = TOOLS.dip2px(getBaseContext(), 5);           //列间隔

        float gridWidth = screenWidth;
        // Uses the measured list width when available. Before layout it falls back to the screen
        // width.
        if (draftRV != null && draftRV.getWidth() > 0) {
            gridWidth = draftRV.getWidth();
        }
        CELLMAXSIZE = (int) ((gridWidth - columnGap) / (columnWidth + columnGap));

        if (CELLMAXSIZE > 10) {
            CELLMAXSIZE = 10;
        } else if (CELLMAXSIZE < 3) {
            CELLMAXSIZE = 3;
            columnGap = TOOLS.dip2px(getBaseContext(), 5);
        }
        int dataSize = displayList != null ? displayList.size() : 0;
        // Ceiling division: 7 items at 3 per row gives 2 full rows plus 1 for the remainder, so 3
        // rows. Zero items give 0 rows.
        pageCount = dataSize / CELLMAXSIZE;
        if (dataSize % CELLMAXSIZE > 0) {
            pageCount += 1;
        }
    }

    private void clearSearchText() {
        searchInputTF.setText("");
        searchInputTF.clearFocus();
    }

    private void onMenuButtonClick(Button button) {
        // The hint about long-pressing shows only on the first click ever, as tracked by
        // DataSyncManager.
        if (DataSyncManager.getInstance().isFirstTime("ActivityNoteList.clickClassifyMenuBtn")) {
            DataSyncManager.getInstance().showToast("长按可修改分类名", DataSyncManager.TOAST_SUCCESS);
        }

        for (int i = 0; i < menuButtons.size(); i++) {
            if (button.equals(menuButtons.get(i))) {
                // Index 0 is "all", so its click always maps to a blank category. Clicking any
                // other already-selected button toggles back to all.
                String targetCategory = i == 0 ? "" : menuNames.get(i);
                if (Objects.equals(category, targetCategory) && i != 0) {
                    // 选中已经选中的分类，取消分类
                    saveCategory("");
                } else {
                    // 选中新分类
                    saveCategory(targetCategory);
                }
                refreshList();
                break;
            }
        }
    }

    private void saveSortOrder(String sort) {
        sortOrder = sort;
        DataSyncManager.getInstance().saveSetting(getString(R.string.HT_APPSetting_display_note_sort_selected) + bookUuid, sortOrder);
    }


    private void rebuildMenu(Map<String, List<basicModel>> classifyDic) {
        menuCV.removeAllViews();
        menuButtons.clear();
        for (int i = 0; i < menuNames.size(); i++) {
            TextView tv = createMenuButton();
            String key = menuNames.get(i);
            // Each label is the name followed by its item count. The "all" entry counts the whole
            // type-filtered list.
            String tvText = key + " " + ((classifyDic.containsKey(key) && classifyDic.get(key) != null) ? classifyDic.get(key).size() : 0);
            tv.setText(tvText);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    TOOLS.dip2px(getBaseContext(), 27)
            );
            layoutParams.setMargins(TOOLS.dip2px(getBaseContext(), 5), 0, 0, 0);
            menuCV.addView(tv, layoutParams);
            menuButtons.add((Button) tv);
        }
        for (int i = 0; i < menuButtons.size(); i++) {
            Button button = menuButtons.get(i);
            String menuCategory = menuNames.get(i);
            String realCategory = i == 0 ? "" : menuCategory;
            // Highlights the button whose real category equals the active one, with blank matching
            // the "all" button.
            if (Objects.equals(category, realCategory)) {
                selectMenuButton(button);
            } else {
                styleUnselectedButton(button);
            }
            button.setOnClickListener(v -> onMenuClick(v));
            button.setOnLongClickListener(v -> onMenuLongClick(v));
        }
    }

    private void saveCategory(String category2) {
        // Null becomes blank. lastCategory is updated too, so leaving search mode later restores
        // this choice.
        if (TextUtils.isEmpty(category2)) {
            category2 = "";
        }
        lastCategory = category2;
        category = category2;
        DataSyncManager.getInstance().saveSetting(getString(R.string.HT_APPSetting_display_note_classify_selected) + bookUuid, category);
    }

    private void createNewSketch() {
        // draftList holds only root drafts after a refresh, so the non-VIP limit counts roots.
        // More than 2 blocks creation.
        if (!DataSyncManager.getInstance().isVip() && draftList.size() > 2) {
            DataSyncManager.getInstance().showToast("画布已超2张，" + getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.TOAST_ERROR);
            return;
        }
        inputFragment = new PopInputFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putString("intro", "新建手绘 使用手写笔创作");
        bundle1.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(bundle1);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onCommit(String userInputTitle, String textContent) {
                if (!TOOLS.isNullOrEmpty(userInputTitle)) {
                    book_drafts draftNow = book_drafts.initWithBook_uuid(bookUuid);
                    draftNow.setTitle(userInputTitle);
                    draftNow.setCategory(category);
                    // New sketches go after the cards currently shown in the default order, like
                    // new documents.
                    draftNow.setDraft_index(displayList.size());
                    DataSyncManager.getInstance().insertModel(draftNow, false);
                    refreshList();
                    if (pageCount > 0)
                        draftRV.scrollToPosition(pageCount - 1);
                    inputFragment.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请输入标题", Toast.LENGTH_SHORT,
                            true).show();
                }
            }
        });
    }


    private void styleUnselectedButton(Button button) {
        button.setAlpha(0.38f);
        button.setBackground(null);
        button.setTextColor(getResources().getColor(R.color.TEXT));
    }

    private void showItemMenu(Context context, ImageButton infoButton, basicModel item) {
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(context, infoButton);
        droppyBuilder.addMenuItem(new DroppyMenuItem("标题分类"))
                .addMenuItem(new DroppyMenuItem("删除"))
                .setOnClick((v, id) -> onItemMenuAction(item, v, id));
        droppyBuilder.build();
    }

    private void saveTypeFilter(String type) {
        typeFilter = type;
        DataSyncManager.getInstance().saveSetting(getString(R.string.HT_APPSetting_display_note_type_selected) + bookUuid, typeFilter);
    }


    // 切换合并显示模式
    public void toggleMergeDisplay() {
        mergeDisplay = !mergeDisplay;
        // The mode is saved globally, not per book. Cards pick it up on their next bind.
        DataSyncManager.getInstance().saveSetting(getResources().getString(R.string.HT_APPSetting_display_draft_merge_display), mergeDisplay);
    }

    @Override
    public void onDragSync(float length) {
        // The pull length arrives in pixels and is converted to sp, so the thresholds below behave
        // the same across screen densities.
        float sp = TOOLS.px2sp(getBaseContext(), length);
        // If a sync or refresh is running when the drag arrives, the whole drag is ignored until
        // release resets dragBlocked.
        if (DataSyncManager.getInstance().isSyncBusy()) {
            dragBlocked = true;
            return;
        }
        if (refreshing) {
            // 正在刷新
            dragBlocked = true;
            return;
        }
        if (dragBlocked) {
            return;
        }
        // Example: at 65 sp the header is at alpha 0.5 and y 21.7, and the list is pushed down 65.
        // From 80 sp the header stops moving, and from 130 sp the list stops too.
        dragSyncLL.setAlpha(sp / dragThreshold);
        if (sp < 80) {
            dragSyncLL.setY(sp / 3);
        }
        if (sp < dragThreshold) {
            dragSyncTitleTV.setText("↓");
            draftRV.setY(sp);
        } else {
            dragSyncTitleTV.setText("↑");
        }
    }

    @Override
    public void onDragRelease(float length) {
        // A release at or beyond the threshold starts the spinner and a sync. The list stays down
        // until the sync-end refresh slides it back. A shorter pull slides back at once.
        if (TOOLS.px2sp(getBaseContext(), length) >= dragThreshold && !dragBlocked) {
            dragSyncTitleTV.setText("");
            refreshing = true;
            dragSyncLoadingImg.setVisibility(View.VISIBLE);
            // The spinner animator is created once and reused for later pulls.
            if (loadingAnimator == null) {
                loadingAnimator = ObjectAnimator.ofFloat(dragSyncLoadingImg, "rotation", 0f, 360f);
                loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
                loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
                loadingAnimator.setInterpolator(new LinearInterpolator());
                loadingAnimator.setDuration(1000);
            }
            loadingAnimator.start(); // 加载动画
            syncNow();
        } else {
            startDragSync();
        }
        // Reset on each release so the next drag is evaluated again.
        dragBlocked = false;
    }

    @Override
    public void onSwipe(int direction) {
        if (direction == DragSyncRecyclerView.SWIPE_RIGHT) {
            onBackPressed();
        } else if (direction == DragSyncRecyclerView.SWIPE_LEFT) {

        }
    }

    /**
     * 监听数据同步
     */
    @Override
    public void getMsgDone(MessageEvent msgEvent) {
        int eventID = msgEvent.getMsgId();
        // Sync start spins the header icon only while this window has focus. Sync end redraws the
        // list and cancels the spin, which plays its fade-out.
        if (eventID == R.string.notify_syncStart) {
            // 开始数据同步
            if (hasWindowFocus()) {
                // 窗口焦点可用，执行旋转动画
                startSyncAnimation();
            }
        } else if (eventID == R.string.notify_syncEnd) {
            // 结束数据同步
            refreshList();  // 重绘列表
            cancelSyncAnimation();
        } else if (eventID == R.string.notify_draft_drag_order_done) {
            startSyncAnimation();
            // After a reorder or an editor save, the icon spins at once and the sync starts 300 ms
            // later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DataSyncManager.getInstance().startSync();
                }
            }, 300);
        } else if (eventID == R.string.notify_draft_exit_page_save_done) {
            startSyncAnimation();
            new Handler().postDelayed(() -> syncNow(), 300);
        }
    }

    /**
     * 返回按键
     */
    @Override
    public void onBackPressed() {
        // Starts a sync on the way out, then applies the drop-to-top exit transition.
        super.onBackPressed();
        // 退出时立即执行数据同步
        DataSyncManager.getInstance().startSync();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.drop_to_top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen size is refreshed on each resume, so rotation or resizing is reflected in the
        // column count.
        screenWidth = this.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // Posting on draftRV defers the refresh until the list is attached and measured, so
        // computeColumns can use its real width.
        draftRV.post(new Runnable() {
            @Override
            public void run() {
                refreshList();
                syncOnResume();
            }
        });
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_draft_list);

//        初始化视图UI
        icAutorenew.setColorFilter(getBaseContext().getColor(R.color.TEXT));
        draftRV.setMotionEventSplittingEnabled(false);
        draftRV.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        draftRV.setDragSyncListener(this);
        Intent intent = getIntent();
        // Without a book uuid there is nothing to load, so the activity closes before any fields
        // below are created.
        bookUuid = intent.getStringExtra("book_uuid");
        if (bookUuid == null) {
            Toasty.error(getBaseContext(), "没有提供书籍ID", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }
        // All collections are created before the adapter, which keeps references to displayList
        // and childDrafts.
        previewCache = new HashMap<>();
        childDrafts = new HashMap<>();

        displayList = new ArrayList<>();
        draftList = new ArrayList<>();
        menuNames = new ArrayList<>();
        menuButtons = new ArrayList<>();
        classifyMap = new HashMap<>();

        draftAdapter = new DraftGridAdapter(displayList, childDrafts);
        draftRV.setAdapter(draftAdapter);

        mergeDisplay = (boolean) DataSyncManager.getInstance().getSetting(getString(R.string.HT_APPSetting_display_draft_merge_display), false);
        // Settings keys append the book uuid, so each book keeps its own category, type filter and
        // sort order. The merge-display setting above is shared by all books.
        category = (String) DataSyncManager.getInstance().getSetting(getString(R.string.HT_APPSetting_display_note_classify_selected) + bookUuid, "");
        lastCategory = category;
        typeFilter = (String) DataSyncManager.getInstance().getSetting(getString(R.string.HT_APPSetting_display_note_type_selected) + bookUuid, TYPE_ALL);
        sortOrder = (String) DataSyncManager.getInstance().getSetting(getString(R.string.HT_APPSetting_display_note_sort_selected) + bookUuid, SORT_INDEX);
        // A stored type value equal to the recent sort key is converted into a type of all plus a
        // recent sort order.
        if (SORT_RECENT.equals(typeFilter)) {
            saveTypeFilter(TYPE_ALL);
            saveSortOrder(SORT_RECENT);
        }
        // Any unknown stored value falls back to the defaults, so only the known type and sort
        // values remain.
        if (!TYPE_RT.equals(typeFilter) && !TYPE_DRAW.equals(typeFilter)) {
            typeFilter = TYPE_ALL;
        }
        if (!SORT_RECENT.equals(sortOrder)) {
            sortOrder = SORT_INDEX;
        }
        searchInputTF.addTextChangedListener(searchTextWatcher);
        searchInputTF.setOnFocusChangeListener(searchFocusListener);
        searchClearBtn.setOnClickListener(view -> onSearchClearClick(view));
        typeFilterBtn.setOnClickListener(view -> onTypeFilterClick(view));
        initRightMenu();
    }

    /**
     * Light grey rounded rectangle with faint horizontal rules, used as the blank preview of an
     * empty document.
     */
    private static class RoundedPaperDrawable extends Drawable {
        private final Paint fillPaint;
        private final Paint linePaint;
        private final float cornerRadius;
        private final float lineSpacing;

        RoundedPaperDrawable(@NonNull Context context) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float density = context.getResources().getDisplayMetrics().density;
            // Sizes are in dp times density. At density 2 the corner radius is 30 px and the rules
            // are 40 px apart.
            cornerRadius = 15.0f * density;
            lineSpacing = 20.0f * density;
            fillPaint.setColor(Color.rgb(246, 246, 246));
            linePaint.setColor(Color.argb(31, 47, 52, 65));
            linePaint.setStrokeWidth(Math.max(1, density));
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            RectF rect = new RectF(getBounds());
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
            canvas.save();
            // Clipping keeps the rules inside the bounds. Example: bounds 0..200 high with 40 px
            // spacing draws rules at 40, 80, 120 and 160.
            canvas.clipRect(rect);
            for (float y = rect.top + lineSpacing; y < rect.bottom; y += lineSpacing) {
                canvas.drawLine(rect.left, y, rect.right, y, linePaint);
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
            // Rule alpha is capped at 31, its starting value, so raising alpha never makes the
            // rules darker than designed.
            linePaint.setAlpha(Math.min(alpha, 31));
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
            linePaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * 卡片布局
     */
    private class DraftGridAdapter extends RecyclerView.Adapter<DraftGridAdapter.GridViewHolder> {

        /**
         * Each adapter item is one row. The activity's CELLMAXSIZE decides how many models a row
         * takes from items.
         */
        Map<String, List<book_drafts>> childMap;
        List<basicModel> items;
        LayoutInflater inflater;


        public DraftGridAdapter(List<basicModel> items, Map<String, List<book_drafts>> childDrafts) {

            this.items = items;
            this.childMap = childDrafts;
            this.inflater = LayoutInflater.from(ActivityNoteList.this);
        }

        public class GridViewHolder extends RecyclerView.ViewHolder {

            LinearLayout cell_draft_list_content;  // 草稿单元

            public GridViewHolder(View itemView) {
                super(itemView);
                cell_draft_list_content = itemView.findViewById(R.id.cell_draft_list_content);
            }
        }

        @Override
        public @NonNull DraftGridAdapter.GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.cell_draft_list_cell, parent, false);
            GridViewHolder holder = new GridViewHolder(view);
            return holder;
        }

        /**
         * Returns the slice [CELLMAXSIZE × position, CELLMAXSIZE × (position + 1)) clipped to the
         * list size. With 7 items and 3 per row, position 2 returns only the 7th item.
         */
        private List<basicModel> pageItems(int position) {
            List<basicModel> tmp = new ArrayList<>();
            if (items == null) return tmp;
            for (int i = CELLMAXSIZE * position; i < items.size(); i++) {
                if ((i - CELLMAXSIZE * position) == CELLMAXSIZE) {
                    break;
                }
                tmp.add(items.get(i));
            }
            return tmp;
        }

        @Override
        public void onBindViewHolder(@NonNull GridViewHolder holder, @SuppressLint("RecyclerView") int position) {
            int columnCount = CELLMAXSIZE;
            int dyGap = TOOLS.dip2px(getBaseContext(), 0);
            float gridWidth = screenWidth;
            if (draftRV != null && draftRV.getWidth() > 0) {
                gridWidth = draftRV.getWidth();
            }
            // Leaves columnCount + 1 gaps across the row. Example: 1000 px with 3 columns and a 10
            // px gap gives (1000 − 40) / 3 = 320 px cards.
            int cellWidth = (int) ((gridWidth - ((columnCount + 1) * columnGap)) / columnCount);
            // Card height is the square preview plus a fixed 39 dp for the title and subtitle
            // lines.
            int cellHeight = TOOLS.dip2px(getBaseContext(), 14 + 25) + cellWidth;

            List<basicModel> drafts = pageItems(position);
            // Rows are recycled, so old cards are removed and the row is rebuilt from fresh
            // inflated views each bind.
            holder.cell_draft_list_content.removeAllViews();

            for (int i = 0; i < drafts.size(); i++) {
                basicModel item = drafts.get(i);
                View cell = inflater.inflate(R.layout.cell_draft_list_cell_item, holder.cell_draft_list_content, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cellWidth, cellHeight);
                //调整单元位置
                layoutParams.setMargins((int) columnGap, dyGap, 0, 0);
                cell.setLayoutParams(layoutParams);
                holder.cell_draft_list_content.addView(cell);
                bindDraftItem(cell, item, position * columnCount + i, cellWidth);
            }
        }

        // 提交数据
        public void updateData(List<basicModel> allCases, Map<String, List<book_drafts>> childDrafts) {
            items = allCases;
            childMap = childDrafts;
        }

        @Override
        public int getItemCount() {
            // Row count comes from the activity's pageCount, so computeColumns must run before
            // notifying.
            return pageCount;
        }

    }

    /**
     * Shows the descendant drafts of one root as round thumbnails. A tap opens the editor on that
     * root targeting the tapped child.
     */
    private class ChildDraftAdapter extends RecyclerView.Adapter<ChildDraftAdapter.ChildViewHolder> {

        List<book_drafts> drafts;
        String parentUuid;

        public ChildDraftAdapter(List<book_drafts> drafts, String parentUuid) {
            this.drafts = drafts;
            this.parentUuid = parentUuid;
        }

        @NonNull
        @Override
        public ChildViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_draft_list_cell_child, parent, false);
            return new ChildViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ChildViewHolder holder, @SuppressLint("RecyclerView") int position) {
            book_drafts draft = drafts.get(position);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tints the tapped thumbnail before opening the editor, to mark the selection.
                    holder.thumbnail.setColorFilter(getColor(R.color.ROLESTAGED));

                    openDraftEditor(parentUuid, draft.getUuid());
                }
            });
            if (previewCache.containsKey(draft.getUuid())) {
                holder.thumbnail.setAlpha(1.0f);
                holder.thumbnail.setImageBitmap(previewCache.get(draft.getUuid()));
            } else {
                // Child thumbnails use the full-canvas PNG capture cropped to a circle. The circle
                // version is what gets cached.
                Bitmap bitmap = DrawGeometry.loadBitmap(draft.getUuid(), DraftSurfaceView.CaptureScope.GLOBAL, getBaseContext(), Bitmap.CompressFormat.PNG);
                if (bitmap != null) {
                    holder.thumbnail.setAlpha(1.0f);
                    Bitmap cirBitmap = TOOLS.getCircleBitmap(bitmap);
                    holder.thumbnail.setImageBitmap(cirBitmap);

                    previewCache.put(draft.getUuid(), cirBitmap);
                } else {
                    holder.thumbnail.setAlpha(0.87f);
                    Bitmap bitmap1;
                    // The round placeholder is made once from the resource and then shared through
                    // previewCache under a fixed key.
                    if (previewCache.containsKey("draft_no_preview")) {
                        bitmap1 = previewCache.get("draft_no_preview");
                    } else {
                        bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.draft_no_preview);
                        // A mutable ARGB_8888 copy is made before cropping; resource bitmaps
                        // decoded by BitmapFactory are immutable.
                        bitmap1 = bitmap1.copy(Bitmap.Config.ARGB_8888, true);
                        bitmap1 = TOOLS.getCircleBitmap(bitmap1);
                        previewCache.put("draft_no_preview", bitmap1);
                    }
                    holder.thumbnail.setImageBitmap(bitmap1);
                    holder.thumbnail.setAlpha(0.87f);
                }
            }

        }


        @Override
        public int getItemCount() {
            return drafts.size();
        }

        public class ChildViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;

            public ChildViewHolder(@NonNull View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.w_draft_list_child_image);
            }
        }

        public void setDrafts(List<book_drafts> drafts) {
            this.drafts = drafts;
        }
    }
}
