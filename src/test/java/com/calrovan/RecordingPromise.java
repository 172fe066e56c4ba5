/*
 * Makes a Promise through a dynamic proxy and keeps the resolved value, or the reject code and
 * message, along with how many times it was settled, so a test can read the outcome after calling
 * a module.
 */
package com.calrovan;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Proxy;

/** JavaScript's side of a Promise: records how the module settled it. */
public class RecordingPromise {
    public Object value;
    public String code;
    public String message;
    /**
     * Counts resolve and reject calls alike, so a value above 1 shows the promise was settled more
     * than once.
     */
    public int settled;
    public final Promise promise = (Promise) Proxy.newProxyInstance(
        Promise.class.getClassLoader(), new Class<?>[] {Promise.class}, (proxy, method, args) -> {
            if (method.getName().equals("resolve")) {
                value = args[0];
                settled++;
            } else if (method.getName().equals("reject")) {
                // Reject overloads differ in their arguments, so code and message are kept only
                // when those positions hold Strings and are null otherwise.
                code = args[0] instanceof String ? (String) args[0] : null;
                message = args.length > 1 && args[1] instanceof String ? (String) args[1] : null;
                settled++;
            }
            return null;
        });

    public ReadableMap map() {
        // Returns null while unresolved and throws ClassCastException if the value is not a map.
        return (ReadableMap) value;
    }
}
