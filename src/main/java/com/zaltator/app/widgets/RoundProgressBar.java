/*
 * Custom view that draws a ring-shaped progress indicator. Each setter stores its value and calls
 * invalidate. onDraw rebuilds all geometry from the current view size, so the ring scales to
 * whatever size the layout gives it.
 */
package com.zaltator.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring showing a progress of 0..100 as an arc over a grey circle, with a text in its centre. */
public class RoundProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private String mTextContent = "";
    private int mProgress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextContent(String text) {
        mTextContent = text;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped: 150 becomes 100, and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes follow the shorter side. For a 320x400 view, stroke is 20, radius is 140 and text
        // size is about 26.7. Subtracting the stroke keeps the ring inside the view.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 16;
        float radius = size / 2 - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise; progress 25 gives 90 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(size / 12);
        mPaint.setColor(Color.DKGRAY);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text is centred vertically on cy.
        canvas.drawText(mTextContent, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
