/*
 * Tests the polarization view through its view manager under Robolectric. The tests cover where
 * the accent tick stands, that prop changes request a redraw, and that images from a file, a
 * drawable name and HTTP show while failing paths leave nothing drawn. Each test gets a fresh view
 * in the window of a new activity. Props go through updateProperties as they would from React, and
 * drawing is done by hand into a 400 x 400 bitmap. Images load off the main thread, so awaitPixel
 * polls with sleeps and main-looper idles until a pixel turns the expected colour.
 */
package com.dorletia.polarization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EurPolarizationTest {

    private static final int SIZE = 400;
    /**
     * Compared exactly against drawn pixels, so the view must use this very RGB for the tick at
     * polarization plus offset.
     */
    private static final int ACCENT = Color.rgb(10, 123, 131);

    private ViewManager manager;
    private View view;

    @Before
    public void createView() {
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ThemedReactContext themed = new ThemedReactContext(reactContext, activity);
        // Picks the manager by name. If none matches, manager stays null and createView below
        // throws.
        for (ViewManager candidate : new EurPolarizationPackage().createViewManagers(reactContext)) {
            if (candidate.getName().equals("EURPolarization")) manager = candidate;
        }
        view = manager.createView(1, themed, null, null, null);
        // On screen in a window drawn in software: only the UI thread may then touch the view.
        activity.getWindowManager().addView(view, new WindowManager.LayoutParams());
    }

    @SuppressWarnings("unchecked")
    private void setProps(Object... keysAndValues) {
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
    }

    /**
     * Measured and laid out on every call. The bitmap starts fully transparent, so pixels nothing
     * painted read 0, which pathsThatCannotLoadLeaveNoImage relies on.
     */
    private Bitmap draw() {
        view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, SIZE, SIZE);
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws until the pixel at (x, y) has the colour, for the images that load on a worker thread. */
    private void awaitPixel(int x, int y, int color) throws InterruptedException {
        int seen = 0;
        // Stops after 100 tries, about two seconds of sleep plus drawing time. It asserts
        // afterwards, so a failure shows the last colour seen; hex strings make that message
        // readable.
        for (int i = 0; i < 100 && seen != color; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            seen = draw().getPixel(x, y);
        }
        assertEquals(Integer.toHexString(color), Integer.toHexString(seen));
    }

    /**
     * The pixel halfway along the tick at this angle. On a 400 x 400 canvas the antenna box is
     * 301 x 400, so the dial's centre is (200, 269.6); at radiusRatio 0.8 its radius is 160 and a
     * long tick runs from 155 to 108 from the centre.
     */
    private static void assertTick(Bitmap bitmap, double degrees, int color) {
        double radians = Math.toRadians(degrees);
        // At 30°: x = 200 + 131·0.866 ≈ 313.4, which rounds to 313, and y = 269.6 − 131·0.5 =
        // 204.1, which rounds to 204. 131 lies inside the tick's span from 108 to 155. y is
        // subtracted because screen y grows downward.
        int pixel = bitmap.getPixel((int) Math.round(200 + 131 * Math.cos(radians)),
                (int) Math.round(269.6 - 131 * Math.sin(radians)));
        // The line's edge may cover the pixel only in part: its colour counts, not its alpha.
        assertEquals("tick at " + degrees, Integer.toHexString(color & 0xffffff),
                Integer.toHexString(Color.alpha(pixel) > 0x80 ? pixel & 0xffffff : 0));
    }

    /**
     * An 8 x 8 PNG held in memory, used both for the temp file and for the HTTP response body.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    @Test
    public void accentTickStandsAtPolarizationPlusOffsetZeroIncluded() {
        setProps("polarization", 25.0, "offset", 5.0, "radiusRatio", 0.8);
        Bitmap bitmap = draw();
        // 25 + 5 = 30 carries the accent colour. The tick at 45 is still drawn, in white.
        assertTick(bitmap, 30, ACCENT);
        assertTick(bitmap, 45, Color.WHITE);

        // radiusRatio is not sent again, so the earlier 0.8 must persist for these positions to
        // hold. Zeros must move the accent to 0° and leave no tick at 30.
        setProps("polarization", 0.0, "offset", 0.0);
        bitmap = draw();
        assertTick(bitmap, 0, ACCENT);
        assertTick(bitmap, 30, 0);
    }

    @Test
    public void propChangeAfterDrawAsksForRedraw() {
        setProps("polarization", 10.0, "radiusRatio", 0.8);
        // Drawn once first, so the invalidation checked below comes from the prop change and not
        // from the first layout. 0.5 differs from each prop's previous value.
        draw();
        for (String prop : new String[] {"polarization", "offset", "radiusRatio"}) {
            shadowOf(view).clearWasInvalidated();
            setProps(prop, 0.5);
            assertTrue(prop, shadowOf(view).wasInvalidated());
        }
    }

    @Test
    public void imagesFromFileDrawableAndHttpShow() throws Exception {
        File file = File.createTempFile("background", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png(Color.RED));
        }
        byte[] lnb = png(Color.YELLOW);
        // Port 0 lets the system choose a free port on loopback, and the URL below reads it back
        // from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lnb.png", exchange -> {
            // The declared length equals the body length, so the client reads exactly the PNG.
            exchange.sendResponseHeaders(200, lnb.length);
            exchange.getResponseBody().write(lnb);
            exchange.close();
        });
        server.start();
        // Robolectric's native graphics set up their JNI state on the first decode, and image
        // threads doing that at once can abort the JVM: decode once on this thread first.
        BitmapFactory.decodeFile(file.getAbsolutePath());
        List<Throwable> loaderErrors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on the loader threads are collected so that the test can fail on
        // them. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> loaderErrors.add(error));
        try {
            setProps("radiusRatio", 0.8,
                    "backgroundImagePath", "file://" + file.getAbsolutePath(),
                    "antennaImagePath", "src_assets_blue",
                    "lnbImagePath", "http://127.0.0.1:" + server.getAddress().getPort() + "/lnb.png");
            // Each image is probed at its own spot. (5, 5) is the background's corner. (60, 20)
            // lies inside the antenna box, which starts at x ≈ (400 − 301) / 2 = 49.5. (200, 270)
            // is next to the dial's centre at (200, 269.6).
            awaitPixel(5, 5, Color.RED);
            awaitPixel(60, 20, Color.BLUE);
            awaitPixel(200, 270, Color.YELLOW);
            // Checked only after all three images have shown, so errors from any loader thread are
            // caught.
            assertEquals("[]", loaderErrors.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            server.stop(0);
            file.delete();
        }
    }

    @Test
    public void pathsThatCannotLoadLeaveNoImage() throws Exception {
        // Each path fails in its own way: a missing file, an unknown drawable name, and loopback
        // port 1. After a fixed 300 ms, all three probe spots must still read fully transparent.
        setProps("radiusRatio", 0.8,
                "backgroundImagePath", "file:///no/such/image.png",
                "antennaImagePath", "src_assets_missing",
                "lnbImagePath", "http://127.0.0.1:1/lnb.png");
        Thread.sleep(300);
        Bitmap bitmap = draw();
        assertEquals(0, bitmap.getPixel(5, 5));
        assertEquals(0, bitmap.getPixel(60, 20));
        assertEquals(0, bitmap.getPixel(200, 270));
    }
}
