/*
 * Lets the user manage the volumes of one book, whose uuid arrives in the "bookUUID" intent extra.
 * The volume list is read from DataSyncManager into the volumes list, which the adapter draws in a
 * SlideAndDragListView. From the list the user can create, edit, release, delete and drag-reorder
 * volumes. Creating is split in two steps: createVolume asks DataSyncManager whether this is the
 * book's first volume, and the input dialog only opens when getMsgDone handles the
 * notify_checkIsBookFirstVolume event. Each action stores its target in selectedVolume before
 * showing a popup. After a structural change, reorderVolumes rewrites volume_index to match list
 * position and posts notify_volumeReorder on RxBus.
 */
package com.cyvivan.apk.activity.write;
import com.kw.rxbus.RxBus;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.utils.TOOLS;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_book_volumes extends Activity_base implements
        AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener,
        SlideAndDragListView.OnDragDropListener,
        SlideAndDragListView.OnSlideListener,
        SlideAndDragListView.OnMenuItemClickListener,
        SlideAndDragListView.OnItemDeleteListener
{

    private String bookUuid; //当前书籍uuid
    /**
     * Popup callbacks read this field when they fire, not when they are built, so it must still
     * hold the volume chosen when the popup opened.
     */
    private book_volumes selectedVolume; //当前分卷列表中选中的分卷
    /**
     * Captured in onDragViewStart and written back at the drop position in onDragViewDown.
     */
    private book_volumes movedVolume; //正在拖动的分卷
    /**
     * The adapter reads this list directly, so row i shows volumes.get(i). reloadVolumes replaces
     * the whole list, and reorderVolumes keeps each volume_index equal to its position.
     */
    private List<book_volumes> volumes; //全局分卷列表

    /**
     * Shared by the create, edit and typed-name delete dialogs; each action assigns a fresh
     * fragment here.
     */
    private PopInputFragment inputFragment; //文本输入框
    private com.yydcdut.sdlv.Menu slideMenu; //滑动菜单

    @BindView(R.id.w_book_volumes_title) TextView volumesTitle;
    @BindView(R.id.w_book_volumes_brief) TextView volumesBrief;
    @BindView(R.id.w_book_volumes_list_view) SlideAndDragListView volumesListView;
    @BindView(R.id.w_book_volumes_clear_btn) Button volumesCreateBtn;
    @BindView(R.id.w_book_volumes_container) LinearLayout volumesContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_write_book_volumes);

        // A missing extras bundle and an empty bookUUID both end the activity with an error toast.
        // The first case reaches the end of the method without a return because no code follows
        // the else branch.
        Intent intent = getIntent();
        Bundle argsBundle = intent.getExtras();
        if (argsBundle == null) {
            DataSyncManager.getInstance().showToast("需要提交必要参数", DataSyncManager.TOAST_ERROR);
            finish();
        } else {
            //获取书籍id
            bookUuid = argsBundle.getString("bookUUID", "");
            if (TextUtils.isEmpty(bookUuid)) {
                DataSyncManager.getInstance().showToast("书籍ID出错", DataSyncManager.TOAST_ERROR);
                finish();
                return;
            }
            // Starts with an empty list before initListView attaches the adapter, so getCount has
            // a list to size before the first reload.
            this.volumes = new ArrayList<book_volumes>();
            this.initListView();

            //初始化创建分卷按钮
            volumesCreateBtn.setVisibility(View.VISIBLE);
            volumesCreateBtn.setAlpha(.87f);
            volumesCreateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createVolume();
                }
            });


            this.reloadVolumes();

        }
    }

    /**
     * The loading bar shown here is only cancelled on the no-network path or in getMsgDone when
     * the notify_checkIsBookFirstVolume event arrives.
     */
    private void createVolume() {
        loadingBarShow();
        if (!TOOLS.isNetworkAvailable(getBaseContext())) {
            DataSyncManager.getInstance().showToast("新建卷 需要网络", DataSyncManager.TOAST_ERROR);
            loadingBarCancel();
            return;
        } else {
            DataSyncManager.getInstance().checkIsBookFirstVolume(this.bookUuid);
        }
    }

    /**
     * 显示添加分卷界面
     */
    private void showAddVolumeDialog(final boolean firstVolume) {
        // firstVolume selects between taking over every existing article of the book and appending
        // an empty volume at the end.
        inputFragment = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "新建卷，例如 卷一");
        inputFragment.setArguments(args);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                // An empty title leaves the dialog open and only shows an error toast.
                if (!TOOLS.isNullOrEmpty(title)) {
                    selectedVolume = book_volumes.initWithBook_uuid(bookUuid);
                    selectedVolume.setTitle(title);
                    selectedVolume.setBrief(brief);
                    // For the first volume, the uuids of all the book's articles are joined in
                    // their current order into articles_order, and the volume gets index 0.
                    // Otherwise the index is the current count: with three volumes at 0, 1 and 2,
                    // the new one gets 3.
                    if (firstVolume) {
                        List<articles> arr = DataSyncManager.getInstance().getArticleArrInOrder(bookUuid);
                        List<String> articleIDs = new ArrayList<String>();
                        for (int i = 0; i < arr.size(); i ++) {
                            articleIDs.add(arr.get(i).getUuid());
                        }
                        String articlesString = TOOLS.listSplitToStr(articleIDs);
                        selectedVolume.setArticles_order(articlesString);
                        selectedVolume.setVolume_index(0);
                    } else {
                        selectedVolume.setVolume_index(volumes.size());
                    }
                    DataSyncManager.getInstance().insertAndSync(selectedVolume, false);
                    reloadVolumes();
                    // post delays the scroll until the list has processed the reload, so getCount
                    // already includes the new row.
                    volumesListView.post(new Runnable(){
                        @Override
                        public void run() {
                            volumesListView.smoothScrollToPosition(volumeAdapter.getCount() - 1);
                        }
                    });
                    inputFragment.dismiss();
                    // insertAndSync was called with false, so syncing is started explicitly here
                    // after the dialog closes.
                    DataSyncManager.getInstance().startSync();
                } else {
                    Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * 释放分卷
     */
    private void releaseVolume(final int index) {
        // Releasing removes a volume but keeps its articles. A non-empty articles_order is
        // appended to the previous volume (index - 1). The first volume hands its articles to the
        // next one instead. If it is the only volume, no volume receives them. For example,
        // releasing index 2 of [A, B, C] gives C's articles to B, and releasing index 0 gives A's
        // articles to B.
        selectedVolume = volumes.get(index);

        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        if (!TextUtils.isEmpty(selectedVolume.getArticles_order())) {
                            if (index != 0) {
                                int nextVolumeI = index - 1;
                                book_volumes nextVolume = volumes.get(nextVolumeI);
                                nextVolume.addArticleToOrder(selectedVolume.getArticles_order());
                                DataSyncManager.getInstance().updateDirtyModel(nextVolume, false);
                            } else if (index == 0) {
                                int nextVolumeI = index + 1;
                                if (nextVolumeI < volumes.size()) {
                                    book_volumes nextVolume = volumes.get(nextVolumeI);
                                    nextVolume.addArticleToOrder(selectedVolume.getArticles_order());
                                    DataSyncManager.getInstance().updateDirtyModel(nextVolume, false);
                                }
                            }
                        }
                        // After deleting, the reloaded list is renumbered by
                        // reorderVolumes(false), which marks changed indexes dirty without
                        // starting a sync.
                        DataSyncManager.getInstance().deleteOrMarkDeleted(selectedVolume, true);
                        reloadVolumes();
                        reorderVolumes(false);
                        mPopCommitWin.dismiss();
                        DataSyncManager.getInstance().showToast("释放成功", DataSyncManager.MSG_TYPE_SUCCESS);
                        break;
                }
            }
        });
        StringBuilder msg = new StringBuilder();
        msg.append(TOOLS.strShowLimit(selectedVolume.getTitle(), 10, "..."));
        msg.append("\n");
        msg.append("将被释放\n");
        msg.append("文章不会被删除，只纳入上卷");
        mPopCommitWin.setMessage(msg.toString());
        // The confirmation popup is centred over the window's decor view.
        ViewGroup anchor = (ViewGroup)getWindow().getDecorView();
        mPopCommitWin.showAtLocation(anchor, Gravity.CENTER, 0, 0);

    }

    /**
     * 删除分卷
     */
    private void deleteVolume(final int index) {
        //弹出输入框确认删除
        selectedVolume = volumes.get(index);
        // The isEmpty check matters because "".split(",") returns one empty element. It makes an
        // empty order count as 0 rather than 1, while "a,b,c" counts as 3.
        int count = 0;
        if (!TextUtils.isEmpty(selectedVolume.getArticles_order())) {
            count = selectedVolume.getArticles_order().split(",").length;
        }
        inputFragment = new PopInputFragment();
        Bundle args = new Bundle();
        StringBuilder intro = new StringBuilder();
        intro.append(count);
        intro.append("篇文章将被一起删除！请输入卷名确认！");
        args.putString("intro", intro.toString());
        // Only the title field is shown. The typed text must equal the volume's current title
        // exactly before anything is deleted.
        args.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(args);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {

                // A wrong or empty name shows a toast and keeps the dialog open for another try.
                if (TOOLS.isNullOrEmpty(title) || !title.equals(selectedVolume.getTitle())) {
                    Toasty.error(getBaseContext(), "卷名有误", Toast.LENGTH_SHORT, true).show();
                } else {
                    // Each article uuid is looked up one by one; uuids with no stored article are
                    // skipped. The articles are deleted before the volume itself.
                    if (!TextUtils.isEmpty(selectedVolume.getArticles_order())) {
                        String[] articleIDs = selectedVolume.getArticles_order().split(",");
                        for (int i = 0; i < articleIDs.length; i ++) {
                            String aid = articleIDs[i];
                            articles article = (articles)DataSyncManager.getInstance().findItemByUuid(aid);
                            if (article != null) {
                                DataSyncManager.getInstance().deleteOrMarkDeleted(article, false);
                            }
                        }
                    }
                    DataSyncManager.getInstance().deleteOrMarkDeleted(selectedVolume, false);
                    reloadVolumes();
                    // Renumbers the remaining volumes. The sync is started on the next line
                    // because reorderVolumes is called with false.
                    reorderVolumes(false);
                    DataSyncManager.getInstance().startSync();
                    inputFragment.dismiss();
                    DataSyncManager.getInstance().showToast("删除成功", DataSyncManager.MSG_TYPE_SUCCESS);
                }
            }
        });
    }

    /**
     * 确认删除分卷
     */
    private void confirmDeleteVolume(final int index) {
        // First step of a two-step delete: this popup shows the article count, and its commit
        // button opens the typed-name dialog in deleteVolume.
        selectedVolume = volumes.get(index);
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        // deleteVolume reads volumes.get(index) again, so the index must still
                        // point at the same row when commit is pressed.
                        deleteVolume(index);
                        mPopCommitWin.dismiss();
                        break;
                }
            }
        });
        int count = 0;
        if (!TextUtils.isEmpty(selectedVolume.getArticles_order())) {
            count = selectedVolume.getArticles_order().split(",").length;
        }
        StringBuilder msg = new StringBuilder();
        msg.append(TOOLS.strShowLimit(selectedVolume.getTitle(), 10, "..."));
        msg.append("\n");
        msg.append("包含 " + count + " 篇文章 \n");
        msg.append("它们将被一起删除且无法恢复!\n");
        msg.append("确认删除吗?");
        mPopCommitWin.setMessage(msg.toString());
        ViewGroup anchor = (ViewGroup)getWindow().getDecorView();
        mPopCommitWin.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * 编辑分卷信息
     */
    private void editVolume(final int index) {
        // The dialog is prefilled with the current title and brief.
        selectedVolume = volumes.get(index);
        inputFragment = new PopInputFragment();

        Bundle args = new Bundle();
        args.putString("intro", "修改卷信息");
        args.putString("title", selectedVolume.getTitle());
        args.putString("brief", selectedVolume.getBrief());
        inputFragment.setArguments(args);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                if (TOOLS.isNullOrEmpty(title)) {
                    Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
                } else {
                    // Only a changed title or brief is written and marked dirty. Unchanged input
                    // just closes the dialog.
                    if (
                        (!TOOLS.isNullOrEmpty(title) && !title.equals(selectedVolume.getTitle()))
                        ||
                        !brief.equals(selectedVolume.getBrief())
                        ) {
                        selectedVolume.setTitle(title);
                        selectedVolume.setBrief(brief);
                        DataSyncManager.getInstance().updateDirtyModel(selectedVolume, true);
                        reloadVolumes();
                    }
                    inputFragment.dismiss();
                }
            }
        });
    }

    /**
     * 重新排列分卷
     */
    private void reorderVolumes(boolean withSync) {
        // Marks dirty only the volumes whose stored index differs from their position. If the
        // reloaded list holds indexes 0, 2 and 3, they become 0, 1 and 2, and two volumes are
        // updated.
        for (int i = 0; i < volumes.size(); i ++) {
            if (volumes.get(i).getVolume_index() != i) {
                volumes.get(i).setVolume_index(i);
                DataSyncManager.getInstance().updateDirtyModel(volumes.get(i), false);
            }
        }
        // The drop handler passes true. Release and delete pass false; delete starts its own sync.
        if (withSync) {
            DataSyncManager.getInstance().startSync();
        }
        // Reloads after writing the new indexes, then notifies other RxBus subscribers that the
        // volume order changed.
        this.reloadVolumes();
        RxBus.getInstance().post(new MessageEvent(R.string.notify_volumeReorder, ""));
    }

    /**
     * 初始化分卷列表
     */
    public void initListView() {
        // 初始化SlideMenu
        slideMenu = new com.yydcdut.sdlv.Menu(true);
        // The only slide-menu item has width 0, so sliding a row reveals nothing. The menu
        // callbacks below are empty.
        slideMenu.addItem(new
                MenuItem.Builder()
                .setWidth(0)
                .setText("此项不显示")
                .setTextColor(Color.GRAY)
                .setTextSize(14)
                .build()
        );
        // 配置SlideAndDragListView
        volumesListView = (SlideAndDragListView)findViewById(R.id.w_book_volumes_list_view);
        // The activity registers itself for every list callback, but only the drag callbacks do
        // work.
        volumesListView.setMenu(slideMenu);
        volumesListView.setSelector(android.R.color.transparent);
        volumesListView.setCacheColorHint(0);
        volumesListView.setAdapter(volumeAdapter);
        volumesListView.setOnItemClickListener(this);
        volumesListView.setOnDragDropListener(this);
        volumesListView.setOnItemLongClickListener(this);
        volumesListView.setOnSlideListener(this);
        volumesListView.setOnMenuItemClickListener(this);
        volumesListView.setOnItemDeleteListener(this);
    }

    public void reloadVolumes() {
        // Replaces the list reference. Positions captured earlier by popups or row menus are then
        // resolved against the new list.
        this.volumes = DataSyncManager.getInstance().getBookVolumesByBookUUID(bookUuid);
        volumeAdapter.notifyDataSetChanged();
    }

    /**
     * 分卷列表适配器
     */
    private BaseAdapter volumeAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return volumes.size();
        }

        @Override
        public Object getItem(int position) {
            return volumes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the model's hashCode.
            return volumes.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder kept in the view's tag, so the child views are
            // looked up only when a row is first inflated.
            ViewHolder mHolder;

            View v = convertView;
            if (convertView == null) {
                mHolder = new ViewHolder();
                v = LayoutInflater.from(Activity_book_volumes.this)
                        .inflate(R.layout.cell_comm, parent, false);

                mHolder.titleView = (TextView) v.findViewById(R.id.cell_comm_title);
                mHolder.briefView = (TextView) v.findViewById(R.id.cell_comm_brief);
                mHolder.syncFlagView = (TextView) v.findViewById(R.id.cell_comm_sync_flag);
                mHolder.moreButton = (ImageButton) v.findViewById(R.id.cell_comm_more_btn);

                v.setTag(mHolder);
            } else {
                mHolder = (ViewHolder)v.getTag();
            }

            final book_volumes item = (book_volumes)getItem(position);
            String title = item.getTitle();
            mHolder.titleView.setAlpha(.87f);
            mHolder.titleView.setText(title);

            // The sync flag shows for any nonzero is_dirty value.
            if (item.getIs_dirty() == 0) {
                mHolder.syncFlagView.setVisibility(View.GONE);
            } else {
                mHolder.syncFlagView.setVisibility(View.VISIBLE);
            }

            // Uses the same comma-split count as the delete dialogs. For example, order "a,b" with
            // an empty brief shows "共 2 章\n\n暂无简介...".
            int articleCount = 0;
            if (!(TextUtils.isEmpty(item.getArticles_order()))) {
                articleCount = item.getArticles_order().split(",").length;
            }
            mHolder.briefView.setText(item.getBrief());
            mHolder.briefView.setAlpha(.54f);
            if (TOOLS.isNullOrEmpty(item.getBrief())) {
                mHolder.briefView.setText("共 " + articleCount + " 章\n\n暂无简介...");
            } else {
                mHolder.briefView.setText("共 " + articleCount + " 章\n\n" + item.getBrief());
            }

            mHolder.moreButton.setVisibility(View.VISIBLE);
            mHolder.moreButton.setAlpha(.18f);
            mHolder.moreButton.setColorFilter(getResources().getColor(R.color.TEXT));

            // A new dropdown is built on every getView and attached to that row's more button.
            // Item ids 0, 1 and 2 follow the addMenuItem order: edit, release and delete-confirm.
            // The captured position is resolved against volumes at click time.
            DroppyMenuPopup.Builder droppyBuilder2 = new DroppyMenuPopup.Builder(v.getContext(), mHolder.moreButton);
            droppyBuilder2.addMenuItem(new DroppyMenuItem("修改卷"))
                    .addMenuItem(new DroppyMenuItem("释放卷"))
                    .addMenuItem(new DroppyMenuItem("删除卷"))
                    .setVerticalCenterToAnchor(true);

            droppyBuilder2.setOnClick(new DroppyClickCallbackInterface() {
                @Override
                public void call(View v, int id) {
                    if (id == 0) {
                        editVolume(position);
                    } else if (id == 1) {
                        releaseVolume(position);
                    } else if (id == 2) {
                        confirmDeleteVolume(position);
                    }
                }
            });
            droppyBuilder2.build();

            return v;
        }

        class ViewHolder {
            private TextView titleView;
            private TextView briefView;
            private TextView syncFlagView;
            private ImageButton moreButton;
        }

    };

    @Override
    public void onDragDropViewMoved(int from, int to) {
        // Moves the item in memory on each drag step. Moving from 0 to 2 turns [A, B, C] into [B,
        // C, A]. Nothing is stored until the drop.
        book_volumes item = volumes.remove(from);
        volumes.add(to, item);
        // 振动器
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(20);
    }

    @Override
    public void onDragViewStart(int itemPosition) {
        // Remembers the dragged volume, with a longer vibration than a single move step.
        movedVolume = volumes.get(itemPosition);
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    @Override
    public void onDragViewDown(int itemPosition) {
        // Puts the remembered volume at its final position. reorderVolumes(true) then stores the
        // new indexes, starts a sync and reloads the list.
        volumes.set(itemPosition, movedVolume);
        reorderVolumes(true);
        volumeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSlideOpen(View slideView, View parentView, int slidePosition, int direction) {

    }

    @Override
    public void onSlideClose(View slideView, View parentView, int slidePosition, int direction) {

    }

    @Override
    public int onMenuItemClick(View slideView, int slidePosition, int direction, int itemID) {
        // Returns 0 as the click result; the zero-width item gives nothing to click.
        return 0;
    }

    @Override
    public void onItemDeleteAnimationFinished(View slideView, int slidePosition) {

    }

    @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听手机返回键
        if (event.getKeyCode()== KeyEvent.KEYCODE_BACK){
            // The back key finishes with a fade-out transition. The event is still passed to the
            // superclass.
            finish();
            overridePendingTransition(0, R.anim.fade_for_history_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed.
        return false;}

    /**
     * 处理同步状态与首卷检查的消息
     */
    @Override
    public void getMsgDone(MessageEvent event) {
        // The title shows the sync state. When a sync ends the list is reloaded, so rows and dirty
        // flags reflect the stored data.
        if (event.getCode() == R.string.notify_syncStart) {
            volumesTitle.setText("同步中...");
        } else if (event.getCode() == R.string.notify_syncEnd) {
            volumesTitle.setText("分卷管理器");
            this.reloadVolumes();
        } else if (event.getCode() == R.string.notify_checkIsBookFirstVolume) {
            // Only the string "true" under "isBookFirstVolume" selects first-volume mode; any
            // other value appends. The key must be present, because equals is called on its value.
            Map<String, String> reData = (Map<String, String>)event.getData();
            String isFirst = reData.get("isBookFirstVolume");
            if (isFirst.equals("true")) {
                showAddVolumeDialog(true);
                DataSyncManager.getInstance().showToast("初始化卷", DataSyncManager.MSG_TYPE_SUCCESS);
            } else {
                showAddVolumeDialog(false);
            }
            loadingBarCancel();
        }
    }

}
