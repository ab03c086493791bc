/*
 * Holds certificate revocation lists in memory in three keyed maps (automatically loaded,
 * user-loaded, and a JSON description per user-loaded CRL), shared through one lazily created
 * instance. loadUserLoadedJsonCrlStore refills all three from folders via CrlUtils. The setters
 * merge into the current maps instead of replacing them.
 */
package com.allevia.Crls;

import com.allevia.Constants;
import com.facebook.react.bridge.ReactContext;

import java.security.cert.X509CRL;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CrlFolderStore {


    private static CrlFolderStore singleton = null;
    private ConcurrentHashMap<String, X509CRL> autoLoadedCrlStore;
    private ConcurrentHashMap<String, X509CRL> userLoadedCrlStore;
    private ConcurrentHashMap<String, JSONObject> userLoadedJsonCrlStore;

    private CrlFolderStore() {
        autoLoadedCrlStore = new ConcurrentHashMap<>();
        userLoadedCrlStore = new ConcurrentHashMap<>();
        userLoadedJsonCrlStore = new ConcurrentHashMap<>();
    }

    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static CrlFolderStore getInstance() {
        if (singleton == null) {
            singleton = new CrlFolderStore();
        }
        return singleton;
    }

    /**
     * Returns the live map, so callers' edits change the shared store.
     */
    public ConcurrentHashMap<String, X509CRL> getAutoLoadedCrlStore() {
        return autoLoadedCrlStore;
    }

    /**
     * putAll keeps keys absent from the argument: store {a} merged with {b} gives {a, b}.
     */
    public void setAutoLoadedCrlStore(ConcurrentHashMap<String, X509CRL> autoLoadedCrlStore) {
        this.autoLoadedCrlStore.putAll(autoLoadedCrlStore);
    }

    public ConcurrentHashMap<String, X509CRL> getUserLoadedCrlStore() {
        return userLoadedCrlStore;
    }

    public void setUserLoadedCrlStore(ConcurrentHashMap<String, X509CRL> userLoadedCrlStore) {
        this.userLoadedCrlStore.putAll(userLoadedCrlStore);
    }

    /**
     * Swaps in new map objects, so maps fetched earlier keep the old contents. JSON keys come from
     * the freshly loaded user map.
     */
    public boolean loadUserLoadedJsonCrlStore(ReactContext context){
        autoLoadedCrlStore = CrlUtils.loadCrlStore(Constants.CRLS_DIR);
        userLoadedCrlStore = CrlUtils.loadCrlStore(Constants.USER_CRLS_DIR);
        userLoadedJsonCrlStore = CrlUtils.getCrlsInfoAsJson(userLoadedCrlStore, context);
        return true;
    }

    public ConcurrentHashMap<String, JSONObject> getUserLoadedJsonCrlStore() {
        return userLoadedJsonCrlStore;
    }

    public void setUserLoadedJsonCrlStore(ConcurrentHashMap<String, JSONObject> userLoadedJsonCrlStore) {
        this.userLoadedJsonCrlStore.putAll(userLoadedJsonCrlStore);
    }

    /**
     * Removes the key from both user maps so they stay matched, leaving automatically loaded CRLs
     * untouched.
     */
    public void removeUserLoadedJsonCrl(String key){
        userLoadedJsonCrlStore.remove(key);
        userLoadedCrlStore.remove(key);
    }
}
