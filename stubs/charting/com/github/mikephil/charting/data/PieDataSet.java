// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.data;

import java.util.List;

/** The slices of a pie; slice i takes colour i (colours repeat when fewer). */
public class PieDataSet extends BaseDataSet<Entry> {
    private float sliceSpace = 0f; // dp

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    /** Gap between slices in dp, kept within 0..20. */
    public void setSliceSpace(float spaceDp) {
        sliceSpace = Math.max(0f, Math.min(20f, spaceDp));
    }

    public float getSliceSpace() {
        return sliceSpace;
    }
}
