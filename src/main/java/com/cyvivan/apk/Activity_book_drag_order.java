/*
 * Lets the user drag the shelf's books into a new order. loadBooks copies the ordered books into
 * books, which the anonymous adapter shows. A touch on a row's handle starts the list's drag. The
 * drag callbacks then change that same list: onDragViewStart remembers the book,
 * onDragDropViewMoved shifts it from one position to another, and onDragViewDown puts it in place
 * and calls saveBookOrder. books, draggedBook and listView are state shared by the adapter and
 * every callback, so books has to be loaded before the list is given the adapter.
 */
package com.cyvivan.apk;
import com.kw.rxbus.RxBus;

import android.os.Bundle;
import android.os.Vibrator;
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

import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.utils.TOOLS;
import com.yydcdut.sdlv.SlideAndDragListView;

import event.MessageEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 书籍排序: reorders the shelf. Each list position is written back as the book's book_index, which
 * getBooksInOrder sorts by. Leaving with back posts notify_bookDragDone; MainActivity then
 * refreshes the shelf and syncs.
 */
public class Activity_book_drag_order extends Activity_base
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener,
        SlideAndDragListView.OnDragDropListener, SlideAndDragListView.OnSlideListener, SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnItemDeleteListener {

    @BindView(R.id.drag_comm_page_lv)
    SlideAndDragListView bookDragLv;

    @BindView(R.id.drag_comm_page_title)
    TextView titleTV;

    /**
     * Same view as bookDragLv, assigned in setUpListView. The handle's touch listener and the
     * delete callback both use it, so it is null until that method has run.
     */
    private SlideAndDragListView listView;

    /**
     * The book picked up in onDragViewStart, held until onDragViewDown writes it into the drop
     * slot.
     */
    private book_details draggedBook;

    /**
     * Rows the adapter shows, in display order. The drag and delete callbacks change this list in
     * place, and saveBookOrder numbers it from 0.
     */
    private List<book_details> books;

    private BaseAdapter adapter = new BaseAdapter() {
        // A touch on the handle starts dragging the row whose position is in the handle's tag.
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    listView.startDrag((Integer) tag);
                }
                // Returning false leaves the touch unconsumed, so the event is still passed on
                // after the drag has been started.
                return false;
            }
        };

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return books.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled. The views, the tint and the shared touch listener are set up once
            // for each inflated row, and later binds reach them again through the ViewHolder tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(Activity_book_drag_order.this).inflate(R.layout.cell_role_drag, null);
                viewHolder.serialNumber = convertView.findViewById(R.id.cell_role_drag_sn);
                viewHolder.title = convertView.findViewById(R.id.cell_role_drag_title);
                viewHolder.dragHandle = convertView.findViewById(R.id.cell_role_drag_rbt);
                viewHolder.dragHandle.setColorFilter(getResources().getColor(R.color.TEXT));
                viewHolder.dragHandle.setOnTouchListener(touchListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            book_details book = (book_details) getItem(position);

            viewHolder.serialNumber.setText("");
            // Titles are shortened by TOOLS.strShowLimit with a limit of 20 and the suffix "...".
            viewHolder.title.setText(TOOLS.strShowLimit(book.getTitle(), 20, "..."));
            viewHolder.title.setAlpha(0.87f);

            viewHolder.dragHandle.setImageDrawable(getBaseContext().getDrawable(R.drawable.baseline_menu_black_36));
            // Reset on every bind. Otherwise a recycled row's handle would keep the position of
            // the row it showed before, and a touch would start dragging the wrong book.
            viewHolder.dragHandle.setTag(position);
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
        listView = bookDragLv;
        listView.setMenu(new com.yydcdut.sdlv.Menu(true));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnDragDropListener(this);
        listView.setOnSlideListener(this);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemDeleteListener(this);
        listView.setOnScrollListener(this);
    }

    public void loadBooks() {
        // A copy: getBooksInOrder may hand back its cached list, which the drag must not reorder.
        books = new ArrayList<>(DataSyncManager.getInstance().getBooksInOrder());
    }

    /**
     * Writes each list position back as book_index, touching only the books whose index changed.
     */
    public void saveBookOrder() {
        // Example: dragging A from 0 to 2 in [A(0), B(1), C(2)] gives [B, C, A]. All three indices
        // then differ from their positions, so B becomes 0, C becomes 1 and A becomes 2, and each
        // is marked dirty. A row whose index already matches is skipped.
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getBook_index() != i) {
                books.get(i).setBook_index(i);
                DataSyncManager.getInstance().updateDirtyModel(books.get(i), false);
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
        titleTV.setText("书籍排序");
        // Must precede setUpListView: the adapter's getCount reads books.
        loadBooks();
        setUpListView();
    }

    @Override
    public void getMsgDone(MessageEvent message) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish() runs before the event is posted, and the key is still passed on to the
        // superclass in every case.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.fade_for_history_out);
            // The order is already stored; MainActivity refreshes and syncs on this event.
            RxBus.getDefault().post(new MessageEvent(R.string.notify_bookDragDone, "排序完成"));
        }
        return super.onKeyDown(keyCode, event);
    }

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
    public int onMenuItemClick(View view, int itemPosition, int buttonPosition, int direction) {
        return 0;
    }

    @Override
    public void onSlideOpen(View view, View parentView, int position, int direction) {
    }

    @Override
    public void onSlideClose(View view, View parentView, int position, int direction) {
    }

    @Override
    public void onDragDropViewMoved(int from, int to) {
        // Removing and then inserting at the new index keeps the size unchanged. Example: moving
        // from 3 to 1 in [A, B, C, D] gives [A, D, B, C]. Each move also vibrates for 50 ms.
        book_details book = books.remove(from);
        books.add(to, book);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    @Override
    public void onDragViewDown(int position) {
        // Puts the book held since the drag started into the drop slot, then renumbers and stores
        // the whole list.
        books.set(position, draggedBook);
        saveBookOrder();
    }

    @Override
    public void onDragViewStart(int position) {
        draggedBook = books.get(position);
    }

    @Override
    public void onItemDeleteAnimationFinished(View view, int position) {
        // Positions here count the list's header views, so those are subtracted to index books.
        // The adapter is then told to redraw.
        books.remove(position - listView.getHeaderViewsCount());
        adapter.notifyDataSetChanged();
    }
}
