package com.calrovan.stubs;

import android.util.DisplayMetrics;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the part of React Native's DisplayMetricsHolder that builds its JNI-backed map: the
 * same Dimensions map (window and screen sizes in physical pixels) as a Java-only map.
 */
@Implements(DisplayMetricsHolder.class)
public class ShadowDisplayMetricsHolder {
    @Implementation
    protected static WritableMap getDisplayMetricsWritableMap(double fontScale) {
        JavaOnlyMap result = new JavaOnlyMap();
        result.putMap("windowPhysicalPixels", physicalPixels(DisplayMetricsHolder.getWindowDisplayMetrics(), fontScale));
        result.putMap("screenPhysicalPixels", physicalPixels(DisplayMetricsHolder.getScreenDisplayMetrics(), fontScale));
        return result;
    }

    private static WritableMap physicalPixels(DisplayMetrics metrics, double fontScale) {
        return JavaOnlyMap.of("width", metrics.widthPixels, "height", metrics.heightPixels,
            "scale", (double) metrics.density, "fontScale", fontScale, "densityDpi", metrics.densityDpi);
    }
}
