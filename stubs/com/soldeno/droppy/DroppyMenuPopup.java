/*
 * The Builder collects items, callbacks and offsets, and build() turns them into a popup whose
 * constructor copies the item lists, so later builder calls do not reach a built popup. show()
 * does nothing while the window is showing; otherwise it rebuilds the columns each time and opens
 * a focusable, outside-touchable PopupWindow under the anchor. A second column is added only when
 * columnCount is above 1 and it has items. Dismissing the window, whether by an item click or a
 * touch outside, runs the dismiss callback.
 */
package com.soldeno.droppy;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DroppyMenuPopup of the Droppy fork (com.soldeno.droppy), which no registry serves.
 * A popup that shows its items under its anchor (or centred on it vertically), in one column or in
 * two. A click on an item closes the popup and calls the click callback with the item's id; the
 * id is the one given with setId, else the item's place among the clickable items counted over
 * both columns (separators are not counted). A long click goes to the long-click callback when it
 * takes that id; otherwise it is left to the normal click. Unless triggerOnAnchorClick(false),
 * build() makes a click on the anchor show the popup.
 */
public class DroppyMenuPopup {

    public interface OnDismissCallback {
        void call();
    }

    private final Context context;
    private final View anchor;
    private final List<DroppyMenuItemInterface> items;
    private final List<DroppyMenuItemInterface> secondColumnItems;
    private final int columnCount;
    private final DroppyClickCallbackInterface clickCallback;
    private final DroppyLongClickCallbackInterface longClickCallback;
    private final OnDismissCallback dismissCallback;
    private final boolean verticalCenterToAnchor;
    private int offsetX;
    private final int offsetY;
    private PopupWindow popupWindow;

    private DroppyMenuPopup(Builder builder) {
        this.context = builder.context;
        this.anchor = builder.anchor;
        this.items = new ArrayList<>(builder.items);
        this.secondColumnItems = new ArrayList<>(builder.secondColumnItems);
        this.columnCount = builder.columnCount;
        this.clickCallback = builder.clickCallback;
        this.longClickCallback = builder.longClickCallback;
        this.dismissCallback = builder.dismissCallback;
        this.verticalCenterToAnchor = builder.verticalCenterToAnchor;
        this.offsetX = builder.xOffset;
        this.offsetY = builder.yOffset;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void show() {
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        int[] nextId = {0};
        content.addView(column(items, nextId));
        if (columnCount > 1 && !secondColumnItems.isEmpty()) {
            content.addView(column(secondColumnItems, nextId));
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(6 * density);

        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(8 * density);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissCallback != null) {
                    dismissCallback.call();
                }
            }
        });
        int y = offsetY;
        // Centring example: with an anchor 40 px high, content 200 px high and offsetY 0, y is
        // -120. The popup's top then sits 80 px above the anchor's top, so both centres line up.
        if (verticalCenterToAnchor) {
            content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The drop-down places the popup's top at the anchor's bottom.
            y -= (anchor.getHeight() + content.getMeasuredHeight()) / 2;
        }
        popupWindow.showAsDropDown(anchor, offsetX, y);
    }

    private void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private LinearLayout column(List<DroppyMenuItemInterface> columnItems, int[] nextId) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (DroppyMenuItemInterface item : columnItems) {
            View view = item.render(context);
            if (item.isClickable()) {
                // Every clickable item advances the shared counter, even one that has its own id.
                // For example, items set to id 10, then unset, then unset get ids 10, 1 and 2.
                final int id = item.getId() >= 0 ? item.getId() : nextId[0];
                nextId[0]++;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (clickCallback != null) {
                            clickCallback.call(v, id);
                        }
                    }
                });
                if (longClickCallback != null) {
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!longClickCallback.shouldHandle(v, id)) {
                                return false;
                            }
                            dismiss();
                            longClickCallback.call(v, id);
                            return true;
                        }
                    });
                }
            }
            column.addView(view);
        }
        return column;
    }

    public static class Builder {

        private final Context context;
        private final View anchor;
        private final List<DroppyMenuItemInterface> items = new ArrayList<>();
        private final List<DroppyMenuItemInterface> secondColumnItems = new ArrayList<>();
        private int columnCount = 1;
        private DroppyClickCallbackInterface clickCallback;
        private DroppyLongClickCallbackInterface longClickCallback;
        private OnDismissCallback dismissCallback;
        private boolean triggerOnAnchorClick = true;
        private boolean verticalCenterToAnchor;
        private int xOffset;
        private int yOffset;

        public Builder(Context context, View anchor) {
            this.context = context;
            this.anchor = anchor;
        }

        public Builder addMenuItem(DroppyMenuItemInterface item) {
            items.add(item);
            return this;
        }

        public Builder addSecondColumnMenuItem(DroppyMenuItemInterface item) {
            secondColumnItems.add(item);
            return this;
        }

        public Builder addSeparator() {
            items.add(new DroppyMenuSeparator());
            return this;
        }

        public Builder setColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        public Builder setOnClick(DroppyClickCallbackInterface clickCallback) {
            this.clickCallback = clickCallback;
            return this;
        }

        public Builder setOnLongClick(DroppyLongClickCallbackInterface longClickCallback) {
            this.longClickCallback = longClickCallback;
            return this;
        }

        public Builder setOnDismissCallback(OnDismissCallback dismissCallback) {
            this.dismissCallback = dismissCallback;
            return this;
        }

        public Builder setXOffset(int xOffset) {
            this.xOffset = xOffset;
            return this;
        }

        public Builder setYOffset(int yOffset) {
            this.yOffset = yOffset;
            return this;
        }

        public Builder triggerOnAnchorClick(boolean triggerOnAnchorClick) {
            this.triggerOnAnchorClick = triggerOnAnchorClick;
            return this;
        }

        public Builder setVerticalCenterToAnchor(boolean verticalCenterToAnchor) {
            this.verticalCenterToAnchor = verticalCenterToAnchor;
            return this;
        }

        public DroppyMenuPopup build() {
            final DroppyMenuPopup popup = new DroppyMenuPopup(this);
            if (triggerOnAnchorClick) {
                anchor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.show();
                    }
                });
            }
            return popup;
        }
    }
}
