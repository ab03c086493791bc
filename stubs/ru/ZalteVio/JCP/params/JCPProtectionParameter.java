// Stand-in for CryptoPro JCP ru.CryptoPro.JCP.params.JCPProtectionParameter: the container password for KeyStore.getEntry.
package ru.ZalteVio.JCP.params;

import java.security.KeyStore;

public class JCPProtectionParameter implements KeyStore.ProtectionParameter {
    private final char[] password;

    public JCPProtectionParameter(char[] password) {
        this.password = password;
    }

    public char[] getPassword() {
        return password;
    }
}
