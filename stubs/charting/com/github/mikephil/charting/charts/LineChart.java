// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Lines through each set's points in x order, with a circle on every point. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float slot = slotSize();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BaseDataSet<?> base = data.getDataSetByIndex(s);
            // Entries are copied and sorted by x index on every draw, so list order does not
            // matter here; the library draws a set's entries in list order and expects them
            // already sorted by x.
            List<Entry> points = new ArrayList<Entry>(base.getEntries());
            Collections.sort(points, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    return Integer.compare(a.getXIndex(), b.getXIndex());
                }
            });
            LineDataSet set = base instanceof LineDataSet ? (LineDataSet) base : null;
            float[] xs = new float[points.size()];
            float[] ys = new float[points.size()];
            Path path = new Path();
            for (int k = 0; k < points.size(); k++) {
                xs[k] = slotStart() + (points.get(k).getXIndex() + 0.5f) * slot;
                ys[k] = valuePx(points.get(k).getVal());
                if (k == 0) path.moveTo(xs[k], ys[k]);
                else path.lineTo(xs[k], ys[k]);
            }
            stroke.setColor(base.getColor());
            stroke.setStrokeWidth(dp(set != null ? set.getLineWidth() : 1f));
            canvas.drawPath(path, stroke);

            float radius = dp(set != null ? set.getCircleRadius() : 4f);
            for (int k = 0; k < points.size(); k++) {
                fill.setColor(set != null ? set.getCircleColor() : base.getColor());
                canvas.drawCircle(xs[k], ys[k], radius, fill);
                fill.setColor(set != null ? set.getCircleColorHole() : 0xFFFFFFFF);
                canvas.drawCircle(xs[k], ys[k], radius / 2f, fill);
            }
            if (base.isDrawValuesEnabled()) {
                valuePaint(base);
                text.setTextAlign(Paint.Align.CENTER);
                for (int k = 0; k < points.size(); k++) {
                    Entry e = points.get(k);
                    drawMultiline(canvas, formatValue(base, e.getVal(), e, s), xs[k], ys[k] - radius - dp(3));
                }
            }
        }
    }
}
