package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * Stand-in for IPagerTitleView of MagicIndicator (net.lucode.hackware.magicindicator), which no
 * registry serves: a tab title told how far the pager position is from it.
 */
public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /**
     * The position is coming onto this title; enterPercent runs from 0 (one page away) to 1 (on it).
     */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);

    /**
     * The position is moving off this title; leavePercent runs from 0 (on it) to 1 (one page away).
     */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);
}
