/*
 * Shows a dialog for two time-line settings of one book: a switch that hides real time and a seek
 * bar for node size. Before showing it, the caller must pass the book with setBookUuid and the
 * listener with setSizeListener. The switch saves each change at once through DataSyncManager. The
 * node size is stored in pixels and sent to the listener only when commit is pressed; cancel
 * leaves the stored size unchanged.
 */
package com.cyvivan.apk.activity.view;
import com.kw.rxbus.RxBus;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.utils.TOOLS;

import event.MessageEvent;

public class PopTimeLineSetting extends DialogFragment
{
    @BindView(R.id.pop_tl_time_line_real_sw)
    Switch             noUseRealTimeSwitch;
    @BindView(R.id.pop_tl_time_line_real_sb)
    SeekBar            nodeSizeSeekBar;
    @BindView(R.id.pop_tl_time_line_commit)
    Button             commitBtn;
    @BindView(R.id.pop_tl_time_line_cancel)
    Button             cancelBtn;
    @BindView(R.id.pop_tl_time_line_node_size_tv)
    TextView           nodeSizeTV;

    Unbinder binder;

    private NodeSizeListener sizeListener;

    /**
     * Must be set by setBookUuid before the dialog is shown. If it is empty or unknown, the dialog
     * closes with an error toast.
     */
    private String      bookUuid     ="";
    /**
     * Node sizes are in dp. Seek bar progress is the size minus minNodeSize, so progress 0 means a
     * size of 10.
     */
    private int         minNodeSize  =10;
    private int         maxNodeSize  =30;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pop_tl_time_line_setting, null);
        binder = ButterKnife.bind(this, view);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        book_details bd = (book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid);
        if (TextUtils.isEmpty(bookUuid) || bd == null) {
            DataSyncManager.getInstance().showToast("书籍ID出错", DataSyncManager.TOAST_ERROR);
            PopTimeLineSetting.this.dismiss();
            return view;
        }
        // A setting value of 1 means hidden. The switch is checked before its listener is
        // attached, so this initial state does not trigger a save.
        boolean isTrue = bd.loadBookSetting().getHideRealTime() == 1;
        noUseRealTimeSwitch.setChecked(isTrue);
        noUseRealTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Saved immediately on every toggle, whether the user later presses commit or
                // cancel.
                DataSyncManager.getInstance().setHideRealTime(isChecked, bookUuid);
            }
        });

        // The stored size is in pixels, with a default of 15 dp converted to pixels, and it is
        // turned back into dp for display. Example: a stored value equal to 15 dp gives the label
        // 15 and progress 5.
        int nodeSize= (Integer) DataSyncManager.getInstance().getSpValue(getContext().getString(R.string.HT_APPSetting_time_line_node_size), TOOLS.dip2px(getContext(), 15));
        nodeSize = TOOLS.px2dip(getContext(), nodeSize);
        nodeSizeTV.setText("节点大小 " + nodeSize);
        nodeSizeSeekBar.setProgress(nodeSize - minNodeSize);
        nodeSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only the label changes while dragging; nothing is saved until commit.
                nodeSizeTV.setText("节点大小 " + (progress+minNodeSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        commitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Adds the offset back and converts the result to pixels. Example: progress 8
                // gives 18 dp, and its pixel value is stored and passed to the listener.
                int size = nodeSizeSeekBar.getProgress() + minNodeSize;
                int px = TOOLS.dip2px(getContext(), size);
                DataSyncManager.getInstance().setSpValue(getContext().getString(R.string.HT_APPSetting_time_line_node_size), px);
                // setSizeListener must have been called before commit is pressed.
                sizeListener.onSizeChanged(px);
                PopTimeLineSetting.this.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopTimeLineSetting.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        binder.unbind();
        // Posts the same close notification as the relation dialog, after the view fields are
        // released.
        RxBus.getInstance().post(new MessageEvent(R.string.notify_time_line_menu_close, null));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Only the width fills the screen; the height keeps the window's own value.
        WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.CENTER;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
    }

    public void setSizeListener(NodeSizeListener listener) {
        this.sizeListener = listener;
    }

    public void setBookUuid(String uuid) {
        bookUuid = uuid;
    }

    public interface NodeSizeListener
    {
        void onSizeChanged(int newSize);
    }

}
