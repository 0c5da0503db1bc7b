/*
 * Draws three filled, concentric, fading rings that grow outward from the centre in a loop with a
 * 2.4-second period, starting when start is called. Each onDraw posts the next frame, so the
 * animation advances only while the view is drawn, and stop ends it.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class DiffuseView extends View {

    private static final int RING_NUM = 3;
    private static final long PERIOD = 2400;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mColor = Color.rgb(253, 116, 146);
    private boolean mIsRunning;
    private long mStartTime;

    public DiffuseView(Context context) {
        this(context, null);
    }

    public DiffuseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiffuseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void start() {
        // A second start call does not restart the timeline.
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        mStartTime = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    public void stop() {
        mIsRunning = false;
        // The redraw takes the early return in onDraw, which clears the rings and posts no further
        // frame.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mIsRunning) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        float minRadius = maxRadius / 4f;
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        for (int i = 0; i < RING_NUM; i++) {
            // Each ring is a third of a period behind the previous one; at an elapsed time of 1000
            // ms, ring 1 has (1000 + 800) % 2400 = 1800, so its phase is 0.75.
            float phase = ((elapsed + i * PERIOD / RING_NUM) % PERIOD) / (float) PERIOD;
            float radius = minRadius + (maxRadius - minRadius) * phase;
            mPaint.setColor(mColor);
            // The alpha is set after the colour because setColor replaces the alpha. The alpha
            // runs from 120 down to 0 as a ring grows, so at phase 0.75 it is 30.
            mPaint.setAlpha((int) (120 * (1 - phase)));
            canvas.drawCircle(cx, cy, radius, mPaint);
        }
        postInvalidateOnAnimation();
    }
}
