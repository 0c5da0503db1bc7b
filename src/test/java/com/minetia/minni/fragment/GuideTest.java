/*
 * Signs a new user up, swipes the home pager to its second and third pages, and checks that a
 * guide overlay appears on each page the first time and never again. guide() looks for the overlay
 * among the direct children of the activity's content frame. swipeTo() and tapAway() let the host
 * run for a fixed time after each action so that animations and the overlay's adding or removal
 * finish before the next check.
 */
package com.minetia.minni.fragment;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.minetia.minni.AppHost;
import com.minetia.minni.core.R;
import com.minetia.minni.widget.guide.GBGuideView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The guide layers over the home pages: shown the first time a page is swiped to, tapped away, never again. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * steps is built on this same host, so its sign-up drives the very app instance the test
     * inspects.
     */
    private final AppHost host = new AppHost();
    private final AccountSteps steps = new AccountSteps(host);

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        host.grantManifestPermissions();
    }

    /**
     * Only direct children of the content frame are checked; returns the first overlay found, or
     * null when none is attached.
     */
    private GBGuideView guide() {
        ViewGroup content = host.top().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GBGuideView) {
                return (GBGuideView) content.getChildAt(i);
            }
        }
        return null;
    }

    private void swipeTo(int page) throws Exception {
        ((ViewPager) host.top().findViewById(R.id.viewPager)).setCurrentItem(page, true);
        // A null condition makes runUntil just run the app for 1500 ms, letting the smooth scroll
        // and any guide appear.
        host.runUntil(null, 1500);
    }

    /** Taps the guide until it is gone; the number of layers it showed. */
    private int tapAway(GBGuideView guide) throws Exception {
        int layers = 0;
        // The cap of 10 ends the loop if the guide never detaches; with one tap removing it the
        // method returns 1.
        while (guide.getParent() != null && layers < 10) {
            long t = SystemClock.uptimeMillis();
            // Only a down event at (100, 100) is sent; the tests' expected count of 1 relies on
            // the guide leaving on that alone.
            guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            layers++;
            host.runUntil(null, 600);
        }
        return layers;
    }

    @Test
    public void chatListAndHomeGuidesShowOnce() throws Exception {
        steps.signUpByPhone("Oli");
        // Right after sign-up the first page shows no guide.
        assertNull(guide());
        swipeTo(1);
        GBGuideView chatList = guide();
        assertTrue(chatList != null && chatList.isShown());
        assertEquals(1, tapAway(chatList));
        swipeTo(2);
        GBGuideView home = guide();
        // The third page gets its own overlay instance, not the one already tapped away.
        assertTrue(home != null && home != chatList);
        assertEquals(1, tapAway(home));
        assertNull(guide());

        // Coming back to both pages must not bring a guide back: each is shown only once.
        swipeTo(1);
        swipeTo(2);
        assertNull(guide());
    }
}
