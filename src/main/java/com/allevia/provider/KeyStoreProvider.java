/*
 * Single access point to the ROOT certificate store: adds trusted certificates to it from text and
 * hands out its KeyStore, which the mTLS client uses to check servers.
 */
package com.allevia.provider;

import com.allevia.IKeyStore.KeyStoreImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Хранилище доверенных сертификатов клиентов retrofit2API: хранилище ROOT (KeyStoreImpl.ROOT).
 */
public class KeyStoreProvider {
    private static KeyStoreProvider mInstance;

    public static KeyStoreProvider getInstance() {
        if (mInstance == null) {
            mInstance = new KeyStoreProvider();
        }
        return mInstance;
    }

    private KeyStoreProvider() {
    }

    /**
     * Добавляет сертификат (PEM или base64) в хранилище под именем alias.
     */
    public void addCertificate(String alias, String certText) {
        try {
            // Text with a PEM header is parsed as is; anything else is read as base64, where the
            // MIME decoder skips line breaks.
            byte[] encoded = certText.contains("-----BEGIN")
                    ? certText.getBytes(StandardCharsets.US_ASCII)
                    : Base64.getMimeDecoder().decode(certText);
            KeyStoreImpl.ROOT.setCertificateEntry(alias,
                    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)));
        } catch (Exception e) {
            // Failures are only printed, so the caller is not told whether the certificate was
            // added.
            e.printStackTrace();
        }
    }

    public KeyStore getKeyStore() {
        return KeyStoreImpl.ROOT.getKeyStore();
    }
}
