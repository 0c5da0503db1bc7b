/*
 * A ListView that adds pull-to-refresh, load-more at the bottom, and per-row swipe-out menus.
 * setAdapter wraps the caller's adapter in MenuAdapter, which puts each item view inside a
 * MenuRow. A MenuRow holds the content plus a horizontal menu laid out past its right edge,
 * revealed by scrolling the row. ACTION_DOWN records the start point and closes any open menu, and
 * the first move beyond the touch slop fixes a touch state. onInterceptTouchEvent and onTouchEvent
 * both act on that state until up or cancel. Refresh and load-more go through OnRefreshListener
 * and stay flagged until complete() is called.
 */
package com.minetia.minni.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.library.SwipeMenu;
import com.minetia.minni.widget.library.SwipeMenuCreator;
import com.minetia.minni.widget.library.SwipeMenuItem;

import java.util.List;

public class RefreshSwipeMenuListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * MODE_HEADER allows only pull-to-refresh, MODE_FOOTER only load-more, and MODE_BOTH allows
     * both (see canPullRefresh and isLoadMoreMode).
     */
    private static final int MODE_HEADER = 0;
    private static final int MODE_FOOTER = 1;
    private static final int MODE_BOTH = 2;

    /**
     * Per-gesture states. NONE is undecided, SWIPE moves a row's menu, PULL stretches the header,
     * SCROLL is ordinary vertical list scrolling, PASS is a horizontal move left to the parent,
     * and CLOSE is a gesture that only closed an open menu and is swallowed.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_PULL = 2;
    private static final int TOUCH_SCROLL = 3;
    private static final int TOUCH_PASS = 4;
    private static final int TOUCH_CLOSE = 5;

    private static final int MENU_ANIMATION_DURATION = 200;

    private int mListViewMode = MODE_HEADER;
    private boolean mPullRefreshEnable = true;
    private OnRefreshListener mOnRefreshListener;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private SwipeMenuCreator mMenuCreator;
    private CustomViewPager mCustomViewPager;
    private ListAdapter mWrappedAdapter;

    private final LinearLayout mHeaderView;
    private final ProgressBar mHeaderProgress;
    private final LinearLayout mFooterView;
    private final ProgressBar mFooterProgress;
    private final int mRefreshHeight;
    private final int mFooterHeight;
    private boolean mIsRefreshing;
    private boolean mIsLoadingMore;
    /**
     * Set when a vertical drag becomes a scroll and cleared when load-more fires. onScrollChanged
     * checks load-more only while this is set, so settling scrolls after a load-more do not fire
     * it again before the next drag.
     */
    private boolean mIsUserScrolled;

    private final int mTouchSlop;
    private int mTouchState = TOUCH_NONE;
    /**
     * onDown runs from both onInterceptTouchEvent and onTouchEvent for the same event. Matching
     * down times let the second call return without resetting the state the first call chose.
     */
    private long mDownTime = -1;
    private float mDownX;
    private float mDownY;
    private int mSwipeStartScroll;
    private MenuRow mTouchRow;
    /**
     * The one row whose menu is tracked as left open. A new down elsewhere closes it, and getView,
     * setAdapter and reset drop it.
     */
    private MenuRow mOpenRow;

    public RefreshSwipeMenuListView(Context context) {
        this(context, null);
    }

    public RefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public RefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Header refresh threshold, footer height and spinner size are given in dp and converted
        // to pixels.
        mRefreshHeight = Utils.dip2px(context, 60);
        mFooterHeight = Utils.dip2px(context, 50);
        int progressSize = Utils.dip2px(context, 30);

        mHeaderView = new LinearLayout(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context);
        mHeaderView.addView(mHeaderProgress, new LinearLayout.LayoutParams(progressSize, progressSize));
        // The header starts at height 0, so it is invisible until a pull grows it. It is added as
        // not selectable, so it cannot be clicked.
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        mHeaderProgress.setVisibility(GONE);
        addHeaderView(mHeaderView, null, false);

        mFooterView = new LinearLayout(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterProgress = new ProgressBar(context);
        mFooterView.addView(mFooterProgress, new LinearLayout.LayoutParams(progressSize, progressSize));
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        mFooterProgress.setVisibility(GONE);
        addFooterView(mFooterView, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setListViewMode(int mode) {
        mListViewMode = mode;
        // Leaving a load-more mode while loading drops the flag and collapses the footer, so its
        // spinner does not stay shown.
        if (!isLoadMoreMode() && mIsLoadingMore) {
            mIsLoadingMore = false;
            setFooterHeight(0);
        }
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setCustomViewPager(CustomViewPager viewPager) {
        mCustomViewPager = viewPager;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /**
     * Ends both refresh and load-more and collapses header and footer. canPullRefresh and
     * checkLoadMore refuse to start anything while either flag is set, so this must be called once
     * the listener's work is done.
     */
    public void complete() {
        mIsRefreshing = false;
        mIsLoadingMore = false;
        setHeaderHeight(0);
        setFooterHeight(0);
    }

    /**
     * Closes menus instantly on the rows currently attached as children. Recycled rows are closed
     * again in getView.
     */
    public void reset() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow) {
                ((MenuRow) child).close(false);
            }
        }
        mOpenRow = null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The raw adapter is kept so checkLoadMore can count real items, since the list's own
        // getCount includes the header and footer. Any open row is forgotten because rows will be
        // rebuilt.
        mWrappedAdapter = adapter;
        mOpenRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private boolean isLoadMoreMode() {
        return mListViewMode == MODE_FOOTER || mListViewMode == MODE_BOTH;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        // The pull formula goes negative when the finger moves back above the slop, so the height
        // is clamped at 0. The footer setter has no clamp and is only given 0 or mFooterHeight.
        height = Math.max(0, height);
        mHeaderProgress.setVisibility(height > 0 ? VISIBLE : GONE);
        if (lp.height != height) {
            lp.height = height;
            mHeaderView.setLayoutParams(lp);
        }
    }

    private void setFooterHeight(int height) {
        ViewGroup.LayoutParams lp = mFooterView.getLayoutParams();
        mFooterProgress.setVisibility(height > 0 ? VISIBLE : GONE);
        if (lp.height != height) {
            lp.height = height;
            mFooterView.setLayoutParams(lp);
        }
    }

    private boolean canPullRefresh() {
        if (!mPullRefreshEnable || mIsRefreshing || mListViewMode == MODE_FOOTER) {
            return false;
        }
        // Pull is allowed only at the very top, meaning the header is the first visible position
        // and the first child is not above the top padding. An empty list counts as at the top.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void checkLoadMore() {
        if (!isLoadMoreMode() || mIsLoadingMore || mIsRefreshing || mOnRefreshListener == null
                || mWrappedAdapter == null || mWrappedAdapter.getCount() == 0) {
            return;
        }
        // getCount here includes header and footer. With 10 items the list counts 12, and
        // load-more fires once the last visible position reaches 11, the footer.
        if (getLastVisiblePosition() >= getCount() - 1) {
            mIsLoadingMore = true;
            // Clearing this stops onScrollChanged from retriggering until another vertical drag
            // starts.
            mIsUserScrolled = false;
            setFooterHeight(mFooterHeight);
            mOnRefreshListener.onLoadMore();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mIsUserScrolled) {
            checkLoadMore();
        }
    }

    private void onDown(MotionEvent ev) {
        if (ev.getDownTime() == mDownTime) {
            return;
        }
        mDownTime = ev.getDownTime();
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchState = TOUCH_NONE;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        // pointToPosition returns a list position, and subtracting the first visible position
        // turns it into a child index.
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;

        if (mOpenRow != null) {
            // The touch counts as on the open menu only when it lands on the open row at or right
            // of the content's visible right edge. For example, a 1080-wide row scrolled by 300
            // has its menu at x >= 780. Any other down closes the menu and the rest of the gesture
            // is swallowed.
            boolean onOpenMenu = mOpenRow == mTouchRow
                    && mDownX >= mOpenRow.getRight() - mOpenRow.getScrollX();
            if (!onOpenMenu) {
                mOpenRow.close(true);
                mOpenRow = null;
                mTouchState = TOUCH_CLOSE;
                return;
            }
        }
        // A row with a menu asks the parent not to intercept right away, so the parent cannot take
        // a horizontal drag before this list decides.
        if (mTouchRow != null && mTouchRow.getMenuWidth() > 0) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /**
     * Returns true when this list should own the gesture, which means a swipe or a pull. Once a
     * state is set it is kept until up or cancel. A vertical check runs first and wins only when
     * |dy| exceeds both the slop and |dx|.
     */
    private boolean decideTouchState(MotionEvent ev) {
        if (mTouchState != TOUCH_NONE) {
            return mTouchState == TOUCH_SWIPE || mTouchState == TOUCH_PULL;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            // Only a downward drag at the top becomes a pull. Any other vertical drag is a normal
            // scroll and marks the user as scrolling.
            if (dy > 0 && canPullRefresh()) {
                mTouchState = TOUCH_PULL;
                return true;
            }
            mTouchState = TOUCH_SCROLL;
            mIsUserScrolled = true;
            return false;
        }
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            // A swipe needs a row with a menu, and either a leftward drag or a row already partly
            // open so a rightward drag can close it. A rightward drag on a closed row becomes PASS
            // and lets the parent intercept again.
            if (mTouchRow != null && mTouchRow.getMenuWidth() > 0 && (dx < 0 || mTouchRow.getScrollX() > 0)) {
                mTouchState = TOUCH_SWIPE;
                // The swipe is applied relative to the scroll at its start. For example, a start
                // of 0 with the finger moved left by 120 gives scrollX 120, clamped to the menu
                // width.
                mSwipeStartScroll = mTouchRow.getScrollX();
                if (mCustomViewPager != null) {
                    mCustomViewPager.scrollLastState();
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            mTouchState = TOUCH_PASS;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(ev);
            // Intercepting on CLOSE keeps the row content from seeing the gesture, and
            // onTouchEvent then swallows the remaining events.
            if (mTouchState == TOUCH_CLOSE) {
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Once a swipe or pull is decided, intercepting takes the gesture from the child that
            // had it.
            if (decideTouchState(ev)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // If intercept already handled this same down, the down-time check makes this call
                // a no-op and keeps the chosen state.
                onDown(ev);
                if (mTouchState == TOUCH_CLOSE) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_CLOSE) {
                    return true;
                }
                // When the list itself holds the gesture and a swipe or pull is decided here, the
                // list's own scrolling and pressed state get a cancel first.
                if (mTouchState == TOUCH_NONE && decideTouchState(ev)) {
                    cancelListTouch(ev);
                }
                if (mTouchState == TOUCH_SWIPE) {
                    // Moving the finger left by dx adds dx to the start scroll, revealing more of
                    // the menu.
                    mTouchRow.swipeTo((int) (mSwipeStartScroll - (ev.getX() - mDownX)));
                    return true;
                }
                if (mTouchState == TOUCH_PULL) {
                    // The header grows by half the drag beyond the slop. With a slop of 16, a 156
                    // px drag gives a 70 px header, and refresh needs at least mRefreshHeight.
                    setHeaderHeight((int) ((ev.getY() - mDownY - mTouchSlop) / 2));
                    return true;
                }
                // An upward finger move during a scroll also checks load-more directly, not only
                // through onScrollChanged.
                if (mTouchState == TOUCH_SCROLL && ev.getY() < mDownY) {
                    checkLoadMore();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The state is cleared before branching so the next gesture always starts
                // undecided.
                int state = mTouchState;
                mTouchState = TOUCH_NONE;
                if (state == TOUCH_CLOSE) {
                    return true;
                }
                if (state == TOUCH_SWIPE) {
                    // settle reports whether the row stays open, and mOpenRow is updated to match.
                    if (mTouchRow.settle()) {
                        mOpenRow = mTouchRow;
                    } else if (mOpenRow == mTouchRow) {
                        mOpenRow = null;
                    }
                    return true;
                }
                if (state == TOUCH_PULL) {
                    // Only a real ACTION_UP past the threshold refreshes. The header is then held
                    // at the threshold height until complete(), and a cancel or a short pull
                    // collapses it.
                    if (action == MotionEvent.ACTION_UP
                            && mHeaderView.getLayoutParams().height >= mRefreshHeight) {
                        mIsRefreshing = true;
                        setHeaderHeight(mRefreshHeight);
                        if (mOnRefreshListener != null) {
                            mOnRefreshListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void cancelListTouch(MotionEvent ev) {
        // A copy of the event with the cancel action goes to ListView's own handling, then is
        // recycled because it came from obtain.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * The row closes smoothly, stops being tracked as open, and the listener gets the position
     * getView last assigned to the row.
     */
    private void onMenuItemClick(MenuRow row, int index) {
        row.close(true);
        if (mOpenRow == row) {
            mOpenRow = null;
        }
        if (mOnMenuItemClickListener != null) {
            mOnMenuItemClickListener.onMenuItemClick(row.mPosition, row.mMenu, index);
        }
    }

    /**
     * Row container with the item content at child index 0 and the menu after it. The menu is
     * revealed by setting scrollX between 0 and the menu width.
     */
    private class MenuRow extends ViewGroup {

        private View mContentView;
        private LinearLayout mMenuView;
        private SwipeMenu mMenu;
        private int mPosition;
        private ObjectAnimator mAnimator;

        MenuRow(Context context) {
            super(context);
        }

        void setContentView(View contentView) {
            // A recycled row often gets its own content back, which needs no change. Other views
            // are detached from any former parent before being added.
            if (mContentView == contentView) {
                return;
            }
            if (mContentView != null) {
                removeView(mContentView);
            }
            mContentView = contentView;
            if (contentView != null) {
                if (contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                addView(contentView, 0);
            }
        }

        void createMenu(SwipeMenuCreator creator) {
            // The menu is built once per row and kept across recycling. A row given no creator
            // gets its menu on a later getView once a creator is set.
            if (mMenu != null || creator == null) {
                return;
            }
            mMenu = new SwipeMenu();
            creator.create(mMenu);
            mMenuView = new LinearLayout(getContext());
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = mMenu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView tv = new TextView(getContext());
                tv.setGravity(Gravity.CENTER);
                tv.setText(item.getTitle());
                if (item.getTitleSize() > 0) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                tv.setTextColor(item.getTitleColor());
                tv.setBackground(item.getBackground());
                final int index = i;
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(MenuRow.this, index);
                    }
                });
                // Each menu item becomes a TextView of the item's width and full row height, and
                // its click reports its index.
                mMenuView.addView(tv, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(mMenuView);
        }

        /**
         * The sum of item widths in pixels, computed on each call. It is 0 without a menu, which
         * blocks swiping.
         */
        int getMenuWidth() {
            if (mMenu == null) {
                return 0;
            }
            int width = 0;
            for (SwipeMenuItem item : mMenu.getMenuItems()) {
                width += item.getWidth();
            }
            return width;
        }

        void swipeTo(int x) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            // A drag stops any running animation, then clamps. With a 300-wide menu, 350 becomes
            // 300 and -20 becomes 0.
            scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
        }

        boolean settle() {
            // The menu opens if more than half is revealed. With a 300-wide menu, scrollX 151
            // opens and 150 closes.
            boolean open = getScrollX() > getMenuWidth() / 2;
            if (open) {
                animateTo(getMenuWidth());
            } else {
                close(true);
            }
            return open;
        }

        void close(boolean smooth) {
            if (smooth) {
                animateTo(0);
            } else {
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                scrollTo(0, 0);
            }
        }

        private void animateTo(int x) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            // Animates the scrollX property, which drives setScrollX on the row.
            mAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), x);
            mAnimator.setDuration(MENU_ANIMATION_DURATION);
            mAnimator.start();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;
            if (mContentView != null && mContentView.getVisibility() != GONE) {
                ViewGroup.LayoutParams lp = mContentView.getLayoutParams();
                int childHeightSpec;
                // Content height comes from an explicit layout height first, then the parent's
                // exact height, else unconstrained. Width is always the row's width.
                if (lp != null && lp.height > 0) {
                    childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    childHeightSpec = heightMeasureSpec;
                } else {
                    childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                }
                mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
                height = mContentView.getMeasuredHeight();
            }
            if (mMenuView != null) {
                // The menu is measured to its exact total width and to the content's height.
                mMenuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            if (mContentView != null && mContentView.getVisibility() != GONE) {
                mContentView.layout(0, 0, width, height);
            }
            if (mMenuView != null) {
                // The menu sits just right of the content, off screen until the row scrolls.
                mMenuView.layout(width, 0, width + getMenuWidth(), height);
            }
        }
    }

    /**
     * Delegates every call to the caller's adapter except getView, which wraps each item in a
     * MenuRow. Delegating view types lets ListView recycle rows by the inner adapter's types.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            View content;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                // The row's previous content is offered as convertView, so the inner adapter can
                // recycle it.
                content = mAdapter.getView(position, row.mContentView, parent);
            } else {
                row = new MenuRow(getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                content = mAdapter.getView(position, null, parent);
            }
            row.setContentView(content);
            row.createMenu(mMenuCreator);
            row.mPosition = position;
            // A recycled row may have been open at another position, so it is closed instantly and
            // stops being tracked as open.
            row.close(false);
            if (mOpenRow == row) {
                mOpenRow = null;
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
