/*
 * Draws a rounded-rectangle overlay across the whole view in one of three styles chosen when the
 * view is built: opaque corners around a see-through rounded window, an outline, or a filled
 * shape. The constructor reads radius, colors and style from XML attributes. The two setters
 * change a color and request a redraw. onDraw creates the Paint and RectF on the first draw and
 * reuses them afterwards.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

public class RoundRectCoverView extends View {
    /**
     * Created on the first draw with the style for mType and then reused, so its style and stroke
     * width stay fixed from then on.
     */
    private Paint mPaint;
    /**
     * Sized from the view's width and height at the first draw only; later draws reuse these
     * bounds.
     */
    private RectF mRectF;

    private int mCornerColor = Color.WHITE;
    private int mCoverColor = Color.TRANSPARENT;
    private int mStrokeColor = Color.TRANSPARENT;
    // 0: corners filled with mCornerColor around a cleared rounded rect,
    // 1: rounded rect outline, 2: filled rounded rect
    private int mType = 0;
    /**
     * Pixel radius used for both the x and y corner radii; stays 0 when the view is built without
     * attributes.
     */
    private float mRoundRadius = 0f;

    public RoundRectCoverView(Context context) {
        this(context, null);
    }

    public RoundRectCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundRectCoverView);
            // The radius is read as an integer dp value, default 10, and passed through
            // Utils.dip2px; the colors and type below are also read with getInteger.
            int dpRoundRadius = typedArray.getInteger(R.styleable.RoundRectCoverView_cover_round_radius, 10);
            mRoundRadius = Utils.dip2px(getContext(),dpRoundRadius);
            mCornerColor = typedArray.getInteger(R.styleable.RoundRectCoverView_corner_color, Color.WHITE);
            mCoverColor = typedArray.getInteger(R.styleable.RoundRectCoverView_cover_color, Color.TRANSPARENT);
            mStrokeColor = typedArray.getInteger(R.styleable.RoundRectCoverView_stroke_color, Color.TRANSPARENT);
            mType = typedArray.getInteger(R.styleable.RoundRectCoverView_type, 0);
            typedArray.recycle();
        }

    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        // invalidate schedules onDraw so the new color appears.
        invalidate();
    }

    public void setCoverColor(int color) {
        mCoverColor = color;
        invalidate();
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawARGB(0, 0, 0, 0);

        int width = getWidth();
        int height = getHeight();

        // The offscreen layer keeps the CLEAR below inside this layer, so it does not also erase
        // content drawn beneath the view; restoreToCount composites the layer back.
        int layer = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);

        if (mType == 0) {
            if (mPaint == null) {
                mPaint = new Paint();
                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mPaint.setAntiAlias(true);
            }

            mPaint.setColor(mCornerColor);
            canvas.drawRect(0, 0, width, height, mPaint);


            // CLEAR erases every pixel the rounded rect covers whatever the paint color, so only
            // the corners keep mCornerColor; with radius 10, only the area outside each 10px
            // corner arc stays filled.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mPaint.setColor(mCoverColor);
            if (mRectF == null) {
                mRectF = new RectF(0, 0, width, height);
            }
            canvas.drawRoundRect(mRectF, mRoundRadius, mRoundRadius, mPaint);
            // Reset so later draws with the shared paint do not erase.
            mPaint.setXfermode(null);
        } else if (mType == 1) {
            if (mPaint == null) {
                mPaint = new Paint();
                mPaint.setStyle(Paint.Style.STROKE);
                // The stroke is centered on the rect's edge, so about half of its width falls
                // outside the view and is clipped.
                mPaint.setStrokeWidth(Utils.dip2px(getContext(),2.0f));
                mPaint.setAntiAlias(true);
            }
            mPaint.setColor(mStrokeColor);
            if (mRectF == null) {
                mRectF = new RectF(0, 0, width, height);
            }
            canvas.drawRoundRect(mRectF, mRoundRadius, mRoundRadius, mPaint);
        } else if (mType == 2) {
            if (mPaint == null) {
                mPaint = new Paint();
                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mPaint.setAntiAlias(true);
            }

            mPaint.setColor(mCoverColor);
            if (mRectF == null) {
                mRectF = new RectF(0, 0, width, height);
            }
            canvas.drawRoundRect(mRectF, mRoundRadius, mRoundRadius, mPaint);
        }
        canvas.restoreToCount(layer);
    }
}
