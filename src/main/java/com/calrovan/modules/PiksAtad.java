package com.calrovan.modules;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Registered with React Native under its own name; the app calls nothing else on it.
 */
public class PiksAtad extends ReactContextBaseJavaModule {

    public PiksAtad(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "PiksAtad";
    }
}
