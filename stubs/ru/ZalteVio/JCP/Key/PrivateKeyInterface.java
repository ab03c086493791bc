// Stand-in for CryptoPro JCP ru.CryptoPro.JCP.Key.PrivateKeyInterface: what KeyFactory.getKeySpec(key, PrivateKeyInterface.class) tells of a key.
package ru.ZalteVio.JCP.Key;

import java.security.spec.KeySpec;

public interface PrivateKeyInterface extends KeySpec {
    boolean isExportable();
}
