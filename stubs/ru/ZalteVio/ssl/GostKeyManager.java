// Stand-in for the JTLS GostX509 key manager: shows a GOST container key to the platform's TLS through an ECDSA key that the GOST key certifies.
package ru.ZalteVio.ssl;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The platform's TLS (SunJSSE, Conscrypt) cannot sign with a GOST key. For a GOST key this key manager makes, once per alias, an
 * ECDSA P-256 key pair and a certificate for it, issued in the name of the GOST certificate's
 * subject (its subject is that subject plus CN=TLS serial, as an RFC 3820 proxy certificate) and signed
 * with the GOST key through the JCSP signature of its algorithm. The handshake is signed with the ECDSA
 * key and the chain shown is [that certificate, GOST certificate, rest of the container's chain]: the
 * server checks the first against the GOST certificate's key and the GOST certificate against its CAs.
 * RSA and EC keys are shown as they are.
 */
public final class GostKeyManager extends X509ExtendedKeyManager {
    static final class Entry {
        final PrivateKey key;
        final X509Certificate[] chain;

        Entry(PrivateKey key, Certificate[] chain) {
            this.key = key;
            this.chain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        }
    }

    private final Map<String, Entry> entries;
    private final Map<String, Entry> shown = new ConcurrentHashMap<>();

    GostKeyManager(Map<String, Entry> entries) {
        this.entries = entries;
    }

    /** A key manager for one container key and its chain. */
    public GostKeyManager(String alias, PrivateKey key, Certificate[] chain) {
        this(Map.of(alias, new Entry(key, chain)));
    }

    /** JCSP signature and signature OID for the GOST public key OID of a certificate, null for other keys. */
    private static String[] gost(X509Certificate cert) {
        String oid;
        try {
            oid = org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded())
                    .getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
        } catch (Exception e) {
            return null;
        }
        switch (oid) {
            case "1.2.643.7.1.1.1.1":
                return new String[]{"GOST3411_2012_256withGOST3410_2012_256", "1.2.643.7.1.1.3.2"};
            case "1.2.643.7.1.1.1.2":
                return new String[]{"GOST3411_2012_512withGOST3410_2012_512", "1.2.643.7.1.1.3.3"};
            case "1.2.643.2.2.19":
                return new String[]{"GOST3411withGOST3410EL", "1.2.643.2.2.3"};
            default:
                return null;
        }
    }

    private static String type(Entry entry) {
        String algorithm = entry.chain[0].getPublicKey().getAlgorithm();
        return algorithm.equals("ECDSA") ? "EC" : algorithm;
    }

    private Entry shown(String alias) {
        Entry entry = alias == null ? null : entries.get(alias);
        if (entry == null) return null;
        String[] gost = gost(entry.chain[0]);
        if (gost == null) return entry;
        return shown.computeIfAbsent(alias, a -> proxy(entry, gost[0], gost[1]));
    }

    private static Entry proxy(Entry entry, String algorithm, String oid) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            X509Certificate gost = entry.chain[0];
            X500Name issuer = X500Name.getInstance(gost.getSubjectX500Principal().getEncoded());
            BigInteger serial = new BigInteger(64, new SecureRandom());
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
            for (RDN rdn : issuer.getRDNs()) subject.addMultiValuedRDN(rdn.getTypesAndValues());
            subject.addRDN(BCStyle.CN, "TLS " + serial.toString(16));
            long now = System.currentTimeMillis();
            Date notAfter = new Date(Math.min(now + 24L * 3600 * 1000, gost.getNotAfter().getTime()));
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, serial, new Date(now - 60_000),
                    notAfter, subject.build(), SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            builder.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth}));
            byte[] encoded = builder.build(signer(entry.key, algorithm, oid)).getEncoded();
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            X509Certificate[] chain = new X509Certificate[entry.chain.length + 1];
            chain[0] = cert;
            System.arraycopy(entry.chain, 0, chain, 1, entry.chain.length);
            return new Entry(pair.getPrivate(), chain);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot show the GOST key to TLS: " + e, e);
        }
    }

    private static ContentSigner signer(PrivateKey key, String algorithm, String oid) {
        ByteArrayOutputStream tbs = new ByteArrayOutputStream();
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
            }

            @Override
            public OutputStream getOutputStream() {
                return tbs;
            }

            @Override
            public byte[] getSignature() {
                try {
                    Signature signature = Signature.getInstance(algorithm, "JCSP");
                    signature.initSign(key);
                    signature.update(tbs.toByteArray());
                    return signature.sign();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private String[] aliases(String[] keyTypes) {
        List<String> found = new ArrayList<>();
        List<String> types = Arrays.asList(keyTypes);
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            String type = gost(e.getValue().chain[0]) != null ? "EC" : type(e.getValue());
            if (types.contains(type)) found.add(e.getKey());
        }
        return found.isEmpty() ? null : found.toArray(new String[0]);
    }

    private String choose(String[] keyTypes) {
        String[] found = keyTypes == null ? null : aliases(keyTypes);
        return found == null ? null : found[0];
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return aliases(new String[]{keyType});
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return choose(keyTypes);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return aliases(new String[]{keyType});
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return choose(new String[]{keyType});
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        Entry entry = shown(alias);
        return entry == null ? null : entry.chain.clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        Entry entry = shown(alias);
        return entry == null ? null : entry.key;
    }
}
