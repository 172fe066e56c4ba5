/*
 * Tracks size changes of the current activity's window and reports them to JavaScript as
 * ResizeStart and ResizeEnd events carrying the content size in dp. Three signals feed
 * notifyResizeStart: configuration-change broadcasts, content-view layout changes beyond a
 * one-pixel tolerance while no keyboard shows, and changes in system bar or cutout insets. The
 * first signal of a burst emits ResizeStart and every signal restarts a main-looper debounce
 * timer, whose firing refreshes React Native's display metrics and Dimensions and emits ResizeEnd.
 * Init must run before anything is sent; pause detaches view listeners, resume reattaches them,
 * destroy undoes everything.
 */
package com.calrovan.modules;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.deviceinfo.DeviceInfoModule;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.PixelUtil;

public class WindowResizeListener extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String RESIZE_START = "ResizeStart";
    private static final String RESIZE_END = "ResizeEnd";
    /**
     * Quiet period after the last resize signal before ResizeEnd fires; each new signal restarts
     * it.
     */
    private static final long RESIZE_END_DELAY_MS = 300L;

    private final ReactApplicationContext reactContext;
    private final Handler resizeEndHandler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver configurationChangeReceiver;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View trackedContentView;
    private Runnable resizeEndRunnable;

    private boolean initialized;
    /**
     * True from the first ResizeStart of a burst until the end timer fires, so a burst emits a
     * single start.
     */
    private boolean isResizing;
    /**
     * False until the first non-zero layout is recorded; cleanup resets it so a later Init takes a
     * fresh baseline without firing.
     */
    private boolean hasLayoutBaseline;
    private int lastLayoutWidthPx;
    private int lastLayoutHeightPx;
    private int lastSystemInsetTopPx;
    private int lastSystemInsetBottomPx;
    private int lastSystemInsetLeftPx;
    private int lastSystemInsetRightPx;

    public WindowResizeListener(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "WindowResizeListener";
    }

    @ReactMethod
    public void addListener(String eventName) {
        // No-op; events are sent through the device event emitter.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // No-op; events are sent through the device event emitter.
    }

    @ReactMethod
    public void Init() {
        // Repeat calls are ignored until cleanup clears the flag.
        if (initialized) {
            return;
        }
        initialized = true;

        reactContext.addLifecycleEventListener(this);
        registerConfigurationChangeReceiver();
        // Init runs on the native modules thread; the views are touched on the main thread only.
        resizeEndHandler.post(() -> attachWindowListeners());
    }

    @ReactMethod
    public void getWindowSize(Promise promise) {
        promise.resolve(buildPayload());
    }

    private void registerConfigurationChangeReceiver() {
        if (configurationChangeReceiver != null) {
            return;
        }

        configurationChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                    notifyResizeStart();
                    // Re-attaches on the main looper so the listeners bind to whatever content
                    // view the current activity has after the change.
                    resizeEndHandler.post(() -> attachWindowListeners());
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        reactContext.registerReceiver(configurationChangeReceiver, filter);
    }

    private void unregisterConfigurationChangeReceiver() {
        if (configurationChangeReceiver == null) {
            return;
        }

        try {
            reactContext.unregisterReceiver(configurationChangeReceiver);
        } catch (IllegalArgumentException ignored) {
            // Receiver was already removed.
        }
        configurationChangeReceiver = null;
    }

    private void attachWindowListeners() {
        Activity activity = reactContext.getCurrentActivity();
        // Returns quietly with no activity or content view; onHostResume or the next configuration
        // change tries again.
        if (activity == null) {
            return;
        }

        View contentView = activity.findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }

        // Detaching first keeps at most one layout listener and one insets listener, even when
        // attach runs from Init, resume and broadcasts in turn.
        detachWindowListeners();
        trackedContentView = contentView;
        // Records the current insets as baseline so the insets listener's first call fires only on
        // a real change.
        captureSystemInsets(contentView);

        layoutListener = this::onContentLayoutChanged;
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, insets) -> {
            boolean systemInsetsChanged = didSystemInsetsChange(insets);
            if (systemInsetsChanged) {
                notifyResizeStart();
            }
            // Delegates to the default handling so installing this listener doesn't change how the
            // view applies the insets.
            return ViewCompat.onApplyWindowInsets(view, insets);
        });
    }

    private void detachWindowListeners() {
        if (trackedContentView != null) {
            if (layoutListener != null) {
                trackedContentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            ViewCompat.setOnApplyWindowInsetsListener(trackedContentView, null);
        }
        trackedContentView = null;
        layoutListener = null;
    }

    private void captureSystemInsets(View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets == null) {
            // With no root insets available, the previous values stay as the baseline.
            return;
        }

        Insets systemInsets = getSystemInsets(insets);
        lastSystemInsetTopPx = systemInsets.top;
        lastSystemInsetBottomPx = systemInsets.bottom;
        lastSystemInsetLeftPx = systemInsets.left;
        lastSystemInsetRightPx = systemInsets.right;
    }

    private boolean didSystemInsetsChange(WindowInsetsCompat insets) {
        Insets systemInsets = getSystemInsets(insets);
        boolean changed =
            systemInsets.top != lastSystemInsetTopPx ||
            systemInsets.bottom != lastSystemInsetBottomPx ||
            systemInsets.left != lastSystemInsetLeftPx ||
            systemInsets.right != lastSystemInsetRightPx;

        // Stores the new values even when unchanged, so each call compares against the last insets
        // seen.
        lastSystemInsetTopPx = systemInsets.top;
        lastSystemInsetBottomPx = systemInsets.bottom;
        lastSystemInsetLeftPx = systemInsets.left;
        lastSystemInsetRightPx = systemInsets.right;
        return changed;
    }

    private Insets getSystemInsets(WindowInsetsCompat insets) {
        // Covers system bars and display cutout only, so a change in the keyboard inset alone is
        // not counted here.
        return insets.getInsets(
            WindowInsetsCompat.Type.systemBars() |
            WindowInsetsCompat.Type.displayCutout()
        );
    }

    private void onContentLayoutChanged() {
        if (reactContext.getCurrentActivity() == null || trackedContentView == null) {
            return;
        }

        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(trackedContentView);
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
            // Ignore keyboard-driven height changes.
            return;
        }

        int widthPx = trackedContentView.getWidth();
        int heightPx = trackedContentView.getHeight();
        // Zero-size views appear before the first layout; they neither set the baseline nor count
        // as a resize.
        if (widthPx <= 0 || heightPx <= 0) {
            return;
        }

        // The first real size only sets the baseline, so attaching never reports a resize by
        // itself.
        if (!hasLayoutBaseline) {
            hasLayoutBaseline = true;
            lastLayoutWidthPx = widthPx;
            lastLayoutHeightPx = heightPx;
            return;
        }

        // Tolerates one pixel of jitter per axis: 1080x2000 then 1081x2001 is ignored, while
        // 1080x2003 updates the baseline and signals.
        if (Math.abs(widthPx - lastLayoutWidthPx) <= 1 &&
            Math.abs(heightPx - lastLayoutHeightPx) <= 1) {
            return;
        }

        lastLayoutWidthPx = widthPx;
        lastLayoutHeightPx = heightPx;
        notifyResizeStart();
    }

    private void notifyResizeStart() {
        // Signals arriving before Init or after cleanup are dropped.
        if (!initialized) {
            return;
        }

        if (!isResizing) {
            isResizing = true;
            sendEvent(RESIZE_START, buildPayload());
        }
        // Re-arming on every signal debounces the end: signals at 0, 200 and 450 ms give one
        // ResizeStart at 0 and one ResizeEnd near 750 ms.
        armResizeEndTimer();
    }

    private void armResizeEndTimer() {
        // Only the latest runnable may stay queued.
        if (resizeEndRunnable != null) {
            resizeEndHandler.removeCallbacks(resizeEndRunnable);
        }

        resizeEndRunnable = () -> {
            if (!isResizing) {
                return;
            }
            isResizing = false;

            // Refresh Dimensions and DeviceInfo values before reporting the end.
            refreshReactNativeDimensions();
            sendEvent(RESIZE_END, buildPayload());
        };

        resizeEndHandler.postDelayed(resizeEndRunnable, RESIZE_END_DELAY_MS);
    }

    private void refreshReactNativeDimensions() {
        Activity activity = reactContext.getCurrentActivity();
        if (activity != null) {
            // Updates the held display metrics from the activity before DeviceInfoModule emits, so
            // the dimensions it sends are current.
            DisplayMetricsHolder.initDisplayMetrics(activity);
        }

        DeviceInfoModule deviceInfoModule = reactContext.getNativeModule(DeviceInfoModule.class);
        if (deviceInfoModule != null) {
            deviceInfoModule.emitUpdateDimensionsEvent();
        }
    }

    private WritableMap buildPayload() {
        WritableMap payload = Arguments.createMap();

        Activity activity = reactContext.getCurrentActivity();
        if (activity == null) {
            // Without an activity the payload reports 0 by 0 instead of failing.
            payload.putDouble("width", 0);
            payload.putDouble("height", 0);
            return payload;
        }

        // Refreshing metrics first makes the dp conversion below use the current density.
        DisplayMetricsHolder.initDisplayMetrics(activity);
        View contentView = activity.findViewById(android.R.id.content);
        // Uses the content view's size once laid out, otherwise falls back to the full display
        // size in pixels.
        int widthPx = contentView != null && contentView.getWidth() > 0
            ? contentView.getWidth()
            : activity.getResources().getDisplayMetrics().widthPixels;
        int heightPx = contentView != null && contentView.getHeight() > 0
            ? contentView.getHeight()
            : activity.getResources().getDisplayMetrics().heightPixels;

        // Example: 1080 px at density 2.625 gives about 411.4 dp.
        payload.putDouble("width", PixelUtil.toDIPFromPixel(widthPx));
        payload.putDouble("height", PixelUtil.toDIPFromPixel(heightPx));
        return payload;
    }

    private void sendEvent(String eventName, WritableMap payload) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, payload);
    }

    @Override
    public void onHostResume() {
        attachWindowListeners();
    }

    @Override
    public void onHostPause() {
        // Pausing removes only the view listeners; the receiver and lifecycle registration stay,
        // so resume can reattach.
        detachWindowListeners();
    }

    @Override
    public void onHostDestroy() {
        cleanup();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        cleanup();
    }

    /**
     * Undoes Init entirely, so a later Init call starts over with new listeners and a fresh layout
     * baseline.
     */
    private void cleanup() {
        detachWindowListeners();
        unregisterConfigurationChangeReceiver();

        if (resizeEndRunnable != null) {
            resizeEndHandler.removeCallbacks(resizeEndRunnable);
            resizeEndRunnable = null;
        }

        reactContext.removeLifecycleEventListener(this);
        initialized = false;
        // Cleared together with the cancelled timer, so a burst cut off here emits no ResizeEnd.
        isResizing = false;
        hasLayoutBaseline = false;
    }
}
