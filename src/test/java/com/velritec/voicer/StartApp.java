/*
 * Launches LaunchActivity against a local StubServer and lets the main looper run. It then draws
 * whichever window is on top (the latest dialog if there is one, otherwise the activity) into a
 * PNG and prints the visible texts in it. The qualifiers fix the screen at 360×720 dp, and native
 * graphics mode makes the draw produce real pixels.
 */
package com.velritec.voicer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priratra.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): launches LaunchActivity with the server
 * stand-in running, writes what the screen shows to target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started before the activity so its requests find the server; the finally block stops it
        // even when drawing or writing fails.
        StubServer server = new StubServer(StubServer.DEFAULT_PORT).start();
        try {
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = ShadowDialog.getLatestDialog() != null
                    ? ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
            // Sized from the laid-out root; a zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path comes from -Dscreenshot and defaults to one relative to the working
            // directory.
            String out = System.getProperty("screenshot", "target/start-screen.png");
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: " + out);
            printTexts(root);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree; children are visited in order, depth
        // first.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
