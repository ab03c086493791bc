// Stand-in for the React Native host (not run on a JVM): just the members that the project calls.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map kept in Java; its toString is the JSON that the JS side would get. */
public class WritableNativeMap implements WritableMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    public boolean hasKey(String name) { return values.containsKey(name); }

    public String getString(String name) { return (String) values.get(name); }

    /**
     * Missing keys throw NullPointerException here and in getInt; React Native throws
     * NoSuchKeyException.
     */
    public boolean getBoolean(String name) { return (Boolean) values.get(name); }

    public int getInt(String name) { return ((Number) values.get(name)).intValue(); }

    public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }

    public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }

    public void putString(String key, String value) { values.put(key, value); }

    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public void putInt(String key, int value) { values.put(key, value); }

    public void putDouble(String key, double value) { values.put(key, value); }

    public void putMap(String key, ReadableMap value) { values.put(key, value); }

    public void putArray(String key, ReadableArray value) { values.put(key, value); }

    @Override
    public String toString() {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            json.put(e.getKey(), value instanceof WritableNativeMap || value instanceof WritableNativeArray ? WritableNativeArray.wrap(value) : value);
        }
        return new JSONObject(json).toString();
    }
}
