/*
 * Robolectric tests for the PreferencesApp settings screen. They cover filling the paired-device
 * list from the bonded Bluetooth devices and the sensor list from Sensors, and turning Bluetooth
 * on behind a progress dialog and off again. They also cover sending the user to location settings
 * when GPS is off, saving the user name, and storing the chosen sensors joined by the separator.
 * The helpers drive the screen the way a person does: click taps a preference row and returns the
 * newest dialog, waitUntilClosed pumps the main looper until a progress dialog goes away, and
 * chooseSensors reads the checked rows, toggles some and presses OK. Dialog buttons are pressed
 * with StartRouteTest.click, and stored values are read through Fixtures.prefs.
 */
package com.solrino.styles;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAppTest {
    private static final String SEP = ListPreferenceMultiSelect.SEPARATOR;

    /** Clicks a preference the way its row on the screen does. */
    private static Dialog click(PreferencesApp settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by identity with the Preference object. If the key is not on the
            // screen, nothing is clicked and the returned dialog may be left over from an earlier
            // click.
            if (rows.getItem(i) == settings.findPreference(key)) {
                // Null views are passed as a screen tap would supply them; only the row position
                // matters to onItemClick here.
                screen.onItemClick(null, null, i, 0);
            }
        }
        // Runs work posted to the main looper so the dialog the click opens is showing before it
        // is fetched.
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The progress dialog of the enabling thread closes when that thread is done. */
    private static void waitUntilClosed(Dialog progress) {
        // The enabling thread closes the dialog through the main looper, so the loop keeps idling
        // it. The five-second wall-clock limit plus the assertion make a dialog that never closes
        // fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (progress.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
    }

    /** An adapter that refuses to be turned on, as without the permission. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowRefusingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // Thrown from enable(); refusedEnablingIsShown expects a toast made of "Error " plus
            // this message.
            throw new SecurityException("Need BLUETOOTH_ADMIN permission");
        }
    }

    /** Opens the sensors dialog, clicks the given rows and presses OK. */
    private static boolean[] chooseSensors(PreferencesApp settings, int... rows) {
        ListView list = ((AlertDialog) click(settings, "sensorsSelected")).getListView();
        // Records each row's checked state before any click, so the caller sees what the dialog
        // loaded from the stored value.
        boolean[] shown = new boolean[list.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = list.isItemChecked(i);
        }
        for (int row : rows) {
            // Each click toggles one row, so clicking a row twice leaves it as it was.
            list.performItemClick(null, row, row);
        }
        StartRouteTest.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        return shown;
    }

    @Test
    public void settingsSetUpTheAdapterGpsAndUser() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice obd = bluetooth.getRemoteDevice(Fixtures.ADAPTER);
        shadowOf(obd).setName("OBDII");
        // One bonded device named OBDII at the fixture address is the only entry the paired list
        // should get.
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(obd));
        PreferencesApp settings = Robolectric.buildActivity(PreferencesApp.class).setup().get();
        ListPreference paired = (ListPreference) settings.findPreference("devicePaired");
        assertArrayEquals(new CharSequence[] {"OBDII"}, paired.getEntries());
        // The entry shows the device name and the stored value is its address.
        assertArrayEquals(new CharSequence[] {Fixtures.ADAPTER}, paired.getEntryValues());
        ListPreference sensors = (ListPreference) settings.findPreference("sensorsSelected");
        for (int i = 0; i < sensors.getEntries().length; i++) {
            // Each sensor's value must be the one the Sensors vehicle map gives for its displayed
            // name.
            assertEquals(Sensors.getInstance().getVehicleSensors().get(sensors.getEntries()[i]), sensors.getEntryValues()[i]);
        }

        CheckBoxPreference bluetoothBox = (CheckBoxPreference) settings.findPreference("checkboxBluetooth");
        assertFalse(bluetoothBox.isChecked());
        Dialog progress = click(settings, "checkboxBluetooth");
        // Turning Bluetooth on goes through a ProgressDialog while a separate thread enables the
        // adapter.
        assertTrue(progress instanceof ProgressDialog);
        waitUntilClosed(progress);
        assertTrue(bluetooth.isEnabled());
        assertTrue(bluetoothBox.isChecked());
        // Turning it off needs no wait: the adapter and checkbox are already off once the click
        // returns.
        click(settings, "checkboxBluetooth");
        assertFalse(bluetooth.isEnabled());
        assertFalse(bluetoothBox.isChecked());

        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(settings, "checkboxGPS");
        Intent locationSettings = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationSettings.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled before the result comes back, and the result is CANCELED, yet the box
        // ends up checked. The box therefore follows the provider's state on return, not the
        // result code.
        shadowOf(settings).receiveResult(locationSettings, Activity.RESULT_CANCELED, null);
        assertTrue(((CheckBoxPreference) settings.findPreference("checkboxGPS")).isChecked());

        EditTextPreference user = (EditTextPreference) settings.findPreference("User");
        click(settings, "User");
        user.getEditText().setText("ana");
        StartRouteTest.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The summary is expected to change to the new name only after the window regains focus.
        settings.onWindowFocusChanged(true);
        assertEquals("User: ana", user.getSummary());
        assertEquals("ana", Fixtures.prefs().getString("User", null));
    }

    @Test
    public void sensorsAreStoredJoinedBySeparator() {
        PreferencesApp settings = Robolectric.buildActivity(PreferencesApp.class).setup().get();
        CharSequence[] codes = ((ListPreference) settings.findPreference("sensorsSelected")).getEntryValues();
        chooseSensors(settings, 0, 2);
        String stored = Fixtures.prefs().getString("sensorsSelected", null);
        assertEquals(codes[0] + SEP + codes[2], stored);
        // split takes a regular expression; this literal has to match SEP's text for the two codes
        // to come back apart.
        assertEquals(Arrays.asList(codes[0], codes[2]), Arrays.asList(stored.split("OV=I=XseparatorX=I=VO")));

        // The dialog shows codes 0 and 2 as checked from the previous store. Toggling 0, 2 and 1
        // leaves only code 1, which is what gets stored.
        assertArrayEquals(new boolean[] {true, false, true}, chooseSensors(settings, 0, 2, 1));
        assertEquals(codes[1], Fixtures.prefs().getString("sensorsSelected", null));
        assertArrayEquals(new boolean[] {false, true, false}, chooseSensors(settings, 1));
        // Unchecking the last row stores an empty string, not a missing key.
        assertEquals("", Fixtures.prefs().getString("sensorsSelected", null));
    }

    @Test
    @Config(shadows = ShadowRefusingAdapter.class)
    public void refusedEnablingIsShown() {
        PreferencesApp settings = Robolectric.buildActivity(PreferencesApp.class).setup().get();
        waitUntilClosed(click(settings, "checkboxBluetooth"));
        assertEquals("Error Need BLUETOOTH_ADMIN permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneWithoutBluetooth() {
        // The shadow reports no Bluetooth hardware, so the screen is expected to toast, disable
        // the checkbox and leave the paired list empty.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PreferencesApp settings = Robolectric.buildActivity(PreferencesApp.class).setup().get();
        assertEquals(settings.getString(R.string.Bluetooth_NotSuported), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.findPreference("checkboxBluetooth").isEnabled());
        assertEquals(0, ((ListPreference) settings.findPreference("devicePaired")).getEntries().length);
    }
}
