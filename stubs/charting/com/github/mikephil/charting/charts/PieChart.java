// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie: entry k of the data set is slice k, in colour k, named by x value k; slices run
 * clockwise from 12 o'clock. Radii are in percent of the pie's radius.
 */
public class PieChart extends Chart<PieData> {
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private int holeColor = 0xFFFFFFFF;
    private boolean drawSliceText = true;
    private boolean usePercentValues = false;

    public PieChart(Context context) {
        super(context);
    }

    public void setHoleRadius(float percent) {
        // The percent is clamped to 0..100 here, while the library stores the value as given.
        holeRadius = clampPercent(percent);
        invalidate();
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = clampPercent(percent);
        invalidate();
    }

    /** Kept only: there is no centre text here. */
    public void setCenterTextRadiusPercent(float percent) {
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    /** Whether slice names (the x values) are drawn on the slices. */
    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
        invalidate();
    }

    /** Whether slice values are shown as percent of the total. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    private static float clampPercent(float p) {
        return Math.max(0f, Math.min(100f, p));
    }

    private String sliceName(int k) {
        List<String> xVals = data.getXVals();
        return k < xVals.size() && xVals.get(k) != null ? xVals.get(k) : "";
    }

    @Override
    protected List<LegendItem> legendItems() {
        List<LegendItem> items = new ArrayList<>();
        PieDataSet set = data != null ? data.getDataSet() : null;
        if (set == null) {
            return items;
        }
        for (int k = 0; k < set.getEntryCount(); k++) {
            String name = sliceName(k);
            if (!name.isEmpty()) {
                items.add(new LegendItem(name, set.getColor(k)));
            }
        }
        return items;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        float total = 0f;
        for (Entry e : entries) {
            total += Math.abs(e.getVal());
        }
        if (total <= 0f) {
            return;
        }
        float r = Math.min(area.width(), area.height()) / 2f;
        float cx = area.centerX(), cy = area.centerY();
        RectF outer = new RectF(cx - r, cy - r, cx + r, cy + r);
        float hole = r * holeRadius / 100f;
        RectF inner = new RectF(cx - hole, cy - hole, cx + hole, cy + hole);
        float gapDeg = (float) Math.toDegrees(dp(set.getSliceSpace()) / Math.max(r, 1f));

        float angle = -90f;
        float[] mids = new float[entries.size()];
        for (int k = 0; k < entries.size(); k++) {
            float sweep = 360f * Math.abs(entries.get(k).getVal()) / total;
            mids[k] = angle + sweep / 2f;
            float gap = entries.size() > 1 ? Math.min(gapDeg, sweep / 2f) : 0f;
            float a = angle + gap / 2f, s = sweep - gap;
            fill.setColor(set.getColor(k));
            if (s > 0f) {
                if (hole > 0f) {
                    Path p = new Path();
                    p.arcTo(outer, a, s, true);
                    p.arcTo(inner, a + s, -s, false);
                    p.close();
                    canvas.drawPath(p, fill);
                } else {
                    canvas.drawArc(outer, a, s, true, fill);
                }
            }
            angle += sweep;
        }
        if (hole > 0f) {
            float tr = r * transparentCircleRadius / 100f;
            if (tr > hole) {
                stroke.setColor(0x64FFFFFF);
                stroke.setStrokeWidth(tr - hole);
                canvas.drawCircle(cx, cy, (tr + hole) / 2f, stroke);
            }
            if ((holeColor >>> 24) != 0) {
                fill.setColor(holeColor);
                canvas.drawCircle(cx, cy, hole, fill);
            }
        }

        boolean values = set.isDrawValuesEnabled();
        if (!values && !drawSliceText) {
            return;
        }
        valuePaint(set);
        text.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = text.getFontMetrics();
        float labelR = hole > 0f ? (hole + r) / 2f : r * 0.65f;
        for (int k = 0; k < entries.size(); k++) {
            Entry e = entries.get(k);
            double m = Math.toRadians(mids[k]);
            float x = cx + (float) (labelR * Math.cos(m));
            float y = cy + (float) (labelR * Math.sin(m)) - (fm.ascent + fm.descent) / 2f;
            if (values) {
                float v = usePercentValues ? e.getVal() / total * 100f : e.getVal();
                drawMultiline(canvas, formatValue(set, v, e, 0), x, y);
                y += text.getFontSpacing();
            }
            if (drawSliceText) {
                drawMultiline(canvas, sliceName(k), x, y);
            }
        }
    }
}
