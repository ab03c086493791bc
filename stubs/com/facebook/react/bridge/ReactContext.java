// Stand-in for the React Native host (not run on a JVM): just the members that the project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<NativeModule> modules = new ArrayList<>();
    /** Each event emitted to JS, as {name, params}; the host prints it too. */
    public final List<Object[]> emitted = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Unlike React Native, which hands these calls to the JavaScript side, this stub only prints
     * each call and records it in emitted; every method of the interface is routed to a single
     * emit(name, data) emitter.
     */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
            System.out.println("event " + name + ": " + data);
            emitted.add(new Object[]{name, data});
        };
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> method.invoke(emitter, args));
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public List<NativeModule> getNativeModules() {
        return modules;
    }

    public NativeModule getNativeModule(String name) {
        for (NativeModule module : modules) if (module.getName().equals(name)) return module;
        return null;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : listeners) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : listeners) listener.onHostPause();
    }

    /** As React Native: only the destruction of the current activity ends the host. */
    public void onHostDestroy(Activity activity) {
        if (activity != currentActivity) return;
        for (LifecycleEventListener listener : listeners) listener.onHostDestroy();
        currentActivity = null;
    }
}
