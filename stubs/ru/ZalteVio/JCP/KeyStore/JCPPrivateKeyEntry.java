// Stand-in for CryptoPro JCP ru.CryptoPro.JCP.KeyStore.JCPPrivateKeyEntry: a container's private key.
package ru.ZalteVio.JCP.KeyStore;

import java.security.KeyStore;
import java.security.PrivateKey;

public class JCPPrivateKeyEntry implements KeyStore.Entry {
    private final PrivateKey privateKey;

    public JCPPrivateKeyEntry(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
