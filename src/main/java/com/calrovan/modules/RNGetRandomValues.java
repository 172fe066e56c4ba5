package com.calrovan.modules;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.security.SecureRandom;

/**
 * Native half of JavaScript's crypto.getRandomValues: cryptographically random bytes, as base64.
 */
public class RNGetRandomValues extends ReactContextBaseJavaModule {
    private final SecureRandom secureRandom = new SecureRandom();

    public RNGetRandomValues(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "RNGetRandomValues";
    }

    /**
     * Called synchronously from JavaScript, which decodes the answer into its typed array.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getRandomBase64(int byteLength) {
        byte[] data = new byte[byteLength];
        secureRandom.nextBytes(data);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
