// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/** The value axis. */
public class YAxis extends AxisBase {
    private int labelCount = 6;
    private boolean forceLabels = false;
    private Float axisMax;
    private Float axisMin;
    private YAxisValueFormatter valueFormatter;

    /** Number of labels (2..25); with force, exactly that many, evenly spread over the range. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    public void setAxisMinValue(float min) {
        axisMin = min;
    }

    /** The fixed top, or null when the data decides. */
    public Float getAxisMaxValue() {
        return axisMax;
    }

    /** The fixed bottom, or null when the data decides. */
    public Float getAxisMinValue() {
        return axisMin;
    }

    /** Kept only: there are no limit lines here. */
    public void setDrawLimitLinesBehindData(boolean enabled) {
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public YAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /** A label through the formatter, or a plain number. */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(java.util.Locale.US, "%.2f", value).replaceAll("0+$", "");
    }
}
