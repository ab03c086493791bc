/*
 * Robolectric tests of moving keys between the app's stores and files. They cover PFX import and
 * export, a PFX delivered in base32 chunks through QR codes, and copying a key container folder
 * back into MY. They also load CRL and certificate request files into their folders. Each test
 * makes fresh keys with TestPki, names them with System.nanoTime and deletes entries and files
 * where the test goes on.
 */
package com.allevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.allevia.IKeyStore.KeyStoreImpl;
import com.google.common.io.BaseEncoding;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.spec.NameAlgIdSpec;

/** Cert: keys in and out of PFX (also from QR codes), containers, CRL and request files. */
@RunWith(RobolectricTestRunner.class)
public class CertKeysTest {
    @Before
    public void start() {
        Start.launch();
        // Folder for the files that the jobs read and write.
        new File("files").mkdirs();
    }

    /** A certificate for the keys, issued by a root that is put into ROOT. */
    static X509Certificate issued(String name, KeyPair keys) throws Exception {
        // Root of a fresh chain, stored in ROOT so the issued certificate's issuer can be found
        // there.
        KeyPair rootKeys = TestPki.keyPair();
        X509Certificate root = new TestPki.Cert("CN=Root " + name).ca().keys(rootKeys).build();
        new Utils().writeToStore("ROOT", root);
        return new TestPki.Cert("CN=" + name).issuer(root, rootKeys.getPrivate()).keys(keys).build();
    }

    @Test
    public void pfxImportAndExport() throws Exception {
        KeyPair keys = TestPki.keyPair();
        X509Certificate cert = issued("Pfx " + System.nanoTime(), keys);
        String pfx = TestPki.b64(TestPki.pfx(keys.getPrivate(), "secret", cert));
        // A wrong password must give a non-null error in the first argument.
        assertNotNull(Start.call("Cert", "pfxImport", "[\"" + pfx + "\", \"wrong\"]")[0]);
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "pfxImport", "[\"" + pfx + "\", \"secret\"]"));
        // Imported entries are named by the certificate's thumbprint.
        String alias = Utils.getThumbPrint(cert.getEncoded());
        assertTrue(KeyStoreImpl.MY.getKeyStore().isKeyEntry(alias));

        String out = "files/export" + System.nanoTime() + ".pfx";
        // Arguments are alias, category, an empty string, the new password and the output path.
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "pfxExport", "[\"" + alias + "\", \"MY\", \"\", \"pass\", \"" + out + "\"]"));
        // The exported file is read back with BouncyCastle using the new password, and its first
        // alias must hold the same certificate.
        KeyStore exported = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        try (FileInputStream in = new FileInputStream(out)) {
            exported.load(in, "pass".toCharArray());
        }
        assertArrayEquals(cert.getEncoded(), exported.getCertificate(exported.aliases().nextElement()).getEncoded());
        KeyStoreImpl.MY.deleteEntry(alias);
        new File(out).delete();

        // a key made by the CSP without ExportableParameterSpec stays in its container
        String fixed = "fixed" + System.nanoTime();
        // Key made directly in an HDIMAGE container named by the alias; the doubled escapes give
        // the path \\.\HDIMAGE\ followed by the name.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410_2012_256", "JCSP");
        generator.initialize(new NameAlgIdSpec(AlgIdSpec.OID_PARAMS_SIG_2012_256, "\\\\.\\HDIMAGE\\" + fixed));
        KeyPair fixedKeys = generator.generateKeyPair();
        KeyStoreImpl.MY.setKeyEntry(fixed, fixedKeys.getPrivate(), new Certificate[]{new TestPki.Cert("CN=" + fixed).keys(fixedKeys).build()});
        // Export refuses such a key with this message and false as the result.
        assertArrayEquals(new Object[]{"Ключ задан как не экспортируемый.", false}, Start.call("Cert", "pfxExport", "[\"" + fixed + "\", \"MY\", \"\", \"pass\", \"" + out + "\"]"));
        KeyStoreImpl.MY.deleteEntry(fixed);
    }

    @Test
    public void importsPfxFromQrCodes() throws Exception {
        KeyPair keys = TestPki.keyPair();
        X509Certificate cert = issued("QR " + System.nanoTime(), keys);
        String data = BaseEncoding.base32().encode(TestPki.pfx(keys.getPrivate(), "qr", cert));
        // Example: 300 base32 characters give size 101 and chunks of 101, 101 and 98; the +1 makes
        // three chunks always reach the end, so the third is never longer than the others.
        int size = data.length() / 3 + 1;
        String[] chunks = {data.substring(0, size), data.substring(size, 2 * size), data.substring(2 * size)};
        // After this shared prefix each URI carries the chunk index, a slash and the chunk text.
        String prefix = "[\"cryptoarmgost://cert/pfx/qr/1/3/";
        Object[] outOfSequence = {false, "Содержимое QR кода не сохранено. Нарушена последовательность QR кода. Попробуйте снова"};
        // Here the callback holds success then message; sending index 1 before index 0 gets the
        // out-of-sequence answer.
        assertArrayEquals(outOfSequence, Start.call("Main", "importPfxFromQrCode", prefix + "1/" + chunks[1] + "\", \"qr\"]"));
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(new Object[]{true, "Содержимое QR кода сохранено. Загрузите оставшиеся части"},
                    Start.call("Main", "importPfxFromQrCode", prefix + i + "/" + chunks[i] + "\", \"qr\"]"));
        }
        // The last index completes the data, and the PFX is decoded and imported under the
        // certificate's thumbprint.
        assertArrayEquals(new Object[]{true, "Сертификат успешно импортирован"}, Start.call("Main", "importPfxFromQrCode", prefix + "2/" + chunks[2] + "\", \"qr\"]"));
        String alias = Utils.getThumbPrint(cert.getEncoded());
        assertArrayEquals(cert.getEncoded(), KeyStoreImpl.MY.getKeyStore().getCertificate(alias).getEncoded());
        KeyStoreImpl.MY.deleteEntry(alias);

        // another QR code, or one whose data is not base32, fails with a message; broken chunks are cleared
        assertArrayEquals(new Object[]{false, "Импортировать сертификат не удалось"}, Start.call("Main", "importPfxFromQrCode", "[\"https://example.com/page\", \"qr\"]"));
        // A one-part form, with 1 in place of 3, whose text is not base32 fails at once.
        assertEquals(false, Start.call("Main", "importPfxFromQrCode", "[\"cryptoarmgost://cert/pfx/qr/1/1/0/abc1\", \"qr\"]")[0]);
        assertEquals(true, Start.call("Main", "importPfxFromQrCode", prefix + "0/abc1\", \"qr\"]")[0]);
        assertEquals(true, Start.call("Main", "importPfxFromQrCode", prefix + "1/" + chunks[1] + "\", \"qr\"]")[0]);
        // Decoding fails at the last part because chunk 0 was abc1; the stored parts are then
        // cleared, which is why resending index 1 below is out of sequence.
        assertEquals(false, Start.call("Main", "importPfxFromQrCode", prefix + "2/" + chunks[2] + "\", \"qr\"]")[0]);
        assertArrayEquals(outOfSequence, Start.call("Main", "importPfxFromQrCode", prefix + "1/" + chunks[1] + "\", \"qr\"]"));
    }

    @Test
    public void copiesContainer() throws Exception {
        String alias = "copy" + System.nanoTime();
        KeyPair keys = TestPki.keyPair();
        KeyStoreImpl.MY.setKeyEntry(alias, keys.getPrivate(), new Certificate[]{new TestPki.Cert("CN=" + alias).keys(keys).build()});
        // the container's files, taken out of the store
        File copy = new File("files/" + String.format("%08x", System.nanoTime() & 0xffffffffL) + ".000");
        // The copy folder is named by the low 32 bits of nanoTime as eight hex digits plus .000,
        // for example 1a2b3c4d.000.
        copy.mkdirs();
        // Searches each container folder under cprocsp/keys for the one whose name.key text,
        // trimmed, equals the alias, and copies its files.
        for (File dir : new File("cprocsp/keys").listFiles()) {
            for (File container : dir.listFiles()) {
                File name = new File(container, "name.key");
                if (name.isFile() && new String(Files.readAllBytes(name.toPath()), "UTF-8").trim().equals(alias)) {
                    for (File file : container.listFiles()) Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
                }
            }
        }
        // The entry is deleted, so the copy job must restore it from the copied folder.
        KeyStoreImpl.MY.deleteEntry(alias);
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "copyContainer", "[\"" + copy.getPath() + "\"]"));
        assertTrue(KeyStoreImpl.MY.getKeyStore().isKeyEntry(alias));
        KeyStoreImpl.MY.deleteEntry(alias);
        // A path that does not exist is rejected; File formats the path with the platform
        // separator, matching the message.
        assertArrayEquals(new Object[]{"java.lang.Exception: " + new File("files/none") + " this is not folder.", null}, Start.call("Cert", "copyContainer", "[\"files/none\"]"));

        // no cprocsp/keys yet (no container was ever made): the job answers that it found no user folder
        File keysDir = new File("cprocsp/keys"), aside = new File("cprocsp/keys.aside");
        // The keys folder is moved aside and put back in finally, so later tests find it even when
        // the assertion fails.
        assertTrue(keysDir.renameTo(aside));
        try {
            assertArrayEquals(new Object[]{"java.lang.Exception: Not find user folder", null}, Start.call("Cert", "copyContainer", "[\"" + copy.getPath() + "\"]"));
        } finally {
            aside.renameTo(keysDir);
        }
    }

    @Test
    public void loadsCrlAndRequestFiles() throws Exception {
        KeyPair keys = TestPki.keyPair();
        String id = "Req" + System.nanoTime();
        X509CRL crl = TestPki.crl(new TestPki.Cert("CN=CA " + id).ca().keys(keys).build(), keys.getPrivate());
        File crlFile = new File("files/" + id + ".crl");
        Files.write(crlFile.toPath(), crl.getEncoded());
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "loadToCrlsFolder", "[\"" + crlFile + "\"]"));
        // Loaded CRLs are stored under USER_CRLS_DIR, named by the thumbprint of the CRL bytes.
        File saved = new File(Constants.USER_CRLS_DIR, Utils.getThumbPrint(crl.getEncoded()));
        assertArrayEquals(crl.getEncoded(), Files.readAllBytes(saved.toPath()));
        saved.delete();

        File request = new File("files/" + id + ".csr");
        Files.write(request.toPath(), TestPki.csrPem(keys, "CN=" + id + ",O=Test").getBytes());
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "loadToRequestsFolder", "[\"" + request + "\", \"\"]"));
        // The request is stored in REQUESTS_DIR under its file name without the extension, for
        // example Req123.csr becomes Req123, with unchanged bytes.
        File stored = new File(Constants.REQUESTS_DIR, id);
        assertArrayEquals(Files.readAllBytes(request.toPath()), Files.readAllBytes(stored.toPath()));
        // Loading the same request again fails because the target file already exists.
        assertArrayEquals(new Object[]{"Such file exists.", null}, Start.call("Cert", "loadToRequestsFolder", "[\"" + request + "\", \"\"]"));
        for (File file : new File[]{stored, request, crlFile}) file.delete();
    }
}
