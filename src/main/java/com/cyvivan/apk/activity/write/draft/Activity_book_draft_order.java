/*
 * Lets the user reorder one book's drafts by dragging list rows. Setup reads the "bookUUID" extra
 * and closes the screen when it is empty. It then loads the book's drafts in order and passes them
 * through ActivityDraftList.buildDraftTree, which also fills draftGroups. A drag moves the row in
 * drafts on every step, and the drop renumbers draft_index for the rows and their child drafts,
 * saving each change through DataSyncManager. The back key closes the screen and posts an RxBus
 * event announcing that sorting is done.
 */
package com.cyvivan.apk.activity.write.draft;
import event.MessageEvent;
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


import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.utils.TOOLS;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;


import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_book_draft_order extends Activity_base implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, SlideAndDragListView.OnDragDropListener,
        SlideAndDragListView.OnSlideListener, SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnItemDeleteListener {

    @BindView(R.id.drag_comm_page_lv)
    SlideAndDragListView wRoleDragLv;
    @BindView(R.id.drag_comm_page_title)
    TextView titleTV;
    /**
     * The rows in display order. updateDraftIndexes writes each position i into that draft's
     * draft_index.
     */
    private List<book_drafts> drafts;
    /**
     * Looked up by a draft's uuid to find the child drafts that get the same index as it. Filled
     * by buildDraftTree.
     */
    private Map<String, List<book_drafts>> draftGroups;

    private String bookUuid;
    /**
     * Points to the same view as wRoleDragLv and is assigned in setupListView. The handle touch
     * listener needs it.
     */
    private SlideAndDragListView dragListView;
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return drafts.size();
        }

        @Override
        public Object getItem(int position) {
            return drafts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the draft object's hashCode as the row id.
            return drafts.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(Activity_book_draft_order.this).inflate(R.layout.cell_role_drag, null);
                holder.serialTV = convertView.findViewById(R.id.cell_role_drag_sn);
                holder.titleView = convertView.findViewById(R.id.cell_role_drag_title);
                holder.dragHandle = convertView.findViewById(R.id.cell_role_drag_rbt);
                holder.dragHandle.setColorFilter(getResources().getColor(R.color.TEXT));
                holder.dragHandle.setOnTouchListener(touchListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            book_drafts draft = (book_drafts) getItem(position);
            // The serial number text is cleared on every bind, so recycled rows never show stale
            // text.
            holder.serialTV.setText("");
            holder.titleView.setText(TOOLS.strShowLimit(draft.getTitle(), 20, "..."));
            holder.titleView.setAlpha(0.87f);
            holder.dragHandle.setImageDrawable(getBaseContext().getDrawable(R.drawable.baseline_menu_black_36));
            // The handle's tag holds the row position and is rewritten on each bind, so a recycled
            // row reports its current position when touched.
            holder.dragHandle.setTag(Integer.parseInt("" + position));
            holder.dragHandle.setAlpha(0.18f);

            return convertView;
        }

        class ViewHolder {
            public TextView serialTV;
            public TextView titleView;
            public ImageView dragHandle;
        }

        /**
         * Touching a drag handle hands the row position stored in its tag to the list view.
         */
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Object o = v.getTag();
                if (o != null && o instanceof Integer) {
                    dragListView.startDrag((Integer) o);
                }
                // Returning false leaves the touch event unconsumed after the drag has started.
                return false;
            }
        };
    };


    /**
     * Set at drag start and written back at the drop position.
     */
    private book_drafts selectedDraft;

    @Override
    public int onMenuItemClick(View view, int i, int i1, int i2) {
        return 0;
    }

    @Override
    public void onSlideOpen(View view, View view1, int i, int i1) {
    }

    @Override
    public void onItemDeleteAnimationFinished(View view, int position) {
        // Subtracting the header count turns a list position into an index in drafts.
        drafts.remove(position - dragListView.getHeaderViewsCount());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onDragViewDown(int position) {
        // Example: with rows A, B, C, dragging C to the top leaves C, A, B. This stores C at
        // position 0, and renumbering saves 0, 1 and 2 for C, A and B.
        drafts.set(position, selectedDraft);
        updateDraftIndexes();

    }

    @Override
    public void onDragViewStart(int position) {
        selectedDraft = drafts.get(position);
    }

    @Override
    public void onDragDropViewMoved(int from, int to) {
        // 移动到新位置
        book_drafts tmp = drafts.remove(from);
        drafts.add(to, tmp);
        // vibrator
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    @Override
    public void onSlideClose(View view, View view1, int i, int i1) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
    }


    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_drag_comm_page);

        bookUuid = getIntent().getStringExtra("bookUUID");
        // A missing or empty extra shows an error and finishes. The return skips loading, so the
        // list is never set up.
        if (TextUtils.isEmpty(bookUuid)) {
            DataSyncManager.getInstance().showMessage("请提供书籍ID", DataSyncManager.TOAST_ERROR);
            finish();
            return;
        }
        titleTV.setText("草稿排序");

        loadDrafts();
        setupListView();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void getMsgDone(MessageEvent event) {
    }

    public void loadDrafts() {
        // The map is replaced on every call, so groups from an earlier load never mix with new
        // ones.
        draftGroups = new HashMap<>();
        drafts = DataSyncManager.getInstance().getDraftsInOrder(bookUuid);
        drafts = ActivityDraftList.buildDraftTree(drafts, draftGroups);
    }

    private Menu menu;

    private void setupListView() {
        dragListView = wRoleDragLv;
        dragListView.setMenu(new Menu(true));
        dragListView.setAdapter(adapter);
        dragListView.setOnItemClickListener(this);
        dragListView.setOnDragDropListener(this);
        dragListView.setOnSlideListener(this);
        dragListView.setOnMenuItemClickListener(this);
        dragListView.setOnItemDeleteListener(this);
        dragListView.setOnScrollListener(this);
    }

    /**
     * Only rows whose stored index differs from their position are changed and saved. Each such
     * row's children in draftGroups take the parent's index and are saved only if they differ too.
     */
    public void updateDraftIndexes() {
        for (int i = 0; i < drafts.size(); i++) {
            if (drafts.get(i).getDraft_index() != i) {
                drafts.get(i).setDraft_index(i);
                // 更新子草稿
                List<book_drafts> childrenDrafts = draftGroups.get(drafts.get(i).getUuid());
                if (childrenDrafts != null) {
                    for (book_drafts childDraft : childrenDrafts) {
                        if (childDraft.getDraft_index() != i) {
                            childDraft.setDraft_index(i);
                            DataSyncManager.getInstance().updateDirtyModel(childDraft, false);
                        }
                    }
                }
                // 更新自身草稿
                DataSyncManager.getInstance().updateDirtyModel(drafts.get(i), false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen with a fade-out and posts the "sort done" message event. The
        // key event is still passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(0, R.anim.fade_for_history_out);
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_drag_order_done, "排序草稿完成"));
        }
        return super.onKeyDown(keyCode, event);
    }
}
