// Stand-in for the React Native host (not run on a JVM): just the members that the project calls.
package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** A list kept in Java; its toString is the JSON that the JS side would get. */
public class WritableNativeArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    public int size() { return values.size(); }

    public String getString(int index) { return (String) values.get(index); }

    public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

    public void pushString(String value) { values.add(value); }

    public void pushMap(ReadableMap value) { values.add(value); }

    /** Values that are not strings or maps, as the JS side may pass them. */
    public void pushValue(Object value) { values.add(value); }

    @Override
    public String toString() {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value instanceof WritableNativeMap || value instanceof WritableNativeArray ? wrap(value) : value);
        return array.toString();
    }

    static Object wrap(Object value) {
        try {
            return value.toString().startsWith("[") ? new JSONArray(value.toString()) : new org.json.JSONObject(value.toString());
        } catch (org.json.JSONException e) {
            return value.toString();
        }
    }
}
