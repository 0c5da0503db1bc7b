/*
 * Shows an adapter's items as a stack of three reused card containers, the top one at full size
 * and the ones beneath shifted down and narrowed. A card leaves through like, disLike, sendGift or
 * report, or through a sideways drag. throwTopCard animates it off screen, and onCardOut moves its
 * container to the bottom, refills all three from the next position and then calls the listener.
 * undo plays the last exit in reverse. mIndex, mOutDirections and the mIsAnimating and
 * mIsInCallback flags are shared by these paths and by touch handling, which won't start while
 * either flag is set.
 */
package com.minetia.minni.widget.wenchao.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CardStack extends RelativeLayout {

    /**
     * Only swipe callbacks get this: a drag to the left is DisLike, anything else, dx of zero
     * included, is LIKE.
     */
    public enum OperationType {
        LIKE, DisLike
    }

    /**
     * swipeEnd's answer decides whether a released drag throws the card; the answers of swipeStart
     * and swipeContinue are not read. The four action callbacks get the adapter position of the
     * card that left, after its exit animation has ended.
     */
    public interface CardEventListener {
        boolean swipeEnd(OperationType operationType, float distanceMoved);

        boolean swipeStart(OperationType operationType, float distanceMoved);

        boolean swipeContinue(OperationType operationType, float dx, float dy);

        void like(int index);

        void disLike(int index);

        void sendGift(int index);

        void report(int index);

        void topCardTapped();
    }

    private static final int VISIBLE_CARD_NUM = 3;
    /**
     * Per level below the top, a card moves STACK_MARGIN pixels down and loses STACK_SCALE_STEP of
     * its width.
     */
    private static final int STACK_MARGIN = 10;
    private static final float STACK_SCALE_STEP = 0.03f;
    private static final int ANIMATION_DURATION = 250;
    /**
     * Tilt in degrees of a card thrown sideways, and of a drag that reaches the full view width.
     */
    private static final float MAX_ROTATION = 15f;

    /**
     * Right and left exits become like and disLike, top and bottom become sendGift and report.
     */
    private static final int OUT_RIGHT = 0;
    private static final int OUT_LEFT = 1;
    private static final int OUT_TOP = 2;
    private static final int OUT_BOTTOM = 3;

    private ArrayAdapter<?> mAdapter;
    private int mContentResource;
    private CardEventListener mListener;

    /**
     * Adapter position of the top card; it advances only after the listener returns in onCardOut,
     * and undo lowers it by one.
     */
    private int mIndex;
    private int mFirstShown;
    /**
     * One exit direction per card thrown since the last setAdapter, newest last; undo pops it to
     * know which side the card comes back from.
     */
    private final ArrayList<Integer> mOutDirections = new ArrayList<>();
    /**
     * True during a throw or an undo return; blocks throws, undo, new gestures and observer
     * reloads.
     */
    private boolean mIsAnimating;
    /**
     * While mIsInCallback is set, undo only sets mUndoInCallback, and onCardOut carries out the
     * undo once the listener has returned.
     */
    private boolean mIsInCallback;
    private boolean mUndoInCallback;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mIsTracking;
    private boolean mIsDragging;

    /**
     * Any data change reloads the cards at the position last shown; during an animation the reload
     * is skipped.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (!mIsAnimating) {
                loadCards(mFirstShown);
            }
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public CardStack(Context context) {
        this(context, null);
    }

    public CardStack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardStack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Lets offset, scaled and thrown cards draw outside this view's bounds.
        setClipChildren(false);
    }

    public void setListener(CardEventListener listener) {
        mListener = listener;
    }

    public void setContentResource(int contentResource) {
        mContentResource = contentResource;
    }

    /**
     * Starts over at position 0 with no undo history; the observer moves to the new adapter so
     * only it triggers reloads.
     */
    public void setAdapter(ArrayAdapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mIndex = 0;
        mOutDirections.clear();
        mUndoInCallback = false;
        // The three containers are made on the first call only and reused for every later adapter.
        if (getChildCount() == 0) {
            for (int i = 0; i < VISIBLE_CARD_NUM; i++) {
                FrameLayout container = new FrameLayout(getContext());
                addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        // A cancelled ViewPropertyAnimator skips its withEndAction, so onCardOut won't run for a
        // card in flight and mIsAnimating is cleared by hand; loadCards then resets every
        // container's position.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).animate().cancel();
        }
        mIsAnimating = false;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        loadCards(0);
    }

    public int getCurrIndex() {
        return mIndex;
    }

    public int getStackMargin() {
        return STACK_MARGIN;
    }

    public int getVisibleCardNum() {
        return VISIBLE_CARD_NUM;
    }

    public void like() {
        throwTopCard(OUT_RIGHT);
    }

    public void disLike() {
        throwTopCard(OUT_LEFT);
    }

    public void sendGift() {
        throwTopCard(OUT_TOP);
    }

    public void report() {
        throwTopCard(OUT_BOTTOM);
    }

    public void undo() {
        // called from the listener while a card leaves: the card stays the current one
        if (mIsInCallback) {
            mUndoInCallback = true;
            return;
        }
        // mIndex is lowered before bringBackLastCard so that it loads the returning card on top.
        if (mIsAnimating || mAdapter == null || mOutDirections.isEmpty() || mIndex <= 0) {
            return;
        }
        mIndex--;
        bringBackLastCard();
    }

    /**
     * Children are in drawing order: the last child is the top card, child 0 the bottom one.
     */
    private ViewGroup getTopContainer() {
        if (getChildCount() == 0) {
            return null;
        }
        return (ViewGroup) getChildAt(getChildCount() - 1);
    }

    private boolean hasTopCard() {
        ViewGroup top = getTopContainer();
        return top != null && top.getChildCount() > 0;
    }

    /**
     * Fills each container from the adapter: with three containers and first = 5, child 2 (top)
     * shows position 5, child 1 position 6 and child 0 position 7. A container past the adapter's
     * end is emptied, so fewer cards show near the end.
     */
    private void loadCards(int first) {
        mFirstShown = first;
        int count = getChildCount();
        for (int c = 0; c < count; c++) {
            int depth = count - 1 - c;
            FrameLayout container = (FrameLayout) getChildAt(c);
            int position = first + depth;
            if (mAdapter != null && position < mAdapter.getCount()) {
                // The tag holds the view the container last showed and is passed back to getView
                // for reuse; mContentResource is inflated only when no view exists yet, and 0
                // means none is inflated.
                View content = (View) container.getTag();
                if (content == null && mContentResource != 0) {
                    content = LayoutInflater.from(getContext()).inflate(mContentResource, container, false);
                }
                View view = mAdapter.getView(position, content, container);
                if (view == null) {
                    view = content;
                }
                container.setTag(view);
                // The view is re-added only if the container doesn't already hold exactly it; a
                // view still attached elsewhere is detached first, since addView rejects a view
                // that has a parent.
                if (view != null && (container.getChildCount() != 1 || container.getChildAt(0) != view)) {
                    container.removeAllViews();
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    container.addView(view);
                }
            } else {
                container.removeAllViews();
            }
            // Runs for empty containers too, so a thrown container loses its exit offset and tilt.
            placeContainer(container, depth);
        }
    }

    private void placeContainer(View container, int depth) {
        // Depth 0 gives scale 1 and no offset, depth 2 gives 0.94 wide and 20 px down; height is
        // never scaled.
        float scale = 1f - depth * STACK_SCALE_STEP;
        container.setTranslationX(0);
        container.setTranslationY(depth * STACK_MARGIN);
        container.setRotation(0);
        container.setScaleX(scale);
        container.setScaleY(1f);
        container.setAlpha(1f);
    }

    private void throwTopCard(final int direction) {
        // Presses during an animation, during a listener call or with no card showing are dropped.
        if (mIsAnimating || mIsInCallback || !hasTopCard()) {
            return;
        }
        mIsAnimating = true;
        final View top = getTopContainer();
        // Before layout the view's size is 0, so the screen size is used to still send the card
        // fully off screen.
        float width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        float height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        float x = top.getTranslationX();
        float y = top.getTranslationY();
        float rotation = top.getRotation();
        // Sideways exits go 1.5 widths out with full tilt; vertical ones keep the current x and
        // tilt and go 1.5 heights out, so a throw continues from wherever a drag left the card.
        if (direction == OUT_RIGHT) {
            x = width * 1.5f;
            rotation = MAX_ROTATION;
        } else if (direction == OUT_LEFT) {
            x = -width * 1.5f;
            rotation = -MAX_ROTATION;
        } else if (direction == OUT_TOP) {
            y = -height * 1.5f;
        } else {
            y = height * 1.5f;
        }
        top.animate().translationX(x).translationY(y).rotation(rotation)
                .setDuration(ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        onCardOut(top, direction);
                    }
                })
                .start();
    }

    private void onCardOut(View top, int direction) {
        mIsAnimating = false;
        // An end action whose container is no longer on top does nothing beyond clearing the flag.
        if (getTopContainer() != top) {
            return;
        }
        // Captured before the listener runs, since it may call undo or setAdapter.
        final int index = mIndex;
        final ArrayAdapter<?> adapter = mAdapter;
        // Moved to child 0, the container becomes the bottom card and loadCards fills it three
        // places ahead: leaving index 5 shows 6, 7 and 8.
        removeView(top);
        addView(top, 0);
        mOutDirections.add(direction);
        loadCards(index + 1);

        // the listener sees the next card on top while getCurrIndex() is still the one that left

        mIsInCallback = true;
        // Cleared so only an undo made during this call counts; the finally block lifts the
        // callback flag even if the listener throws.
        mUndoInCallback = false;
        try {
            if (mListener != null) {
                if (direction == OUT_RIGHT) {
                    mListener.like(index);
                } else if (direction == OUT_LEFT) {
                    mListener.disLike(index);
                } else if (direction == OUT_TOP) {
                    mListener.sendGift(index);
                } else {
                    mListener.report(index);
                }
            }
        } finally {
            mIsInCallback = false;
        }

        // A setAdapter from the listener has already reset the position and cards, so this card's
        // bookkeeping no longer applies.
        if (adapter != mAdapter) {
            return;
        }
        // A callback undo leaves mIndex at index, so the same card is reloaded on top; otherwise
        // the position moves past the card that left.
        if (mUndoInCallback) {
            mUndoInCallback = false;
            bringBackLastCard();
        } else {
            mIndex = index + 1;
        }
    }

    private void bringBackLastCard() {
        int direction = mOutDirections.remove(mOutDirections.size() - 1);
        // The bottom container becomes the top, reversing onCardOut, and loadCards puts the card
        // at mIndex in it with its transforms reset.
        View bottom = getChildAt(0);
        removeView(bottom);
        addView(bottom);
        loadCards(mIndex);

        final View top = getTopContainer();
        float width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        float height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        // Set after loadCards, which would reset it, and mirrors the throw's end point so the card
        // flies back in from the side it left.
        if (direction == OUT_RIGHT) {
            top.setTranslationX(width * 1.5f);
            top.setRotation(MAX_ROTATION);
        } else if (direction == OUT_LEFT) {
            top.setTranslationX(-width * 1.5f);
            top.setRotation(-MAX_ROTATION);
        } else if (direction == OUT_TOP) {
            top.setTranslationY(-height * 1.5f);
        } else {
            top.setTranslationY(height * 1.5f);
        }
        mIsAnimating = true;
        top.animate().translationX(0).translationY(0).rotation(0)
                .setDuration(ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mIsAnimating = false;
                    }
                })
                .start();
    }

    private OperationType getOperationType(float dx) {
        return dx < 0 ? OperationType.DisLike : OperationType.LIKE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // DOWN is recorded but not intercepted so children still get taps; once a MOVE becomes a
        // sideways drag the gesture is taken from them.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkStartDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTracking = false;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                // Reached only when no child took the DOWN; returning true keeps the gesture
                // coming here, but only when a card may move.
                return mIsTracking;
            case MotionEvent.ACTION_MOVE:
                if (!mIsTracking) {
                    return false;
                }
                if (!mIsDragging) {
                    // MOVE reaches here directly when no child took the DOWN, so the drag check
                    // must run here too.
                    checkStartDrag(ev);
                }
                if (mIsDragging) {
                    // Offsets are measured from the DOWN point, so the card stays under the
                    // finger.
                    dragTo(ev.getX() - mDownX, ev.getY() - mDownY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mIsTracking) {
                    return false;
                }
                mIsTracking = false;
                if (mIsDragging) {
                    mIsDragging = false;
                    releaseDrag(ev.getX() - mDownX);
                } else if (mListener != null) {
                    mListener.topCardTapped();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag always snaps back, without swipeEnd or a throw.
                mIsTracking = false;
                if (mIsDragging) {
                    mIsDragging = false;
                    moveTopBack();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startTracking(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mIsDragging = false;
        // A gesture begun during an animation, a listener call or with no card is ignored to its
        // end.
        mIsTracking = !mIsAnimating && !mIsInCallback && hasTopCard();
    }

    private boolean checkStartDrag(MotionEvent ev) {
        if (!mIsTracking || mIsDragging) {
            return mIsDragging;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Only a mostly sideways move past the slop starts a drag: with a slop of 16, dx 20 and dy
        // 10 starts one, dx 20 and dy 25 doesn't.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mIsDragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                // Keeps the parent from taking the gesture once the drag has begun.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            if (mListener != null) {
                mListener.swipeStart(getOperationType(dx), Math.abs(dx));
            }
        }
        return mIsDragging;
    }

    private void dragTo(float dx, float dy) {
        View top = getTopContainer();
        if (top == null) {
            return;
        }
        top.setTranslationX(dx);
        top.setTranslationY(dy);
        // Tilt grows with dx: half the width gives 7.5 degrees; a width of 0 becomes 1 so the
        // division is never by zero.
        float width = getWidth() > 0 ? getWidth() : 1;
        top.setRotation(MAX_ROTATION * dx / width);
        if (mListener != null) {
            mListener.swipeContinue(getOperationType(dx), dx, dy);
        }
    }

    private void releaseDrag(float dx) {
        // With no listener every released drag throws; dx of 0 or more goes right, as a like.
        boolean out = mListener == null || mListener.swipeEnd(getOperationType(dx), Math.abs(dx));
        if (out && hasTopCard()) {
            throwTopCard(dx < 0 ? OUT_LEFT : OUT_RIGHT);
        } else {
            moveTopBack();
        }
    }

    /**
     * The snap-back leaves mIsAnimating unset, so a new drag can start while it runs.
     */
    private void moveTopBack() {
        View top = getTopContainer();
        if (top == null) {
            return;
        }
        top.animate().translationX(0).translationY(0).rotation(0)
                .setDuration(ANIMATION_DURATION)
                .start();
    }
}
