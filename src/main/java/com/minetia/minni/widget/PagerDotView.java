/*
 * Draws a row or column of grey dots with one highlighted dot that slides between positions as a
 * fractional offset changes, so it can follow a pager's scroll. The orientation comes from
 * android:orientation and defaults to horizontal. setTotalPage and setCurrentPageIndex clamp the
 * index so the highlight stays on an existing dot. Measuring sizes the strip from the dot count
 * and spacing, and drawing centres it in the view.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

public class PagerDotView extends View {

    private int mTotalPage;
    private int mCurrentIndex;
    private float mOffset;
    private boolean mIsVertical;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mDotSize;
    private final int mDotSpace;
    private final int mNormalColor = Color.rgb(216, 216, 216);
    private final int mSelectColor = Color.rgb(253, 116, 146);

    public PagerDotView(Context context) {
        this(context, null);
    }

    public PagerDotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDotSize = Utils.dip2px(context, 6);
        mDotSpace = Utils.dip2px(context, 6);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PagerDotView);
            mIsVertical = typedArray.getInt(R.styleable.PagerDotView_android_orientation,
                    LinearLayout.HORIZONTAL) == LinearLayout.VERTICAL;
            typedArray.recycle();
        }
    }

    public void setTotalPage(int totalPage) {
        mTotalPage = Math.max(0, totalPage);
        // Shrinking the count moves an out-of-range index to the new last page; for example, index
        // 4 with the total set to 3 becomes index 2 with offset 0.
        if (mCurrentIndex >= mTotalPage) {
            mCurrentIndex = Math.max(0, mTotalPage - 1);
            mOffset = 0;
        }
        requestLayout();
        invalidate();
    }

    public void addTotalPage() {
        setTotalPage(mTotalPage + 1);
    }

    public void setCurrentPageIndex(int index, float offset) {
        // Ignored while there are no pages, so the index stays 0.
        if (mTotalPage <= 0) {
            return;
        }
        if (index < 0) {
            index = 0;
            offset = 0;
        }
        // On the last page or beyond it, the offset is discarded so the highlight cannot slide
        // past the last dot; for example, index 3 of 4 with offset 0.5 becomes offset 0.
        if (index >= mTotalPage - 1) {
            index = mTotalPage - 1;
            offset = 0;
        }
        mCurrentIndex = index;
        // An offset of 1 places the highlight on the next dot, and a value such as 1.2 is clamped
        // to 1.
        mOffset = Math.max(0, Math.min(1, offset));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The strip length is dots plus gaps; with 18 px dots, 18 px spacing and 4 pages, 4 × 18 +
        // 3 × 18 = 126 px.
        int length = mTotalPage <= 0 ? 0 : mTotalPage * mDotSize + (mTotalPage - 1) * mDotSpace;
        int w = (mIsVertical ? mDotSize : length) + getPaddingLeft() + getPaddingRight();
        int h = (mIsVertical ? length : mDotSize) + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the result within the parent's limits.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTotalPage <= 0) {
            return;
        }
        int length = mTotalPage * mDotSize + (mTotalPage - 1) * mDotSpace;
        float radius = mDotSize / 2f;
        float step = mDotSize + mDotSpace;
        float startX, startY;
        if (mIsVertical) {
            startX = getWidth() / 2f;
            // The first dot's centre is half of the spare space plus one radius from the edge,
            // which centres the whole strip.
            startY = (getHeight() - length) / 2f + radius;
        } else {
            startX = (getWidth() - length) / 2f + radius;
            startY = getHeight() / 2f;
        }

        mPaint.setColor(mNormalColor);
        for (int i = 0; i < mTotalPage; i++) {
            if (mIsVertical) {
                canvas.drawCircle(startX, startY + i * step, radius, mPaint);
            } else {
                canvas.drawCircle(startX + i * step, startY, radius, mPaint);
            }
        }

        mPaint.setColor(mSelectColor);
        // The highlight sits at the fractional position; with index 1, offset 0.5 and a 36 px
        // step, it is 54 px from the first dot, halfway between dots 1 and 2.
        float position = (mCurrentIndex + mOffset) * step;
        if (mIsVertical) {
            canvas.drawCircle(startX, startY + position, radius, mPaint);
        } else {
            canvas.drawCircle(startX + position, startY, radius, mPaint);
        }
    }
}
