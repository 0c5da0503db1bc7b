/*
 * Draws a white circle centred in the view, filled when the view is selected and outlined with a
 * 2dp stroke otherwise; nothing is drawn while the set radius is zero or less.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.minni.utils.Utils;

public class SelectPenWidthView extends View {

    private Paint mPaint;
    private int mRadius;

    public SelectPenWidthView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the anti-aliased white paint on first use, so setSelected and onDraw share one
     * instance.
     */
    private Paint getPain() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setColor(0xffffffff);
        }
        return mPaint;
    }

    public void setRadius(int radius) {
        mRadius = radius;
    }
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        getPain().setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
        getPain().setStrokeWidth(selected ? 0 : Utils.dip2px(getContext(), 2));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mRadius <= 0)
            return;
        // mRadius acts as the diameter: a value of 20 draws a circle of radius 10 px.
        canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, mRadius * 0.5f, getPain());
    }
}
