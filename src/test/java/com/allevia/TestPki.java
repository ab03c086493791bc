/*
 * Makes GOST R 34.10-2012 key pairs, X.509 certificates, CRLs, PKCS#12 files and PEM PKCS#10
 * requests with one shared BouncyCastle provider, for tests to feed into the app. Cert is a
 * builder: its setters only record choices and return the builder, and build() then generates the
 * key pair if none was given, names itself as issuer unless issuer() was set, and signs with the
 * issuer's key or its own. The signature algorithm is always picked from the signing key's field
 * size, so 256- and 512-bit keys each get their matching hash. Every failure is rethrown as
 * IllegalStateException, so callers need no checked-exception handling.
 */
package com.allevia;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/** GOST R 34.10-2012 keys, certificates and CRLs made with BouncyCastle, as a CA would, for the tests. */
public final class TestPki {
    /**
     * One provider instance is passed to every getInstance and builder call explicitly, so nothing
     * depends on provider registration.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Starts at the current time in milliseconds and is incremented for each certificate, so
     * serials differ within a run and are unlikely to repeat across runs.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    public static KeyPair keyPair() {
        // The default is a 256-bit key on the named TC26 parameter set A curve.
        return keyPair("ECGOST3410-2012", "Tc26-Gost-3410-12-256-paramSetA");
    }

    private static KeyPair keyPair(String algorithm, String curve) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, BC);
            generator.initialize(new ECNamedCurveGenParameterSpec(curve));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String signatureAlgorithm(PrivateKey key) {
        // Picks the algorithm from the key's field size: a field larger than 256 bits gets the
        // 512-bit GOST pair, anything else, such as the 256-bit default curve, gets the 256-bit
        // pair.
        return ((java.security.interfaces.ECKey) key).getParams().getCurve().getField().getFieldSize() > 256 ? "GOST3411-2012-512WITHECGOST3410-2012-512" : "GOST3411-2012-256WITHECGOST3410-2012-256";
    }

    public static final class Cert {
        private final String subject;
        private X509Certificate issuerCert;
        private PrivateKey issuerKey;
        private boolean ca;
        /**
         * The default key usage is for an end-entity certificate, allowing signing,
         * non-repudiation, encipherment and key agreement; ca() replaces it.
         */
        private int keyUsage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement;
        private String[] crl;
        private String caIssuers;
        private String ocsp;
        /**
         * The default validity runs from one hour ago to 365 days ahead (365 * 24 * 3_600_000 ms),
         * so a new certificate is valid at once.
         */
        private Date notBefore = new Date(System.currentTimeMillis() - 3_600_000L);
        private Date notAfter = new Date(System.currentTimeMillis() + 365L * 24 * 3_600_000L);
        /**
         * Public so callers can preset it through keys() or read it after build(), for example to
         * issue child certificates or sign OCSP answers with a CA's key.
         */
        public KeyPair keyPair;

        public Cert(String subject) {
            this.subject = subject;
        }

        public Cert issuer(X509Certificate cert, PrivateKey key) { issuerCert = cert; issuerKey = key; return this; }

        /**
         * Also replaces any key usage set earlier, so keyUsage(bits) must be called after ca() to
         * take effect.
         */
        public Cert ca() { ca = true; keyUsage = KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature; return this; }

        public Cert keyUsage(int bits) { keyUsage = bits; return this; }

        public Cert crl(String... urls) { crl = urls; return this; }

        public Cert caIssuers(String url) { caIssuers = url; return this; }

        public Cert ocsp(String url) { ocsp = url; return this; }

        public Cert keys(KeyPair keys) { keyPair = keys; return this; }

        public Cert validity(Date from, Date to) { notBefore = from; notAfter = to; return this; }

        public X509Certificate build() {
            try {
                // Keys are generated only when none were preset, and they stay on the builder for
                // later use.
                if (keyPair == null) keyPair = keyPair();
                X500Name name = new X500Name(subject);
                // With no issuer the certificate is self-signed; otherwise the issuer name is
                // taken from the issuer's encoded subject, so the names match byte for byte.
                X500Name issuer = issuerCert == null ? name : X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded());
                PrivateKey signer = issuerKey == null ? keyPair.getPrivate() : issuerKey;
                PublicKey publicKey = keyPair.getPublic();
                X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                        BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, notAfter, name, publicKey);
                // Basic constraints are always added and marked critical, with the CA flag false
                // unless ca() was called.
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
                if (crl != null) {
                    DistributionPoint[] points = new DistributionPoint[crl.length];
                    // Each URL becomes a separate distribution point holding a single URI name.
                    for (int i = 0; i < crl.length; i++) points[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crl[i]))), null, null);
                    builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
                }
                // Authority information access is added only when at least one of caIssuers or
                // OCSP is set, and then holds one entry for each that is present.
                if (caIssuers != null || ocsp != null) {
                    java.util.List<AccessDescription> access = new java.util.ArrayList<>();
                    if (caIssuers != null) access.add(new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, caIssuers)));
                    if (ocsp != null) access.add(new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp)));
                    builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(access.toArray(new AccessDescription[0])));
                }
                return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                        builder.build(new JcaContentSignerBuilder(signatureAlgorithm(signer)).setProvider(BC).build(signer)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static X509CRL crl(X509Certificate issuer, PrivateKey issuerKey, BigInteger... revokedSerials) {
        try {
            Date now = new Date();
            // thisUpdate is one minute in the past, so the CRL is already current when a checker
            // reads it.
            X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), new Date(now.getTime() - 60_000));
            // nextUpdate is seven days ahead.
            builder.setNextUpdate(new Date(now.getTime() + 7L * 24 * 3_600_000L));
            // Each serial is listed as revoked 30 seconds ago for key compromise; with no serials
            // given, the CRL is signed but lists no revocations.
            for (BigInteger serial : revokedSerials) builder.addCRLEntry(serial, new Date(now.getTime() - 30_000), CRLReason.keyCompromise);
            return new JcaX509CRLConverter().setProvider(BC).getCRL(
                    builder.build(new JcaContentSignerBuilder(signatureAlgorithm(issuerKey)).setProvider(BC).build(issuerKey)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** PKCS#12 made by BouncyCastle with the key and its chain, under the password. */
    public static byte[] pfx(PrivateKey key, String password, X509Certificate... chain) {
        try {
            java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12", BC);
            store.load(null, null);
            // The key entry is always named "key", and the same password protects both the entry
            // and the file.
            store.setKeyEntry("key", key, password.toCharArray(), chain);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            store.store(out, password.toCharArray());
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** PEM PKCS#10 request of the key pair, signed with its private key. */
    public static String csrPem(KeyPair keys, String subject) {
        try {
            java.io.StringWriter text = new java.io.StringWriter();
            // try-with-resources closes the PEM writer before the text is read, which flushes its
            // output into the StringWriter.
            try (org.bouncycastle.openssl.jcajce.JcaPEMWriter pem = new org.bouncycastle.openssl.jcajce.JcaPEMWriter(text)) {
                pem.writeObject(new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(new X500Name(subject), keys.getPublic())
                        .build(new JcaContentSignerBuilder(signatureAlgorithm(keys.getPrivate())).setProvider(BC).build(keys.getPrivate())));
            }
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
