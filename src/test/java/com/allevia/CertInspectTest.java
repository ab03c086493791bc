/*
 * Robolectric tests of the Cert module's read and write jobs. Each test builds throwaway
 * certificates with TestPki, puts them in key stores, calls the module through Start.call and
 * checks the callback, where index 0 holds an error and index 1 the result. Aliases and names
 * carry System.nanoTime, so runs do not collide with entries left behind earlier.
 */
package com.allevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.allevia.IKeyStore.KeyStoreImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** Cert: reading certificates, their chains and categories, and writing them to files. */
@RunWith(RobolectricTestRunner.class)
public class CertInspectTest {
    @Before
    public void start() {
        Start.launch();
    }

    /**
     * Parses the JSON text that a Cert job returns as its second callback argument.
     */
    static JSONArray array(Object[] answer) throws Exception {
        return new JSONArray((String) answer[1]);
    }

    @Test
    public void readsContainerCert() throws Exception {
        // Unique alias; the finally block removes the entry even when an assertion fails.
        String alias = "insp" + System.nanoTime();
        KeyPair keys = TestPki.keyPair();
        X509Certificate cert = new TestPki.Cert("CN=" + alias + ",O=Allevia Test").keys(keys).build();
        KeyStoreImpl.MY.setKeyEntry(alias, keys.getPrivate(), new Certificate[]{cert});
        try {
            // Arguments are alias, category and the HDIMAGE store name; the MIME decoder accepts
            // line breaks in the returned base64 text.
            Object[] base64 = Start.call("Cert", "getBase64Cert", "[\"" + alias + "\", \"MY\", \"HDIMAGE\"]");
            assertArrayEquals(cert.getEncoded(), Base64.getMimeDecoder().decode((String) base64[1]));

            JSONObject info = array(Start.call("Cert", "getCertInfoFromContainer", "[\"" + alias + "\", \"\", \"HDIMAGE\"]")).getJSONObject(0);
            assertEquals(alias, info.getString("alias"));
            assertEquals(1, info.getInt("hasPrivateKey"));
            // With an empty category the container's certificate is read, while MY yields this
            // error in the first argument.
            assertEquals("Category incorrect.", Start.call("Cert", "getCertInfoFromContainer", "[\"" + alias + "\", \"MY\", \"HDIMAGE\"]")[0]);

            // Reads a certificate given as base64: CN becomes subjectFriendlyName and O becomes
            // organizationName, and selfSigned is 1 because the certificate was built without an
            // issuer.
            JSONObject json = array(Start.call("Cert", "getJsonCertInfoFromBase64CertString", "[\"" + TestPki.b64(cert.getEncoded()) + "\", \"a\", \"ADDRESSBOOK\", \"HDIMAGE\"]")).getJSONObject(0);
            assertEquals(alias, json.getString("subjectFriendlyName"));
            assertEquals("Allevia Test", json.getString("organizationName"));
            assertEquals(Start.context().getString(R.string.ru_pubKeyAlg_2012_256), json.getString("publicKeyAlgorithm"));
            assertEquals(1, json.getInt("selfSigned"));
        } finally {
            KeyStoreImpl.MY.deleteEntry(alias);
        }
    }

    @Test
    public void buildsChain() throws Exception {
        // Shared suffix, leading space included, so the friendly-name check below can rebuild Root
        // plus id.
        String id = " " + System.nanoTime();
        KeyPair rootKeys = TestPki.keyPair(), caKeys = TestPki.keyPair();
        X509Certificate root = new TestPki.Cert("CN=Root" + id).ca().keys(rootKeys).build();
        X509Certificate ca = new TestPki.Cert("CN=CA" + id).ca().issuer(root, rootKeys.getPrivate()).keys(caKeys).build();
        // The root goes to ROOT and the intermediate to CA; the user certificate is never stored,
        // only passed in.
        new Utils().writeToStore("ROOT", root);
        new Utils().writeToStore("CA", ca);
        X509Certificate user = new TestPki.Cert("CN=User" + id).issuer(ca, caKeys.getPrivate()).build();
        JSONArray chain = array(Start.call("Cert", "getChainCerts", "[\"" + TestPki.b64(user.getEncoded()) + "\", \"ADDRESSBOOK\", \"\", false]"));
        // Three certificates, with the root last.
        assertEquals(3, chain.length());
        assertEquals("Root" + id, chain.getJSONObject(2).getString("subjectFriendlyName"));

        // no trusted root: issuers are looked up in ADDRESSBOOK, ending at a self-signed one
        KeyPair bookKeys = TestPki.keyPair();
        // Book is self-signed and stored only in ADDRESSBOOK, so the chain stops there after two
        // certificates.
        X509Certificate book = new TestPki.Cert("CN=Book" + id).ca().keys(bookKeys).build();
        new Utils().writeToStore("ADDRESSBOOK", book);
        X509Certificate peer = new TestPki.Cert("CN=Peer" + id).issuer(book, bookKeys.getPrivate()).build();
        chain = array(Start.call("Cert", "getChainCerts", "[\"" + TestPki.b64(peer.getEncoded()) + "\", \"ADDRESSBOOK\", \"\", false]"));
        assertEquals(2, chain.length());
        assertEquals("ADDRESSBOOK", chain.getJSONObject(1).getString("category"));
        assertEquals("Book" + id, chain.getJSONObject(1).getString("subjectFriendlyName"));
    }

    @Test
    public void categoriesAndFiles() throws Exception {
        KeyPair rootKeys = TestPki.keyPair();
        X509Certificate root = new TestPki.Cert("CN=Root " + System.nanoTime()).ca().keys(rootKeys).build();
        X509Certificate user = new TestPki.Cert("CN=User " + System.nanoTime()).issuer(root, rootKeys.getPrivate()).build();
        // A CA certificate may go to CA or ROOT but not to ADDRESSBOOK; a leaf certificate is the
        // reverse.
        assertEquals("{\"ADDRESSBOOK\":false,\"CA\":true,\"ROOT\":true}", Start.call("Cert", "validateCateforyForCert", "[\"" + TestPki.b64(root.getEncoded()) + "\"]")[1]);
        assertEquals("{\"ADDRESSBOOK\":true,\"CA\":false,\"ROOT\":false}", Start.call("Cert", "validateCateforyForCert", "[\"" + TestPki.b64(user.getEncoded()) + "\"]")[1]);

        new File("files").mkdirs();
        String der = "files/cert" + System.nanoTime() + ".cer", pem = "files/cert" + System.nanoTime() + ".pem";
        String args = "[\"" + TestPki.b64(user.getEncoded()) + "\", \"";
        // An empty format writes raw DER bytes equal to getEncoded.
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "saveToFile", args + der + "\", \"\"]"));
        assertArrayEquals(user.getEncoded(), Files.readAllBytes(new File(der).toPath()));
        // BASE64 writes text that CertificateFactory parses back to the same bytes.
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "saveToFile", args + pem + "\", \"BASE64\"]"));
        try (FileInputStream in = new FileInputStream(pem)) {
            assertArrayEquals(user.getEncoded(), CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
        }
        // PEM is not an accepted format name here: the exception's toString comes in the first
        // argument and null in the second.
        assertArrayEquals(new Object[]{"java.lang.Exception: Incorrect format.", null}, Start.call("Cert", "saveToFile", args + der + "\", \"PEM\"]"));
        new File(der).delete();
        new File(pem).delete();
    }
}
