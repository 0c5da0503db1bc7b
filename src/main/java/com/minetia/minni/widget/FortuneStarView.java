/*
 * Draws a five-star rating bar where every 10 points of a score from 0 to 50 fill one star, and
 * the remainder fills a matching slice of the next star. showStarView sets the target score and
 * either jumps to it or starts a background thread. That thread raises the displayed score by one
 * every 30 ms and requests redraws. The displayed score, the target and the animation flag are
 * shared with that thread under the view's monitor. onDraw paints five translucent stars, draws
 * the filled and partial stars over them, and writes the displayed score divided by ten into the
 * optional text view.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

public class FortuneStarView extends View{

    private TextView mTvFortune;
    private Bitmap mStarBmp;
    private Bitmap mTranStarBmp;
    private Rect mSrc;
    private RectF mDst;
    private int mScore;
    private int mTempScore;
    private int mMargin;
    private boolean mIsInAnim;

    public FortuneStarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Gap between stars in pixels, used both for drawing and for measuring.
        mMargin = Utils.dip2px(context, 10);
    }

    /**
     * Five stars at ten points each.
     */
    public static final int MAX_SCORE = 50;

    /**
     * Only the upper bound is clamped. A second animated call made during an animation resets the
     * displayed score to 0 and changes the target. The running thread then counts up to the new
     * target, so no extra thread is started.
     */
    public synchronized void showStarView(int score, boolean needAnim, TextView tvFortune) {
        mTvFortune = tvFortune;

        if (score > MAX_SCORE) {
            score = MAX_SCORE;
        }

        mScore = score;
        if (needAnim) {
            mTempScore = 0;
            if (mIsInAnim) {
                return;
            }

            mIsInAnim = true;

            // 增加动画效果
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Each step sleeps 30 ms and then increments under the lock, so it sees target
                    // changes. A score of 35 takes 35 steps, about 1.05 s after the first 100 ms
                    // delay.
                    while (true) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        synchronized (FortuneStarView.this) {
                            if (mTempScore >= mScore) {
                                mIsInAnim = false;
                                break;
                            }
                            mTempScore++;
                        }
                        // The thread is not the UI thread, so it must use postInvalidate rather
                        // than invalidate.
                        postInvalidate();
                    }
                }
            }).start();
        } else if (!mIsInAnim || mTempScore > score){
            mTempScore = score;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < 5; i++) {
            canvas.drawBitmap(getTranStarBmp(), i * (getTranStarBmp().getWidth() + mMargin), 0, null);
        }

        // For example, 37 gives 3 full stars and a remainder of 7 tenths for the fourth star.
        int fullStartCount = mTempScore / 10;
        for (int i = 0; i < fullStartCount; i++) {
            canvas.drawBitmap(getStarBmp(), i * (getStarBmp().getWidth() + mMargin), 0, null);
        }

        int scorePercent = mTempScore % 10;
        if (scorePercent == 0) {
            // Do nothing
        } else {
            if (mSrc == null) {
                mSrc = new Rect();
            }
            if (mDst == null) {
                mDst = new RectF();
            }

            mSrc.left = 0;
            mSrc.top = 0;
            // The source width is rounded to the nearest pixel. For a 40 px star and a remainder
            // of 7, this is (int)28.5 = 28, while the destination keeps the unrounded 28.0.
            mSrc.right = (int) (getStarBmp().getWidth() * scorePercent * 0.1f + 0.5f);
            mSrc.bottom = getStarBmp().getHeight();

            // The partial star starts in the slot right after the full stars.
            mDst.left = (getStarBmp().getWidth() + mMargin) * fullStartCount;
            mDst.top = 0;
            mDst.right = mDst.left + getStarBmp().getWidth() * scorePercent * 0.1f;
            mDst.bottom = getStarBmp().getHeight();

            canvas.drawBitmap(getStarBmp(), mSrc, mDst, null);
        }

        if (mTvFortune != null) {
            // Shows the displayed score in stars, so 37 becomes 3.7.
            mTvFortune.setText(Utils.getScoreStrValue(mTempScore / 10.0d));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. The size is always five stars plus four gaps wide and one
        // star high.
        setMeasuredDimension(getStarBmp().getWidth() * 5 + mMargin * 4, getStarBmp().getHeight());
    }

    /**
     * Decoded once and reused. The drawable must be a BitmapDrawable, or the cast fails.
     */
    private Bitmap getStarBmp() {
        if (mStarBmp == null) {
            mStarBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.white_star)).getBitmap();
        }
        return mStarBmp;
    }

    private Bitmap getTranStarBmp() {
        if (mTranStarBmp == null) {
            mTranStarBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.white_star_trans)).getBitmap();
        }
        return mTranStarBmp;
    }
}
