/*
 * Runs the route upload end to end under Robolectric. Before each test a route named Commute is
 * recorded, the phone gets a Wi-Fi connection and an UploadServer listens on port 443 with a
 * keystore named by the routeupload.keystore system property. send() presses send on SeeRoute,
 * follows the SendDataServer activity that press starts until it finishes, and returns the latest
 * toast. The tests then check the stored upload, the sent icon on SeeRoute and on the first
 * LookRoutes row, and the ds_datos.xml file that SendDataServer writes.
 */
package com.solrino.styles;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import routeupload.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class SendDataServerTest {
    /**
     * Upload root for the server: a user's route lands in <user>/<route>.xml under it, which
     * routeIsUploadedAndMarkedSent reads back.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new server is built before each test and stopped after it.
     */
    private UploadServer server;

    /** The server takes its SSLContext here, once Robolectric has installed Conscrypt. */
    @Before
    public void startServer() throws Exception {
        Fixtures.registerSounds();
        Fixtures.completeSettings("010D");
        server = new UploadServer(443, UploadServer.ssl(new File(System.getProperty("routeupload.keystore")),
                "changeit".toCharArray()), "ana@example.org", "secret", uploads.getRoot());
        // The uploaded XML must carry this id in VEHICLEID, and so must the header of
        // ds_datos.xml.
        shareData.getInstance().setVehicleId("1HGCM82633A004352");
        // The tests expect this route at list position 0, with 4 samples, an average speed of 50
        // and a top speed of 60.
        RoutesTest.recordAndSave("Commute");
        // The Wi-Fi connection has a BSSID. StartRouteTest shows that an empty WifiInfo counts as
        // no Wi-Fi, since it gives the grey icon.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("01:02:03:04:05:06");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SeeRoute seeRoute() {
        // The var_position extra picks the route by its list position, so 0 is the route saved in
        // startServer.
        return Robolectric.buildActivity(SeeRoute.class, new Intent(app, SeeRoute.class).putExtra("var_position", 0)).setup().get();
    }

    /** Presses send on the route's screen, turns the phone if asked, and waits until the send screen has finished. */
    private String send(Configuration turned) throws Exception {
        SeeRoute see = seeRoute();
        see.findViewById(R.id.buttonSendData).performClick();
        // The activity is built from the very intent SeeRoute started, so it gets the extras
        // SeeRoute put on it.
        ActivityController<SendDataServer> sending = Robolectric.buildActivity(SendDataServer.class,
                shadowOf(see).getNextStartedActivity()).setup();
        if (turned != null) {
            SendDataServer first = sending.get();
            // configurationChange recreates the activity unless the activity handles the change
            // itself. Getting the same instance back means onCreate, and so the upload, did not
            // run a second time.
            sending.configurationChange(turned);
            assertSame("a new screen would send the route again", first, sending.get());
        }
        // Polls in real time for up to 20 seconds while the upload runs against the socket server.
        // On a timeout the loop just ends and the toast assertion reports the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!sending.get().isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Runs what is still queued on the main looper, such as the toast, before its text is
        // read.
        shadowOf(getMainLooper()).idle();
        sending.pause().stop().destroy();
        // Returns, for example, "OK: Commute 4 samples", or the server's "ERROR: ..." text.
        return ShadowToast.getTextOfLatestToast();
    }

    private static int sentIcon(SeeRoute see) {
        // getCreatedFromResId gives the drawable's resource id, so callers compare it with
        // R.drawable values.
        return shadowOf(((ImageView) see.findViewById(R.id.see_route_enviado)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void routeIsUploadedAndMarkedSent() throws Exception {
        assertEquals("OK: Commute 4 samples", send(null));
        String stored = new String(Files.readAllBytes(new File(uploads.getRoot(), "ana@example.org/Commute.xml").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(stored.contains("<VEHICLEID>1HGCM82633A004352</VEHICLEID>"));
        // A fresh SeeRoute is opened, so the icon reflects the state saved by the send, not the
        // screen that sent.
        assertEquals(R.drawable.si_enviado, sentIcon(seeRoute()));
        LookRoutes list = Robolectric.buildActivity(LookRoutes.class).setup().get();
        // Inflates row 0 straight from the adapter, which is the same route, to check that the
        // list shows the sent icon too.
        ImageView row = list.getListView().getAdapter().getView(0, null, list.getListView()).findViewById(R.id.icon);
        assertEquals(R.drawable.si_enviado, shadowOf(row.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndLeavesTheRouteUnsent() throws Exception {
        Fixtures.prefs().edit().putString("UserPassword", "wrong").commit();
        assertEquals("ERROR: wrong user or password", send(null));
        // A rejected upload leaves the no_enviado icon.
        assertEquals(R.drawable.no_enviado, sentIcon(seeRoute()));
    }

    @Test
    public void turningThePhoneWhileSendingSendsOnce() throws Exception {
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Same toast as a plain send; the assertSame inside send covers the single upload.
        assertEquals("OK: Commute 4 samples", send(turned));
    }

    @Test
    public void withoutUserTheSendScreenDoesNotOpen() {
        Fixtures.prefs().edit().remove("User").commit();
        SeeRoute see = seeRoute();
        see.findViewById(R.id.buttonSendData).performClick();
        assertEquals(app.getString(R.string.dialogo_no_user_label), ShadowToast.getTextOfLatestToast());
        // No SendDataServer intent is started when the User preference is missing; only the
        // no-user toast appears.
        assertNull(shadowOf(see).getNextStartedActivity());
    }

    @Test
    public void fileHoldsTheRouteAndOneDatoPerSample() throws Exception {
        // The file is parsed right after setup, so SendDataServer writes ds_datos.xml during its
        // creation steps, here for the route whose id_fichero is "1".
        Robolectric.buildActivity(SendDataServer.class, new Intent().putExtra("id_fichero", "1")).setup();
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(app.getFilesDir(), "ds_datos.xml"));
        String[][] header = {{"NOMBRE", "ana@example.org"}, {"NOMBREFICH", "Commute"}, {"MUESTRAS", "4"},
                {"VELOCIDADMEDIA", "50"}, {"VELOCIDADMAX", "60"}, {"SAMPLESSEC", "2"}, {"VEHICLEID", "1HGCM82633A004352"}};
        for (String[] field : header) {
            // The tag name is the assertion message, so a failure names the field.
            assertEquals(field[0], field[1], xml.getElementsByTagName(field[0]).item(0).getTextContent());
        }
        assertEquals(4, xml.getElementsByTagName("DATO").getLength());
        // The fourth DATO carries id_num 4 and the last sample's speed, rpm and latitude.
        Element last = (Element) xml.getElementsByTagName("DATO").item(3);
        assertEquals("4", last.getAttribute("id_num"));
        assertEquals("60", last.getAttribute("speed"));
        assertEquals("2000", last.getAttribute("rpm"));
        assertEquals("39.47", last.getAttribute("lat"));
    }
}
