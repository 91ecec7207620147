/*
 * Dialog that edits drawing-tool settings held in static fields of DraftToolSettings, saving them
 * after every single change rather than on close. onCreateView binds the views, restores each
 * control from the current settings, and only then attaches listeners. In each radio group the
 * checked button is coloured TEXT and the previously checked one BG, tracked in a selected field
 * per group. The commit button only notifies the OnCommitListener and closes, and onStart
 * stretches the window to screen width and centres it.
 */
package com.cyvivan.apk.activity.write.draft.draw.pop_menu;

import android.annotation.SuppressLint;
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
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.draft.draw.helper.DraftToolSettings;

public class PopDraftSetting extends androidx.fragment.app.DialogFragment {

    @BindView(R.id.draft_setting_sw_finger_drag)
    SwitchCompat fingerSW;
    @BindView(R.id.draft_setting_commit_btn)
    Button commitBtn;
    @BindView(R.id.draft_setting_line_smooth)
    SeekBar lineSmoothSB;
    @BindView(R.id.draft_setting_line_smooth_tv)
    TextView lineSmoothTV;

    @BindView(R.id.draft_setting_group_render)
    RadioGroup renderRG;
    /**
     * Button currently coloured as selected in the render group; it stays null when no stored
     * level matched, so the first change has nothing to reset.
     */
    RadioButton selectedRenderBtn;

    @BindView(R.id.draft_setting_group_double_click)
    RadioGroup doubleClickRG;
    RadioButton selectedDoubleClickBtn;

    @BindView(R.id.draft_setting_is_use_event_predictor)
    CheckBox isUseEventPredictor;

    @BindView(R.id.draft_setting_3p_click)
    CheckBox finger3PBtn;

    @BindView(R.id.draft_setting_auto_save_group)
    RadioGroup autoSaveRG;
    RadioButton selectedAutoSaveBtn;

    Unbinder unbinder;

    /**
     * Set through setCommitListener; the commit button calls it directly, so it must be set before
     * the user can press commit.
     */
    private PopDraftSetting.OnCommitListener commitListener;

    @SuppressLint("NonConstantResourceId")
    private void onRenderChanged(RadioGroup renderGroup, int id) {
        int lastId=renderGroup.getCheckedRadioButtonId();
        RadioButton ibtn = renderGroup.findViewById(lastId);
        ibtn.setTextColor(getContext().getColor(R.color.TEXT));

        // Resets the previously highlighted button before the field is pointed at the new one.
        if(selectedRenderBtn!=null) selectedRenderBtn.setTextColor(getContext().getColor(R.color.BG));
        selectedRenderBtn=ibtn;

        if (lastId == R.id.draft_setting_group_render_l1) {
            DraftToolSettings.renderLevelIndex = 0;
        } else if (lastId == R.id.draft_setting_group_render_l2) {
            DraftToolSettings.renderLevelIndex = 1;
        } else if (lastId == R.id.draft_setting_group_render_l3) {
            DraftToolSettings.renderLevelIndex = 2;
        } else if (lastId == R.id.draft_setting_group_render_l4) {
            DraftToolSettings.renderLevelIndex = 3;
        }
        // getContext returns null once the fragment is detached; the new value then stays in
        // memory without being saved.
        if (getContext() != null) {
            DraftToolSettings.save(getContext());
        }
    }

    @SuppressLint("NonConstantResourceId")
    private void onDoubleClickChanged(RadioGroup group, int id) {
        int fid=group.getCheckedRadioButtonId();
        RadioButton ibtn =group.findViewById(fid);
        ibtn.setTextColor(getContext().getColor(R.color.TEXT));
        if(selectedDoubleClickBtn!=null) selectedDoubleClickBtn.setTextColor(getContext().getColor(R.color.BG));
        selectedDoubleClickBtn=ibtn;

        if (fid == R.id.draft_setting_group_double_click_l1) {
            DraftToolSettings.doubleAction = 0L;
        } else if (fid == R.id.draft_setting_group_double_click_l2) {
            DraftToolSettings.doubleAction = 1L;
        }
        if (getContext() != null) {
            DraftToolSettings.save(getContext());
        }
    }

    @SuppressLint("NonConstantResourceId")
    private void onAutoSaveChanged(RadioGroup group, int id){
        int fid=group.getCheckedRadioButtonId();
        RadioButton ibtn =group.findViewById(fid);
        ibtn.setTextColor(getContext().getColor(R.color.TEXT));
        if(selectedAutoSaveBtn!=null) selectedAutoSaveBtn.setTextColor(getContext().getColor(R.color.BG));
        selectedAutoSaveBtn=ibtn;

        if(fid==R.id.draft_setting_auto_save_1){
            DraftToolSettings.autoSaveInterval=1;
        }else if(fid==R.id.draft_setting_auto_save_2){
            DraftToolSettings.autoSaveInterval=3;
        }else if(fid==R.id.draft_setting_auto_save_3){
            DraftToolSettings.autoSaveInterval=5;
        }
        if (getContext() != null) {
            DraftToolSettings.save(getContext());
        }
    }

    /**
     * Checks a button and colours it as selected but leaves the group's selected field to the
     * caller.
     */
    private void selectRadio(RadioButton btn){
        btn.setChecked(true);
        btn.setTextColor(getContext().getColor(R.color.TEXT));
    }

    /**
     * Same behaviour as selectRadio; used by the render and double-click groups.
     */
    private void selectRadioButton(RadioButton ibtn){
        ibtn.setChecked(true);
        ibtn.setTextColor(getContext().getColor(R.color.TEXT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.w_draft_pop_setting, null);
        // Fills the @BindView fields; the returned Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        // Transparent background and no title, so only the inflated layout is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a touch outside closes the dialog, which leaves the commit
        // button as the way out.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        //判断选项是否选中
        fingerSW.setChecked(DraftToolSettings.isUseFingerDraw);
        // A click listener rather than a change listener, so the setChecked restore above saves
        // nothing; each user toggle writes isUseFingerDraw and saves.
        fingerSW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fingerSW.isChecked()){
                    DraftToolSettings.isUseFingerDraw=true;
                }else{
                    DraftToolSettings.isUseFingerDraw=false;
                }
                if(getContext()!=null){
                    DraftToolSettings.save(getContext());
                }
            }
        });

        //画笔优化级别
        lineSmoothSB.setMax(10);
        lineSmoothSB.setMin(1);
        lineSmoothSB.setProgress(DraftToolSettings.strokeSmoothLevel);
        lineSmoothTV.setText(String.valueOf(DraftToolSettings.strokeSmoothLevel));
        lineSmoothSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lineSmoothTV.setText(String.valueOf(progress));
                // Fires at every step while dragging, so each intermediate value is written and
                // saved.
                DraftToolSettings.strokeSmoothLevel=progress;
                if(getContext()!=null){
                    DraftToolSettings.save(getContext());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        //设置渲染等级
        if (DraftToolSettings.renderLevelIndex == 0) {
            selectedRenderBtn=view.findViewById(R.id.draft_setting_group_render_l1);
            selectRadioButton(selectedRenderBtn);
        } else if (DraftToolSettings.renderLevelIndex == 1) {
            selectedRenderBtn=view.findViewById(R.id.draft_setting_group_render_l2);
            selectRadioButton(selectedRenderBtn);
        } else if (DraftToolSettings.renderLevelIndex == 2) {
            selectedRenderBtn=view.findViewById(R.id.draft_setting_group_render_l3);
            selectRadioButton(selectedRenderBtn);
        } else if (DraftToolSettings.renderLevelIndex == 3) {
            selectedRenderBtn=view.findViewById(R.id.draft_setting_group_render_l4);
            selectRadioButton(selectedRenderBtn);
        }
        // Attached only after the restore above.
        renderRG.setOnCheckedChangeListener((radioGroup, i) -> PopDraftSetting.this.onRenderChanged(radioGroup,i));

        //设置双击样式
        if (DraftToolSettings.doubleAction == 0) {
            selectedDoubleClickBtn=view.findViewById(R.id.draft_setting_group_double_click_l1);
            selectRadioButton(selectedDoubleClickBtn);
        } else if (DraftToolSettings.doubleAction == 1) {
            selectedDoubleClickBtn=view.findViewById(R.id.draft_setting_group_double_click_l2);
            selectRadioButton(selectedDoubleClickBtn);
        }
        doubleClickRG.setOnCheckedChangeListener((radioGroup,i)->PopDraftSetting.this.onDoubleClickChanged(radioGroup,i));

        //设置三指点击样式
        if(DraftToolSettings.isAutoSaveEnabled){
            finger3PBtn.setChecked(true);
            finger3PBtn.setTextColor(getContext().getColor(R.color.TEXT));
        }
        finger3PBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recolours from the state after the click, then stores that same state.
                if(finger3PBtn.isChecked()){
                    finger3PBtn.setTextColor(getContext().getColor(R.color.TEXT));
                }else {
                    finger3PBtn.setTextColor(getContext().getColor(R.color.BG));
                }
                DraftToolSettings.isAutoSaveEnabled=finger3PBtn.isChecked();
                if(getContext()!=null){
                    DraftToolSettings.save(getContext());
                }
            }
        });

        //是否使用 Android 事件预测器
        if (DraftToolSettings.isPalmRejectEnabled) {
            isUseEventPredictor.setChecked(true);
            isUseEventPredictor.setTextColor(getContext().getColor(R.color.TEXT));
        }
        isUseEventPredictor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUseEventPredictor.isChecked()) {
                    isUseEventPredictor.setTextColor(getContext().getColor(R.color.TEXT));
                } else {
                    isUseEventPredictor.setTextColor(getContext().getColor(R.color.BG));
                }
                DraftToolSettings.isPalmRejectEnabled = isUseEventPredictor.isChecked();
                if (getContext() != null) {
                    DraftToolSettings.save(getContext());
                }
            }
        });

        //自动保存间隔选择
        if(DraftToolSettings.autoSaveInterval==1){
            selectedAutoSaveBtn=view.findViewById(R.id.draft_setting_auto_save_1);
            selectRadio(selectedAutoSaveBtn);
        }else if(DraftToolSettings.autoSaveInterval==3){
            selectedAutoSaveBtn=view.findViewById(R.id.draft_setting_auto_save_2);
            selectRadio(selectedAutoSaveBtn);
        } else if(DraftToolSettings.autoSaveInterval==5){
            selectedAutoSaveBtn=view.findViewById(R.id.draft_setting_auto_save_3);
            selectRadio(selectedAutoSaveBtn);
        }
        autoSaveRG.setOnCheckedChangeListener((group,i)-> PopDraftSetting.this.onAutoSaveChanged(group,i));

        //退出
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called first, then the dialog closes; every setting was already
                // saved as it changed.
                commitListener.onCommit();
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields once the view is gone; it pairs with the bind in
        // onCreateView, and a second unbind would throw.
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the dialog window exists; MATCH_PARENT width with centre gravity stretches
        // the dialog across the screen while its height is left as the window had it.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics displayMetrics=new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(params);
    }

    //点击确认按钮时的回调
    public interface OnCommitListener {
        /**
         * Called when the commit button is pressed, just before the dialog dismisses itself.
         */
        void onCommit();
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setCommitListener(OnCommitListener commitListener){
        this.commitListener=commitListener;
    }

}
