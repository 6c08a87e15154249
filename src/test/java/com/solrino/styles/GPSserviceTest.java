/*
 * Runs GPSservice under Robolectric with the start screen open. It checks that location fixes and
 * satellite counts reach the screen and shareData, and that destroy leaves no listener behind. A
 * shadow location manager handles the GpsStatus calls: it records status listeners, keeps the last
 * simulated GnssStatus and notifies each listener. The service then reads the satellites back
 * through getGpsStatus.
 */
package com.solrino.styles;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GPSserviceTest.ShadowTargetSdk8LocationManager.class)
public class GPSserviceTest {
    /**
     * Robolectric's location manager refuses the GpsStatus calls on any SDK above 30; the platform
     * keeps them for an app that targets SDK 8, as this one does.
     */
    @Implements(LocationManager.class)
    public static class ShadowTargetSdk8LocationManager extends ShadowLocationManager {
        /**
         * Package-private so the tests can check that the service added its listener and later
         * removed it.
         */
        final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();
        private GnssStatus satellites;

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return gpsListeners.add(listener);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            gpsListeners.remove(listener);
        }

        /**
         * The status passed in is ignored; each call builds a new GpsStatus from the last
         * simulated satellites.
         */
        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            return GpsStatus.create(satellites, 0);
        }

        void simulateSatellites(GnssStatus status) {
            // Stored before any listener is told, so a listener that calls getGpsStatus right away
            // reads the new satellites.
            satellites = status;
            for (GpsStatus.Listener listener : gpsListeners) {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        }
    }

    private final LocationManager location =
            (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    private StartRoute start;

    @Before
    public void setUp() throws Exception {
        Fixtures.registerSounds();
        Fixtures.completeSettings("010D");
    }

    /** Opens the start screen and creates the GPS service it starts. */
    private ServiceController<GPSservice> startService() {
        // setup() takes the start screen through create, start and resume; its started services
        // are read afterwards.
        start = Robolectric.buildActivity(StartRoute.class).setup().get();
        for (Intent started : shadowOf(start).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(GPSservice.class.getName())) {
                // Only the first GPSservice intent is used; if there is none, the test fails.
                return Robolectric.buildService(GPSservice.class, started).create();
            }
        }
        throw new AssertionError("GPSservice was not started");
    }

    private static Location fix(double latitude, double longitude, Float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A null speed leaves the fix without a speed, so hasSpeed() stays false.
        if (speed != null) {
            fix.setSpeed(speed);
        }
        return fix;
    }

    @Test
    public void fixesAndSatellitesReachTheStartScreen() {
        ServiceController<GPSservice> gps = startService();
        // A green icon and exactly one request for the GPS provider show that the service asked
        // for fixes.
        assertEquals(R.drawable.gps_ico_green, StartRouteTest.icon(start, R.id.gps_ico));
        assertEquals(1, shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        shadowOf(location).simulateLocation(fix(39.47, -0.37, 10.5f));
        shadowOf(getMainLooper()).idle();
        assertEquals("39.47", RoutesTest.text(start, R.id.tabGPS_latitude));
        assertEquals("-0.37", RoutesTest.text(start, R.id.tabGPS_longitude));
        shareData data = shareData.getInstance();
        assertEquals("39.47", data.getLatitud());
        assertEquals("-0.37", data.getLongitud());
        // 10.5 m/s is 37.8 km/h, shown as "37": the fraction is dropped, not rounded.
        assertEquals("37", data.getVelGPS());

        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int svid = 1; svid <= 5; svid++) {
            // The three true flags are ephemeris, almanac and used in fix, so all five satellites
            // count toward the 5 expected below.
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        ((ShadowTargetSdk8LocationManager) Shadow.extract(location)).simulateSatellites(satellites.build());
        shadowOf(getMainLooper()).idle();
        assertEquals("5", RoutesTest.text(start, R.id.tabGps_numberOfSatellites));

        shadowOf(location).simulateLocation(fix(39.48, -0.38, null));
        shadowOf(getMainLooper()).idle();
        // A fix without a speed updates the position but leaves the last GPS speed at "37".
        assertEquals("39.48", data.getLatitud());
        assertEquals("37", data.getVelGPS());

        gps.destroy();
        // Destroy must remove both the GPS location request and the GpsStatus listener.
        assertTrue(shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(((ShadowTargetSdk8LocationManager) Shadow.extract(location)).gpsListeners.isEmpty());
    }

    @Test
    public void noEnabledProviderAsksNothing() {
        // Every provider is disabled before the service starts.
        for (String provider : location.getAllProviders()) {
            shadowOf(location).setProviderEnabled(provider, false);
        }
        ServiceController<GPSservice> gps = startService();
        // With no provider enabled, the icon stays grey and the service registers neither location
        // updates nor a status listener.
        assertEquals(R.drawable.gps_ico_grey, StartRouteTest.icon(start, R.id.gps_ico));
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
        assertTrue(((ShadowTargetSdk8LocationManager) Shadow.extract(location)).gpsListeners.isEmpty());
        gps.destroy();
    }
}
