/*
 * Runs the app end to end under Robolectric against the StubServer. Each test signs up a new user
 * through MemberShipManager, relaunches to home, and then checks background work that home starts.
 * The first test reads the scheduled alarm, fires its PendingIntent with every activity closed,
 * and follows the posted notification back to HomeActivity. The second compares the push devices
 * that the stub server holds for the user before and after a second launch. Every wait goes
 * through AppHost.runUntil, which drives the app until a condition holds or time runs out.
 */
package com.minetia.minni.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.minetia.minni.AppHost;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.activity.HomeActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.fragment.HomeFragment;
import com.minetia.minni.fragment.LoginFragment;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily fortune reminder and the push registration of a signed-up user's home page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * Milliseconds given to each runUntil wait for a screen, request or notification to appear.
     */
    private static final long WAIT = 30000;

    private final AppHost host = new AppHost();
    private StubServer server;
    private BasicUser me;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        host.grantManifestPermissions();
    }

    @After
    public void tearDown() throws Exception {
        host.closeAll();
    }

    @Test
    public void dailyFortuneAlarmPostsTodaysLuckWhoseTapOpensHome() throws Exception {
        signUpAndGoHome();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The text under this key is the reminder time in seconds after midnight, and the
        // assertion rebuilds that figure from the alarm's trigger time; for example, 9:30:00 gives
        // 9*3600 + 30*60 + 0 = 34200.
        int remindAt = Integer.parseInt(Utils.getTextFromKey("pblc_txt_todayfortuneremindtime"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(remindAt, at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND));
        // The trigger must lie in the next 24 hours, so a reminder time already past today must be
        // set for tomorrow, not in the past.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 24 * 3600 * 1000L);
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.ALARM_ACTION, fires.getAction());
        assertEquals(AlarmReceiver.class.getName(), fires.getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every activity is closed before the alarm fires, so the notification must be posted with
        // no screen open.
        host.closeAll();
        alarm.operation.send();
        assertTrue(host.runUntil(h -> !shadowOf(notifications).getAllNotifications().isEmpty(), WAIT));
        Notification luck = shadowOf(notifications).getAllNotifications().get(0);
        String title = shadowOf(luck).getContentTitle().toString();
        // The format's placeholder is replaced by a regex for a decimal number, so any luck value
        // fits but the rest of the title must match exactly.
        assertTrue(title, title.matches(String.format(Utils.getTextFromKey("pblc_txt_todayfortunettl"), "[0-9.]+")));

        // Tapping the notification must still reach home even though no activity was open.
        luck.contentIntent.send();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof HomeFragment, WAIT));
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    @Test
    public void pushRegistrationIsSentOnceNotAtEachReturnHome() throws Exception {
        signUpAndGoHome();
        // Waits until the stub server holds exactly one device for this user and the
        // hadSetPushToken flag has been stored.
        assertTrue(host.runUntil(h -> server.pushDevices(me.getUserId()).size() == 1
                && Preferences.getInstacne().getBoolByKey("hadSetPushToken"), WAIT));
        List<String> registered = server.pushDevices(me.getUserId());

        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof HomeFragment, WAIT));
        // The result is ignored: this only gives the relaunched home up to three seconds to send
        // any further registration before the device lists are compared.
        host.runUntil(null, 3000);
        assertEquals(registered, server.pushDevices(me.getUserId()));
    }

    private void signUpAndGoHome() throws Exception {
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof LoginFragment, WAIT));
        final AtomicReference<BasicUser> signedUp = new AtomicReference<>();
        // The phone number ends in the low eight decimal digits of nanoTime, so each run signs up
        // a fresh account on the stub server.
        MemberShipManager.getInstance().register("Ann", "CN-136" + (System.nanoTime() % 100000000L), "female",
                "1992-02-02 10:00", null, null,
                new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
                    @Override
                    public void onNext(BasicUser user, long time) {
                        // The user is saved here, and the relaunch at the end of this method
                        // expects home rather than login.
                        DataManager.getInstance().saveMyUserInfo(user);
                        signedUp.set(user);
                    }
                }, host.top(), (BaseActivity) host.top()).setDataClass(BasicUser.class));
        // The callback runs asynchronously, so the AtomicReference carries the user out and
        // runUntil polls it.
        assertTrue(host.runUntil(h -> signedUp.get() != null, WAIT));
        me = signedUp.get();
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof HomeFragment, WAIT));
    }
}
