/*
 * Reports whether the system is in dark or light mode to JavaScript and, while observation is on,
 * emits onThemeChanged whenever that value differs from the last one seen. Two sources drive the
 * same check: a main-looper handler that re-polls every second and a configuration-change
 * broadcast receiver, and both call checkAndNotifyThemeChange, which compares against the shared
 * currentTheme field. The isObserving flag gates start and stop, so repeated calls don't stack
 * timers or receivers, and bridge teardown stops observation.
 */
package com.calrovan.modules;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class UserPreferences extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    private String currentTheme;
    /**
     * Volatile because the bridge methods that flip it and the polling runnable that reads it on
     * the main looper can run on different threads.
     */
    private volatile boolean isObserving = false;
    private Handler themeCheckHandler;
    private volatile Runnable themeCheckRunnable;
    private BroadcastReceiver configurationChangeReceiver;

    public UserPreferences(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "UserPreferences";
    }

    private void startObserving() {
        if (isObserving) return;
        
        isObserving = true;
        
        // Start timer to check for theme changes every second
        startThemeCheckTimer();
        
        // Also register for configuration change broadcasts
        registerConfigurationChangeReceiver();
    }

    private void stopObserving() {
        if (!isObserving) return;
        
        isObserving = false;
        
        stopThemeCheckTimer();
        unregisterConfigurationChangeReceiver();
    }
    
    private void startThemeCheckTimer() {
        stopThemeCheckTimer(); // Ensure no existing timer
        
        // The runnable keeps its own handler, as stopThemeObservation may clear the fields from
        // another thread while it runs.
        final Handler handler = new Handler(Looper.getMainLooper());
        themeCheckHandler = handler;
        themeCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkAndNotifyThemeChange();
                
                // Schedule next check if still observing, and only while this is the current loop
                if (isObserving && themeCheckRunnable == this) {
                    handler.postDelayed(this, 1000); // Check every second
                }
            }
        };
        
        themeCheckHandler.post(themeCheckRunnable);
    }
    
    private void stopThemeCheckTimer() {
        // Both fields must be set to cancel; once cleared, a runnable already executing sees
        // themeCheckRunnable != this and does not reschedule itself.
        if (themeCheckHandler != null && themeCheckRunnable != null) {
            themeCheckHandler.removeCallbacks(themeCheckRunnable);
            themeCheckHandler = null;
            themeCheckRunnable = null;
        }
    }
    
    private void registerConfigurationChangeReceiver() {
        // Returns early if a receiver already exists, so a second start without a stop registers
        // nothing new.
        if (configurationChangeReceiver != null) return;
        
        configurationChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                    checkAndNotifyThemeChange();
                }
            }
        };
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        reactContext.registerReceiver(configurationChangeReceiver, filter);
    }
    
    private void unregisterConfigurationChangeReceiver() {
        if (configurationChangeReceiver != null) {
            try {
                reactContext.unregisterReceiver(configurationChangeReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered, ignore
            }
            configurationChangeReceiver = null;
        }
    }
    
    /**
     * Emits only on a real change: with currentTheme still null (observation started before any
     * getStylePreferences call), the first check always sends, e.g. null versus "Light" emits
     * Light; after that a repeated "Light" sends nothing.
     */
    private void checkAndNotifyThemeChange() {
        String newTheme = getCurrentThemeString();
        if (!newTheme.equals(currentTheme)) {
            currentTheme = newTheme;
            WritableMap params = Arguments.createMap();
            params.putString("theme", currentTheme);
            sendEvent("onThemeChanged", params);
        }
    }

    /**
     * Prefers the current activity's configuration and falls back to the application context's
     * when no activity is attached.
     */
    private Configuration getActiveConfiguration() {
        Activity activity = reactContext.getCurrentActivity();
        if (activity != null) {
            return activity.getResources().getConfiguration();
        }
        return reactContext.getResources().getConfiguration();
    }

    private String getCurrentThemeString() {
        Configuration config = getActiveConfiguration();
        // Masking isolates the night bits of uiMode; only UI_MODE_NIGHT_YES counts as dark, so
        // NIGHT_NO and NIGHT_UNDEFINED both yield Light.
        int nightMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        
        boolean isDarkMode = (nightMode == Configuration.UI_MODE_NIGHT_YES);
        
        return isDarkMode ? "Dark" : "Light";
    }

    private void sendEvent(String eventName, WritableMap params) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    @ReactMethod
    public void getStylePreferences(Promise promise) {
        try {
            WritableMap systemStyles = Arguments.createMap();
            String theme = getCurrentThemeString();
            systemStyles.putString("theme", theme);
            // Seeds the baseline only once, so a later observation start does not re-announce the
            // theme JavaScript just read; an existing value is left for checkAndNotifyThemeChange
            // to update.
            if (currentTheme == null) {
                currentTheme = theme;
            }
            promise.resolve(systemStyles);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void startThemeObservation(Promise promise) {
        try {
            startObserving();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void stopThemeObservation(Promise promise) {
        try {
            stopObserving();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getPreferredBuildType(Promise promise) {
        // Resolves a constant; no device or configuration state is consulted.
        promise.resolve("Beta");
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Stops the timer and unregisters the receiver so neither outlives the bridge.
        stopObserving();
    }
}
