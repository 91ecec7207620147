package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.RectF;

import java.util.List;

/**
 * Stand-in for IPagerIndicator of MagicIndicator (net.lucode.hackware.magicindicator), which no
 * registry serves: the mark drawn behind the titles at the pager position.
 */
public interface IPagerIndicator {

    /**
     * The bounds of each title's text, in the navigator's content coordinates.
     */
    void onTitleBoundsChanged(List<RectF> titleBounds);

    /**
     * The pager position as a page index plus the fraction scrolled towards the next page.
     */
    void onPositionChanged(float position);
}
