/*
 * Shows a full-screen, looping video from the raw resource "splash" over the current activity's
 * content, and removes it when hide() is called. All state is static, so every instance of the
 * module shares one splash. show() from one instance and hide() from another act on the same
 * views. Both methods post their work to the UI thread. Once the media player is prepared,
 * applyVideoCenterCrop resizes the video view so that it covers the screen.
 */
package com.calrovan.SplashScreen;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class SplashScreenModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "SplashScreen";
    /**
     * Non-null exactly while a splash is attached; show() does nothing while it is set.
     */
    private static FrameLayout splashView = null;
    private static VideoView videoView = null;
    /**
     * The activity the splash was added to. hide() removes the splash from this activity's
     * content, not from whatever activity is current when hide() runs.
     */
    private static Activity currentActivity = null;

    public SplashScreenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void show() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashView == null) {
                    currentActivity = getCurrentActivity();
                    // With no current activity nothing is created and the fields stay null, so a
                    // later show() can try again.
                    if (currentActivity != null) {
                        // Create a FrameLayout as container for the video
                        splashView = new FrameLayout(currentActivity);
                        splashView.setBackgroundColor(Color.BLACK);

                        // Create VideoView
                        videoView = new VideoView(currentActivity);
                        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        );
                        videoView.setLayoutParams(videoParams);

                        // Set video URI from raw resources
                        String packageName = currentActivity.getPackageName();
                        // An android.resource URI of the form package/raw/name, which resolves to
                        // the raw resource named splash in this app's package.
                        String videoPath = "android.resource://" + packageName + "/raw/splash";
                        videoView.setVideoURI(Uri.parse(videoPath));

                        // Loop the video and start it once prepared
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Looping keeps the video playing until hide() stops it.
                                mp.setLooping(true);
                                // Scale video to have object-fit: cover behavior (center crop)
                                applyVideoCenterCrop(mp);
                                videoView.start();
                            }
                        });

                        // Add VideoView to container
                        splashView.addView(videoView);

                        // Add container to root layout
                        ViewGroup rootView = currentActivity.findViewById(android.R.id.content);
                        // As the last child added to the content frame, the container draws above
                        // the views already there.
                        rootView.addView(splashView);
                    }
                }
            }
        });
    }

    /**
     * Computes a size for the video view that covers the container while keeping the video's
     * aspect ratio, then centers it, so the overflow is cropped equally on both sides.
     */
    private void applyVideoCenterCrop(MediaPlayer mp) {
        if (videoView == null || splashView == null || mp == null) {
            return;
        }

        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();

        // A missing size, reported as zero or less, leaves the view at MATCH_PARENT, which
        // stretches the video instead of cropping it.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        // Wait for layout to be ready. hide() may clear the fields before this runs, so the task
        // keeps the views it was posted for.
        final FrameLayout container = splashView;
        final VideoView video = videoView;
        // Posting defers the measurement until after the container has been laid out; read
        // earlier, getWidth() and getHeight() can still be 0.
        container.post(new Runnable() {
            @Override
            public void run() {
                int containerWidth = container.getWidth();
                int containerHeight = container.getHeight();

                // If the container still has no size, the video keeps its full-size layout params.
                if (containerWidth <= 0 || containerHeight <= 0) {
                    return;
                }

                // Calculate aspect ratios
                float videoAspect = (float) videoWidth / (float) videoHeight;
                float containerAspect = (float) containerWidth / (float) containerHeight;

                // Calculate dimensions to cover the container (center crop)
                int newVideoWidth;
                int newVideoHeight;

                // Example: a 1920x1080 video (aspect 1.778) in a 1080x2340 container (aspect
                // 0.462) takes this branch. The height becomes 2340 and the width becomes
                // round(2340 × 1.778) = 4160, so the extra width falls outside the container.
                // Equal aspects go to the else branch.
                if (videoAspect > containerAspect) {
                    // Video is wider than container - fit to height
                    newVideoHeight = containerHeight;
                    newVideoWidth = Math.round(containerHeight * videoAspect);
                } else {
                    // Video is taller than container - fit to width
                    newVideoWidth = containerWidth;
                    // Example: a 1080x1920 video (aspect 0.5625) in a 1080x1920 container gives
                    // width 1080 and height round(1080 / 0.5625) = 1920, an exact fit.
                    newVideoHeight = Math.round(containerWidth / videoAspect);
                }

                // Update VideoView layout params to center crop
                FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                    newVideoWidth,
                    newVideoHeight
                );
                videoParams.gravity = Gravity.CENTER;
                video.setLayoutParams(videoParams);
            }
        });
    }

    @ReactMethod
    public void hide() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If nothing is shown, hide() does nothing, so repeated calls do no harm.
                if (splashView != null && currentActivity != null) {
                    // Stop and release video
                    if (videoView != null) {
                        // stopPlayback stops the video and releases its media player.
                        videoView.stopPlayback();
                        videoView = null;
                    }

                    ViewGroup rootView = currentActivity.findViewById(android.R.id.content);
                    rootView.removeView(splashView);
                    // Clearing both fields lets a later show() build a new splash.
                    splashView = null;
                    currentActivity = null;
                }
            }
        });
    }
}
