// Stand-in for the React Native host (not run on a JVM): just the members that the project calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
