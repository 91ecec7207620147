package net.lucode.hackware.magicindicator.abs;

/**
 * Stand-in for IPagerNavigator of MagicIndicator (net.lucode.hackware.magicindicator), which no
 * registry serves: what a MagicIndicator hands the pager's page events to.
 */
public interface IPagerNavigator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /**
     * Builds the navigator's content again from its adapter, keeping the selected page.
     */
    void notifyDataSetChanged();
}
