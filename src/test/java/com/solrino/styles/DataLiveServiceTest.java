/*
 * Runs DataLiveService under Robolectric against a simulated ELM327 adapter attached to a shadow
 * Bluetooth socket, and checks what reaches shareData and the start screen. The adapter runs on
 * its own daemon thread and reads commands through a Gate, so each test decides how many commands
 * it may take. answer() and waitFor() then idle the main looper until the service's loop rests at
 * a known point. unplug() ends every test by destroying the service and freeing the adapter
 * thread.
 */
package com.solrino.styles;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import elm327.Elm327;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.junit.After;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DataLiveServiceTest {
    /**
     * The separator the settings screen stores between selected codes, so the tests can build a
     * selection string.
     */
    private static final String SEP = ListPreferenceMultiSelect.SEPARATOR;
    private Elm327 elm;
    private Gate gate;
    private InputStream commands;
    private ServiceController<DataLiveService> service;
    private StartRoute start;

    /** Lets the adapter read one command a permit, so that the test sets the pace of the OBD loop. */
    static final class Gate extends FilterInputStream {
        /**
         * Starts with no permits, so the adapter reads nothing until a test releases some.
         */
        final Semaphore permits = new Semaphore(0);
        /**
         * True before the first byte, so even the first command waits for a permit.
         */
        private boolean lineStart = true;

        Gate(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            // Only the first byte of a line blocks, so one permit lets one whole command through;
            // "ATZ\r" costs one permit.
            if (lineStart) {
                permits.acquireUninterruptibly();
                lineStart = false;
            }
            int c = super.read();
            // A carriage return makes the next byte a line start; at end of stream (-1) the flag
            // turns false, so later reads no longer block.
            lineStart = c == '\r';
            return c;
        }
    }

    /** Once out of reach, the adapter gives no socket. */
    @Implements(BluetoothDevice.class)
    public static class ShadowReachableDevice extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric creates the shadow itself; unplug() resets it so it cannot
         * carry over into the next test.
         */
        static boolean outOfReach;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (outOfReach) {
                throw new IOException("out of reach");
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Before
    public void plugAdapter() throws Exception {
        Fixtures.registerSounds();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The simulated adapter reads commands from the shadow socket's output sink and answers
        // through its input feeder.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Fixtures.ADAPTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadow = shadowOf(socket);
        commands = shadow.getOutputStreamSink();
        gate = new Gate(commands);
        elm = new Elm327(gate, shadow.getInputStreamFeeder());
        // These readings come back in the assertions, e.g. rpm 1726 appears on the start screen as
        // "1726".
        elm.rpm = 1726;
        elm.speed = 36;
        elm.throttle = 40;
        elm.coolant = 83;
        elm.vin = "1HGCM82633A004352";
        elm.troubleCodes.add("P0133");
        Thread device = new Thread(elm);
        // A daemon thread, so an adapter still blocked on the gate cannot keep the test JVM
        // running.
        device.setDaemon(true);
        device.start();
    }

    @After
    public void unplug() {
        if (service != null) {
            service.destroy();
        }
        elm.stop();
        // The released permits let an adapter thread blocked in Gate.read move on after stop().
        // Releasing 1000 stays far below overflow even after a test has released Integer.MAX_VALUE
        // / 2.
        gate.permits.release(1000);
        ShadowReachableDevice.outOfReach = false;
    }

    /** Opens the start screen and starts the service the way its connection loop does. */
    private void startService(String sensors) {
        Fixtures.completeSettings(sensors);
        start = Robolectric.buildActivity(StartRoute.class).setup().get();
        // Gives the start screen 200 ms of main-looper time to start its services before their
        // intents are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = null;
        // If several DataLiveService intents were started, the last one wins; if none was, started
        // stays null.
        for (Intent intent : shadowOf(start).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(DataLiveService.class.getName())) {
                started = intent;
            }
        }
        service = Robolectric.buildService(DataLiveService.class, started).create();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls the condition for at most 20 s. Each round idles the main looper, so results
        // posted from the service's thread reach shareData and the views.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs anything posted just before the condition became true, before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Walks the views depth-first in child order, so rows come out as label, value and unit in
     * screen order. Views that are neither a TextView nor a ViewGroup add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void liveDataReachesTheStartScreen() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without a registered accelerometer, startListening registers nothing and isListening()
        // stays false, so the wait below would time out.
        shadowOf(sensors).addSensor(accelerometer);
        // Effectively unlimited permits; taking half of Integer.MAX_VALUE leaves room for
        // unplug()'s later release without overflowing the semaphore.
        gate.permits.release(Integer.MAX_VALUE / 2);
        startService("010C" + SEP + "010D" + SEP + "0111" + SEP + "0105");
        final View grid = start.findViewById(R.id.linearParent);
        waitFor(() -> texts(grid).contains("1726") && AccelerometerManager.isListening());

        // Adapter set-up and vehicle queries come first, then the selected codes in the order they
        // were stored.
        assertEquals(Arrays.asList("ATZ", "ATE0", "ATM0", "ATAT0", "ATST11", "ATI", "ATSP0", "ATDP", "0100", "0902", "03",
                "010C", "010D", "0111", "0105"), elm.received.subList(0, 15));
        ImageView bluetooth = start.findViewById(R.id.bluethooth_ico);
        assertEquals(R.drawable.bluethooth_ico_green, shadowOf(bluetooth.getDrawable()).getCreatedFromResId());
        shareData data = shareData.getInstance();
        assertEquals("ELM327 v1.5", data.getOBDInterpreter());
        assertEquals("1HGCM82633A004352", data.getVehicleId());
        assertEquals(Arrays.asList("P0133"), data.getArrayListDTCs());
        assertEquals("36", data.getSpeed());
        assertEquals("40", data.getThrottle());
        // Each selected code gives a label, a value and a unit in selection order, followed by the
        // acceleration row's label.
        assertEquals(Arrays.asList("rpm", "1726", "RPM", "Speed", "36", "Km/h", "Throttle position", "40", "%",
                "engineCoolantTemperature", "83", "\u00b0C", "Deceleration/Acceleration"), texts(grid).subList(0, 13));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {5.905f, 2f, 4.905f}).build());
        // Between the two events the axes change by 4.905, 0 and -4.905 m/s2, each half of 9.81 in
        // size. All three are expected as unsigned figures with two decimals.
        assertEquals("0.50", data.getAccelMobilX());
        assertEquals("0.00", data.getAccelMobilY());
        assertEquals("0.50", data.getAccelMobilZ());

        service.destroy();
        service = null;
        // Destroying the service also unregisters the accelerometer listener.
        assertFalse(AccelerometerManager.isListening());
        Thread.sleep(300);
        // Two counts taken 300 ms apart must match, showing that the OBD loop has stopped sending.
        int sent = elm.received.size();
        Thread.sleep(300);
        assertEquals(sent, elm.received.size());
    }

    /** Lets n more commands through, then waits until the loop has sent the next one. */
    private void answer(final int total) throws Exception {
        // Releases exactly the permits still missing. total must not be below the number of
        // commands already received, or release throws.
        gate.permits.release(total - elm.received.size());
        // available() > 0 means the loop has written its next command but the gate is holding it.
        // The service is therefore paused between commands while the test changes the adapter and
        // the clock.
        waitFor(() -> elm.received.size() == total && commands.available() > 0);
    }

    @Test
    public void accelerationIsTheSpeedChangeOverTheInterval() throws Exception {
        startService("010D");
        // Twelve commands bring the loop to its first 010D, following the order checked in
        // liveDataReachesTheStartScreen; answer(14), (16) and (18) below each let two more
        // through.
        answer(12);
        shareData data = shareData.getInstance();
        assertEquals("36", data.getSpeed());

        // 36 km/h is 10 m/s; 54 km/h two seconds later is 15 m/s: 2.5 m/s2. The UI's frames may
        // move Robolectric's clock on by a few milliseconds, hence the tolerance.
        elm.speed = 54;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        answer(14);
        assertEquals(2.5, Float.parseFloat(data.getAcceleration()), 0.1);
        assertEquals(2.5, Float.parseFloat(data.getAccelCar()), 0.1);
        assertEquals("0", data.getDeceleration());
        List<String> bars = texts(start.findViewById(R.id.linearParent));
        assertEquals(Arrays.asList("0.00", "0", data.getAcceleration()), bars.subList(bars.size() - 3, bars.size()));

        // 18 km/h (5 m/s) four seconds later: a deceleration of 2.5 m/s2.
        elm.speed = 18;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        answer(16);
        assertEquals("0", data.getAcceleration());
        assertEquals(2.5, Float.parseFloat(data.getDeceleration()), 0.1);
        // AccelCar carries the sign that Deceleration leaves out: "-" followed by the deceleration
        // figure.
        assertEquals("-" + data.getDeceleration(), data.getAccelCar());
        bars = texts(start.findViewById(R.id.linearParent));
        assertEquals(Arrays.asList(data.getDeceleration(), "0", "0.00"), bars.subList(bars.size() - 3, bars.size()));

        // A cycle without a speed shows 0 but is no stop: read as one, it would be 5 m/s2.
        elm.speed = null;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        answer(18);
        assertEquals("0", data.getSpeed());
        assertEquals(2.5, Float.parseFloat(data.getDeceleration()), 0.1);
    }

    @Test
    public void clearedSensorSelectionShowsNoRowsAndKeepsPolling() throws Exception {
        gate.permits.release(Integer.MAX_VALUE / 2);
        Fixtures.completeSettings("010D");
        start = Robolectric.buildActivity(StartRoute.class).setup().get();
        // A cleared selection read back from the settings file is an empty string of its own.
        Fixtures.prefs().edit().putString("sensorsSelected", new String("")).commit();
        // Built without an intent, after the selection has been cleared.
        service = Robolectric.buildService(DataLiveService.class).create();
        assertTrue(texts(start.findViewById(R.id.linearParent)).isEmpty());
        // With no rows shown, three 03 requests prove that the loop keeps cycling.
        waitFor(() -> Collections.frequency(elm.received, "03") >= 3);
    }

    @Test
    @Config(shadows = ShadowReachableDevice.class)
    public void adapterOutOfReachStopsTheService() throws Exception {
        // Set before the service starts, so each socket the app asks for throws.
        ShadowReachableDevice.outOfReach = true;
        startService("010D");
        // The service must stop itself when it cannot open a socket.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        // Not a single command reached the simulated adapter.
        assertTrue(elm.received.isEmpty());
    }
}
