/*
 * Full-screen dialog that lists a book's records of one type — roles, articles, volumes or
 * inspirations — chosen by the "selectType" argument. It narrows the list by title as the user
 * types, and hands one chosen record to a CommitListener. The arguments "selectType", "bookUUID"
 * and "focusSearch" are read in onCreateView, which loads the list, builds the adapter and wires
 * the search field and buttons. Selection is kept in two places, the adapter's selectedPosition
 * and selectedModel, and both are reset on every search change. When the view is destroyed, an
 * RxBus event is posted and the view bindings are released.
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
import com.cyvivan.apk.activity.view.SelectPopup;
import com.cyvivan.apk.activity.write.treeview.TreeUtils;
import com.cyvivan.apk.activity.write.treeview.TreeNode;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.utils.TOOLS;

import event.MessageEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择一个数据
 */
public class PopMapSelectModel extends DialogFragment {

    /*绑定组件*/
    Unbinder unbinder;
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
     * The record passed to the listener on commit; null while nothing is selected.
     */
    private basicModel selectedModel;

    private String selectType;

    private String bookUUID;

    private CommitListener commitListener;

    /**
     * Any non-empty value opens the keyboard as soon as the dialog is created.
     */
    private String focusSearch;

    private SelectPopup selectPopup;

    private ModelAdapter modelAdapter;

    /**
     * The filtered list now shown. The adapter holds this same list, so a list position maps to
     * the tapped row's record.
     */
    private List<basicModel> modelList;


    /**
     * Reloads the whole list from DataSyncManager on every call, then applies the search filter. A
     * selectType matching none of the branches gives an empty list.
     */
    private void loadModels(String selectType, String bookUUID) {
        // 加载模型列表数据
        List tmpl = new ArrayList<>();
        // A fresh list is built on each call, so earlier filtering never carries over.
        modelList = new ArrayList<>();
        if (selectType.equals(this.getString(R.string.HT_TLTB02_Roles))) {
            // 角色的数据需要加载成树状结构
            TreeNode fakeNodeRoot = TreeNode.createRoot();
            // 从角色树之中，提取出来需要的数据
            for (TreeNode node : TreeUtils.flatten(DataSyncManager.getInstance().buildRoleTree(fakeNodeRoot, bookUUID))) {
                tmpl.add((basicModel) node.getData());
            }
            modelList = new ArrayList<>(tmpl);
        } else if (selectType.equals(this.getString(R.string.HT_TLTB01_Articles))) {
            tmpl = DataSyncManager.getInstance().getArticles(bookUUID);
            modelList = new ArrayList<>(tmpl);
        } else if (selectType.equals(this.getString(R.string.HT_TLTB04_BookVolumes))) {
            tmpl = DataSyncManager.getInstance().getBookVolumes(bookUUID);
            modelList = new ArrayList<>(tmpl);
        } else if (selectType.equals(this.getString(R.string.HT_TLTB03_Inspirations))) {
            tmpl = DataSyncManager.getInstance().getInspirations(bookUUID, null);
            modelList = new ArrayList<>(tmpl);
        }

        // The search filter always runs against the freshly loaded full list, so deleting
        // characters widens the results again.
        modelList = filterBySearch(modelList);
        // On the first call from onCreateView the adapter does not exist yet. Later calls swap the
        // adapter's list and redraw every row.
        if (modelAdapter != null) {
            modelAdapter.setModels(modelList);
            modelAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * An empty search returns the same list object unchanged. Otherwise matching is a
     * case-sensitive substring test on the title: a search for "Li" keeps "Lily" but not "lily".
     */
    private List<basicModel> filterBySearch(List<basicModel> list) {
        // 根据输入内容过滤模型数据
        if (!TextUtils.isEmpty(searchET.getText())) {
            List<basicModel> resultList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getTitle().contains(searchET.getText())) {
                    resultList.add(list.get(i));
                }
            }
            list = resultList;
        }
        return list;
    }

    private void showKeyboard(final EditText editText) {
        // 顯示窗口同时顯示鍵盤
        editText.requestFocus();
        // Focus is requested first. The show call is posted so it runs after pending work on the
        // view's queue.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(editText, 1);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_tl_select_model, null);
        // Views must be bound before any field is touched below. The Unbinder is kept for
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog; only the cancel button or the
        // caller can.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        // get bundle parameters
        Bundle tmpl = getArguments();
        // Missing keys fall back to empty strings, which the next check treats as invalid.
        // getArguments must have been set before the dialog is shown.
        selectType = tmpl.getString("selectType", "");
        bookUUID = tmpl.getString("bookUUID", "");
        focusSearch = tmpl.getString("focusSearch", "");
        if (TextUtils.isEmpty(selectType) || TextUtils.isEmpty(bookUUID)) {
            this.dismiss();
            DataSyncManager.getInstance().showToast("没有提供书籍ID或指定类型", DataSyncManager.TOAST_ERROR);
        }

        // Loading runs before the adapter is built, so the adapter starts with the filtered list.
        loadModels(selectType, bookUUID);
        modelAdapter = new ModelAdapter(modelList);
        modelListView.setAdapter(modelAdapter);
        modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                modelAdapter.toggleSelection(position);
                // Tapping a row twice clears the selection. Tap row 2 and selectedPosition becomes
                // 2 with selectedModel = modelList.get(2); tap it again and both reset to -1 and
                // null.
                selectedModel = modelAdapter.selectedPosition == -1 ? null : modelList.get(position);
                modelAdapter.notifyDataSetInvalidated();
            }
        });

        // The count is taken once, after the first load. The search box is empty then, so the full
        // number of records is shown.
        this.searchET.setHint("搜索" + modelList.size() + "条内容...");
        this.searchET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(searchET);
            }
        });
        this.searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke reloads from DataSyncManager and filters again.
                loadModels(selectType, bookUUID);
                // Positions change after refiltering, so the selection is cleared.
                // toggleSelection(-1) always leaves -1: it toggles -1 to -1, or replaces any other
                // value with -1.
                modelAdapter.toggleSelection(-1);
                selectedModel = null;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (!TextUtils.isEmpty(focusSearch)) {
            showKeyboard(searchET);
        }
        // Commit hands the record to the listener but leaves the dialog open. setCommitListener
        // must have been called before the user can commit.
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedModel != null) {
                    commitListener.onModelCommit(selectedModel);
                } else {
                    DataSyncManager.getInstance().showToast("请先选择一个数据", DataSyncManager.TOAST_ERROR);
                }
            }
        });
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
        // The menu-close event is posted whenever this dialog's view is destroyed, whichever
        // button closed it.
        RxBus.getDefault().post(new MessageEvent(R.string.notify_time_line_menu_close, null));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window is stretched to the full screen, centred, with a transparent
        // background.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        DisplayMetrics m = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(m);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    public void setCommitListener(CommitListener commitListener) {
        this.commitListener = commitListener;
    }

    public interface CommitListener {
        void onModelCommit(basicModel selectedModel);
    }


    /**
     * Row adapter for the record list. It highlights at most one row; a selectedPosition of -1
     * means none is selected.
     */
    private class ModelAdapter extends BaseAdapter {

        private int selectedPosition = -1;

        private List<basicModel> models;

        public ModelAdapter(List<basicModel> modelList) {
            // The adapter keeps the list it is given rather than a copy of it.
            models = modelList;
        }

        public void setModels(List<basicModel> models) {
            this.models = models;
        }

        /**
         * Passing the current position clears the selection, and any other position selects that
         * row.
         */
        public void toggleSelection(int p) {
            if (selectedPosition == p) {
                selectedPosition = -1;
            } else {
                selectedPosition = p;
            }
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return models.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each record's hashCode.
            return models.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int p = position;
            ViewHolder mHolder;
            View view;

            // A new row is inflated only when no recycled view is offered. Its holder is stored in
            // the view's tag and reused on later calls.
            if (convertView == null) {
                mHolder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_comm, null);
                mHolder.titleView = (TextView) view.findViewById(R.id.cell_comm_title);
                mHolder.titleView.setSingleLine(true);
                mHolder.titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                mHolder.briefView = (TextView) view.findViewById(R.id.cell_comm_brief);
                mHolder.container = (LinearLayout) view.findViewById(R.id.cell_comm_LinearLayout);
                mHolder.moreButton = (ImageButton) view.findViewById(R.id.cell_comm_more_btn);
                view.setTag(mHolder);
            } else {
                view = convertView;
                mHolder = (ViewHolder) view.getTag();
            }
            // 样式开始
            final basicModel cellModel = models.get(position);
            mHolder.titleView.setAlpha(0.87f);
            // While a search is active, the title is shown with the search text highlighted.
            // Otherwise the title is limited with a length of 50 and a "..." suffix.
            if (!TextUtils.isEmpty(searchET.getText())) {
                String search = searchET.getText().toString();
                TOOLS.setHeightLightTextView(mHolder.titleView, search, cellModel.getTitle());
            } else {
                // 没有搜索内容
                String t_1 = TOOLS.strShowLimit(cellModel.getTitle(), 50, "...");
                mHolder.titleView.setText(t_1);
            }

            // The brief line is always hidden in this list.
            mHolder.briefView.setVisibility(View.GONE);
            // Recycled rows always have their background reset, so an old highlight never stays on
            // a reused view.
            if (p == selectedPosition) {
                mHolder.container.setBackgroundColor(getResources().getColor(R.color.WHITEORBLACK));
            } else {
                mHolder.container.setBackgroundColor(Color.TRANSPARENT);
            }
            return view;
        }

        class ViewHolder {
            private TextView titleView;
            private TextView briefView;
            private ImageButton moreButton;
            public LinearLayout container;
        }
    }
}
