// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.interfaces.datasets;

/** Marks a data set that bar charts draw. */
public interface IBarDataSet {
}
