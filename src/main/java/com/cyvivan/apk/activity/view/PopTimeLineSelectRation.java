/*
 * Shows a full-screen dialog that lists the nodes linked before and after one node, found through
 * the "modelUUID" argument, in two lists sorted by start time. The caller fills the lists with
 * fillRelationLists and sets the step and select listeners. onCreateView then binds the views,
 * builds both adapters through refresh and wires the buttons. Tapping a row hands its model to the
 * select listener, and the add buttons pass -1 or 1 to the step listener. Each row's close button
 * asks for confirmation before it removes the link from both nodes.
 */
package com.cyvivan.apk.activity.view;
import com.kw.rxbus.RxBus;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.time_line.TimeLineNode;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLNodeInterface;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import event.MessageEvent;

public class PopTimeLineSelectRation extends DialogFragment
{
    @BindView(R.id.pop_sl_select_relation_info)
    AppCompatTextView titleTV;
    @BindView(R.id.pop_sl_select_relation_add_prev)
    AppCompatImageButton addPrevBtn;
    @BindView(R.id.pop_sl_select_relation_add_next)
    AppCompatImageButton addNextBtn;
    @BindView(R.id.pop_sl_select_relation_prev_lv)
    ListView prevListView;
    @BindView(R.id.pop_sl_select_relation_next_lv)
    ListView nextListView;
    @BindView(R.id.pop_sl_select_relation_cancel)
    Button cancelBtn;

    Unbinder binder;

    /**
     * The node whose relations are shown. If the lookup in onCreateView fails, the dialog
     * dismisses before any listener is wired.
     */
    private basicModel currentModel;
    /**
     * Models linked before and after currentModel, in ascending start time. The adapters hold
     * these same list objects, so an entry removed here disappears from its list view at the next
     * refresh.
     */
    private List<basicModel> prevModels;
    private List<basicModel> nextModels;

    private RelationAdapter prevAdapter;
    private RelationAdapter nextAdapter;

    private StepListener stepListener;
    private NodeSelectListener selectListener;

    private ConfirmPopup helper;

    private basicModel       pendingModel;

    /**
     * 键入一个文本框并弹出软键盘
     */
    private void showKeyboard(final EditText editText)
    {
        // The keyboard request is posted to the view's message queue, so it runs after the focus
        // request in the current pass has been handled.
        editText.requestFocus();
        editText.post(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pop_tl_select_relation, null);
        binder = ButterKnife.bind(this, view);

        // The background is transparent and the title is removed, so only the inflated layout
        // shows. Back presses and outside touches cannot close the dialog; only the cancel button
        // or a dismiss call can.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        // A missing or unknown id takes the error branch below: the toast shows, the dialog
        // dismisses and the view is returned with no listeners attached.
        String uuid = getArguments().getString("modelUUID", "");
        currentModel = (basicModel) DataSyncManager.getInstance().findItemByUuid(uuid);
        if (currentModel == null) {
            DataSyncManager.getInstance().showToast("关系查询 - 查找不到指定节点", DataSyncManager.TOAST_ERROR);
            PopTimeLineSelectRation.this.dismiss();
            return view;
        }

        titleTV.setAlpha(0.87f);
        titleTV.setText(currentModel.getTitle());

        // This must run after ButterKnife.bind because it attaches the adapters to the bound list
        // views. Anything that fillRelationLists added before this point appears now.
        refresh();

        addPrevBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // -1 asks the step listener for a preceding node, which matches RelationAdapter's
                // direction convention. setStepListener must have been called before the user
                // taps, or this call throws a NullPointerException.
                stepListener.onStep(-1);
            }
        });

        addNextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stepListener.onStep(1);
            }
        });

        prevListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes prevModels directly; this is valid because the adapter
                // reads the same list.
                selectListener.onNodeSelected(prevModels.get(position));
            }
        });

        nextListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectListener.onNodeSelected(nextModels.get(position));
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopTimeLineSelectRation.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the bound view fields, then posts notify_time_line_menu_close on RxBus with no
        // payload so subscribers learn that the dialog is gone.
        binder.unbind();
        RxBus.getInstance().post(new MessageEvent(R.string.notify_time_line_menu_close, null));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Done in onStart, once the dialog window exists: the background becomes transparent and
        // the window fills the screen in both directions, centered.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.CENTER;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
    }

    public void setStepListener(StepListener stepListener)
    {
        this.stepListener = stepListener;
    }

    /**
     * Creates the two adapters on the first call only, then points them at the current lists and
     * invalidates both so every row redraws. If fillRelationLists has not run, the lists start
     * empty.
     */
    public void refresh()
    {
        if (prevModels == null) prevModels = new ArrayList<>();
        if (nextModels == null) nextModels = new ArrayList<>();
        if (prevAdapter == null) {
            prevAdapter = new RelationAdapter(prevModels, -1);
            nextAdapter = new RelationAdapter(nextModels, 1);
            prevListView.setAdapter(prevAdapter);
            nextListView.setAdapter(nextAdapter);
        }
        prevAdapter.setModels(prevModels);
        nextAdapter.setModels(nextModels);
        prevAdapter.notifyDataSetInvalidated();
        nextAdapter.notifyDataSetInvalidated();
    }

    public void setSelectListener(NodeSelectListener listener)
    {
        this.selectListener = listener;
    }

    /**
     * Sorts each input list by the ascending timeStart of its loaded time model and appends the
     * result to prevModels or nextModels; entries already there stay in place. Every model must
     * implement SLNodeInterface. Example: next nodes starting at 300, 100 and 200 are stored as
     * 100, 200, 300. Call this before the view is created, or call refresh afterwards, for the
     * rows to appear.
     */
    public void fillRelationLists(List<basicModel> prevModels, List<basicModel> nextModels)
    {
        List<TimeLineNode> timeLineNodes = new ArrayList<>();
        for (basicModel model : prevModels) {
            timeLineNodes.add(new TimeLineNode(model, ((SLNodeInterface) model).loadTimeModel(), 0));
        }
        Collections.sort(timeLineNodes, new Comparator<TimeLineNode>()
        {
            @Override
            public int compare(TimeLineNode o1, TimeLineNode o2)
            {
                // Collections.sort is stable, so nodes with equal start times keep their input
                // order.
                return Long.valueOf(o1.timeModel.getTimeStart()).compareTo(Long.valueOf(o2.timeModel.getTimeStart()));
            }
        });
        if (this.prevModels == null) this.prevModels = new ArrayList<>();
        for (TimeLineNode node : timeLineNodes) {
            this.prevModels.add(node.getModel());
        }

        timeLineNodes = new ArrayList<>();
        for (basicModel model : nextModels) {
            timeLineNodes.add(new TimeLineNode(model, ((SLNodeInterface) model).loadTimeModel(), 0));
        }
        Collections.sort(timeLineNodes, new Comparator<TimeLineNode>()
        {
            @Override
            public int compare(TimeLineNode o1, TimeLineNode o2)
            {
                return Long.valueOf(o1.timeModel.getTimeStart()).compareTo(Long.valueOf(o2.timeModel.getTimeStart()));
            }
        });
        if (this.nextModels == null) this.nextModels = new ArrayList<>();
        for (TimeLineNode node : timeLineNodes) {
            this.nextModels.add(node.getModel());
        }
    }

    /**
     * Backs one of the two list views. Its direction says which side of currentModel its rows sit
     * on, and so which link fields an unlink edits.
     */
    private class RelationAdapter extends BaseAdapter
    {
        private List<basicModel> models;
        private int              direction;    // -1 代表查询前序节点 1 代表查询后序节点
        private ConfirmPopup     popup;

        public RelationAdapter(List<basicModel> models, int direction)
        {
            this.models = models;
            this.direction = direction;
        }

        /** 解除某个关联 */
        private void unlinkRelation(basicModel node)
        {
            // Both ends of the link are edited, so the relation is dropped from currentModel and
            // from the target node.
            SLTimeModel sltm = ((SLNodeInterface)currentModel).loadTimeModel();
            SLNodeInterface targetInterface = (SLNodeInterface) node;
            SLTimeModel targetTM = targetInterface.loadTimeModel();
            // Example with direction 1: A is current and B is next. A's next list drops B's uuid,
            // B's prev list drops A's uuid, and B leaves nextModels. Any other direction value
            // edits nothing, but the code below still saves, refreshes and posts.
            if (direction == 1)
            {
                sltm.removeNextEventUUID(node.getUuid());
                targetTM.removePrevEventUUID(currentModel.getUuid());
                nextModels.remove(node);
            }
            else if (direction == -1)
            {
                sltm.removePrevEventUUID(node.getUuid());
                targetTM.removeNextEventUUID(currentModel.getUuid());
                prevModels.remove(node);
            }

            ((SLNodeInterface)currentModel).saveTimeModelToModel(sltm);
            // Each edited time model is written back into its owning model before both models are
            // marked dirty for sync.
            targetInterface.saveTimeModelToModel(targetTM);

            DataSyncManager.getInstance().updateDirtyModel(currentModel, Boolean.FALSE);
            DataSyncManager.getInstance().updateDirtyModel(node, Boolean.FALSE);

            // 刷新界面
            refresh();
            // Shown after the lists redraw. The RxBus event then carries the two uuids under
            // modifyModelUUID and relationModelUUID.
            DataSyncManager.getInstance().showToast("已断开", DataSyncManager.MSG_TYPE_SUCCESS);

            Map<String, Object> data = new HashMap<>();
            data.put("modifyModelUUID", currentModel.getUuid());
            data.put("relationModelUUID", node.getUuid());
            RxBus.getInstance().post(new MessageEvent(R.string.notify_modify_node_relation, data));
        }

        private void confirmUnlink(final basicModel node)
        {
            // Each confirm replaces the stored popup. The click handler reads this field, so it
            // dismisses the most recent popup.
            popup = new ConfirmPopup(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.pop_commit_cancel:
                            popup.dismiss();
                            break;
                        // The unlink runs before the dismiss, so the list is already refreshed
                        // when the popup closes.
                        case R.id.pop_commit_commit:
                            unlinkRelation(node);
                            popup.dismiss();
                            break;

                        default:
                            break;
                    }
                }
            });
            popup.setMessage("断开关联\n\n" + node.getTitle());
            // titleTV serves only as the anchor for reaching the window. The popup is centered
            // with no offset.
            popup.showAtLocation(titleTV, Gravity.CENTER, 0, 0);
        }

        public void setModels(List<basicModel> models)
        {
            this.models = models;
        }

        @Override
        public int getCount()
        {
            return models.size();
        }

        @Override
        public Object getItem(int position)
        {
            return models.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return models.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view;
            RelationAdapter.ViewHolder holder;
            // Each row is inflated once, and its child views are cached in a ViewHolder stored as
            // the tag. Recycled rows reuse that holder.
            if (convertView == null) {
                holder = new RelationAdapter.ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_comm, null);
                holder.titleView = (TextView) view.findViewById(R.id.cell_comm_title);
                holder.briefView = (TextView) view.findViewById(R.id.cell_comm_brief);
                holder.container = (LinearLayout) view.findViewById(R.id.cell_comm_LinearLayout);
                holder.moreButton = (ImageButton) view.findViewById(R.id.cell_comm_more_btn);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (RelationAdapter.ViewHolder) view.getTag();
            }

            basicModel model = models.get(position);
            holder.titleView.setAlpha(0.87f);
            // The title passes through TOOLS.strShowLimit with a limit of 50 and a "..." suffix.
            String title = TOOLS.strShowLimit(model.getTitle(), 50, "...");
            holder.titleView.setText(title);
            holder.briefView.setTextColor(getResources().getColor(R.color.ROLESTAGED));
            holder.briefView.setAlpha(0.54F);
            // The brief line joins the model's name from TOOLS.getModelCNName with its start time
            // formatted as a date.
            String date = "登场于: " + TOOLS.timeStampToDate(((SLNodeInterface)model).loadTimeModel().getTimeStart());
            holder.briefView.setText(TOOLS.getModelCNName(model, 1) + "┊" + date);
            holder.moreButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setAlpha(0.18F);
            // A new listener is set on every bind, so a recycled row's close button always uses
            // the row's current position.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmUnlink(models.get(position));
                }
            });

            return view;
        }

        class ViewHolder
        {
            private TextView titleView;
            private TextView briefView;
            public  LinearLayout container;
            private ImageButton moreButton;
        }
    }

    /**
     * Receives the model of a tapped row from either list.
     */
    public interface NodeSelectListener
    {
        void onNodeSelected(basicModel model);
    }

    /**
     * Receives -1 from the add-previous button and 1 from the add-next button.
     */
    public interface StepListener
    {
        void onStep(int step);
    }

}
