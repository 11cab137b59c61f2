/*
 * Draws a thin circular track and a thicker progress arc on it, centred in the padded area. Each
 * setter stores a value or paint setting and calls invalidate. onDraw then recomputes the square
 * bounds and both sweeps from the current state. Progress is drawn as the clamped share of the
 * sweep angle.
 */
package com.dsi.agsone.custom.GUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Read-only arc gauge: a grey track and a coloured arc for the progress. Angles are in degrees,
 * clockwise from 12 o'clock.
 */
public class SeekArc extends View {
    private int nMax = 100;
    private int nProgress = 0;
    private int nStartAngle = 0;
    private int nSweepAngle = 360;
    private final Paint m_paintArc = new Paint();
    private final Paint m_paintProgress = new Paint();
    private final RectF m_rect = new RectF();

    public SeekArc(Context context) {
        super(context);
        float fDensity = getResources().getDisplayMetrics().density;
        m_paintArc.setAntiAlias(true);
        m_paintArc.setStyle(Paint.Style.STROKE);
        m_paintArc.setColor(Color.LTGRAY);
        m_paintArc.setStrokeWidth(2 * fDensity);
        m_paintProgress.setAntiAlias(true);
        m_paintProgress.setStyle(Paint.Style.STROKE);
        m_paintProgress.setColor(Color.CYAN);
        m_paintProgress.setStrokeWidth(4 * fDensity);
    }

    public void SetMax(int max) {
        nMax = max;
        invalidate();
    }

    public void setStartAngle(int angle) {
        nStartAngle = angle;
        invalidate();
    }

    public void setSweepAngle(int angle) {
        nSweepAngle = angle;
        invalidate();
    }

    // The gauge takes no touch input.
    public void setTouchInSide(boolean touchInSide) {
    }

    /**
     * Takes the width in pixels as given, while the constructor's defaults are scaled by screen
     * density.
     */
    public void setArcWidth(int width) {
        m_paintArc.setStrokeWidth(width);
        invalidate();
    }

    public void setProgressWidth(int width) {
        m_paintProgress.setStrokeWidth(width);
        invalidate();
    }

    public void setProgress(int progress) {
        nProgress = progress;
        invalidate();
    }

    public void SetProgressColor(int color) {
        m_paintProgress.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int nDefault = (int) (200 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(nDefault, widthMeasureSpec), resolveSize(nDefault, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float fStroke = Math.max(m_paintArc.getStrokeWidth(), m_paintProgress.getStrokeWidth());
        float fWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float fHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The widest stroke is subtracted so the half of each stroke lying outside the path still
        // fits. A 200 by 300 area with a 4 px widest stroke gives a 196 px circle.
        float fDiameter = Math.min(fWidth, fHeight) - fStroke;
        if (fDiameter <= 0)
            return;
        // This centres the square in the padded area: in that example the left gap is 2 px and the
        // top gap 52 px.
        float fLeft = getPaddingLeft() + (fWidth - fDiameter) / 2;
        float fTop = getPaddingTop() + (fHeight - fDiameter) / 2;
        m_rect.set(fLeft, fTop, fLeft + fDiameter, fTop + fDiameter);

        // Canvas angles start at 3 o'clock, so 12 o'clock is -90.
        float fStart = nStartAngle - 90;
        canvas.drawArc(m_rect, fStart, nSweepAngle, false, m_paintArc);
        // With a max of zero or less only the track is drawn, which also keeps the division below
        // from dividing by zero.
        if (nMax > 0) {
            int nValue = Math.max(0, Math.min(nProgress, nMax));
            // Progress is clamped to 0..max first. The float cast keeps the fraction: sweep 270,
            // progress 33 and max 100 give 89.1 degrees.
            canvas.drawArc(m_rect, fStart, (float) nSweepAngle * nValue / nMax, false, m_paintProgress);
        }
    }
}
