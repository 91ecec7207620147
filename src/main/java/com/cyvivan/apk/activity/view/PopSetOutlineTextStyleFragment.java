/*
 * Shows a modal dialog with two seek bars that set outline title size and brief text size, and
 * reports both through OutlineTextStyleCallback when committed. onCreateView loads the starting
 * sizes from the arguments, places each bar at size minus sizeOffset, and updates a
 * self-previewing label as the bar moves. The commit button adds the offset back and hands both
 * sizes to the callback, which must be registered through setCallback beforehand. onStart sets the
 * window's size and placement, and onDestroyView releases the bound views.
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

public class PopSetOutlineTextStyleFragment extends DialogFragment {
    Unbinder unbinder;
    private OutlineTextStyleCallback callback;
    @BindView(R.id.pop_set_outline_title_size_intro)
    TextView titleSizeTV;
    @BindView(R.id.pop_set_outline_title_size_seekBar)
    SeekBar titleSizeSB;
    @BindView(R.id.pop_set_outline_brief_text_size)
    TextView briefSizeTV;
    @BindView(R.id.pop_set_outline_brief_text_size_seekBar)
    SeekBar briefSizeSB;
    @BindView(R.id.pop_set_outline_text_style_commit)
    Button commitBtn;
    /**
     * Both sizes share this offset: progress 0 means size 10 and progress 6 means size 16.
     */
    private int sizeOffset = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_set_outline_text_style, null);
        unbinder = ButterKnife.bind(this, view);
        // The window is made frameless and transparent and cannot be cancelled, so the dialog
        // closes only through the commit button.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        Bundle args = getArguments();

        // A missing "titleSize" falls back to the offset itself, which puts the bar at progress 0,
        // the smallest size.
        int titleSize = args.getInt("titleSize", sizeOffset);
        titleSizeSB.setProgress(titleSize - sizeOffset);
        titleSizeTV.setTextSize(titleSize);
        titleSizeTV.setText("标题大小 " + titleSize);
        titleSizeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each drag step resizes the label to offset plus progress, so it previews the
                // exact size that commit will report.
                titleSizeTV.setTextSize(sizeOffset + progress);
                titleSizeTV.setText("标题大小 " + (sizeOffset + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        int briefSize = args.getInt("briefSize", sizeOffset);
        briefSizeSB.setProgress(briefSize - sizeOffset);
        briefSizeTV.setTextSize(briefSize);
        briefSizeTV.setText("简介大小 " + briefSize);
        // The brief label is drawn at 54% opacity, so it previews lighter text than the title
        // label.
        briefSizeTV.setAlpha(0.54f);
        briefSizeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                briefSizeTV.setTextSize(sizeOffset + progress);
                briefSizeTV.setText("简介大小 " + (sizeOffset + progress));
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
            public void onClick(View v) {
                // Sends the bars' current positions plus the offset; an untouched bar returns
                // exactly the size it was loaded with. For example, positions 8 and 4 give
                // onConfirm(18, 14).
                callback.onConfirm(titleSizeSB.getProgress() + sizeOffset, briefSizeSB.getProgress() + sizeOffset);
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views; each bind allows only one unbind, so this must run once per
        // onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // When the argument is true the window wraps its content; otherwise it fills the screen
        // height. The width always fills the screen.
        if (Boolean.valueOf(getArguments().getBoolean("setInputBriefGone", false))) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        window.setAttributes(params);
    }

    /**
     * Must be called before commit is tapped, because the click handler uses the callback
     * directly.
     */
    public void setCallback(OutlineTextStyleCallback callback) {
        this.callback = callback;
    }

    public interface OutlineTextStyleCallback {
        void onConfirm(int titleSize, int briefSize);
    }
}
