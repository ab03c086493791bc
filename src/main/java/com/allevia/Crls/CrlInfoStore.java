/*
 * Persists a map from thumbprint keys to stored CRL file paths as one JSON string in a private
 * SharedPreferences file and reads it back. Each save replaces the whole stored map, so callers
 * pass the full map every time.
 */
package com.allevia.Crls;

import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class CrlInfoStore {

    private  final String CRL_CERT_INFO_STORE = "CRL_CERT_INFO_STORE";
    private final String CRL_CERTS_INFO = "CRL_CERTS_INFO";
    private ReactContext mReactContext;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    public CrlInfoStore(ReactContext context) {
        mReactContext = context;
        pref = mReactContext.getSharedPreferences(CRL_CERT_INFO_STORE, ReactContext.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void archiveCrlCertInfo(ConcurrentHashMap<String, String> certsInfo){

        Gson gson = new Gson();

        String json = gson.toJson(certsInfo);

        // apply() updates the preferences in memory at once and writes to disk in the background;
        // the editor made in the constructor is reused for every save.
        editor.putString(CRL_CERTS_INFO, json);
        editor.apply();
    }

    public ConcurrentHashMap<String, String> unArchiveCrlCertInfo(){
        String json = pref.getString(CRL_CERTS_INFO, "");
        // A missing key yields the empty default, which is read as no saved entries and gives an
        // empty map rather than null.
        if (json.equals("")){
            return new ConcurrentHashMap<>();
        } else {
            Gson gson = new Gson();
            Type mapType = new TypeToken<ConcurrentHashMap<String, String>>() {}.getType();
            return gson.fromJson(json, mapType);
        }
    }
}
