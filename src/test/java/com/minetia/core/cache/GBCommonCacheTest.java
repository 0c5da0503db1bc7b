/*
 * Checks that a GBCommonCache entry stored with a 60-second lifetime is returned, as a string and
 * through getValue, after 59 seconds of simulated time and is gone after 61, and that an unknown
 * key reads as null.
 */
package com.minetia.core.cache;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.minetia.core.cache")
public class GBCommonCacheTest {

    @Test
    public void valueIsServedUntilItExpires() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "httpCache");
        GBCommonCache cache = GBCommonCache.get(dir, 1024 * 1024, 20);
        cache.put("GET http://api.minni.example:9090/gift/rank", "{\"success\":1}", 60);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertEquals("{\"success\":1}", cache.getAsString("GET http://api.minni.example:9090/gift/rank"));
        assertEquals("{\"success\":1}", cache.getValue(String.class, "GET http://api.minni.example:9090/gift/rank"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertNull(cache.getAsString("GET http://api.minni.example:9090/gift/rank"));
        assertNull(cache.getAsString("never stored"));
    }
}
