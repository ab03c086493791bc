/*
 * Application entry that keeps a React Native host whose only package is ReactConnector and whose
 * developer support is off, and that publishes the application context through a static field once
 * the application is created.
 */
package com.allevia;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Null until onCreate runs, so code that reads it earlier gets null.
     */
    public static Context mApplicationContext;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.singletonList(new ReactConnector());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplicationContext = getApplicationContext();
    }
}
