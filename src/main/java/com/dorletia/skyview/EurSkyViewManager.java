/*
 * Registers a React Native view that layers a camera preview under a sky view inside an
 * EurWrappingLayout. On creation it checks for accelerometer and magnetic field sensors. If either
 * is missing, it shows an alert built from app resources and returns the layout without a camera.
 * Otherwise it asks for camera permission and activates the camera once permission is granted. The
 * magneticAzimuth, elevation and satelliteImagePath props are forwarded to the layout, which keeps
 * them until its sky view exists.
 */
package com.dorletia.skyview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.FrameLayout;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.List;

public class EurSkyViewManager extends SimpleViewManager<FrameLayout> {
    private static final String TAG = "SkyView";
    public static final String REACT_CLASS = "EURSkyView";
    public static final int CAMERA_PERMISSION = 12789;

    private String mPackageName = null;
    private Resources mResources = null;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Caches the resources and package name from the first context passed in and reuses them
     * afterwards. getIdentifier returns 0 when no resource of that type and name exists.
     */
    private int getResourceId(Context context, String typeName, String name) {
        if (mResources == null)
            mResources = context.getResources();
        if (mPackageName == null)
            mPackageName = context.getPackageName();

        return mResources.getIdentifier(name, typeName, mPackageName);
    }

    @Override
    public FrameLayout createViewInstance(ThemedReactContext context) {
        Sensor accelerometer = null;
        Sensor magnetic = null;
        EurWrappingLayout view;

        final Context baseContext = context.getBaseContext();
        SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // get reference to accelerometer and magnetic sensors
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        // Create the wrapping view that will contain the skyview and the camera views
        view = new EurWrappingLayout(baseContext);

        // A null sensor manager leaves both sensors null, so that case also takes this branch.
        if (accelerometer == null || magnetic == null) {
            // either accelerometer, or magnetic sensor, or both
            // are not available on this device

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context.getCurrentActivity());
            // Set bult in alert texts
            alertDialog.setMessage(getResourceId(context, "string", "nosensortext"));
            alertDialog.setTitle(getResourceId(context, "string", "nosensortitle"));
            alertDialog.setCancelable(true);
            // Looked up among the app's own drawables, not the platform's.
            alertDialog.setIcon(getResourceId(context, "drawable", "ic_dialog_alert"));
            alertDialog.setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.create();
            alertDialog.show();
        } else {
            // Only an Activity base context gets the permission request; any other context makes
            // createViewInstance return null, so no view is created.
            if (baseContext != null && baseContext instanceof Activity) {
                 PermissionHelper permissionHelper = new PermissionHelper((PermissionAwareActivity) context.getCurrentActivity());
                 String permissions[] = {Manifest.permission.CAMERA};
                 
                 // Ask user for CAMERA permission. onPermissionGranted will be called if is allow
                 permissionHelper.setListener(new PermissionHelper.PermissionsListener() {
                         @Override
                         public void onPermissionGranted(int requestCode)  {
                                // Results for any other request code are ignored.
                                if(requestCode == CAMERA_PERMISSION ){
                                    view.activateCamera();
                                }
                         }
                         @Override
                         public void onPermissionRejectedManyTimes(List<String> deniedPermissions, int requestCode)  {
                         }
                 });
                 permissionHelper.requestPermission(permissions, CAMERA_PERMISSION);
            }else{
                return null;
            }
        }

        return view;
    }

    /**
     * React Native drops the view when its screen closes; the sky view's sensors stop with it.
     */
    @Override
    public void onDropViewInstance(FrameLayout view) {
        // The cast relies on every view from createViewInstance being an EurWrappingLayout.
        super.onDropViewInstance(view);
        ((EurWrappingLayout) view).stopSensors();
    }

    /**
     * The JavaScript prop name magneticAzimuth maps to the layout's setAzimuth.
     */
    @ReactProp(name = "magneticAzimuth")
    public void setMagneticAzimuth(EurWrappingLayout view, double azimuth) {
        view.setAzimuth(azimuth);
    }

    @ReactProp(name = "elevation")
    public void setElevation(EurWrappingLayout view, double elevation) {
        view.setElevation(elevation);
    }

    @ReactProp(name = "satelliteImagePath")
    public void setSatelliteImagePath(EurWrappingLayout view, String satelliteImagePath) {
        view.setSatelliteImagePath(satelliteImagePath);
    }


}
