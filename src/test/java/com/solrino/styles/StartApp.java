/*
 * Builds the launcher activity from the package's own launch intent, draws its window under native
 * graphics into target/start-screen.png and prints the path, along with the title and message of
 * any alert dialog shown at start.
 */
package com.solrino.styles;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start on its host, Robolectric: opens the launcher activity, StartRoute, and writes a
 * picture of its screen. Not part of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Fixtures.registerSounds();
        // Resolving the intent through the package manager gives StartRoute the same intent the
        // launcher would send.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solrino.styles");
        StartRoute start = Robolectric.buildActivity(StartRoute.class, launcher).setup().get();
        View screen = start.getWindow().getDecorView();
        // After setup() the decor view is laid out, so its width and height are the real screen
        // size for the bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Resolved against the working directory of the test run.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality argument for this format.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + png);
        // This is null when start opened no dialog, as with complete settings (see
        // StartRouteTest.missingSettingsMessage).
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle() + "\n"
                    + org.robolectric.Shadows.shadowOf(dialog).getMessage());
        }
    }
}
