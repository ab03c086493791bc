/*
 * Exposes the shared AppLogManager singleton to JavaScript through React Native. Writes are
 * fire-and-forget, while the file operations answer through a Promise that resolves on success and
 * rejects with any thrown exception.
 */
package com.allevia.log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.util.List;

public class AppLogModule extends ReactContextBaseJavaModule {

    public AppLogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks callers.
        return "AppLogModule";
    }

    @ReactMethod
    public void write(int level, String message, String stackTrace) {
        // The raw integer from JavaScript becomes a LogLevel through fromInteger.
        LogLevel logLevel = LogLevel.fromInteger(level);
        AppLogManager.getInstance().write(logLevel, message, stackTrace);
    }

    @ReactMethod
    public void deleteArchivedFiles(Promise promise) {
        try {
            AppLogManager.getInstance().deleteArchivedFiles();
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject(error);
        }
    }

    @ReactMethod
    public void getLogFilePaths(Promise promise) {
        try {
            List<String> result = AppLogManager.getInstance().getLogFilePaths();

            // A Java List cannot cross the bridge, so the paths are copied into a WritableArray,
            // which arrives as a string array.
            WritableArray writableArray = Arguments.createArray();

            for (String item : result) {
                writableArray.pushString(item);
            }

            promise.resolve(writableArray);
        } catch (Exception error) {
            promise.reject(error);
        }
    }
}
