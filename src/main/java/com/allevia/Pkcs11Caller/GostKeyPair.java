/*
 * Finds on the token the GOST R 34.10-2012 key pair of a certificate and keeps only what is needed
 * to reach its private key later. The constructor maps the certificate's key algorithm to a
 * KeyType, then looks for the public key object whose value equals the certificate's key and
 * remembers its CKA_ID. getPrivateKey searches private key objects for that CKA_ID on every call,
 * so it sees a login done after construction.
 */
package com.allevia.Pkcs11Caller;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;

import ru.rutoken.pkcs11jna.Pkcs11Tc26Constants;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPublicKeyObject;

/** Ключевая пара ГОСТ Р 34.10-2012 на токене, найденная по открытому ключу сертификата (общий CKA_ID). */
public class GostKeyPair {
    private final KeyType mKeyType;
    private final byte[] mKeyId;

    public GostKeyPair(Pkcs11Session session, X509CertificateHolder certificate) throws IOException {
        SubjectPublicKeyInfo publicKeyInfo = certificate.getSubjectPublicKeyInfo();
        mKeyType = KeyType.of(publicKeyInfo.getAlgorithm().getAlgorithm());
        // The certificate's key bits hold a DER OCTET STRING whose contents are compared with
        // CKA_VALUE of each token object.
        byte[] publicKeyValue = ASN1OctetString.getInstance(publicKeyInfo.parsePublicKey()).getOctets();
        byte[] keyId = null;
        // The first matching public key wins; its CKA_ID is what links it to the private key.
        for (Pkcs11GostPublicKeyObject publicKey : session.getObjectManager().findObjectsAtOnce(Pkcs11GostPublicKeyObject.class)) {
            if (Arrays.equals(publicKey.getValueAttributeValue(session).getByteArrayValue(), publicKeyValue)) {
                keyId = publicKey.getIdAttributeValue(session).getByteArrayValue();
                break;
            }
        }
        if (keyId == null) {
            // A certificate whose key is not on the token fails here instead of leaving a null id.
            throw new IllegalStateException("No key pair on the token for the certificate " + certificate.getSubject());
        }
        mKeyId = keyId;
    }

    public KeyType getKeyType() {
        return mKeyType;
    }

    Pkcs11GostPrivateKeyObject getPrivateKey(Pkcs11Session session) {
        // Private keys are normally private objects, which a session sees only after login, so
        // before login this usually returns null.
        for (Pkcs11GostPrivateKeyObject privateKey : session.getObjectManager().findObjectsAtOnce(Pkcs11GostPrivateKeyObject.class)) {
            if (Arrays.equals(privateKey.getIdAttributeValue(session).getByteArrayValue(), mKeyId)) {
                return privateKey;
            }
        }
        return null;
    }

    /**
     * Each constant ties the key algorithm OID found in a certificate to the CMS signature OID and
     * the PKCS#11 mechanism used to sign with that key.
     */
    public enum KeyType {
        GOSTR3410_2012_256(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256,
                RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_256,
                Pkcs11Tc26Constants.CKM_GOSTR3410_WITH_GOSTR3411_12_256),
        GOSTR3410_2012_512(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512,
                RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_512,
                Pkcs11Tc26Constants.CKM_GOSTR3410_WITH_GOSTR3411_12_512);

        private final ASN1ObjectIdentifier mKeyAlgorithm;
        private final ASN1ObjectIdentifier mSignatureAlgorithm;
        private final long mSignMechanism;

        KeyType(ASN1ObjectIdentifier keyAlgorithm, ASN1ObjectIdentifier signatureAlgorithm, long signMechanism) {
            mKeyAlgorithm = keyAlgorithm;
            mSignatureAlgorithm = signatureAlgorithm;
            mSignMechanism = signMechanism;
        }

        public ASN1ObjectIdentifier getSignatureAlgorithm() {
            return mSignatureAlgorithm;
        }

        public long getSignMechanism() {
            return mSignMechanism;
        }

        static KeyType of(ASN1ObjectIdentifier keyAlgorithm) {
            for (KeyType type : values()) {
                if (type.mKeyAlgorithm.equals(keyAlgorithm)) return type;
            }
            // Only the two listed OIDs are accepted; any other algorithm, other GOST variants
            // included, ends here.
            throw new IllegalArgumentException("Not a GOST R 34.10-2012 key: " + keyAlgorithm);
        }
    }
}
