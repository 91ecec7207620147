/*
 * Shows the maps of one book, taken from the "book_uuid" intent extra, as a list with preview
 * images, and lets the user open, create, reorder, edit, duplicate and delete maps or start a
 * sync. DragSyncListView reports pull gestures to onDragSync and onDragRelease; a release past the
 * threshold starts a DataSyncManager sync, and the list stays pulled down until a sync-end message
 * reloads the maps and starts syncTickTask, which eases it back. The flags isSyncing, dragBlocked
 * and isTicking coordinate these steps. mapList and previewCache feed MapListAdapter, so
 * setUpViewAndData must create them before reloadMaps runs.
 */
package com.cyvivan.apk.activity.write.map;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.umeng.socialize.utils.ContextUtil;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.DragSyncListView;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMapList extends Activity_base implements DragSyncListView.OnListDragSyncListener {
    @BindView(R.id.map_list_right_menu)
    LinearLayout map_list_right_menu;
    @BindView(R.id.map_list_view)
    DragSyncListView map_list_view;
    @BindView(R.id.map_list_drag_sync_ll)
    LinearLayout dragSyncLL;
    @BindView(R.id.map_list_drag_sync_loading_img)
    ImageView dragSyncLoadingImg;
    @BindView(R.id.ic_autorenew)
    ImageView icAutoRenew;
    @BindView(R.id.map_list_title)
    TextView titleTV;
    @BindView(R.id.map_list_drag_sync_title)
    TextView dragSyncTitleTV;

    /**
     * Book whose maps are listed; every map query and every map intent started here uses it.
     */
    private String bookUuid;
    private PopInputFragment inputFragment;
    /**
     * Spinner for the pull-down header, built on the first release past the threshold and reused
     * after that; syncTickTask cancels it once the list is back at the top.
     */
    private ObjectAnimator syncRotateAnimator;
    /**
     * Replaced on each startSyncAnimation call, and again by the cancel listener with the fade-out
     * set, so a later cancel acts on whichever set is current.
     */
    private AnimatorSet syncAnimatorSet;
    /**
     * Created with the activity, so it runs syncTickTask on the looper of the thread that built
     * the activity.
     */
    private Handler handler = new Handler();
    /**
     * Set by a release past the threshold and cleared only when syncTickTask has returned the list
     * to the top; while set, new drags are ignored.
     */
    private boolean isSyncing = false;
    /**
     * Once a gesture starts during a sync it stays blocked for the rest of that gesture, even if
     * the sync ends mid-drag; onDragRelease clears it.
     */
    private boolean dragBlocked = false;
    private ConfirmPopup menuHelper;
    private ExportResultPopup tipDialog;
    private List<book_maps> mapList;
    private MapListAdapter mapAdapter;
    private book_maps currentBookMap;
    /**
     * Map uuid to preview bitmap; a value may be null when no preview file could be read, and the
     * adapter then shows defaultPreview.
     */
    private Map<String, Bitmap> previewCache;
    private Bitmap defaultPreview;
    /**
     * Keeps syncTickTask from being queued twice; the task posts itself again only while this is
     * true.
     */
    private boolean isTicking = false;
    /**
     * Pull distance, in the units TOOLS.px2sp returns, at or past which a release starts a sync.
     */
    private int pullThreshold = 130;
    // Eases the list back to the top after a pull and resets the sync header once it arrives.
    private Runnable syncTickTask = new Runnable() {
        @Override
        public void run() {
            // Each tick moves the list a fifth of its remaining offset, so 100 becomes 80, then
            // 64, then 51.2, until it is 5 or less.
            if (map_list_view.getY() > 5.0f) {
                map_list_view.setY(map_list_view.getY() - map_list_view.getY() / 5f);


                // Alpha drops 0.3 per tick, for example 1.0, 0.7, 0.4, 0.1, then about -0.2; the
                // check stops further steps once it is no longer above zero.
                if (dragSyncLL.getAlpha() > 0.0f) {
                    dragSyncLL.setAlpha(dragSyncLL.getAlpha() - 0.3f);
                }

            } else {
                // Within 5 of the top, snap to exactly 0 and reset the whole header;
                // stopDragSyncTick clears isTicking, so the check below does not post the task
                // again.
                stopDragSyncTick();
                map_list_view.setY(0.0f);
                dragSyncLL.setAlpha(0.0f);
                dragSyncLL.setY(0.0f);
                dragSyncLoadingImg.setVisibility(View.GONE);
                if (syncRotateAnimator != null) {
                    syncRotateAnimator.cancel();
                }

                // Clearing this only here means a pulled sync blocks further drags until the list
                // has fully returned.
                isSyncing = false;

                dragSyncTitleTV.setText("↓ 下拉同步");
            }
            // Posting instead of looping lets each step draw before the next one runs.
            if (isTicking) handler.post(this);
        }
    };

    /**
     * Reads the preview saved at the preview directory plus uuid plus ".jpg". A missing file logs
     * a stack trace and returns null, and BitmapFactory also returns null for data it cannot
     * decode. The finally block closes the stream even if decoding throws. It is static and uses
     * the global context from ContextUtil.
     */
    public static Bitmap loadPreviewBitmap(String map_uuid) {
        String filename = MapCanvasView.getPreviewDir(ContextUtil.getContext()) + map_uuid + ".jpg";
        FileInputStream is = null;
        try {
            is = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (is != null) {
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static void startSyncNow() {
        DataSyncManager.getInstance().startSync();
    }

    /**
     * Handles three message ids. A sync start spins the toolbar icon. A sync end reloads the maps,
     * cancels the spin (which plays the fade-out) and starts the tick that pulls the list back up.
     * A save on leaving the map screen spins the icon and starts a sync 300 ms later.
     */
    @Override
    public void getMsgDone(MessageEvent event) {
        if (event.getMessageId() == R.string.notify_syncStart) {
            startSyncAnimation();
        } else if (event.getMessageId() == R.string.notify_syncEnd) {
            reloadMaps();
            cancelSyncAnimation();
            startDragSyncTick();
        } else if (event.getMessageId() == R.string.notify_map_exit_save_done) {
            startSyncAnimation();
            new Handler().postDelayed(() -> startSyncNow(), 300);
        }
    }

    /**
     * Spins icAutoRenew from its current angle, 360 degrees per turn and repeating forever, while
     * fading it in. The set's setDuration(1000) is applied to both children, replacing the 500 set
     * on the fade.
     */
    private void startSyncAnimation() {
        icAutoRenew.clearAnimation();
        ObjectAnimator rotate = ObjectAnimator.ofFloat(icAutoRenew, "rotation", icAutoRenew.getRotation(), icAutoRenew.getRotation() + 360);
        rotate.setRepeatCount(-1);
        rotate.setInterpolator(new LinearInterpolator());
        ValueAnimator showAnim = ObjectAnimator.ofFloat(icAutoRenew, "alpha", icAutoRenew.getAlpha(), 1.0f);
        showAnim.setDuration(500);
        showAnim.setRepeatCount(0);

        syncAnimatorSet = new AnimatorSet();
        syncAnimatorSet.setInterpolator(new LinearInterpolator());
        syncAnimatorSet.playTogether(rotate, showAnim);

        syncAnimatorSet.setDuration(1000);
        syncAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            // Cancelling the endless spin does not stop the icon abruptly: a new set turns it
            // another 300 degrees while fading it to 0 over one second. This set has no listener,
            // so cancelling it starts nothing further.
            @Override
            public void onAnimationCancel(Animator animation) {
                ObjectAnimator rotate = ObjectAnimator.ofFloat(icAutoRenew, "rotation", icAutoRenew.getRotation(), icAutoRenew.getRotation() + 300);
                rotate.setRepeatCount(0);
                rotate.setInterpolator(new LinearInterpolator());
                ValueAnimator hideAnim = ObjectAnimator.ofFloat(icAutoRenew, "alpha", icAutoRenew.getAlpha(), 0.0f);
                hideAnim.setRepeatCount(0);

                syncAnimatorSet = new AnimatorSet();
                syncAnimatorSet.setInterpolator(new LinearInterpolator());
                syncAnimatorSet.playTogether(rotate, hideAnim);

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

    /**
     * Depends on startSyncAnimation having created syncAnimatorSet first; cancelling fires that
     * set's cancel listener.
     */
    private void cancelSyncAnimation() {
        syncAnimatorSet.cancel();
    }

    /**
     * Safe to call repeatedly, because the flag stops a second copy of the task from being queued.
     */
    private void startDragSyncTick() {
        if (!isTicking) {
            isTicking = true;
            handler.post(syncTickTask);
        }
    }

    private void stopDragSyncTick() {
        isTicking = false;
        handler.removeCallbacks(syncTickTask);
    }

    /**
     * Y is the raw pull distance, converted with TOOLS.px2sp before any comparison. Header alpha
     * is y / 130, so y = 65 gives 0.5. The header follows at a third of the pull only while y <
     * 80. The list follows the finger up to 130, after which it stops and the arrow flips to up,
     * showing that a release will sync. For y = 100 the alpha is about 0.77, the header stays
     * where it is, and the list moves to 100.
     */
    @Override
    public void onDragSync(float Y) {

        float y = TOOLS.px2sp(getBaseContext(), Y);

        // A sync already running, from any source, blocks the whole gesture.
        if (DataSyncManager.getInstance().isSyncing()) {
            dragBlocked = true;
            return;
        }

        if (isSyncing) {
            dragBlocked = true;
            return;
        }

        if (dragBlocked) return;

        dragSyncLL.setAlpha(y / pullThreshold);

        if (y < pullThreshold - 50) {
            dragSyncLL.setY(y / 3f);
        }
        if (y < pullThreshold) {
            dragSyncTitleTV.setText("↓");
            map_list_view.setY(y);
        } else {
            dragSyncTitleTV.setText("↑");
        }

    }

    /**
     * A release at or past 130 on an unblocked gesture shows the spinner and starts a global sync,
     * leaving the list pulled down until a sync-end message starts the tick. Any other release,
     * including a blocked one, starts the tick at once to retract the list. Clearing dragBlocked
     * at the end readies the next gesture.
     */
    @Override
    public void onDragRelease(float Y) {
        float y = TOOLS.px2sp(getBaseContext(), Y);
        if (y >= pullThreshold && !dragBlocked) {
            isSyncing = true;
            dragSyncTitleTV.setText("");
            dragSyncLoadingImg.setVisibility(View.VISIBLE);
            if (syncRotateAnimator == null) {
                syncRotateAnimator = ObjectAnimator.ofFloat(dragSyncLoadingImg, "rotation", 0f, 360f);
                syncRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
                syncRotateAnimator.setRepeatMode(ValueAnimator.RESTART);
                syncRotateAnimator.setInterpolator(new LinearInterpolator());
                syncRotateAnimator.setDuration(1000);
            }
            syncRotateAnimator.start();
            DataSyncManager.getInstance().startSync();

        } else {
            startDragSyncTick();
        }
        dragBlocked = false;
    }

    /**
     * finish() only schedules closing, so the rest of the method still runs when the book is
     * missing. The list is replaced by a fresh query, every preview is read from disk on this
     * thread, and the adapter gets the same list object as mapList, so row positions match openMap
     * and the dialogs. It is called from setUpViewAndData after the adapter and cache exist, from
     * onResume, and after each edit, copy or delete.
     */
    public void reloadMaps() {
        finishIfBookMissing();

        if (mapList == null) {
            mapList = new ArrayList<>();
        }

        mapList = DataSyncManager.getInstance().getMapsOfBook(bookUuid);

        for (book_maps book_map : mapList) {
            previewCache.put(book_map.getUuid(), loadPreviewBitmap(book_map.getUuid()));
        }

        mapAdapter.setMaps(mapList);
        mapAdapter.notifyDataSetChanged();

    }

    /**
     * Removes the old button before adding a new one, so calls from onResume and from each menu
     * choice never stack buttons. Menu ids follow the order the items are added: 0 opens the
     * editor for a new map, 1 opens reordering, 2 starts a sync.
     */
    public void buildRightMenu() {
        map_list_right_menu.removeAllViews();
        ImageButton RightMenu = new ImageButton(this);
        map_list_right_menu.addView(RightMenu);
        RightMenu.setImageResource(R.drawable.ic_more_horiz_black_36dp);
        RightMenu.setBackgroundColor(Color.TRANSPARENT);

        // LayoutParams exist only after addView, so the size and margin are set after the button
        // is added.
        LinearLayout.LayoutParams RLP = (LinearLayout.LayoutParams) RightMenu.getLayoutParams();
        RLP.height = TOOLS.dip2px(ContextUtil.getContext(), 46);
        RLP.width = TOOLS.dip2px(ContextUtil.getContext(), 46);
        RLP.rightMargin = TOOLS.dip2px(ContextUtil.getContext(), 4);
        RightMenu.setPadding(TOOLS.dip2px(ContextUtil.getContext(), 8.8f), TOOLS.dip2px(ContextUtil.getContext(), 8.8f), TOOLS.dip2px(ContextUtil.getContext(), 8.8f), TOOLS.dip2px(this, 8.8f));
        RightMenu.setLayoutParams(RLP);
        RightMenu.setScaleType(ImageView.ScaleType.FIT_XY);
        RightMenu.setAlpha(0.87f);
        RightMenu.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));

        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(this, RightMenu);
        builder
                .addMenuItem(new DroppyMenuItem("新建地图"))
                .addMenuItem(new DroppyMenuItem("地图排序"))
                .addMenuItem(new DroppyMenuItem("立即同步"))
                .setXOffset(-TOOLS.dip2px(this, 25));
        builder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                if (id == 0) openMapEditor();
                else if (id == 1) openMapOrder(id);
                else if (id == 2) DataSyncManager.getInstance().startSync();
                buildRightMenu();
            }
        });
        builder.build();
    }

    /**
     * Leaving the list always starts a sync and plays the drop-to-top exit animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DataSyncManager.getInstance().startSync();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.drop_to_top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        buildRightMenu();

        reloadMaps();
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_write_map_list);

        mBinder = ButterKnife.bind(ActivityMapList.this);

        icAutoRenew.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));

        bookUuid = getIntent().getStringExtra("book_uuid");
        if (bookUuid == null) {
            Toasty.error(getBaseContext(), "没有提供书籍ID", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }

        mapList = new ArrayList<>();
        mapAdapter = new MapListAdapter(this, mapList);
        map_list_view.setAdapter(mapAdapter);
        map_list_view.setDragSyncListener(this);

        previewCache = new HashMap<>();
        defaultPreview = BitmapFactory.decodeResource(ContextUtil.getContext().getResources(), R.drawable.map_list_no_map_preview);

        map_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openMap(i);
            }
        });
        reloadMaps();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 100);
    }

    /**
     * Closes the screen when no details exist for bookUuid; the caller keeps running afterwards.
     */
    private void finishIfBookMissing() {
        if (TOOLS.isNullOrEmpty(DataSyncManager.getInstance().getBookDetails(bookUuid))) {
            finish();
        }
    }

    /**
     * Passing only the book id, with no map id, is how the editor is opened for a new map.
     */
    private void openMapEditor() {
        Intent intent = new Intent(this, Activity_map.class);
        intent.putExtra("book_uuid", this.bookUuid);
        startActivity(intent);
    }

    /**
     * idx is the clicked row position, used as an index into mapList, which reloadMaps keeps in
     * step with the adapter.
     */
    private void openMap(int idx) {
        Intent intent = new Intent(this, Activity_map.class);
        intent.putExtra("map_uuid", mapList.get(idx).getUuid());
        intent.putExtra("book_uuid", this.bookUuid);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
    }

    /**
     * The dialog starts with the map's current title and brief. An empty title shows an error and
     * leaves the dialog open. Because the title is known to be non-empty at that point, the
     * condition saves when either the title or the brief differs from the stored value; the map
     * object in mapList is changed in place, saved with updateMap, and the list is reloaded. A
     * non-empty title always closes the dialog.
     */
    private void showEditMapDialog(int i) {
        book_maps book_map = mapList.get(i);
        inputFragment = new PopInputFragment();

        Bundle args = new Bundle();
        args.putString("intro", "修改简介");
        args.putString("title", book_map.getTitle());
        args.putString("brief", book_map.getBrief());
        inputFragment.setArguments(args);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                if (TOOLS.isNullOrEmpty(title)) {
                    DataSyncManager.getInstance().showMessage("请填写标题", DataSyncManager.MSG_ERROR);
                    return;
                }

                if (!(TOOLS.isNullOrEmpty(title) || title.equals(book_map.getTitle())) || !brief.equals(book_map.getBrief())) {
                    book_map.setTitle(title);
                    book_map.setBrief(brief);
                    DataSyncManager.getInstance().updateMap(book_map, true);
                    reloadMaps();
                }
                inputFragment.dismiss();
            }
        });
    }

    /**
     * The brief field is hidden, and the user has to type the map's title to confirm;
     * confirmDeleteMap checks what was typed.
     */
    private void showDeleteMapDialog(int i) {
        book_maps book_map = mapList.get(i);
        inputFragment = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "重要!！\n删除后地图将无法恢复！请输入地图名确认删除！");
        args.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(args);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener((title, brief) -> {
            confirmDeleteMap(book_map, title, brief);

        });
    }
    /**
     * Non-VIP users only get a message. The copy is a new map in the same book carrying the
     * original's Base64 content, and its default title is the original title plus "(复制)". An empty
     * title is rejected with the dialog left open. The brief is copied only when non-empty, then
     * the copy is added with addMap(copy, false) and the list is reloaded.
     */
    private void showDuplicateMapDialog(int i) {
        if(!DataSyncManager.getInstance().isVip()){
            DataSyncManager.getInstance().showMessage(getResources().getString(R.string.str_PleaseUpgradeVIP),DataSyncManager.MSG_ERROR);
            return;
        }
        book_maps book_map = mapList.get(i);

        book_maps copy = book_maps.initWithBook_uuid(book_map.getBook_uuid());
        copy.setBase64Str(book_map.getBase64Str());

        inputFragment = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "复制地图(通常作为历史地图)");
        args.putString("title", book_map.getTitle() + "(复制)");
        args.putString("brief", book_map.getBrief());
        inputFragment.setArguments(args);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                if (TOOLS.isNullOrEmpty(title)) {
                    DataSyncManager.getInstance().showMessage("请填写标题", DataSyncManager.MSG_ERROR);
                    return;
                }
                copy.setTitle(title);
                if (!TOOLS.isNullOrEmpty(brief)) {
                    copy.setBrief(brief);
                }
                DataSyncManager.getInstance().addMap(copy, false);
                DataSyncManager.getInstance().showMessage("复制成功", DataSyncManager.MSG_SUCCESS);
                reloadMaps();
                inputFragment.dismiss();
            }
        });
    }

    /**
     * A single-button popup: the cancel button is hidden, and only the commit button closes it.
     */
    private void showDuplicateLimitTip() {
        tipDialog = new ExportResultPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.update_commit_btn) {
                    tipDialog.dismiss();
                }
            }
        });
        tipDialog.setTitle("提示");
        tipDialog.cancelBtn.setVisibility(View.GONE);
        tipDialog.setMessage("你将复制一张新地图,\n\n通常我们用它来记录历史的变迁。");
        tipDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    /**
     * The typed text must match the map's current title exactly. An empty or mismatched entry
     * shows a toast and leaves the dialog open. Otherwise the map is deleted, the list is reloaded
     * and the dialog is closed.
     */
    private void confirmDeleteMap(book_maps book_map, String title, String brief) {
        if (TOOLS.isNullOrEmpty(title) || !title.equals(book_map.getTitle())) {
            Toasty.error(getBaseContext(), "名字确认有误", Toast.LENGTH_SHORT, true).show();
            return;

        }
        DataSyncManager.getInstance().deleteMap(book_map, true);
        reloadMaps();
        DataSyncManager.getInstance().showMessage("删除成功", DataSyncManager.MSG_SUCCESS);
        inputFragment.dismiss();
    }

    /**
     * The receiving screen gets the book id under the key "bookUUID", not "book_uuid" as used
     * elsewhere in this class.
     */
    private void openMapOrder(int idx) {
        Intent intent = new Intent(this, Activity_map_drag_order.class);
        intent.putExtra("bookUUID", bookUuid);
        intent.putExtra("titleStr", "地图排序");
        startActivity(intent);
        overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    /**
     * Inner class, so rows read the activity's previewCache and defaultPreview and open the
     * activity's dialogs directly.
     */
    public class MapListAdapter extends BaseAdapter {
        List<book_maps> maps;
        boolean folded;
        LayoutInflater inflater;

        public MapListAdapter(Context context, List<book_maps> maps) {
            this.maps = maps;
            inflater = LayoutInflater.from(context);
            folded = (Boolean) DataSyncManager.getInstance().getSetting(ContextUtil.getContext().getString(R.string.HT_APPSetting_DP_Inspiration_fold), false);
        }

        /**
         * Only swaps the list reference; the caller has to call notifyDataSetChanged afterwards,
         * as reloadMaps does.
         */
        public void setMaps(List<book_maps> maps) {
            this.maps = maps;
        }

        public void setFolded(boolean is) {
            this.folded = is;
        }

        @Override
        public int getCount() {
            return maps.size();
        }

        @Override
        public Object getItem(int i) {
            return maps.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        /**
         * Uses the holder pattern: views are looked up once when a row is inflated and stored in
         * its tag for recycled rows. A missing or null cached preview falls back to
         * defaultPreview. Brief and sync-flag visibility are set in both directions, because a
         * recycled row may carry the previous map's state. The row's menu is rebuilt on every
         * bind, so its click handler captures the current position.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.cell_map_list, parent, false);
                holder = new ViewHolder();
                holder.titleTV = (TextView) view.findViewById(R.id.w_map_list_title);
                holder.briefTV = (TextView) view.findViewById(R.id.w_map_list_brief);
                holder.syncFlagTV = (TextView) view.findViewById(R.id.w_map_list_sync_flag);
                holder.moreBtn = (ImageButton) view.findViewById(R.id.ic_w_map_list_morebtn);
                holder.moreBtn.setColorFilter(ActivityMapList.this.getResources().getColor(R.color.TEXT));
                holder.previewImage = (ImageView) view.findViewById(R.id.w_map_list_preview_image);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            book_maps book_map = maps.get(position);
            Bitmap previewBitmap = null;

            if (previewCache.containsKey(book_map.getUuid())) {
                previewBitmap = previewCache.get(book_map.getUuid());
            }

            if (previewBitmap == null) previewBitmap = defaultPreview;

            holder.previewImage.setImageBitmap(previewBitmap);

            holder.titleTV.setText(book_map.getTitle());
            holder.titleTV.setAlpha(0.87f);
            if (TextUtils.isEmpty(book_map.getBrief())) {
                holder.briefTV.setVisibility(View.GONE);
            } else {
                holder.briefTV.setVisibility(View.VISIBLE);
                holder.briefTV.setAlpha(0.38f);
                holder.briefTV.setText(book_map.getBrief());
            }

            // Any non-zero is_dirty shows the flag.
            if (book_map.getIs_dirty() == 0) {
                holder.syncFlagTV.setVisibility(View.GONE);
            } else {
                holder.syncFlagTV.setVisibility(View.VISIBLE);
            }

            holder.moreBtn.setAlpha(0.18f);

            DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(view.getContext(), holder.moreBtn);
            builder
                    .addMenuItem(new DroppyMenuItem("修改简介"))
                    .addMenuItem(new DroppyMenuItem("复制地图"))
                    .addMenuItem(new DroppyMenuItem("删除"))
                    .setVerticalCenterToAnchor(true);
                    builder.setOnClick(new DroppyClickCallbackInterface() {
                        @Override
                        public void call(View v, int id) {
                            // Ids follow the order the items were added: 0 edits, 1 duplicates, 2
                            // deletes.
                            if (id == 0) showEditMapDialog(position);
                            else if (id == 1) {

                                // When consumeFlag returns true for this key, the explanatory tip
                                // is shown in place of the copy dialog; otherwise the dialog
                                // opens.
                                if(DataSyncManager.getInstance().consumeFlag("VCMapList_duplicateMap")){
                                    showDuplicateLimitTip();
                                }  else showDuplicateMapDialog(position);
                            } else if (id == 2) showDeleteMapDialog(position);

                        }
                    });
                    builder.build();


            return view;

        }

        /**
         * Holds the row's views so recycled rows skip findViewById.
         */
        class ViewHolder {
            private TextView titleTV;
            private TextView briefTV;
            private TextView syncFlagTV;
            private ImageButton moreBtn;
            private ImageView previewImage;
        }
    }
}
