/*
 * Shows the child roles under one first-level role of a book and lets the user reorder them by
 * dragging a handle on each row. loadRoles fills roleList from a RoleTree for the book and finds
 * the parent role by roleTypeUuid; the adapter reads roleList directly. Moves during a drag
 * reorder roleList. On drop, saveOrder writes the uuids in list order into the parent role's
 * staged order and marks it dirty. Pressing back closes the screen, posts a completion event on
 * RxBus and starts a sync.
 */
package com.cyvivan.apk.activity.write;
import com.kw.rxbus.RxBus;

import android.app.Service;
import android.graphics.drawable.Drawable;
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


import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;
import com.yydcdut.sdlv.SlideAndDragListView;

import event.MessageEvent;

import java.util.ArrayList;
import java.util.List;

public class Activity_role_drag_order extends Activity_base implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, SlideAndDragListView.OnDragDropListener, SlideAndDragListView.OnSlideListener, SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnItemDeleteListener {
    private RoleTree roleTree;
    private SlideAndDragListView roleListView;
    private List<roles> roleList;
    private com.yydcdut.sdlv.Menu swipeMenu;
    /**
     * Parent role whose staged order is rewritten, looked up by roleTypeUuid.
     */
    private roles role;
    private String roleTypeUuid;
    /**
     * Role picked up at drag start and placed at the drop index on release.
     */
    private roles movingRole;

    @BindView(R.id.drag_comm_page_lv)
    SlideAndDragListView wRoleDragLv;
    @BindView(R.id.drag_comm_page_title)
    TextView titleTV;

    private BaseAdapter roleAdapter = new BaseAdapter() {


        class ItemViewHolder {
        public TextView snView;
        public TextView titleView;
        public ImageView rbtView;
    }
        @Override
    public int getCount() {
        return roleList.size();
    }

        @Override
        public Object getItem(int position) {
            return roleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from each role's hashCode rather than its position.
            return roleList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent ) {

            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = LayoutInflater.from(Activity_role_drag_order.this).inflate(R.layout.cell_role_drag, null);
                holder.snView = convertView.findViewById(R.id.cell_role_drag_sn);
                holder.titleView = convertView.findViewById(R.id.cell_role_drag_title);
                holder.rbtView = convertView.findViewById(R.id.cell_role_drag_rbt);
                // The tint and touch listener are set once, when the row is inflated; the row's
                // position goes into the handle's tag on every bind.
                holder.rbtView.setColorFilter(getResources().getColor(R.color.TEXT));
                holder.rbtView.setOnTouchListener(touchListener);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            roles role = (roles) getItem(position);
            holder.snView.setText("");
            // The serial text is always blank, and the title goes through strShowLimit with limit
            // 20 and suffix "...".
            holder.titleView.setText(TOOLS.strShowLimit(role.getTitle(), 20, "..."));
            holder.titleView.setAlpha(0.87f);

            Drawable dragIcon = getBaseContext().getDrawable(R.drawable.baseline_menu_black_36);
            holder.rbtView.setImageDrawable(dragIcon);
            // The handle's tag carries this row's position, which touchListener reads back to drag
            // the right row.
            holder.rbtView.setTag(Integer.parseInt(position + ""));
            holder.rbtView.setAlpha(0.18f);
            return convertView;
        }
        // touching the drag handle starts dragging the row whose position is stored in the tag
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Object tag = view.getTag();
                if (tag != null && tag instanceof Integer) {
                    roleListView.startDrag((Integer) tag);
                }
                // Returning false leaves the touch unconsumed, so it still reaches other handlers.
                return false;
            }
        };
    };

    private void initListView() {

        // wRoleDragLv is bound from the layout; roleListView names the same view and is the one
        // the handle's touch listener drags.
        roleListView = wRoleDragLv;
        swipeMenu = new com.yydcdut.sdlv.Menu(true);
        roleListView.setMenu(swipeMenu);
        roleListView.setAdapter(roleAdapter);
        roleListView.setOnItemClickListener(this);
        roleListView.setOnDragDropListener(this);
        roleListView.setOnSlideListener(this);
        roleListView.setOnMenuItemClickListener(this);
        roleListView.setOnItemDeleteListener(this);
        roleListView.setOnScrollListener(this);
    }

    /**
     * roleList becomes the child roles of the first-level group whose uuid equals roleTypeUuid.
     * With no match, or an empty tree, it stays a new empty list, and if several groups match, the
     * last wins.
     */
    public void loadRoles() {

        roleTypeUuid = getIntent().getStringExtra("roleTypeUuid");
        String bookUuid = getIntent().getStringExtra("bookUUID");

        role = (roles) DataSyncManager.getInstance().findItemByUuid(roleTypeUuid);
        roleTree = new RoleTree(bookUuid);
        roleList = new ArrayList<>();
        if (!TOOLS.isNullOrEmpty(roleTree)) {

            for (int i = 0; i < roleTree.getGroupCount(); i++) {

                String uuid = roleTree.getFirstLevelRole(i).getUuid();
                // uuid.equals is called, so each first-level role needs a non-null uuid.
                if (uuid.equals(roleTypeUuid)) {
                    roleList = roleTree.getChildRoles(i);
                }
            }
        }
    }

    /**
     * Example: roles with uuids u1 and u2 give "u1,u2,", while an empty list gives an empty
     * string. syncImmediately is passed straight on to updateDirtyModel.
     */
    public void saveOrder(boolean syncImmediately) {

        // comma-terminated list of role uuids in display order
        String new_order = "";
        for (int i = 0; i < roleList.size(); i++) {
            new_order = new_order + roleList.get(i).getUuid() + ",";
        }
        role.setRole_staged_order(new_order);
        DataSyncManager.getInstance().updateDirtyModel(role, syncImmediately);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back the screen finishes with a fade-out animation, posts a done event and starts a
        // sync; the key event is still passed to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.fade_for_history_out);
            RxBus.getDefault().post(new MessageEvent(R.string.notify_roleDragDone, "排序完成"));
            DataSyncManager.getInstance().startSync();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_drag_comm_page);
        titleTV.setText("情报排序");
        // loadRoles runs first because the adapter's getCount reads roleList once the list view
        // gets the adapter.
        loadRoles();
        initListView();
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
        movingRole = roleList.get(position);
    }

    @Override
    public void onDragViewDown(int position) {
        // The role at the drop position is overwritten with the picked-up one, and the order is
        // saved with syncImmediately false.
        roleList.set(position, movingRole);
        saveOrder(false);
    }

    @Override
    public void onDragDropViewMoved(int from, int to) {

        // Example: [r1, r2, r3] moved from 0 to 2 becomes [r2, r3, r1]; each move vibrates for 50
        // ms.
        roles role = roleList.remove(from);
        roleList.add(to, role);

        Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        vib.vibrate(50);
    }

    @Override
    public void onSlideOpen(View slideView, View itemView, int position, int direction) {
    }

    @Override
    public void onSlideClose(View closeView, View closeViews, int position, int direction) {
    }

    @Override
    public void onItemDeleteAnimationFinished(View slideView, int position) {
        // Positions from the list view count header views, so those are subtracted before indexing
        // roleList.
        roleList.remove(position - roleListView.getHeaderViewsCount());
        roleAdapter.notifyDataSetChanged();
    }

    @Override
    public int onMenuItemClick(View itemView, int position, int rawX, int rawY) {
        return 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
