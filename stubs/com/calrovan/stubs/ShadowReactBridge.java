package com.calrovan.stubs;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's loader of its JNI library, which cannot load on the JVM: nothing is
 * loaded, so React Native keeps treating its native side as absent (its markers stay in Java).
 */
@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {
    }
}
