/*
 * An ImageView whose height is its measured width times a ratio. setRatio stores a sanitized ratio
 * and asks for layout only when the value changes, and onMeasure derives the height from the width
 * unless the width is unconstrained.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RatioImageView extends ImageView {

    private float mRatio = 1f;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRatio(float ratio) {
        // Zero, negative, NaN or infinite ratios fall back to 1, which makes the view square.
        if (ratio <= 0 || Float.isNaN(ratio) || Float.isInfinite(ratio)) {
            ratio = 1f;
        }
        if (mRatio != ratio) {
            mRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width there is no width to scale from, so normal ImageView measuring
        // is used.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The incoming height spec is ignored. For example, width 300 with ratio 0.5 gives height
        // 150, and the result is truncated toward zero.
        setMeasuredDimension(width, (int) (width * mRatio));
    }
}
