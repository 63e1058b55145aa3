/*
 * Builds a minimal React Native host under Robolectric and runs the beeper, polarization and
 * sky-view components once, printing what each produced. The modules and view managers of all
 * three packages go into maps keyed by name. The beeper is started, modulated twice and stopped,
 * and the shadow audio track's recorded writes are turned into tones. The polarization view gets
 * images written as PNGs under target/example. The sky view gets fake sensors, a granted CAMERA
 * answer and sixty pairs of readings. Each view is then measured, laid out, drawn into a bitmap
 * and saved beside the images.
 */
package com.dorletia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.dorletia.polarization.EurPolarizationPackage;
import com.dorletia.skyview.EurSkyViewPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactlibrary.EurNewBeeperModule;
import com.reactlibrary.EurNewBeeperPackage;
import com.reactlibrary.stubs.ShadowFloatAudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does React Native's part, and no more, for the library's three components, under Robolectric:
 * mvn test -Dtest=HostExample. Prints which tones the beeper played and where the two views were
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Like React Native's activity: keeps the permission listener and hands it the result. */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        /**
         * Holds the listener of the pending request until a result arrives that it reports as
         * handled. Only one request is kept at a time, so a second request replaces the first
         * request's listener.
         */
        private PermissionListener permissionListener;

        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            permissionListener = listener;
            // Passes the request on to the platform's Activity.requestPermissions. Under
            // Robolectric that call is recorded, and run() later reads it back as the last
            // requested permission so it can answer it.
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The listener is cleared only when it returns true, so a listener that declines a
            // result stays for a later one. A result that arrives with no listener stored is
            // ignored.
            if (permissionListener != null
                    && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                permissionListener = null;
            }
        }
    }

    /**
     * Relative to the working directory. It holds both the input PNGs and the drawn views.
     */
    private static final File OUT = new File("target/example");

    @Test
    public void run() throws Exception {
        // Created first because png() and draw() open files here with FileOutputStream, which
        // throws if the directory is absent. A directory that already exists is fine.
        OUT.mkdirs();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplication());
        // Makes HostActivity the context's current activity before any view is created.
        reactContext.onHostResume(activity);
        // The view managers create their views with this context, which pairs the React context
        // with the activity.
        ThemedReactContext themed = new ThemedReactContext(reactContext, activity);

        Map<String, NativeModule> modules = new HashMap<>();
        Map<String, ViewManager> managers = new HashMap<>();
        // This mirrors React Native's registration: every module and view manager is keyed by its
        // getName(), so a later duplicate name would replace an earlier one.
        for (ReactPackage reactPackage : new ReactPackage[] {
                new EurNewBeeperPackage(), new EurPolarizationPackage(), new EurSkyViewPackage()}) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
                managers.put(manager.getName(), manager);
            }
        }

        // EurNewBeeper
        EurNewBeeperModule beeper = (EurNewBeeperModule) modules.get("EurNewBeeper");
        // The sleeps run in real time. They give the beeper time to play each setting before the
        // next call, so the shadow track records writes for every stage.
        beeper.start();
        Thread.sleep(300);
        beeper.modulate(6);
        Thread.sleep(900);
        beeper.modulate(12);
        Thread.sleep(500);
        beeper.stop();
        List<String> tones = new ArrayList<>();
        // Each recorded write becomes one entry: the shadow helper estimates its frequency from
        // the samples, and the result is rounded to whole hertz.
        for (float[] samples : ShadowFloatAudioTrack.getWrites()) {
            tones.add(Math.round(ShadowFloatAudioTrack.frequency(samples, 8000)) + " Hz");
        }
        System.out.println("EurNewBeeper played: " + String.join(", ", tones));

        // EURPolarization
        ViewManager polarizationManager = managers.get("EURPolarization");
        // The view is created with tag 1 and nulls for the remaining arguments. It is then made
        // the content view, so it sits in the activity's window.
        View polarization = polarizationManager.createView(1, themed, null, null, null);
        activity.setContentView(polarization);
        // Robolectric's native graphics set up their JNI state on first decode, and three views'
        // image threads doing that at once abort the JVM: decode once here first. A device has it
        // set up before any app code runs.
        BitmapFactory.decodeFile(png("warm-up", 1, 1, Color.BLACK).substring(7));
        polarizationManager.updateProperties(polarization, props(
                "polarization", 25.0, "offset", 5.0, "radiusRatio", 0.8,
                "backgroundImagePath", png("background", 400, 400, Color.rgb(40, 60, 90)),
                "antennaImagePath", png("antenna", 381, 506, Color.GRAY),
                "lnbImagePath", png("lnb", 60, 30, Color.rgb(255, 165, 0))));
        // The sleep gives the image loaders time on their own threads. Idling the main looper then
        // runs any work queued for the UI thread, before drawing.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println("EURPolarization drawn to " + draw(polarization, 400, 400, "polarization"));

        // EURSkyView, on a device with both sensors; the user grants CAMERA.
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors must be registered before createView. Without them the view shows its
        // no-sensor alert instead, as the sky view test checks.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        ViewManager skyManager = managers.get("EURSkyView");
        View sky = skyManager.createView(2, themed, null, null, null);
        // Grants CAMERA in the shadow application, then delivers a granted result to HostActivity.
        // It uses the request code of the request the view made when it was created, and
        // HostActivity passes that result to the stored listener.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        skyManager.updateProperties(sky, props("magneticAzimuth", 190.0, "elevation", 35.0,
                "satelliteImagePath", png("satellite", 50, 50, Color.MAGENTA)));
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        // Upright phone whose camera points at azimuth 180, elevation 30, in a field north and down.
        double elevation = Math.toRadians(30);
        // These readings equal pointAt(180, 30) in the sky view test. At 30°, gravity is {0,
        // 9.81·0.866 ≈ 8.50, −9.81·0.5 ≈ −4.91}. The field is {0, 10 − 34.64 ≈ −24.64, 17.32 + 20
        // ≈ 37.32}.
        float[] gravity = {0, (float) (9.81 * Math.cos(elevation)), (float) (-9.81 * Math.sin(elevation))};
        float[] field = {0, (float) (20 * Math.sin(elevation) - 40 * Math.cos(elevation)),
                (float) (20 * Math.cos(elevation) + 40 * Math.sin(elevation))};
        // Sixty pairs are sent so that the view's averaging settles on this pose before drawing.
        for (int i = 0; i < 60; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, field).build());
        }
        System.out.println("EURSkyView drawn to " + draw(sky, 720, 1280, "skyview"));
    }

    @SuppressWarnings("unchecked")
    private static ReactStylesDiffMap props(Object... keysAndValues) {
        // Wraps alternating key/value arguments into the props diff map that a view manager
        // receives from React Native.
        return new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues));
    }

    /** Writes a PNG of one colour and returns its file:// path. */
    private static String png(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(OUT, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    /**
     * Measures with EXACTLY specs and lays out at the origin, so the view gets exactly this size
     * without a parent. It then paints the view over black and saves the result as name-view.png.
     */
    private static String draw(View view, int width, int height, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK); // where the camera preview would be
        view.draw(new Canvas(bitmap));
        File file = new File(OUT, name + "-view.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
