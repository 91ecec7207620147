package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * Stand-in for CommonNavigatorAdapter of MagicIndicator (net.lucode.hackware.magicindicator),
 * which no registry serves: gives a CommonNavigator its tab count, one title view per tab and the
 * indicator drawn behind the titles (null for none).
 */
public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
