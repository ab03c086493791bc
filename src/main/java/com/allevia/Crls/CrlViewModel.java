/*
 * Exposes CRL operations to JavaScript as the native module named CrlViewModel. These load and
 * list user-loaded CRLs as JSON, import a Base64 CRL into the user folder, delete one by path, and
 * describe a Base64 CRL without storing it. State lives in the shared CrlFolderStore instance.
 * After a save, both the JSON record and the parsed CRL are pushed into that instance under the
 * same file path.
 */
package com.allevia.Crls;

import android.util.Base64;

import com.allevia.Constants;
import com.allevia.Utils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrlViewModel extends ReactContextBaseJavaModule {

    private ReactContext mReactContext;
    CrlFolderStore crlFolderStore;

    public CrlViewModel(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        crlFolderStore = CrlFolderStore.getInstance();
    }

    @Override
    public String getName() {
        return "CrlViewModel";
    }

    @ReactMethod
    public void loadUserLoadedJsonCrlStore(final Callback callback){
        boolean success = crlFolderStore.loadUserLoadedJsonCrlStore(mReactContext);
        callback.invoke(null, success);
    }

    @ReactMethod
    public void getUserCrls(final Callback callback){
        JSONArray jsonArray = new JSONArray();
        // Each JSON record becomes one array element, and the array is sent as a string.
        for (JSONObject crl : CrlFolderStore.getInstance().getUserLoadedJsonCrlStore().values()) {
            jsonArray.put(crl);
        }
        callback.invoke(null, jsonArray.toString());
    }

    /**
     * Success calls back with false as the only argument and failure with the exception text, so
     * the caller treats a falsy first argument as success. Each store receives a single-entry map
     * for this CRL.
     */
    @ReactMethod
    public void saveCrlToStore(String crlBase64, Callback callback){
        try {
            InputStream crlInputStream = new ByteArrayInputStream(Base64.decode(crlBase64, Base64.DEFAULT));
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509CRL x509CRL = (X509CRL) cf.generateCRL(crlInputStream);

            ConcurrentHashMap<String, JSONObject> json = CrlUtils.saveCrlToStorage(x509CRL, mReactContext);
            crlFolderStore.setUserLoadedJsonCrlStore(json);

            ConcurrentHashMap<String, X509CRL> crlConcurrentHashMap = new ConcurrentHashMap<>();
            // This path is built the same way as in CrlUtils.saveCrlToStorage, so both stores key
            // this CRL by the same file path.
            crlConcurrentHashMap.put(Constants.USER_CRLS_DIR+File.separator+Utils.getThumbPrint(x509CRL.getEncoded())+".crl", x509CRL);
            this.crlFolderStore.setUserLoadedCrlStore(crlConcurrentHashMap);

            callback.invoke(false);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(e.toString());
        }
    }

    @ReactMethod
    public void deleteCrlFromStore(String pathToCrl, Callback callback){
        File crlForRemoving = new File(pathToCrl);
        if (crlForRemoving.delete()){
            crlFolderStore.removeUserLoadedJsonCrl(pathToCrl);
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void getCrlInfoFromBase64(String crlBase64, Callback callback){
        try {
            InputStream crlInputStream = new ByteArrayInputStream(Base64.decode(crlBase64, Base64.DEFAULT));
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509CRL x509CRL = (X509CRL) cf.generateCRL(crlInputStream);

            JSONObject json = CrlUtils.convertCrlToJson(x509CRL, mReactContext);
            callback.invoke(null, json.toString());

        } catch (Exception e) {
            callback.invoke(e.getLocalizedMessage(), null);
        }
    }
}
