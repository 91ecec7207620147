/*
 * Shows a book's drafts and draft rts in one draggable list and lets the user reorder them, either
 * across the whole list or only inside one category group, then stores each item's position as its
 * draft index. setUpViewAndData reads the book id, then loadDrafts merges and sorts both kinds
 * through DataSyncManager, and refreshItems turns that model list into rows for the adapter,
 * either flat or with a header per category. While the user drags, onDragViewStart records the
 * dragged row's group, onDragDropViewMoved moves the row only when canSwap allows it, and
 * onDragViewDown writes changed indexes back as dirty models. On the back key, an event is posted
 * on RxBus announcing that the ordering is done.
 */
package com.cyvivan.apk.activity.write.draft;
import com.kw.rxbus.RxBus;

import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;


import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.utils.TOOLS;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import event.MessageEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 排序分组
public class ActivityNotesOrder extends Activity_base
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener,
        SlideAndDragListView.OnDragDropListener,
        SlideAndDragListView.OnSlideListener,
        SlideAndDragListView.OnMenuItemClickListener,
        SlideAndDragListView.OnItemDeleteListener {

    /**
     * Drafts whose category is empty are gathered under this name, and moveUngroupedLast puts this
     * group after all named groups.
     */
    private static final String UNGROUPED_NAME = "未分组";

    @BindView(R.id.drag_comm_page_lv) SlideAndDragListView wRoleDragLv;
    @BindView(R.id.drag_comm_page_title) TextView titleTV;
    @BindView(R.id.drag_comm_page_brief) TextView briefTV;
    @BindView(R.id.drag_comm_page_switch_sort_line) View switchSortLine;
    @BindView(R.id.drag_comm_page_switch_sort_btn) Button switchSortBtn;

    /**
     * Same view as wRoleDragLv; it is assigned in setupListView and is the list that drag starts
     * and deletions act on.
     */
    private SlideAndDragListView listView;
    /**
     * Drafts and draft rts in their current saved order. Rows are always rebuilt from this list,
     * and saveDraftIndexes replaces it after each drop.
     */
    private List<basicModel> models;
    /**
     * The rows the adapter shows: header rows (in grouped mode only) mixed with one row per model,
     * in display order.
     */
    private List<OrderItem> items;
    private Menu menu;
    /**
     * Filled by ActivityNoteList.groupRootDrafts. saveDraftIndexes looks it up by a root draft's
     * uuid so that the drafts listed there receive the same index as that root.
     */
    private Map<String, List<book_drafts>> draftsByUuid;
    private List<book_drafts> drafts;
    private List<book_draft_rts> draftRts;
    private OrderItem selectedItem;
    private String bookUuid;
    /**
     * Group of the row being dragged, recorded in onDragViewStart. canSwap and renumber then
     * confine moves and numbering to this group.
     */
    private String selectedGroup;
    /**
     * The screen starts in whole-list ordering. toggleSortMode flips this flag and rebuilds the
     * rows.
     */
    private boolean groupedMode = false;

    private BaseAdapter adapter = new BaseAdapter() {
        // Pressing a row's menu icon starts a drag of that row, using the adapter position stored
        // in the icon's tag. Returning false lets the touch continue on to the list.
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    int index = (int) tag;
                    // 规则说明：分组标题 不开放右键拖动处理
                    if (items.get(index).header)  return false;
                    listView.startDrag(index);
                }
                return false;
            }
        };

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // OrderItem does not override hashCode, so each row's id comes from its object
            // identity and stays the same as the row moves.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Recycled rows keep their holder in the view tag, so views are inflated and looked up
            // only once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(ActivityNotesOrder.this).inflate(R.layout.cell_role_drag, null);
                holder.serialNumberView = (TextView) view.findViewById(R.id.cell_role_drag_sn);
                holder.titleView = (TextView) view.findViewById(R.id.cell_role_drag_title);
                holder.menuIcon = (ImageView) view.findViewById(R.id.cell_role_drag_rbt);
                holder.menuIcon.setColorFilter(getResources().getColor(R.color.TEXT));
                holder.menuIcon.setOnTouchListener(touchListener);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            OrderItem orderItem = (OrderItem) getItem(position);
            // Every property is reset for each bind, because a recycled view may last have shown a
            // header when it is now a model row, or the reverse.
            holder.serialNumberView.setVisibility(View.GONE);
            holder.titleView.setTextColor(getResources().getColor(R.color.TEXT));
            if (orderItem.header) {
                holder.titleView.setText(orderItem.groupName);
                holder.titleView.setTextSize(12);
                holder.titleView.setAlpha(0.18f);
                holder.menuIcon.setVisibility(View.GONE);
                // A null tag makes the touch listener ignore this icon, so headers can never start
                // a drag.
                holder.menuIcon.setTag(null);
            } else {
                String shortTitle = TOOLS.strShowLimit(orderItem.model.getTitle(), 20, "...");
                // Shows the row as its 1-based number and title, for example "3┊My note".
                holder.titleView.setText(orderItem.sequence + "┊" + shortTitle);
                holder.titleView.setTextSize(18);
                holder.titleView.setAlpha(0.87f);
                holder.menuIcon.setVisibility(View.VISIBLE);
                holder.menuIcon.setImageDrawable(getBaseContext().getDrawable(R.drawable.baseline_menu_black_36));
                // The tag holds the row's current position, which startDrag uses in the touch
                // listener.
                holder.menuIcon.setTag(Integer.parseInt(position + ""));
                holder.menuIcon.setAlpha(0.18f);
            }
            return view;
        }

        class ViewHolder {
            public TextView serialNumberView;
            public TextView titleView;
            public ImageView menuIcon;
        }
    };

    /**
     * Every model becomes a row with an empty group name, numbered 1 to n in list order.
     */
    private List<OrderItem> buildFlatItems(List<basicModel> ms) {
        List<OrderItem> items = new ArrayList<>();
        for (int i = 0; i < ms.size(); i++) {
            items.add(OrderItem.newItem("", ms.get(i), i + 1));
        }
        return items;
    }

    /**
     * The LinkedHashMap keeps groups in order of first appearance. Models A (category X), B (empty
     * category) and C (category X) give the rows: header X, A 1, C 2, then header 未分组, B 1.
     */
    private List<OrderItem> buildGroupedItems(List<basicModel> ms) {
        Map<String, List<basicModel>> map = new LinkedHashMap<>();
        for (int i = 0; i < ms.size(); i++) {
            basicModel model = ms.get(i);
            String group = getGroupName(model);
            List<basicModel> list = map.containsKey(group) ? map.get(group) : new ArrayList<>();
            list.add(model);
            map.put(group, list);
        }
        // 将“未分组”排序到分组列表最后
        moveUngroupedLast(map);

        List<OrderItem> items = new ArrayList<>();
        for (String group : map.keySet()) {
            items.add(OrderItem.newHeader(group));
            List<basicModel> list = map.get(group);
            for (int i = 0; i < list.size(); i++) {
                items.add(OrderItem.newItem(group, list.get(i), i + 1));
            }
        }
        return items;
    }

    /**
     * Rejects positions outside the list and any move that involves a header. In flat mode any two
     * model rows may swap. In grouped mode both rows must belong to the group recorded when the
     * drag started, so a drop into another group is refused.
     */
    private boolean canSwap(int from, int to) {
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) return false;
        OrderItem fromItem = items.get(from);
        OrderItem toItem = items.get(to);
        if (fromItem.header || toItem.header) return false;
        if (!groupedMode) return true;
        return fromItem.groupName.equals(toItem.groupName) && fromItem.groupName.equals(selectedGroup);
    }

    /**
     * Only book_draft_rts and book_drafts carry a category. Any other model, or an empty category,
     * falls into UNGROUPED_NAME.
     */
    private String getGroupName(basicModel model) {
        String group = "";
        if (model instanceof book_draft_rts) group = ((book_draft_rts) model).getCategory();
        else if (model instanceof book_drafts) group = ((book_drafts) model).getCategory();
        return TextUtils.isEmpty(group) ? UNGROUPED_NAME : group;
    }

    /**
     * Returns the models in the order they are shown, with headers skipped. In grouped mode this
     * runs across all groups in turn, so later indexes count through every group.
     */
    private List<basicModel> collectModels() {
        List<basicModel> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            OrderItem item = items.get(i);
            if (!item.header) result.add(item.model);
        }
        return result;
    }

    /**
     * Must run after loadDrafts, because the adapter reads items as soon as it is attached.
     */
    private void setupListView() {
        listView = wRoleDragLv;
        Menu menu = new Menu(true);
        listView.setMenu(menu);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnDragDropListener(this);
        listView.setOnSlideListener(this);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemDeleteListener(this);
        listView.setOnScrollListener(this);
        switchSortLine.setVisibility(View.VISIBLE);
        switchSortBtn.setVisibility(View.VISIBLE);
        switchSortBtn.setOnClickListener(this::onSwitchSortClick);
    }
    private void onSwitchSortClick(View v) { toggleSortMode(); }

    /**
     * Removing the key and putting it back moves it to the end of the LinkedHashMap's insertion
     * order, which is the order buildGroupedItems iterates.
     */
    private void moveUngroupedLast(Map<String, List<basicModel>> map) {
        if (!map.containsKey(UNGROUPED_NAME)) return;
        List<basicModel> ungrouped = map.remove(UNGROUPED_NAME);
        map.put(UNGROUPED_NAME, ungrouped);
    }

    /**
     * In flat mode, numbers every model row 1 to n. In grouped mode, numbers only the rows of the
     * given group and leaves other groups' numbers as they were. The new numbers appear once the
     * adapter next redraws.
     */
    private void renumber(String group) {
        int seq = 1;
        for (int i = 0; i < items.size(); i++) {
            OrderItem item = items.get(i);
            if (item.header) continue;
            if (!groupedMode || item.groupName.equals(group)) item.sequence = seq++;
        }
    }

    private void refreshItems() {
        // Rebuilds the rows from models. Rows reflect the order last saved, since models changes
        // only in saveDraftIndexes.
        items = groupedMode ? buildGroupedItems(models) : buildFlatItems(models);
        updateTexts();
    }

    private void updateTexts() {
        briefTV.setText(groupedMode ? "请拖动右侧按钮进行组内排序" : "请拖动右侧按钮进行全部排序");
        switchSortBtn.setText(groupedMode ? "切换全部排序" : "切换分组排序");
    }

    private void toggleSortMode() {
        groupedMode = !groupedMode;
        refreshItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * A row is either a header, which carries only groupName, or a model row. A model row's
     * sequence is its 1-based position within its group, or within the whole list in flat mode.
     */
    private static class OrderItem {
        boolean header;
        String groupName;
        basicModel model;
        int sequence;

        static OrderItem newHeader(String group) {
            OrderItem item = new OrderItem();
            item.header = true;
            item.groupName = group;
            return item;
        }

        static OrderItem newItem(String group, basicModel model, int sequence) {
            OrderItem item = new OrderItem();
            item.header = false;
            item.groupName = group;
            item.model = model;
            item.sequence = sequence;
            return item;
        }
    }

    /**
     * Gives each model its 0-based position from collectModels as its draft index, and writes to
     * DataSyncManager only the models whose index actually changed. For example, if three drafts
     * hold 0, 1, 2 and the last one is dragged to the top, all three get new indexes. If only the
     * middle two swap, the first and last are left untouched.
     */
    public void saveDraftIndexes(){
        List<basicModel> list = collectModels();
        for(int idx = 0; idx < list.size(); idx++){
            basicModel model = list.get(idx);
            if(model instanceof book_drafts) {
                book_drafts draft = (book_drafts) model;
                if(draft.getDraft_index() != idx){
                    draft.setDraft_index((long) idx);
                    DataSyncManager.getInstance().updateDirtyModel(draft, false);
                    // 同步更新子草稿索引
                    if(draftsByUuid.containsKey(draft.getUuid())) {
                        List<book_drafts> childList = draftsByUuid.get(draft.getUuid());
                        if(childList != null){
                            for (book_drafts child : childList){
                                if(child.getDraft_index() != idx) {
                                    child.setDraft_index((long) idx);
                                    DataSyncManager.getInstance().updateDirtyModel(child, false);
                                }
                            }
                        }
                    }
                }
            } else if(model instanceof book_draft_rts) {
                book_draft_rts draft = (book_draft_rts) model;
                if(draft.getDraft_index() != idx){
                    draft.setDraft_index((long) idx);
                    DataSyncManager.getInstance().updateDirtyModel(draft, false);
                }
            }
        }
        // Keeps the new order so that a later refreshItems, such as on a mode toggle, shows it.
        models = list;
    }

    // 加载草稿笔记列表
    public void loadDrafts(){
        draftsByUuid = new HashMap<>();
        drafts = DataSyncManager.getInstance().getDraftsInOrder(bookUuid);
        draftRts = DataSyncManager.getInstance().getDraftRtsInOrder(bookUuid);
        // 备注：重新组合草稿笔记列表
        drafts = ActivityNoteList.groupRootDrafts(drafts, draftsByUuid);
        models = new ArrayList<>();
        models.addAll(drafts);
        models.addAll(draftRts);

        if(models != null && !models.isEmpty()) {
            // Reads draft_index and modify_at by reflection, from fields declared on each model's
            // own class. It sorts by ascending index, and on equal indexes puts the newer
            // modify_at first; for indexes 3 and 3 with modify_at 100 and 200, the 200 item comes
            // first. If any read fails, the pair counts as equal, and the stable sort keeps them
            // in merged order (drafts before rts).
            Collections.sort(models, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    try{
                        Class class1 = o1.getClass();
                        Class class2 = o2.getClass();
                        Field f1 = class1.getDeclaredField("draft_index");
                        Field f2 = class2.getDeclaredField("draft_index");
                        f1.setAccessible(true);
                        f2.setAccessible(true);
                        int index1 = ((Number) f1.get(o1)).intValue();
                        int index2 = ((Number) f2.get(o2)).intValue();
                        if(index1 != index2) return Integer.compare(index1, index2);
                        Field f3 = class1.getDeclaredField("modify_at");
                        Field f4 = class2.getDeclaredField("modify_at");
                        f3.setAccessible(true);
                        f4.setAccessible(true);
                        long time1 = ((Number) f3.get(o1)).longValue();
                        long time2 = ((Number) f4.get(o2)).longValue();
                        return Long.compare(time2,time1);
                    }catch (Exception e){
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
        }
        // On first load this only builds rows, because the adapter is attached afterwards in
        // setupListView.
        refreshItems();
    }

    @Override
    public int onMenuItemClick(View view, int position, int direction, int delta) {
        return 0;
    }

    @Override
    public void onDragViewDown(int position) {
        // The drop is finished: redraw with the renumbered rows, then persist the order.
        adapter.notifyDataSetChanged();
        saveDraftIndexes();
    }

    // <editor-fold desc="增强类需要继承的方法">
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void getMsgDone(MessageEvent message){

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Leaves with a fade-out animation and posts the completion event so that
                // listeners can reload the drafts in their new order.
                finish();
                this.overridePendingTransition(0, R.anim.fade_for_history_out);
                RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_drag_order_done, "排序草稿完成"));
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
    // </editor-fold>

    @Override
    public void onDragDropViewMoved(int start, int end) {
        // Called for each step of a drag from start to end. A refused move redraws the unchanged
        // rows so that the dragged view snaps back.
        if (!canSwap(start, end)) {
            adapter.notifyDataSetChanged();
            return;
        }
        // Moving start 2 to end 0 puts that row first and shifts the old rows 0 and 1 down to 1
        // and 2.
        OrderItem moving = items.remove(start);
        items.add(end, moving);
        renumber(selectedGroup);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 50 ms vibration confirms each accepted step.
        vibrator.vibrate(50);
    }

    @Override
    public void onSlideOpen(View dragViewItem, View dragViewAnimation, int originItemPos, int currentOrderPos) {

    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_drag_comm_page);

        // The book id extra is required. Without it the screen shows an error toast and closes
        // before loading anything.
        bookUuid = getIntent().getStringExtra("bookUUID");
        if(TextUtils.isEmpty(bookUuid)){
            DataSyncManager.getInstance().showToast("请提供书籍ID", DataSyncManager.TOAST_ERROR);
            finish();
            return;
        }
        titleTV.setText("卡片排序");

        loadDrafts();
        setupListView();
    }

    @Override
    public void onItemDeleteAnimationFinished(View view, int position) {
        // The list's position counts header views, so they are subtracted to get the index into
        // items.
        int index = position - listView.getHeaderViewsCount();
        items.remove(index);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDragViewStart(int position) {
        // In flat mode every row's groupName is "", so canSwap allows moves anywhere.
        selectedItem = items.get(position);
        selectedGroup = selectedItem.groupName;
    }

    @Override
    public void onSlideClose(View dragViewItem, View dragViewAnimation, int originItemPos, int currentOrderPos) {

    }

}
