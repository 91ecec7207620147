/*
 * Lets the user edit a book's list of quick-input buttons. A list shows the current entries, a
 * flow of tags offers the preset buttons not yet in the list, and a button opens a text dialog for
 * a custom entry. Entries are string maps with "content" and "type" keys, held in menuItems, which
 * the list adapter reads directly. Every add, delete or drop writes the list into the book's
 * settings through saveSettings. Each add or delete reruns refreshTagFlow, so a preset whose type
 * is in menuItems is hidden from the tags.
 */
package com.cyvivan.apk.activity.write;

import android.app.Service;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;

import com.google.gson.Gson;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.BookSetting;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.utils.TOOLS;
import com.yydcdut.sdlv.SlideAndDragListView;
import com.yydcdut.sdlv.MenuItem;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_quick_menu_custom extends Activity_base implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, SlideAndDragListView.OnDragDropListener, SlideAndDragListView.OnSlideListener, SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnItemDeleteListener {


    public static final int REQUEST_CODE = 1215;
    @BindView(R.id.w_quick_menu_custom_list_flowlayout)
    TagFlowLayout menuFlowlayout;
    @BindView(R.id.w_quick_menu_custom_list)
    SlideAndDragListView customListView;
    @BindView(R.id.w_quick_menu_custom_new_bt)
    Button newBt;
    /**
     * Entry picked up by the current drag; set in onDragViewStart and written back at the drop
     * position in onDragViewDown.
     */
    private Map<String, String> editingItem;
    private PopInputFragment inputFragment;
    private String bookUuid;
    private com.yydcdut.sdlv.Menu swipeMenu;
    private BookSetting bookSetting;
    private book_details book;
    /**
     * Ordered entries shown in the list and saved as the book's custom buttons; setUpViewAndData
     * replaces it with the stored list or, when that is null or empty, with the presets.
     */
    private List<Map<String, String>> menuItems = new ArrayList<>();
    private TagAdapter<String> tagAdapter;
    /**
     * Presets currently shown as tags, in the same order as the tag adapter's strings, so a tag
     * click position maps straight to its entry.
     */
    private List<Map<String, String>> presetItems = new ArrayList<>();
    private BaseAdapter itemAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever an entry is added, removed or moved.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // Child views are inflated and cached only for a new row; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.cell_comm, parent, false);
                holder.titleView = convertView.findViewById(R.id.cell_comm_title);
                holder.briefView = convertView.findViewById(R.id.cell_comm_brief);
                holder.moreButton = convertView.findViewById(R.id.cell_comm_more_btn);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            String content = menuItems.get(position).get("content");
            holder.titleView.setText(content);
            // The brief line is hidden, so each row shows only the entry's content.
            holder.briefView.setVisibility(View.GONE);

            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setColorFilter(getResources().getColor(R.color.TEXT));
            holder.moreButton.setAlpha(0.18f);
            holder.moreButton.setImageResource(R.drawable.ic_close);
            // The listener is reattached on every bind, so a recycled row deletes the entry now at
            // this position, not the one it first showed.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirm(position, content);
                }
            });


            return convertView;
        }

        class ItemViewHolder {
            public TextView titleView;
            public TextView briefView;
            public ImageButton moreButton;
        }
    };

    private void showInputDialog() {

        // A new fragment is made each time; inputFragment keeps it so the commit listener can
        // dismiss it after a successful add.
        inputFragment = new PopInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("intro", "添加快捷输入");
        bundle.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(bundle);
        inputFragment.show(getSupportFragmentManager(), null);

        inputFragment.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(final String text, String brief) {

                // Null or empty text keeps the dialog open with an error toast; any other text
                // becomes an entry with type "custom".
                if (!TOOLS.isNullOrEmpty(text)) {
                    addMenuItem(new HashMap<String, String>() {
                        {
                            put("content", text);
                            put("type", "custom");
                        }
                    });
                    inputFragment.dismiss();
                    Toasty.success(getBaseContext(), "添加成功", Toast.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(getBaseContext(), "请填写内容", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    private void addMenuItem(Map<String, String> item) {

        // Example: with entries [A, B], adding C appends it and rebuilds the tags so a preset of
        // C's type disappears. It then redraws, scrolls to index 2 and saves.
        menuItems.add(item);
        refreshTagFlow(TOOLS.getPresetButtonArr(false));
        itemAdapter.notifyDataSetChanged();
        customListView.setSelection(itemAdapter.getCount() - 1);
        saveSettings();
    }

    private void showDeleteConfirm(final int position, final String content) {

        // mPopCommitWin holds the popup so that both of its buttons can dismiss it.
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_commit:

                        // position is the index captured when the row was bound. The tags are
                        // rebuilt after the removal, so a preset whose type no longer appears in
                        // the list shows up as a tag again.
                        menuItems.remove(position);
                        refreshTagFlow(TOOLS.getPresetButtonArr(false));
                        itemAdapter.notifyDataSetChanged();
                        saveSettings();
                        mPopCommitWin.dismiss();

                }
            }
        });

        ((ConfirmPopup) mPopCommitWin).setTitleText("删除『" + content + "』");
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.showAtLocation(decorView, Gravity.CENTER, 0, 0);

    }

    /**
     * Puts the list on the setting object, saves that onto the book and marks the book dirty in
     * DataSyncManager with false as the second flag; the JSON is only logged.
     */
    private void saveSettings() {
        bookSetting.setCustomButtonArr(menuItems);
        book.saveBookSetting(bookSetting);
        Log.d("applog", new Gson().toJson(bookSetting));
        DataSyncManager.getInstance().updateDirtyModel(book, false);
    }

    /**
     * Rebuilds the tag flow from arr, which it edits in place, removing every preset whose type
     * equals the type of any entry in menuItems. Example: presets of types a, b and c with entries
     * of types b and custom leave tags for a and c. Each preset needs a non-null type, since
     * equals is called on it. A type matched by several entries puts the preset into tmp more than
     * once, which removeAll handles.
     */
    private void refreshTagFlow(List<Map<String, String>> arr) {

        // drop presets whose type is already in the custom list
        List<Map<String, String>> tmp = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            String type = arr.get(i).get("type");
            for (int j = 0; j < menuItems.size(); j++) {
                if (type.equals(menuItems.get(j).get("type"))) {
                    tmp.add(arr.get(i));
                }
            }
        }
        arr.removeAll(tmp);
        // Kept so the click listener can turn a tag position into its preset entry.
        presetItems = arr;

        final List<String> tags = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            String type = arr.get(i).get("type");
            tags.add(arr.get(i).get("content"));
        }
        tagAdapter = new TagAdapter<String>(tags) {

            @Override
            public View getView(FlowLayout parent, int position, String s) {

                ConstraintLayout tagImageArea = (ConstraintLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.tag_material_index_small, parent, false);
                TextView material_index_stag_title_tv = tagImageArea.findViewById(R.id.materila_index_stag_title);
                material_index_stag_title_tv.setText(tags.get(position));
                return tagImageArea;
            }
        };

        menuFlowlayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                Log.d("applog", "预设按钮点击: " + position);
                // Adding the preset reruns refreshTagFlow, so the clicked tag vanishes from the
                // flow.
                addMenuItem(presetItems.get(position));
                return false;
            }
        });
        menuFlowlayout.setAdapter(tagAdapter);
    }

    public void initListView() {

        // The slide menu holds one zero-width item, so rows are reordered by dragging and deleted
        // through their close button instead.
        swipeMenu = new com.yydcdut.sdlv.Menu(true);
        swipeMenu.addItem(new MenuItem.Builder()
                .setWidth(0)
                .setText("此项不显示")
                .setTextColor(Color.GRAY)
                .setTextSize(14)
                .build());

        customListView.setMenu(swipeMenu);

        // The activity serves as every list callback, but only the drag callbacks do any work.
        customListView.setAdapter(itemAdapter);
        customListView.setOnItemClickListener(this);
        customListView.setOnDragDropListener(this);
        customListView.setOnItemLongClickListener(this);
        customListView.setOnSlideListener(this);
        customListView.setOnMenuItemClickListener(this);
        customListView.setOnItemDeleteListener(this);
    }

    @Override
    public int onMenuItemClick(View itemView, int position, int rawX, int rawY) {
        // Menu item clicks do nothing and return 0.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_quick_menu_custom);

        bookUuid = getIntent().getStringExtra("bookUUID");

        Bundle bundle = getIntent().getExtras();
        // With no extras, or with an empty bookUUID, the screen shows an error toast and closes
        // before any setting is read.
        if (bundle == null) {
            DataSyncManager.getInstance().showToast("需要提交必要参数", DataSyncManager.TOAST_ERROR);
            finish();
            return;
        }

        bookUuid = bundle.getString("bookUUID", "");
        if (TextUtils.isEmpty(bookUuid)) {
            DataSyncManager.getInstance().showToast("书籍ID出错", DataSyncManager.TOAST_ERROR);
            finish();
            return;
        }

        // The object found for the uuid is cast to book_details and its stored settings are
        // loaded.
        book = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid);
        bookSetting = book.loadBookSetting();

        // When the stored buttons are null or empty, the list starts as the presets, so presets of
        // those same types are then filtered out of the tag flow.
        if (bookSetting.getCustomButtonArr() == null || bookSetting.getCustomButtonArr().size() == 0) {
            menuItems = TOOLS.getPresetButtonArr(false);
        } else {
            menuItems = bookSetting.getCustomButtonArr();
        }

        // Tags are built only after menuItems is settled, because the filter reads it.
        refreshTagFlow(TOOLS.getPresetButtonArr(false));

        initListView();

        newBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });
    }

    @Override
    public void getMsgDone(MessageEvent messageEvent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onDragViewStart(int position) {

        // Remembers the picked entry and gives a 50 ms vibration as feedback.
        editingItem = menuItems.get(position);
        Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        vib.vibrate(50);
    }

    @Override
    public void onDragViewDown(int position) {

        // Writes the remembered entry back at the drop position, then saves and redraws; drags
        // save only here, not on each intermediate move.
        menuItems.set(position, editingItem);
        saveSettings();
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDragDropViewMoved(int from, int to) {

        // Example: with [a, b, c] and a move from 0 to 2, remove gives [b, c] and add gives [b, c,
        // a].
        Map<String, String> item = menuItems.remove(from);
        menuItems.add(to, item);

        for (int i = 0; i < menuItems.size(); i++) {}

        itemAdapter.notifyDataSetChanged();

        // A 20 ms vibration marks each move, shorter than the 50 ms at pickup.
        Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        vib.vibrate(20);
    }

    @Override
    public void onSlideOpen(View slideView, View itemView, int position, int direction) {}

    @Override
    public void onSlideClose(View closeView, View closeViews, int position, int direction) {}

    @Override
    public void onItemDeleteAnimationFinished(View slideView, int position) {}
}
