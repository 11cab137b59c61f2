// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

/** One pie: slice names in xVals, slice values in the data set. */
public class PieData extends ChartData {
    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, dataSet != null ? Collections.singletonList(dataSet) : Collections.emptyList());
    }

    public PieDataSet getDataSet() {
        return getDataSetCount() > 0 ? (PieDataSet) getDataSetByIndex(0) : null;
    }
}
