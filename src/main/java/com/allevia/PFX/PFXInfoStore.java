/*
 * Persists the map of partly scanned QR chunks as one Gson JSON string under a single key in a
 * private SharedPreferences file, so an unfinished PFX import survives between calls.
 */
package com.allevia.PFX;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.ConcurrentHashMap;

public class PFXInfoStore {
    private ReactContext mReactContext;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private final String PFX_CERT_INFO_STORE = "PFX_CERT_INFO_STORE";
    private final String PFX_CERTS_INFO = "PFX_CERTS_INFO";

    public PFXInfoStore(ReactContext reactContext) {
        mReactContext = reactContext;
        pref = mReactContext.getSharedPreferences(PFX_CERT_INFO_STORE, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void archivePfxChunks(ConcurrentHashMap<String, String> pfxChunks) {
        // Convert the hashmap to a JSON string
        Gson gson = new Gson();
        String JSON = gson.toJson(pfxChunks);

        // Each call replaces the whole stored map; apply() writes to disk asynchronously, while
        // later reads through this SharedPreferences see the new value at once.
        editor.putString(PFX_CERTS_INFO, JSON);
        editor.apply();
    }

    public ConcurrentHashMap<String, String> unArchivePfxChunks() {
        // Get the state of the string
        String stringState = pref.getString(PFX_CERTS_INFO, "");

        // If there is no state, return an empty hashmap
        if (stringState.equals("")) {
            return new <String, String> ConcurrentHashMap();
        }

        ConcurrentHashMap<String, String> JSON;
        Gson gson = new Gson();
        // The TypeToken carries the generic type, so Gson builds a ConcurrentHashMap<String,
        // String> rather than its default map type.
        JSON = gson.fromJson(stringState,
                new TypeToken<ConcurrentHashMap<String, String>>(){}.getType());

        return JSON;
    }
}
