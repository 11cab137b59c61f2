// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.components;

/** Shared part of axes and legend: on/off, text size and colour. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f; // dp
    private int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Text size in dp; values of 0 or less keep the default. */
    public void setTextSize(float sizeDp) {
        if (sizeDp > 0f) {
            textSize = Math.min(sizeDp, 48f);
        }
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
