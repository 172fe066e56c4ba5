/*
 * Supplies React Native with the app's own native modules and its one view manager through the
 * ReactPackage interface. Each call builds a fresh list from the context it is given, so every
 * module in a list shares that same context. The JavaScript name of each module comes from its own
 * getName, not from its position in the list.
 */
package com.calrovan;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.calrovan.SplashScreen.SplashScreenModule;
import com.calrovan.modules.AppScreen;
import com.calrovan.modules.DatabaseManager;
import com.calrovan.modules.FilePicker;
import com.calrovan.modules.FlircHidApi;
import com.calrovan.modules.HoverableTouchableManager;
import com.calrovan.modules.PiksAtad;
import com.calrovan.modules.RNGetRandomValues;
import com.calrovan.modules.RNLogger;
import com.calrovan.modules.SupportFile;
import com.calrovan.modules.UserPreferences;
import com.calrovan.modules.WindowResizeListener;

import java.util.ArrayList;
import java.util.List;

public class CustomModulesPackage implements ReactPackage {
    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        // HoverableTouchableManager is the only view manager, so any other native view type must
        // be added to this list to be usable from JavaScript.
        viewManagers.add(new HoverableTouchableManager());
        return viewManagers;
    }

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> nativeModules = new ArrayList<>();
        // Every module gets the same ReactApplicationContext instance passed in by the framework.
        nativeModules.add(new AppScreen(reactContext));
        nativeModules.add(new FilePicker(reactContext));
        nativeModules.add(new UserPreferences(reactContext));
        nativeModules.add(new WindowResizeListener(reactContext));
        nativeModules.add(new PiksAtad(reactContext));
        nativeModules.add(new RNLogger(reactContext));
        nativeModules.add(new FlircHidApi(reactContext));
        nativeModules.add(new DatabaseManager(reactContext));
        // This instance is separate from the one MainActivity creates to show the splash. hide()
        // still works across them because SplashScreenModule keeps its views in static fields.
        nativeModules.add(new SplashScreenModule(reactContext));
        nativeModules.add(new RNGetRandomValues(reactContext));
        nativeModules.add(new SupportFile(reactContext));
        return nativeModules;
    }
}
