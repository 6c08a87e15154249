/*
 * Robolectric tests for the route lifecycle: recording on StartRoute, saving on SaveRoute, listing
 * on LookRoutes and viewing or deleting on SeeRoute. They check the screens and the rows in
 * ds_fich_datos, one header per route, and ds_datos, one row per sample. record is the shared
 * recorder: it sets the shared sensor values, records four samples and returns the intent that
 * opens SaveRoute. recordAndSave also saves the route under a name, and query flattens any SQL
 * result to a string for exact comparison. setUp supplies settings and sounds; each test starts
 * its own StartRoute.
 */
package com.solrino.styles;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** StartRoute is instrumented so that its stopwatch's System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solrino.styles.StartRoute")
public class RoutesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StartRoute start;

    @Before
    public void setUp() throws Exception {
        Fixtures.registerSounds();
        Fixtures.completeSettings("010D");
    }

    static String text(Activity activity, int id) {
        // Fails with a ClassCastException if the id does not name a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String query(String sql) {
        // Each call opens and closes its own readable database, so it sees what the activities
        // have committed so far.
        SQLiteDatabase db = new DataBase(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        ArrayList<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            ArrayList<String> row = new ArrayList<String>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.add(c.getString(i));
            }
            rows.add(String.join(",", row));
        }
        c.close();
        db.close();
        // Columns are joined by commas and rows by semicolons: two rows of (1,40) and (2,40) give
        // "1,40;2,40", and no rows give "".
        return String.join(";", rows);
    }

    /** Start, two samples at 40 then two at 60 km/h, Stop: the intent that opens SaveRoute. */
    static Intent record(StartRoute[] started) {
        shareData data = shareData.getInstance();
        data.setRpm("2000");
        // velGPS is set to "NODATA"; recordStoresTheSamples expects that column to be stored as 0.
        data.setVelGPS("NODATA");
        data.setLatitud("39.47");
        data.setLongitud("-0.37");
        started[0] = Robolectric.buildActivity(StartRoute.class).setup().get();
        // Samples 0 and 1 get 40 km/h and samples 2 and 3 get 60 km/h. The array lets the caller
        // reach the activity, since the return value is the SaveRoute intent.
        return Fixtures.record(started[0], 4, i -> data.setSpeed(i < 2 ? "40" : "60"));
    }

    /** Records a route and saves it under a name. */
    static void recordAndSave(String name) {
        Fixtures.save(record(new StartRoute[1]), name);
    }

    @Test
    public void recordStoresTheSamples() {
        StartRoute[] start = new StartRoute[1];
        Intent save = record(start);
        // The first recorded route gets header id 1, passed as a long extra.
        assertEquals(1L, save.getLongExtra("var_id_fich_datos", 0));
        // The header holds the user, the default route name, a total time of 00:01 and four
        // samples.
        assertEquals("ana@example.org,ana1,00:01,0", query("SELECT user, fichero, tiempo_total, num_muestras FROM ds_fich_datos"));
        assertEquals("1,40,2000,0,39.47;2,40,2000,0,39.47;3,60,2000,0,39.47;4,60,2000,0,39.47",
                query("SELECT id_num, speed, rpm, velGPS, Lat FROM ds_datos WHERE id_fich_datos = 1"));
        // After Stop, Start is enabled again and Stop is disabled.
        assertTrue(start[0].findViewById(R.id.buttonStartRuta).isEnabled());
        assertFalse(start[0].findViewById(R.id.buttonStopRuta).isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds add no samples, so sampling ended with Stop.
        assertEquals("4", query("SELECT COUNT(*) FROM ds_datos"));
    }

    @Test
    public void afternoonTimesAreStoredOnTheTwentyFourHourClock() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Picks a whole-hour offset from -12 to +11 that makes local time 15:xx. For example, UTC
        // hour 10 gives (15 - 10 + 36) % 24 - 12 = 5, so GMT+05:00; UTC hour 3 gives -12, so 15:xx
        // on the previous day. The %+03d format gives a sign and two digits, such as "+05" or
        // "-12".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (15 - utcHour + 36) % 24 - 12)));
        try {
            record(new StartRoute[1]);
            // It is 15:xx there, or 16:00 if the hour has just turned.
            assertTrue(query("SELECT hora_ini, hora_fin FROM ds_fich_datos").matches("1[56]:..:..,1[56]:..:.."));
            assertTrue(query("SELECT tiempo FROM ds_datos WHERE id_num = 1").matches("1[56]:..:.."));
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void saveRenamesAndStoresTheFigures() {
        SaveRoute save = Robolectric.buildActivity(SaveRoute.class, record(new StartRoute[1])).setup().get();
        assertEquals("ana1", text(save, R.id.text_name_route));
        assertEquals("4", text(save, R.id.save_route_samples));
        // The average is (40 + 40 + 60 + 60) / 4 = 50; the maximum is 60. The mileage is 50 km/h
        // over one second, about 0.0139 km, shown as 0.01.
        assertEquals("50 km/h", text(save, R.id.save_route_vel_media));
        assertEquals("60 km/h", text(save, R.id.save_route_vel_max));
        assertEquals("0.01 km", text(save, R.id.save_route_mileage));
        ((TextView) save.findViewById(R.id.text_name_route)).setText("Commute");
        save.findViewById(R.id.button_save_route).performClick();
        assertTrue(save.isFinishing());
        // Saving keeps the name typed in the field instead of the default one.
        assertEquals("Commute,4,50,60,0.01", query("SELECT fichero, num_muestras, velocidad_media, velocidad_max, mileage FROM ds_fich_datos"));
    }

    @Test
    public void listShowsSavedRoutesAndOpensOne() {
        recordAndSave("Commute");
        // This second recording is never saved.
        record(new StartRoute[1]);
        LookRoutes list = Robolectric.buildActivity(LookRoutes.class).setup().get();
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        // Once the list has opened, the unsaved recording is neither listed nor left in the header
        // table.
        assertEquals("1", query("SELECT COUNT(*) FROM ds_fich_datos"));
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Commute", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.label2)).getText().toString().endsWith(" - samples: 4"));
        shadowOf(rows).performItemClick(0);
        Intent see = shadowOf(list).getNextStartedActivity();
        assertEquals(SeeRoute.class.getName(), see.getComponent().getClassName());
        // The started intent carries the list position, not the route id.
        assertEquals(0, see.getIntExtra("var_position", -1));
    }

    @Test
    public void seeShowsTheRouteOpensItsScreensAndDeletes() {
        recordAndSave("Commute");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("01:02:03:04:05:06");
        // With a BSSID on the connection info, the screen is expected to show the green wifi icon.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        SeeRoute see = Robolectric.buildActivity(SeeRoute.class, new Intent(app, SeeRoute.class).putExtra("var_position", 0)).setup().get();
        assertEquals("Commute", text(see, R.id.see_route_nombre));
        assertEquals("50 km/h", text(see, R.id.see_route_vel_media));
        assertEquals("0.01 km", text(see, R.id.see_route_mileage));
        assertEquals(R.drawable.no_enviado, shadowOf(((ImageView) see.findViewById(R.id.see_route_enviado)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.wifi_ico_green, shadowOf(((ImageView) see.findViewById(R.id.see_route_wifi)).getDrawable()).getCreatedFromResId());
        int[] buttons = {R.id.buttonSendData, R.id.buttonLookMaps_see_route, R.id.buttonGraf_see_route};
        Class<?>[] opened = {SendDataServer.class, map_routes.class, TabMainPlot.class};
        for (int i = 0; i < buttons.length; i++) {
            see.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(see).getNextStartedActivity();
            assertEquals(opened[i].getName(), intent.getComponent().getClassName());
            // Each of the three screens receives the route id as a String extra, "1", and not as a
            // long.
            assertEquals("1", intent.getStringExtra("id_fichero"));
        }
        // RoboMenu is filled by the activity's own onCreateOptionsMenu, so the items found are the
        // ones the activity inflates.
        RoboMenu menu = new RoboMenu(see);
        see.onCreateOptionsMenu(menu);
        see.onOptionsItemSelected(menu.findItem(R.id.menu_rutas));
        assertEquals(LookRoutes.class.getName(), shadowOf(see).getNextStartedActivity().getComponent().getClassName());
        see.onOptionsItemSelected(menu.findItem(R.id.menu_config));
        assertEquals(PreferencesApp.class.getName(), shadowOf(see).getNextStartedActivity().getComponent().getClassName());

        see.findViewById(R.id.buttonDelData).performClick();
        // The negative button keeps the route.
        StartRouteTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", query("SELECT COUNT(*) FROM ds_fich_datos"));
        see.findViewById(R.id.buttonDelData).performClick();
        StartRouteTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(see.isFinishing());
        // Deleting removes the header and all of its samples.
        assertEquals("0,0", query("SELECT (SELECT COUNT(*) FROM ds_fich_datos), (SELECT COUNT(*) FROM ds_datos)"));
    }

    @Test
    public void routeWithoutSamplesShowsErrorData() {
        StartRoute start = Robolectric.buildActivity(StartRoute.class).setup().get();
        start.findViewById(R.id.buttonStartRuta).performClick();
        start.findViewById(R.id.buttonStopRuta).performClick();
        // Built with no intent, SaveRoute is expected to show "Error data" in every figure of a
        // route that has no samples.
        SaveRoute save = Robolectric.buildActivity(SaveRoute.class).setup().get();
        for (int id : new int[] {R.id.save_route_tiempo_total, R.id.save_route_vel_media, R.id.save_route_vel_max,
                R.id.save_route_mileage, R.id.save_route_samples}) {
            assertEquals("Error data", text(save, id));
        }
        save.findViewById(R.id.button_del_route).performClick();
        StartRouteTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting from SaveRoute removes the empty header as well.
        assertEquals("", query("SELECT id FROM ds_fich_datos"));

        start.findViewById(R.id.buttonStartRuta).performClick();
        start.findViewById(R.id.buttonStopRuta).performClick();
        SeeRoute see = Robolectric.buildActivity(SeeRoute.class, new Intent(app, SeeRoute.class).putExtra("var_position", 0)).setup().get();
        assertFalse(see.findViewById(R.id.buttonSendData).isEnabled());
        // A route without samples cannot be sent or shown on the map.
        assertFalse(see.findViewById(R.id.buttonLookMaps_see_route).isEnabled());
        assertEquals("Error data", text(see, R.id.see_route_samples));
        assertEquals("Error data", text(see, R.id.see_route_mileage));
        // Even after it is saved under a name, the sample-less route with id 2 is gone once
        // LookRoutes has opened.
        Fixtures.save(new Intent().putExtra("var_id_fich_datos", 2L), "Empty");
        Robolectric.buildActivity(LookRoutes.class).setup();
        assertEquals("", query("SELECT id FROM ds_fich_datos"));
    }

    @Test
    public void mileageIsAverageSpeedTimesTotalTime() {
        Intent intent = record(new StartRoute[1]);
        SQLiteDatabase db = new DataBase(app).getWritableDatabase();
        db.execSQL("UPDATE ds_fich_datos SET tiempo_total = '12:30'");
        db.execSQL("UPDATE ds_datos SET speed = 48");
        db.close();
        // A new SaveRoute is built each time because the figures are read from the database when
        // the activity is set up.
        assertEquals("10.0 km", text(Robolectric.buildActivity(SaveRoute.class, intent).setup().get(), R.id.save_route_mileage));
        db = new DataBase(app).getWritableDatabase();
        db.execSQL("UPDATE ds_datos SET speed = 50");
        db.close();
        assertEquals("10.4 km", text(Robolectric.buildActivity(SaveRoute.class, intent).setup().get(), R.id.save_route_mileage));
    }

    @Test
    public void rowIconTellsNoSamplesUnsentAndSent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three rows named a, b and c. The third list gives the flags "1", "0", "1" and the fourth
        // gives "0", "5", "5".
        MyArrayAdapter adapter = new MyArrayAdapter(activity, new ArrayList<String>(Arrays.asList("a", "b", "c")),
                new ArrayList<String>(Arrays.asList("d", "d", "d")), new ArrayList<String>(Arrays.asList("1", "0", "1")),
                new ArrayList<String>(Arrays.asList("0", "5", "5")));
        // Going by these expectations, a 0 in the fourth list gives the error icon whatever the
        // flag is. Otherwise a flag of 0 gives the unsent icon and 1 gives the sent icon.
        int[] icons = {R.drawable.error_enviado, R.drawable.no_enviado, R.drawable.si_enviado};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = adapter.getView(i, null, null).findViewById(R.id.icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
