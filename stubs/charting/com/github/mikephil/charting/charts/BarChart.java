// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Grouped bars: within x slot i, data set s draws its entry at x index i as the s-th bar of the
 * group. A tap (finger up near where it went down) on a bar's column tells the listener.
 */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawValueAboveBar = true;
    private OnChartValueSelectedListener selectionListener;
    private float downX, downY;
    private boolean tracking;

    public BarChart(Context context) {
        super(context);
    }

    /** Value labels above the bar ends (true) or just inside them (false). */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /**
     * The rectangle of a bar (from 0 to its value); false when the entry lies outside the slots.
     * Uses the geometry of the last {@link #computeGeometry()}.
     */
    protected boolean barRect(int dataSetIndex, Entry e, RectF out) {
        int xi = e.getXIndex();
        if (xi < 0 || xi >= slotCount) {
            return false;
        }
        float[] s = barSpan(dataSetIndex, xi);
        span(s[0], s[1], 0f, e.getVal(), out);
        return true;
    }

    /** Start and end of a bar along the slot axis. */
    private float[] barSpan(int dataSetIndex, int xIndex) {
        int sets = Math.max(1, data.getDataSetCount());
        float slot = slotSize();
        float gapShare = data.getGroupSpace() / 100f;
        float barW = slot / (sets + gapShare);
        float start = slotStart() + xIndex * slot + barW * gapShare / 2f + dataSetIndex * barW;
        return new float[]{start, start + barW};
    }

    @Override
    protected void drawData(Canvas canvas) {
        RectF r = new RectF();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BaseDataSet<?> set = data.getDataSetByIndex(s);
            for (int k = 0; k < set.getEntryCount(); k++) {
                Entry e = set.getEntries().get(k);
                if (barRect(s, e, r)) {
                    fill.setColor(set.getColor(k));
                    canvas.drawRect(r, fill);
                }
            }
        }
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BaseDataSet<?> set = data.getDataSetByIndex(s);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            valuePaint(set);
            Paint.FontMetrics fm = text.getFontMetrics();
            for (Entry e : set.getEntries()) {
                if (!barRect(s, e, r)) {
                    continue;
                }
                String label = formatValue(set, e.getVal(), e, s);
                if (label.isEmpty()) {
                    continue;
                }
                boolean negative = e.getVal() < 0;
                if (isHorizontal()) {
                    boolean leftward = negative == drawValueAboveBar;
                    float end = negative ? r.left : r.right;
                    float x = drawValueAboveBar ? (negative ? end - dp(4) : end + dp(4))
                            : (negative ? end + dp(4) : end - dp(4));
                    text.setTextAlign(leftward ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    drawMultiline(canvas, label, x, r.centerY() - (fm.ascent + fm.descent) / 2f);
                } else {
                    text.setTextAlign(Paint.Align.CENTER);
                    float y;
                    if (!negative) {
                        y = drawValueAboveBar ? r.top - dp(3) - fm.descent : r.top + dp(3) - fm.ascent;
                    } else {
                        y = drawValueAboveBar ? r.bottom + dp(3) - fm.ascent : r.bottom - dp(3) - fm.descent;
                    }
                    drawMultiline(canvas, label, r.centerX(), y);
                }
            }
        }
    }

    // ---- selection ----

    /**
     * The bar whose column (its span across the slot, over the whole value range) holds the
     * point, as {dataSetIndex, entryIndex}; null when none does.
     */
    protected int[] hitBar(float x, float y) {
        if (isEmpty() || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        computeGeometry();
        if (!content.contains(x, y)) {
            return null;
        }
        float along = isHorizontal() ? y : x;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BaseDataSet<?> set = data.getDataSetByIndex(s);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            for (int k = 0; k < set.getEntryCount(); k++) {
                int xi = set.getEntries().get(k).getXIndex();
                if (xi < 0 || xi >= slotCount) {
                    continue;
                }
                float[] span = barSpan(s, xi);
                if (along >= span[0] && along < span[1]) {
                    return new int[]{s, k};
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a selection listener, touches fall through to the plain view handling, so this
        // stub then takes no drag or zoom gestures. MPAndroidChart handles chart touch gestures
        // whether or not a listener is set.
        if (selectionListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    tracking = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    performClick();
                    int[] hit = hitBar(event.getX(), event.getY());
                    if (hit != null) {
                        Entry e = data.getDataSetByIndex(hit[0]).getEntries().get(hit[1]);
                        // The highlight argument is always null in this stub, whereas
                        // MPAndroidChart passes a Highlight for the picked value. Nothing is drawn
                        // over the chosen bar here either, unlike MPAndroidChart, which paints a
                        // highlight on it.
                        selectionListener.onValueSelected(e, hit[0], null);
                    } else {
                        selectionListener.onNothingSelected();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
