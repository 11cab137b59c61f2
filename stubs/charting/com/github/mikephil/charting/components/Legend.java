// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.components;

/** The legend under the chart: a colour box and a label per entry. */
public class Legend extends ComponentBase {
    private boolean wordWrap = false;

    /** Whether the entries may wrap onto more lines. */
    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrap;
    }
}
