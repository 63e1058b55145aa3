/*
 * Drives the sky view through its view manager under Robolectric. It uses a host activity that
 * keeps permission requests without answering them, shadow sensors, and a camera surface whose
 * callbacks the test calls itself. The tests cover the no-sensor alert, when the camera preview
 * opens relative to the permission answer and the surface callbacks, unregistering sensors when
 * the view is dropped, and what gets drawn: ring colour, the satellite's place, and the azimuth
 * and elevation bars. pointAt turns a target azimuth and elevation into accelerometer and
 * magnetometer readings. The satellite PNG loads off the main thread, so drawWithSatellite redraws
 * until it appears.
 */
package com.dorletia.skyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EurSkyViewTest {

    /** React Native's activity: it keeps the listener of a permission request for its result. */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        PermissionListener permissionListener;
        int permissionRequestCode;

        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            // Never calls the platform request, so no result arrives on its own. Tests answer
            // through answerCamera using the saved listener. A second request overwrites both
            // fields.
            permissionRequestCode = requestCode;
            permissionListener = listener;
        }
    }

    /**
     * Portrait size used both for surfaceChanged and for drawing, so the centre is (360, 640).
     */
    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;
    private static final int SATELLITE = Color.MAGENTA;

    private HostActivity activity;
    private ShadowSensorManager sensors;
    private ViewManager manager;
    private ThemedReactContext themed;
    private Sensor accelerometer;
    private Sensor magnetic;

    @Before
    public void startHost() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplication());
        // Makes this activity the context's current activity before any sky view is created.
        reactContext.onHostResume(activity);
        themed = new ThemedReactContext(reactContext, activity);
        // If no manager has this name, manager stays null and createSkyView throws.
        for (ViewManager candidate : new EurSkyViewPackage().createViewManagers(reactContext)) {
            if (candidate.getName().equals("EURSkyView")) manager = candidate;
        }
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // Created here but added per test in createSkyView, so a test can leave them out.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private FrameLayout createSkyView(boolean withSensors) {
        // Sensors are added before createView, because without them the alert appears straight
        // after creation, with no looper idle.
        if (withSensors) {
            sensors.addSensor(accelerometer);
            sensors.addSensor(magnetic);
        }
        return (FrameLayout) manager.createView(1, themed, null, null, null);
    }

    @SuppressWarnings("unchecked")
    private void setProps(View view, Object... keysAndValues) {
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
    }

    private static <T> T child(FrameLayout layout, Class<T> type) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Returns the first child that is an instance of the type, subclasses included. Fails
            // the test if there is none.
            if (type.isInstance(layout.getChildAt(i))) return type.cast(layout.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The user's answer to the CAMERA request, as the activity hands it to the listener. */
    private void answerCamera(int result) {
        // Uses the listener from the view's own request. It throws NullPointerException if no
        // request was made.
        activity.permissionListener.onRequestPermissionsResult(EurSkyViewManager.CAMERA_PERMISSION,
                new String[] {Manifest.permission.CAMERA}, new int[] {result});
    }

    /** Creates and changes the camera view's surface, as Android does once it is on screen. */
    private static CameraAugmentedView showSurface(FrameLayout layout) {
        CameraAugmentedView camera = child(layout, CameraAugmentedView.class);
        SurfaceHolder holder = camera.getHolder();
        // Each registered callback is first created, then changed to the full size, in that order.
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, WIDTH, HEIGHT);
        }
        return camera;
    }

    /**
     * Sensor readings of a phone held upright whose back camera points at this magnetic azimuth
     * and elevation (degrees), in a field that points north and down. Sent often enough that the
     * view's averaging and smoothing settle on them.
     */
    private void pointAt(double azimuth, double elevation) {
        double a = Math.toRadians(azimuth), e = Math.toRadians(elevation);
        double north = 20, down = 40;
        // Example for pointAt(90, 30): gravity is {0, 8.50, −4.91}. The field is {−20, −0.5·0·20 −
        // 0.866·40 ≈ −34.64, −0·0.866·20 + 0.5·40 = 20}.
        float[] gravity = {0, (float) (9.81 * Math.cos(e)), (float) (-9.81 * Math.sin(e))};
        float[] field = {
                (float) (-Math.sin(a) * north),
                (float) (-Math.sin(e) * Math.cos(a) * north - Math.cos(e) * down),
                (float) (-Math.cos(a) * Math.cos(e) * north + Math.sin(e) * down)};
        // Sixty pairs are sent, alternating the two sensors, so that each listener gets a fresh
        // reading of both.
        for (int i = 0; i < 60; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, field).build());
        }
    }

    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, HEIGHT);
        // No background is painted, so pixels nothing drew read 0. This is what the GREEN count
        // near the left edge relies on.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        // Counts exact ARGB matches in [left, right) × [top, bottom). With stride right − left,
        // getPixels fills the array with exactly that rectangle, row by row.
        int[] pixels = new int[(right - left) * (bottom - top)];
        bitmap.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
        int found = 0;
        for (int pixel : pixels) {
            if (pixel == color) found++;
        }
        return found;
    }

    /** A sky view with sensors, the satellite image from a file:// PNG, pointing at (180, 30). */
    private FrameLayout satelliteSkyView(double targetAzimuth, double targetElevation) throws Exception {
        Bitmap satellite = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        satellite.eraseColor(SATELLITE);
        File file = File.createTempFile("satellite", ".png");
        // Deleted when the JVM exits, because each call writes a new temp file.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            satellite.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrameLayout layout = createSkyView(true);
        // The props are set and the looper idled before the readings, so the target is in place
        // when orientation settles. The device always points at (180, 30); only the target moves
        // between calls.
        setProps(layout, "magneticAzimuth", targetAzimuth, "elevation", targetElevation,
                "satelliteImagePath", "file://" + file.getAbsolutePath());
        ShadowLooper.idleMainLooper();
        pointAt(180, 30);
        return layout;
    }

    /** Draws until the satellite shows somewhere: it loads on a worker thread. */
    private static Bitmap drawWithSatellite(View view) throws InterruptedException {
        Bitmap bitmap = draw(view);
        // Stops after 100 redraws and returns the last bitmap, so the caller's assertion reports
        // the failure.
        for (int i = 0; i < 100 && count(bitmap, SATELLITE, 0, 0, WIDTH, HEIGHT) == 0; i++) {
            Thread.sleep(20);
            bitmap = draw(view);
        }
        return bitmap;
    }

    @Test
    public void withoutSensorsAnAlertShowsBothTexts() {
        createSkyView(false);
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The title is looked up by resource name, so the test needs no generated R class.
        assertEquals(activity.getString(activity.getResources().getIdentifier("nosensortitle", "string",
                activity.getPackageName())), alert.getTitle().toString());
        assertTrue(alert.getMessage().toString().contains("magnetic sensor"));
        // No permission request is made when sensors are missing.
        assertNull(activity.permissionListener);
    }

    @Test
    public void cameraAlreadyGrantedStartsPreviewOnceSurfaceIsReady() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FrameLayout layout = createSkyView(true);
        // Already granted, so no request is made at all.
        assertNull(activity.permissionListener);
        ShadowLooper.idleMainLooper();
        CameraAugmentedView camera = child(layout, CameraAugmentedView.class);
        // Idling the looper alone does not open the camera; it waits for the surface.
        assertNull(camera.mCamera);
        showSurface(layout);
        assertNotNull(camera.mCamera);
        assertTrue(shadowOf(camera.mCamera).isPreviewing());
    }

    @Test
    public void cameraGrantedOnRequestOpensAndDeniedOpensNone() {
        // Denied in the shadow, so the view has to ask.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FrameLayout granted = createSkyView(true);
        ShadowLooper.idleMainLooper();
        // The view asks with the manager's CAMERA_PERMISSION code.
        assertEquals(EurSkyViewManager.CAMERA_PERMISSION, activity.permissionRequestCode);
        answerCamera(PackageManager.PERMISSION_GRANTED);
        assertTrue(shadowOf(showSurface(granted).mCamera).isPreviewing());

        // A second view asks again, and its listener replaces the first one in HostActivity, so
        // the DENIED answer below reaches only this view.
        FrameLayout denied = createSkyView(true);
        ShadowLooper.idleMainLooper();
        answerCamera(PackageManager.PERMISSION_DENIED);
        assertNull(showSurface(denied).mCamera);
    }

    @Test
    public void cameraReopensWhenItsSurfaceComesBack() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FrameLayout layout = createSkyView(true);
        ShadowLooper.idleMainLooper();
        // Here the surface exists before the grant, so the grant itself must open the camera.
        CameraAugmentedView camera = showSurface(layout);
        answerCamera(PackageManager.PERMISSION_GRANTED);
        assertTrue(shadowOf(camera.mCamera).isPreviewing());
        // The app goes to the background and comes back.
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(camera.getHolder());
        }
        // Destroying the surface releases the camera and sets the field to null. A new surface
        // opens it again without a new permission request.
        assertNull(camera.mCamera);
        showSurface(layout);
        assertNotNull(camera.mCamera);
        assertTrue(shadowOf(camera.mCamera).isPreviewing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void droppingTheViewStopsItsSensors() {
        FrameLayout layout = createSkyView(true);
        // Idling lets the view register one listener per sensor, hence 2.
        ShadowLooper.idleMainLooper();
        assertEquals(2, sensors.getListeners().size());
        manager.onDropViewInstance(layout);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void propsSetBeforeAndAfterChildrenExistReachSkyView() {
        FrameLayout layout = createSkyView(true);
        // These props arrive before the looper has run. The later azimuth arrives after, and both
        // must reach the drawing.
        setProps(layout, "magneticAzimuth", 90.0, "elevation", 30.0);
        ShadowLooper.idleMainLooper();
        pointAt(90, 30);
        // ringTop = 640 − (360 − 150) = 430, straight above the centre.
        int ringTop = HEIGHT / 2 - (WIDTH / 2 - 150);
        assertEquals(Color.GREEN, draw(layout).getPixel(WIDTH / 2, ringTop));

        setProps(layout, "magneticAzimuth", 150.0);
        // With the target at 150 and the device at 90, this probe at 640 − (360 − 120) = 400 must
        // be red.
        assertEquals(Color.RED, draw(layout).getPixel(WIDTH / 2, HEIGHT / 2 - (WIDTH / 2 - 120)));
    }

    @Test
    public void onTargetGreenRingSatelliteInCentreAndBothBars() throws Exception {
        FrameLayout layout = satelliteSkyView(180, 30);
        Bitmap bitmap = drawWithSatellite(layout);
        assertEquals(Color.GREEN, bitmap.getPixel(WIDTH / 2, HEIGHT / 2 - (WIDTH / 2 - 150)));
        // The satellite sits on the exact centre (360, 640) when the device points at the target.
        assertEquals(SATELLITE, bitmap.getPixel(WIDTH / 2, HEIGHT / 2));
        // The device's line on the azimuth bar (bottom) and on the elevation bar (right), in red.
        assertEquals(Color.RED, bitmap.getPixel(WIDTH / 2 - 1, HEIGHT - 5));
        // Some red must appear in the rightmost 20 columns, and some white in the bottom 20 rows.
        assertTrue(count(bitmap, Color.RED, WIDTH - 20, 0, WIDTH, HEIGHT) > 0);
        assertTrue(count(bitmap, Color.WHITE, 0, HEIGHT - 20, WIDTH, HEIGHT) > 0);
    }

    @Test
    public void nearTargetAboveDrawsSatelliteAboveCentreLikeTheArrow() throws Exception {
        // 10 degrees higher: the arrow points up (90 degrees), the satellite 60 pixels up.
        Bitmap bitmap = drawWithSatellite(satelliteSkyView(180, 40));
        // None of the satellite may reach the lower half, rows 640 and below.
        assertTrue(count(bitmap, SATELLITE, 0, 0, WIDTH, HEIGHT / 2) > 0);
        assertEquals(0, count(bitmap, SATELLITE, 0, HEIGHT / 2, WIDTH, HEIGHT));
    }

    @Test
    public void farToTheRightKeepsSatelliteInViewAtRightEdge() throws Exception {
        Bitmap bitmap = drawWithSatellite(satelliteSkyView(240, 30));
        // A target 60° east of the device's azimuth must leave satellite pixels in the rightmost
        // 20 columns.
        assertTrue(count(bitmap, SATELLITE, WIDTH - 20, 0, WIDTH, HEIGHT) > 0);
        // Up and to the right at 45 degrees, the satellite goes as far as the width allows at that
        // angle: past the top-right corner, so it is kept in that corner.
        bitmap = drawWithSatellite(satelliteSkyView(240, 60));
        // (710, 10) lies inside the top-right corner.
        assertEquals(SATELLITE, bitmap.getPixel(WIDTH - 10, 10));
    }

    @Test
    public void targetJustPastNorthIsMarkedWhereItIsOnTheAzimuthBar() {
        FrameLayout layout = createSkyView(true);
        setProps(layout, "magneticAzimuth", 5.0, "elevation", 30.0);
        ShadowLooper.idleMainLooper();
        pointAt(350, 30);
        // The bar starts at 322 and has 25 pixels per 2 degrees: 365 is at x = 538.
        Bitmap bitmap = draw(layout);
        // x = (365 − 322) × 12.5 = 537.5, which rounds to 538. The target at 5 is read as 365,
        // just past north from the device's 350.
        assertEquals(Color.GREEN, bitmap.getPixel(538, HEIGHT - 5));
        // No green mark may appear in the leftmost 10 columns of the bottom bar.
        assertEquals(0, count(bitmap, Color.GREEN, 0, HEIGHT - 20, 10, HEIGHT));
    }
}
