/*
 * Drives Encryption.encrypt and decrypt, and DocumentLoader.LoadTskFile, through Start.callWith
 * with the arguments the JS side passes. Recipient certificates go as a JSONArray of Base64
 * strings, followed by input path, output path, algorithm name, format and a check flag. Only the
 * certificate that certInMy creates in MY has a private key here. Foreign certificates built by
 * TestPki have none, which is how the tests reach the no-private-key answer. Each test writes
 * under its own directory, made in setUp, and decrypted or unzipped files are read back as UTF-8
 * and compared to the text written.
 */
package com.allevia;

import static com.allevia.Start.callWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allevia.IKeyStore.KeyStoreImpl;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKEKRecipientInfoGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

/** Encryption.encrypt / decrypt and DocumentLoader.LoadTskFile, run as the JS side calls them. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    /**
     * Refusals are matched with contains, since the answer may hold more text around this message.
     */
    private static final String NO_TRANSPORT = "This certificate cannot be used as a key transport.";
    /**
     * An instance field, so each test gets a new nanoTime directory; the trailing slash lets file
     * names be appended directly.
     */
    private final String dir = new File("files/enc" + System.nanoTime()).getAbsolutePath() + "/";

    @Before
    public void setUp() {
        Start.launch();
        new File(dir).mkdirs();
    }


    /** A GOST R 34.10-2012 key and certificate made in MY by the CertRequest job, listed by readCertsOfAllStores; Base64. */
    private static String certInMy() throws Exception {
        String alias = SignTest.selfSigned();
        // The answer is not checked; only the certificate stored under the alias is used.
        callWith("Main", "readCertsOfAllStores");
        return TestPki.b64(KeyStoreImpl.MY.getKeyStore().getCertificate(alias).getEncoded());
    }

    private static String foreign(String cn, int keyUsage) throws Exception {
        // Only the encoded certificate is returned, so no private key for it exists anywhere the
        // module can look.
        return TestPki.b64(new TestPki.Cert("CN=" + cn + ",O=Enc").keyUsage(keyUsage).build().getEncoded());
    }

    private String write(String name, String text) throws Exception {
        Files.write(new File(dir + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return dir + name;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void encryptsForTwoRecipientsAndTheOneInMyDecrypts() throws Exception {
        String mine = certInMy();
        // keyEncipherment and keyAgreement let this certificate pass as a key transport recipient.
        String other = foreign("Other" + System.nanoTime(), KeyUsage.keyEncipherment | KeyUsage.keyAgreement);
        String doc = write("doc.txt", "Документ для двоих");
        String[] algorithms = {"ГОСТ 28147-89", "ГОСТ Р 34.12-2015 Маг.", "ГОСТ Р 34.12-2015 Кузн."};
        int n = 0;
        for (String algorithm : algorithms) {
            // Three algorithms times two formats make six runs; n runs 0 to 5, giving doc0.enc to
            // doc5.enc. Since n++ % 2 == 0 is true for even n, every DER run has the check on and
            // every BASE64 run has it off.
            for (String format : new String[]{"DER", "BASE64"}) {
                String enc = dir + "doc" + n + ".enc";
                // other comes first and mine second, so decryption must find the recipient whose
                // key is in MY, not just take the first.
                Object[] encrypted = callWith("Encryption", "encrypt", new JSONArray(Arrays.asList(other, mine)), doc, enc, algorithm, format, n++ % 2 == 0);
                assertArrayEquals(new Object[]{null, true}, encrypted);
                // BASE64 output is armoured and starts with "-----BEGIN"; DER output does not.
                assertEquals(format.equals("BASE64"), read(enc).startsWith("-----BEGIN"));
                Object[] decrypted = callWith("Encryption", "decrypt", enc, format, enc + ".txt");
                assertArrayEquals(new Object[]{null, true}, decrypted);
                assertEquals("Документ для двоих", read(enc + ".txt"));
            }
        }
    }

    @Test
    public void refusesCertificatesThatCannotTransportKeys() throws Exception {
        String doc = write("doc.txt", "x");
        // Signing bits only, with neither keyEncipherment nor keyAgreement.
        String signOnly = foreign("Sign" + System.nanoTime(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        // The refusal holds with the check flag both on and off.
        for (boolean check : new boolean[]{true, false}) {
            Object[] answer = callWith("Encryption", "encrypt", new JSONArray().put(signOnly), doc, dir + "s.enc", "ГОСТ 28147-89", "DER", check);
            assertTrue(String.valueOf(answer[0]), String.valueOf(answer[0]).contains(NO_TRANSPORT));
        }
        // without the check an expired certificate is refused too
        X509Certificate expired = new TestPki.Cert("CN=Old" + System.nanoTime()).validity(new Date(0), new Date(86_400_000L)).build();
        Object[] answer = callWith("Encryption", "encrypt", new JSONArray().put(TestPki.b64(expired.getEncoded())), doc, dir + "e.enc", "ГОСТ 28147-89", "DER", false);
        assertTrue(String.valueOf(answer[0]), String.valueOf(answer[0]).contains(NO_TRANSPORT));
    }

    @Test
    public void servicesRecipientAnswersItsJsonAndNobodyAnswersAnError() throws Exception {
        String doc = write("doc.txt", "x");
        String cn = "Service" + System.nanoTime();
        X509Certificate service = new TestPki.Cert("CN=" + cn + ",O=Enc").build();
        assertArrayEquals(new Object[]{null, true}, callWith("Cert", "saveServicesCert", TestPki.b64(service.getEncoded()), "srv" + System.nanoTime()));
        // This encrypt answer is not checked; the decrypt below depends on the file it writes.
        callWith("Encryption", "encrypt", new JSONArray().put(TestPki.b64(service.getEncoded())), doc, dir + "srv.enc", "ГОСТ 28147-89", "BASE64", true);
        // For a recipient found in SERVICES, decrypt answers JSON describing that recipient
        // instead of writing the output.
        Object[] answer = callWith("Encryption", "decrypt", dir + "srv.enc", "BASE64", dir + "srv.txt");
        JSONObject json = new JSONObject((String) answer[1]);
        assertEquals(cn, json.getString("cn"));
        // The serial is compared as upper-case hexadecimal.
        assertEquals(service.getSerialNumber().toString(16).toUpperCase(), json.getString("serial"));
        assertEquals(dir + "srv.enc", json.getString("path"));
        assertEquals("BASE64", json.getString("format"));
        assertFalse(new File(dir + "srv.txt").exists());

        // An empty algorithm name is passed here and the answer is not checked; only the decrypt
        // result below matters.
        callWith("Encryption", "encrypt", new JSONArray().put(foreign("Nobody" + System.nanoTime(), KeyUsage.keyEncipherment | KeyUsage.keyAgreement)), doc, dir + "no.enc", "", "DER", true);
        answer = callWith("Encryption", "decrypt", dir + "no.enc", "DER", dir + "no.txt");
        // No store holds a key for this recipient, so decrypt reports the missing private key.
        assertTrue(String.valueOf(answer[0]), String.valueOf(answer[0]).contains("not Private Key"));

        // a message for a shared key only: its recipient is no key transport recipient
        CMSEnvelopedDataGenerator kek = new CMSEnvelopedDataGenerator();
        // A key-encryption-key recipient with a one-byte key id; no key transport recipient is
        // present at all.
        kek.addRecipientInfoGenerator(new JceKEKRecipientInfoGenerator(new byte[]{1}, new SecretKeySpec(new byte[16], "AES")));
        // The enveloped data is written raw, so it is read with the DER format.
        Files.write(new File(dir + "kek.enc").toPath(), kek.generate(new CMSProcessableByteArray(new byte[]{1}), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
        answer = callWith("Encryption", "decrypt", dir + "kek.enc", "DER", dir + "kek.txt");
        assertTrue(String.valueOf(answer[0]), String.valueOf(answer[0]).contains("not Private Key"));
    }

    @Test
    public void loadTskFileDecryptsAndUnzips() throws Exception {
        String mine = certInMy();
        String a = write("a.txt", "первый");
        String b = write("b.txt", "второй");
        assertArrayEquals(new Object[]{null, true}, callWith("Archive", "zipFiles", new JSONArray(Arrays.asList(a, b)), dir + "t.zip"));
        // The zip is encrypted for the certificate in MY, so LoadTskFile can decrypt it.
        assertArrayEquals(new Object[]{null, true}, callWith("Encryption", "encrypt", new JSONArray().put(mine), dir + "t.zip", dir + "t.enc", "ГОСТ 28147-89", "BASE64", true));
        // Arguments are the source file URI, an intermediate encrypted copy, an intermediate zip,
        // and the folder to unzip into; the first answer element is a JSON array of extracted
        // paths.
        Object[] answer = callWith("DocumentLoader", "LoadTskFile", "file://" + dir + "t.enc", dir + "in.enc", dir + "in.zip", dir + "out");
        JSONArray paths = new JSONArray(String.valueOf(answer[0]));
        assertEquals(2, paths.length());
        assertEquals(dir + "out/a.txt", paths.getString(0));
        assertEquals("первый", read(paths.getString(0)));
        assertEquals("второй", read(paths.getString(1)));
        // Both intermediate files are removed once extraction is done.
        assertFalse(new File(dir + "in.enc").exists() || new File(dir + "in.zip").exists());
    }
}
