/*
 * Records short routes through the real start and save screens, opens their graphs from SeeRoute,
 * and checks the plotted series. It also drives pan and zoom with synthetic touch events and
 * checks the live graphs fed from shareData. Sample values are set on the shared shareData
 * instance before each half-second tick of the main looper, so every saved value is known; for
 * example, sample 40 has speed 40 and rpm 1400.
 */
package com.solrino.styles;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class GraphsTest {
    /**
     * The same singleton the app reads, so the values set here are the ones StartRoute records.
     */
    private final shareData data = shareData.getInstance();
    private StartRoute start;

    @Before
    public void setUp() throws Exception {
        Fixtures.registerSounds();
        Fixtures.completeSettings("010D");
        start = Robolectric.buildActivity(StartRoute.class).setup().get();
    }

    /** Samples i: speed i, rpm 1000 + 10 i, acceleration -1, 0, 1 in turn; SeeRoute's graphs button's intent. */
    private Intent recordedRouteGraphs(int samples) {
        Fixtures.recordAndSave(start, samples, i -> {
            data.setSpeed(String.valueOf(i));
            data.setRpm(String.valueOf(1000 + 10 * i));
            data.setAccelCar(String.valueOf(i % 3 - 1));
        }, "Commute");
        // Position 0 opens the first route in SeeRoute's list.
        SeeRoute see = Robolectric.buildActivity(SeeRoute.class, new Intent().putExtra("var_position", 0)).setup().get();
        see.findViewById(R.id.buttonGraf_see_route).performClick();
        return shadowOf(see).getNextStartedActivity();
    }

    /** Robolectric's TabHost keeps each tab's spec without starting it: starts the tab's intent as the real one does. */
    private static XYPlot plot(TabActivity host, String tag, int id) throws ClassNotFoundException {
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host.getTabHost()).getSpecByTag(tag));
        Intent content = spec.getContentAsIntent();
        Class<? extends Activity> activity = Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class);
        // Each call builds a new activity, so two calls with the same tag return two different
        // plots.
        return Robolectric.buildActivity(activity, content).setup().get().findViewById(id);
    }

    private static XYSeries series(XYPlot plot) {
        // Only the plot's first series is read.
        return (XYSeries) plot.getSeriesSet().iterator().next();
    }

    /** A touch event with one pointer for each x,y pair. */
    static void touch(XYPlot plot, int action, float... xy) {
        // Pointer i gets id i and takes xy[2i] and xy[2i+1]; touch(plot, ACTION_MOVE, 120, 100) is
        // one pointer at (120, 100).
        int n = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both 0, with no meta state or buttons and a precision of 1
        // on both axes.
        plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static float[] window(XYPlot plot) {
        // The bounds are recalculated first so they reflect the latest touch; the result is
        // [lowest x, highest x].
        plot.calculateMinMaxVals();
        return new float[] {plot.getCalculatedMinX().floatValue(), plot.getCalculatedMaxX().floatValue()};
    }

    /** The momentum after a lift ends: no timer thread is left running. */
    static void assertMomentumEnds() throws InterruptedException {
        Thread.sleep(500);
        // java.util.Timer threads are named "Timer-" plus a number; a waiting timer passes, and
        // only a RUNNABLE one fails.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertTrue(thread.getName(), !thread.getName().startsWith("Timer-") || thread.getState() != Thread.State.RUNNABLE);
        }
    }

    @Test
    public void routeGraphsShowTheSamplesAndPanAndZoom() throws Exception {
        // 41 samples give x values from 1 to 41.
        Intent graphs = recordedRouteGraphs(41);
        ActivityController<TabMainPlot> controller = Robolectric.buildActivity(TabMainPlot.class, graphs).setup();
        TabMainPlot tabs = controller.get();
        XYSeries speed = series(plot(tabs, "Speed", R.id.accelerationXYPlot));
        assertEquals(41, speed.size());
        assertEquals(1.0, speed.getX(0).doubleValue(), 0);
        assertEquals(0.0, speed.getY(0).doubleValue(), 0);
        // Sample i is plotted at x = i + 1 with its own speed, so the last point is (41, 40).
        assertEquals(40.0, speed.getY(40).doubleValue(), 0);
        XYSeries rpm = series(plot(tabs, "Rpm", R.id.accelerationXYPlot));
        assertEquals(41, rpm.size());
        // The rpm of sample 40 is 1000 + 10 × 40 = 1400.
        assertEquals(1400.0, rpm.getY(40).doubleValue(), 0);
        XYPlot accelerationPlot = plot(tabs, "Acccel", R.id.accelerationXYPlot);
        XYSeries acceleration = series(accelerationPlot);
        // Nine points means one point every fifth sample, at x 1, 6, ..., 41. x 6 is sample 5, and
        // 5 % 3 - 1 is 1.
        assertEquals(9, acceleration.size());
        assertEquals(6.0, acceleration.getX(1).doubleValue(), 0);
        assertEquals(1.0, acceleration.getY(1).doubleValue(), 0);
        // A pinch, one finger lifted, the other one moved on.
        touch(accelerationPlot, MotionEvent.ACTION_DOWN, 100, 100);
        touch(accelerationPlot, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100);
        touch(accelerationPlot, MotionEvent.ACTION_POINTER_UP, 100, 100, 200, 100);
        touch(accelerationPlot, MotionEvent.ACTION_MOVE, 120, 100);
        // No assertion follows; this gesture only has to run without throwing.
        touch(accelerationPlot, MotionEvent.ACTION_UP, 120, 100);

        XYPlot plot = plot(tabs, "Speed", R.id.accelerationXYPlot);
        float width = plot.getWidth();
        // Dragging from the middle to a quarter of the width is expected to leave the window at
        // about 11 to 41, a quarter of the 40-wide span in from 1.
        touch(plot, MotionEvent.ACTION_DOWN, width / 2, 100);
        touch(plot, MotionEvent.ACTION_MOVE, width / 4, 100);
        float[] panned = window(plot);
        assertEquals(41f, panned[1], 0.01f);
        assertEquals(1 + 40 / 4f, panned[0], 0.5f);
        // A second finger comes down 100 px from the first, and the two spread to 200 px apart;
        // doubling the distance must halve the window's width.
        touch(plot, MotionEvent.ACTION_POINTER_DOWN, width / 2 - 50, 100, width / 2 + 50, 100);
        touch(plot, MotionEvent.ACTION_MOVE, width / 2 - 100, 100, width / 2 + 100, 100);
        float[] zoomed = window(plot);
        assertEquals((panned[1] - panned[0]) / 2, zoomed[1] - zoomed[0], 0.01f);
        touch(plot, MotionEvent.ACTION_POINTER_UP, width / 2 - 100, 100, width / 2 + 100, 100);
        touch(plot, MotionEvent.ACTION_UP, width / 2 - 100, 100);
        assertMomentumEnds();
        float[] settled = window(plot);
        // After both fingers lift and any momentum ends, the window must still start at or after 1
        // and be at least 12 wide.
        assertTrue(settled[0] >= 1 && settled[1] - settled[0] >= 12);

        controller.get().getTabHost().setCurrentTab(1);
        controller.pause();
        // A new TabMainPlot built from the same intent opens on the tab chosen before pause.
        assertEquals(1, Robolectric.buildActivity(TabMainPlot.class, graphs).setup().get().getTabHost().getCurrentTab());
    }

    @Test
    public void panAndZoomStayWithinTheData() {
        Intent graphs = recordedRouteGraphs(41);
        XYPlot plot = Robolectric.buildActivity(plotSpeed.class, graphs).setup().get().findViewById(R.id.accelerationXYPlot);
        float width = plot.getWidth();
        // x runs from 1 to 41; the window keeps 2 s clear of each end and at least 12 s wide.
        touch(plot, MotionEvent.ACTION_DOWN, width, 100);
        // Dragging from the right edge to far past the left pushes the window to the end of the
        // data. 39 to 51 is 12 wide and starts 2 before the last x of 41.
        touch(plot, MotionEvent.ACTION_MOVE, 0, 100);
        touch(plot, MotionEvent.ACTION_MOVE, -50 * width, 100);
        float[] right = window(plot);
        assertEquals(39f, right[0], 0.01f);
        assertEquals(51f, right[1], 0.01f);
        // A drag far to the right stops at the first x, giving 1 to 13.
        touch(plot, MotionEvent.ACTION_MOVE, 50 * width, 100);
        float[] left = window(plot);
        assertEquals(1f, left[0], 0.01f);
        assertEquals(13f, left[1], 0.01f);
        // Fingers 6 px apart spread to 500 px, about 83 times wider, which would zoom far in; the
        // window is held at the minimum width of 12.
        touch(plot, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 101 + 5, 100);
        touch(plot, MotionEvent.ACTION_MOVE, 100, 100, 100 + 500, 100);
        float[] pinchedIn = window(plot);
        assertEquals(12f, pinchedIn[1] - pinchedIn[0], 0.01f);
        // Bringing the fingers back to 6 px and then 0.01 px apart zooms out until the window
        // covers all the data, 1 to 41.
        touch(plot, MotionEvent.ACTION_MOVE, 100, 100, 106, 100);
        touch(plot, MotionEvent.ACTION_MOVE, 100, 100, 100.01f, 100);
        float[] pinchedOut = window(plot);
        assertEquals(1f, pinchedOut[0], 0.01f);
        assertEquals(41f, pinchedOut[1], 0.01f);
    }

    @Test
    public void aOneSampleRouteIsDrawnWithoutPanAndZoom() {
        Intent graphs = recordedRouteGraphs(1);
        // With one sample there is no span to pan over; the drag only has to run on both plots
        // without throwing.
        for (Class<? extends Activity> graph : Arrays.asList(plotSpeed.class, plotAcceleration.class)) {
            XYPlot plot = Robolectric.buildActivity(graph, graphs).setup().get().findViewById(R.id.accelerationXYPlot);
            assertEquals(1, series(plot).size());
            touch(plot, MotionEvent.ACTION_DOWN, 100, 100);
            touch(plot, MotionEvent.ACTION_MOVE, 50, 100);
            touch(plot, MotionEvent.ACTION_UP, 50, 100);
        }
    }

    @Test
    public void liveGraphsKeepTheLastThirtySeconds() throws Exception {
        // The live graphs button's intent opens TabMainPlotLive.
        start.findViewById(R.id.button_ver_graf).performClick();
        Intent graphs = shadowOf(start).getNextStartedActivity();
        ActivityController<TabMainPlotLive> controller = Robolectric.buildActivity(TabMainPlotLive.class, graphs).setup();
        String[] tags = {"Acccel", "Speed", "Rpm"};
        XYPlot[] plots = new XYPlot[tags.length];
        for (int t = 0; t < tags.length; t++) {
            plots[t] = plot(controller.get(), tags[t], R.id.dynamicPlot);
        }
        data.setSpeed("88");
        data.setRpm("2500");
        data.setAccelCar("-1.5");
        // Forty seconds of looper time is ten more than the 30 points each live series is expected
        // to hold.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        // Listed in tag order: acceleration, speed, rpm.
        double[] values = {-1.5, 88, 2500};
        for (int t = 0; t < tags.length; t++) {
            XYSeries live = series(plots[t]);
            assertEquals(tags[t], 30, live.size());
            // The first and last points held are 29 apart in x, so only the latest 30 remain.
            assertEquals(29.0, live.getX(29).doubleValue() - live.getX(0).doubleValue(), 0);
            assertEquals(values[t], live.getY(29).doubleValue(), 0);
        }
        ActivityController<plotSpeedLive> closed = Robolectric.buildActivity(plotSpeedLive.class).setup();
        XYPlot closedPlot = closed.get().findViewById(R.id.dynamicPlot);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        closed.pause().stop().destroy();
        XYSeries last = series(closedPlot);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After destroy the plot still holds the same series object; nothing replaced it in the
        // next 3 seconds.
        assertSame(last, series(closedPlot));
        controller.get().getTabHost().setCurrentTab(0);
        controller.pause();
        // A new TabMainPlotLive opens on the tab chosen before pause, just as the recorded graphs
        // do.
        assertEquals(0, Robolectric.buildActivity(TabMainPlotLive.class, graphs).setup().get().getTabHost().getCurrentTab());
    }
}
