/*
 * Builds the whole popup in the constructor: colour swatches are packed into horizontal rows, then
 * one row of width buttons and a full-width find button are added, and the window is sized to
 * DraftFindPopup's width. Each click handler reads its listener field at click time, so the
 * setters can be called after construction, and a click with no listener set does nothing.
 * markWidth is the only state the popup updates itself. It bolds the width button that matches the
 * last pick, starting from DraftToolSettings.penSize.
 */
package com.cyvivan.apk.activity.write.draft.draw.pop_menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.draft.draw.helper.DraftToolSettings;
import com.cyvivan.apk.utils.TOOLS;

/**
 * Tool popup under the canvas menu button: rows of pen colours (DraftToolSettings.presetPenColors),
 * a row of pen widths, and the tool buttons (find). Each pick goes to its listener; the popup
 * stays open, and the page closes it. Same width as DraftFindPopup, so both line up under the
 * button.
 */
public class DraftToolPopup extends PopupWindow {

    /** Pen widths offered, in the units of DraftToolSettings.penSize. */
    private static final int[] PEN_WIDTHS = {1, 2, 3, 5, 8, 12};
    /**
     * Swatch i goes into row i / 7, so ten preset colours make two rows: seven swatches in the
     * first and three in the second.
     */
    private static final int COLORS_PER_ROW = 7;

    public enum ToolButton {
        BTN_FIND
    }

    public interface OnColorPickListener {
        void onColorPicked(String color);
    }

    public interface OnWidthPickListener {
        void onWidthPicked(int width);
    }

    public interface OnButtonClickListener {
        void onButtonClick(ToolButton button);
    }

    private OnColorPickListener colorPickListener;
    private OnWidthPickListener widthPickListener;
    private OnButtonClickListener buttonClickListener;
    private final LinearLayout widthRow;

    public DraftToolPopup(Activity context) {
        int pad = TOOLS.dip2px(context, 8);
        int cell = TOOLS.dip2px(context, 30);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        // 颜色
        String[] colors = DraftToolSettings.presetPenColors();
        // Stays null only until i = 0, because 0 % COLORS_PER_ROW == 0 creates the first row
        // before any swatch is added. With no preset colours, the loop adds no row at all.
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % COLORS_PER_ROW == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // A row is cell + pad tall, so each row leaves a gap of pad below its cell-sized
                // dots.
                content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell + pad));
            }
            View swatch = new View(context);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.parseColor(colors[i]));
            swatch.setBackground(dot);
            swatch.setContentDescription(colors[i]);
            // The lambda cannot capture colors[i] because i changes, so the colour is copied to an
            // effectively final local first.
            String color = colors[i];
            swatch.setOnClickListener(v -> {
                if (colorPickListener != null) colorPickListener.onColorPicked(color);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cell, cell);
            lp.rightMargin = pad / 2;
            row.addView(swatch, lp);
        }

        // 粗细
        widthRow = new LinearLayout(context);
        widthRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int width : PEN_WIDTHS) {
            Button btn = smallButton(context, String.valueOf(width));
            // The Integer tag is how markWidth later matches each button to its width.
            btn.setTag(width);
            btn.setOnClickListener(v -> {
                // The button is bolded before the listener is told, so the row shows the pick even
                // when no listener is set.
                markWidth(width);
                if (widthPickListener != null) widthPickListener.onWidthPicked(width);
            });
            // Width 0 with weight 1 splits the row evenly among the PEN_WIDTHS buttons.
            widthRow.addView(btn, new LinearLayout.LayoutParams(0, TOOLS.dip2px(context, 40), 1f));
        }
        content.addView(widthRow);
        // If penSize matches none of PEN_WIDTHS, every width button stays normal weight.
        markWidth(DraftToolSettings.penSize);

        // 工具按钮
        Button find = smallButton(context, "查找元素");
        find.setOnClickListener(v -> {
            if (buttonClickListener != null) buttonClickListener.onButtonClick(ToolButton.BTN_FIND);
        });
        content.addView(find, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TOOLS.dip2px(context, 44)));

        setContentView(content);
        setBackgroundDrawable(context.getDrawable(R.drawable.radius_draft_color_picker));
        setElevation(30f);
        setOutsideTouchable(true);
        setTouchable(true);
        setWidth(DraftFindPopup.getPopupWidth(context));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A transparent background replaces the default button background. setAllCaps(false) keeps the
     * label exactly as passed.
     */
    private static Button smallButton(Context context, String text) {
        Button btn = new Button(context);
        btn.setText(text);
        btn.setTextSize(15);
        btn.setAllCaps(false);
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(context.getColor(R.color.TEXT));
        btn.setBackgroundColor(Color.TRANSPARENT);
        return btn;
    }

    /** The chosen width is shown bold. */
    private void markWidth(int width) {
        // Casts every child to Button and unboxes its tag, which holds because the constructor
        // adds only tagged width buttons to widthRow.
        for (int i = 0; i < widthRow.getChildCount(); i++) {
            Button b = (Button) widthRow.getChildAt(i);
            b.setTypeface(null, ((Integer) b.getTag()) == width ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public void setOnColorPickListener(OnColorPickListener listener) {
        this.colorPickListener = listener;
    }

    public void setOnWidthPickListener(OnWidthPickListener listener) {
        this.widthPickListener = listener;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }
}
