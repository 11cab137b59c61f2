// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.data;

/** One bar's value at an x index. */
public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
