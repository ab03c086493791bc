/*
 * Builds the TLS pieces an OkHttp client needs from one KeyStore of trusted certificates: a trust
 * manager factory initialised with that store, an SSLContext built on its trust managers, and a
 * ConnectionSpec that chooses the protocol and cipher suites. The constructor must set the factory
 * before the context, because setSslContext reads the factory's trust managers. Exceptions from
 * either step are printed rather than thrown, so the constructor itself does not throw them.
 */
package com.allevia.retrofit2API;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.TlsVersion;

public class TlsConnectionSettings {
    private TrustManagerFactory trustManagerFactory;
    private SSLContext sslContext;

    public TlsConnectionSettings(KeyStore keystore) {
        setTrustManagerFactory(keystore);
        setSslContext();
    }

    /**
     * @param modernOnly - true: only the default MODERN_TLS spec; false: TLS 1.0 with the listed cipher suites
     */
    public ConnectionSpec getSpec(boolean modernOnly) {
        // Both branches start from MODERN_TLS; the false branch then overrides the version list to
        // TLS 1.0 only and the cipher list to exactly the three named suites.
        if (modernOnly) { //аютентифицируем сервер а потом шифруем трафик только стандартными
            return new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .build();
        } else { //аютентифицируем сервер а потом шифруем трафик заданными наборами
            return new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_0)
                    .cipherSuites("TLS_CIPHER_2012",
                            "TLS_CIPHER_2001",
                            "SSL3_CK_GVO_KB2")
                    .build();
        }
    }

    private void setTrustManagerFactory(KeyStore keyStore) {
        try {
            // The algorithm and the provider are both looked up by name, so if either is absent
            // from the runtime the exception is only printed.
            trustManagerFactory = TrustManagerFactory.getInstance("GostX509", "JTLS");
            trustManagerFactory.init(keyStore);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
    }

    private void setSslContext(){
        try {
            sslContext = SSLContext.getInstance("GostTLS", "JTLS");
            // A null key manager array means no client certificate is presented; only the
            // keystore's trust managers take part, to authenticate the server.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SSLSocketFactory getSocketFactory(){
        return sslContext.getSocketFactory();
    }

    public X509TrustManager getTrustManager(){
        // Returns only the first trust manager, and the cast requires it to be an
        // X509TrustManager.
        return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

}
