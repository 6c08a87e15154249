/*
 * Robolectric tests that check the speed-coloured path drawn on the saved-route map and on the
 * live map. Each test renders the MapView into a bitmap and reads the pixel halfway between two
 * points. setUp prepares the settings and sounds, enables the GPS provider, zeroes position and
 * speed in the shareData singleton, and starts the StartRoute activity that both tests use. The
 * test writes the shared singleton and the activities read it, so setting a value there is how
 * each sample's position and speed is fed in.
 */
package com.solrino.styles;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
    /**
     * Expected colour of each speed band, indexed by band number minus one. The first test expects
     * 50 km/h in band 1, 51 and 90 in band 2, 91 and 120 in band 3, and 121 in band 4.
     */
    private static final int[] BAND_COLORS = {Color.rgb(0, 170, 0), Color.rgb(230, 200, 0), Color.rgb(255, 120, 0), Color.rgb(220, 0, 0)};
    /**
     * Singleton shared with the activities, so values set here are what they read as the current
     * sample.
     */
    private final shareData data = shareData.getInstance();
    private StartRoute start;

    @Before
    public void setUp() throws Exception {
        Fixtures.registerSounds();
        Fixtures.completeSettings("010D");
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Latitude stays "0" until a test moves it; the first test relies on sample 0 keeping it
        // as the sample without a fix.
        data.setLatitud("0");
        data.setLongitud("0");
        data.setSpeed("0");
        start = Robolectric.buildActivity(StartRoute.class).setup().get();
    }

    /**
     * Draws the whole view into an ARGB bitmap, converts both points through the current
     * projection and returns the colour at the integer midpoint. For example, endpoints (100,200)
     * and (141,200) give pixel (120,200).
     */
    private static int pixel(MapView view, GeoPoint from, GeoPoint to) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Point a = view.getProjection().toPixels(from, null);
        Point b = view.getProjection().toPixels(to, null);
        return bitmap.getPixel((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    private static void tap(MapView view, GeoPoint point) {
        Point p = view.getProjection().toPixels(point, null);
        // A single ACTION_UP is enough for the test to count as a tap, placed 4 pixels above the
        // point; idling the main looper then lets any dialog the tap posts be shown.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void routeMapColoursEachTenthSampleBySpeed() {
        // Sample 0 has no fix; sample 1 is the start; every tenth sample after it ends a segment.
        int[] speeds = {50, 51, 90, 91, 120, 121};
        // Records 62 samples, i = 0..61, each 0.00021 degrees further east. Speed is 30 except at
        // i = 11, 21, …, 61, which take speeds[(i - 1) / 10 - 1]; for example i = 61 gives
        // speeds[5] = 121.
        Fixtures.recordAndSave(start, 62, i -> {
            data.setLatitud(i == 0 ? "0" : "39.47");
            data.setLongitud(String.valueOf(-0.37 + i * 0.00021));
            data.setSpeed(String.valueOf(i > 1 && (i - 1) % 10 == 0 ? speeds[(i - 1) / 10 - 1] : 30));
        }, "Commute");
        SeeRoute see = Robolectric.buildActivity(SeeRoute.class, new Intent().putExtra("var_position", 0)).setup().get();
        see.findViewById(R.id.buttonLookMaps_see_route).performClick();
        // The intent sent by the maps button of SeeRoute is the one used to build the route map.
        map_routes routeMap = Robolectric.buildActivity(map_routes.class, shadowOf(see).getNextStartedActivity()).setup().get();

        MapView view = routeMap.findViewById(R.id.mapview);
        List<Overlay> overlays = view.getOverlays();
        // Eight overlays in all; only the first six are checked below, as path segments.
        assertEquals(8, overlays.size());
        // Sample 1 is the first point with a fix: (-0.37 + 0.00021) * 1E6 truncates to -369790,
        // and the map is expected to be centred on it.
        GeoPoint first = new GeoPoint(39470000, (int) ((-0.37 + 0.00021) * 1E6));
        assertEquals(first.getLongitudeE6(), view.getMapCenter().getLongitudeE6());
        // Segment k ends at sample 11 + 10k, whose speed is speeds[k], so each segment's band
        // follows the speed of its end sample: 50 gives band 1 and 121 gives band 4.
        int[] bands = {1, 2, 2, 3, 3, 4};
        GeoPoint from = first;
        for (int k = 0; k < 6; k++) {
            assertTrue(overlays.get(k) instanceof DirectionPathOverlay);
            GeoPoint to = new GeoPoint(39470000, (int) ((-0.37 + (11 + 10 * k) * 0.00021) * 1E6));
            assertEquals("segment " + k, BAND_COLORS[bands[k] - 1], pixel(view, from, to));
            from = to;
        }

        // After the loop, from is sample 61, the last point; tapping it shows the route summary
        // with the maximum speed of 121.
        tap(view, from);
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(summary).getTitle().toString().startsWith("Route: Commute ("));
        assertTrue(shadowOf(summary).getMessage().toString().contains("\nVelocidad Max: 121 km/h"));
        ShadowAlertDialog.reset();
        // 2000 microdegrees north of the last point no dialog appears, so a tap that far off the
        // point is ignored.
        tap(view, new GeoPoint(39470000 + 2000, from.getLongitudeE6()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void liveMapAddsASegmentEachSecond() {
        start.findViewById(R.id.buttonLookMaps).performClick();
        Intent opened = shadowOf(start).getNextStartedActivity();
        ActivityController<map> controller = Robolectric.buildActivity(map.class, opened).setup();
        map live = controller.get();
        MapView view = live.findViewById(R.id.mapview);
        // No overlays exist before the first position arrives.
        assertTrue(view.getOverlays().isEmpty());

        data.setLatitud("39.47");
        data.setLongitud("-0.37");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One position alone produces no segment.
        assertTrue(view.getOverlays().isEmpty());
        data.setLongitud("-0.368");
        data.setSpeed("100");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second position draws a segment from -0.370 to -0.368 and the map centres on the new
        // point. Speed 100 falls in band 3, matching the ranges traced in the first test.
        assertEquals(1, view.getOverlays().size());
        assertEquals(-368000, view.getMapCenter().getLongitudeE6());
        assertEquals(BAND_COLORS[2], pixel(view, new GeoPoint(39470000, -370000), new GeoPoint(39470000, -368000)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Another second adds a second segment even though the position has not changed.
        assertEquals(2, view.getOverlays().size());
        controller.pause().stop().destroy();
        // After the activity is destroyed, two more seconds add nothing, so the per-second updates
        // have stopped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, view.getOverlays().size());

        map reopened = Robolectric.buildActivity(map.class, opened).setup().get();
        List<Overlay> overlays = ((MapView) reopened.findViewById(R.id.mapview)).getOverlays();
        // A map reopened from the same intent starts over with a single MyOverlay.
        assertEquals(1, overlays.size());
        assertTrue(overlays.get(0) instanceof MyOverlay);
    }
}
