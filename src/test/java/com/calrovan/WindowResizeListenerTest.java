/*
 * Tests WindowResizeListener by laying out the activity's content view at new sizes and
 * dispatching a global layout, while moving the main looper's clock by hand. The qualifiers start
 * the window at 360 by 800 dp with density 3. A burst of resizes must produce one ResizeStart with
 * the first new size in dp, one ResizeEnd with the last size 300 ms after the last change, and one
 * didUpdateDimensions. getWindowSize must then report the final height.
 */
package com.calrovan;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.calrovan.modules.WindowResizeListener;
import com.calrovan.stubs.StandInBridge;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.deviceinfo.DeviceInfoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class WindowResizeListenerTest {

    private static void resize(View content, int width, int height) {
        content.layout(0, 0, width, height);
        // layout alone notifies no listener; dispatchOnGlobalLayout calls the ones added to the
        // tree observer.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void sizeChangesGiveOneStartAndOneEndInDp() {
        StandInBridge bridge = StandInBridge.launch();
        // JavaScript reads the Dimensions constants when it starts.
        bridge.nativeModule(DeviceInfoModule.class).getConstants();
        WindowResizeListener listener = bridge.nativeModule(WindowResizeListener.class);
        listener.Init();
        bridge.idle();
        View content = bridge.activity.findViewById(android.R.id.content);
        // 1080 by 2400 pixels at density 3 is 360 by 800 dp, the configured size, so this layout
        // is no change and adds no ResizeStart.
        resize(content, 1080, 2400);

        RuntimeEnvironment.setQualifiers("+w300dp-h600dp");
        // 900 by 1800 pixels is 300 by 600 dp, matching the new qualifiers.
        resize(content, 900, 1800);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // 1500 pixels is 500 dp; this second change comes 200 ms after the first.
        resize(content, 900, 1500);
        // At 299 ms after the last change the 300 ms wait has not passed, so no ResizeEnd has been
        // sent yet.
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertEquals(1, bridge.emitted("ResizeStart").size());
        ReadableMap start = (ReadableMap) bridge.emitted("ResizeStart").get(0);
        assertEquals(300, start.getDouble("width"), 0.01);
        assertEquals(600, start.getDouble("height"), 0.01);
        assertEquals(0, bridge.emitted("ResizeEnd").size());

        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, bridge.emitted("ResizeEnd").size());
        ReadableMap end = (ReadableMap) bridge.emitted("ResizeEnd").get(0);
        assertEquals(300, end.getDouble("width"), 0.01);
        // The end height of 500 comes from the laid-out content view (1500 / 3), not from the 600
        // dp qualifier.
        assertEquals(500, end.getDouble("height"), 0.01);
        assertEquals(1, bridge.emitted("didUpdateDimensions").size());

        RecordingPromise size = new RecordingPromise();
        listener.getWindowSize(size.promise);
        assertEquals(500, size.map().getDouble("height"), 0.01);
    }
}
