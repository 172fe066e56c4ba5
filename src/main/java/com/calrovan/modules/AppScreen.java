/*
 * Exposes two JavaScript-callable methods, setCompact and setDefault, under the name "AppScreen".
 * Neither method does anything, so calls from JavaScript succeed with no effect on the screen.
 */
package com.calrovan.modules;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AppScreen extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    
    public AppScreen(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }
    
    @NonNull
    @Override
    public String getName() {
        return "AppScreen";
    }
    
    @ReactMethod
    public void setCompact() {
        // No-op
    }
    
    @ReactMethod
    public void setDefault() {
        // No-op
    }
}
