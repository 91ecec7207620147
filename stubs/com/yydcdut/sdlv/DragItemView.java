package com.yydcdut.sdlv;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Part of the SlideAndDragListView stand-in (com.yydcdut.sdlv; no registry serves the library).
 * One row: the adapter's view in front, the menu buttons behind it at the right. Sliding moves the
 * adapter's view to the left and uncovers the buttons. In drag state the row is tinted.
 */
class DragItemView extends FrameLayout {

    private static final int DRAG_TINT = 0x22000000;

    private final LinearLayout menuView;
    private View contentView;
    private Menu boundMenu;
    private float slideOffset;
    private boolean open;
    private boolean dragState;
    private Drawable backgroundBeforeDrag;

    DragItemView(Context context) {
        super(context);
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        menuView.setVisibility(INVISIBLE);
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
    }

    View getContentView() {
        return contentView;
    }

    /**
     * The view spans the row's width and keeps its own height; the adapter may have given it new
     * layout params since the last time.
     */
    void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof LayoutParams)) {
            int height = params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        if (view == contentView) {
            view.setLayoutParams(params);
            return;
        }
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, params);
        view.setTranslationX(slideOffset);
    }

    /**
     * Builds the buttons again only when the menu changed. Each button's tag is its index.
     */
    void bindMenu(Menu menu, OnClickListener onButtonClick) {
        if (menu == boundMenu) {
            return;
        }
        boundMenu = menu;
        menuView.removeAllViews();
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.getItems().size(); i++) {
            MenuItem item = menu.getItems().get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.text);
            button.setTextColor(item.textColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
            button.setSingleLine();
            button.setTag(i);
            button.setOnClickListener(onButtonClick);
            menuView.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    int getMenuWidth() {
        int width = 0;
        if (boundMenu != null) {
            for (MenuItem item : boundMenu.getItems()) {
                width += item.width;
            }
        }
        return width;
    }

    float getSlideOffset() {
        return slideOffset;
    }

    /**
     * Negative values move the adapter's view left.
     */
    void setSlideOffset(float offset) {
        slideOffset = offset;
        if (contentView != null) {
            contentView.setTranslationX(offset);
        }
        menuView.setVisibility(offset != 0 ? VISIBLE : INVISIBLE);
    }

    boolean isOpen() {
        return open;
    }

    void setOpen(boolean open) {
        this.open = open;
    }

    void beginDragState() {
        if (dragState) {
            return;
        }
        dragState = true;
        setSlideOffset(0);
        backgroundBeforeDrag = getBackground();
        ViewBackgroundUtils.setBackground(this, new ColorDrawable(DRAG_TINT));
    }

    void endDragState() {
        if (!dragState) {
            return;
        }
        dragState = false;
        ViewBackgroundUtils.setBackground(this, backgroundBeforeDrag);
        backgroundBeforeDrag = null;
    }
}
