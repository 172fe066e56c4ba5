/*
 * Robolectric checks of app start-up through StandInBridge. The launched activity must be resumed,
 * use AppTheme and show a ReactRootView. The splash overlay must play a raw video, center-cropped
 * over the screen, until SplashScreenModule.hide removes it. CustomModulesPackage must register
 * its modules and one view manager in a fixed order.
 */
package com.calrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.lifecycle.Lifecycle;

import com.calrovan.SplashScreen.SplashScreenModule;
import com.calrovan.stubs.StandInBridge;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The qualifiers fix the screen at 360 by 800 dp at xxhdpi density, three pixels per dp, which
 * gives the 1080 by 2400 px overlay that the splash sizes below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class AppStartTest {

    @Test
    public void startsWithThemeAndReactRootView() {
        StandInBridge bridge = StandInBridge.launch();
        assertEquals(Lifecycle.State.RESUMED, bridge.activity.getLifecycle().getCurrentState());
        assertEquals(R.style.AppTheme, (int) shadowOf(bridge.activity).callGetThemeResId());
        ViewGroup content = bridge.activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ReactRootView);
    }

    /**
     * A MediaPlayer that reports a 1920 by 1080 video, which gives the crop calculation known
     * input without any real decoding.
     */
    private static MediaPlayer fullHd() {
        return new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 1920;
            }

            @Override
            public int getVideoHeight() {
                return 1080;
            }
        };
    }

    @Test
    public void splashPlaysCenterCroppedUntilHidden() throws Exception {
        StandInBridge bridge = StandInBridge.launch();
        ViewGroup content = bridge.activity.findViewById(android.R.id.content);
        bridge.jsLoaded();
        // The overlay is expected to be the last child of the content view, on top of the
        // ReactRootView.
        FrameLayout overlay = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        VideoView video = (VideoView) overlay.getChildAt(0);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals("android.resource://com.calrovan/raw/splash", shadowVideo.getVideoURIString());

        shadowVideo.getOnPreparedListener().onPrepared(fullHd());
        // Worked crop: the scale is max(1080/1920, 2400/1080) = 2.222, so the video becomes 1920 ×
        // 2.222 ≈ 4267 by 2400 px, wider than the 1080 px overlay, and its sides are cut.
        bridge.idle();
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        assertEquals(1080, overlay.getWidth());
        assertEquals(2400, overlay.getHeight());
        assertEquals(4267, video.getLayoutParams().width);
        assertEquals(2400, video.getLayoutParams().height);

        // Removal is checked only after idle, so any work that hide posts to the main looper has
        // run.
        bridge.nativeModule(SplashScreenModule.class).hide();
        bridge.idle();
        assertEquals(-1, content.indexOfChild(overlay));
    }

    @Test
    public void splashHiddenBeforeItsCropRuns() throws Exception {
        StandInBridge bridge = StandInBridge.launch();
        ViewGroup content = bridge.activity.findViewById(android.R.id.content);
        bridge.jsLoaded();
        FrameLayout overlay = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        // JavaScript asks to hide the splash just as the video gets ready.
        bridge.nativeModule(SplashScreenModule.class).hide();
        // Preparing the video after hide must neither throw nor bring the overlay back; the
        // assertion checks that it stays removed.
        shadowOf((VideoView) overlay.getChildAt(0)).getOnPreparedListener().onPrepared(fullHd());
        bridge.idle();
        assertEquals(-1, content.indexOfChild(overlay));
    }

    @Test
    public void registersEveryModuleAndTheViewManager() {
        StandInBridge bridge = StandInBridge.launch();
        CustomModulesPackage modulesPackage = new CustomModulesPackage();
        List<String> names = new ArrayList<>();
        for (NativeModule module : modulesPackage.createNativeModules(bridge.context)) {
            names.add(module.getName());
        }
        // The order is that of the list from createNativeModules, so a new module must be added to
        // this list at the same position.
        assertEquals(Arrays.asList("AppScreen", "FilePicker", "UserPreferences", "WindowResizeListener",
            "PiksAtad", "RNLogger", "FlircHidApi", "DatabaseManager", "SplashScreen", "RNGetRandomValues",
            "SupportFile"), names);
        List<ViewManager> managers = modulesPackage.createViewManagers(bridge.context);
        assertEquals(1, managers.size());
        assertEquals("RCTHoverableTouchable", managers.get(0).getName());
    }
}
