/*
 * Draws a line chart of one column taken from a list of score arrays, spread evenly across the
 * view's width, over a grid of dashed vertical lines. It also moves an external label so that it
 * sits just above the last point of the chart. setScoreList stores the data, the column index and
 * the label, then invalidates; all the layout math happens in onDraw.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;

public class FortuneStaticView extends View {


    /**
     * Each array is one point along the x axis, and mIndex picks which value of each array is
     * plotted.
     */
    private ArrayList<double[]> mScoresList;
    private Path mPath;
    private Paint mPaint;
    private int mIndex;
    private View mRightView;

    public FortuneStaticView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private Paint getPaint() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
        }
        return mPaint;
    }

    private Path getPath() {
        if (mPath == null) {
            mPath = new Path();
        }
        return mPath;
    }

    public void setScoreList(ArrayList<double[]> list, int index, View rightView) {
        this.mScoresList = list;
        this.mIndex = index;
        this.mRightView = rightView;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mScoresList == null) {
            return;
        }

        getPaint().setStrokeWidth(Utils.dip2px(getContext(), 1));
        getPaint().setColor(getResources().getColor(R.color.half_white));

        int len = mScoresList.size();

        // len points share len-1 gaps, so 7 points on 600 px are 100 px apart.
        float sepW = getWidth() * 1.0f / (len - 1);
        float sepH = getHeight() * 0.1f;

        float top;
        float left;
        // Only the inner columns get a grid line. Each line is 9 dashes of sepH with gaps of
        // sepH/8, so the last dash ends at 9·1.125·sepH + sepH = 10·sepH, which is the full
        // height.
        for (int i = 1; i < len - 1; i++) {
            for (int j = 0; j < 9; j++) {
                top = j * (0.125f * sepH + sepH);
                left = sepW * i;
                canvas.drawLine(left, top, left, top + sepH, getPaint());
            }
        }

        getPaint().setStrokeWidth(Utils.dip2px(getContext(), 2));
        getPaint().setColor(getResources().getColor(R.color.color_255_255_255));
        double percent = mScoresList.get(0)[mIndex];
        // A value of 0 sits at the bottom and 5 at the top. With a height of 200, a value of 3.0
        // gives y = 200 − 120 = 80.
        top = (float) (getHeight() - percent * 0.2 * getHeight());
        getPath().reset();
        getPath().moveTo(0, top);
        for (int i = 1; i < len; i++) {
            percent = mScoresList.get(i)[mIndex];
            top = (float) (getHeight() - percent * 0.2 * getHeight());
            getPath().lineTo(i * sepW, top);
        }
        canvas.drawPath(getPath(), getPaint());

        // After the loop, top holds the y of the last point. The label's bottom is placed 3 dp
        // above it, measured in the parent's coordinates. This needs RelativeLayout params.
        if (mRightView != null) {
            int topMargin = (int) (getTop() + top - mRightView.getHeight() + 0.5f - Utils.dip2px(getContext(), 3));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRightView.getLayoutParams();
            // The layout is only requested when the margin changes. Otherwise every draw would
            // schedule another layout pass.
            if (params.topMargin != topMargin) {
                params.topMargin = topMargin;
                mRightView.requestLayout();
            }
        }
    }
}
