// Stand-in for the device's GPS receiver under Robolectric: gives the LocationManager (which the served AMap
// location client listens to) a GPS fix at the location set for this machine, about once a second as a receiver
// does. The setting: system property device.location=lat,lng (WGS-84), else the same key in stubs/location.properties;
// with neither there is no fix, and the AMap client reports its own error.
package com.minetia.minni;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

public class DeviceLocation {

    private final double[] latLng = setting();
    private long lastFix;

    /** The location set for this machine as {latitude, longitude}, or null. */
    public static double[] setting() {
        String value = System.getProperty("device.location");
        if (value == null) {
            Properties file = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream("stubs/location.properties"), StandardCharsets.UTF_8)) {
                file.load(in);
            } catch (IOException e) {
                return null;
            }
            value = file.getProperty("device.location");
        }
        String[] parts = value == null ? new String[0] : value.split(",");
        return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
    }

    /** Gives a fix when the last one is a second old. */
    public void tick(Context context) {
        long now = System.currentTimeMillis();
        if (latLng == null || now - lastFix < 1000) {
            return;
        }
        lastFix = now;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latLng[0]);
        fix.setLongitude(latLng[1]);
        fix.setAccuracy(5);
        fix.setTime(now);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
