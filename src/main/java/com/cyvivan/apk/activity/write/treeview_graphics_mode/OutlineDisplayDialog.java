/*
 * Builds the whole dialog in code: three labelled seek bars, then a horizontal radio group for the
 * layout mode, all inside a scroll view so the content can scroll when space is short. Each bar
 * stores its value as an offset from the minimum, so its progress runs from 0 to max minus min.
 * Confirm adds each minimum back, reads the mode from the checked button's tag, and passes all
 * four values to the host activity in one call.
 */
package com.cyvivan.apk.activity.write.treeview_graphics_mode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyvivan.apk.R;

/**
 * Display settings of the mind-map outline: title size, gap between siblings, sidebar width and
 * layout mode. The current values come in the arguments "font", "gap", "sidebarPercent" and
 * "layoutMode"; on confirm they go back to the host activity, which implements
 * OnSettingsChangedListener. Cancel changes nothing.
 */
public class OutlineDisplayDialog extends DialogFragment {

    /**
     * Inclusive bounds of each setting. The font bar, for example, gets a maximum progress of 30 -
     * 10 = 20.
     */
    private static final int FONT_MIN = 10;
    private static final int FONT_MAX = 30;
    private static final int GAP_MIN = 8;
    private static final int GAP_MAX = 64;
    private static final int SIDEBAR_MIN = 10;
    private static final int SIDEBAR_MAX = 80;
    // Labels in the order of TreeLayoutCalculator's modes 0, 1 and 2.
    private static final String[] MODE_LABELS = {"向右展开", "左右展开", "根在上方"};

    public interface OnSettingsChangedListener {
        void onSettingsChanged(float fontSize, float verticalGap, int sidebarPercent, int layoutMode);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // With no arguments, the defaults apply: font 15, gap 24, sidebar 25 and mode 0.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), 0);
        // Font and gap arrive as floats and are rounded for the bar, so a stored 15.6 opens at 16.
        SeekBar font = addSeekBar(content, "字号", "", FONT_MIN, FONT_MAX,
                Math.round(args.getFloat("font", 15f)));
        SeekBar gap = addSeekBar(content, "同级间距", "dp", GAP_MIN, GAP_MAX,
                Math.round(args.getFloat("gap", 24f)));
        SeekBar sidebar = addSeekBar(content, "导航宽度", "%", SIDEBAR_MIN, SIDEBAR_MAX,
                args.getInt("sidebarPercent", 25));
        RadioGroup modes = new RadioGroup(requireContext());
        modes.setOrientation(RadioGroup.HORIZONTAL);
        // The button whose index equals this value starts checked.
        int mode = TreeLayoutCalculator.normalizeMode(args.getInt("layoutMode", 0));
        for (int i = 0; i < MODE_LABELS.length; i++) {
            RadioButton button = new RadioButton(requireContext());
            // Each button needs a unique id so that check() and getCheckedRadioButtonId() can find
            // it.
            button.setId(View.generateViewId());
            button.setText(MODE_LABELS[i]);
            // The button's index is its mode number, read back on confirm.
            button.setTag(i);
            button.setTextColor(getResources().getColor(R.color.TEXT));
            modes.addView(button);
            if (i == mode) {
                modes.check(button.getId());
            }
        }
        content.addView(label("布局"));
        content.addView(modes);
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(content);
        return new AlertDialog.Builder(requireContext())
                .setTitle("显示设置")
                .setView(scroll)
                .setPositiveButton("确定", (dialog, which) -> {
                    // With no button checked, the id is View.NO_ID and the lookup gives null. The
                    // mode read when the dialog opened is then kept.
                    View checked = modes.findViewById(modes.getCheckedRadioButtonId());
                    // Adding the minimum undoes the bar's offset. A gap bar at progress 16 gives
                    // 16 + 8 = 24.
                    notifyChanged(font.getProgress() + FONT_MIN, gap.getProgress() + GAP_MIN,
                            sidebar.getProgress() + SIDEBAR_MIN,
                            checked == null ? mode : (Integer) checked.getTag());
                })
                .setNegativeButton("取消", null)
                .create();
    }

    private void notifyChanged(float fontSize, float verticalGap, int sidebarPercent, int layoutMode) {
        // A host that does not implement the listener receives nothing, so confirming changes
        // nothing.
        if (getActivity() instanceof OnSettingsChangedListener) {
            ((OnSettingsChangedListener) getActivity())
                    .onSettingsChanged(fontSize, verticalGap, sidebarPercent, layoutMode);
        }
    }

    /**
     * A bar from min to max (progress + min), with a label showing the value as it moves.
     */
    private SeekBar addSeekBar(LinearLayout content, String name, String unit, int min, int max, int value) {
        TextView label = label("");
        SeekBar bar = new SeekBar(requireContext());
        bar.setMax(max - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(name + " " + (progress + min) + unit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Out-of-range values are clamped first. A sidebar of 100 becomes 80, which is progress
        // 70.
        bar.setProgress(Math.max(min, Math.min(max, value)) - min);
        // The label is set directly because a clamped value equal to the minimum leaves the
        // progress at 0, and that may not trigger onProgressChanged.
        label.setText(name + " " + (bar.getProgress() + min) + unit);
        content.addView(label);
        // A width of -1 is MATCH_PARENT, and the height is 40dp.
        content.addView(bar, new LinearLayout.LayoutParams(-1, dp(40)));
        return bar;
    }

    private TextView label(String text) {
        TextView label = new TextView(requireContext());
        label.setText(text);
        label.setTextSize(14);
        label.setTextColor(getResources().getColor(R.color.TEXT));
        label.setPadding(0, dp(8), 0, 0);
        return label;
    }

    private int dp(float value) {
        // Converts dp to whole pixels. At density 2, dp(20) is 40.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
