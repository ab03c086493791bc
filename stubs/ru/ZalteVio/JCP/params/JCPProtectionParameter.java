// Stand-in for CryptoPro JCP ru.CryptoPro.JCP.params.JCPProtectionParameter: the container password for KeyStore.getEntry, which the container store does not ask for.
package ru.ZalteVio.JCP.params;

import java.security.KeyStore;

public class JCPProtectionParameter implements KeyStore.ProtectionParameter {
    public JCPProtectionParameter(char[] password) {
    }
}
