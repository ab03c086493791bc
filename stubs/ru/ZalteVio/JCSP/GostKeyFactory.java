// Part of the CryptoPro JCSP stand-in: KeyFactory for GOST R 34.10 keys (X.509 / PKCS#8 encodings, BouncyCastle's keys
// under the JCSP names) and getKeySpec(key, PrivateKeyInterface.class) telling whether a private key is exportable.
package ru.ZalteVio.JCSP;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.ZalteVio.JCP.Key.PrivateKeyInterface;

class GostKeyFactory extends KeyFactorySpi {

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof X509EncodedKeySpec) return GostKeys.publicKey(((X509EncodedKeySpec) keySpec).getEncoded());
        throw new InvalidKeySpecException("Unsupported key spec: " + keySpec);
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof PKCS8EncodedKeySpec) return GostKeys.privateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
        throw new InvalidKeySpecException("Unsupported key spec: " + keySpec);
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        if (keySpec == PrivateKeyInterface.class && key instanceof PrivateKey) {
            boolean exportable = GostKeys.isExportable((PrivateKey) key);
            return keySpec.cast((PrivateKeyInterface) () -> exportable);
        }
        if (keySpec == X509EncodedKeySpec.class && key instanceof PublicKey) return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
        if (keySpec == PKCS8EncodedKeySpec.class && key instanceof PrivateKey) {
            if (!GostKeys.isExportable((PrivateKey) key)) throw new InvalidKeySpecException("The key is not exportable");
            return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
        }
        throw new InvalidKeySpecException("Unsupported key spec: " + keySpec);
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        try {
            if (key instanceof PublicKey) return GostKeys.toJcsp((PublicKey) key);
            if (key instanceof PrivateKey) return GostKeys.toJcsp((PrivateKey) key);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.toString(), e);
        }
        throw new InvalidKeyException("Unsupported key: " + key);
    }
}
