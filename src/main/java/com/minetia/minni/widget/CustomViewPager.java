/*
 * A ViewPager whose touch paging can be switched off completely, or limited so that a drag moves
 * the content at most a set number of pixels either side of the current page and a release never
 * changes the page. The constructor registers a page-change listener that records the scroll
 * state. When the pager starts settling, the listener starts a runnable that is reposted every
 * animation frame. When the pager returns to idle, the listener saves the scroll offset so that
 * scrollLastState can jump back to it. Both touch handlers clamp the scroll position after the
 * base class has moved it.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean mCanScroll = true;
    private boolean mIsScrollLimit;
    private int mScrollLimit;
    private int mLastScrollX;
    /**
     * Mirrors the last state passed to the listener; the settle runnable reads it to decide
     * whether to keep reposting itself.
     */
    private int mScrollState = SCROLL_STATE_IDLE;

    // the pager's scroller only moves when the pager is drawn; this moves it every frame
    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain of frame callbacks ends as soon as the state leaves settling, whether it
            // becomes idle or dragging.
            if (mScrollState == SCROLL_STATE_SETTLING) {
                computeScroll();
                postOnAnimation(this);
            }
        }
    };

    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
                if (state == SCROLL_STATE_IDLE) {
                    // The remembered offset changes only at rest or through resetLastScrollX, so
                    // scrollLastState returns to a resting position rather than to a point in the
                    // middle of a drag.
                    mLastScrollX = getScrollX();
                } else if (state == SCROLL_STATE_SETTLING) {
                    // Removing any pending copy first keeps a single runnable queued when settling
                    // is reported more than once.
                    removeCallbacks(mSettleRunnable);
                    postOnAnimation(mSettleRunnable);
                }
            }
        });
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    public boolean isCanScroll() {
        return mCanScroll;
    }

    /**
     * The limit is in pixels of scrollX, measured from the current page's offset; passing false
     * turns off both the clamp and the release-as-cancel handling.
     */
    public void setScrollLimit(boolean isLimit, int limit) {
        mIsScrollLimit = isLimit;
        mScrollLimit = limit;
    }

    public void scrollLastState() {
        scrollTo(mLastScrollX, getScrollY());
    }

    public void resetLastScrollX() {
        mLastScrollX = getScrollX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling off, the pager never intercepts touches, so its children receive every
        // gesture.
        if (!mCanScroll) {
            return false;
        }
        boolean intercept;
        try {
            intercept = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the base handling is swallowed and the event is
            // reported as not intercepted.
            return false;
        }
        // The clamp also runs here because the base class may already move the content while it
        // decides whether to intercept.
        clampToLimit();
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mCanScroll) {
            return false;
        }
        boolean handled;
        try {
            if (mIsScrollLimit && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                // A limited drag never changes the page: the release is treated as a cancel, which
                // takes the pager back to its current page.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                handled = super.onTouchEvent(cancel);
                cancel.recycle();
                return handled;
            }
            handled = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Clamping runs after the base class has applied the drag, which undoes any movement
        // beyond the limit within the same event.
        clampToLimit();
        return handled;
    }

    private void clampToLimit() {
        if (!mIsScrollLimit) {
            return;
        }
        // Pixels per page, for example a width of 1080 with no padding and a margin of 20 gives
        // 1100; on item 2 the base is 2200, and a limit of 100 keeps scrollX between 2100 and
        // 2300.
        int pageWidth = getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin();
        int base = getCurrentItem() * pageWidth;
        int x = getScrollX();
        if (x > base + mScrollLimit) {
            scrollTo(base + mScrollLimit, getScrollY());
        } else if (x < base - mScrollLimit) {
            scrollTo(base - mScrollLimit, getScrollY());
        }
    }
}
