/*
 * Exposes five leveled log calls and one raw call to JavaScript, and each forwards its arguments
 * unchanged to Logger or DeviceLogger. The module keeps only the context; it looks the logger up
 * through getInstance on every call.
 */
package com.calrovan.modules;

import androidx.annotation.NonNull;

import com.calrovan.utils.DeviceLogger;
import com.calrovan.utils.Logger;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Lets JavaScript write into the app's log files: the leveled lines go to Logger's daily file, and
 * raw device messages to DeviceLogger's.
 */
public class RNLogger extends ReactContextBaseJavaModule {
    /**
     * Passed to getInstance on every call, so both loggers are reached through the same
     * application context.
     */
    private final ReactApplicationContext reactContext;

    public RNLogger(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "RNLogger";
    }

    /**
     * The four strings are handed on in the order received; no filtering by level happens here.
     */
    @ReactMethod
    public void trace(String root, String file, String func, String description) {
        Logger.getInstance(reactContext).trace(root, file, func, description);
    }

    @ReactMethod
    public void debug(String root, String file, String func, String description) {
        Logger.getInstance(reactContext).debug(root, file, func, description);
    }

    @ReactMethod
    public void info(String root, String file, String func, String description) {
        Logger.getInstance(reactContext).info(root, file, func, description);
    }

    @ReactMethod
    public void warn(String root, String file, String func, String description) {
        Logger.getInstance(reactContext).warn(root, file, func, description);
    }

    @ReactMethod
    public void error(String root, String file, String func, String description) {
        Logger.getInstance(reactContext).error(root, file, func, description);
    }

    /**
     * Takes a single preformatted message, without the root, file and func fields of the leveled
     * calls.
     */
    @ReactMethod
    public void log(String message) {
        DeviceLogger.getInstance(reactContext).log(message);
    }
}
