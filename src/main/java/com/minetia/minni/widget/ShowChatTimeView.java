/*
 * Draws the HH:mm time of each visible chat message at this view's right edge, level with the
 * middle of its row. onDraw walks a ListView's child views recursively to find MessageItemView
 * instances tagged with a BasicMessage whose cli time is positive. Each row's window position is
 * mapped into this view's coordinates before drawing. While attached, any scroll in the view tree
 * triggers a redraw so the times follow their rows.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.minetia.minni.chat.bean.BasicMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShowChatTimeView extends View {

    private ListView mListView;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Formats in the default locale and time zone, and the instance is reused for every draw.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Reused location buffers avoid allocating on each draw.
     */
    private final int[] mMyLocation = new int[2];
    private final int[] mItemLocation = new int[2];
    private final float mPadding;

    /**
     * Invalidates on any scroll in this window's view tree, which includes the list's own
     * scrolling.
     */
    private final ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    invalidate();
                }
            };

    public ShowChatTimeView(Context context) {
        this(context, null);
    }

    public ShowChatTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShowChatTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint.setColor(Color.rgb(167, 167, 167));
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
    }

    public void setListView(ListView listView) {
        mListView = listView;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mListView == null) {
            return;
        }
        // Both positions are in window coordinates, so their difference gives a row's offset
        // relative to this view however the two are nested.
        getLocationInWindow(mMyLocation);
        for (int i = 0; i < mListView.getChildCount(); i++) {
            drawTimes(canvas, mListView.getChildAt(i));
        }
    }

    private void drawTimes(Canvas canvas, View view) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return;
        }
        if (view instanceof MessageItemView) {
            Object tag = view.getTag();
            if (tag instanceof BasicMessage && ((BasicMessage) tag).getCliTime() > 0) {
                view.getLocationInWindow(mItemLocation);
                float centerY = mItemLocation[1] - mMyLocation[1] + view.getHeight() / 2f;
                // Rows whose midpoint lies outside this view are skipped. With a view 800 high, a
                // 40-high row at 790 has its center at 810 and is not drawn.
                if (centerY < 0 || centerY > getHeight()) {
                    return;
                }
                Paint.FontMetrics fm = mTextPaint.getFontMetrics();
                String time = mFormat.format(new Date(((BasicMessage) tag).getCliTime()));
                // The text is right-aligned 10dp from the right edge. Because ascent is negative,
                // shifting the baseline by -(ascent+descent)/2 centers the glyphs on centerY.
                canvas.drawText(time, getWidth() - mPadding, centerY - (fm.ascent + fm.descent) / 2, mTextPaint);
            }
            // The children of a MessageItemView are not searched.
            return;
        }
        // Other groups are searched, so message views wrapped inside row containers are still
        // found.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                drawTimes(canvas, group.getChildAt(i));
            }
        }
    }
}
