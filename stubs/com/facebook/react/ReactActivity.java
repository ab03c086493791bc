// Stand-in for the React Native host (not run on a JVM): just the members that the project calls.
package com.facebook.react;

import android.os.Bundle;

import androidx.core.app.ComponentActivity;

/** The host's activity: starts the React context after onCreate and tells it when the activity resumes and pauses. */
public abstract class ReactActivity extends ComponentActivity {
    protected String getMainComponentName() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactInstanceManager().getCurrentReactContext().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactNativeHost().getReactInstanceManager().getCurrentReactContext().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactNativeHost().getReactInstanceManager().getCurrentReactContext().onHostDestroy(this);
    }

    public void destroy() {
    }
}
