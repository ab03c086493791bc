// Stand-in for CryptoPro JCPRequest ru.CryptoPro.JCPRequest.GostCertificateRequest: builds a PKCS#10 request and a
// self-signed certificate with BouncyCastle, signed by the named provider's GOST signature.
// Key usage bits as JCP takes them: 1 << n is KeyUsage bit n (0 digitalSignature ... 6 cRLSign, 7 encipherOnly, 8 decipherOnly).
package ru.ZalteVio.JCPRequest;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GostCertificateRequest {
    public static final int[] INTS_PKIX_SERVER_AUTH = {1, 3, 6, 1, 5, 5, 7, 3, 1};
    public static final int[] INTS_PKIX_CLIENT_AUTH = {1, 3, 6, 1, 5, 5, 7, 3, 2};
    public static final int[] INTS_PKIX_CODE_SIGNING = {1, 3, 6, 1, 5, 5, 7, 3, 3};
    public static final int[] INTS_PKIX_EMAIL_PROTECTION = {1, 3, 6, 1, 5, 5, 7, 3, 4};

    private final String provider;
    private int keyUsage = -1;
    private final List<KeyPurposeId> extKeyUsage = new ArrayList<>();
    private final List<Extension> extensions = new ArrayList<>();
    private PublicKey publicKey;
    private X500Name subject;
    private Date notBefore;
    private Date notAfter;
    private byte[] encoded;

    public GostCertificateRequest(String provider) {
        this.provider = provider;
    }

    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public void addExtKeyUsage(int[] purpose) {
        extKeyUsage.add(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(dotted(purpose))));
    }

    public void setPublicKeyInfo(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /** A DN such as "CN=.., O=.., 1.2.643.100.5=.., OU=.., T=.., L=.., S=.., E=.., C=..". */
    public void setSubjectInfo(String subjectName) {
        subject = new X500Name(GostStyle.INSTANCE, subjectName);
    }

    public void addExtension(ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Extension extension) {
        extensions.add(new Extension(new ASN1ObjectIdentifier(extension.extnID.toDotted()), extension.critical, extension.extnValue.value));
    }

    public void setNotBeforeDate(Calendar date) {
        notBefore = date.getTime();
    }

    public void setNotAfterDate(Calendar date) {
        notAfter = date.getTime();
    }

    /** Builds the PKCS#10 request and signs it with the private key. */
    public void encodeAndSign(PrivateKey privateKey, String algorithm) throws Exception {
        if (subject == null || publicKey == null) throw new IllegalStateException("The subject and the public key must be set");
        PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(subject, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        Extension[] all = allExtensions();
        if (all.length > 0) builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new Extensions(all));
        encoded = builder.build(signer(privateKey, algorithm)).getEncoded();
    }

    /** The DER PKCS#10 request made by encodeAndSign. */
    public byte[] getEncoded() {
        if (encoded == null) throw new IllegalStateException("The request is not signed yet");
        return encoded.clone();
    }

    /** A self-signed X.509 certificate with the request's extensions and dates (now .. a year on when not set). */
    public byte[] getEncodedSelfCert(KeyPair keyPair, String subjectName, String algorithm) throws Exception {
        X500Name name = new X500Name(GostStyle.INSTANCE, subjectName);
        Date from = notBefore != null ? notBefore : new Date();
        Date to = notAfter != null ? notAfter : new Date(from.getTime() + 365L * 24 * 3600 * 1000);
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, new BigInteger(1, random(16)), from, to, name,
                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        for (Extension extension : allExtensions()) builder.addExtension(extension);
        return builder.build(signer(keyPair.getPrivate(), algorithm)).getEncoded();
    }

    private Extension[] allExtensions() throws Exception {
        List<Extension> all = new ArrayList<>();
        if (keyUsage >= 0) {
            int bits = 0;
            for (int n = 0; n < 9; n++) {
                if ((keyUsage & (1 << n)) != 0) bits |= n < 8 ? 1 << (7 - n) : KeyUsage.decipherOnly;
            }
            all.add(new Extension(Extension.keyUsage, true, new KeyUsage(bits).getEncoded()));
        }
        if (!extKeyUsage.isEmpty()) {
            all.add(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(extKeyUsage.toArray(new KeyPurposeId[0])).getEncoded()));
        }
        all.addAll(extensions);
        return all.toArray(new Extension[0]);
    }

    private ContentSigner signer(PrivateKey privateKey, String algorithm) throws Exception {
        final AlgorithmIdentifier algorithmId;
        switch (algorithm) {
            case "GOST3411_2012_256withGOST3410_2012_256":
                algorithmId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.7.1.1.3.2"));
                break;
            case "GOST3411_2012_512withGOST3410_2012_512":
                algorithmId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.7.1.1.3.3"));
                break;
            case "GOST3411withGOST3410EL":
                algorithmId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.2.2.3"));
                break;
            default:
                throw new IllegalArgumentException("Unsupported signature algorithm " + algorithm);
        }
        final Signature signature = Signature.getInstance(algorithm, provider);
        signature.initSign(privateKey);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithmId;
            }

            public OutputStream getOutputStream() {
                return data;
            }

            public byte[] getSignature() {
                try {
                    signature.update(data.toByteArray());
                    return signature.sign();
                } catch (java.security.SignatureException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String dotted(int[] arcs) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < arcs.length; i++) s.append(i == 0 ? "" : ".").append(arcs[i]);
        return s.toString();
    }

    /** BouncyCastle's DN style with S for the state, and OGRN, OGRNIP, SNILS and INN as NumericString. */
    private static final class GostStyle extends BCStyle {
        static final GostStyle INSTANCE = new GostStyle();
        private static final List<String> NUMERIC = java.util.Arrays.asList("1.2.643.100.1", "1.2.643.100.5", "1.2.643.100.3", "1.2.643.3.131.1.1");

        public ASN1ObjectIdentifier attrNameToOID(String attrName) {
            return "S".equalsIgnoreCase(attrName.trim()) ? BCStyle.ST : super.attrNameToOID(attrName);
        }

        protected ASN1Encodable encodeStringValue(ASN1ObjectIdentifier oid, String value) {
            return NUMERIC.contains(oid.getId()) ? new DERNumericString(value) : super.encodeStringValue(oid, value);
        }
    }
}
