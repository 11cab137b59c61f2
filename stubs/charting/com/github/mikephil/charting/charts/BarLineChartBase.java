// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the bar and line charts: the axes and the geometry. Slot i of the x axis holds
 * x index i; values map linearly between the left axis' bottom and top. With
 * {@link #isHorizontal()} the x slots run top to bottom and values left to right.
 */
public abstract class BarLineChartBase<D extends ChartData> extends Chart<D> {
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis();
    protected final YAxis axisRight = new YAxis();
    private boolean drawGridBackground = true;
    private final int gridBackgroundColor = 0xFFF0F0F0;

    /** Geometry of the last layout, shared by drawing and touch. */
    protected final RectF content = new RectF();
    protected float yMin;
    protected float yMax;
    protected final List<Float> yLabels = new ArrayList<>();
    protected int slotCount;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    /** Kept only: this stand-in does not zoom. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** Kept only: selection happens on a tap (finger up), never while dragging. */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** True when x slots run vertically and values horizontally. */
    protected boolean isHorizontal() {
        return false;
    }

    // ---- geometry ----

    /** Works out the value range, the y labels and the content rectangle for the view's size. */
    protected void computeGeometry() {
        RectF area = chartArea();
        slotCount = Math.max(1, data != null ? data.getXSlotCount() : 1);
        computeYRange();

        text.setTextSize(dp(axisLeft.getTextSize()));
        float yLabelW = 0;
        for (float v : yLabels) {
            yLabelW = Math.max(yLabelW, text.measureText(axisLeft.getFormattedLabel(v)));
        }
        float yLabelH = text.getFontSpacing();
        boolean leftLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        boolean rightLabels = axisRight.isEnabled() && axisRight.isDrawLabelsEnabled();

        text.setTextSize(dp(xAxis.getTextSize()));
        float xLabelW = 0;
        List<String> xVals = data != null ? data.getXVals() : new ArrayList<String>();
        for (String s : xVals) {
            xLabelW = Math.max(xLabelW, text.measureText(s != null ? s : ""));
        }
        float xLabelH = text.getFontSpacing();
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() && !xVals.isEmpty();
        XAxis.XAxisPosition pos = xAxis.getPosition();
        boolean xBottom = pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTH_SIDED;
        boolean xTop = pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.BOTH_SIDED;

        float left = dp(4), right = dp(8), top = dp(8), bottom = dp(4);
        if (!isHorizontal()) {
            if (leftLabels) left = yLabelW + dp(8);
            if (rightLabels) right = yLabelW + dp(8);
            double a = Math.toRadians(xAxis.getLabelRotationAngle());
            float xExtent = (float) (Math.abs(xLabelW * Math.sin(a)) + Math.abs(xLabelH * Math.cos(a))) + dp(6);
            if (xLabels && xBottom) bottom = Math.max(bottom, xExtent);
            if (xLabels && xTop) top = Math.max(top, xExtent);
            top = Math.max(top, yLabelH / 2f);
            for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
                if (data.getDataSetByIndex(s).isDrawValuesEnabled()) {  // room for the value labels above the tallest bars
                    valuePaint(data.getDataSetByIndex(s));
                    top = Math.max(top, text.getFontSpacing() + dp(3));
                }
            }
        } else {
            if (xLabels) left = Math.min(xLabelW + dp(8), area.width() / 2f);
            if (leftLabels) bottom = yLabelH + dp(6);
            if (rightLabels) top = yLabelH + dp(6);
            right = Math.max(right, yLabelW / 2f);
        }
        content.set(area.left + left, area.top + top, area.right - right, area.bottom - bottom);
        if (content.width() < 1) content.right = content.left + 1;
        if (content.height() < 1) content.bottom = content.top + 1;
    }

    private void computeYRange() {
        float dMin = data != null ? data.getYMin() : Float.NaN;
        float dMax = data != null ? data.getYMax() : Float.NaN;
        if (Float.isNaN(dMin)) dMin = 0f;
        if (Float.isNaN(dMax)) dMax = 1f;
        Float fixedMin = axisLeft.getAxisMinValue();
        Float fixedMax = axisLeft.getAxisMaxValue();
        yMin = fixedMin != null ? fixedMin : Math.min(0f, dMin);
        yMax = fixedMax != null ? fixedMax : dMax + 0.1f * Math.max(dMax - yMin, 1e-6f);
        if (!(yMax > yMin)) {
            yMax = yMin + 1f;
        }
        yLabels.clear();
        int count = axisLeft.getLabelCount();
        if (axisLeft.isForceLabelsEnabled()) {
            for (int k = 0; k < count; k++) {
                yLabels.add(yMin + k * (yMax - yMin) / (count - 1));
            }
            return;
        }
        double step = niceStep((yMax - yMin) / Math.max(1, count - 1));
        if (fixedMax == null) {
            yMax = (float) (Math.ceil(yMax / step) * step);
        }
        if (fixedMin == null) {
            yMin = (float) (Math.floor(yMin / step) * step);
        }
        double first = Math.ceil(yMin / step) * step;
        for (double v = first; v <= yMax + step * 1e-3; v += step) {
            yLabels.add((float) v);
        }
    }

    private static double niceStep(double raw) {
        if (!(raw > 0)) {
            return 1;
        }
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / mag;
        double nice = r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10;
        return nice * mag;
    }

    /** Start of the x slots along their axis (left edge, or top edge when horizontal). */
    protected float slotStart() {
        return isHorizontal() ? content.top : content.left;
    }

    /** Length of one x slot. */
    protected float slotSize() {
        return (isHorizontal() ? content.height() : content.width()) / slotCount;
    }

    /** Pixel of a value along the value axis (y, or x when horizontal), clamped to the content. */
    protected float valuePx(float v) {
        float f = (Math.max(yMin, Math.min(yMax, v)) - yMin) / (yMax - yMin);
        return isHorizontal() ? content.left + f * content.width() : content.bottom - f * content.height();
    }

    /** Sets out to the rectangle spanning slot positions [s0, s1] and values [v0, v1]. */
    protected void span(float s0, float s1, float v0, float v1, RectF out) {
        float p0 = valuePx(v0), p1 = valuePx(v1);
        if (isHorizontal()) {
            out.set(Math.min(p0, p1), s0, Math.max(p0, p1), s1);
        } else {
            out.set(s0, Math.min(p0, p1), s1, Math.max(p0, p1));
        }
    }

    // ---- drawing ----

    @Override
    protected final void drawChart(Canvas canvas, RectF area) {
        computeGeometry();
        if (drawGridBackground) {
            fill.setColor(gridBackgroundColor);
            canvas.drawRect(content, fill);
        }
        drawYAxis(canvas);
        drawXAxis(canvas);
        drawData(canvas);
    }

    /** Draws the data sets into {@link #content}. */
    protected abstract void drawData(Canvas canvas);

    private void drawYAxis(Canvas canvas) {
        stroke.setStrokeWidth(dp(0.7f));
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            stroke.setColor(axisLeft.getGridColor());
            for (float v : yLabels) {
                float p = valuePx(v);
                if (isHorizontal()) canvas.drawLine(p, content.top, p, content.bottom, stroke);
                else canvas.drawLine(content.left, p, content.right, p, stroke);
            }
        }
        drawYAxisSide(canvas, axisLeft, true);
        // Both sides label the left axis' range and label positions, and only the left axis' grid
        // lines are drawn. MPAndroidChart instead works out a separate range for the right axis
        // from the data sets that depend on it.
        drawYAxisSide(canvas, axisRight, false);
    }

    private void drawYAxisSide(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawAxisLineEnabled()) {
            stroke.setColor(axis.getAxisLineColor());
            stroke.setStrokeWidth(dp(1));
            if (isHorizontal()) {
                float y = left ? content.bottom : content.top;
                canvas.drawLine(content.left, y, content.right, y, stroke);
            } else {
                float x = left ? content.left : content.right;
                canvas.drawLine(x, content.top, x, content.bottom, stroke);
            }
        }
        if (!axis.isDrawLabelsEnabled()) {
            return;
        }
        text.setTextSize(dp(axis.getTextSize()));
        text.setColor(axis.getTextColor());
        Paint.FontMetrics fm = text.getFontMetrics();
        for (float v : yLabels) {
            String s = axis.getFormattedLabel(v);
            float p = valuePx(v);
            if (isHorizontal()) {
                text.setTextAlign(Paint.Align.CENTER);
                float y = left ? content.bottom + dp(3) - fm.ascent : content.top - dp(3) - fm.descent;
                canvas.drawText(s, p, y, text);
            } else {
                text.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = left ? content.left - dp(4) : content.right + dp(4);
                canvas.drawText(s, x, p - (fm.ascent + fm.descent) / 2f, text);
            }
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        XAxis.XAxisPosition pos = xAxis.getPosition();
        boolean bottom = pos != XAxis.XAxisPosition.TOP && pos != XAxis.XAxisPosition.TOP_INSIDE;
        boolean top = pos != XAxis.XAxisPosition.BOTTOM && pos != XAxis.XAxisPosition.BOTTOM_INSIDE;
        float slot = slotSize();
        if (xAxis.isDrawGridLinesEnabled()) {
            stroke.setColor(xAxis.getGridColor());
            stroke.setStrokeWidth(dp(0.7f));
            for (int i = 0; i < slotCount; i++) {
                float c = slotStart() + (i + 0.5f) * slot;
                if (isHorizontal()) canvas.drawLine(content.left, c, content.right, c, stroke);
                else canvas.drawLine(c, content.top, c, content.bottom, stroke);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            stroke.setColor(xAxis.getAxisLineColor());
            stroke.setStrokeWidth(dp(1));
            if (isHorizontal()) {
                canvas.drawLine(content.left, content.top, content.left, content.bottom, stroke);
            } else {
                if (bottom) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, stroke);
                if (top) canvas.drawLine(content.left, content.top, content.right, content.top, stroke);
            }
        }
        List<String> xVals = data.getXVals();
        if (!xAxis.isDrawLabelsEnabled() || xVals.isEmpty()) {
            return;
        }
        text.setTextSize(dp(xAxis.getTextSize()));
        text.setColor(xAxis.getTextColor());
        Paint.FontMetrics fm = text.getFontMetrics();
        float lineH = text.getFontSpacing();
        float angle = isHorizontal() ? 0f : xAxis.getLabelRotationAngle();
        int every = xAxis.getLabelsToSkip() + 1;
        if (xAxis.getLabelsToSkip() < 0) {
            float need;
            if (isHorizontal()) {
                need = lineH;
            } else if (angle == 0f) {
                float w = 0;
                for (String s : xVals) w = Math.max(w, text.measureText(s != null ? s : ""));
                need = w + dp(4);
            } else {
                need = lineH / (float) Math.max(0.2, Math.abs(Math.sin(Math.toRadians(angle))));
            }
            every = Math.max(1, (int) Math.ceil(need / Math.max(slot, 1e-3f)));
        }
        for (int i = 0; i < xVals.size(); i += every) {
            String s = xVals.get(i) != null ? xVals.get(i) : "";
            float c = slotStart() + (i + 0.5f) * slot;
            if (isHorizontal()) {
                text.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(s, content.left - dp(4), c - (fm.ascent + fm.descent) / 2f, text);
                continue;
            }
            if (bottom) drawXLabel(canvas, s, c, content.bottom + dp(3), angle, fm, true);
            if (top) drawXLabel(canvas, s, c, content.top - dp(3), angle, fm, false);
        }
    }

    private void drawXLabel(Canvas canvas, String s, float x, float y, float angle, Paint.FontMetrics fm, boolean below) {
        if (angle == 0f) {
            text.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(s, x, below ? y - fm.ascent : y - fm.descent, text);
            return;
        }
        // The label hangs from (x, y), turned by the angle about that point.
        boolean endAtAnchor = (angle < 0) == below;
        text.setTextAlign(endAtAnchor ? Paint.Align.RIGHT : Paint.Align.LEFT);
        canvas.save();
        canvas.rotate(angle, x, y);
        canvas.drawText(s, x, y - (fm.ascent + fm.descent) / 2f, text);
        canvas.restore();
    }
}
