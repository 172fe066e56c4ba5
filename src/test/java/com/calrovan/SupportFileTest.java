/*
 * Calls SupportFile.getDeviceInfo with a recording promise and checks that the resolved map has
 * all nine named sections, plus a few values taken from the app's package and build, the platform
 * and the display.
 */
package com.calrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovan.modules.SupportFile;
import com.calrovan.stubs.StandInBridge;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportFileTest {

    @Test
    public void deviceInfoHasEverySection() {
        StandInBridge bridge = StandInBridge.launch();
        RecordingPromise info = new RecordingPromise();
        bridge.nativeModule(SupportFile.class).getDeviceInfo(info.promise);
        // The map is read right after the call, so getDeviceInfo must resolve before it returns;
        // otherwise map() is null and hasKey throws NullPointerException.
        ReadableMap map = info.map();
        for (String section : new String[] {"device", "os", "app", "memory", "storage", "display", "features",
                "battery", "locale"}) {
            assertTrue(section, map.hasKey(section));
        }
        assertEquals("com.calrovan", map.getMap("app").getString("packageName"));
        assertEquals("0.9.996.11219", map.getMap("app").getString("versionName"));
        // versionCode is compared as a string, not as an int.
        assertEquals("11219", map.getMap("app").getString("versionCode"));
        assertEquals("android", map.getMap("os").getString("platform"));
        // Only a positive pixel width is required, since the exact value depends on Robolectric's
        // default display.
        assertTrue(map.getMap("display").getInt("widthPx") > 0);
    }
}
