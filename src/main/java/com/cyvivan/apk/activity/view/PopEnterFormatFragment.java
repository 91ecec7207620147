/*
 * Dialog with three switches that mirror stored boolean settings read through DataSyncManager,
 * with false passed as the default. Each toggle is written back at once through the matching
 * DataSyncManager setter, so no separate save step exists. The commit button only dismisses the
 * dialog. The dialog cannot be cancelled by the back key or by an outside touch. onStart widens
 * the window to the full screen width.
 */
package com.cyvivan.apk.activity.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

public class PopEnterFormatFragment extends DialogFragment {

    /**
     * Injected by the generated binding when onCreateView calls ButterKnife.bind; null after
     * onDestroyView.
     */
    @BindView(R.id.pop_set_enter_format_sj_sw)
    Switch popSetEnterFormatSjSw;
    @BindView(R.id.pop_set_enter_format_loop_sj_sw)
    Switch popSetEnterFormatLoopSjSw;
    @BindView(R.id.pop_set_enter_format_kh_sw)
    Switch popSetEnterFormatKhSw;
    @BindView(R.id.pop_set_enter_format_commit)
    Button commitBtn;

    /**
     * Returned by ButterKnife.bind and released in onDestroyView.
     */
    Unbinder binding;

    private FormatListener formatListener;
    private int limit = 10;

    public void setFormatListener(FormatListener formatListener) {
        this.formatListener = formatListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pop_set_enter_format, null);
        binding = ButterKnife.bind(this, root);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        // Each stored value is cast to Boolean, so a non-Boolean value stored under one of these
        // keys would throw ClassCastException here.
        boolean writeFormatSj =  (Boolean) DataSyncManager.getInstance().getSpValue(getContext().getString(R.string.HT_APPSetting_WRITE_FORMAT_SJ), false);
        boolean writeFormatLoopSj = (Boolean) DataSyncManager.getInstance().getSpValue(getContext().getString(R.string.HT_APPSetting_WRITE_FORMAT_LOOP_SJ), false);
        boolean writeFormatKh = (Boolean) DataSyncManager.getInstance().getSpValue(getContext().getString(R.string.HT_APPSetting_WRITE_FORMAT_KH), false);

        // Initial states are set before the listeners are attached, so loading the stored values
        // does not trigger any writes.
        popSetEnterFormatSjSw.setChecked(writeFormatSj);
        popSetEnterFormatLoopSjSw.setChecked(writeFormatLoopSj);
        popSetEnterFormatKhSw.setChecked(writeFormatKh);


        // Every change, including each flip back and forth, is persisted immediately with the
        // switch's new state.
        popSetEnterFormatSjSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DataSyncManager.getInstance().setWriteFormatSj(b);
            }
        });
        popSetEnterFormatLoopSjSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DataSyncManager.getInstance().setWriteFormatLoopSj(b);
            }
        });
        popSetEnterFormatKhSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DataSyncManager.getInstance().setWriteFormatKh(b);
            }
        });

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings are already saved by the switch listeners, so closing is all that
                // is left to do.
                dismiss();
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding.unbind();
    }

    /**
     * Runs once the dialog window exists: it centres the window and sets only its width to match
     * the parent, so the height keeps its current value.
     */
    @Override
    public void onStart() {
        super.onStart();


        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics d = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(d); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.gravity = Gravity.CENTER;
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(p);
    }

    /**
     * Callback type with a format code; onFormatChanged is not called anywhere in this class.
     */
    public static interface FormatListener {
        void onFormatChanged(int format);
    }

}
