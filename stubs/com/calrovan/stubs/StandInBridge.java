package com.calrovan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.calrovan.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for React Native's bridge: the CatalystInstance that runs the JavaScript engine through
 * JNI, which cannot run on the JVM. It launches MainActivity through the app's Application, gives a
 * ReactApplicationContext bound to that activity, answers getNativeModule from the packages the
 * app's ReactNativeHost registers, records every call the native side makes into JavaScript
 * (RCTDeviceEventEmitter.emit, RCTEventEmitter.receiveEvent, ...) and plays the step React Native
 * takes once the JS has loaded. Robolectric takes the shadows of this folder from
 * robolectric.properties.
 */
public class StandInBridge {
    /** One call into JavaScript: the JS module's method and its arguments. */
    public static class JsCall {
        public final String method;
        public final Object[] args;

        JsCall(String method, Object[] args) {
            this.method = method;
            this.args = args == null ? new Object[0] : args;
        }
    }

    public final MainActivity activity;
    public final ReactApplicationContext context;
    public final List<JsCall> jsCalls = new ArrayList<>();
    /** Told of each call into JavaScript as it is made, so that a test can act at that moment. */
    public Consumer<JsCall> onJsCall = jsCall -> { };
    private final ReactInstanceManager reactInstanceManager;
    private final List<NativeModule> modules = new ArrayList<>();

    /** Launches MainActivity to RESUMED and binds a React context to it. */
    public static StandInBridge launch() {
        // The JNI libraries cannot load here; test mode keeps SoLoader from looking for them.
        SoLoader.setInTestMode();
        // Each launch plays a new process: React Native measures the display again.
        DisplayMetricsHolder.setScreenDisplayMetrics(null);
        DisplayMetricsHolder.setWindowDisplayMetrics(null);
        return new StandInBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private StandInBridge(MainActivity activity) {
        this.activity = activity;
        this.reactInstanceManager =
            ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        // As on a device, the app's external files lie under Android/data of the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
            activity.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().toPath());
        this.context = new ReactApplicationContext(activity.getApplicationContext());
        context.initializeWithInstance(proxy(CatalystInstance.class, (p, method, args) -> {
            switch (method.getName()) {
                case "getJSModule":
                    return proxy((Class<?>) args[0], (jsModule, call, callArgs) -> {
                        JsCall jsCall = new JsCall(call.getName(), callArgs);
                        jsCalls.add(jsCall);
                        onJsCall.accept(jsCall);
                        return null;
                    });
                case "getNativeModule":
                    return args[0] instanceof Class ? nativeModule((Class<?>) args[0]) : null;
                case "getReactQueueConfiguration":
                    MessageQueueThread queue = proxy(MessageQueueThread.class, (q, call, callArgs) -> {
                        if (call.getName().equals("runOnQueue")) {
                            return new Handler(Looper.getMainLooper()).post((Runnable) callArgs[0]);
                        }
                        return call.getName().equals("isOnThread")
                            ? Looper.myLooper() == Looper.getMainLooper()
                            : defaultValue(call.getReturnType());
                    });
                    return proxy(ReactQueueConfiguration.class, (c, call, callArgs) ->
                        call.getReturnType() == MessageQueueThread.class ? queue : null);
                default:
                    return defaultValue(method.getReturnType());
            }
        }));
        context.onHostResume(activity);
    }

    /** The module of this class as the app's packages register it, made once per bridge. */
    public <T> T nativeModule(Class<T> moduleClass) {
        if (modules.isEmpty()) {
            for (ReactPackage reactPackage : reactInstanceManager.getPackages()) {
                if (!(reactPackage instanceof TurboReactPackage)) {
                    modules.addAll(reactPackage.createNativeModules(context));
                }
            }
        }
        for (NativeModule module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        // React Native's own package makes its modules on demand, by the name they carry.
        ReactModule annotation = moduleClass.getAnnotation(ReactModule.class);
        for (ReactPackage reactPackage : reactInstanceManager.getPackages()) {
            if (annotation != null && reactPackage instanceof TurboReactPackage) {
                NativeModule module = ((TurboReactPackage) reactPackage).getModule(annotation.name(), context);
                if (moduleClass.isInstance(module)) {
                    modules.add(module);
                    return moduleClass.cast(module);
                }
            }
        }
        return null;
    }

    /** What React Native does once the JS bundle has loaded: it tells the registered listeners. */
    @SuppressWarnings("unchecked")
    public void jsLoaded() throws ReflectiveOperationException {
        Field field = ReactInstanceManager.class.getDeclaredField("mReactInstanceEventListeners");
        field.setAccessible(true);
        for (ReactInstanceEventListener listener
                : new ArrayList<>((Collection<ReactInstanceEventListener>) field.get(reactInstanceManager))) {
            listener.onReactContextInitialized(context);
        }
        idle();
    }

    /** Runs what is due on the main thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payloads of the device events emitted under this name, in order. */
    public List<Object> emitted(String eventName) {
        List<Object> payloads = new ArrayList<>();
        for (JsCall call : jsCalls) {
            if (call.method.equals("emit") && eventName.equals(call.args[0])) {
                payloads.add(call.args.length > 1 ? call.args[1] : null);
            }
        }
        return payloads;
    }

    /** The view events sent to JavaScript, each as "viewId:eventName". */
    public List<String> viewEvents() {
        List<String> events = new ArrayList<>();
        for (JsCall call : jsCalls) {
            if (call.method.equals("receiveEvent")) {
                events.add(call.args[0] + ":" + call.args[1]);
            }
        }
        return events;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object defaultValue(Class<?> type) {
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
