package com.solrino.styles;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {
    @Before
    public void sounds() throws Exception {
        Fixtures.registerSounds();
    }

    @Test
    public void smoke() {
        StartRoute a = Robolectric.buildActivity(StartRoute.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DIALOG " + shadowOf(d).getMessage());
        assertTrue(d.isShowing());
    }
}
