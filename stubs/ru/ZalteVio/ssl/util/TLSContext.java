// Stand-in for ru.CryptoPro.ssl.util.TLSContext: client SSLContexts of the JTLS provider (the platform's TLS), with a container key for client authentication.
package ru.ZalteVio.ssl.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import ru.ZalteVio.ssl.GostKeyManager;

public final class TLSContext {
    private TLSContext() {
    }

    /**
     * Client context without a client key.
     *
     * @param provider           TLS provider (JTLS)
     * @param protocol           context name, GostTLS when null
     * @param trustStoreProvider provider of the trust store type, any when null
     * @param trustStoreType     type of the trust store file (BKS)
     * @param trustStorePath     trust store file, read when trustManagers is null
     * @param trustStorePassword its password
     * @param trustManagers      trust managers to use, or null
     */
    public static SSLContext initClientSSL(String provider, String protocol, String trustStoreProvider, String trustStoreType,
                                           String trustStorePath, String trustStorePassword, TrustManager[] trustManagers) throws Exception {
        return context(provider, protocol, null,
                trustManagers != null ? trustManagers : trust(provider, trustStoreProvider, trustStoreType, trustStorePath, trustStorePassword));
    }

    /**
     * Client context that shows the key and certificate chain of container keyAlias of keyStoreType.
     */
    public static SSLContext initAuthClientSSL(String provider, String protocol, String keyStoreProvider, String keyStoreType,
                                               String keyAlias, char[] keyPassword, String trustStoreType, String trustStorePath,
                                               String trustStorePassword, TrustManager[] trustManagers) throws Exception {
        KeyStore keys = keyStoreProvider == null ? KeyStore.getInstance(keyStoreType) : KeyStore.getInstance(keyStoreType, keyStoreProvider);
        keys.load(null, null);
        PrivateKey key = (PrivateKey) keys.getKey(keyAlias, keyPassword);
        Certificate[] chain = keys.getCertificateChain(keyAlias);
        if (key == null || chain == null || chain.length == 0) {
            throw new KeyStoreException("No key with a certificate in container " + keyAlias);
        }
        return context(provider, protocol, new KeyManager[]{new GostKeyManager(keyAlias, key, chain)},
                trustManagers != null ? trustManagers : trust(provider, null, trustStoreType, trustStorePath, trustStorePassword));
    }

    private static TrustManager[] trust(String provider, String storeProvider, String type, String path, String password) throws Exception {
        KeyStore store = storeProvider == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, storeProvider);
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password == null ? null : password.toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance("GostX509", provider);
        factory.init(store);
        return factory.getTrustManagers();
    }

    private static SSLContext context(String provider, String protocol, KeyManager[] keyManagers, TrustManager[] trustManagers) throws Exception {
        SSLContext context = SSLContext.getInstance(protocol != null ? protocol : "GostTLS", provider);
        context.init(keyManagers, trustManagers, null);
        return context;
    }
}
