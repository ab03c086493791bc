// Part of the CryptoPro JCSP stand-in: GOST R 34.10 keys are BouncyCastle's own key objects, named as JCSP names them
// ("GOST3410_2012_256", "GOST3410_2012_512", "GOST3410EL"); also remembers which private keys are exportable.
package ru.ZalteVio.JCSP;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class GostKeys {
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    static final String GOST_2012_256 = "GOST3410_2012_256";
    static final String GOST_2012_512 = "GOST3410_2012_512";
    static final String GOST_2001 = "GOST3410EL";

    /** Exportable flag by the private value of the key; a key that the generator did not make counts as exportable. */
    private static final Map<BigInteger, Boolean> EXPORTABLE = new ConcurrentHashMap<>();

    private GostKeys() {
    }

    static String nameOf(ASN1ObjectIdentifier algorithm) {
        if (RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256.equals(algorithm)) return GOST_2012_256;
        if (RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512.equals(algorithm)) return GOST_2012_512;
        if (CryptoProObjectIdentifiers.gostR3410_2001.equals(algorithm)) return GOST_2001;
        return null;
    }

    static boolean isJcspName(String name) {
        return GOST_2012_256.equals(name) || GOST_2012_512.equals(name) || GOST_2001.equals(name);
    }

    static PublicKey publicKey(byte[] encoded) throws InvalidKeySpecException {
        try {
            ASN1ObjectIdentifier oid = SubjectPublicKeyInfo.getInstance(encoded).getAlgorithm().getAlgorithm();
            String name = nameOf(oid);
            if (name == null) throw new InvalidKeySpecException("Not a GOST R 34.10 public key: " + oid);
            return rename(KeyFactory.getInstance(oid.getId(), BC).generatePublic(new X509EncodedKeySpec(encoded)), name);
        } catch (InvalidKeySpecException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidKeySpecException(e.toString(), e);
        }
    }

    static PrivateKey privateKey(byte[] encoded) throws InvalidKeySpecException {
        try {
            ASN1ObjectIdentifier oid = PrivateKeyInfo.getInstance(encoded).getPrivateKeyAlgorithm().getAlgorithm();
            String name = nameOf(oid);
            if (name == null) throw new InvalidKeySpecException("Not a GOST R 34.10 private key: " + oid);
            return rename(KeyFactory.getInstance(oid.getId(), BC).generatePrivate(new PKCS8EncodedKeySpec(encoded)), name);
        } catch (InvalidKeySpecException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidKeySpecException(e.toString(), e);
        }
    }

    /** The JCSP-named form of a GOST key; other keys are returned as they are. */
    static PrivateKey toJcsp(PrivateKey key) throws InvalidKeySpecException {
        if (key == null || isJcspName(key.getAlgorithm()) || !isGost(key)) return key;
        return privateKey(key.getEncoded());
    }

    static PublicKey toJcsp(PublicKey key) throws InvalidKeySpecException {
        if (key == null || isJcspName(key.getAlgorithm()) || !isGost(key)) return key;
        return publicKey(key.getEncoded());
    }

    private static boolean isGost(Key key) {
        try {
            byte[] encoded = key.getEncoded();
            if (encoded == null) return false;
            if (key instanceof PrivateKey) return nameOf(PrivateKeyInfo.getInstance(encoded).getPrivateKeyAlgorithm().getAlgorithm()) != null;
            return nameOf(SubjectPublicKeyInfo.getInstance(encoded).getAlgorithm().getAlgorithm()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** BouncyCastle's GOST key classes keep their name in a field; the JCSP name is set there. */
    private static <K extends Key> K rename(K key, String name) throws ReflectiveOperationException {
        for (Class<?> c = key.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("algorithm");
                field.setAccessible(true);
                field.set(key, name);
                return key;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException("algorithm in " + key.getClass());
    }

    static boolean isExportable(PrivateKey key) {
        return !(key instanceof ECPrivateKey) || EXPORTABLE.getOrDefault(((ECPrivateKey) key).getS(), true);
    }

    static void setExportable(PrivateKey key, boolean exportable) {
        if (key instanceof ECPrivateKey) EXPORTABLE.put(((ECPrivateKey) key).getS(), exportable);
    }
}
