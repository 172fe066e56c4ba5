/*
 * Turns touches and hover on a React Native view group into press feedback and events for
 * JavaScript. onTouchEvent schedules the pressIn and pressOut runnables on a main-looper Handler
 * with the configured delays. pressIn dims the view to activeOpacity, and pressOut restores the
 * alpha it saw before dimming; each sends its event through sendEvent. The setters only store
 * values that the next touch reads, and the disabled flag makes both the touch and hover handlers
 * decline events. Corner radii are converted from dp to px before they reach ReactViewGroup.
 */
package com.calrovan.modules;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewBackgroundDrawable.BorderRadiusLocation;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * A touchable container: while pressed it shows at activeOpacity, and it sends topPressIn,
 * topPressOut, topPress, topHoverIn and topHoverOut to JavaScript for its own view id.
 */
public class HoverableTouchableView extends ReactViewGroup {
    private float activeOpacity = 0.2f;
    private int delayPressIn = 0;
    private int delayPressOut = 0;
    private boolean disabled = false;
    /**
     * The alpha that pressIn captures just before dimming, so pressOut returns the view to
     * whatever opacity it had, which is not necessarily 1.
     */
    private float restingOpacity = 1f;
    /**
     * True while pressIn has run without a matching pressOut; both touch branches check it so that
     * the press-in and press-out events stay paired.
     */
    private boolean pressedIn = false;
    /**
     * Bound to the main looper, so the delayed runnables change the view on the UI thread and can
     * still be cancelled with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable pressIn = new Runnable() {
        @Override
        public void run() {
            pressedIn = true;
            restingOpacity = getAlpha();
            setAlpha(activeOpacity);
            sendEvent("topPressIn");
        }
    };

    private final Runnable pressOut = new Runnable() {
        @Override
        public void run() {
            pressedIn = false;
            setAlpha(restingOpacity);
            sendEvent("topPressOut");
        }
    };

    public HoverableTouchableView(Context context) {
        super(context);
    }

    public void setActiveOpacity(float activeOpacity) {
        this.activeOpacity = activeOpacity;
    }

    public void setDelayPressIn(int delay) {
        this.delayPressIn = delay;
    }

    public void setDelayPressOut(int delay) {
        this.delayPressOut = delay;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Radii arrive in dp, like React Native's other layout values; ReactViewGroup takes px.
     */
    @Override
    public void setBorderRadius(float borderRadius) {
        super.setBorderRadius(PixelUtil.toPixelFromDIP(borderRadius));
    }

    /**
     * Calls the two-argument overload, which is not overridden here, so each corner radius goes
     * through the dp-to-px conversion exactly once.
     */
    public void setBorderTopLeftRadius(float radius) {
        setBorderRadius(PixelUtil.toPixelFromDIP(radius), BorderRadiusLocation.TOP_LEFT.ordinal());
    }

    public void setBorderTopRightRadius(float radius) {
        setBorderRadius(PixelUtil.toPixelFromDIP(radius), BorderRadiusLocation.TOP_RIGHT.ordinal());
    }

    public void setBorderBottomLeftRadius(float radius) {
        setBorderRadius(PixelUtil.toPixelFromDIP(radius), BorderRadiusLocation.BOTTOM_LEFT.ordinal());
    }

    public void setBorderBottomRightRadius(float radius) {
        setBorderRadius(PixelUtil.toPixelFromDIP(radius), BorderRadiusLocation.BOTTOM_RIGHT.ordinal());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed, so a parent can take it and no press
        // events fire.
        if (disabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press-out still waiting for its delay ends the earlier press first.
                if (pressedIn) {
                    handler.removeCallbacks(pressOut);
                    pressOut.run();
                }
                handler.postDelayed(pressIn, delayPressIn);
                // Claiming the down event is what makes Android send the later move, up and cancel
                // events of the same gesture to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release before the press-in delay ran still gives press-in before press-out.
                handler.removeCallbacks(pressIn);
                if (!pressedIn) {
                    pressIn.run();
                }
                handler.postDelayed(pressOut, delayPressOut);
                // The coordinates are relative to this view, so a release counts as inside only
                // within 0..width by 0..height, edges included.
                boolean inside = event.getX() >= 0 && event.getX() <= getWidth()
                    && event.getY() >= 0 && event.getY() <= getHeight();
                // A cancel, or a release outside the view, still ends the press but sends no
                // topPress.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && inside) {
                    sendEvent("topPress");
                }
                return true;
            default:
                // Moves and other actions are consumed too, so the rest of the gesture stays with
                // this view.
                return true;
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (disabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
            sendEvent("topHoverIn");
        } else if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
            sendEvent("topHoverOut");
        }
        return true;
    }

    /**
     * The view's id is the target passed to RCTEventEmitter, and each event carries an empty map;
     * the cast throws unless getContext returns a ReactContext.
     */
    private void sendEvent(String eventName) {
        ((ReactContext) getContext())
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), eventName, Arguments.createMap());
    }
}
