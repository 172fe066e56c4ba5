package com.calrovan;

import android.os.Bundle;

import androidx.core.view.WindowCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.calrovan.SplashScreen.SplashScreenModule;

public class MainActivity extends ReactActivity {
  private ReactInstanceManager.ReactInstanceEventListener splashListener;

  @Override
  protected String getMainComponentName() {
    return "CalroVan";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Setting the theme before super.onCreate makes it apply when the window and content view are
    // created.
    setTheme(R.style.AppTheme);
    // Lets content draw behind the status and navigation bars.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    super.onCreate(savedInstanceState);

    // Show splash screen once the React context has been initialized
    ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
    // Runs once the React context exists, so getCurrentActivity() inside show() can return this
    // activity. Removing the splash is left to hide().
    // Removed in onDestroy, so that a recreated activity leaves no listener behind.
    splashListener = new ReactInstanceManager.ReactInstanceEventListener() {
      @Override
      public void onReactContextInitialized(ReactContext reactContext) {
        UiThreadUtil.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            new SplashScreenModule((ReactApplicationContext) reactContext).show();
          }
        });
      }
    };
    reactInstanceManager.addReactInstanceEventListener(splashListener);
  }

  @Override
  protected void onDestroy() {
    getReactNativeHost().getReactInstanceManager().removeReactInstanceEventListener(splashListener);
    super.onDestroy();
  }
}
