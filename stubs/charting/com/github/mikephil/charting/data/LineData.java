// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Lines over shared x labels. */
public class LineData extends ChartData {
    private final List<LineDataSet> sets;

    public LineData(List<String> xVals) {
        this(xVals, new ArrayList<LineDataSet>());
    }

    private LineData(List<String> xVals, List<LineDataSet> sets) {
        super(xVals, sets);
        this.sets = sets;
    }

    public void addDataSet(LineDataSet set) {
        if (set != null) {
            sets.add(set);
        }
    }
}
