/*
 * Draws a rocket launch into clouds, driven by a background thread that updates shared position
 * fields about every 20 ms and calls postInvalidate so onDraw paints them. startBoostAnimation
 * sets mFlag and records its thread in mAnimThread. The loop runs only while both still hold, so a
 * stop clears the flag and a restart supersedes the old thread. The rocket first climbs while
 * slowing down, then hovers as two clouds close in from the sides, then speeds off through the
 * fading clouds. When it has left the top, the listener is notified.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

/**
 * ☆ロケットを飛ばすアニメーション
 */

public class BoostAnimationView extends View {
    /**
     * ロケットの位置
     */
    private int mRocketY;

    /**
     * 雲の位置(位置が左詰めになる側)
     */
    private int mKumo1X;

    /**
     * 雲の位置(位置が右詰めになる側)
     */
    private int mKumo2X;

    /**
     * 雲の位置（高さ）
     */
    private int mKuomoY;

    /**
     * フラッグ
     */
    private boolean mFlag = false;

    /**
     * 現在のアニメーションスレッド
     */
    private volatile Thread mAnimThread;

    /**
     * 煙の切り替え用の描画回数
     */
    private int mCount;

    /**
     * 描画用
     */
    private Paint mPaint;

    /**
     * 描画リソース：ロケット
     */
    private Bitmap mRoctketBmp;

    /**
     * 描画リソース：雲（左用）
     */
    private Bitmap mKumoBmp1;

    /**
     * 描画リソース：雲（右用）
     */
    private Bitmap mKumoBmp2;

    /**
     * 描画リソース：煙１
     */
    private Bitmap mSmokeBmp1;

    /**
     * 描画リソース：煙２
     */
    private Bitmap mSmokeBmp2;

    /**
     * 描画リソース：煙３
     */
    private Bitmap mSmokeBmp3;

    /**
     * ロケットが止まった時に呼び出すリスナー
     */
    private RocketListener mListener;

    public void setRocketListener(RocketListener listener) {
        mListener = listener;
    }

    public BoostAnimationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void startBoostAnimation() {

        // A second call while running is ignored. Resetting mKumo1X to 0 keeps onDraw blank during
        // the launch delay, because onDraw only paints while mKumo1X is negative.
        if (mFlag) {
            return;
        }
        mFlag = true;
        mKumo1X = 0;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // ロケットの発射を少し待つ
                    Thread.sleep(500);
                    // A newer start call replaces mAnimThread, so a superseded thread exits here
                    // instead of animating alongside it.
                    if (mAnimThread != Thread.currentThread()) {
                        return;
                    }

                    // アニメーション
                    mRocketY = getHeight();
                    // Starting state: the rocket sits just below the bottom edge, the left cloud
                    // just off the left edge, and the right cloud at the right edge, with both
                    // clouds below the bottom.
                    mKumo1X = -(getKumoBmp1().getWidth());
                    mKumo2X = getWidth();
                    mKuomoY = getHeight();
                    mCount = 0;
                    // Speeds are set in dp and converted to px: start at 4dp, change by 1dp per
                    // frame, and never exceed 13dp when accelerating.
                    int speed = Utils.dip2px(getContext(), 4);
                    int add = Utils.dip2px(getContext(), 1);
                    int max_speed = Utils.dip2px(getContext(), 13);
                    postInvalidate();
                    Thread.sleep(500);

                    // rocketred is where the first climb ends. kumoGoal leaves 5/12 of the left
                    // cloud's width off-screen. The clouds rise until 7/12 of their height shows.
                    // rocketstop is 10dp above the point where the rocket is fully off the top.
                    int topMergin = getRocketBmp().getHeight() + Utils.dip2px(getContext(), 60);
                    int kumoGoal = -(getKumoBmp1().getWidth()) * 5 / 12;
                    int offcetKumo = getKumoBmp1().getHeight() * 7 / 12;
                    int rocketred = getHeight() - topMergin;
                    int rocketstop = -(getRocketBmp().getHeight()) - Utils.dip2px(getContext(), 10);
                    int minusCount = 0;
                    int alpha = 255;
                    while (mFlag && mAnimThread == Thread.currentThread()) {
                        // ロケットを動かす
                        if (mRocketY > rocketred) {
                            // 発射後からある程度の位置までは速さを変えつつ通常に上昇
                            mRocketY = mRocketY - speed;
                            speed = speed - add;
                            if (speed <= add) {
                                speed = add;
                            }
                        } else {
                            // 雲が近づいてきたら加減速して止まること
                            if (mKumo1X >= kumoGoal) {
                                // 雲の中へ入る前
                                if (minusCount < 20) {
                                    // 20cycle は雲に入る前に止まる
                                    minusCount++;
                                    mRocketY = mRocketY - add;
                                } else {
                                    // 突入
                                    if (speed < max_speed) {
                                        speed += add;
                                    }
                                    mRocketY = mRocketY - speed;
                                }
                            } else {
                                // 雲の中へ
                                mRocketY = mRocketY - add;
                            }
                        }

                        // 雲を動かす
                        if (mKumo1X < kumoGoal) {
                            // Cloud steps are raw pixels, not dp. While closing, each cloud moves
                            // 3px inward and rises 2px per frame. After the 20-frame hover they
                            // drift 1px, rise 1px and lose 2 alpha per frame.
                            mKumo1X += 3;
                            mKumo2X -= 3;
                            // 高さも変更
                            if (mKuomoY > getHeight() - offcetKumo) {
                                mKuomoY = mKuomoY - 2;
                            }
                        } else if (minusCount >= 20) {
                            mKumo1X += 1;
                            mKumo2X -= 1;
                            mKuomoY = mKuomoY - 1;
                            alpha -= 2;
                        }
                        // Both clouds share this one Paint's alpha. The rocket and smoke are drawn
                        // with a null paint, so they stay opaque.
                        getPaint().setAlpha(alpha);
                        postInvalidate();
                        Thread.sleep(20);
                        // Checking ownership after the sleep lets a restart cut this thread off
                        // before it touches the fields again.
                        if (mAnimThread != Thread.currentThread()) {
                            break;
                        }

                        if (mRocketY < rocketstop) {
                            // Clearing mFlag ends the loop, and the posted redraw paints nothing.
                            // The listener runs on this background thread, not the UI thread.
                            mFlag = false;
                            postInvalidate();
                            if (mListener != null) {
                                mListener.onRocketStop();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        mAnimThread = thread;
        thread.start();
    }

    public void stopBoostAnimation() {
        // Only clears the flag; the running loop exits at its next check, and a later start
        // creates a fresh thread.
        mFlag = false;
    }

    public interface RocketListener {
        void onRocketStop();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing also stops once the left cloud's x reaches 0, since it keeps drifting right
        // after the hover.
        if (mFlag && mKumo1X < 0) {
            // ロケット本体
            int rocketX = (getWidth() - getRocketBmp().getWidth()) / 2;
            canvas.drawBitmap(getRocketBmp(), rocketX, mRocketY, null);

            // ロケットの煙
            if (mCount % 12 < 4) {
                int smokeX = (getWidth() - getSmokeBmp1().getWidth()) / 2;
                canvas.drawBitmap(getSmokeBmp1(), smokeX, mRocketY + getRocketBmp().getHeight(),
                        null);
            } else if (mCount % 12 < 8) {
                int smokeX = (getWidth() - getSmokeBmp2().getWidth()) / 2;
                canvas.drawBitmap(getSmokeBmp2(), smokeX,
                        mRocketY + getRocketBmp().getHeight(), null);
            } else {
                int smokeX = (getWidth() - getSmokeBmp3().getWidth()) / 2;
                canvas.drawBitmap(getSmokeBmp3(), smokeX,
                        mRocketY + getRocketBmp().getHeight(), null);
            }
            mCount++;

            // The clouds are drawn after the rocket, so they cover it as it passes through.
            canvas.drawBitmap(getKumoBmp1(), mKumo1X, mKuomoY, getPaint());
            canvas.drawBitmap(getKumoBmp2(), mKumo2X, mKuomoY, getPaint());
        }
    }

    private Paint getPaint() {
        if (null == mPaint) {
            mPaint = new Paint();
        }
        return mPaint;
    }

    /**
     * Each bitmap is loaded on first use and cached in its field. The drawable is cast to
     * BitmapDrawable, so the resource must be a bitmap drawable.
     */
    private Bitmap getRocketBmp() {
        if (null == mRoctketBmp) {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
                    R.drawable.boost_animation_rocket);
            mRoctketBmp = bd.getBitmap();
        }
        return mRoctketBmp;
    }

    private Bitmap getKumoBmp1() {
        if (null == mKumoBmp1) {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.kumo1);
            mKumoBmp1 = bd.getBitmap();
        }
        return mKumoBmp1;
    }

    private Bitmap getKumoBmp2() {
        if (null == mKumoBmp2) {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.kumo2);
            mKumoBmp2 = bd.getBitmap();
        }
        return mKumoBmp2;
    }

    private Bitmap getSmokeBmp1() {
        if (null == mSmokeBmp1) {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.smoke1);
            mSmokeBmp1 = bd.getBitmap();
        }
        return mSmokeBmp1;
    }

    private Bitmap getSmokeBmp2() {
        if (null == mSmokeBmp2) {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.smoke2);
            mSmokeBmp2 = bd.getBitmap();
        }
        return mSmokeBmp2;
    }

    private Bitmap getSmokeBmp3() {
        if (null == mSmokeBmp3) {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.smoke3);
            mSmokeBmp3 = bd.getBitmap();
        }
        return mSmokeBmp3;
    }
}
