/*
 * Signs up fresh users by phone and works the settings screen. One test drags the distance bar,
 * picks a gender in the sex dialog and toggles the new-message switch. It then checks that the
 * server's copy of the user and the locally stored user both hold those values. The other test
 * opens the about page and the two legal pages in turn, returning to settings between them. The
 * HostWebView shadow from @Config stands in for the WebView those pages use.
 */
package com.minetia.minni.fragment;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.minetia.minni.AppHost;
import com.minetia.minni.HostWebView;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.widget.RangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings screen: search filters and notification switches saved to the account, about and legal pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class SettingTest {

    private final AppHost host = new AppHost();
    private final AccountSteps steps = new AccountSteps(host);

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        host.grantManifestPermissions();
    }

    /**
     * Sends a synthetic down, move and up sequence 50 ms apart at one height, 5 px above the bar's
     * bottom edge. For a bar 300 px wide, the test's call drags from 290 to 150.
     */
    private static void drag(View bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() - 5;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void searchFiltersAndNotificationsAreSaved() throws Exception {
        steps.signUpByPhone("Mia");
        steps.openSettings();
        RangeSeekBar distance = (RangeSeekBar) steps.view(R.id.distanceBar);
        // Drags from 10 px inside the right edge to the middle, which lowers the bar's upper
        // value.
        drag(distance, distance.getWidth() - 10, distance.getWidth() / 2f);
        // Reads the value back from the bar, because the kilometres a drag gives depend on the
        // bar's laid-out width.
        int km = distance.getSelectedMaxValue();
        steps.click(R.id.rlSex);
        // Runs the host 300 ms so the gender dialog is shown before its radio button is looked up.
        host.runUntil(null, 300);
        ((RadioButton) steps.dialog().findViewById(R.id.rbMale)).performClick();
        host.runUntil(null, 300);
        steps.click(R.id.cbNewMessage);
        // Reads the switch after the click instead of assuming a direction, so the test holds
        // whatever its starting state was.
        boolean message = ((CheckBox) steps.view(R.id.cbNewMessage)).isChecked();
        steps.click(R.id.btnRight);
        // After btnRight, the app must reach SearchMatchingFragment within 20 s before the server
        // is queried.
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof SearchMatchingFragment, 20000));

        BasicUser user = DataManager.getInstance().getBasicCurUser();
        JsonObject onServer = AccountSteps.serverUser(user.getToken());
        // The server holds the distance in metres: a bar value of 25 must come back as 25000.
        assertEquals(km * 1000, onServer.get("maxDistance").getAsInt());
        assertEquals("male", onServer.get("searchGender").getAsString());
        // The boolean switch is stored on the server as 1 or 0.
        assertEquals(message ? 1 : 0, onServer.get("messageNotification").getAsInt());
        // The local user must carry the same metres and gender as the server.
        assertEquals(km * 1000, user.getMaxDistance());
        assertEquals("male", user.getSearchGender());
    }

    @Test
    public void aboutAndLegalPages() throws Exception {
        steps.signUpByPhone("Kim");
        steps.openSettings();
        steps.click(R.id.rlAboutUs);
        steps.waitFor(AboutUsFragment.class);
        assertEquals("Version 1.2.8", steps.text(R.id.tvVersion));
        // Going back must land on SettingFragment each time, so the next row click hits the
        // settings screen.
        steps.back();
        steps.waitFor(SettingFragment.class);
        steps.click(R.id.rlPrivacyPolicy);
        steps.waitFor(WebsiteFragment.class);
        // The page title arrives asynchronously, so it is polled for up to 20 s instead of being
        // read once.
        assertTrue(host.runUntil(h -> "Minni Privacy Policy".equals(steps.text(R.id.tvTitle)), 20000));
        steps.back();
        steps.waitFor(SettingFragment.class);
        steps.click(R.id.rlTermsOfService);
        steps.waitFor(WebsiteFragment.class);
        assertTrue(host.runUntil(h -> "Minni Terms of Service".equals(steps.text(R.id.tvTitle)), 20000));
    }
}
