/*
 * Draws the whole track first, then over it a filled part whose width is progress over max,
 * clamped to the view's width.
 */
package com.IL.Koikatsu2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar: the track, and the part of it that the progress fills.
 */
public class ZzHorizontalProgressBar extends View {
    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private int max = 100;
    private int progress = 0;

    /**
     * The constructor that layout inflation uses.
     */
    public ZzHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFFDDDDDD);
        progressPaint.setColor(0xFF2E7D32);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // Clamped to 0..1: max 200 with progress 50 gives a quarter of the width, progress 300
        // fills it all, and max 0 fills nothing.
        float part = max > 0 ? Math.min(1f, Math.max(0f, (float) progress / max)) : 0f;
        canvas.drawRect(0, 0, getWidth() * part, getHeight(), progressPaint);
    }
}
