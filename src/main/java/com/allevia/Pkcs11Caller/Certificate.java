/*
 * Wraps one X.509 certificate from a token, read either from a PKCS#11 certificate object through
 * a session or from the raw DER bytes of a CSP container, and exposes its names, serial and
 * validity. Both public constructors feed one private constructor that parses the bytes and
 * computes the SHA-1 fingerprint once. The CSP flag records which constructor was used. The id
 * mixes fingerprint, alias and store, so one certificate seen under two aliases or stores gets two
 * ids.
 */
package com.allevia.Pkcs11Caller;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11X509PublicKeyCertificateObject;

/** Сертификат на токене: объект PKCS#11 или сертификат контейнера CSP в хранилище считывателя. */
public class Certificate {
    private final X509CertificateHolder mCertificateHolder;
    private final String mAlias;
    private final String mStore;
    private final boolean mIsCSP;
    private final String mFingerprint;

    public Certificate(Pkcs11X509PublicKeyCertificateObject certificateObject, Pkcs11Session session, String store, String alias)
            throws IOException {
        // Reads the certificate's CKA_VALUE through the session, so the session must be open here;
        // bytes that do not parse as a certificate surface as IOException.
        this(certificateObject.getValueAttributeValue(session).getByteArrayValue(), alias, store, false);
    }

    public Certificate(byte[] encoded, String alias, String store) throws IOException {
        this(encoded, alias, store, true);
    }

    private Certificate(byte[] encoded, String alias, String store, boolean isCSP) throws IOException {
        mCertificateHolder = new X509CertificateHolder(encoded);
        mAlias = alias;
        mStore = store;
        mIsCSP = isCSP;
        mFingerprint = hex(digest(encoded));
    }

    /** SHA-1 в шестнадцатеричном виде. */
    public static String calculateHash(byte[] data) {
        return hex(digest(data));
    }

    public String id() {
        // Example: fingerprint F, alias a and store s give the SHA-1 of the UTF-8 text "F_a_s" as
        // 40 lowercase hex digits.
        return calculateHash((mFingerprint + "_" + mAlias + "_" + mStore).getBytes(StandardCharsets.UTF_8));
    }

    /** SHA-1 отпечаток сертификата. */
    public String fingerprint() {
        return mFingerprint;
    }

    public String alias() {
        return mAlias;
    }

    public boolean isCSP() {
        return mIsCSP;
    }

    public X509CertificateHolder getCertificateHolder() {
        return mCertificateHolder;
    }

    public String getSubject() {
        return mCertificateHolder.getSubject().toString();
    }

    public String getSubjectFriendlyName() {
        return rdnValue(mCertificateHolder.getSubject(), BCStyle.CN);
    }

    public String getSubjectOrganizationName() {
        return rdnValue(mCertificateHolder.getSubject(), BCStyle.O);
    }

    public String getIssuer() {
        return mCertificateHolder.getIssuer().toString();
    }

    public String getIssuerFriendlyName() {
        return rdnValue(mCertificateHolder.getIssuer(), BCStyle.CN);
    }

    public String getSerialNumber() {
        // Hex in upper case without leading zeros, so serial 255 becomes "FF".
        return mCertificateHolder.getSerialNumber().toString(16).toUpperCase(Locale.ROOT);
    }

    public long getNotBefore() {
        return mCertificateHolder.getNotBefore().getTime();
    }

    public long getNotAfter() {
        return mCertificateHolder.getNotAfter().getTime();
    }

    private static String rdnValue(X500Name name, ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        // Only the first RDN of the type is used, and a name without that attribute yields an
        // empty string rather than null.
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        // Pads to two digits per byte: a 20-byte SHA-1 gives the pattern %040x, so a digest
        // starting with 0x00 keeps its leading zeros, and signum 1 keeps the top bit from being
        // read as a sign.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
