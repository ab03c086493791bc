// Stand-in for the CryptoPro JTLS provider (ru.CryptoPro.ssl.Provider): GostX509 trust/key managers and the GostTLS context, handed on to the platform's TLS.
package ru.ZalteVio.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

import ru.ZalteVio.JCSP.CSPConfig;
import ru.ZalteVio.JCSP.support.BKSTrustStore;

/**
 * Провайдер JTLS. No served package speaks the GOST cipher suites, so the work is done by the
 * platform's TLS, the first provider of SSLContext "TLS" and TrustManagerFactory "PKIX" (SunJSSE on a
 * plain JVM; Conscrypt, Android's TLS, which Robolectric puts first): GostX509 trust managers are its
 * PKIX ones over the given store (the CSP's BKS "cacerts" when none is given), GostTLS is its TLS
 * context whose sockets answer the GOST suite names with its own (see GostSocketFactory), GostX509
 * key managers show a GOST key as GostKeyManager describes.
 */
public final class Provider extends java.security.Provider {
    public static final String PROVIDER_NAME = "JTLS";

    public Provider() {
        super(PROVIDER_NAME, "1.0", "JTLS stand-in: GOST TLS names on the platform's TLS");
        put("TrustManagerFactory.GostX509", GostX509Trust.class.getName());
        put("KeyManagerFactory.GostX509", GostX509Keys.class.getName());
        put("SSLContext.GostTLS", Context.class.getName());
    }

    /** The CSP's trust store: the BKS cacerts in CSPConfig.getBksTrustStore(). */
    static KeyStore cspTrustStore() throws Exception {
        KeyStore store = KeyStore.getInstance("BKS");
        File file = new File(CSPConfig.getBksTrustStore() + File.separator + "cacerts");
        if (file.length() > 0) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, BKSTrustStore.STORAGE_PASSWORD);
            }
        } else {
            store.load(null, null);
        }
        return store;
    }

    public static final class GostX509Trust extends TrustManagerFactorySpi {
        private TrustManagerFactory jdk;

        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException {
            try {
                jdk = TrustManagerFactory.getInstance("PKIX");
                jdk.init(ks != null ? ks : cspTrustStore());
            } catch (KeyStoreException e) {
                throw e;
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException("GostX509 takes a KeyStore");
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            if (jdk == null) throw new IllegalStateException("TrustManagerFactory is not initialized");
            return jdk.getTrustManagers();
        }
    }

    public static final class GostX509Keys extends KeyManagerFactorySpi {
        private KeyManager manager;

        @Override
        protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException {
            Map<String, GostKeyManager.Entry> entries = new LinkedHashMap<>();
            try {
                for (Enumeration<String> aliases = ks == null ? null : ks.aliases(); aliases != null && aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    if (!ks.isKeyEntry(alias)) continue;
                    Certificate[] chain = ks.getCertificateChain(alias);
                    if (chain == null || chain.length == 0) continue;
                    entries.put(alias, new GostKeyManager.Entry((PrivateKey) ks.getKey(alias, password), chain));
                }
            } catch (KeyStoreException e) {
                throw e;
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
            manager = new GostKeyManager(entries);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException("GostX509 takes a KeyStore");
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            if (manager == null) throw new IllegalStateException("KeyManagerFactory is not initialized");
            return new KeyManager[]{manager};
        }
    }

    public static final class Context extends SSLContextSpi {
        private SSLContext jdk;

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws java.security.KeyManagementException {
            try {
                if (tm == null) {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance("GostX509", PROVIDER_NAME);
                    factory.init((KeyStore) null);
                    tm = factory.getTrustManagers();
                }
                jdk = SSLContext.getInstance("TLS");
                jdk.init(km, tm, sr);
            } catch (java.security.KeyManagementException e) {
                throw e;
            } catch (Exception e) {
                throw new java.security.KeyManagementException(e);
            }
        }

        private SSLContext jdk() {
            if (jdk == null) throw new IllegalStateException("SSLContext is not initialized");
            return jdk;
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return new GostSocketFactory(jdk().getSocketFactory());
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            // Server sockets come straight from the platform's TLS without the GostSocketFactory
            // wrapper that client sockets get. Unlike a GOST TLS server, they offer and accept
            // only the platform's own cipher suites.
            return jdk().getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return jdk().createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return jdk().createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return jdk().getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return jdk().getClientSessionContext();
        }
    }
}
