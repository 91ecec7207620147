/*
 * Lets the user reorder one book's maps by dragging rows and writes the new order to the local
 * database. setUpViewAndData reads the book id from the intent and loads that book's undeleted
 * maps into the shared maps list. It then attaches the adapter and this activity's listeners to
 * the list view. Drag callbacks move entries in maps, and each drop renumbers map_index from row
 * positions. Pressing back closes the page, posts a drag-done event and starts a sync.
 */
package com.cyvivan.apk.activity.write.map;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import zenrabex.greendao.dao.gen.book_mapsDao;


import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.utils.TOOLS;
import com.yydcdut.sdlv.SlideAndDragListView;

import event.MessageEvent;

import java.util.List;

/**
 * 书籍地图排序
 */
public class Activity_map_drag_order extends Activity_base
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener,
        SlideAndDragListView.OnDragDropListener, SlideAndDragListView.OnSlideListener, SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnItemDeleteListener  {

    @BindView(R.id.drag_comm_page_lv)
    SlideAndDragListView wRoleDragLv;

    @BindView(R.id.drag_comm_page_title)
    TextView titleTV;

    private SlideAndDragListView listView;
    private com.yydcdut.sdlv.Menu menu;

    private String unusedText;

    /**
     * Row captured in onDragViewStart and written back into the drop slot in onDragViewDown.
     */
    private book_maps draggedMap;

    /**
     * Single list shared by the adapter and every drag callback; it stays null until loadMaps
     * runs.
     */
    private List<book_maps> maps;

    private String bookUuid;

    // *******************************************
    private BaseAdapter adapter = new BaseAdapter() {
        // Touching a row's drag handle starts a drag from the position stored in the handle's tag;
        // returning false leaves the touch unconsumed so the view still receives it.
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int startDragItemPosition=-1;
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    startDragItemPosition = (Integer) tag;
                    listView.startDrag(startDragItemPosition);
                }
                return false;
            }
        };

        @Override
        public int getCount() {
            return maps.size();
        }

        @Override
        public Object getItem(int position) {
            return maps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return maps.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row view is inflated only when none is recycled, and its holder is kept in the
            // view's tag so later binds skip the lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(Activity_map_drag_order.this).inflate(R.layout.cell_role_drag, null);
                viewHolder.serialNumber = convertView.findViewById(R.id.cell_role_drag_sn);
                viewHolder.title = convertView.findViewById(R.id.cell_role_drag_title);
                viewHolder.dragHandle = convertView.findViewById(R.id.cell_role_drag_rbt);
                viewHolder.dragHandle.setColorFilter(getResources().getColor(R.color.TEXT));
                viewHolder.dragHandle.setOnTouchListener(touchListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            book_maps map = (book_maps) getItem(position);

            // 设置样式
            viewHolder.serialNumber.setText("");
            viewHolder.title.setText(TOOLS.strShowLimit(map.getTitle(), 20, "..."));
            viewHolder.title.setAlpha(0.87f);

            viewHolder.dragHandle.setImageDrawable(getBaseContext().getDrawable(R.drawable.baseline_menu_black_36));
            // The handle's tag must be reset on every bind, otherwise a recycled row would start a
            // drag at its old position.
            viewHolder.dragHandle.setTag(Integer.parseInt("" + position));
            viewHolder.dragHandle.setAlpha(0.18f);

            return convertView;
        }

        class ViewHolder {
            public TextView serialNumber;
            public TextView title;
            public ImageView dragHandle;
        }
    };

    private void setUpListView() {
        listView = wRoleDragLv;
        listView.setMenu(new com.yydcdut.sdlv.Menu(true));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnDragDropListener(this);
        listView.setOnSlideListener(this);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemDeleteListener(this);
        listView.setOnScrollListener(this);
    }

    public void loadMaps() {
        // Keeps only rows with Is_delete equal to 0 for this book, sorted by Map_index and then by
        // Created_at so rows with equal indexes still come back in a fixed order.
        maps =  DataSyncManager.getInstance().daoSession.getBook_mapsDao().queryBuilder()
                .where(book_mapsDao.Properties.Is_delete.eq(0))
                .where(book_mapsDao.Properties.Book_uuid.eq(bookUuid))
                .orderAsc(book_mapsDao.Properties.Map_index)
                .orderAsc(book_mapsDao.Properties.Created_at)
                .build().list();
    }

    /**
     * Gives each map its list position as map_index and passes only changed rows to
     * updateDirtyModel. For example, swapping the last two of A,B,C gives A,C,B: A keeps 0 and is
     * skipped, C goes from 2 to 1 and B from 1 to 2.
     */
    public void saveMapOrder() {
        for (int i = 0; i < maps.size(); i++) {
            if(maps.get(i).getMap_index() != i) {
                maps.get(i).setMap_index((long) i);
                DataSyncManager.getInstance().updateDirtyModel(maps.get(i), false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_drag_comm_page);

        // A missing or empty bookUUID extra closes the page before anything loads, so maps stays
        // null and the list is never set up.
        bookUuid = getIntent().getStringExtra("bookUUID");
        if(TextUtils.isEmpty(bookUuid)) {
            DataSyncManager.getInstance().showToast("请提供书籍ID", DataSyncManager.TOAST_ERROR);
            finish();
            return;
        }

        titleTV.setText("地图排序");
        // loadMaps must run before setUpListView, because attaching the adapter makes the list
        // read maps through getCount.
        loadMaps();
        setUpListView();
    }

    @Override
    public void getMsgDone(MessageEvent message) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Order changes were already saved on each drop, so back only closes the page, notifies
        // listeners over RxBus and starts a sync; every key still reaches the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.fade_for_history_out);
            RxBus.getInstance().post(new MessageEvent(R.string.notify_bookDragDone, "排序完成"));
            DataSyncManager.getInstance().startSync();
        }
        return super.onKeyDown(keyCode, event);
    }


    // *********************用于排序    ***************************************************
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public int onMenuItemClick(View view, int i, int MenuPosition, int i2) {
        return 0;
    }

    @Override
    public void onSlideOpen(View view, View view2, int position, int i2) {

    }

    @Override
    public void onSlideClose(View parent, View view, int position, int id) {
    }

    /**
     * Moves the entry in maps as the dragged row passes others, e.g. from 3 to 1 turns A,B,C,D
     * into A,D,B,C, and vibrates for 50 ms.
     */
    @Override
    public void onDragDropViewMoved(int from, int to) {
        book_maps u = maps.remove(from);
        maps.add(to, u);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    @Override
    public void onDragViewDown(int from) {
        // Puts the row captured at drag start into the drop slot, then renumbers the list and
        // saves every map whose index changed.
        maps.set(from, draggedMap);
        saveMapOrder();
    }

    @Override
    public void onDragViewStart(int position) {
        draggedMap = maps.get(position);
    }

    // 删除项目
    @Override
    public void onItemDeleteAnimationFinished(View v, int position) {
        // The adapter position counts list header views, so their count is subtracted before
        // removing the entry from maps.
        maps.remove(position - listView.getHeaderViewsCount());
        adapter.notifyDataSetChanged();
    }
}
