/*
 * Checks, under Robolectric, what NotificationBroadcastReceiver does with the two pending intents
 * that Utils.showNotification attaches to a friend-message notification. A helper posts two
 * messages from one sender, so the per-sender count in Preferences is 2. Each test then takes the
 * saved intent out of the notification's delete or content PendingIntent and hands it to a new
 * receiver by calling onReceive directly. Dismissal must only zero the count, while a tap must
 * zero it and also start an activity that carries the push bean.
 */
package com.minetia.minni.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.minetia.minni.beans.PushMessageBean;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest {

    private static final String SENDER = "4321";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private PushMessageBean friendMessage(String body) {
        // The push is built as JSON and Gson fills the bean, so no setters are needed; the body is
        // spliced in unescaped, so it must not contain quotes or backslashes.
        String json = "{\"type\":\"" + Constants.PushType.TYPE_RECEIVE_FRIEND_MESSAGE.value()
                + "\",\"cuid\":\"" + SENDER + "\",\"tuid\":\"99\",\"msgid\":\"m1\",\"body\":\"" + body + "\"}";
        return new Gson().fromJson(json, PushMessageBean.class);
    }

    private Notification postTwoMessages() {
        Utils.showNotification(app, friendMessage("hello"), null);
        Utils.showNotification(app, friendMessage("hello again"), null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the sender id parsed as an int, 4321 here, so SENDER
        // must stay numeric.
        Notification notification = shadowOf(nm).getNotification(Integer.parseInt(SENDER));
        assertNotNull(notification);
        // Two posts from one sender leave the stored count at 2; the default of 0 makes a missing
        // key fail this check rather than pass it.
        assertEquals(2, Preferences.getInstacne().getValues(SENDER, 0));
        return notification;
    }

    @Test
    public void dismissingTheNotificationResetsTheSenderCount() {
        Notification notification = postTwoMessages();
        Intent dismissed = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals("notification_cancelled", dismissed.getAction());

        new NotificationBroadcastReceiver().onReceive(app, dismissed);

        // With a default of -1 this passes only if the receiver wrote 0, not if it removed the
        // key.
        assertEquals(0, Preferences.getInstacne().getValues(SENDER, -1));
        // A dismissal must not open any screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tappingTheNotificationResetsTheCountAndOpensTheAppWithThePush() {
        Notification notification = postTwoMessages();
        Intent clicked = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("notification_clicked", clicked.getAction());

        new NotificationBroadcastReceiver().onReceive(app, clicked);

        assertEquals(0, Preferences.getInstacne().getValues(SENDER, -1));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // no user is stored, so the app starts from the splash
        assertEquals("com.minetia.minni.activity.SplashActivity", started.getComponent().getClassName());
        // The activity is started from a receiver, and the test requires FLAG_ACTIVITY_NEW_TASK on
        // its intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        PushMessageBean bean = (PushMessageBean) started.getSerializableExtra("PushMessageBean");
        assertEquals(SENDER, bean.getCuid());
    }
}
