/*
 * Uses JobDriver to have another user, Bea, buy coins and send gifts to a newly signed-up user.
 * The test first waits until the app has recorded its push token, then closes every screen. A gift
 * sent in that state must arrive as a system notification, and its content intent must open
 * HomeActivity on the chat list. A second gift, sent while the app is open, must show the in-app
 * banner text and leave the notification list empty.
 */
package com.minetia.minni.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.minetia.minni.activity.HomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes from the start: a gift from another user, with the app in the background and with it open. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * One driver per test instance; its host, waits and helpers are used throughout the test.
     */
    private final JobDriver d;

    public PushJobsTest() throws Exception {
        d = new JobDriver();
    }

    @Test
    public void giftIsANotificationOpeningTheAppInTheBackgroundAndTheBannerInTheApp() throws Exception {
        JsonObject bea = d.other("Bea", "female", 38);
        d.buy(JobDriver.token(bea), "minni_coins", 100);
        BasicUser me = d.startAsNewUser("Max", "male", 38, null);
        // The gift is sent only after the hadSetPushToken flag is true, so the push setup has
        // finished before the app is closed.
        assertTrue(d.waitFor(h -> Preferences.getInstacne().getBoolByKey("hadSetPushToken")));

        NotificationManager notifications =
                (NotificationManager) d.host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Closing every screen puts the app in the background, where a gift has to show up as a
        // system notification.
        d.host.closeAll();
        JobDriver.gift(bea, me.getUserId(), "gift_rose");
        assertTrue(d.waitFor(h -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        Notification gift = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bea sent you a gift", shadowOf(gift).getContentText().toString());
        // Firing the notification's pending intent stands in for the user tapping it.
        gift.contentIntent.send();
        d.waitForPage(ChatListFragment.class);
        assertEquals(HomeActivity.class, d.top().getClass());

        JobDriver.gift(bea, me.getUserId(), "gift_rose");
        // The banner is looked up on whichever activity is on top now, which the assertion above
        // requires to be HomeActivity.
        View banner = d.top().findViewById(R.id.rlNotificationView);
        assertTrue(d.waitFor(h -> banner.getVisibility() == View.VISIBLE));
        assertEquals(String.format(Utils.getTextFromKey("drpdwn_txt_newgift"), "Bea"),
                ((TextView) banner.findViewById(R.id.tvNotification)).getText().toString());
        // The list is empty again: the tapped notification is gone, and the in-app gift added
        // none.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
