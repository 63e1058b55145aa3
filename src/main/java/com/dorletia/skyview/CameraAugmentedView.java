package com.dorletia.skyview;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Method;

/**
 * Augmented reality view component
 * <p>
 * This class displays the camera output behind the sky view
 */
class CameraAugmentedView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * A camera preview needs both a requested activation and a created, configured surface. These
     * flags let either event arrive first.
     */
    private static final String TAG = "Camera augmented view";
    /**
     * Camera object
     */
    Camera mCamera = null;

    /**
     * Camera surface object
     */
    SurfaceHolder mHolder = null;
    /**
     * Indicates that the camera must be activated once the surface is created
     */
    private boolean activateCamera = false;
    /**
     * Indicate if the surface is already created
     */
    private boolean surfaceIsCreated = false;
    /**
     * Indicate if the surface first time configuration is done
     */
    private boolean surfaceHasChanged = false;

    /**
     * Constructor
     *
     * @param context
     */
    CameraAugmentedView(Context context) {
        super(context);

        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Indicate that the surafce is created
     *
     * @param holder surface
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Completes an activation that was requested before the surface existed.
        surfaceIsCreated = true;
        if (activateCamera) {
            mHolder = holder;
            activate();
        }
    }

    /**
     * Try to activate the camera
     */
    public void activate() {
        // Without a surface the request is only recorded, and surfaceCreated retries it.
        if (mHolder == null || !surfaceIsCreated) {
            activateCamera = true;
            return;
        }

        // Open camera
        try {
            // Any failure here is printed and leaves the preview off.
            mCamera = Camera.open();

            // Activate portrait mode
            setDisplayOrientation(mCamera, 90);

            // Associate camera output to a surface
            mCamera.setPreviewDisplay(mHolder);

            // The surafce is already configure, we can display the camera
            if (surfaceHasChanged) {
                // Starting the preview before the surface is configured is deferred;
                // surfaceChanged starts it otherwise.
                mCamera.startPreview();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Until surfaceCreated comes again there is no surface, and a camera open here reopens then.
        surfaceIsCreated = false;
        // free camera, if one
        if (mCamera == null)
            return;
        activateCamera = true;
        // The camera is released when its surface goes away, and the field is cleared so later
        // callbacks do not touch a released camera.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // start preview with new settings
        if (mCamera == null) {
            // No camera yet, so this records that the surface is ready for activate to start the
            // preview.
            surfaceHasChanged = true;
            return;
        }
        mCamera.startPreview();
    }

    // Method is called by reflection
    protected void setDisplayOrientation(Camera camera, int angle) {
        Method orientationMethod;
        try {
            // If the method is absent, the exception is printed and the default orientation stays.
            orientationMethod = camera.getClass().getMethod("setDisplayOrientation", int.class);
            if (orientationMethod != null)
                orientationMethod.invoke(camera, angle);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

}
