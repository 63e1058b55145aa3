package com.dorletia.skyview;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

/**
 * Sky view wrapper
 * <p>
 * This class is responsible of the native rendering of the SkyView.
 * The component is build by adding 2 sub components :
 * - Camera output at the bottom
 * - Sky view at the top
 */
public class EurWrappingLayout extends FrameLayout {

    public static float[] accelerometerValues;
    public static float[] magneticValues;

    // Sub components
    private CameraAugmentedView camera;
    /**
     * Values are kept here so ones set before the sky view is created are applied when it is.
     */
    private EurSkyView skyView;
    // Values kept until the sky view exists
    private Double magneticAzimuth = null;
    private Double elevation = null;
    private String satelliteImagePath = null;
    private boolean activateCamera = false;



    /**
     * Children added here are not laid out by React Native's own layout pass. This runnable
     * measures and lays them out at the current size.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    /**
     * Bound to the looper of the constructing thread, so children are created there after the
     * constructor returns.
     */
    private Handler handler = new Handler();

    /**
     * Constructor
     *
     * @param context
     */
    public EurWrappingLayout(final Context context) {
        super(context);

        // Camera view is added below the sky view (order is important in the addview call)
        handler.post(new Runnable() {
            @Override
            public void run() {
                final EurSkyView view = new EurSkyView(context);
                // Set default values
                setSkyView(view);
                LayoutParams params = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                addView(view, params);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                final CameraAugmentedView cameraAugmentedView = new CameraAugmentedView(getContext());
                setCamera(cameraAugmentedView);

                LayoutParams params = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);


                // Add the camera view at the index 0
                addView(cameraAugmentedView, 0, params);

                // Open the camera if activation was requested before this view existed
                if (activateCamera) {
                    cameraAugmentedView.activate();
                }
            }
        });
    }

    /**
     * If the camera child is not yet created, the request is stored and honoured when it is added.
     */
    public void activateCamera() {
        if (camera != null) {
            camera.activate();
        } else {
            activateCamera = true;
        }
    }


    /**
     * Stops the sky view's sensor listeners.
     */
    public void stopSensors() {
        if (skyView != null) {
            skyView.stopSensors();
        }
    }

    private void setCamera(CameraAugmentedView c) {
        camera = c;
    }

    /**
     * Replays any values received before this view existed.
     */
    private void setSkyView(EurSkyView v) {
        skyView = v;

        // Set default values on skyview
        if (magneticAzimuth != null)
            v.setAzimuth(magneticAzimuth);
        if (elevation != null)
            v.setElevation(elevation);
        if (satelliteImagePath != null)
            v.setSatelliteImagePath(satelliteImagePath);
    }

    /**
     * Set magnetic azimuth
     *
     * @param z
     */
    public void setAzimuth(double z) {
        magneticAzimuth = z;
        if (skyView != null) {
            skyView.setAzimuth(z);
        }
    }

    /**
     * Set elevation
     *
     * @param z
     */
    public void setElevation(double z) {
        elevation = z;
        if (skyView != null) {
            skyView.setElevation(z);
        }
    }

    /**
     * Set satellite image path
     *
     * @param src
     */
    public void setSatelliteImagePath(String src) {
        satelliteImagePath = src;
        if (skyView != null) {
            skyView.setSatelliteImagePath(src);
        }
    }

    @Override
    public void requestLayout() {
        // Each layout request also schedules an explicit measure and layout, so that added
        // children get real sizes.
        super.requestLayout();
        post(measureAndLayout);
    }

}
