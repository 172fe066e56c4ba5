package com.calrovan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric (the Android host here) through the manifest's
 * Application, plays the React runtime's part with StandInBridge, and prints what the screen holds.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInBridge bridge = StandInBridge.launch();
        System.out.println("MainActivity: " + bridge.activity.getLifecycle().getCurrentState());
        bridge.jsLoaded();
        ViewGroup content = bridge.activity.findViewById(android.R.id.content);
        System.out.println("content view children:");
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            System.out.println("  " + child.getClass().getName());
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof VideoView) {
                VideoView video = (VideoView) ((ViewGroup) child).getChildAt(0);
                System.out.println("    splash video: " + shadowOf(video).getVideoURIString());
            }
        }
    }
}
