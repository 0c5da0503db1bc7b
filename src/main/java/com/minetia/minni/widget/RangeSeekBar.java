/*
 * A horizontal slider for picking integer values in an absolute range read from attributes, 0 to
 * 100 by default. It has a minimum thumb and a maximum thumb, or only the maximum thumb in
 * single-thumb mode. Values map linearly to x along a track inset by one thumb radius from the
 * padding; valueToX and xToValue convert in both directions. A touch drags whichever thumb was
 * nearer at ACTION_DOWN. Each value is drawn as text above its thumb, with an optional unit
 * pattern and a suffix when the maximum reaches the top. Setters and dragging keep absolute min ≤
 * selected min ≤ selected max ≤ absolute max.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

public class RangeSeekBar extends View {

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private int mAbsoluteMinValue;
    private int mAbsoluteMaxValue;
    private boolean mSingleThumb;

    private int mSelectedMinValue;
    private int mSelectedMaxValue;
    private int mMaxMinSpace;
    private String mUnit = "";
    private String mMaxLastText = "";

    /**
     * The thumb that the current gesture moves; it is set on down and reset on up or cancel.
     */
    private int mPressedThumb = THUMB_NONE;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    /**
     * Also used as the stroke width of the thumb ring.
     */
    private final float mLineHeight;
    private final float mTextGap;
    private final int mLineColor = Color.rgb(216, 216, 216);
    private final int mSelectColor = Color.rgb(253, 116, 146);
    private final int mTextColor = Color.rgb(93, 93, 93);

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAbsoluteMinValue = 0;
        mAbsoluteMaxValue = 100;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
            mAbsoluteMinValue = typedArray.getInt(R.styleable.RangeSeekBar_absoluteMinValue, 0);
            mAbsoluteMaxValue = typedArray.getInt(R.styleable.RangeSeekBar_absoluteMaxValue, 100);
            mSingleThumb = typedArray.getBoolean(R.styleable.RangeSeekBar_singleThumb, false);
            typedArray.recycle();
        }
        // An empty or inverted range is widened to one unit so that valueToX never divides by
        // zero; for example, min 10 and max 5 become 10 and 11.
        if (mAbsoluteMaxValue <= mAbsoluteMinValue) {
            mAbsoluteMaxValue = mAbsoluteMinValue + 1;
        }
        mSelectedMinValue = mAbsoluteMinValue;
        mSelectedMaxValue = mAbsoluteMaxValue;

        mThumbRadius = Utils.dip2px(context, 12);
        mLineHeight = Utils.dip2px(context, 3);
        mTextGap = Utils.dip2px(context, 6);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    public void setUnit(String unit) {
        mUnit = unit == null ? "" : unit;
        invalidate();
    }

    public void setMaxLastText(String text) {
        mMaxLastText = text == null ? "" : text;
        invalidate();
    }

    public void setMaxMinSpace(int space) {
        // The space is given in dp and stored in pixels; it is the smallest x distance dragging
        // allows between the two thumbs.
        mMaxMinSpace = Utils.dip2px(getContext(), space);
        invalidate();
    }

    public void setSelectedMinValue(int value) {
        // In single-thumb mode the minimum stays at the absolute minimum, and the track highlight
        // always starts at the track's left end.
        if (mSingleThumb) {
            return;
        }
        mSelectedMinValue = Math.max(mAbsoluteMinValue, Math.min(value, mSelectedMaxValue));
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        mSelectedMaxValue = Math.min(mAbsoluteMaxValue, Math.max(value, mSelectedMinValue));
        invalidate();
    }

    public Integer getSelectedMinValue() {
        return mSelectedMinValue;
    }

    public Integer getSelectedMaxValue() {
        return mSelectedMaxValue;
    }

    private float getLineLeft() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float getLineRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float valueToX(int value) {
        // For example, with a range of 0 to 100 and a track from x 36 to x 336, the value 25 gives
        // a ratio of 0.25 and an x of 111.
        float ratio = (value - mAbsoluteMinValue) * 1f / (mAbsoluteMaxValue - mAbsoluteMinValue);
        return getLineLeft() + ratio * (getLineRight() - getLineLeft());
    }

    private int xToValue(float x) {
        float width = getLineRight() - getLineLeft();
        // Before layout, or when the padding is wider than the view, the track has no width, so
        // the minimum value is returned.
        if (width <= 0) {
            return mAbsoluteMinValue;
        }
        float ratio = (x - getLineLeft()) / width;
        ratio = Math.max(0, Math.min(1, ratio));
        // Positions outside the track are clamped to its ends; on the track above, x 200 gives
        // (200 - 36) / 300 ≈ 0.547, which rounds to 55.
        return Math.round(mAbsoluteMinValue + ratio * (mAbsoluteMaxValue - mAbsoluteMinValue));
    }

    private String getValueText(int value, boolean isMax) {
        String text = String.valueOf(value);
        // Only the maximum's text gets the suffix, and only at the top of the range, so 100 with a
        // suffix of "+" becomes "100+".
        if (isMax && value >= mAbsoluteMaxValue) {
            text += mMaxLastText;
        }
        if (mUnit.length() > 0) {
            // The unit is used as a format pattern with the number text as its argument, so "%s
            // km" turns "55" into "55 km".
            text = String.format(mUnit, text);
        }
        return text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // The height covers one line of text, the gap and the thumb's diameter plus padding; the
        // width always takes the parent's size.
        int height = (int) (fm.descent - fm.ascent + mTextGap + mThumbRadius * 2)
                + getPaddingTop() + getPaddingBottom();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private float getThumbY() {
        // The thumbs rest on the bottom padding, and the value text is placed above them.
        return getHeight() - getPaddingBottom() - mThumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getThumbY();
        float minX = valueToX(mSelectedMinValue);
        float maxX = valueToX(mSelectedMaxValue);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mLineColor);
        canvas.drawRect(getLineLeft(), cy - mLineHeight / 2, getLineRight(), cy + mLineHeight / 2, mPaint);
        mPaint.setColor(mSelectColor);
        canvas.drawRect(minX, cy - mLineHeight / 2, maxX, cy + mLineHeight / 2, mPaint);

        // The maximum thumb is drawn first, so the minimum thumb appears on top where the two
        // overlap.
        drawThumb(canvas, maxX, cy);
        if (!mSingleThumb) {
            drawThumb(canvas, minX, cy);
        }

        // The baseline is chosen so that the text's descenders end one gap above the top of the
        // thumb.
        float textY = cy - mThumbRadius - mTextGap - mTextPaint.getFontMetrics().descent;
        String maxText = getValueText(mSelectedMaxValue, true);
        float maxTextWidth = mTextPaint.measureText(maxText);
        // The maximum's text is centred on its thumb but pulled left so it does not run into the
        // right padding.
        float maxTextX = Math.min(maxX - maxTextWidth / 2, getWidth() - getPaddingRight() - maxTextWidth);
        if (!mSingleThumb) {
            String minText = getValueText(mSelectedMinValue, false);
            float minTextWidth = mTextPaint.measureText(minText);
            float minTextX = Math.max(minX - minTextWidth / 2, getPaddingLeft());
            // The maximum's text is pushed right so it starts at least one gap after the end of
            // the minimum's text.
            maxTextX = Math.max(maxTextX, minTextX + minTextWidth + mTextGap);
            canvas.drawText(minText, minTextX, textY, mTextPaint);
        }
        canvas.drawText(maxText, Math.max(maxTextX, getPaddingLeft()), textY, mTextPaint);
    }

    private void drawThumb(Canvas canvas, float x, float y) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, mThumbRadius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mLineHeight);
        mPaint.setColor(mSelectColor);
        canvas.drawCircle(x, y, mThumbRadius - mLineHeight / 2, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSingleThumb) {
                    mPressedThumb = THUMB_MAX;
                } else {
                    float minDistance = Math.abs(x - valueToX(mSelectedMinValue));
                    float maxDistance = Math.abs(x - valueToX(mSelectedMaxValue));
                    // A tie goes to the minimum thumb only when the touch is left of it; with both
                    // thumbs at x 200, a touch at 190 takes the minimum and a touch at 210 takes
                    // the maximum.
                    if (minDistance < maxDistance || (minDistance == maxDistance && x < valueToX(mSelectedMinValue))) {
                        mPressedThumb = THUMB_MIN;
                    } else {
                        mPressedThumb = THUMB_MAX;
                    }
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    // This stops a scrolling parent from taking over the gesture while a thumb is
                    // dragged.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // The chosen thumb jumps to the touch point at once.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPressedThumb = THUMB_NONE;
                return true;
        }
        // Other actions, such as a second finger touching down, are passed to the base class.
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        if (mPressedThumb == THUMB_MIN) {
            // The minimum thumb stops mMaxMinSpace px before the maximum thumb; with the maximum
            // at x 200 and a space of 30, x is capped at 170.
            float limitX = valueToX(mSelectedMaxValue) - mMaxMinSpace;
            int value = xToValue(Math.min(x, limitX));
            // The clamp keeps the ordering even when the space exceeds the distance between the
            // thumbs or rounding lands past the maximum.
            mSelectedMinValue = Math.max(mAbsoluteMinValue, Math.min(value, mSelectedMaxValue));
        } else if (mPressedThumb == THUMB_MAX) {
            // With a single thumb, the only lower bound is the start of the track.
            float limitX = mSingleThumb ? getLineLeft() : valueToX(mSelectedMinValue) + mMaxMinSpace;
            int value = xToValue(Math.max(x, limitX));
            mSelectedMaxValue = Math.min(mAbsoluteMaxValue, Math.max(value, mSelectedMinValue));
        }
        invalidate();
    }
}
