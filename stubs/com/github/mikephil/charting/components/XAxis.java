package com.github.mikephil.charting.components;

/**
 * Stand-in for XAxis of MPAndroidChart (com.github.mikephil.charting), which no registry serves.
 * Its labels go under the content area; centred labels sit halfway between two label steps.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean centerAxisLabels;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setCenterAxisLabels(boolean enabled) {
        this.centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }
}
