package com.solrino.styles;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.IntConsumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Shared set-up for the tests: the app's sounds and its settings. */
final class Fixtures {
    /**
     * The paired device's address, both stored in the settings and asked of the Bluetooth adapter.
     */
    static final String ADAPTER = "00:11:22:33:44:55";

    /** MediaPlayer.create finds the raw sounds only once their media info is registered. */
    static void registerSounds() throws IllegalAccessException {
        for (Field f : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://com.solrino.styles/" + f.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Every setting that the start screen checks, as a user who went through the settings has it. */
    static void completeSettings(String sensors) {
        // commit writes synchronously, so the settings hold before an activity reads them. sensors
        // is the selection joined with ListPreferenceMultiSelect.SEPARATOR.
        prefs().edit().putString("User", "ana@example.org").putString("UserPassword", "secret")
                .putBoolean("checkboxBluetooth", true).putBoolean("checkboxGPS", true)
                .putString("devicePaired", ADAPTER).putString("sensorsSelected", sensors).commit();
    }

    /** Start, one sample each half second after each(i) sets shareData, Stop: the intent that opens SaveRoute. */
    static Intent record(StartRoute start, int samples, IntConsumer each) {
        start.findViewById(R.id.buttonStartRuta).performClick();
        for (int i = 0; i < samples; i++) {
            each.accept(i);
            // Moves the main looper's clock on half a second, so that the recording takes the
            // sample.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        start.findViewById(R.id.buttonStopRuta).performClick();
        // null if Stop opened no activity.
        return shadowOf(start).getNextStartedActivity();
    }

    /** SaveRoute for a recorded route: the route is saved under a name. */
    static void save(Intent saveRoute, String name) {
        SaveRoute save = Robolectric.buildActivity(SaveRoute.class, saveRoute).setup().get();
        ((TextView) save.findViewById(R.id.text_name_route)).setText(name);
        save.findViewById(R.id.button_save_route).performClick();
    }

    static void recordAndSave(StartRoute start, int samples, IntConsumer each, String name) {
        // Saves the route under name.
        save(record(start, samples, each), name);
    }
}
