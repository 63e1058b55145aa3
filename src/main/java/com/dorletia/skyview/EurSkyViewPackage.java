/*
 * Supplies React Native with one view manager, for EURSkyView, and no native modules.
 */
package com.dorletia.skyview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EurSkyViewPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // An empty list registers no modules, but the method is still called, so it must return a
        // list.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Registers the EURSkyView view with React Native; this package adds no modules.
        return Arrays.<ViewManager>asList(new EurSkyViewManager());
    }

}
