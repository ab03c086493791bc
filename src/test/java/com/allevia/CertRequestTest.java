/*
 * Robolectric tests of the CertRequest jobs. They create keys in HDIMAGE containers with
 * self-signed certificates for three key kinds and container types, and write a PKCS#10 request
 * whose later issued certificate is bound to its container. They also make and remove a long-term
 * key and check the errors reported through the callback. Each call passes one long JSON array of
 * positional arguments, built by selfSigned and subjectArgs, and the certificates and requests it
 * produces are parsed with BouncyCastle to check their fields.
 */
package com.allevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allevia.IKeyStore.KeyStoreImpl;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** CertRequest jobs: keys in HDIMAGE containers, self-signed certificates and PKCS#10 requests. */
@RunWith(RobolectricTestRunner.class)
public class CertRequestTest {
    /**
     * Validity bounds passed to the jobs; the certificate's notBefore and notAfter must equal them
     * to the millisecond.
     */
    private static final String FROM = "2025-01-01T00:00:00.000Z";
    private static final String TO = "2027-01-01T00:00:00.000Z";

    @Before
    public void start() {
        new File("files").mkdirs(); // the app's files folder
        Start.launch();
    }

    /**
     * Subject part of the argument list, in order: name, organisation, three digit strings,
     * department, title, locality, region, country and email; it ends with a comma so the caller
     * can append more.
     */
    private static String subjectArgs(String country, String email) {
        return "\"Ivan Petrov\",\"Org\",\"1234567890123\",\"12345678901\",\"123456789012\",\"IT\",\"Engineer\",\"Moscow\",\"77 Moscow\",\""
                + country + "\",\"" + email + "\",";
    }

    /**
     * Positional arguments: key kind, alias, container type, five flags, the subject, then 5,
     * tool, 2, the validity bounds and 1.2.3.4.5; the checks below find 5 and tool in their own
     * extensions.
     */
    private static Object[] selfSigned(String kind, String alias, int containerType, String country) throws Exception {
        return Start.call("CertRequest", "generateSelfSignedCert", "[\"" + kind + "\",\"" + alias + "\"," + containerType
                + ",true,true,false,true,true," + subjectArgs(country, "ivan@example.ru") + "\"5\",\"tool\",\"2\",\"" + FROM + "\",\"" + TO + "\",\"1.2.3.4.5\"]");
    }

    private static String rdn(X509Certificate cert, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        // First value of the given RDN type in the subject, read from the encoded name.
        return IETFUtils.valueToString(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(type)[0].getFirst().getValue());
    }

    @Test
    public void selfSignedCertForEachKeyKindAndContainerType() throws Exception {
        // Key usage strings follow the first seven X.509 KeyUsage bits in order (digitalSignature,
        // nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement, keyCertSign, cRLSign),
        // so 1100011 means the two signing bits plus keyCertSign and cRLSign.
        String[][] cases = { // key kind, container type, key algorithm, key usage
                {"GOST R 34.10-2012 256-bit", "0", "GOST3410_2012_256", "1111111"},
                {"GOST R 34.10-2012 512-bit", "2", "GOST3410_2012_512", "1100011"},
                {"GOST R 34.10-2001", "1", "GOST3410EL", "0011100"}};
        for (String[] c : cases) {
            // A fresh alias on each pass, since a reused alias is refused.
            String alias = "self" + System.nanoTime();
            assertArrayEquals(new Object[]{null, true}, selfSigned(c[0], alias, Integer.parseInt(c[1]), "RU"));

            assertTrue(KeyStoreImpl.MY.getKeyStore().isKeyEntry(alias));
            assertNotNull(KeyStoreImpl.MY.getKey(alias));
            X509Certificate cert = (X509Certificate) KeyStoreImpl.MY.getKeyStore().getCertificate(alias);
            // The self-signed certificate is also placed in ROOT under the same alias.
            assertEquals(cert, KeyStoreImpl.ROOT.getKeyStore().getCertificate(alias));
            // Verifying with its own public key shows it was signed by the new key.
            cert.verify(cert.getPublicKey());
            assertEquals(c[2], cert.getPublicKey().getAlgorithm());
            assertEquals("RU", rdn(cert, BCStyle.C));
            assertEquals("ivan@example.ru", rdn(cert, BCStyle.E));
            assertEquals("77 Moscow", rdn(cert, BCStyle.ST));
            // The first digit string of the subject is stored under this OID.
            assertEquals("1234567890123", rdn(cert, new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.643.100.5")));
            StringBuilder usage = new StringBuilder();
            // Builds the string compared with the case's key usage, one character per bit.
            for (int i = 0; i < 7; i++) usage.append(cert.getKeyUsage()[i] ? '1' : '0');
            assertEquals(c[3], usage.toString());
            ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(X509ExtensionUtil.fromExtensionValue(cert.getExtensionValue(Extension.extendedKeyUsage.getId())));
            // All three purposes are requested and code signing is not.
            assertTrue(eku.hasKeyPurposeId(KeyPurposeId.id_kp_serverAuth) && eku.hasKeyPurposeId(KeyPurposeId.id_kp_clientAuth)
                    && eku.hasKeyPurposeId(KeyPurposeId.id_kp_emailProtection) && !eku.hasKeyPurposeId(KeyPurposeId.id_kp_codeSigning));
            assertEquals(5, ASN1Integer.getInstance(X509ExtensionUtil.fromExtensionValue(cert.getExtensionValue("1.2.643.100.114"))).intValueExact());
            assertEquals("tool", ASN1UTF8String.getInstance(X509ExtensionUtil.fromExtensionValue(cert.getExtensionValue("1.2.643.100.111"))).getString());
            // Three entries are expected in the certificate policies extension.
            assertEquals(3, CertificatePolicies.getInstance(X509ExtensionUtil.fromExtensionValue(cert.getExtensionValue("2.5.29.32"))).getPolicyInformation().length);
            assertNotNull(cert.getExtensionValue("1.3.6.1.4.1.311.21.7"));
            assertEquals(java.time.Instant.parse(FROM).toEpochMilli(), cert.getNotBefore().getTime());
            assertEquals(java.time.Instant.parse(TO).toEpochMilli(), cert.getNotAfter().getTime());
        }
    }

    @Test
    public void requestThenIssuedCertificateIsBoundToTheContainer() throws Exception {
        String alias = "req" + System.nanoTime();
        File pem = File.createTempFile("request", ".csr");
        pem.deleteOnExit();
        // Same layout as selfSigned. The fifth flag is true here and false in the second request
        // below, and only this first key can be exported; the pem path receives the request.
        assertArrayEquals(new Object[]{null, true}, Start.call("CertRequest", "generateRequest", "[\"GOST R 34.10-2012 256-bit\",\"" + alias
                + "\",0,true,false,false,false,true," + subjectArgs("RU", "ivan@example.ru") + "\"" + pem.getPath() + "\",\"\",\"\",\"0\",\"" + FROM + "\",\"" + TO + "\",\"\"]"));

        String text = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII);
        // The request is PEM text whose standard header is followed by a newline.
        assertTrue(text.startsWith("-----BEGIN CERTIFICATE REQUEST-----\n"));
        // Headers and all whitespace are stripped before base64 decoding.
        String body = text.replace("-----BEGIN CERTIFICATE REQUEST-----", "").replace("-----END CERTIFICATE REQUEST-----", "").replaceAll("\\s", "");
        JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(body)).setProvider(new BouncyCastleProvider());
        // The request's signature must check against its own public key.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(request.getSubjectPublicKeyInfo())));
        assertEquals("RU", IETFUtils.valueToString(request.getSubject().getRDNs(BCStyle.C)[0].getFirst().getValue()));
        // Requested extensions sit in the first value of the extensionRequest attribute.
        Extensions requested = Extensions.getInstance(request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        assertTrue(ExtendedKeyUsage.fromExtensions(requested).hasKeyPurposeId(KeyPurposeId.id_kp_serverAuth));
        // REQUEST_WITH_KEY holds a JSON array of bindings; the newest is last and maps the alias
        // to the PEM text.
        JSONArray bindings = new JSONArray(new String(Files.readAllBytes(new File(Constants.REQUEST_WITH_KEY).toPath()), StandardCharsets.UTF_8));
        JSONObject last = bindings.getJSONObject(bindings.length() - 1);
        assertEquals(alias, last.getString("alias"));
        assertEquals(text, last.getString("request"));
        // Before a certificate is installed, the container reports isHaveCert false.
        assertEquals(Boolean.FALSE, container(alias).get("isHaveCert"));

        // a CA issues the certificate for the request; the user installs it in MY
        TestPki.Cert ca = new TestPki.Cert("CN=Request CA " + System.nanoTime() + ",O=Test").ca();
        X509Certificate caCert = ca.build();
        KeyStoreImpl.ROOT.setCertificateEntry("ca" + System.nanoTime(), caCert);
        KeyStoreImpl.ROOT.save();
        // The issued certificate uses only the request's public key, and no private key is given.
        X509Certificate issued = new TestPki.Cert("CN=Ivan Petrov,O=Org,C=RU").issuer(caCert, ca.keyPair.getPrivate())
                .keys(new KeyPair(request.getPublicKey(), null)).build();
        // Installing in MY must find the container holding the request's key and attach the chain,
        // from the issued certificate up to the CA stored in ROOT.
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "saveCertToStoreWithDownloadIssuerCerts",
                "[\"" + TestPki.b64(issued.getEncoded()) + "\",false,\"MY\"]"));

        Certificate[] chain = KeyStoreImpl.MY.getKeyStore().getCertificateChain(alias);
        assertEquals(issued, chain[0]);
        assertEquals(caCert, chain[chain.length - 1]);
        // After binding, the container reports a certificate.
        assertEquals(Boolean.TRUE, container(alias).get("isHaveCert"));

        // the key was asked exportable: it goes out in a PFX; a key asked not exportable stays in its container
        String pfx = pem.getPath() + ".pfx", fixed = "fixed" + System.nanoTime();
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "pfxExport", "[\"" + alias + "\",\"MY\",\"\",\"pass\",\"" + pfx + "\"]"));
        new File(pfx).delete();
        assertArrayEquals(new Object[]{null, true}, Start.call("CertRequest", "generateRequest", "[\"GOST R 34.10-2012 256-bit\",\"" + fixed
                + "\",0,true,false,false,false,false," + subjectArgs("RU", "") + "\"" + pem.getPath() + "\",\"\",\"\",\"0\",\"" + FROM + "\",\"" + TO + "\",\"\"]"));
        assertArrayEquals(new Object[]{"Ключ задан как не экспортируемый.", false}, Start.call("Cert", "pfxExport", "[\"" + fixed + "\",\"MY\",\"\",\"pass\",\"" + pfx + "\"]"));
    }

    /**
     * readContainers returns JSON text in its first callback argument, and each object names its
     * container under the key container.
     */
    private static JSONObject container(String alias) throws Exception {
        JSONArray containers = new JSONArray((String) Start.call("Main", "readContainers", "[]")[0]);
        for (int i = 0; i < containers.length(); i++) {
            if (alias.equals(containers.getJSONObject(i).getString("container"))) return containers.getJSONObject(i);
        }
        throw new AssertionError("No container " + alias);
    }

    @Test
    public void longTimeKeyIsMadeAndRemoved() throws Exception {
        // The job makes its key under the alias alias, which must be gone afterwards.
        assertArrayEquals(new Object[]{null, true}, Start.call("CertRequest", "asyncGenerateLongTimeKeyAndRemove", "[]"));
        assertFalse(KeyStoreImpl.MY.getKeyStore().containsAlias("alias"));
    }

    @Test
    public void mistakesAnswerInTheCallback() throws Exception {
        String alias = "dup" + System.nanoTime();
        assertArrayEquals(new Object[]{null, true}, selfSigned("GOST R 34.10-2012 256-bit", alias, 0, "RU"));
        Object[] again = selfSigned("GOST R 34.10-2012 256-bit", alias, 0, "RU");
        // Duplicate alias: the message comes in the first argument and the result is null.
        assertTrue(String.valueOf(again[0]).contains("This alias is already in use."));
        assertNull(again[1]);

        String other = "noc" + System.nanoTime();
        // An empty country is refused.
        assertTrue(String.valueOf(selfSigned("GOST R 34.10-2012 256-bit", other, 0, "")[0]).contains("Country can not be empty."));
        // An unknown key kind is refused as well.
        assertTrue(String.valueOf(selfSigned("RSA 2048", other, 0, "RU")[0]).contains("The algorithm is not defined."));
        // Neither failed call leaves an entry under the second alias.
        assertFalse(KeyStoreImpl.MY.getKeyStore().containsAlias(other));
    }
}
