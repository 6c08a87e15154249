/*
 * Tests StartRoute, the launcher activity. It covers the dialog that lists each missing setting,
 * the Wi-Fi, GPS and Bluetooth icons and the buttons, which are set again on each resume, the
 * start of DataLiveService, which must happen once and stop with the screen, and the options menu
 * with its confirmed exit. Settings come from Fixtures, and sounds are registered before every
 * test. The static helpers click and icon read dialogs and image views the way the tests compare
 * them: by clicking through the main looper and by drawable resource id.
 */
package com.solrino.styles;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {
    /**
     * Two sensor PIDs joined the way the multi-select preference stores them. completeSettings("")
     * is the no-sensor case.
     */
    private static final String SENSORS = "010C" + ListPreferenceMultiSelect.SEPARATOR + "010D";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void sounds() throws Exception {
        Fixtures.registerSounds();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    static void click(android.app.Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Without this idle, an assertion made right after the click would not yet see the started
        // activity or the call to finish.
        shadowOf(getMainLooper()).idle();
    }

    static int icon(StartRoute start, int id) {
        // Gives the resource id the ImageView's drawable was loaded from, to compare with
        // R.drawable values.
        return shadowOf(((ImageView) start.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String missingSettingsMessage() {
        // Clears earlier dialogs, so that a dialog left from a previous call is not taken for this
        // one.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(StartRoute.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The result is null when start showed no dialog. Otherwise it is the message, whose lines
        // after the user line each begin with "\n", even when only one of them is present.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void newUserIsSentToTheSettings() {
        ActivityController<StartRoute> controller = Robolectric.buildActivity(StartRoute.class).setup();
        StartRoute start = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.something_wrong), shadowOf(dialog).getTitle());
        // With nothing set up, all five lines appear in this order: user, Bluetooth, paired
        // adapter, sensor, GPS.
        assertEquals("No user is set.\nBluetooth is off.\nNo OBD-II adapter is paired.\nNo vehicle sensor is selected.\nGPS is off.",
                shadowOf(dialog).getMessage());
        // The positive button sends the user to PreferencesApp.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PreferencesApp.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Start posts an ongoing notification with id 1;
        // menuOpensRoutesAndSettingsAndExitAsksFirst checks that it is gone after exit.
        Notification ongoing = shadowOf(notifications).getNotification(1);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The elapsed-time display starts at 00:00.
        assertEquals("00:00", ((android.widget.TextView) start.findViewById(R.id.hora_minutos)).getText().toString());
    }

    @Test
    public void dialogListsEachMissingSetting() {
        Fixtures.completeSettings(SENSORS);
        // Complete settings give no dialog at all.
        assertNull(missingSettingsMessage());
        Fixtures.prefs().edit().remove("User").commit();
        // Each case starts again from complete settings and breaks exactly one of them. For
        // example, removing User leaves just "No user is set.", with no leading newline.
        assertEquals("No user is set.", missingSettingsMessage());
        Fixtures.completeSettings(SENSORS);
        Fixtures.prefs().edit().putBoolean("checkboxBluetooth", false).commit();
        // Even as the only line, the Bluetooth line keeps its leading "\n".
        assertEquals("\nBluetooth is off.", missingSettingsMessage());
        Fixtures.completeSettings(SENSORS);
        Fixtures.prefs().edit().remove("devicePaired").commit();
        assertEquals("\nNo OBD-II adapter is paired.", missingSettingsMessage());
        Fixtures.completeSettings("");
        assertEquals("\nNo vehicle sensor is selected.", missingSettingsMessage());
        Fixtures.completeSettings(SENSORS);
        Fixtures.prefs().edit().putBoolean("checkboxGPS", false).commit();
        assertEquals("\nGPS is off.", missingSettingsMessage());
    }

    @Test
    public void iconsAndButtonsFollowTheState() {
        Fixtures.completeSettings(SENSORS);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A WifiInfo with a BSSID counts as connected, which gives the green icon. The empty
        // WifiInfo set below gives the grey one.
        shadowOf(wifi).setBSSID("01:02:03:04:05:06");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<StartRoute> controller = Robolectric.buildActivity(StartRoute.class).setup();
        StartRoute start = controller.get();
        assertEquals(R.drawable.wifi_ico_green, icon(start, R.id.wifi_ico));
        assertEquals(R.drawable.gps_ico_green, icon(start, R.id.gps_ico));
        // An enabled Bluetooth adapter shows yellow, not green, in this state.
        assertEquals(R.drawable.bluethooth_ico_yellow, icon(start, R.id.bluethooth_ico));
        assertTrue(start.findViewById(R.id.buttonLookMaps).isEnabled());
        // Before any route is started, start is enabled and stop is disabled, and the routes list
        // button is off in this setup.
        assertFalse(start.findViewById(R.id.button_look_routes).isEnabled());
        assertTrue(start.findViewById(R.id.buttonStartRuta).isEnabled());
        assertFalse(start.findViewById(R.id.buttonStopRuta).isEnabled());

        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Icons are read again on resume, so the new states only show after pause and resume.
        controller.pause().resume();
        assertEquals(R.drawable.wifi_ico_grey, icon(start, R.id.wifi_ico));
        assertEquals(R.drawable.gps_ico_grey, icon(start, R.id.gps_ico));
        assertEquals(R.drawable.bluethooth_ico_grey, icon(start, R.id.bluethooth_ico));
        // With Wi-Fi, GPS and Bluetooth all off, the maps button is disabled.
        assertFalse(start.findViewById(R.id.buttonLookMaps).isEnabled());
    }

    private static int obdStarts(StartRoute start) {
        int starts = 0;
        // getAllStartedServices keeps every start, so a second start of DataLiveService is counted
        // rather than merged.
        for (Intent started : shadowOf(start).getAllStartedServices()) {
            starts += started.getComponent().getClassName().equals(DataLiveService.class.getName()) ? 1 : 0;
        }
        return starts;
    }

    @Test
    public void oneConnectionLoopThatEndsWithTheScreen() {
        Fixtures.completeSettings(SENSORS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<StartRoute> controller = Robolectric.buildActivity(StartRoute.class).setup();
        // The extra pause and resume before the press checks that resuming does not add another
        // connection loop.
        controller.pause().resume();
        StartRoute start = controller.get();
        start.findViewById(R.id.buttonStartRuta).performClick();
        // Advances the main looper's clock by 1 s, so the work posted by the press runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, obdStarts(start));

        controller.pause().stop().destroy();
        // The sample count is taken right after destroy. Fifteen more looper seconds must add no
        // service start and no ds_datos row, which means the loop ended with the screen.
        String samples = RoutesTest.query("SELECT COUNT(*) FROM ds_datos");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, obdStarts(start));
        assertEquals(samples, RoutesTest.query("SELECT COUNT(*) FROM ds_datos"));
    }

    @Test
    public void phoneWithoutBluetoothIsToldSo() {
        Fixtures.completeSettings(SENSORS);
        // Robolectric then returns null from BluetoothAdapter.getDefaultAdapter(), the no-adapter
        // case.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        StartRoute start = Robolectric.buildActivity(StartRoute.class).setup().get();
        assertEquals("No Bluetooth Adapter", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bluethooth_ico_grey, icon(start, R.id.bluethooth_ico));
    }

    @Test
    public void menuOpensRoutesAndSettingsAndExitAsksFirst() {
        Fixtures.completeSettings(SENSORS);
        ActivityController<StartRoute> controller = Robolectric.buildActivity(StartRoute.class).setup();
        StartRoute start = controller.get();
        RoboMenu menu = new RoboMenu(start);
        // The menu is built directly into a RoboMenu, since no real options menu is opened in the
        // test.
        start.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        start.onOptionsItemSelected(menu.findItem(R.id.menu_rutas));
        assertEquals(LookRoutes.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.onOptionsItemSelected(menu.findItem(R.id.menu_config));
        assertEquals(PreferencesApp.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        start.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.close_application), shadowOf(ask).getMessage());
        // The negative button closes the question and keeps the activity running; only the
        // positive one finishes it.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(start.isFinishing());
        start.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(start.isFinishing());

        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After exit and destroy, the ongoing notification from start is cancelled.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // getNextStoppedService returns services in the order they were stopped: DataLiveService
        // first, then GPSservice.
        assertEquals(DataLiveService.class.getName(), shadowOf(start).getNextStoppedService().getComponent().getClassName());
        assertEquals(GPSservice.class.getName(), shadowOf(start).getNextStoppedService().getComponent().getClassName());
    }
}
