/*
 * Builds an AdNativeViewDialog on a plain Activity, with a page WebView attached to the
 * JavascriptBridge singleton so that the dialog's finished animations can be seen as the last
 * JavaScript evaluated. Size and position are requested before the background image arrives from a
 * loopback server. The test then checks that, once the image is set on the container, the queued
 * size and move have been applied in density-scaled pixels and reported back to the page.
 */
package com.manage.voxel.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.manage.voxel.sdk.bridge.JavascriptBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The voxel ad dialog as the session page drives it: a background image from a server on this
 * machine, then the size and place the page asked for while it loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdNativeViewDialogTest {

    @Test
    public void theBackgroundImageLoadsThenTheQueuedSizeAndMoveRun() throws Exception {
        // A 20×10 solid red PNG, served for every path, so the shown bitmap can be checked by its
        // width and a pixel.
        Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WebView page = new WebView(activity);
            // Makes the dialog's animFinished reports go to this page, where the shadow records
            // the last script evaluated.
            JavascriptBridge.getInstance().attach(page);

            AdNativeViewDialog dialog = new AdNativeViewDialog(activity);
            dialog.show();
            // Both calls are made before the image loads and use a duration of 0. The test expects
            // them to run only after the background is in place.
            dialog.setSize(200, 100, 0, null, "grow");
            dialog.setPosition(30, 40, 0, null, "move");
            dialog.loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/bg.png");

            ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
            // The container that receives the background is held by the NativeWindowLayout that is
            // the content's first child.
            ViewGroup container = ((NativeWindowLayout) content.getChildAt(0)).getContainer();
            // the image is read on its own thread and set on the main one
            for (int i = 0; i < 200 && !(container.getBackground() instanceof BitmapDrawable); i++) {
                // Waits at most about 2 s (200 × 10 ms), idling the main looper each time so the
                // posted background can be set.
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            // One more idle runs the size and move that were queued behind the image.
            ShadowLooper.idleMainLooper();

            Drawable background = container.getBackground();
            assertTrue(String.valueOf(background), background instanceof BitmapDrawable);
            Bitmap shown = ((BitmapDrawable) background).getBitmap();
            assertEquals(20, shown.getWidth());
            // (10, 5) is the bitmap's centre.
            assertEquals(Color.RED, shown.getPixel(10, 5));
            // Sizes are given in dp and read back in pixels truncated to int. For example, at
            // density 1.5, 200 dp becomes 300 px.
            float density = activity.getResources().getDisplayMetrics().density;
            assertEquals((int) (200 * density), dialog.getViewWidth());
            assertEquals((int) (100 * density), dialog.getViewHeight());
            assertEquals((int) (30 * density), dialog.getViewLeft());
            assertEquals((int) (40 * density), dialog.getViewTop());
            // The move was queued after the grow, so its report is the last script evaluated.
            assertEquals("window.voxel && voxel.animFinished('move')", shadowOf(page).getLastEvaluatedJavascript());
            // With a duration of 300, the shrink's report only shows up after
            // continueIfPrerollNotReady and an idle of the main looper.
            dialog.setSize(100, 50, 300, null, "shrink");
            dialog.continueIfPrerollNotReady();
            ShadowLooper.idleMainLooper();
            assertEquals("window.voxel && voxel.animFinished('shrink')", shadowOf(page).getLastEvaluatedJavascript());
            dialog.close();
        } finally {
            // Stops the server even when an assert fails, so its port and thread do not outlive
            // the test.
            server.stop(0);
        }
    }
}
