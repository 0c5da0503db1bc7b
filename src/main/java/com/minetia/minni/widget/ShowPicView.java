/*
 * An ImageView that supports pinch zoom, double-tap zoom and panning. mBaseMatrix fits the
 * drawable centered in the view, and mZoomMatrix holds the user's zoom and pan. Each applyMatrix
 * combines them, base first, into mDrawMatrix. It then shifts both so a smaller image stays
 * centered and a larger one leaves no gap at its edges. Touches feed a scale detector and a
 * gesture detector, and the parent is kept from intercepting while zoomed or multi-touch.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

public class ShowPicView extends ImageView {

    /**
     * Zoom is relative to the fitted image and clamped between 1 and MAX_SCALE.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mZoomMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ShowPicView(Context context) {
        this(context, null);
    }

    public ShowPicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShowPicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // MATRIX scale type makes drawing follow setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down lets the detector receive the taps and scrolls that follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 threshold absorbs float error. A double tap while zoomed returns to the
                // fit, otherwise it zooms 2.5 times around the tapped point.
                if (getZoomScale() > 1.01f) {
                    mZoomMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getZoomScale() > 1.01f) {
                    // Scroll distances are previous minus current position, so they are negated to
                    // move the image with the finger. Panning only works when zoomed.
                    mZoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    private void resetMatrix() {
        // setImageDrawable can run inside the superclass constructor before this class's field
        // initializers. mZoomMatrix is then still null, and this check skips that call.
        if (mZoomMatrix == null) {
            return;
        }
        mBaseMatrix.reset();
        mZoomMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The base matrix only fits when the drawable and the padded view area both have positive
        // sizes. Otherwise it stays identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // CENTER scales uniformly so the whole image fits. For example, 2000x1000 in a
            // 1000x1000 area scales by 0.5 to 1000x500, offset 250 down.
            mBaseMatrix.setRectToRect(mRect, new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private float getZoomScale() {
        float[] values = new float[9];
        mZoomMatrix.getValues(values);
        // The zoom matrix only ever gets uniform scales and translations, so MSCALE_X is the zoom
        // factor.
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getZoomScale();
        // Clamps the resulting zoom, then scales by the ratio around the focus. For example, at
        // zoom 3 a factor of 2 targets 4 and applies 4/3.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        mZoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
        applyMatrix();
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        if (drawable != null) {
            mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mDrawMatrix.mapRect(mRect);
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = 0;
            float dy = 0;
            // For each axis, a narrower image is centered, and a wider one is pulled back so no
            // gap shows. With a 1000 view and a 2000 image whose left is at 100, dx is -100.
            if (mRect.width() <= viewWidth) {
                dx = (viewWidth - mRect.width()) / 2 - mRect.left;
            } else if (mRect.left > 0) {
                dx = -mRect.left;
            } else if (mRect.right < viewWidth) {
                dx = viewWidth - mRect.right;
            }
            if (mRect.height() <= viewHeight) {
                dy = (viewHeight - mRect.height()) / 2 - mRect.top;
            } else if (mRect.top > 0) {
                dy = -mRect.top;
            } else if (mRect.bottom < viewHeight) {
                dy = viewHeight - mRect.bottom;
            }
            // The correction also goes into the zoom matrix, so the next gesture starts from the
            // corrected position.
            mZoomMatrix.postTranslate(dx, dy);
            mDrawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mDrawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        ViewParent parent = getParent();
        if (parent != null) {
            // The parent may intercept only when not zoomed and using one finger, so panning a
            // zoomed image is not taken by the parent.
            parent.requestDisallowInterceptTouchEvent(getZoomScale() > 1.01f || event.getPointerCount() > 1);
        }
        // Every touch is consumed, so this view keeps receiving the whole gesture.
        return true;
    }
}
