/*
 * Shows a full-screen dialog that lists one kind of book data, fetched from DataSyncManager and
 * chosen by the selectType argument, and hands a single picked item to a registered listener.
 * onCreateView reads the bundle arguments; loadModels then fetches the data, drops ignored UUIDs,
 * applies the search filter and pushes the result into the adapter, and the same steps run again
 * on every text change. The selection is kept in both selectedModel and the adapter's
 * selectedPosition, and every search change clears both. Arguments and the listener must be
 * supplied before use; commit does not close the dialog, and closing the view posts a menu-close
 * event.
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

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.activity.write.treeview.TreeUtils;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.utils.TOOLS;

import event.MessageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 选择各种类型的基本模型
 */
public class PopSelectBasicModel extends DialogFragment {

    @BindView(R.id.pop_sl_select_model_commit)
    Button commitBtn;
    @BindView(R.id.pop_sl_select_model_cancel)
    Button cancelBtn;
    @BindView(R.id.pop_sl_select_model_search)
    EditText searchET;
    @BindView(R.id.pop_sl_select_model_lv)
    ListView modelListView;
    @BindView(R.id.pop_sl_select_model_bottom_ll)
    LinearLayout bottomMenuLL;
    Unbinder unbinder;
    private String selectType;
    private String bookUuid;
    /**
     * Any non-empty value makes onCreateView focus the search box and ask for the keyboard; the
     * text itself is not used.
     */
    private String focusSearchStr;//非空时聚焦搜索框
    /**
     * Parsed with TOOLS.strListToSet on every load; items whose UUID is in the parsed set are left
     * out of the list.
     */
    private String ignoreUuidList;//要忽略的节点UUID列表，空为不忽略任何节点
    /**
     * Kept in step with the adapter's selectedPosition: null whenever no row is highlighted.
     */
    private basicModel selectedModel;//选中节点
    private BasicModelAdapter adapter;
    private ConfirmPopup popup;
    /**
     * Replaced with a new list on every load; onItemClick indexes into it, and it is the same list
     * the adapter shows.
     */
    private List<basicModel> models;
    /**
     * Set through setOnModelSelectedListener; commit calls it directly whenever a model is
     * selected.
     */
    private OnModelSelectedListener listener;

    /**
     * 载入基本模型
     */
    private void loadModels(String selectType, String bookUUID) {
        List<? extends basicModel> tmpModels;
        // If selectType matches none of the values below, models stays this empty list.
        models = new ArrayList<>();
        // selectType is compared with the text of string resources, so a caller must pass that
        // exact text; "book_draft_rts" is the only literal value.
        if (selectType.equals(getString(R.string.HT_TLTB02_Roles))) {
            //先组建出树结构，再展开为列表
            TreeNode root = TreeNode.newRoot();
            // Roles come as a tree: buildRoleTree fills a fresh root, flatten turns it into a
            // list, and the data of each node is cast to basicModel.
            root = DataSyncManager.getInstance().buildRoleTree(root, bookUUID);
            List<TreeNode> roleTreeNodes = TreeUtils.flatten(root);
            //遍历并提取/转换模型类
            List<basicModel> roleModels = new ArrayList<>();
            for (TreeNode roleTreeNode : roleTreeNodes) {
                roleModels.add((basicModel) roleTreeNode.getData());
            }
            models = new ArrayList<>(roleModels);
        } else if (selectType.equals(getString(R.string.HT_TLTB01_Articles))) {//文章
            tmpModels = DataSyncManager.getInstance().getArticleArrInOrder(bookUUID);
            models = new ArrayList<>(tmpModels);
        } else if (selectType.equals(getString(R.string.HT_TLTB04_BookVolumes))) {//卷
            tmpModels = DataSyncManager.getInstance().getBookVolumesByBookUUID(bookUUID);
            models = new ArrayList<>(tmpModels);
        } else if (selectType.equals(getString(R.string.HT_TLTB03_Inspirations))) {//灵感
            tmpModels = DataSyncManager.getInstance().getInspirationsByBookUuid(bookUUID, null);
            models = new ArrayList<>(tmpModels);
        } else if (selectType.equals(getString(R.string.HT_TLTB05_BookMaps))) //地图
        {
            tmpModels = DataSyncManager.getInstance().getBookMapsInOrder(bookUUID);
            models = new ArrayList<>(tmpModels);
        }
        if (selectType.equals(getString(R.string.HT_TLTB06_BookDrafts))) //草稿箱
        {
            tmpModels = DataSyncManager.getInstance().getDraftsInOrder(bookUUID);
            models = new ArrayList<>(tmpModels);
        }
        if ("book_draft_rts".equals(selectType)) {
            tmpModels = DataSyncManager.getInstance().getDraftRtsInOrder(bookUUID);
            models = new ArrayList<>(tmpModels);
        }
        //---排除指定条目
        models = excludeIgnored(models);
        //----根据搜索条件处理
        models = filterBySearch(models);

        //刷新数据
        if (adapter != null) {
            // On the first call from onCreateView the adapter is still null and the list goes to
            // its constructor; later calls swap in the new list and invalidate the list view's
            // data so rows are rebuilt.
            adapter.setData(models);
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * 按关键词模糊查询
     */
    private List<basicModel> filterBySearch(List<basicModel> treeNodes) {
        // An empty box returns the same list object; otherwise titles are matched as a
        // case-sensitive substring of the box text, keeping the order.
        if (!TextUtils.isEmpty(searchET.getText())) {
            List<basicModel> newList = new ArrayList<>();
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
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * 忽略列表处理
     */
    private List<basicModel> excludeIgnored(List<basicModel> models) {
        // An empty ignore string returns the input list itself; otherwise order is kept and
        // matched items are dropped, e.g. with A in the set, models A, B, C give B, C.
        if (TextUtils.isEmpty(ignoreUuidList))
            return models;
        else {
            Set<String> ignoreSet = TOOLS.strListToSet(ignoreUuidList);
            List<basicModel> result = new ArrayList<>();
            for (basicModel model : models) {
                if (!ignoreSet.contains(model.getUuid()))
                    result.add(model);
            }
            return result;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_tl_select_model, null);
        unbinder = ButterKnife.bind(this, view);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ADJUST_RESIZE shrinks the window while the keyboard is shown, so the list and the bottom
        // buttons stay above it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        //---接收要显示的模型类型
        Bundle bundle = this.getArguments();
        // getArguments must not be null here; a missing key reads as an empty string, which the
        // check below treats the same as an empty value.
        this.selectType = bundle.getString("selectType", "");
        this.bookUuid = bundle.getString("bookUUID", "");
        this.focusSearchStr = bundle.getString("focusSearch", "");
        this.ignoreUuidList = bundle.getString("ignoreUUIDListStr", "");
        if (TextUtils.isEmpty(selectType) || TextUtils.isEmpty(bookUuid)) {
            dismiss();
            DataSyncManager.getInstance().showToast("没有提供书籍ID或指定类型", DataSyncManager.TOAST_ERROR);
        }

        //---------列表数据、适配器部分-----------
        //加载数据
        loadModels(selectType, bookUuid);
        //创建adapter，赋值给modelListView
        adapter = new BasicModelAdapter(models);
        modelListView.setAdapter(adapter);
        modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //选中某个节点
                selectedModel = models.get(position);
                //刷新列表
                adapter.toggleSelection(position);
                if (adapter.selectedPosition == -1)
                    selectedModel = null;
                adapter.notifyDataSetInvalidated();
            }
        });

        //---------搜索部分-----------
        //在EditText上任意位置点击事件，实现聚焦到EditText、弹出软键盘
        searchET.setHint("搜索" + models.size() + "条内容...");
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
                loadModels(selectType, bookUuid);
                // Passing -1 always yields -1: it either equals the current value or replaces it.
                adapter.toggleSelection(-1);//取消选中状态
                selectedModel = null;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (!TextUtils.isEmpty(focusSearchStr)) {
            //获得焦点后弹出键盘
            focusAndShowKeyboard(searchET);
        }

        //------------操作部分----------
        //选定按钮
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is handed over while the dialog stays open; closing is left to the
                // listener or to the cancel button.
                if (selectedModel != null) {
                    listener.onModelSelected(selectedModel);
                } else {
                    DataSyncManager.getInstance().showToast("请先选择一个数据", DataSyncManager.TOAST_ERROR);
                }
            }
        });
        //取消按钮
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        //发出时间轴模型关闭的提醒
        RxBus.getInstance().post(new MessageEvent(R.string.notify_time_line_menu_close, null));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window size is applied in onStart, once the dialog window exists; MATCH_PARENT both ways
        // lets the transparent window fill the screen.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    public void setOnModelSelectedListener(OnModelSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 接口，父界面实现该接口以覆盖方法，进而处理事件
     */
    public interface OnModelSelectedListener {
        void onModelSelected(basicModel model);
    }

    /**
     * 基本模型Adapter
     */
    private class BasicModelAdapter extends BaseAdapter {

        private List<basicModel> items;
        /**
         * onItemClick reads this field directly to learn whether a tap cleared the highlight.
         */
        private int selectedPosition = -1;

        public BasicModelAdapter(List<basicModel> list) {
            items = list;
        }

        public void setData(List<basicModel> list) {
            items = list;
        }

        public void toggleSelection(int position) {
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
            // A row is inflated only when no recycled view is passed in; later reuses read the
            // holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.cell_comm, null);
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

            basicModel item = items.get(position);
            //----填充文字视图
            holder.titleView.setAlpha(0.87f);
            // The highlight is drawn only while the search box has text; otherwise the title is
            // shortened through TOOLS.strShowLimit with limit 50.
            if (!TextUtils.isEmpty(searchET.getText())) {//当搜索框里有字才高亮显示
                String searchStr = searchET.getText().toString();
                String mainText = item.getTitle();
                TOOLS.setHeightLightTextView(holder.titleView, searchStr, mainText);
            } else {
                String titleShow = TOOLS.strShowLimit(item.getTitle(), 50, "...");
                holder.titleView.setText(titleShow);
            }
            //-----填充简述
            holder.briefView.setVisibility(View.GONE);
            //---选中效果
            if (position == selectedPosition)
                holder.container.setBackgroundColor(getResources().getColor(R.color.WHITEORBLACK));
            else
                holder.container.setBackgroundColor(Color.TRANSPARENT);
            return convertView;
        }

        class ViewHolder {
            public LinearLayout container;
            private TextView titleView; //标题
            private TextView briefView; //简述
            private ImageButton moreBtn;//更多按钮
        }


    }
}
