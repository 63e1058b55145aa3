/*
 * Exposes Beeper to JavaScript as the native module "EurNewBeeper". Each module instance owns one
 * Beeper; modulate passes a value to setSnr, while start and stop turn the beeping loop on and
 * off.
 */
package com.reactlibrary;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class EurNewBeeperModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    private Beeper beeper;

    public EurNewBeeperModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        beeper = new Beeper();
    }

    @Override
    public String getName() {
        return "EurNewBeeper";
    }

    @ReactMethod
    public void modulate(float snr) {
        beeper.setSnr(snr);
    }

    @ReactMethod
    public void start() {
        beeper.start();
    }

    @ReactMethod
    public void stop() {
        beeper.stop();
    }
}
