package com.github.mikephil.charting.components;

/**
 * Stand-in for YAxis of MPAndroidChart (com.github.mikephil.charting), which no registry serves.
 * Labels are drawn outside the content area; unless a maximum is set, the range gets spaceTop
 * percent more room above the highest value.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float spaceTop = 10f;
    private boolean inverted;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    /**
     * In percent of the value range.
     */
    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public boolean isInverted() {
        return inverted;
    }
}
