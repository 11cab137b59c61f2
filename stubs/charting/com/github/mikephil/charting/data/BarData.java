// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bar series grouped by x index. */
public class BarData extends ChartData {
    private float groupSpace = 80f;

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        super(xVals, dataSets);
    }

    /** Gap between groups, in percent of one bar's width. */
    public void setGroupSpace(float percent) {
        groupSpace = Math.max(0f, percent);
    }

    public float getGroupSpace() {
        return groupSpace;
    }
}
