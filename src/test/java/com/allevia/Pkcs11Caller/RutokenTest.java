/*
 * Drives the Pkcs11Manager module and token events against a software PKCS#11 token chosen by a
 * system property before launch. launch waits until TokenManager lists the token and returns its
 * id. event and emittedSince scan the context's emitted list from a given index, so tests note the
 * list size before the action they check. The tests cover removal and insertion events and how
 * they depend on the activity being resumed, listing tokens and certificates, PIN login, CMS
 * signing and decryption. Tests that log in also log out in finally.
 */
package com.allevia.Pkcs11Caller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allevia.Start;
import com.allevia.TestPki;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rutoken.softtoken.SoftToken;

/** Rutoken jobs over the software token: token events and the Pkcs11Manager module. */
@RunWith(RobolectricTestRunner.class)
public class RutokenTest {
    /**
     * Non-ASCII text, so signing and decryption are checked on multi-byte UTF-8 data.
     */
    private static final byte[] DATA = "Документ для токена".getBytes(StandardCharsets.UTF_8);

    private static SoftToken device() {
        // The cast holds only after launch has set the software token as the PKCS#11 class.
        return (SoftToken) RtPkcs11Library.getInstance().getPkcs();
    }

    /** Starts the app with the software token named by the setting; the id of the token once TokenManager has it. */
    private static String launch() throws Exception {
        // Must be set before Start.launch so the library uses the software token.
        System.setProperty(RtPkcs11Library.PKCS11_CLASS_PROPERTY, SoftToken.class.getName());
        Start.launch();
        // The token appears some time after launch; this polls every 50 ms for up to 60 s and
        // fails with "no token" otherwise.
        for (long end = System.currentTimeMillis() + 60_000; TokenManager.getInstance().getTokens().isEmpty(); Thread.sleep(50)) {
            assertTrue("no token", System.currentTimeMillis() < end);
        }
        // The first listed token is used; the software token is the one expected.
        return TokenManager.getInstance().getTokens().get(0).getId();
    }

    /**
     * Returns the payload of the first event with this name at or after index from, polling up to
     * 60 s; each emitted entry holds a name then a ReadableMap.
     */
    private static ReadableMap event(String name, int from) throws Exception {
        List<Object[]> emitted = Start.context().emitted;
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (int i = from; i < emitted.size(); i++) {
                if (name.equals(emitted.get(i)[0])) return (ReadableMap) emitted.get(i)[1];
            }
        }
        throw new AssertionError("no event " + name);
    }

    /**
     * A single look without waiting, used to show an event has not arrived.
     */
    private static boolean emittedSince(String name, int from) {
        List<Object[]> emitted = Start.context().emitted;
        for (int i = from; i < emitted.size(); i++) if (name.equals(emitted.get(i)[0])) return true;
        return false;
    }

    private static String file(String name, byte[] content) throws Exception {
        // A relative path under files/rutoken with a nanoTime prefix; null content leaves the file
        // to be created by the call under test.
        File file = new File("files/rutoken/" + System.nanoTime() + name);
        file.getParentFile().mkdirs();
        if (content != null) Files.write(file.toPath(), content);
        return file.getPath();
    }

    /**
     * Arguments are JSON array text; the answer has an error slot and a result slot.
     */
    private static Object[] call(String method, String args) throws Exception {
        return Start.call("Pkcs11Manager", method, args);
    }

    @Test
    public void tokenEventsReachJsWhenTheActivityIsResumed() throws Exception {
        String id = launch();
        // Taken before removal so only events caused by it are matched.
        int from = Start.context().emitted.size();
        device().remove();
        try {
            assertEquals(id, event("onTokenWasRemoved", from).getString("tokenId"));
        } finally {
            // Pausing before reinsertion makes the add happen while the activity is not resumed.
            Start.controller.pause();
            from = Start.context().emitted.size();
            device().insert();
        }
        // Half a second in which an add event would show up if it were sent while paused.
        Thread.sleep(500);
        assertFalse(emittedSince("onTokenWasAdded", from));
        // The add event must arrive only after resume, carrying the token's details.
        Start.controller.resume();
        ReadableMap added = event("onTokenWasAdded", from);
        assertEquals(id, added.getString("id"));
        assertEquals("USB", added.getString("type"));
        assertEquals(SoftToken.SLOT_DESCRIPTION, added.getString("store"));
        assertEquals("Rutoken ECP 3.0", added.getString("model"));
        // The serial number is reported as decimal text: 0x3A5F1C27 is 979311655.
        assertEquals(String.valueOf(0x3A5F1C27L), added.getString("serialNumber"));
        ReadableArray certificates = added.getArray("certificates");
        assertEquals(1, certificates.size());
        assertEquals("Rutoken Test User", certificates.getMap(0).getString("subjectFriendlyName"));
    }

    @Test
    public void listsTheTokenStillInOnceAfterStopStartResume() throws Exception {
        String id = launch();
        int from = Start.context().emitted.size();
        // A full pause, stop, start and resume cycle still produces an add event.
        Start.controller.pause().stop().start().resume();
        event("onTokenWasAdded", from);
        // Leaves time for any second add to be handled before the list is read.
        Thread.sleep(500);
        ReadableArray tokens = (ReadableArray) call("getTokens", "[]")[1];
        // The token is listed once, not added again by the cycle.
        assertEquals(1, tokens.size());
        assertEquals(id, tokens.getMap(0).getString("id"));
    }

    @Test
    public void listsTokensAndReadsTheirCertificates() throws Exception {
        String id = launch();
        Object[] tokens = call("getTokens", "[]");
        assertNull(tokens[0]);
        assertEquals(id, ((ReadableArray) tokens[1]).getMap(0).getString("id"));

        Object[] certificates = call("getCertificates", "[\"" + id + "\"]");
        ReadableMap certificate = ((ReadableArray) certificates[1]).getMap(0);
        // The fingerprint matches Certificate.calculateHash over the DER encoding of the token's
        // certificate.
        assertEquals(Certificate.calculateHash(device().getCertificate().getEncoded()), certificate.getString("fingerprint"));
        // GOST R 34.10-2012 256-bit key; the token's own certificate is not flagged as CSP.
        assertEquals("1.2.643.7.1.1.1.1", certificate.getString("publicKeyAlgorithm"));
        assertFalse(certificate.getBoolean("isCSP"));

        // An unknown id gives an IllegalStateException naming that id.
        assertEquals("java.lang.IllegalStateException: Token not found for id: none", call("getCertificates", "[\"none\"]")[0]);
    }

    @Test
    public void readsTheCertificatesAgainWithTheDigestOfAGost2001Key() throws Exception {
        String id = launch();
        // A GOST R 34.10-2001 key pair on a named 2001 parameter set.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", new BouncyCastleProvider());
        generator.initialize(new ECNamedCurveGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        TestPki.Cert ca = new TestPki.Cert("CN=CA,O=Allevia").ca();
        X509Certificate caCert = ca.build();
        // Opened under the token's slot description, so an entry set here lands on the same token.
        KeyStore reader = KeyStore.getInstance(SoftToken.SLOT_DESCRIPTION);
        reader.load(null, null);
        // A certificate for the 2001 key, issued by the test CA.
        reader.setCertificateEntry("old", new TestPki.Cert("CN=Old Key,O=Allevia").keys(generator.generateKeyPair()).issuer(caCert, ca.keyPair.getPrivate()).build());
        Token token = TokenManager.getInstance().getTokenById(id);
        try {
            // a CSP certificate put on the token after it was read comes with the next reading
            token.readCerts();
            ReadableArray certificates = (ReadableArray) call("getCertificates", "[\"" + id + "\"]")[1];
            assertEquals(2, certificates.size());
            // The order is not fixed, so the CSP certificate is picked by its flag.
            ReadableMap old = certificates.getMap(certificates.getMap(0).getBoolean("isCSP") ? 0 : 1);
            // GOST R 34.10-2001 key, paired with the GOST R 34.11-94 digest.
            assertEquals("1.2.643.2.2.19", old.getString("publicKeyAlgorithm"));
            assertEquals("1.2.643.2.2.9", old.getString("digestAlgorithm"));
        } finally {
            reader.deleteEntry("old");
            // Read again after the deletion so the token is back to one certificate, as checked
            // after the finally.
            token.readCerts();
        }
        assertEquals(1, ((ReadableArray) call("getCertificates", "[\"" + id + "\"]")[1]).size());
    }

    @Test
    public void logsInWithTheRightPinOnlyAndLogsOut() throws Exception {
        String id = launch();
        // The software token starts with ten user PIN attempts.
        assertEquals(10, TokenManager.getInstance().getTokenById(id).getUserRetryCountLeft());
        Object[] wrong = call("login", "[\"" + id + "\", \"00000000\"]");
        // The PKCS#11 error text must contain CKR_PIN_INCORRECT; it is also the assertion message,
        // so a failure shows it.
        assertTrue(String.valueOf(wrong[0]), String.valueOf(wrong[0]).contains("C_Login failed: CKR_PIN_INCORRECT"));
        // One wrong attempt does not stop the right PIN from working.
        assertArrayEquals(new Object[]{null, true}, call("login", "[\"" + id + "\", \"" + SoftToken.USER_PIN + "\"]"));
        assertArrayEquals(new Object[]{null, true}, call("logout", "[\"" + id + "\"]"));
    }

    @Test
    public void signsAFileAttachedAndDetached() throws Exception {
        String id = launch();
        // The id of the first certificate names the signing key.
        String certificateId = ((ReadableArray) call("getCertificates", "[\"" + id + "\"]")[1]).getMap(0).getString("id");
        String source = file(".txt", DATA);
        // Filled per call with the output path and the detached flag; the output format is DER.
        String args = "[\"" + id + "\", \"" + certificateId + "\", \"" + source + "\", \"%s\", \"DER\", %s]";
        // without login the private key is not reachable
        Object[] notLoggedIn = call("sign", String.format(args, file(".sig", null), false));
        // An error in slot 0 and no result.
        assertNotNull(notLoggedIn[0]);
        assertNull(notLoggedIn[1]);

        call("login", "[\"" + id + "\", \"" + SoftToken.USER_PIN + "\"]");
        try {
            X509Certificate tokenCertificate = device().getCertificate();
            // Attached first, then detached; each is verified against the token's certificate.
            for (boolean detached : new boolean[]{false, true}) {
                String signature = file(".sig", null);
                assertArrayEquals(new Object[]{null, true}, call("sign", String.format(args, signature, detached)));
                byte[] cms = Files.readAllBytes(new File(signature).toPath());
                // A detached signature needs the data supplied separately to build the signed
                // data.
                CMSSignedData signed = detached ? new CMSSignedData(new CMSProcessableByteArray(DATA), cms) : new CMSSignedData(cms);
                SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
                assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(tokenCertificate)));
                if (!detached) assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
                // Parsed alone, the detached CMS carries no content.
                if (detached) assertNull(new CMSSignedData(cms).getSignedContent());
            }
        } finally {
            // Ends the session even when an assertion fails.
            call("logout", "[\"" + id + "\"]");
        }
    }

    @Test
    public void decryptsACmsMadeByEncryptionForTheTokenCertificate() throws Exception {
        String id = launch();
        String source = file(".txt", DATA);
        String forToken = file(".enc", null);
        String forOther = file(".enc", null);
        // The arguments are the recipient certificates in Base64, the source, the output, the
        // algorithm name, DER, and a final false flag.
        String encrypt = "[[\"%s\"], \"" + source + "\", \"%s\", \"ГОСТ 28147-89\", \"DER\", false]";
        assertArrayEquals(new Object[]{null, true}, Start.call("Encryption", "encrypt",
                String.format(encrypt, TestPki.b64(device().getCertificate().getEncoded()), forToken)));
        // A second file is encrypted for a certificate whose key is not on the token.
        assertArrayEquals(new Object[]{null, true}, Start.call("Encryption", "encrypt",
                String.format(encrypt, TestPki.b64(new TestPki.Cert("CN=Other,O=Allevia").keyUsage(KeyUsage.keyEncipherment).build().getEncoded()), forOther)));

        call("login", "[\"" + id + "\", \"" + SoftToken.USER_PIN + "\"]");
        try {
            String decrypted = file(".txt", null);
            // After login, the token's key decrypts the first file back to the original bytes.
            assertArrayEquals(new Object[]{null, true}, call("decrypt", "[\"" + id + "\", \"" + forToken + "\", \"DER\", \"" + decrypted + "\"]"));
            assertArrayEquals(DATA, Files.readAllBytes(new File(decrypted).toPath()));
            // The file for the other recipient fails, since the token holds no key for it.
            assertEquals("java.lang.Exception: not Private Key",
                    call("decrypt", "[\"" + id + "\", \"" + forOther + "\", \"DER\", \"" + file(".txt", null) + "\"]")[0]);
        } finally {
            call("logout", "[\"" + id + "\"]");
        }
    }
}
