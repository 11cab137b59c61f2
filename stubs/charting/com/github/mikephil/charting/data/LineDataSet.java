// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.data;

import java.util.List;

/** One line, with a circle on each point. */
public class LineDataSet extends BaseDataSet<Entry> {
    private float circleRadius = 4f; // dp
    private Integer circleColor;
    private int circleColorHole = 0xFFFFFFFF;
    private float lineWidth = 1f; // dp

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setCircleRadius(float radiusDp) {
        circleRadius = radiusDp;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    /** The circle colour, or the line colour when none was given. */
    public int getCircleColor() {
        return circleColor != null ? circleColor : getColor();
    }

    public void setCircleColorHole(int color) {
        circleColorHole = color;
    }

    public int getCircleColorHole() {
        return circleColorHole;
    }

    /** Width in dp, kept within 0.2..10. */
    public void setLineWidth(float widthDp) {
        lineWidth = Math.max(0.2f, Math.min(10f, widthDp));
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
