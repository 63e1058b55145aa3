/*
 * Exposes EurPolarizationView to React Native as a native component: React Native creates one view
 * per component instance and routes each declared prop to the view setter with the matching name.
 */
package com.dorletia.polarization;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class EurPolarizationViewManager extends SimpleViewManager<EurPolarizationView> {
    /**
     * The component name the JavaScript side must use; getName returns it.
     */
    public static final String REACT_CLASS = "EURPolarization";

    @Override
    public EurPolarizationView createViewInstance(ThemedReactContext context) {
        // The new view has no images, zero polarization and a zero radius ratio until props
        // arrive.
        return new EurPolarizationView(context);
    }

    /**
     * Each prop setter forwards to the view, which redraws with the new value.
     */
    @ReactProp(name = "polarization")
    public void setPolarization(EurPolarizationView view, double polarization) {
        view.setPolarization(polarization);
    }

    @ReactProp(name = "offset")
    public void setOffset(EurPolarizationView view, double offset) {
        view.setOffset(offset);
    }

    @ReactProp(name = "backgroundImagePath")
    public void setBackgroundImagePath(EurPolarizationView view, String path) {
        view.setBackgroundImagePath(path);
    }

    @ReactProp(name = "antennaImagePath")
    public void setAntennaImagePath(EurPolarizationView view, String path) {
        view.setAntennaImagePath(path);
    }

    @ReactProp(name = "lnbImagePath")
    public void setLnbImagePath(EurPolarizationView view, String path) {
        view.setLnbImagePath(path);
    }

    @ReactProp(name = "radiusRatio")
    public void setRadiusRatio(EurPolarizationView view, double ratio) {
        view.setRadiusRatio(ratio);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}
