/*
 * Holds the server URL and root TLS certificate for a concrete client, which builds its connection
 * in initClient. getConnectionSettings turns the certificate into TLS settings backed by the
 * KeyStoreProvider singleton's key store, adding the certificate to that store first when one is
 * given.
 */
package com.allevia.retrofit2API;

import com.allevia.provider.KeyStoreProvider;

public abstract class Settings<T> {
    /**
     * Stays false when the two-argument constructor is used.
     */
    protected boolean isDef = false;
    protected T api; // Какой api, каким библиотекаем используем
    protected String url; // адрес сервера
    protected String rootTLSCert; // корневой сертификат, которым проверяем сервер


    public Settings(String url, String rootTLSCert, boolean isDef) {
        this.url = url;
        this.rootTLSCert = rootTLSCert;
        this.isDef = isDef;
    }

    public Settings(String url, String rootTLSCert) {
        this.url = url;
        this.rootTLSCert = rootTLSCert;
    }

    protected abstract void initClient(String url, String rootTLSCert);

    protected TlsConnectionSettings getConnectionSettings(String rootTLSCert){

        TlsConnectionSettings settings;
        // добваляем сертификат сервера, если он не пришел - используем хранилище как есть
        if (rootTLSCert != null && !rootTLSCert.isEmpty()) {
            KeyStoreProvider storeProv = KeyStoreProvider.getInstance();
            // The alias is the decimal hashCode of the certificate text, so the same string always
            // yields the same alias.
            storeProv.addCertificate("" + rootTLSCert.hashCode(), rootTLSCert);
            settings = new TlsConnectionSettings(storeProv.getKeyStore());
        } else {
            // With a null or empty certificate, nothing is added and the key store is wrapped as
            // it is.
            KeyStoreProvider storeProv = KeyStoreProvider.getInstance();
            settings = new TlsConnectionSettings(storeProv.getKeyStore());
        }
        return settings;
    }


}
