/*
 * A RelativeLayout that paints a 2 dp vertical bar in a chosen colour along its left edge, over
 * its children. A colour of 0 means no bar is drawn.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.minetia.minni.utils.Utils;

public class MessageItemView extends RelativeLayout {

    private int mLineColor;
    private final Paint mPaint = new Paint();
    private final int mLineWidth;

    public MessageItemView(Context context) {
        this(context, null);
    }

    public MessageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLineWidth = Utils.dip2px(context, 2);
    }

    public void setLineColor(int color) {
        // The view is redrawn only when the colour actually changes.
        if (mLineColor != color) {
            mLineColor = color;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bar is painted after the children, so it covers any child that reaches the left
        // edge.
        super.dispatchDraw(canvas);
        if (mLineColor != 0) {
            mPaint.setColor(mLineColor);
            canvas.drawRect(0, 0, mLineWidth, getHeight(), mPaint);
        }
    }
}
