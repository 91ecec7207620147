/*
 * Shows a modal dialog with three seek bars that preview body-text size, line spacing and
 * left/right margin, and returns the chosen values through BodyTextStyleCallback when the commit
 * button is tapped. onCreateView reads the starting values from the fragment arguments, turns each
 * into a seek bar position, and wires listeners that refresh the labels while the user drags. The
 * commit handler converts the bar positions back into values and passes them to the callback, so
 * setCallback must be called before the user can commit. onStart sizes the window, and
 * onDestroyView releases the view references bound in onCreateView.
 */
package com.cyvivan.apk.activity.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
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

public class PopSetBodyTextStyleFragment extends DialogFragment {
    Unbinder unbinder;
    private BodyTextStyleCallback callback;
    @BindView(R.id.pop_set_body_text_size_intro)
    TextView textSizeTV;
    @BindView(R.id.pop_set_body_text_size_seekBar)
    SeekBar sizeSeekBar;
    @BindView(R.id.pop_set_body_text_line_space)
    TextView textLineSpaceTV;
    @BindView(R.id.pop_set_body_text_padding_seekBar)
    SeekBar textLineSpaceSeekBar;
    @BindView(R.id.pop_set_body_text_lr_space)
    TextView textLRSpaceTV;
    @BindView(R.id.pop_set_body_text_lr_space_seekBar)
    SeekBar textLRSpaceSeekBar;
    @BindView(R.id.pop_set_body_text_size_commit)
    Button commitBtn;
    /**
     * Text size is stored as progress plus this offset, so progress 0 means size 10 and a size of
     * 18 sits at progress 8.
     */
    private int sizeOffset = 10;
    /**
     * Margin used when the arguments carry no "textLRSpace"; the margin maps to progress one to
     * one.
     */
    private int defaultLrSpace = 26;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_set_body_text_style, null);
        unbinder = ButterKnife.bind(this, view);
        // Dialog setup runs before the view is returned; Android requires requestWindowFeature to
        // be called before the dialog's content is added. Neither back press nor an outside touch
        // closes it, so the commit button is the only way out.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        Bundle args = getArguments();

        // With a textSize of 18, the bar is set to 18 - 10 = 8, and the label is drawn at size 18
        // so it previews itself.
        int textSize = args.getInt("textSize", 0);
        sizeSeekBar.setProgress(textSize - sizeOffset);
        textSizeTV.setTextSize(textSize);
        textSizeTV.setText("设置字体大小 " + textSize);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverses the mapping on each drag step: progress 8 gives size 18, which sets
                // both the preview size and the label number.
                textSizeTV.setTextSize(progress + sizeOffset);
                textSizeTV.setText("设置字体大小 " + (progress + sizeOffset));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        float textLineSpace = args.getFloat("textLineSpace", 1.0f);
        textLineSpaceTV.setText("行间距 " + String.format("%.2f", textLineSpace));
        // Line spacing maps to progress as (space - 1) * 100, rounded. For example, 1.25 gives
        // 25 and 1.254 also gives 25.
        textLineSpaceSeekBar.setProgress(Math.round((textLineSpace - 1.0f) * 100));
        textLineSpaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping above: progress 25 gives 25 / 100 + 1 = 1.25, shown with
                // two decimals.
                textLineSpaceTV.setText("行间距 " + String.format("%.2f", progress / 100.0f + 1.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The margin needs no offset; a stored 26 puts the bar at 26, and the label shows that
        // same number.
        int textLRSpace = args.getInt("textLRSpace", defaultLrSpace);
        textLRSpaceTV.setText("左右边距 " + textLRSpace);
        textLRSpaceSeekBar.setProgress(textLRSpace);
        textLRSpaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textLRSpaceTV.setText("左右边距  " + progress);
                Log.d("appdev", "" + progress);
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
                // Reads the current bar positions rather than the starting arguments, so an
                // untouched bar returns its loaded value (line spacing only to two decimals). For
                // example, positions 8, 25 and 26 give onConfirm(18, 1.25f, 26).
                callback.onConfirm(sizeSeekBar.getProgress() + sizeOffset, textLineSpaceSeekBar.getProgress() / 100.0f + 1, textLRSpaceSeekBar.getProgress());
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields once the view is gone; a second unbind would throw
        // IllegalStateException, so this must run once per bind.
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

        // The boolean argument picks the height: true wraps the content, and false or absent fills
        // the screen. The width always fills the screen.
        if (Boolean.valueOf(getArguments().getBoolean("setInputBriefGone", false))) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        window.setAttributes(params);
    }

    /**
     * Must be set before commit is tapped, because the click handler calls the callback without a
     * null check.
     */
    public void setCallback(BodyTextStyleCallback callback) {
        this.callback = callback;
    }

    public interface BodyTextStyleCallback {
        /**
         * size is in the same units passed to setTextSize, and lineSpace is at least 1.0 because
         * progress is never negative.
         */
        void onConfirm(int size, float lineSpace, int lrSpace);
    }
}
