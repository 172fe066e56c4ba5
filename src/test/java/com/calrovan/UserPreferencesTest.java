/*
 * Tests UserPreferences: the style and build-type promises, and theme observation, which emits
 * onThemeChanged events read back from the bridge's recorded calls. Night mode is switched with
 * Robolectric qualifiers. Changes reach the module through a configuration-change broadcast and a
 * run of the main looper. The tests check that stopping ends the emissions, also when JavaScript
 * restarts observation during an emit.
 */
package com.calrovan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calrovan.modules.UserPreferences;
import com.calrovan.stubs.StandInBridge;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {

    private static List<String> themes(StandInBridge bridge) {
        List<String> themes = new ArrayList<>();
        // Each payload is cast to ReadableMap, so a payload of any other type throws
        // ClassCastException.
        for (Object payload : bridge.emitted("onThemeChanged")) {
            themes.add(((ReadableMap) payload).getString("theme"));
        }
        return themes;
    }

    @Test
    public void reportsTheNightModeAndTheBuildType() {
        StandInBridge bridge = StandInBridge.launch();
        UserPreferences preferences = bridge.nativeModule(UserPreferences.class);
        RecordingPromise light = new RecordingPromise();
        preferences.getStylePreferences(light.promise);
        assertEquals("Light", light.map().getString("theme"));

        // "+night" adds the night qualifier to the current configuration, which turns the reported
        // theme to Dark.
        RuntimeEnvironment.setQualifiers("+night");
        RecordingPromise dark = new RecordingPromise();
        preferences.getStylePreferences(dark.promise);
        assertEquals("Dark", dark.map().getString("theme"));

        RecordingPromise buildType = new RecordingPromise();
        preferences.getPreferredBuildType(buildType.promise);
        // The build type resolves as a plain string, not as a map.
        assertEquals("Beta", buildType.value);
    }

    @Test
    public void observationEmitsEachThemeChangeUntilStopped() {
        StandInBridge bridge = StandInBridge.launch();
        UserPreferences preferences = bridge.nativeModule(UserPreferences.class);
        preferences.startThemeObservation(new RecordingPromise().promise);
        // The first theme appears only once the main looper runs, so the start posts its first
        // check instead of emitting at once.
        bridge.idle();
        assertEquals(Arrays.asList("Light"), themes(bridge));

        RuntimeEnvironment.setQualifiers("+night");
        // A configuration-change broadcast, followed by an idle, is enough to bring the new Dark
        // theme.
        bridge.context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        bridge.idle();
        assertEquals(Arrays.asList("Light", "Dark"), themes(bridge));

        RuntimeEnvironment.setQualifiers("+notnight");
        RecordingPromise stopped = new RecordingPromise();
        preferences.stopThemeObservation(stopped.promise);
        // Stopping resolves with true.
        assertEquals(true, stopped.value);
        bridge.context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Moving the clock five seconds runs every task still posted; the list staying at two
        // themes shows none of them emits after the stop.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Light", "Dark"), themes(bridge));
    }

    @Test
    public void aRestartDuringACheckLeavesOneLoopThatStops() {
        StandInBridge bridge = StandInBridge.launch();
        UserPreferences preferences = bridge.nativeModule(UserPreferences.class);
        // JavaScript stops and restarts observation while the first check is emitting its theme.
        bridge.onJsCall = call -> {
            bridge.onJsCall = next -> { };
            preferences.stopThemeObservation(new RecordingPromise().promise);
            preferences.startThemeObservation(new RecordingPromise().promise);
        };
        preferences.startThemeObservation(new RecordingPromise().promise);
        bridge.idle();

        // After this final stop, the night switch and five seconds of looper time add nothing, so
        // neither the first loop nor the one restarted inside the callback keeps running.
        preferences.stopThemeObservation(new RecordingPromise().promise);
        RuntimeEnvironment.setQualifiers("+night");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Light"), themes(bridge));
    }
}
