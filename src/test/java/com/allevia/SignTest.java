/*
 * Drives the Sign native module through Start.callWith the way the JS side would, and checks each
 * job's answer array: an error or null first, then a result. Each test makes its own keys, either
 * as a self-signed certificate through the CertRequest job or as a CA-issued PKCS#12 imported
 * through the Cert job. It signs UTF-8 files in a per-instance folder and reads the outcome back
 * through getSignInfo, verify, unSign or isDetachedSignMessage. Time-stamp, OCSP, file and proxy
 * servers run locally inside try-with-resources or try/finally, so they and any JVM proxy settings
 * are gone before the next test.
 */
package com.allevia;

import static com.allevia.Start.callWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allevia.IKeyStore.KeyStoreImpl;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.CollectionStore;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import servers.FileServer;
import servers.OcspServer;
import servers.TspServer;

/** The Sign module's jobs (sign, coSign, verify, getSignInfo, unSign, isDetachedSignMessage, setProxy), run as the JS side calls them. */
@RunWith(RobolectricTestRunner.class)
public class SignTest {
    /**
     * The nanoTime suffix gives each test instance its own folder, so files from different tests
     * never overwrite each other; the path is absolute and ends with a slash because helpers build
     * file paths by plain concatenation.
     */
    private final String dir = new File("files/sign" + System.nanoTime()).getAbsolutePath() + "/";

    @Before
    public void setUp() {
        // The app is relaunched before every test, so each test gets a freshly created
        // MainActivity and React context to call into.
        Start.launch();
        new File(dir).mkdirs();
    }


    /** A GOST R 34.10-2012 key and self-signed certificate made in MY (and ROOT) by the CertRequest job; its alias. */
    static String selfSigned() throws Exception {
        // The nanoTime alias keeps keys unique, so two calls in one test (as the coSign tests
        // make) never collide in the store.
        String alias = "sign" + System.nanoTime();
        // The literal 'Z' carries no zone of its own, so the formatter must be set to UTC for the
        // text to be true UTC time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Validity runs from one hour ago (3_600_000 ms) to 365 days ahead (86_400_000 ms per day
        // times 365), so the certificate is already valid when the test signs with it.
        Object[] made = callWith("CertRequest", "generateSelfSignedCert", "GOST R 34.10-2012 256-bit", alias, 0, false, false, false, true, true,
                alias, "Sign", "", "", "", "", "", "", "", "RU", "", "", "", "0",
                format.format(new Date(now - 3_600_000L)), format.format(new Date(now + 86_400_000L * 365)), "");
        // A null first element is the job's "no error" answer; anything else means the certificate
        // was not made.
        assertNull(made[0]);
        return alias;
    }

    /**
     * Builds the sign job's properties: the key is looked up by alias in category MY of store
     * HDIMAGE, the signature time-stamp flag stays false, and only the content time-stamp flag
     * (tsData) and the TSP address vary between tests.
     */
    private static JSONObject props(String alias, String standard, boolean detached, String encoding, String tsp, boolean tsData) throws Exception {
        return new JSONObject()
                .put("signCert", new JSONObject().put("alias", alias).put("category", "MY").put("store", "HDIMAGE"))
                .put("signEncoding", encoding).put("addressOfTsp", tsp).put("isDetached", detached)
                .put("signTimestamp", false).put("signTimestampData", tsData).put("signStandart", standard)
                .put("password", "").put("proxyServerUrl", "").put("login", "");
    }

    /**
     * Writes the text as UTF-8, replacing any earlier file of that name, and returns the full path
     * the jobs expect.
     */
    private String write(String name, String text) throws Exception {
        Files.write(new File(dir + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return dir + name;
    }

    /** Signs source into dir + name and checks that the job answered (null, true). */
    private String sign(String source, String name, JSONObject props) throws Exception {
        // The first argument is passed as an empty string; the source path and the output path
        // follow it.
        Object[] signed = callWith("Sign", "sign", "", source, dir + name, props);
        // Using the error as the assertion message makes a failing sign report the job's own error
        // text.
        assertNull(String.valueOf(signed[0]), signed[0]);
        assertEquals(true, signed[1]);
        return dir + name;
    }

    /** getSignInfo takes (content, signature, encoding), as VerifyManager.getSignInfo does. */
    private static JSONArray info(String content, String signature, String encoding) throws Exception {
        // answer[1] is a JSON array in text form, holding one object per signer.
        Object[] answer = callWith("Sign", "getSignInfo", content, signature, encoding);
        assertNull(String.valueOf(answer[0]), answer[0]);
        return new JSONArray((String) answer[1]);
    }

    /**
     * Joins the signer's time-stamp types with single spaces and trims the end, for example
     * CONTENT and SIGNATURE give "CONTENT SIGNATURE", and no stamps give "".
     */
    private static String timestampTypes(JSONObject signer) throws Exception {
        JSONArray stamps = signer.getJSONArray("timestamp");
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < stamps.length(); i++) types.append(stamps.getJSONObject(i).getString("type")).append(' ');
        return types.toString().trim();
    }

    @Test
    public void signsBesAndTDetachedAndAttachedInDerAndBase64() throws Exception {
        String alias = selfSigned();
        String doc = write("doc.txt", "Договор № 1");
        try (TspServer tsp = TspServer.start()) {
            String bes = sign(doc, "doc.bes.sig", props(alias, "CAdES-BES", true, "DER", "", false));
            // With tsData true the CAdES-T signature carries a content stamp as well as its
            // signature stamp, which the CONTENT SIGNATURE check below relies on.
            String t = sign(doc, "doc.t.sig", props(alias, "CAdES-T", false, "base64", tsp.url(), true));

            JSONObject besSigner = info(doc, bes, "DER").getJSONObject(0);
            assertEquals("CAdES-BES", besSigner.getString("type"));
            assertTrue(besSigner.getBoolean("isDetached"));
            assertEquals("", timestampTypes(besSigner));
            assertTrue(besSigner.getJSONObject("signStatus").getBoolean("isValid"));

            JSONObject tSigner = info(doc, t, "base64").getJSONObject(0);
            assertEquals("CAdES-T", tSigner.getString("type"));
            assertFalse(tSigner.getBoolean("isDetached"));
            assertEquals("CONTENT SIGNATURE", timestampTypes(tSigner));
            // Checks the accuracy text that getSignInfo reports for the first time-stamp.
            assertEquals("1 с", tSigner.getJSONArray("timestamp").getJSONObject(0).getString("accuracy"));
            assertTrue(tSigner.getJSONObject("signStatus").getBoolean("isValidSign"));
        }
    }

    /** CAdES-X Long Type 1 with a CA-issued certificate (imported by the Cert job) that names its OCSP responder. */
    @Test
    public void signsXLongType1WithTheOcspAnswerAndARevokedCertificateFails() throws Exception {
        // ca() turns the certificate into a CA with certificate- and CRL-signing key usage; its
        // key pair is reused below to issue the user certificate and to sign OCSP answers.
        TestPki.Cert caMaker = new TestPki.Cert("CN=Sign CA " + System.nanoTime() + ",O=Allevia Test").ca();
        X509Certificate ca = caMaker.build();
        try (TspServer tsp = TspServer.start(); FileServer files = new FileServer();
             OcspServer ocsp = OcspServer.start(ca, caMaker.keyPair.getPrivate())) {
            // The CA certificate is served over HTTP, and its URL goes into the user certificate's
            // caIssuers field so the chain can be fetched.
            String caUrl = files.put("/ca" + System.nanoTime() + ".cer", ca.getEncoded());
            TestPki.Cert userMaker = new TestPki.Cert("CN=Signer " + System.nanoTime() + ",O=Allevia Test")
                    .issuer(ca, caMaker.keyPair.getPrivate()).ocsp(ocsp.url()).caIssuers(caUrl);
            X509Certificate user = userMaker.build();
            KeyStore pfx = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
            pfx.load(null, null);
            // The key entry holds the chain user then CA under password "1", the same password the
            // import call is given.
            pfx.setKeyEntry("user", userMaker.keyPair.getPrivate(), "1".toCharArray(), new Certificate[]{user, ca});
            ByteArrayOutputStream pfxBytes = new ByteArrayOutputStream();
            pfx.store(pfxBytes, "1".toCharArray());
            // pfxImport receives the PKCS#12 bytes as base64 plus the password; a null first
            // element means the import succeeded.
            assertNull(callWith("Cert", "pfxImport", TestPki.b64(pfxBytes.toByteArray()), "1")[0]);
            // The imported key is addressed by the certificate's thumbprint rather than by the
            // "user" entry name.
            String alias = Utils.getThumbPrint(user.getEncoded());

            String doc = write("doc.txt", "Акт сверки");
            // No content stamp is asked for, so the only time-stamp type expected below is
            // "SIGNATURE ESC".
            String xl = sign(doc, "doc.xl.sig", props(alias, "CAdES-X Long Type 1", true, "base64", tsp.url(), false));

            JSONObject signer = info(doc, xl, "base64").getJSONObject(0);
            assertEquals("CAdES-X Long Type 1", signer.getString("type"));
            assertEquals("SIGNATURE ESC", timestampTypes(signer));
            JSONObject ocspInfo = signer.getJSONObject("ocsp");
            // SRStatus and signStatus in the OCSP block both have to be true, so the answer's
            // status and its signature are both checked.
            assertTrue(ocspInfo.getBoolean("SRStatus"));
            assertTrue(ocspInfo.getBoolean("signStatus"));
            assertTrue(signer.getJSONObject("signStatus").getBoolean("isValid"));
            assertTrue(signer.getJSONObject("signStatus").getBoolean("isCertChainValid"));
            assertEquals(true, callWith("Sign", "verify", doc, xl, "base64")[1]);

            // Once the serial is revoked on the responder, a new sign with the same key must fail
            // with the OCSP revocation message instead of producing a file.
            ocsp.revoke(user.getSerialNumber());
            Object[] revoked = callWith("Sign", "sign", "", doc, dir + "revoked.sig", props(alias, "CAdES-X Long Type 1", false, "DER", tsp.url(), false));
            assertTrue(String.valueOf(revoked[0]), String.valueOf(revoked[0]).contains("revoked (OCSP)"));

            // the CA no longer trusted: its responder's good answer does not make the chain valid
            KeyStoreImpl.ROOT.deleteEntry(KeyStoreImpl.ROOT.getCertificateAlias(ca));
            // The signature made before the revocation is read again; only the ROOT change
            // separates this check from the earlier valid result.
            assertFalse(info(doc, xl, "base64").getJSONObject(0).getJSONObject("signStatus").getBoolean("isCertChainValid"));
        }
    }

    /** verify takes (content, signature, encoding), as VerifyManager.verify does. */
    @Test
    public void verifyIsTrueForAGoodSignatureAndFalseForChangedContent() throws Exception {
        String alias = selfSigned();
        String doc = write("doc.txt", "Счёт на оплату");
        String sig = sign(doc, "doc.sig", props(alias, "CAdES-BES", true, "DER", "", false));
        assertArrayEquals(new Object[]{null, true}, callWith("Sign", "verify", doc, sig, "DER"));

        // Rewriting the source changes the bytes the detached signature covers, so verify answers
        // false without an error.
        write("doc.txt", "Счёт на оплату (изменён)");
        assertArrayEquals(new Object[]{null, false}, callWith("Sign", "verify", doc, sig, "DER"));

        // A missing content file gives an error answer that contains the bracketed text, not a
        // false result.
        Object[] noContent = callWith("Sign", "verify", dir + "absent.txt", sig, "DER");
        assertTrue(String.valueOf(noContent[0]), String.valueOf(noContent[0]).contains("[Content file not found]"));
    }

    /** The signature carries a CRL, which the cosignature keeps. */
    @Test
    public void coSignAddsASecondSigner() throws Exception {
        String first = selfSigned();
        String second = selfSigned();
        String doc = write("doc.txt", "Протокол");
        // The first signature is attached, so coSign below can find the content inside it.
        String sig = sign(doc, "doc.sig", props(first, "CAdES-BES", false, "DER", "", false));
        TestPki.Cert ca = new TestPki.Cert("CN=CRL CA " + System.nanoTime()).ca();
        CMSSignedData signed = new CMSSignedData(Files.readAllBytes(new File(sig).toPath()));
        // The CRL comes from a separate throw-away CA and revokes nothing; it only has to be
        // present in the signature.
        CollectionStore<JcaX509CRLHolder> crl = new CollectionStore<>(Collections.singleton(new JcaX509CRLHolder(TestPki.crl(ca.build(), ca.keyPair.getPrivate()))));
        // Rewrites the signature file with its certificates kept, no attribute certificates (null)
        // and the one CRL added.
        Files.write(new File(sig).toPath(), CMSSignedData.replaceCertificatesAndCRLs(signed, signed.getCertificates(), null, crl).getEncoded());

        Object[] coSigned = callWith("Sign", "coSign", "", doc, sig, "DER", false, props(second, "CAdES-BES", false, "DER", "", false));
        assertArrayEquals(new Object[]{null, true}, coSigned);
        // Exactly one CRL after co-signing shows that the cosignature kept it and did not add
        // another.
        assertEquals(1, new CMSSignedData(Files.readAllBytes(new File(sig).toPath())).getCRLs().getMatches(null).size());

        JSONArray signers = info(doc, sig, "DER");
        assertEquals(2, signers.length());
        // Both signers must report a valid signature, not just the new one.
        for (int i = 0; i < 2; i++) assertTrue(signers.getJSONObject(i).getJSONObject("signStatus").getBoolean("isValid"));
        assertArrayEquals(new Object[]{null, true}, callWith("Sign", "verify", doc, sig, "DER"));
    }

    @Test
    public void coSignOfABase64SignatureEndsWithTwoValidSigners() throws Exception {
        String second = selfSigned();
        String doc = write("doc.txt", "Протокол");
        // The first signer's alias is made inline; its creation after the second's does not matter
        // because each alias is unique.
        String sig = sign(doc, "doc.sig", props(selfSigned(), "CAdES-BES", false, "base64", "", false));

        assertArrayEquals(new Object[]{null, true}, callWith("Sign", "coSign", "", doc, sig, "base64", false, props(second, "CAdES-BES", false, "base64", "", false)));
        JSONArray signers = info(doc, sig, "base64");
        assertEquals(2, signers.length());
        for (int i = 0; i < 2; i++) assertTrue(signers.getJSONObject(i).getJSONObject("signStatus").getBoolean("isValid"));
    }

    /** The content time-stamp stamps the signed content: the source file (detached) or the content in the signature (attached). */
    @Test
    public void coSignWithAContentTimeStampVerifies() throws Exception {
        String first = selfSigned();
        String second = selfSigned();
        String doc = write("doc.txt", "Протокол");
        try (TspServer tsp = TspServer.start()) {
            // Runs attached first, then detached, with the outputs named "false.sig" and
            // "true.sig" after the flag.
            for (boolean detached : new boolean[]{false, true}) {
                String sig = sign(doc, detached + ".sig", props(first, "CAdES-BES", detached, "DER", "", false));
                // The cosigner asks for a content time-stamp (tsData true with a TSP URL), which
                // the following verify call must accept in both layouts.
                assertArrayEquals(new Object[]{null, true}, callWith("Sign", "coSign", "", doc, sig, "DER", false, props(second, "CAdES-BES", false, "DER", tsp.url(), true)));
                assertArrayEquals(new Object[]{null, true}, callWith("Sign", "verify", doc, sig, "DER"));
            }
        }
    }

    /** unSign hands its arguments to VerifyManager.unSign in call order: (signature, encoding, output file). */
    @Test
    public void unSignWritesTheContentAndRefusesADetachedSignature() throws Exception {
        String alias = selfSigned();
        String doc = write("doc.txt", "Приказ");
        String attached = sign(doc, "doc.sig", props(alias, "CAdES-BES", false, "base64", "", false));
        String detached = sign(doc, "doc.p7s", props(alias, "CAdES-BES", true, "DER", "", false));

        // unSign's arguments are the signature, its encoding, and the output path; the content is
        // written there as the original UTF-8 text.
        assertArrayEquals(new Object[]{null, true}, callWith("Sign", "unSign", attached, "base64", dir + "out.txt"));
        assertEquals("Приказ", new String(Files.readAllBytes(new File(dir + "out.txt").toPath()), StandardCharsets.UTF_8));

        // the same signature between markers, after a line of text
        String pem = write("doc.pem", "Signed order\n-----BEGIN CMS-----\n" + new String(Files.readAllBytes(new File(attached).toPath()), StandardCharsets.US_ASCII) + "-----END CMS-----\n");
        assertArrayEquals(new Object[]{null, true}, callWith("Sign", "unSign", pem, "base64", dir + "out3.txt"));
        assertEquals("Приказ", new String(Files.readAllBytes(new File(dir + "out3.txt").toPath()), StandardCharsets.UTF_8));

        Object[] refused = callWith("Sign", "unSign", detached, "DER", dir + "out2.txt");
        // A detached signature holds no content, so unSign answers with this exact exception text.
        assertEquals("java.lang.Exception: It is impossible to remove the signature with the detached signature.", refused[0]);
    }

    @Test
    public void isDetachedSignMessageTellsDetachedFromAttached() throws Exception {
        String alias = selfSigned();
        String doc = write("doc.txt", "Заявление");
        String attached = sign(doc, "doc.sig", props(alias, "CAdES-BES", false, "DER", "", false));
        String detached = sign(doc, "doc.p7s", props(alias, "CAdES-BES", true, "base64", "", false));
        // The answer's second element is false for attached and true for detached, and each is
        // read in the encoding it was written in.
        assertArrayEquals(new Object[]{null, false}, callWith("Sign", "isDetachedSignMessage", attached, "DER"));
        assertArrayEquals(new Object[]{null, true}, callWith("Sign", "isDetachedSignMessage", detached, "base64"));
    }

    /** Refusals: a certificate outside MY, CAdES-T without a time-stamp address, and (last) a trial that has ended. */
    @Test
    public void signRefusesACertificateOutsideMyATimeStampWithoutAddressAndAnEndedTrial() throws Exception {
        String alias = selfSigned();
        String doc = write("doc.txt", "Письмо");
        JSONObject outside = props(alias, "CAdES-BES", false, "DER", "", false);
        // Only the category changes, so the refusal can come from the store check alone.
        outside.getJSONObject("signCert").put("category", "ROOT");
        assertEquals("java.lang.Exception: The certificate is not in the store 'MY'.",
                callWith("Sign", "sign", "", doc, dir + "a.sig", outside)[0]);

        // CAdES-T without a TSP address is refused before any network use.
        Object[] noTsp = callWith("Sign", "sign", "", doc, dir + "b.sig", props(alias, "CAdES-T", false, "DER", "", false));
        assertTrue(String.valueOf(noTsp[0]), String.valueOf(noTsp[0]).contains("The TSP address is not set"));

        // Stores a TEMP time one second in the past under APP_LICENSE, so the license check sees
        // it as already over; this runs last so the earlier refusals are not blocked by it.
        Start.context().getSharedPreferences("APP_LICENSE", 0).edit().putLong("TEMP", System.currentTimeMillis() - 1000).commit();
        assertEquals("java.lang.Exception: A license error has occurred. Please check if the license is installed.",
                callWith("Sign", "sign", "", doc, dir + "c.sig", props(alias, "CAdES-BES", false, "DER", "", false))[0]);
    }

    /** A proxy that asks for credentials gets the proxy password, not the key's. */
    @Test
    public void signGivesTheProxyItsOwnPassword() throws Exception {
        String alias = selfSigned();
        String doc = write("doc.txt", "Письмо");
        // A one-element array lets the handler lambda hand the decoded credentials back to the
        // test.
        String[] credentials = new String[1];
        // Port 0 lets the system pick a free port, which is read back when the proxy URL is built.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            // The first request, without credentials, gets a Basic challenge, which makes the
            // client retry with a Proxy-Authorization header.
            if (auth == null) exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
            else credentials[0] = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
            // 407 asks for credentials; once they arrive, 502 ends the exchange, because only the
            // credentials matter here.
            exchange.sendResponseHeaders(auth == null ? 407 : 502, -1);
            exchange.close();
        });
        proxy.start();
        try {
            // The key password "keypass" is deliberately different from "proxypass", so the
            // assertion shows which of the two reached the proxy.
            JSONObject props = props(alias, "CAdES-BES", false, "DER", "http://tsp.test/tsp", true).put("password", "keypass")
                    .put("proxyServerUrl", "http://127.0.0.1:" + proxy.getAddress().getPort()).put("login", "user").put("proxyPassword", "proxypass");
            // The sign answer is ignored, since the proxy's 502 means the time-stamp can never
            // arrive.
            callWith("Sign", "sign", "", doc, dir + "p.sig", props);
            assertEquals("user:proxypass", credentials[0]);
        } finally {
            proxy.stop(0);
            // Clearing the JVM proxy stops later tests from being routed to this stopped server.
            ProxySettings.disableProxy();
        }
    }

    @Test
    public void setProxySetsTheJvmProxy() throws Exception {
        try {
            // A valid URL gives (null, true) and sets the JVM proxy system properties.
            assertArrayEquals(new Object[]{null, true}, callWith("Sign", "setProxy", "http://127.0.0.1:3128", "user", "secret"));
            // The HTTPS host and the HTTP port are both read, so both schemes are shown to be set
            // from the one URL.
            assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
            assertEquals("3128", System.getProperty("http.proxyPort"));
            // A string that does not parse as a URL gives false as the second element.
            assertEquals(false, callWith("Sign", "setProxy", "not a url", "", "")[1]);
        } finally {
            ProxySettings.disableProxy();
        }
    }
}
