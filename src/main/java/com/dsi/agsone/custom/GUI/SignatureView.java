package com.dsi.agsone.custom.GUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dsi.agsone.R;

/**
 * Signature pad: touch draws a black line on a white background in a grey frame.
 */
public class SignatureView extends View {
    private final Path m_path = new Path();
    private final Paint m_paint = new Paint();

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_paint.setAntiAlias(true);
        m_paint.setColor(Color.BLACK);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeJoin(Paint.Join.ROUND);
        m_paint.setStrokeCap(Paint.Cap.ROUND);
        m_paint.setStrokeWidth(5f * getResources().getDisplayMetrics().density);
        setBackgroundResource(R.drawable.rounded_frame);
    }

    public void clear() {
        m_path.reset();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap content in a dialog gets most of the screen width and half of that as height.
        int nWidth = resolveSize((int) (getResources().getDisplayMetrics().widthPixels * 0.8f), widthMeasureSpec);
        int nHeight = resolveSize(nWidth / 2, heightMeasureSpec);
        setMeasuredDimension(nWidth, nHeight);
    }

    /**
     * Public: MainActivity.getBitmapFromView draws the strokes alone, without the frame.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawPath(m_path, m_paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                m_path.moveTo(x, y);
                // A tap alone leaves a dot.
                m_path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < event.getHistorySize(); i++)
                    m_path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                m_path.lineTo(x, y);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
