/*
 * Queues upgrade notices on the StubServer, launches the app until an UpgradeDialog activity is on
 * top, and presses its buttons, which it finds by walking the window's view tree. In these tests,
 * a first argument of 1 to addUpgradeNotice gives an optional dialog with two buttons, and 0 gives
 * a forced dialog with one button. tearDown clears the queued notices, so a notice left over from
 * one test cannot open a dialog in the next.
 */
package com.minetia.minni.service;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.minetia.minni.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The buttons of the upgrade dialog the stub server's notice opens at the app's start. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {

    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        host.grantManifestPermissions();
    }

    @After
    public void tearDown() throws Exception {
        host.closeAll();
        server.clearUpgradeNotices();
    }

    @Test
    public void optionalUpdateOpensTheMarketPageOfThePackageOrLetsTheUserGoOn() throws Exception {
        server.addUpgradeNotice(1, "Version 2 is out", "com.minni.plus");
        Activity dialog = openDialog();
        List<Button> buttons = buttons(dialog.getWindow().getDecorView());
        // In layout order, index 1 is the button that leads to the market and index 0 is the one
        // that just closes the dialog.
        assertEquals(2, buttons.size());

        buttons.get(1).performClick();
        Intent market = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link uses the package named in the notice, com.minni.plus here.
        assertEquals("market://details?id=com.minni.plus", market.getDataString());
        assertTrue(dialog.isFinishing());

        // The second notice names no package; leaving by the first button must close the dialog
        // without starting anything.
        server.addUpgradeNotice(1, "Version 3 is out", null);
        Activity again = openDialog();
        buttons(again.getWindow().getDecorView()).get(0).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(host.app()).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateCannotBeLeftByBackOrOutsideAndItsButtonOpensTheMarket() throws Exception {
        server.addUpgradeNotice(0, "This version no longer works", null);
        Activity dialog = openDialog();

        dialog.onBackPressed();
        long now = SystemClock.uptimeMillis();
        // The down and up at -50,-50 fall outside the dialog window, which is the outside-tap
        // case; with the back press above, neither may close a forced dialog.
        dialog.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -50, -50, 0));
        dialog.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, -50, -50, 0));
        assertFalse(dialog.isFinishing());

        List<Button> buttons = buttons(dialog.getWindow().getDecorView());
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        Intent market = shadowOf(host.app()).getNextStartedActivity();
        // With no package in the notice, the link falls back to the app's own package name.
        assertEquals("market://details?id=" + host.app().getPackageName(), market.getDataString());
        // The forced dialog stays open even after its button has sent the user to the market.
        assertFalse(dialog.isFinishing());
    }

    private Activity openDialog() throws Exception {
        host.launch();
        // The dialog must be on top and not already finishing, so one closed earlier in the same
        // test is not picked up.
        assertTrue(host.runUntil(h -> h.top() instanceof UpgradeDialog && !h.top().isFinishing(), 30000));
        return host.top();
    }

    /** The dialog's buttons, in layout order. */
    private static List<Button> buttons(View v) {
        List<Button> found = new ArrayList<>();
        // Depth-first: a Button is taken without looking inside it, and any other ViewGroup is
        // searched child by child, so buttons come out in layout order.
        if (v instanceof Button) {
            found.add((Button) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) v).getChildAt(i)));
            }
        }
        return found;
    }
}
