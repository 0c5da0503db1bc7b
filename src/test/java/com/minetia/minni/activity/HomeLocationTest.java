/*
 * Checks that the location configured for this machine reaches the backend once the app's home
 * page has started. The test signs up a user, relaunches into HomeActivity, advances the main
 * looper past the location interval so the fix is delivered, and waits for the stored user's
 * latitude to change from 0. It then reads the user back from the backend and compares the
 * coordinates with the configured ones, and with the copies kept in the app's preferences.
 */
package com.minetia.minni.activity;

import android.os.Looper;

import com.minetia.minni.AppHost;
import com.minetia.minni.DeviceLocation;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.fragment.LoginFragment;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The started app takes the location set for this machine from AMap's client and uploads it. */
@RunWith(RobolectricTestRunner.class)
public class HomeLocationTest {

    @Test
    public void homeUploadsTheMachinesLocation() throws Exception {
        // Holds latitude then longitude; null means no location is configured, and the test fails
        // with the message below.
        final double[] set = DeviceLocation.setting();
        assertNotNull("no location set for this machine (stubs/location.properties)", set);
        final AppHost host = new AppHost();
        // Started inline, since this class has no setup method; the app has to find the backend
        // from its first launch.
        StubServer.start();
        host.grantManifestPermissions();
        host.launch();
        assertTrue(host.runUntil(h -> h.visibleFragment() instanceof LoginFragment, 20000));
        final AtomicReference<BasicUser> user = new AtomicReference<>();
        MemberShipManager.getInstance().register("Bea", "CN-13900000003", "female", "1993-03-03 10:00", null, null,
                new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
                    @Override
                    public void onNext(BasicUser u, long time) {
                        DataManager.getInstance().saveMyUserInfo(u);
                        user.set(u);
                    }
                }, host.top(), (BaseActivity) host.top()).setDataClass(BasicUser.class));
        assertTrue(host.runUntil(h -> user.get() != null, 20000));

        // Relaunching with the saved user leads to HomeActivity, which sets the location request
        // going.
        host.launch();
        assertTrue(host.runUntil(h -> h.top() instanceof HomeActivity, 30000));
        // Lets the app run 3 seconds first, so HomeActivity has set up its location client before
        // the looper is advanced.
        host.runUntil(null, 3000);
        // with GPS alone (no cell or Wi-Fi here) the client reports its fix when HomeActivity's interval has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(((HomeActivity) host.top()).mLocationOption.getInterval()));
        // A latitude of 0 means no fix has reached the stored user yet.
        assertTrue(host.runUntil(h -> DataManager.getInstance().getBasicCurUser().getLatitude() != 0, 20000));
        // The test also requires that nothing opened over home while the location was handled.
        assertEquals(HomeActivity.class, host.top().getClass());

        final AtomicReference<BasicUser> onServer = new AtomicReference<>();
        // The user is read back by token, so the coordinates checked come from the backend, not
        // from the app's memory.
        MemberShipManager.getInstance().getUserInfoByToken(new ProgressSubscriber<BasicUser>(
                (SubscriberOnNextListener<BasicUser>) (u, time) -> onServer.set(u), host.top(), (BaseActivity) host.top()).setDataClass(BasicUser.class));
        assertTrue(host.runUntil(h -> onServer.get() != null, 20000));
        double lat = onServer.get().getLatitude();
        double lng = onServer.get().getLongitude();
        // AMap gives GCJ-02 coordinates: inside China the GPS fix is shifted by a few hundred metres
        assertEquals(set[0], lat, 0.01);
        // A tolerance of 0.01 degrees, about 1.1 km of latitude, covers the shift described above.
        assertEquals(set[1], lng, 0.01);
        // The preferences keep the same doubles as strings, so a latitude of 31.2 has to be stored
        // as "31.2".
        assertEquals(String.valueOf(lat), Preferences.getInstacne().getStringByKey("latitude"));
        assertEquals(String.valueOf(lng), Preferences.getInstacne().getStringByKey("longitude"));
    }
}
