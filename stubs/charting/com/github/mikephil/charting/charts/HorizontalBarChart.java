// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;

/** A bar chart lying on its side: x slots run top to bottom, bars grow to the right. */
public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context) {
        super(context);
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }
}
