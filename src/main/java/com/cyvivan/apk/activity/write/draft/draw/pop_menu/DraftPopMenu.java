/*
 * Holds two menu forms in one popup, both reporting a chosen index through MenuItemListener. The
 * first is a horizontal strip built by addItem calls and placed centered above a point by showAt,
 * or by showClampedAt, which keeps it inside the anchor's visible area. The second is
 * showWithOverlay, which swaps the content for a full-screen MenuFrameLayout holding a 3×3 grid of
 * eight buttons that sits above the touch point. That layout lets only the first tap count and
 * delays the dismissal. contentWidth and itemHeight, set by addItem, are what the strip placement
 * uses.
 */
package com.cyvivan.apk.activity.write.draft.draw.pop_menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

public class DraftPopMenu extends PopupWindow {

    private View contentView;

    private final LinearLayout container;

    MenuItemListener listener;
    /**
     * contentWidth is the total pixel width of the strip's buttons and separators. itemHeight is
     * one button's pixel height. Both are set by addItem.
     */
    public int contentWidth = 0;
    public int itemHeight = 0;

    public DraftPopMenu(Activity context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.w_draft_pop_menu_window,null);

        container = contentView.findViewById(R.id.draft_pop_menu_ll);
        container.setAlpha(0.87f);
        setContentView(contentView);
        setBackgroundDrawable(context.getDrawable(R.drawable.radius_draft_color_picker));
        setElevation(30f);
        setOutsideTouchable(true);
        setTouchable(true);
        Point size = new Point();
        context.getWindowManager().getDefaultDisplay().getSize(size);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void dispatchItemClick(View view) {

        // The tag is the idx given to addItem. The listener is not null-checked here, so
        // setListener must come before any strip button is tapped.
        listener.onMenuItemSelected((Integer) view.getTag());
    }

    /**
     * Returns the bottom-centre of the content view in screen coordinates, for example (x+w/2,
     * y+h).
     */
    public CGPoint getContentLocation() {
        int[] location = new int[2];
        getContentView().getLocationOnScreen(location);
        return new CGPoint(
                location[0] + getContentView().getWidth() / 2f,
                location[1] + getContentView().getHeight());
    }

    /**
     * Calls must start at idx 0, which clears the strip and resets contentWidth. Each later idx
     * first adds a 1 dp separator. At density 2, three items of width 60 give 3×120 + 2×2 = 364
     * px.
     */
    public void addItem(Context context, String title, int width, boolean bold, int idx) {
        int itemW = TOOLS.dip2px(context, width);
        int itemH = TOOLS.dip2px(context, 44);
        int sep = TOOLS.dip2px(context, 1);
        if (idx == 0){
            container.removeAllViews();
            contentWidth = 0;
        }
        contentWidth += itemW;
        itemHeight = itemH;
        if (idx != 0){
            LinearLayout tmp = new LinearLayout(context);
            tmp.setBackgroundColor(context.getColor(R.color.TAGBG));
            tmp.setLayoutParams(new LinearLayout.LayoutParams(sep, itemH));
            container.addView(tmp);
            contentWidth += sep;
        }
        Button btn = new Button(context);
        btn.setText(title);
        btn.setTextSize(15);
        btn.setTextColor(context.getColor(R.color.TEXT));
        if (bold){
            btn.getPaint().setFakeBoldText(true);
        }
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setTag(idx);
        btn.setLayoutParams(new LinearLayout.LayoutParams(itemW, itemH));
        container.addView(btn);
        btn.setOnClickListener(v -> dispatchItemClick(v));
    }

    public void setListener(MenuItemListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor, CGPoint startPoint) {

        // The strip is centred on startPoint.x with its top one item height above startPoint.y.
        // For example, (500, 800) with width 364 and height 88 gives (318, 712).
        showAtLocation(anchor, Gravity.NO_GRAVITY,
                Math.round(startPoint.x) - contentWidth/2, Math.round(startPoint.y - itemHeight));
    }

    public void showClampedAt(View anchor, CGPoint startPoint, View topBarView) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int left = loc[0];
        int top = loc[1];

        Rect bounds = new Rect();
        anchor.getWindowVisibleDisplayFrame(bounds);
        // Converts the visible frame into anchor-relative coordinates and clips it to the anchor's
        // own size.
        bounds.offset(-left, -top);
        bounds.intersect(0, 0, anchor.getWidth(), anchor.getHeight());
        if (topBarView != null) {
            int[] topBarLoc = new int[2];
            topBarView.getLocationOnScreen(topBarLoc);
            // When a top bar is given, the area starts below the bar's bottom edge.
            bounds.top = Math.max(bounds.top, topBarLoc[1] + topBarView.getHeight() - top);
        }
        int margin = TOOLS.dip2px(anchor.getContext(), 12);
        bounds.inset(margin, margin);

        // The centre is clamped to [left + w/2, right − w/2] and y to [top + itemHeight, bottom].
        // If the area is narrower than the strip, max wins and the strip's left edge sits at
        // bounds.left.
        float centerX = Math.max(bounds.left + contentWidth / 2f, Math.min(bounds.right - contentWidth / 2f, startPoint.x));
        float y = Math.max(bounds.top + itemHeight, Math.min(bounds.bottom, startPoint.y));
        showAt(anchor, new CGPoint(centerX, y));
    }

    public void showWithOverlay(View anchor, CGPoint startPoint, View blockerView) {
        // This replaces the strip content and its sizing for this popup instance. After this call,
        // strip items added earlier are no longer shown.
        setContentView(new MenuFrameLayout(anchor, startPoint, blockerView));
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setElevation(0f);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
    }

    private class MenuFrameLayout extends FrameLayout {
        private final View anchorView;
        private final View blockerView;
        private final CGPoint touchPoint;
        private final FrameLayout grid;
        private final int itemSize;
        private final int gap;
        private final int menuSize;
        private boolean actionTaken;
        private Runnable pendingDismiss;

        MenuFrameLayout(View anchor, CGPoint point, View blockerView) {
            super(anchor.getContext());
            this.anchorView = anchor;
            this.blockerView = blockerView;
            this.touchPoint = new CGPoint(point.x, point.y);
            this.itemSize = TOOLS.dip2px(getContext(), 44);
            this.gap = TOOLS.dip2px(getContext(), 1);
            // The grid is three cells and two gaps wide: at density 2, 3×88 + 2×2 = 268 px square.
            this.menuSize = itemSize * 3 + gap * 2;

            grid = new FrameLayout(getContext());
            grid.setBackground(getContext().getDrawable(R.drawable.radius_draft_color_picker));
            grid.setElevation(30f);
            grid.setClipToOutline(true);
            grid.setClickable(true);
            addView(grid, new LayoutParams(menuSize, menuSize));

            // Eight labels fill the 3×3 grid row by row, so the bottom-right cell stays empty. The
            // index i is what the listener receives.
            String[] labels = new String[]{"锚", "设", "章", "档", "稿", "感", "卷", "境"};
            String[] descs = new String[]{"添加锚点", "添加设定", "添加章节", "添加文档",
                    "添加内稿", "添加灵感", "添加分卷", "添加地图"};
            for (int i = 0; i < labels.length; i += 1) {
                MenuItemButton button = new MenuItemButton(getContext(), i);
                button.setText(labels[i]);
                button.setTextSize(15);
                button.setAlpha(0.87f);
                button.setPadding(0, 0, 0, 0);
                button.setMinWidth(0);
                button.setMinHeight(0);
                button.setContentDescription(descs[i]);
                int which = i;
                button.setOnClickListener(v -> onGridButtonClick(button, which, v));
                LayoutParams params = new LayoutParams(itemSize, itemSize);
                // Columns come from i % 3 and rows from i / 3. At density 2, i = 7 sits at left 90
                // px, top 180 px.
                params.leftMargin = (i % 3) * (itemSize + gap);
                params.topMargin = (i / 3) * (itemSize + gap);
                grid.addView(button, params);
            }

            for (int i = 1; i < 3; i += 1) {
                // Each divider starts one gap before the next cell, at 88 and 178 px at density 2,
                // filling the gaps between cells.
                addDivider(gap, menuSize, i * (itemSize + gap) - gap, 0);
                addDivider(menuSize, gap, 0, i * (itemSize + gap) - gap);
            }
        }

        private void addDivider(int width, int height, int left, int top) {
            View divider = new View(getContext());
            divider.setBackgroundColor(getContext().getColor(R.color.TAGBG));
            divider.setAlpha(0.87f);
            LayoutParams params = new LayoutParams(width, height);
            params.leftMargin = left;
            params.topMargin = top;
            grid.addView(divider, params);
        }

        private void onGridButtonClick(MenuItemButton button, int which, View view) {
            selectItem(button, which);
        }

        private void dismissWithSelection(int selection) {
            // This guard skips the listener if the popup was already dismissed or the layout
            // detached before the delayed callback ran.
            if (!isAttachedToWindow() || !DraftPopMenu.this.isShowing()) {
                return;
            }
            // The popup is dismissed before the listener is told the selection.
            DraftPopMenu.this.dismiss();
            if (DraftPopMenu.this.listener != null) {
                DraftPopMenu.this.listener.onMenuItemSelected(selection);
            }
        }

        private void selectItem(MenuItemButton button, int which) {
            if (actionTaken) {
                return;
            }
            // actionTaken makes only the first tap count. Together with onInterceptTouchEvent, it
            // blocks any further taps on the grid.
            actionTaken = true;
            button.setSelected(true);
            // The 150 ms delay lets the selected styling (bold and underline) show before the
            // popup closes.
            postDelayed(pendingDismiss = () -> dismissWithSelection(which), 150L);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Removing the pending callback prevents a dismiss and listener call after the overlay
            // has left the window.
            if (pendingDismiss != null) {
                removeCallbacks(pendingDismiss);
            }
            super.onDetachedFromWindow();
        }

        private class MenuItemButton extends Button {
            private boolean first;
            /**
             * drawableStateChanged can run from inside the Button constructor before first is
             * assigned. ready stays false until the constructor body sets it, so updateStyle is
             * skipped until then.
             */
            private boolean ready;
            MenuItemButton(Context context, int which) {
                super(context);
                first = which == 0;
                setBackgroundColor(Color.TRANSPARENT);
                setTextColor(context.getColor(R.color.TEXT));
                ready = true;
                updateStyle();
            }

            @Override
            protected void drawableStateChanged() {
                super.drawableStateChanged();
                if (!ready) {
                    return;
                }
                updateStyle();
            }

            private void updateStyle() {
                boolean selected = isPressed() || isSelected();
                // The first item (index 0) is always bold. Any item that is pressed or selected is
                // also bold and underlined. Otherwise the underline flag is cleared.
                setTypeface(Typeface.DEFAULT, first || selected ? Typeface.BOLD : Typeface.NORMAL);
                int flags = getPaintFlags();
                setPaintFlags(selected ? flags | Paint.UNDERLINE_TEXT_FLAG
                        : flags & ~Paint.UNDERLINE_TEXT_FLAG);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Once a choice is made, every later touch is taken from the grid buttons and sent to
            // onTouchEvent, which then does nothing because actionTaken is set.
            return actionTaken || super.onInterceptTouchEvent(event);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int[] anchorLocation = new int[2];
            int[] layoutLocation = new int[2];
            anchorView.getLocationOnScreen(anchorLocation);
            getLocationOnScreen(layoutLocation);
            // Starts from the anchor's on-screen rectangle, limited to the window's visible frame.
            Rect bounds = new Rect(anchorLocation[0], anchorLocation[1],
                    anchorLocation[0] + anchorView.getWidth(),
                    anchorLocation[1] + anchorView.getHeight());
            Rect visibleFrame = new Rect();
            anchorView.getWindowVisibleDisplayFrame(visibleFrame);
            bounds.intersect(visibleFrame);
            if (blockerView != null) {
                int[] blockerLocation = new int[2];
                blockerView.getLocationOnScreen(blockerLocation);
                // The usable area begins below the blocker view's bottom edge.
                bounds.top = Math.max(bounds.top, blockerLocation[1] + blockerView.getHeight());
            }
            // Converts the rectangle from screen coordinates into this layout's coordinates before
            // clipping to its size.
            bounds.offset(-layoutLocation[0], -layoutLocation[1]);
            bounds.intersect(0, 0, getWidth(), getHeight());
            int margin = TOOLS.dip2px(getContext(), 12);
            bounds.inset(margin, margin);
            // The grid is centred on the touch x, with its bottom edge at the touch y, then
            // clamped into the inset area. For example, a touch y of 300 with a 268 px grid would
            // put the top at 32; if the area's top is 100, it is moved to 100.
            int left2 = Math.round(Math.max(bounds.left, Math.min(bounds.right - menuSize,
                    touchPoint.x - layoutLocation[0] - menuSize / 2f)));
            int top2 = Math.round(Math.max(bounds.top, Math.min(bounds.bottom - menuSize,
                    touchPoint.y - layoutLocation[1] - menuSize)));
            grid.layout(left2, top2, left2 + menuSize, top2 + menuSize);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches on the grid's clickable area do not reach here. A finger lift anywhere else
            // closes the overlay without calling the listener.
            if (!actionTaken && event.getActionMasked() == MotionEvent.ACTION_UP) {
                DraftPopMenu.this.dismiss();
            }
            // Returning true for every event keeps the gesture here so that its ACTION_UP arrives.
            return true;
        }
    }

    public interface MenuItemListener {
        public void onMenuItemSelected(int menuId);
    }

}
