/*
 * Wraps one certificate-to-JSON conversion as a Callable so it can be submitted to an executor
 * pool; the constructor only captures its five inputs, and call() passes them unchanged to
 * Utils.convertX509CertificateToJSONObject and returns that JSONObject.
 */
package com.allevia.IHelper;

import com.allevia.Utils;
import com.facebook.react.bridge.ReactContext;

import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Класс - обёртка для отправки в исполняемый пул
 */
public class ReadCertFromStoreTask implements Callable<JSONObject> {
    private final Utils utils = new Utils();
    private final X509Certificate cert;
    private final String alias;
    private final String category;
    private final String store;
    private final ReactContext context;

    public ReadCertFromStoreTask(X509Certificate cert, String alias, String category, String store, ReactContext context) {
        this.cert = cert;
        this.alias = alias;
        this.category = category;
        this.store = store;
        this.context = context;
    }

    @Override
    public JSONObject call() {
        // Runs on whichever thread executes the task; call() declares no checked exceptions, so
        // only unchecked failures can escape the conversion.
        return utils.convertX509CertificateToJSONObject(cert, alias, category, store, context);
    }
}
