// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.components;

/** The category axis: one label per x index. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private float labelRotationAngle = 0f;
    private int labelsToSkip = -1; // -1 = as many as needed to avoid overlap

    public void setPosition(XAxisPosition position) {
        if (position != null) {
            this.position = position;
        }
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** Rotation of the labels in degrees. */
    public void setLabelRotationAngle(float degrees) {
        labelRotationAngle = degrees;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    /** Draw every (count + 1)th label; 0 draws all of them. */
    public void setLabelsToSkip(int count) {
        labelsToSkip = Math.max(0, count);
    }

    /** Skip count given, or -1 when the chart chooses. */
    public int getLabelsToSkip() {
        return labelsToSkip;
    }
}
