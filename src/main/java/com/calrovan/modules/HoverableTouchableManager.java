/*
 * Registers the native view type RCTHoverableTouchable with React Native, creating a
 * HoverableTouchableView for each instance. Every prop setter forwards its value unchanged to the
 * view's matching setter. The default in each @ReactProp annotation is what the view receives when
 * JavaScript omits or clears that prop. The exported event map links the native top-prefixed event
 * names to JavaScript callback props, so events the view emits reach the listed handlers.
 */
package com.calrovan.modules;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class HoverableTouchableManager extends ViewGroupManager<HoverableTouchableView> {
    private static final String REACT_CLASS = "RCTHoverableTouchable";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected HoverableTouchableView createViewInstance(ThemedReactContext reactContext) {
        return new HoverableTouchableView(reactContext);
    }

    /**
     * The declared default is applied again whenever JavaScript removes the prop, not only when
     * the view is created.
     */
    @ReactProp(name = "activeOpacity", defaultFloat = 0.2f)
    public void setActiveOpacity(HoverableTouchableView view, float activeOpacity) {
        view.setActiveOpacity(activeOpacity);
    }

    /**
     * Both press delays reach the view as ints and default to 0.
     */
    @ReactProp(name = "delayPressIn", defaultInt = 0)
    public void setDelayPressIn(HoverableTouchableView view, int delay) {
        view.setDelayPressIn(delay);
    }

    @ReactProp(name = "delayPressOut", defaultInt = 0)
    public void setDelayPressOut(HoverableTouchableView view, int delay) {
        view.setDelayPressOut(delay);
    }

    /**
     * Passed straight to the view, which decides how disabled affects presses and hover.
     */
    @ReactProp(name = "disabled", defaultBoolean = false)
    public void setDisabled(HoverableTouchableView view, boolean disabled) {
        view.setDisabled(disabled);
    }

    /**
     * The radius setters override the base manager's versions and hand each value to the view
     * instead.
     */
    @Override
    @ReactProp(name = "borderRadius", defaultFloat = 0f)
    public void setBorderRadius(HoverableTouchableView view, float borderRadius) {
        view.setBorderRadius(borderRadius);
    }

    @Override
    @ReactProp(name = "borderTopLeftRadius", defaultFloat = 0f)
    public void setBorderTopLeftRadius(HoverableTouchableView view, float borderTopLeftRadius) {
        view.setBorderTopLeftRadius(borderTopLeftRadius);
    }

    @Override
    @ReactProp(name = "borderTopRightRadius", defaultFloat = 0f)
    public void setBorderTopRightRadius(HoverableTouchableView view, float borderTopRightRadius) {
        view.setBorderTopRightRadius(borderTopRightRadius);
    }

    @Override
    @ReactProp(name = "borderBottomLeftRadius", defaultFloat = 0f)
    public void setBorderBottomLeftRadius(HoverableTouchableView view, float borderBottomLeftRadius) {
        view.setBorderBottomLeftRadius(borderBottomLeftRadius);
    }

    @Override
    @ReactProp(name = "borderBottomRightRadius", defaultFloat = 0f)
    public void setBorderBottomRightRadius(HoverableTouchableView view, float borderBottomRightRadius) {
        view.setBorderBottomRightRadius(borderBottomRightRadius);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        // Each key is the event name the native side dispatches, and registrationName is the
        // JavaScript prop that receives it.
        builder.put("topPress", MapBuilder.of("registrationName", "onPress"));
        builder.put("topPressIn", MapBuilder.of("registrationName", "onPressIn"));
        builder.put("topPressOut", MapBuilder.of("registrationName", "onPressOut"));
        // Hover events arrive in JavaScript under the mouse-style names onMouseEnter and
        // onMouseLeave.
        builder.put("topHoverIn", MapBuilder.of("registrationName", "onMouseEnter"));
        builder.put("topHoverOut", MapBuilder.of("registrationName", "onMouseLeave"));
        return builder.build();
    }
}
