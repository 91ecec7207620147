/*
 * Unlike MagicIndicator's WrapPagerIndicator, the horizontal and vertical paddings are fixed at 12
 * and 6 dp, with no setters for them.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WrapPagerIndicator of MagicIndicator (net.lucode.hackware.magicindicator), which no
 * registry serves. Fills a rounded rectangle around the current title's text; between two pages
 * it lies between the two titles in proportion to the scroll.
 */
public class WrapPagerIndicator extends View implements IPagerIndicator {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<RectF> titleBounds = new ArrayList<>();
    private final RectF wrapRect = new RectF();
    private final float horizontalPadding;
    private final float verticalPadding;
    private float roundRadius;
    private float position;

    public WrapPagerIndicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        horizontalPadding = 12 * density;
        verticalPadding = 6 * density;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setFillColor(int fillColor) {
        paint.setColor(fillColor);
        invalidate();
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }

    @Override
    public void onTitleBoundsChanged(List<RectF> bounds) {
        titleBounds.clear();
        titleBounds.addAll(bounds);
        invalidate();
    }

    @Override
    public void onPositionChanged(float position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titleBounds.isEmpty()) {
            return;
        }
        int index = Math.max(0, Math.min(titleBounds.size() - 1, (int) Math.floor(position)));
        int next = Math.min(titleBounds.size() - 1, index + 1);
        float fraction = Math.max(0f, Math.min(1f, position - index));
        RectF from = titleBounds.get(index);
        RectF to = titleBounds.get(next);
        wrapRect.set(from.left + (to.left - from.left) * fraction - horizontalPadding,
                from.top + (to.top - from.top) * fraction - verticalPadding,
                from.right + (to.right - from.right) * fraction + horizontalPadding,
                from.bottom + (to.bottom - from.bottom) * fraction + verticalPadding);
        canvas.drawRoundRect(wrapRect, roundRadius, roundRadius, paint);
    }
}
