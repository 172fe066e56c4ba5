package com.calrovan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.calrovan.modules.HoverableTouchableManager;
import com.calrovan.modules.HoverableTouchableView;
import com.calrovan.stubs.StandInBridge;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewBackgroundDrawable;
import com.facebook.react.views.view.ReactViewBackgroundDrawable.BorderRadiusLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class HoverableTouchableViewTest {
    private StandInBridge bridge;
    private HoverableTouchableManager manager;
    private HoverableTouchableView view;

    @Before
    public void setUp() {
        bridge = StandInBridge.launch();
        // The cast assumes the manager is the package's first view manager; any other type there
        // throws ClassCastException.
        manager = (HoverableTouchableManager) new CustomModulesPackage().createViewManagers(bridge.context).get(0);
        view = manager.createView(42, new ThemedReactContext(bridge.context, bridge.activity),
            props("opacity", 0.9, "activeOpacity", 0.5, "delayPressIn", 100, "delayPressOut", 200), null, null);
        // Bounds of 0 to 100 put x = 50 inside the view and x = 150 outside it.
        view.layout(0, 0, 100, 100);
    }

    private static ReactStylesDiffMap props(Object... keysAndValues) {
        return new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues));
    }

    private void touch(int action, float x) {
        // The y coordinate is fixed at 50, the vertical middle, so only x decides whether a touch
        // is inside; down time, event time and meta state are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
    }

    private void wait(int millis) {
        // idleFor moves the paused main looper's clock forward and runs each task that falls due,
        // so delays can be checked to the millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pressShowsActiveOpacityAfterTheDelaysAndSendsEvents() {
        touch(MotionEvent.ACTION_DOWN, 50);
        // At 99 ms the 100 ms press-in delay has not passed, so the resting opacity still shows;
        // one more millisecond reaches it.
        wait(99);
        assertEquals(0.9f, view.getAlpha(), 0.001f);
        wait(1);
        assertEquals(0.5f, view.getAlpha(), 0.001f);
        touch(MotionEvent.ACTION_UP, 50);
        // topPressIn and topPress are already sent at release, but topPressOut waits for the 200
        // ms press-out delay.
        assertEquals(Arrays.asList("42:topPressIn", "42:topPress"), bridge.viewEvents());
        wait(200);
        assertEquals(0.9f, view.getAlpha(), 0.001f);
        assertEquals(Arrays.asList("42:topPressIn", "42:topPress", "42:topPressOut"), bridge.viewEvents());
    }

    @Test
    public void releaseOutsideOrCancelGivesPressOutWithoutPress() {
        touch(MotionEvent.ACTION_DOWN, 50);
        // x = 150 lies past the right edge at 100, so this release gives no topPress.
        touch(MotionEvent.ACTION_UP, 150);
        touch(MotionEvent.ACTION_DOWN, 50);
        touch(MotionEvent.ACTION_CANCEL, 50);
        // 300 ms covers both the 100 ms and the 200 ms delay, so every pending event and opacity
        // change has run.
        wait(300);
        assertEquals(Arrays.asList("42:topPressIn", "42:topPressOut", "42:topPressIn", "42:topPressOut"),
            bridge.viewEvents());
        assertEquals(0.9f, view.getAlpha(), 0.001f);
    }

    @Test
    public void hoverSendsEnterAndExitUnlessDisabled() {
        view.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 50, 50, 0));
        view.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_EXIT, 50, 50, 0));
        assertEquals(Arrays.asList("42:topHoverIn", "42:topHoverOut"), bridge.viewEvents());

        // viewEvents reads jsCalls, so clearing it drops the events of the first half.
        bridge.jsCalls.clear();
        manager.updateProperties(view, props("disabled", true));
        view.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 50, 50, 0));
        touch(MotionEvent.ACTION_DOWN, 50);
        touch(MotionEvent.ACTION_UP, 50);
        wait(300);
        assertEquals(Collections.emptyList(), bridge.viewEvents());
        assertEquals(0.9f, view.getAlpha(), 0.001f);
    }

    @Test
    public void borderRadiiArriveInDp() {
        manager.updateProperties(view, props("borderRadius", 4.0, "borderTopLeftRadius", 10.0));
        ReactViewBackgroundDrawable background = (ReactViewBackgroundDrawable) view.getBackground();
        // 4 dp times density 3 gives 12 pixels, and the 10 dp top-left radius gives 30 pixels.
        assertEquals(12f, background.getFullBorderRadius(), 0.001f);
        assertEquals(30f, background.getBorderRadius(BorderRadiusLocation.TOP_LEFT), 0.001f);
    }
}
