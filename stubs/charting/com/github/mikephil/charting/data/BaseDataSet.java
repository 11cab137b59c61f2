// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the data sets: the entries (the caller's list, so entries added after
 * construction are drawn), a label, colours and value-text settings.
 */
public abstract class BaseDataSet<T extends Entry> {
    /** Colour of a set whose colour was never given. */
    public static final int DEFAULT_COLOR = 0xFF8CEAFF;

    private final List<T> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private int valueTextColor = 0xFF000000;
    private float valueTextSize = 0f; // dp; 0 = the chart's default
    private boolean drawValues = true;
    private boolean highlightEnabled = true;
    private ValueFormatter valueFormatter;

    protected BaseDataSet(List<T> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<T>();
        this.label = label;
        colors.add(DEFAULT_COLOR);
    }

    public List<T> getEntries() {
        return entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(int[] newColors) {
        colors.clear();
        if (newColors != null) {
            for (int c : newColors) {
                colors.add(c);
            }
        }
        // Null or empty input falls back to the default colour here; in the library an empty array
        // leaves no colours, so later lookups throw.
        if (colors.isEmpty()) {
            colors.add(DEFAULT_COLOR);
        }
    }

    public int getColor() {
        return colors.get(0);
    }

    /** Colour i, reusing the colours from the start when there are fewer. */
    public int getColor(int i) {
        // A negative index wraps by its absolute value here; the library takes the plain
        // remainder, so a negative index throws.
        return colors.get(Math.abs(i) % colors.size());
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextSize(float sizeDp) {
        valueTextSize = sizeDp;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public float getYMin() {
        float min = Float.NaN;
        for (T e : entries) {
            if (Float.isNaN(min) || e.getVal() < min) {
                min = e.getVal();
            }
        }
        return min;
    }

    public float getYMax() {
        float max = Float.NaN;
        for (T e : entries) {
            if (Float.isNaN(max) || e.getVal() > max) {
                max = e.getVal();
            }
        }
        return max;
    }

    public int getMaxXIndex() {
        int max = -1;
        for (T e : entries) {
            max = Math.max(max, e.getXIndex());
        }
        return max;
    }
}
