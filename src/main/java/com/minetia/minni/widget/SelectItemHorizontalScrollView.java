/*
 * Builds a horizontally scrolling picker inside the LinearLayout that must be its first child,
 * filled either with star type names or with fifteen consecutive dates around the time from
 * Utils.getCurrentServerTime. Each row is framed by one blank spacer at each end, half the picker
 * width wide. onScrollChanged tracks which item is closest to the centre and restyles it. After a
 * fling, a Handler polls the scroll position until it stops, then selectItemToCenter snaps that
 * item to the centre and reports it through OnSelectItemChangeListener. A click centres its item
 * directly and sets a flag that makes the next poll end polling.
 */
package com.minetia.minni.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.StarTypeBean;
import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class SelectItemHorizontalScrollView extends HorizontalScrollView {

    /**
     * Also the offset between a child index and the position given to the listener, and the pixel
     * count of the extra nudge in selectItemToCenter.
     */
    public static final int LEFT_RIGHT_BLANK_NUM = 1; //左右的空格数
    private static final int TYPE_DATE = 0;
    private static final int TYPE_STAR = 1;
    /**
     * Scale of the selected date item; the star list instead gives its selected item
     * NO_SELECT_ITEM_SCALE and the others 0.6.
     */
    private static final float SELECT_ITEM_SCALE = 1.2f;
    private static final float NO_SELECT_ITEM_SCALE = 1f;
    private int mType;                      //当前的类型： TYPE_DATE 或 TYPE_STAR
    private int mCenterScreenX;             //中心点的 x 坐标
    private int mScreenWidth;               //屏幕宽度，要分清是时间时间轴的宽度还是 选星星 的宽度
    private int mLastSelectItem;            //上一次选中的 item 下标
    private boolean mIsClickItem;           //点击 item 导致的滚动
    /**
     * Set by every scroll change and by setItemMoved; on finger lift it decides between polling
     * for the scroll to stop and reporting the current selection at once.
     */
    private boolean mIsItemMoved = false;
    private Context mContext;
    private OnSelectItemChangeListener mListener;

    public void setOnSelectItemChangeListener(OnSelectItemChangeListener listener) {
        this.mListener = listener;
    }

    public interface OnSelectItemChangeListener {
        /**
         * 当选中的那个item改变时调用
         *
         * @param position 从0开始
         * @param objs     参数，根据类型不同而不同
         */
        void onItemChange(int position, Object... objs);
    }

    public SelectItemHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectItemHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * 添加 选星 用的 TextView
     */
    public void addStarTypeTextViews(ArrayList<StarTypeBean> list) {
        mType = TYPE_STAR;

        int ITEM_HEIGHT = Utils.dip2px(mContext, 46);
        int ITEM_MARGIN_TEN = Utils.dip2px(mContext, 18);
        // The context must be a BaseActivity; the star list centres on the full display width,
        // while the date list uses a fixed 324dp.
        mScreenWidth = ((BaseActivity) mContext).getDisplaymetrics().widthPixels;
        mCenterScreenX = mScreenWidth / 2;

        // Returns without change once the row has children, so a later call with another list
        // keeps the first items.
        LinearLayout rootLayout = (LinearLayout) getChildAt(0);
        if (rootLayout.getChildCount() > 0) {
            return;
        }
        rootLayout.removeAllViews();
        if (list == null || list.isEmpty()) {
            return;
        }

        // With three stars this makes five children: spacers at 0 and 4, names at 1 to 3, and
        // index 1 starts selected.
        int itemTotal = list.size() + LEFT_RIGHT_BLANK_NUM * 2;
        mLastSelectItem = LEFT_RIGHT_BLANK_NUM;
        for (int i = 0; i < itemTotal; i++) {
            LinearLayout.LayoutParams textViewParams;
            if (i == 0 || i == itemTotal - 1) {
                // Spacers are half the picker wide, so the first and last real items have room to
                // scroll to the centre.
                textViewParams = new LinearLayout.LayoutParams(mCenterScreenX, ITEM_HEIGHT);
            } else {
                textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ITEM_HEIGHT);
            }
            TextView textView = new TextView(mContext);
            // Index i shows list item i - 1; both spacers get empty text.
            textView.setText(i >= 1 && i < list.size() + 1 ? list.get(i - 1).getName() : "");
            textView.setTextColor(0xffffffff);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(24);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // The star style gives the selected item full scale and opacity and the others 0.6
            // scale at 0.4 alpha, the same values onScrollChanged applies.
            if (i == mLastSelectItem) {
                textView.setScaleX(NO_SELECT_ITEM_SCALE);
                textView.setScaleY(NO_SELECT_ITEM_SCALE);
                textView.setAlpha(1f);
            } else {
                textView.setScaleX(0.6f);
                textView.setScaleY(0.6f);
                textView.setAlpha(0.4f);
            }
            // The index under R.id.tag lets the click handler centre this item; for star items it
            // is also the int passed to the listener, and since no plain tag is set, the
            // listener's string argument is null.
            textView.setTag(R.id.tag, i);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the coming scroll as click-driven, so the handler drops its next poll
                    // instead of re-centring.
                    mIsClickItem = true;
                    int position = (int) view.getTag(R.id.tag);
                    selectItemToCenter(position);
                }
            });
            // Every child after the first real one, trailing spacer included, gets the left
            // margin.
            if (i > LEFT_RIGHT_BLANK_NUM) {
                textViewParams.leftMargin = ITEM_MARGIN_TEN;
            }
            rootLayout.addView(textView, textViewParams);
        }
    }

    /**
     * 添加时间用的 textViews, 默认选中中间那个
     */
    public void addDateTextViews() {
        mType = TYPE_DATE;

        // A fixed width is used here instead of the display width, and the centre point is half of
        // it.
        mScreenWidth = Utils.dip2px(mContext, 324);
        int ITEM_WIDTH = Utils.dip2px(mContext, 36);
        int ITEM_HEIGHT = Utils.dip2px(mContext, 32);
        mCenterScreenX = mScreenWidth / 2;
        LinearLayout rootLayout = (LinearLayout) getChildAt(0);
        // On repeat calls the existing children keep their selection and only get fresh dates and
        // text sizes.
        if (rootLayout.getChildCount() > 0) {
            resetDateItem();
            return;
        }
        rootLayout.removeAllViews();

        // Seventeen children: spacers at 0 and 16, date cells at 1 to 15, and index 8 in the
        // middle starts selected.
        int itemTotal = 9 * 2 - 1;
        mLastSelectItem = itemTotal / 2;
        for (int i = 0; i < itemTotal; i++) {
            LinearLayout.LayoutParams textViewParams;
            if (i == 0 || i == itemTotal - 1) {
                textViewParams = new LinearLayout.LayoutParams(mCenterScreenX, ITEM_HEIGHT);
            } else {
                textViewParams = new LinearLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
            }

            TextView textView = new TextView(mContext);
            textView.setText("");
            textView.setTextColor(0xffffffff);
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textView.setAlpha(i == mLastSelectItem ? 1 : 0.4f);
            // Date cells keep their index under R.id.tag2 because resetDateItem reuses R.id.tag
            // for the month.
            textView.setTag(R.id.tag2, i);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsClickItem = true;

                    int position = (int) view.getTag(R.id.tag2);
                    selectItemToCenter(position);
                }
            });
            rootLayout.addView(textView, textViewParams);
        }
        // selectItemToCenter reads getLeft and getWidth, which hold real values only once the new
        // children have been laid out.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                resetDateItem();
                selectItemToCenter(mLastSelectItem);
            }
        }, 10);
    }

    /**
     * Fills the date cells starting seven days before the server time, so with the selection at
     * index 8 the middle cell holds that day. Each cell gets a day label from Utils.getNewText, a
     * plain tag of the form year-month-day 00:00 and the month number under R.id.tag. Finally the
     * listener hears about the selected cell.
     */
    private void resetDateItem() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Utils.getCurrentServerTime());
        int date = calendar.get(Calendar.DATE);
        // Calendar is lenient by default, so a day before the 1st rolls back into the previous
        // month, e.g. day 3 minus 7 gives day -4 of the prior month's end.
        calendar.set(Calendar.DATE, date - 7);

        LinearLayout rootLayout = (LinearLayout) getChildAt(0);
        int childCount = rootLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView child = (TextView) rootLayout.getChildAt(i);
            if (i < 1 || i >= childCount - 1) {
                child.setText("");
                continue;
            }
            // Text shrinks by 15% per cell of distance from the selection: two cells away gives 22
            // × 0.7 = 15.4sp, and from seven cells on the size clamps to 0.
            child.setTextSize(22 * Math.max(0f, 1 - Math.abs(i - mLastSelectItem) * 0.15f));

            child.setText(Utils.getNewText(calendar.get(Calendar.DAY_OF_MONTH)));
            child.setTag((calendar.get(Calendar.YEAR)) + "-" + Utils.getNewText(calendar.get(Calendar.MONTH) + 1) + "-" + Utils.getNewText(calendar.get(Calendar.DAY_OF_MONTH)) + " 00:00");
            child.setTag(R.id.tag, calendar.get(Calendar.MONTH) + 1);

            if (i == mLastSelectItem) {
                child.setScaleX(SELECT_ITEM_SCALE);
                child.setScaleY(SELECT_ITEM_SCALE);
            } else {
                child.setScaleX(NO_SELECT_ITEM_SCALE);
                child.setScaleY(NO_SELECT_ITEM_SCALE);
            }
            if (i == 18) {
                break;
            }
            // Advancing by DATE with leniency carries over month and year ends.
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
        }
        if (mListener != null) {
            View tv = rootLayout.getChildAt(mLastSelectItem);
            // Reports the selected cell as position minus one, with its date string and month
            // number.
            mListener.onItemChange(mLastSelectItem - LEFT_RIGHT_BLANK_NUM, (String) tv.getTag(), (int) tv.getTag(R.id.tag));
        }

    }

    /**
     * 将 item 滚到中心
     *
     * @param position
     */
    public void selectItemToCenter(int position) {
        // Scrolls so the child's centre lands on mCenterScreenX and reports it at once, before the
        // smooth scroll finishes. Example: a child at left 540 with width 72 has its centre at
        // 576; with scrollX 100 and mCenterScreenX 486 the step is 576 - 100 - 486 = -10, so the
        // strip moves 10 px left.
        LinearLayout rootLayout = (LinearLayout) getChildAt(0);

        View child = rootLayout.getChildAt(position);
        // Spacer positions and indexes outside the children are ignored; getChildAt gives null
        // there, but the child is not used before this return.
        if (position < LEFT_RIGHT_BLANK_NUM || position >= rootLayout.getChildCount() - LEFT_RIGHT_BLANK_NUM) {
            return;
        }
        int step = child.getLeft() + child.getWidth() / 2 - getScrollX() - mCenterScreenX;
        smoothScrollBy(step, 0);

        // 200 ms later the strip moves one more pixel, which fires onScrollChanged again wherever
        // the scroll can still move.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                smoothScrollBy(LEFT_RIGHT_BLANK_NUM, 0);
            }
        }, 200);
        if (mListener != null) {
            mListener.onItemChange(position - LEFT_RIGHT_BLANK_NUM, (String) child.getTag(), (int) child.getTag(R.id.tag));
        }
    }

    /**
     * 设置是否 滚动
     */
    public void setItemMoved(boolean isMoved) {
        mIsItemMoved = isMoved;
    }

    public boolean getItemMoved() {
        return mIsItemMoved;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new touch clears the click flag, so later polls are not dropped.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mIsClickItem = false;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // On lift after scrolling, polling starts every 5 ms until the scroll settles; with no
            // scroll, the current selection is reported straight away.
            if (mIsItemMoved) {
                handler.sendMessageDelayed(handler.obtainMessage(touchEventId), 5);
            } else {
                if (mListener != null) {
                    LinearLayout rootLayout = (LinearLayout) getChildAt(0);
                    View tv = rootLayout.getChildAt(mLastSelectItem);
                    mListener.onItemChange(mLastSelectItem - LEFT_RIGHT_BLANK_NUM, (String) tv.getTag(), (int) tv.getTag(R.id.tag));
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Same lift handling as onInterceptTouchEvent, for touches that reach this view's own
        // handler.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mIsItemMoved) {
                handler.sendMessageDelayed(handler.obtainMessage(touchEventId), 5);
            } else {
                if (mListener != null) {
                    LinearLayout rootLayout = (LinearLayout) getChildAt(0);
                    View tv = rootLayout.getChildAt(mLastSelectItem);
                    mListener.onItemChange(mLastSelectItem - LEFT_RIGHT_BLANK_NUM, (String) tv.getTag(), (int) tv.getTag(R.id.tag));
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Scroll position seen at the previous poll; an unchanged value between two polls 5 ms apart
     * counts as the scroll having stopped.
     */
    private int lastX = 0;
    private int touchEventId = -9983761;

    // 轮询滚动位置，停止滚动后把当前选中项滚到中心
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A click already centred its item, so this message is consumed and no further poll is
            // queued.
            if (mIsClickItem) {
                mIsClickItem = false;
                return;
            }
            if (msg.what == touchEventId) {
                // Example: scrollX 410 at one poll and 410 again at the next means the fling is
                // over, so the selected item is snapped to the centre.
                if (lastX == getScrollX()) {
                    selectItemToCenter(mLastSelectItem);
                } else {
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId), 5);
                    lastX = getScrollX();
                }
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mIsItemMoved = true;
        LinearLayout rootLayout = (LinearLayout) getChildAt(0);

        int totalChildCount = rootLayout.getChildCount();
        View child = rootLayout.getChildAt(mLastSelectItem);
        // Distance of the current selection's centre from the view centre at the new scroll x, the
        // value any candidate must beat.
        int centerOffset = Math.abs(child.getLeft() + child.getWidth() / 2 - l - mCenterScreenX);
        int closestItem = mLastSelectItem;
        if (l > oldl) {
            boolean found = false;
            for (int i = mLastSelectItem + 1; i < totalChildCount; i++) {
                child = rootLayout.getChildAt(i);
                int currentOffset = Math.abs(child.getLeft() + child.getWidth() / 2 - l - mCenterScreenX);
                if (currentOffset < centerOffset) {
                    found = true;
                    closestItem = i;
                    centerOffset = currentOffset;
                } else if (found) {
                    break;
                }
            }
        } else if (l < oldl) {
            boolean found = false;
            for (int i = mLastSelectItem - 1; i >= 0; i--) {
                child = rootLayout.getChildAt(i);
                int currentOffset = Math.abs(child.getLeft() + child.getWidth() / 2 - l - mCenterScreenX);
                if (currentOffset < centerOffset) {
                    found = true;
                    closestItem = i;
                    centerOffset = currentOffset;
                } else if (found) {
                    break;
                }
            }
        }
        // Only on a change is the old item restyled as unselected and the new one as selected, in
        // the style of the current type.
        if (closestItem != mLastSelectItem) {
            child = rootLayout.getChildAt(mLastSelectItem);
            child.setAlpha(0.4f);
            if (mType == TYPE_DATE) {
                child.setScaleX(NO_SELECT_ITEM_SCALE);
                child.setScaleY(NO_SELECT_ITEM_SCALE);
            } else {
                child.setScaleX(0.6f);
                child.setScaleY(0.6f);
            }

            mLastSelectItem = closestItem;
            child = rootLayout.getChildAt(mLastSelectItem);
            child.setAlpha(1);
            if (mType == TYPE_DATE) {
                child.setScaleX(SELECT_ITEM_SCALE);
                child.setScaleY(SELECT_ITEM_SCALE);
            } else {
                child.setScaleX(NO_SELECT_ITEM_SCALE);
                child.setScaleY(NO_SELECT_ITEM_SCALE);
            }

            // Date text shrinks by 12% per cell here, e.g. two cells away gives 22 × 0.76 =
            // 16.72sp.
            if (mType == TYPE_DATE)
                for (int i = 0; i < totalChildCount; i++) {
                    if (i < 1 || i >= totalChildCount - 1) {
                        continue;
                    }

                    TextView textView = (TextView) rootLayout.getChildAt(i);
                    textView.setTextSize(22 * Math.max(0f, 1 - Math.abs(i - mLastSelectItem) * 0.12f));
                }
        }
    }

    /**
     * Returns the child index, which is one more than the position given to the listener.
     */
    public int getLastSelectItem() {
        return mLastSelectItem;
    }

}
