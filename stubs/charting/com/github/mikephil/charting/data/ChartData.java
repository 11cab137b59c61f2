// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Shared part of the data containers: x labels and the data sets (lists kept as given). */
public abstract class ChartData {
    private final List<String> xVals;
    private final List<?> dataSets;

    protected ChartData(List<String> xVals, List<?> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** Data set i; every set these containers hold is a BaseDataSet. */
    public BaseDataSet<?> getDataSetByIndex(int i) {
        return (BaseDataSet<?>) dataSets.get(i);
    }

    /** Number of x slots: the labels, or more when an entry lies beyond them. */
    public int getXSlotCount() {
        int n = xVals.size();
        for (int i = 0; i < getDataSetCount(); i++) {
            n = Math.max(n, getDataSetByIndex(i).getMaxXIndex() + 1);
        }
        return n;
    }

    public float getYMin() {
        float min = Float.NaN;
        for (int i = 0; i < getDataSetCount(); i++) {
            float m = getDataSetByIndex(i).getYMin();
            if (!Float.isNaN(m) && (Float.isNaN(min) || m < min)) {
                min = m;
            }
        }
        return min;
    }

    public float getYMax() {
        float max = Float.NaN;
        for (int i = 0; i < getDataSetCount(); i++) {
            float m = getDataSetByIndex(i).getYMax();
            if (!Float.isNaN(m) && (Float.isNaN(max) || m > max)) {
                max = m;
            }
        }
        return max;
    }

    public int getEntryCount() {
        int n = 0;
        for (int i = 0; i < getDataSetCount(); i++) {
            n += getDataSetByIndex(i).getEntryCount();
        }
        return n;
    }

    /** Sets the value text size of every data set held now. */
    public void setValueTextSize(float sizeDp) {
        for (int i = 0; i < getDataSetCount(); i++) {
            getDataSetByIndex(i).setValueTextSize(sizeDp);
        }
    }

    /** Switches value labels on or off for every data set held now. */
    public void setDrawValues(boolean enabled) {
        for (int i = 0; i < getDataSetCount(); i++) {
            getDataSetByIndex(i).setDrawValues(enabled);
        }
    }
}
