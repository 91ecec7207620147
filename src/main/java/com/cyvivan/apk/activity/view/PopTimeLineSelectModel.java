/*
 * Shows a full-screen dialog that lists a book's models, lets the user pick one, and filters the
 * list by a case-sensitive title search. There are two modes. When selectType is LIST_ALL_MODEL or
 * LONG_PRESS_MODEL, rows come from allModels, which the caller fills through addSortedModels or
 * addSortedTimeLineItems, and a tap goes straight to the listener. Any other selectType must equal
 * one of four category strings; reloadModels then loads that category from DataSyncManager, a tap
 * toggles one selection, and the commit button delivers it. displayedModels is shared with the
 * adapter, is rebuilt on every search edit, and is what click positions index into.
 */
package com.cyvivan.apk.activity.view;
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
import com.cyvivan.apk.activity.write.time_line.TimeLineNode;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.activity.write.treeview.TreeUtils;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLNodeInterface;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import event.MessageEvent;

public class PopTimeLineSelectModel extends BaseDialogFragment {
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

    /**
     * Set in onCreateView and released in onDestroyView, which nulls the bound view fields.
     */
    Unbinder unbinder;

    /**
     * In this mode only the commit button is hidden, so cancel stays usable.
     */
    public static String LONG_PRESS_MODEL_TYPE = "LONG_PRESS_MODEL";
    /**
     * In this mode the whole bottom menu is hidden, so the dialog offers neither commit nor
     * cancel.
     */
    public static String LIST_ALL_MODEL_TYPE = "LIST_ALL_MODEL";
    private ConfirmPopup helper;

    private String selectType;    // 展示的模型类别
    private String bookUuid;    // 当前书籍的UUID
    /**
     * Any non-empty value opens the soft keyboard as soon as the view is built.
     */
    private String focusSearch;
    /**
     * Only set in category mode; it is null when nothing is selected, and commit then shows an
     * error toast instead of calling the listener.
     */
    private basicModel selectedModel;
    /**
     * allModels is appended to and never cleared, so it only grows; displayedModels is the
     * filtered list whose positions match list rows.
     */
    private List<basicModel> allModels, displayedModels;
    private ModelListAdapter adapter;
    private OnModelSelectedListener modelSelectedListener;
    /**
     * True only when the book setting's hide-real-time value is exactly 1.
     */
    private boolean hideRealTime;

    /**
     * 根据指定的选中类型，加载指定书籍中的数据，并按搜索框内容进行过滤
     */
    private void reloadModels(String selectType, String bookUuid) {
        // Each branch assigns a fresh copy to displayedModels; if selectType matches no branch,
        // displayedModels keeps its previous value before filtering.
        List list = new ArrayList<>();
        // Compared against localized string resources, so the caller must pass the resource text
        // itself, not an id.
        if (selectType.equals(getString(R.string.class_roles))) {
            TreeNode rootNode = TreeNode.root();
            // Roles are built as a tree under a new root and flattened by TreeUtils.getAllNodes;
            // each node's value is cast to basicModel.
            List<TreeNode> rtnList = TreeUtils.getAllNodes(DataSyncManager.getInstance().buildRoleTree(rootNode, bookUuid));
            for (TreeNode node : rtnList) {
                list.add((basicModel)node.getValue());
            }
            displayedModels = new ArrayList<>(list);
        } else if (selectType.equals(getString(R.string.class_articles))) {
            list = DataSyncManager.getInstance().getArticles(bookUuid);
            displayedModels = new ArrayList<>(list);
        } else if (selectType.equals(getString(R.string.class_book_volumes))) {
            list = DataSyncManager.getInstance().getBookVolumes(bookUuid);
            displayedModels = new ArrayList<>(list);
        } else if (selectType.equals(getString(R.string.class_inspirations))) {
            list = DataSyncManager.getInstance().getInspirations(bookUuid, null);
            displayedModels = new ArrayList<>(list);
        }

        // 通过搜索变量进行过滤
        displayedModels = filterBySearch(displayedModels);

        // On the first call from onCreateView the adapter does not exist yet; onCreateView creates
        // it right after this returns.
        if (adapter != null) {
            adapter.setModels(displayedModels);
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * 检查搜索框的内容，在筛选之前进行过滤
     */
    private List<basicModel> filterBySearch(List<basicModel> list) {
        // With an empty search box the same list instance is returned, not a copy.
        if (TextUtils.isEmpty(searchET.getText())) { return list; }
        List<basicModel> filteredList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Plain substring match, case-sensitive: "Li" matches "Lin" but not "lin".
            if (list.get(i).getTitle().contains(searchET.getText())) {
                filteredList.add(list.get(i));
            }
        }
        return filteredList;
    }

    /**
     * 使输入框获得焦点并弹出软键盘
     */
    private void showSoftKeyboard(final EditText editText) {
        editText.requestFocus();
        // Posting defers showSoftInput to the view's message queue, so it runs after the focus
        // request has been handled.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void refreshList() {
        if (null == allModels) allModels = new ArrayList<>();
        // searchET is null before binding and after unbind; in that case the list is shown
        // unfiltered.
        if (null != searchET) {
            displayedModels = filterBySearch(allModels);
        } else {
            displayedModels = allModels;
        }

        // The adapter is created lazily on the first call, which in the listing modes is the one
        // from onCreateView.
        if (null == adapter) {
            adapter = new ModelListAdapter(displayedModels);
            modelListView.setAdapter(adapter);
        }
        adapter.setModels(displayedModels);
        adapter.notifyDataSetInvalidated();
    }

    public void addSortedModels(List<basicModel> models) {
        List<TimeLineNode> nodesList = new ArrayList<>();
        for (basicModel model : models) {
            basicModel basicModel = model;
            // Each model must implement SLNodeInterface; any other model throws ClassCastException
            // here.
            SLNodeInterface slNodeInterface = (SLNodeInterface) model;
            SLTimeModel nodeTimeModel = slNodeInterface.loadTimeModel();
            nodesList.add(new TimeLineNode(basicModel, nodeTimeModel, 0));
        }

        // Ascending by start time; Collections.sort is stable, so starts of 300, 100, 100 become
        // 100, 100, 300 with the two 100s in input order.
        Collections.sort(nodesList, new Comparator<TimeLineNode>() {
            @Override
            public int compare(TimeLineNode o1, TimeLineNode o2) {
                return Long.valueOf(o1.timeModel.getTimeStart()).compareTo(o2.timeModel.getTimeStart());
            }
        });

        if (null == allModels) {
            allModels = new ArrayList<>();
        }

        // Sorted items are appended after existing ones, so two calls give two sorted runs rather
        // than one merged order.
        for (TimeLineNode node : nodesList) {
            allModels.add(node.getModel());
        }
    }

    public void addSortedTimeLineItems(List<TimeLineNode> timelinItems) {
        // Sorts the caller's list in place before copying its models into allModels.
        Collections.sort(timelinItems, new Comparator<TimeLineNode>() {
            @Override
            public int compare(TimeLineNode o1, TimeLineNode o2) {
                return Long.valueOf(o1.timeModel.getTimeStart()).compareTo(o2.timeModel.getTimeStart());
            }
        });

        if (null == allModels) {
            allModels = new ArrayList<>();
        }

        for (TimeLineNode node : timelinItems) {
            allModels.add(node.getModel());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the views are bound straight from this root.
        View view = (View) inflater.inflate(R.layout.pop_tl_select_model, null);
        unbinder = ButterKnife.bind(this, view);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // 去掉标题，去掉绿色条
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 不可以取消窗口
        getDialog().setCancelable(false);
        // 屏幕外点击无效
        getDialog().setCanceledOnTouchOutside(false);

        // getArguments is required; selectType, bookUUID and focusSearch default to empty strings.
        Bundle bundle = getArguments();
        selectType = bundle.getString("selectType", "");
        bookUuid = bundle.getString("bookUUID", "");
        focusSearch = bundle.getString("focusSearch", "");
        book_details bookDetails = DataSyncManager.getInstance().getBookDetails(bookUuid);
        // An empty type, an empty id, or an unknown book dismisses the dialog and returns early,
        // skipping every listener setup below.
        if (TextUtils.isEmpty(selectType) || TextUtils.isEmpty(bookUuid) || bookDetails == null) {
            dismiss();
            DataSyncManager.getInstance().showToast("没有提供书籍ID或指定类型", DataSyncManager.TOAST_ERROR);
            return view;
        }

        hideRealTime = (bookDetails.loadBookSetting().getHideRealTime() == 1L) ? true : false;

        if (selectType.equals(LIST_ALL_MODEL_TYPE) || selectType.equals(LONG_PRESS_MODEL_TYPE)) {
            if (selectType.equals(LONG_PRESS_MODEL_TYPE)) {
                commitBtn.setVisibility(View.GONE);
            } else if (selectType.equals(LIST_ALL_MODEL_TYPE)){
                bottomMenuLL.setVisibility(View.GONE);
            }
            // refreshList creates the adapter and attaches it to the list in these modes.
            refreshList();
        } else {
            // In category mode the adapter is built here, after reloadModels has filled
            // displayedModels.
            reloadModels(selectType, bookUuid);
            adapter = new ModelListAdapter(displayedModels);
            modelListView.setAdapter(adapter);
        }

        modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener must be set before a tap, since it is called without a null check.
                if (selectType.equals(LIST_ALL_MODEL_TYPE) || selectType.equals(LONG_PRESS_MODEL_TYPE)) {
                    // 仅展示时直接回调选中项
                    modelSelectedListener.onModelSelected(displayedModels.get(i));
                } else {
                    adapter.toggleSelection(i);
                    // toggleSelection decides the result: tapping row 2 selects it, and tapping
                    // row 2 again resets the position to -1, so selectedModel becomes null.
                    selectedModel = adapter.selectedPosition == i ? displayedModels.get(i) : null;
                    adapter.notifyDataSetInvalidated();
                }
            }
        });

        // 点击搜索框时获得焦点并显示软键盘
        searchET.setHint("搜索" + displayedModels.size() + "条内容…");
        // The hint above shows the count at creation time and is not updated when the search
        // filters the list.
        searchET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSoftKeyboard(searchET);
            }
        });

        // 指定文本变更监听器
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Listing modes re-filter the in-memory allModels; category mode reloads from
                // DataSyncManager and clears the selection, because row positions may have
                // shifted.
                if (selectType.equals(LIST_ALL_MODEL_TYPE) || selectType.equals(LONG_PRESS_MODEL_TYPE)) {
                    refreshList();
                } else {
                    reloadModels(selectType, bookUuid);
                    // Passing -1 always leaves the position at -1: if it was already -1 it is
                    // cleared, otherwise it is replaced by -1.
                    adapter.toggleSelection(-1);
                    selectedModel = null;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        if (!TextUtils.isEmpty(focusSearch)) {
            showSoftKeyboard(searchET);
        }

        // Commit does not dismiss the dialog; closing it is left to the listener.
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != selectedModel) {
                    modelSelectedListener.onModelSelected(selectedModel);
                } else {
                    DataSyncManager.getInstance().showToast("请先选择一个数据", DataSyncManager.TOAST_ERROR);
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding twice throws IllegalStateException, so this must run once per onCreateView.
        unbinder.unbind();
        // 通知时间轴菜单已关闭
        RxBus.getDefault().post(new MessageEvent(R.string.notify_time_line_menu_close, null));
    }

    @Override
    public void onStart() {
        super.onStart();

        //调整dialog背景大小
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = getDialog().getWindow();
        // Window size is set in onStart, once the dialog's window exists, so the dialog fills the
        // screen centred.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * selectedPosition indexes into models; only toggleSelection changes it, so swapping the list
     * with setModels keeps the old position.
     */
    private class ModelListAdapter extends BaseAdapter {
        private List<basicModel> models;
        private int selectedPosition = -1;// 选中的位置

        public ModelListAdapter(List<basicModel> list) {
            models = list;
        }

        public void setModels(List<basicModel> list) {
            models = list;
        }

        public void toggleSelection(int position) {
            // Choosing the current position clears it to -1, and any other position replaces it.
            selectedPosition = selectedPosition == position ? -1 : position;
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int i) {
            return models.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id comes from the model's hashCode, not from its position.
            return models.get(i).hashCode();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the tag, so each field below is reset for
            // every row.
            if (view == null) {
                holder = new ViewHolder();
                // 获取布局文件
                view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_comm, null);
                // 获取界面控件
                holder.titleView = (TextView) view.findViewById(R.id.cell_comm_title);
                holder.titleView.setSingleLine(true);
                // valueOf("END") resolves to TruncateAt.END, so long titles end with an ellipsis.
                holder.titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                holder.briefView = (TextView) view.findViewById(R.id.cell_comm_brief);
                holder.container = (LinearLayout) view.findViewById(R.id.cell_comm_LinearLayout);
                holder.moreButton = (ImageButton) view.findViewById(R.id.cell_comm_more_btn);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            basicModel model = models.get(i);

            holder.titleView.setAlpha(0.87f);
            // While searching, the full title is passed on for match highlighting; otherwise the
            // title is limited through strShowLimit with 50 and "...".
            if (!TextUtils.isEmpty(searchET.getText())) {
                String strText = searchET.getText().toString();
                String strShow = model.getTitle();
                TOOLS.setHeightLightTextView(holder.titleView, strText, strShow);
            } else {
                String strShow = TOOLS.strShowLimit(model.getTitle(), 50, "...");
                holder.titleView.setText(strShow);
            }

            SLNodeInterface slNodeInterface = (SLNodeInterface) model;
            // Only rows whose on-timeline flag equals 1 get the numbered detail line or the
            // reselect warning.
            if (slNodeInterface.getIs_on_time_line() == 1) {
                holder.briefView.setAlpha(0.38f);
                holder.briefView.setTextColor(PopTimeLineSelectModel.this.getResources().getColor(R.color.TEXT));
                if (i == selectedPosition) {
                    holder.briefView.setAlpha(0.87f);
                    holder.briefView.setTextColor(PopTimeLineSelectModel.this.getResources().getColor(R.color.CELLSELECTED));
                    holder.briefView.setText("重新选择，将改变原有位置");
                } else {
                    holder.briefView.setTextColor(PopTimeLineSelectModel.this.getResources().getColor(R.color.ROLESTAGED));
                    holder.briefView.setAlpha(0.54f);
                    SLTimeModel slTimeModel = slNodeInterface.loadTimeModel();
                    String createTime = "登场于: " + TOOLS.timeStampToDate(slTimeModel.getTimeStart());
                    // With real time hidden, the date text is replaced by the custom start string,
                    // or by an empty string if that is empty.
                    if (hideRealTime) {
                        createTime = !TextUtils.isEmpty(slTimeModel.getTimeStartStr()) ? slTimeModel.getTimeStartStr() : "";
                    }
                    // Numbering is one-based: row index 2 shows "3┊" followed by the type name and
                    // the time text.
                    String strShow = (i + 1) + "┊" + TOOLS.getModelCNName(model, 1) + "┊" + createTime;
                    holder.briefView.setText(strShow);
                }
            } else {
                // Rows not on the timeline are strongly faded and labelled as not yet appeared,
                // whatever the selection.
                holder.briefView.setAlpha(0.18f);
                holder.briefView.setTextColor(PopTimeLineSelectModel.this.getResources().getColor(R.color.TEXT));
                holder.briefView.setText("未登场");
            }

            // The selected row's background is set on every bind, so a recycled row never keeps an
            // old highlight.
            if (i == selectedPosition) {
                holder.container.setBackgroundColor(PopTimeLineSelectModel.this.getResources().getColor(R.color.WHITEORBLACK));
            } else {
                holder.container.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }

        class ViewHolder {
            private TextView titleView;
            private TextView briefView;
            public LinearLayout container;
            private ImageButton moreButton;
        }
    }

    /**
     * Must be set before the user taps a row in a listing mode or commits a selection.
     */
    public void setOnModelSelectedListener(OnModelSelectedListener listener) {
        modelSelectedListener = listener;
    }

    public interface OnModelSelectedListener {
        void onModelSelected(basicModel item);
    }
}
