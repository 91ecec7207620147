/*
 * A text-size picker dialog: a seek bar sets the size, a label previews it live, and the commit
 * button passes the chosen size to a listener. onCreateView inflates and binds the views, starts
 * the bar from the "textSize" argument and wires the bar and button. onStart then sizes the
 * window, and onDestroyView releases the bindings. setSizeListener must be called before the
 * commit button is tapped, because onClick calls the listener with no check.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;

public class PopSetTextSizeFragment extends DialogFragment {
    @BindView(R.id.pop_set_text_size_intro)
    TextView intro;
    @BindView(R.id.pop_set_text_size_seekBar)
    SeekBar sizeSeekBar;
    @BindView(R.id.pop_set_text_size_commit)
    Button commitBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_set_text_size, null);
        unbinder = ButterKnife.bind(this,view);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both cancel paths turned off, the dismiss in the commit handler is the only way
        // shown here to close the dialog.
        getDialog().setCancelable(false);//点其他空白处不能取消对话框
        getDialog().setCanceledOnTouchOutside(false);

        int textSize = getArguments().getInt("textSize",0);
        // The bar's progress holds the offset above minTextSize, so a size of 16 becomes progress
        // 6.
        sizeSeekBar.setProgress(textSize - minTextSize);
        intro.setTextSize(textSize);
        intro.setText("设置字体大小 " + textSize);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds minTextSize back, so progress 0 previews size 10 and progress 6 previews
                // 16.
                intro.setTextSize(progress+minTextSize);
                intro.setText("设置字体大小 " + (progress+minTextSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the size with the offset restored, the same value the label shows, then
                // closes the dialog.
                sizeListener.onSizeChosen(sizeSeekBar.getProgress() + minTextSize);
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields bound in onCreateView; the binding throws if this runs a second
        // time.
        unbinder.unbind();
    }

    //如果对话框需要全屏
    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics d = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(d);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Chooses the window height: true gives wrap-content, and false or a missing argument
        // gives full height.
        Boolean setInputBriefGone = getArguments().getBoolean("setInputBriefGone", false);
        if (setInputBriefGone) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        dialogWindow.setAttributes(lp);
    }

    private OnSizeChosenListener sizeListener;
    Unbinder unbinder;
    /**
     * Smallest selectable size, and the fixed offset between the bar's progress and the text size.
     */
    private int minTextSize = 10;

    public void setSizeListener(OnSizeChosenListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public interface OnSizeChosenListener {
        public void onSizeChosen(int textSize);
    }
}
