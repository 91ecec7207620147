/*
 * Unlike MagicIndicator's CommonNavigator, this stub has no adjust mode, so titles keep their own
 * widths and the row scrolls. It also hands its indicator title bounds and a float position, not
 * position data and page-scroll events.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CommonNavigator of MagicIndicator (net.lucode.hackware.magicindicator), which no
 * registry serves. Shows the adapter's title views in a horizontally scrolling row with the
 * adapter's indicator behind them. Page events move the indicator to the pager position, tell
 * each title how near the position is, mark the selected title and scroll it into view. Title
 * clicks are the titles' own listeners (the app's, which set the pager's page).
 */
public class CommonNavigator extends FrameLayout implements IPagerNavigator {

    private final HorizontalScrollView scrollView;
    private final FrameLayout content;
    private final LinearLayout titleLayout;
    private CommonNavigatorAdapter adapter;
    private final List<IPagerTitleView> titles = new ArrayList<>();
    private IPagerIndicator indicator;
    private int selectedIndex;
    private float position;
    private float lastPosition;
    private int scrollState;

    public CommonNavigator(Context context) {
        super(context);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        content = new FrameLayout(context);
        titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(titleLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        scrollView.addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        build();
    }

    @Override
    public void notifyDataSetChanged() {
        build();
    }

    private void build() {
        titleLayout.removeAllViews();
        titles.clear();
        if (indicator instanceof View) {
            content.removeView((View) indicator);
        }
        indicator = null;
        if (adapter == null) {
            return;
        }
        Context context = getContext();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = adapter.getTitleView(context, i);
            titles.add(title);
            if (title instanceof View) {
                titleLayout.addView((View) title,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        indicator = adapter.getIndicator(context);
        if (indicator instanceof View) {
            content.addView((View) indicator, 0,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (selectedIndex >= count) {
            selectedIndex = Math.max(0, count - 1);
        }
        position = selectedIndex;
        lastPosition = position;
        markSelected();
        applyPosition();
        requestLayout();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position + positionOffset;
        applyPosition();
    }

    @Override
    public void onPageSelected(int position) {
        selectedIndex = position;
        markSelected();
        if (scrollState == 0) {
            // With no scroll under way nothing else moves the position there.
            this.position = position;
            applyPosition();
        }
        scrollToTitle(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    private void markSelected() {
        for (int i = 0; i < titles.size(); i++) {
            if (i == selectedIndex) {
                titles.get(i).onSelected(i, titles.size());
            } else {
                titles.get(i).onDeselected(i, titles.size());
            }
        }
    }

    /**
     * A title one page or more from the position is fully left; the one under it fully entered.
     */
    private void applyPosition() {
        int count = titles.size();
        if (count == 0) {
            return;
        }
        float current = Math.max(0, Math.min(count - 1, position));
        boolean leftToRight = current >= lastPosition;
        lastPosition = current;
        for (int i = 0; i < count; i++) {
            float near = Math.max(0f, 1f - Math.abs(current - i));
            if (near >= 0.5f) {
                titles.get(i).onEnter(i, count, near, leftToRight);
            } else {
                titles.get(i).onLeave(i, count, 1f - near, leftToRight);
            }
        }
        if (indicator != null) {
            indicator.onPositionChanged(current);
        }
    }

    private void scrollToTitle(int index) {
        if (index < 0 || index >= titleLayout.getChildCount() || scrollView.getWidth() == 0) {
            return;
        }
        View title = titleLayout.getChildAt(index);
        int center = title.getLeft() + title.getWidth() / 2;
        scrollView.smoothScrollTo(Math.max(0, center - scrollView.getWidth() / 2), 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (indicator == null) {
            return;
        }
        List<RectF> bounds = new ArrayList<>();
        for (int i = 0; i < titleLayout.getChildCount(); i++) {
            bounds.add(textBounds(titleLayout.getChildAt(i)));
        }
        indicator.onTitleBoundsChanged(bounds);
        applyPosition();
    }

    /**
     * A text title's text area (its text centred in its padding), else the whole title view.
     */
    private RectF textBounds(View title) {
        // In MagicIndicator, measurable titles report their own content bounds; here the navigator
        // measures a TextView's text with its paint, and any other title view counts as its whole
        // box.
        float left = titleLayout.getLeft() + title.getLeft();
        float top = titleLayout.getTop() + title.getTop();
        if (!(title instanceof TextView)) {
            return new RectF(left, top, left + title.getWidth(), top + title.getHeight());
        }
        TextView text = (TextView) title;
        float textWidth = text.getPaint().measureText(String.valueOf(text.getText()));
        Paint.FontMetrics metrics = text.getPaint().getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float centerX = left + text.getPaddingLeft()
                + (title.getWidth() - text.getPaddingLeft() - text.getPaddingRight()) / 2f;
        float centerY = top + text.getPaddingTop()
                + (title.getHeight() - text.getPaddingTop() - text.getPaddingBottom()) / 2f;
        return new RectF(centerX - textWidth / 2, centerY - textHeight / 2,
                centerX + textWidth / 2, centerY + textHeight / 2);
    }
}
