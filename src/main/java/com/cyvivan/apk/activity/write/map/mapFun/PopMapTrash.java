/*
 * Shows a full-screen dialog listing the map canvas's elements whose deleted flag is set, and lets
 * the user filter them by title, restore one, or remove them all for good. The canvas passed to
 * the constructor is the shared state. refreshList rebuilds trashElements from
 * canvasView.elements, derives searchResults through filterBySearch and hands that list to the
 * adapter; it runs on every text change and after every confirmed action. Restore and clear each
 * go through a ConfirmPopup whose commit branch edits the canvas, sets changed and refreshes. When
 * the view is destroyed, a save request is posted on the RxBus only if something was committed.
 */
package com.cyvivan.apk.activity.write.map.mapFun;
import com.kw.rxbus.RxBus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.BaseDialogFragment;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.write.map.MapCanvasView;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.utils.TOOLS;

import event.MessageEvent;

import java.util.ArrayList;
import java.util.List;

public class PopMapTrash extends BaseDialogFragment {
    @BindView(R.id.pop_map_trash_clear)
    Button clearBtn;
    @BindView(R.id.pop_map_trash_search)
    EditText searchET;
    @BindView(R.id.pop_map_trash_lv)
    ListView modelListView;
    Unbinder unbinder;
    private MapCanvasView canvasView;
    private MapTrashAdapter adapter;
    /**
     * The subset of trashElements currently shown; list-view positions index into this list, not
     * into trashElements.
     */
    private List<MapElement> searchResults;
    /**
     * Rebuilt as a new list on every refreshList and never filtered by the search, so it always
     * holds every deleted element.
     */
    private List<MapElement> trashElements;
    public ConfirmPopup popup;
    /**
     * Set by a committed restore or clear and read once in onDestroyView to decide whether to ask
     * for a map save; nothing sets it back to false.
     */
    private Boolean changed = false;

    /**
     * Keeps the canvas itself, and its elements list is read and edited directly, so restores and
     * removals here change the canvas's own list.
     */
    public PopMapTrash(MapCanvasView canvasContainer) {
        this.canvasView = canvasContainer;
    }

    /**
     * Leaves canvasView null; the fragment manager uses a no-argument constructor when it
     * recreates a dialog fragment.
     */
    public PopMapTrash() {
    }

    /**
     * 按关键词模糊查询
     */
    private List<MapElement> filterBySearch(List<MapElement> treeNodes) {
        // With an empty search box the same list object comes back, not a copy; otherwise a title
        // is kept if it contains the box text as a case-sensitive substring, e.g. "Tower" matches
        // "Old Tower" but not "tower".
        if (!TextUtils.isEmpty(searchET.getText())) {
            List<MapElement> newList = new ArrayList<>();
            for (int i = 0; i < treeNodes.size(); i++) {
                if (treeNodes.get(i).getTitle().contains(searchET.getText()))
                    newList.add(treeNodes.get(i));
            }
            return newList;
        } else return treeNodes;
    }

    /**
     * 输入框聚焦、弹出软键盘
     */
    private void focusAndShowKeyboard(final EditText editText) {
        editText.requestFocus();
        // The keyboard request is posted so it runs on a later pass of the view's message queue,
        // after the focus request above has been handled.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void refreshList() {
        // Elements are scanned in canvas order, so the trash list keeps that order.
        trashElements = new ArrayList<>();
        for (MapElement item : canvasView.elements)
            if (item.isDeleted())
                trashElements.add(item);
        searchResults = filterBySearch(trashElements);
        // On the first call from onCreateView the adapter does not exist yet, so that call only
        // fills searchResults, which is then passed to the adapter's constructor.
        if (adapter != null) {
            adapter.setData(searchResults);
            // The adapter was handed a different list object, so the list view is told the data
            // set changed.
            adapter.notifyDataSetChanged();
        }
        // The hint counts the filtered list, e.g. 3 deleted elements of which one matches the
        // search gives a count of 1.
        searchET.setHint("搜索" + searchResults.size() + "条内容...");
    }

    /**
     * 显示清空确认窗口
     */
    private void showClearConfirm() {
        // Each call builds a new confirm window; the listener dismisses through the field, so it
        // closes the window created last.
        popup = new ConfirmPopup(getActivity(), new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_commit:
                        // removeAll drops every canvas element equal (by MapElement's equals) to
                        // one in trashElements, including deleted elements hidden by the current
                        // search.
                        canvasView.elements.removeAll(trashElements);
                        trashElements.clear();
                        changed = true;
                        // After the removal no canvas element is deleted any more, so the rebuilt
                        // list and the hint count both fall to zero.
                        refreshList();
                        popup.dismiss();
                        break;
                    case R.id.pop_commit_cancel:
                        popup.dismiss();
                        break;
                }

            }
        });
        popup.setMessage("清空后将无法恢复!");
        popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    /**
     * 显示恢复确认窗口
     */
    private void showRestoreConfirm(MapElement element) {
        popup = new ConfirmPopup(getActivity(), new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_commit:
                        // Setting isDel to 0 marks the element as not deleted in the canvas's own
                        // list; the refresh below rebuilds the trash from isDeleted().
                        element.isDel = 0;
                        changed = true;
                        refreshList();
                        popup.dismiss();
                        break;
                    case R.id.pop_commit_cancel:
                        popup.dismiss();
                        break;
                }

            }
        });
        popup.setMessage("是否恢复 " + element.title + " ?");
        popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_map_trash, null);
        unbinder = ButterKnife.bind(this, view);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a touch outside closes the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // A dialog the fragment manager rebuilt has no canvas, so it closes.
        if (canvasView == null) {
            dismissAllowingStateLoss();
            return view;
        }

        // Must run before the adapter is built, because it fills searchResults, which the
        // constructor receives.
        refreshList();

        //创建adapter，赋值给modelListView
        adapter = new MapTrashAdapter(searchResults);
        modelListView.setAdapter(adapter);
        modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //选中某个节点
                showRestoreConfirm(searchResults.get(position));
                // The confirm window opens first and the row is then highlighted; tapping the same
                // row again toggles the highlight off.
                adapter.toggleSelection(position);
                adapter.notifyDataSetChanged();
            }
        });

        //在EditText上任意位置点击事件，实现聚焦到EditText、弹出软键盘
        searchET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获得焦点后弹出键盘
                focusAndShowKeyboard(searchET);
            }
        });
        //对EditText添加监听事件
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //刷新列表
                refreshList();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //清空按钮
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearConfirm();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // A save request is posted only when a restore or clear was committed while the dialog was
        // open.
        if (changed)
            RxBus.getInstance().post(new MessageEvent(R.string.notify_map_save_request, null));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window size is set in onStart because the dialog window and its attributes exist by
        // then; MATCH_PARENT in both directions makes the transparent window fill the screen.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    /**
     * 适配器
     */
    private class MapTrashAdapter extends BaseAdapter {
        /**
         * Holds the list object it is given, not a copy, so refreshList has to pass each newly
         * built list through setData.
         */
        private List<MapElement> items;
        /**
         * -1 means no row is highlighted; the value is a row position, not a particular element.
         */
        private int selectedPosition = -1;

        public MapTrashAdapter(List<MapElement> mapElementItems) {
            items = mapElementItems;
        }

        public void setData(List<MapElement> mapElementItems) {
            items = mapElementItems;
        }

        public void toggleSelection(int position) {
            // Example: toggling 2 while 2 is selected gives -1; toggling 2 while 5 or -1 is
            // selected gives 2.
            if (selectedPosition == position)
                selectedPosition = -1;
            else
                selectedPosition = position;
        }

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
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the list view has no recycled view to offer; the holder
            // stored in the tag spares repeated view lookups on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.cell_comm, null);
                holder.container = convertView.findViewById(R.id.cell_comm_item);
                holder.titleView = convertView.findViewById(R.id.cell_comm_title);
                holder.titleView.setSingleLine(true);
                holder.titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));//多余的文字以省略号代替
                holder.briefView = convertView.findViewById(R.id.cell_comm_brief);
                holder.container = convertView.findViewById(R.id.cell_comm_LinearLayout);
                holder.moreBtn = convertView.findViewById(R.id.cell_comm_more_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MapElement item = items.get(position);
            //----填充文字视图
            holder.titleView.setAlpha(0.87f);
            // The title is highlighted only while the box has text; otherwise it goes through
            // TOOLS.strShowLimit with a limit of 50 and a "..." suffix.
            if (!TextUtils.isEmpty(searchET.getText())) {//当搜索框里有字才高亮显示
                String searchStr = searchET.getText().toString();
                String mainText = item.getTitle();
                TOOLS.setHeightLightTextView(holder.titleView, searchStr, mainText);
            } else {
                String titleShow = TOOLS.strShowLimit(item.getTitle(), 50, "...");
                holder.titleView.setText(titleShow);
            }
            //-----填充简述
            holder.briefView.setVisibility(View.VISIBLE);
            holder.briefView.setAlpha(0.38f);

            //填充对应的文本
            for (List<String> obj : MapElement.getElementKey()) {
                List<String> itemInfo = obj;
                if (itemInfo.get(1).equals(String.valueOf(item.getElementType().ordinal())))//如果类型相同
                {
                    holder.briefView.setText(itemInfo.get(0));//填充文字
                    break;
                }
            }
            //---选中效果
            if (position == selectedPosition)
                holder.container.setBackgroundColor(getContext().getColor(R.color.TAGBG));
            else
                holder.container.setBackgroundColor(getContext().getColor(R.color.BG));

            ////隐藏更多按钮
            holder.moreBtn.setVisibility(View.GONE);
            return convertView;
        }

        class ViewHolder {
            private LinearLayout container;
            private TextView titleView; //文字显示
            private TextView briefView; //简述
            private ImageButton moreBtn;//更多按钮
        }


    }
}
