// Stand-in for the React Native host (not run on a JVM): just the members that the project calls.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Builds one ReactApplicationContext and the modules of every package, as the host does on start. */
public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public synchronized ReactApplicationContext getCurrentReactContext() {
        if (currentReactContext == null) {
            currentReactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : packages) {
                currentReactContext.getNativeModules().addAll(reactPackage.createNativeModules(currentReactContext));
            }
        }
        return currentReactContext;
    }
}
