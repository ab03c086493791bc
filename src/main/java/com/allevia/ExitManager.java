/*
 * Exposes to JavaScript, under the module name ExitManager, one call that closes the app: it
 * finishes the current activity on the UI thread and removes its task.
 */
package com.allevia;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class ExitManager extends ReactContextBaseJavaModule {

    public ExitManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ExitManager";
    }

    // Закрывает activity приложения
    @ReactMethod
    public void exitApp() {
        UiThreadUtil.runOnUiThread(() -> {
            Activity activity = getCurrentActivity();
            // With no activity in the foreground the call does nothing.
            if (activity != null) {
                activity.finishAndRemoveTask();
            }
        });
    }
}
