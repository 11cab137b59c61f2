// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/** Turns a y axis value into its label. */
public interface YAxisValueFormatter {
    String getFormattedValue(float value, YAxis yAxis);
}
