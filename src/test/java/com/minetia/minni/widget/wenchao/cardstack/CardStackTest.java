/*
 * Sets up a CardStack in a plain Activity over five named users, with a listener that logs like,
 * disLike, sendGift and report calls along with the stack's current index at each call. Cards are
 * then moved with synthetic drags or with like(). The listener's swipeEnd accepts a swipe only
 * when it covers more than a third of the stack's width, so a short drag must leave the card in
 * place. Undo is checked both as a separate call after swipes and as a call made from inside like.
 */
package com.minetia.minni.widget.wenchao.cardstack;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.minetia.minni.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardStackTest {

    /**
     * The adapter takes its count and the names shown on the cards from this list.
     */
    private final List<String> mUsers = new ArrayList<>(Arrays.asList("user0", "user1", "user2", "user3", "user4"));
    private final List<String> mEvents = new ArrayList<>();
    /**
     * When set, the like callback calls undo before it returns.
     */
    private boolean mUndoOnLike;
    private CardStack mCardStack;

    // Set up as SearchMatchingFragment.initLikeOrNotView sets up its stack.
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        mCardStack = new CardStack(activity);
        root.addView(mCardStack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);

        mCardStack.setListener(new CardStack.CardEventListener() {
            @Override
            public boolean swipeEnd(CardStack.OperationType operationType, float distanceMoved) {
                // The width is divided as an integer: a 480 px stack gives 160, so a rightward
                // drag of 0.7 width (336) clears it and one of 0.1 width (48) does not.
                return distanceMoved > (mCardStack.getWidth() / 3);
            }

            @Override
            public boolean swipeStart(CardStack.OperationType operationType, float distanceMoved) {
                return false;
            }

            @Override
            public boolean swipeContinue(CardStack.OperationType operationType, float dx, float dy) {
                return false;
            }

            @Override
            public void like(int index) {
                // The index is logged at callback time; the expected "like 0 current 0" shows that
                // it still points at the swiped card while like runs.
                mEvents.add("like " + index + " current " + mCardStack.getCurrIndex());
                if (mUndoOnLike) {
                    mCardStack.undo();
                }
            }

            @Override
            public void disLike(int index) {
                mEvents.add("disLike " + index + " current " + mCardStack.getCurrIndex());
            }

            @Override
            public void sendGift(int index) {
                mEvents.add("sendGift " + index);
            }

            @Override
            public void report(int index) {
                mEvents.add("report " + index);
            }

            @Override
            public void topCardTapped() {
            }
        });
        mCardStack.setContentResource(R.layout.item_like_or_not);
        mCardStack.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_like_or_not) {
            @Override
            public int getCount() {
                return mUsers.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ((TextView) convertView.findViewById(R.id.tvUserName)).setText(mUsers.get(position));
                return convertView;
            }
        });
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void swipe(float fromX, float toX) {
        // Drags at a third of the stack's height: a down, ten evenly spaced moves and an up over
        // 120 ms, then a second of looper time for the card animation.
        float y = mCardStack.getHeight() / 3f;
        long downTime = SystemClock.uptimeMillis();
        mCardStack.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = fromX + (toX - fromX) * i / 10;
            mCardStack.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        mCardStack.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 120, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    private String topUserName() {
        // The top card is the last child, since later children are drawn above earlier ones.
        ViewGroup top = (ViewGroup) mCardStack.getChildAt(mCardStack.getChildCount() - 1);
        return ((TextView) top.findViewById(R.id.tvUserName)).getText().toString();
    }

    @Test
    public void swipesReachListenerAndUndoBringsCardBack() {
        int width = mCardStack.getWidth();
        assertTrue(width > 0);
        assertEquals("user0", topUserName());

        swipe(width * 0.2f, width * 0.9f);
        assertEquals(Arrays.asList("like 0 current 0"), mEvents);
        // After a like the index moves on and user1's card comes to the top.
        assertEquals(1, mCardStack.getCurrIndex());
        assertEquals("user1", topUserName());

        swipe(width * 0.8f, width * 0.1f);
        assertEquals("disLike 1 current 1", mEvents.get(1));
        assertEquals(2, mCardStack.getCurrIndex());
        assertEquals("user2", topUserName());

        // undo steps back one card, restoring index 1 and user1 on top with no horizontal offset
        // left over from its swipe.
        mCardStack.undo();
        idle();
        assertEquals(1, mCardStack.getCurrIndex());
        assertEquals("user1", topUserName());
        assertEquals(0f, mCardStack.getChildAt(mCardStack.getChildCount() - 1).getTranslationX(), 0.01f);

        // A drag of 0.1 width is below the threshold, so there is no new callback and no change of
        // index.
        swipe(width * 0.5f, width * 0.6f);
        assertEquals(2, mEvents.size());
        assertEquals(1, mCardStack.getCurrIndex());
    }

    @Test
    public void undoDuringLikeKeepsTheCard() {
        mUndoOnLike = true;
        // like() without a touch reaches the same callback; the undo made inside it leaves index 0
        // and user0 on top, so the card is kept and not skipped.
        mCardStack.like();
        idle();
        assertEquals(Arrays.asList("like 0 current 0"), mEvents);
        assertEquals(0, mCardStack.getCurrIndex());
        assertEquals("user0", topUserName());
    }
}
