// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared part of the charts: keeps the data, measures, lays out and draws the legend and the
 * description, and hands the rest of the area to {@link #drawChart}. Text sizes are in dp.
 */
public abstract class Chart<D extends ChartData> extends View {
    /** Height used when the parent leaves it open (unspecified or wrap_content), in dp. */
    public static final float MIN_HEIGHT_DP = 200f;
    /** Width used when the parent leaves it unspecified, in dp. */
    public static final float DEFAULT_WIDTH_DP = 300f;
    /** Value text size when a data set gives none, in dp. */
    public static final float DEFAULT_VALUE_TEXT_DP = 10f;

    protected D data;
    protected final Legend legend = new Legend();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String description = "";
    private final float density;

    /** A legend line: colour box and label. */
    protected static final class LegendItem {
        final String label;
        final int color;

        LegendItem(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    public Chart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density > 0
                ? context.getResources().getDisplayMetrics().density : 1f;
        fill.setStyle(Paint.Style.FILL);
        stroke.setStyle(Paint.Style.STROKE);
    }

    public void setDescription(String description) {
        this.description = description != null ? description : "";
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    /** Keeps the data (and through it the caller's lists) and redraws. */
    public void setData(D data) {
        this.data = data;
        invalidate();
    }

    public D getData() {
        return data;
    }

    /** No animation here: just redraws. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /** No animation here: just redraws. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    protected float dp(float v) {
        return v * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int w = wMode == MeasureSpec.UNSPECIFIED
                ? Math.max(getSuggestedMinimumWidth(), Math.round(dp(DEFAULT_WIDTH_DP)))
                : MeasureSpec.getSize(widthMeasureSpec);
        int h = resolveSize(Math.max(getSuggestedMinimumHeight(), Math.round(dp(MIN_HEIGHT_DP))), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    // ---- layout shared by drawing and touch ----

    /** The area left for the chart itself: the view less padding, legend and margins. */
    protected RectF chartArea() {
        RectF r = new RectF(getPaddingLeft() + dp(4), getPaddingTop() + dp(4),
                getWidth() - getPaddingRight() - dp(4), getHeight() - getPaddingBottom() - dp(4));
        if (legend.isEnabled()) {
            float lh = legendHeight(r.width());
            if (lh > 0) {
                r.bottom -= lh + dp(4);
            }
        }
        return r;
    }

    /** True when there is nothing to draw. */
    protected boolean isEmpty() {
        return data == null || data.getDataSetCount() == 0 || data.getEntryCount() == 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        RectF area = chartArea();
        if (isEmpty()) {
            text.setColor(0xFF808080);
            text.setTextSize(dp(12));
            text.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, text);
            return;
        }
        if (area.width() > 1 && area.height() > 1) {
            drawChart(canvas, area);
        }
        if (!description.isEmpty()) {
            text.setColor(0xFF000000);
            text.setTextSize(dp(8));
            text.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, area.right, area.bottom - dp(2), text);
        }
        if (legend.isEnabled()) {
            drawLegend(canvas, area.bottom + dp(4));
        }
    }

    /** Draws the chart into the given area. */
    protected abstract void drawChart(Canvas canvas, RectF area);

    // ---- legend ----

    /** The legend entries: by default one per data set, with its label and first colour. */
    protected List<LegendItem> legendItems() {
        List<LegendItem> items = new ArrayList<>();
        if (data == null) {
            return items;
        }
        for (int i = 0; i < data.getDataSetCount(); i++) {
            BaseDataSet<?> set = data.getDataSetByIndex(i);
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                items.add(new LegendItem(set.getLabel(), set.getColor()));
            }
        }
        return items;
    }

    /** Splits the legend into lines that fit the width (one line without word wrap). */
    private List<List<LegendItem>> legendLines(float width) {
        List<List<LegendItem>> lines = new ArrayList<>();
        text.setTextSize(dp(legend.getTextSize()));
        List<LegendItem> line = new ArrayList<>();
        float used = 0;
        for (LegendItem item : legendItems()) {
            float w = legendItemWidth(item);
            if (!line.isEmpty() && legend.isWordWrapEnabled() && used + w > width) {
                lines.add(line);
                line = new ArrayList<>();
                used = 0;
            }
            line.add(item);
            used += w;
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    private float legendItemWidth(LegendItem item) {
        float box = dp(legend.getTextSize());
        return box + dp(4) + text.measureText(item.label) + dp(10);
    }

    private float legendLineHeight() {
        return dp(legend.getTextSize()) * 1.3f;
    }

    protected float legendHeight(float width) {
        int n = legendLines(width).size();
        return n * legendLineHeight();
    }

    private void drawLegend(Canvas canvas, float top) {
        float left = getPaddingLeft() + dp(4);
        float width = getWidth() - getPaddingRight() - dp(4) - left;
        List<List<LegendItem>> lines = legendLines(width);
        float lineH = legendLineHeight();
        float box = dp(legend.getTextSize());
        text.setTextSize(box);
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(legend.getTextColor());
        Paint.FontMetrics fm = text.getFontMetrics();
        float y = top;
        for (List<LegendItem> line : lines) {
            float x = left;
            float mid = y + lineH / 2f;
            for (LegendItem item : line) {
                fill.setColor(item.color);
                canvas.drawRect(x, mid - box / 2f, x + box, mid + box / 2f, fill);
                x += box + dp(4);
                canvas.drawText(item.label, x, mid - (fm.ascent + fm.descent) / 2f, text);
                x += text.measureText(item.label) + dp(10);
            }
            y += lineH;
        }
    }

    // ---- value labels ----

    /** Prepares the text paint for a data set's value labels. */
    protected void valuePaint(BaseDataSet<?> set) {
        float size = set.getValueTextSize() > 0 ? set.getValueTextSize() : DEFAULT_VALUE_TEXT_DP;
        text.setTextSize(dp(size));
        text.setColor(set.getValueTextColor());
    }

    /** The label of a value: through the set's formatter when it has one. */
    protected String formatValue(BaseDataSet<?> set, float value, Entry e, int dataSetIndex) {
        ValueFormatter f = set.getValueFormatter();
        if (f != null) {
            String s = f.getFormattedValue(value, e, dataSetIndex, viewPortHandler);
            return s != null ? s : "";
        }
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Draws text that may hold line breaks and tabs, one line under the other, with the first
     * line's baseline at y.
     */
    protected void drawMultiline(Canvas canvas, String s, float x, float y) {
        String[] lines = s.replace("\r", "").replace("\t", "    ").split("\n", -1);
        float step = text.getTextSize() * 1.15f;
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].isEmpty()) {
                canvas.drawText(lines[i], x, y + i * step, text);
            }
        }
    }
}
