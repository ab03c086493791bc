/*
 * Derives the inputs of a CAdESConfig from the signer's certificate: a KeyPair from the
 * certificate's public key and a given private key, the hash and key algorithm OIDs, and a
 * BouncyCastle certificate store from a chain. Algorithm choice goes through getKeyOid, which
 * re-parses the certificate's encoding, and only three GOST key types are accepted.
 */
package com.allevia.sign;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.CollectionStore;

/**
 * Ключи, алгоритмы и сертификаты подписи по сертификату подписанта.
 */
public class SignHelper {

    public KeyPair getKeyPair(Certificate certificate, Key privateKey) throws Exception {
        if (certificate == null) {
            throw new Exception("The certificate is not found.");
        }
        // The instanceof test also rejects null, so a missing key and a key that is not private
        // give the same error.
        if (!(privateKey instanceof PrivateKey)) {
            throw new Exception("The private key is not found.");
        }
        return new KeyPair(certificate.getPublicKey(), (PrivateKey) privateKey);
    }

    /**
     * OID хеширования ГОСТ Р 34.11, подходящий к ключу сертификата.
     */
    public String getDigestOID(Certificate certificate) throws Exception {
        // The hash is chosen from the key type. A GOST R 34.10-2012 256-bit key gives the 2012
        // 256-bit hash, a 512-bit key gives the 512-bit hash, and a 2001 key gives the older GOST
        // R 34.11 hash; any other key throws.
        ASN1ObjectIdentifier keyOid = getKeyOid(certificate);

        if (RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256.equals(keyOid)) {
            return RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256.getId();
        } else if (RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512.equals(keyOid)) {
            return RosstandartObjectIdentifiers.id_tc26_gost_3411_12_512.getId();
        } else if (CryptoProObjectIdentifiers.gostR3410_2001.equals(keyOid)) {
            return CryptoProObjectIdentifiers.gostR3411.getId();
        }
        throw new Exception("Unsupported key algorithm: " + keyOid.getId());
    }

    public String getDigestAlgorithm(Certificate certificate) throws Exception {
        return getDigestOID(certificate);
    }

    /**
     * OID алгоритма подписи (ключа) сертификата.
     */
    public String getEncryptionAlgorithm(Certificate certificate) throws Exception {
        // This call runs only for its check: it throws for an unsupported key, so a key OID is
        // returned only for the three key types getDigestOID accepts.
        getDigestOID(certificate);
        return getKeyOid(certificate).getId();
    }

    public CollectionStore<X509CertificateHolder> getCollectionStore(List<Certificate> chain) throws Exception {
        List<X509CertificateHolder> holders = new ArrayList<>();
        for (Certificate certificate : chain) {
            // Each certificate is rebuilt from its encoded form. An empty chain gives an empty
            // store, and a null chain throws NullPointerException from the loop.
            holders.add(new X509CertificateHolder(certificate.getEncoded()));
        }
        return new CollectionStore<>(holders);
    }

    private ASN1ObjectIdentifier getKeyOid(Certificate certificate) throws Exception {
        X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
        SubjectPublicKeyInfo keyInfo = holder.getSubjectPublicKeyInfo();
        return keyInfo.getAlgorithm().getAlgorithm();
    }
}
