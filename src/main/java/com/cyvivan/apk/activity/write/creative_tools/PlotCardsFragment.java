/*
 * Plot cards tab: loads the plot_cards page and themes it through CreativePlotCards using
 * creativeToolsPlotTheme.
 */
package com.cyvivan.apk.activity.write.creative_tools;

public class PlotCardsFragment extends CreativeWebFragment {
    @Override
    protected String getAssetDir() {
        return "plot_cards";
    }

    @Override
    protected String getJsObjectName() {
        return "CreativePlotCards";
    }

    @Override
    protected String getThemeVariable() {
        return "creativeToolsPlotTheme";
    }
}
