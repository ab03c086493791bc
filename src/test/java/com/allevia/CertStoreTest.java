/*
 * Tests how the Cert module installs certificates into the key stores, deletes them, and handles
 * the services store. Each test calls the module through Start.call with a JSON argument array,
 * then checks the answer array and the KeyStoreImpl stores. Certificates are built with TestPki,
 * and every subject and alias carries System.nanoTime(), so runs that share the stores do not
 * collide. pending() leaves a key entry in MY and a matching request in the REQUEST_WITH_KEY file.
 * Later steps rely on both when a certificate for that key is saved and when its container is
 * deleted. Issuer downloads come from a local FileServer opened inside the test.
 */
package com.allevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allevia.IKeyStore.KeyStoreImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servers.FileServer;

/** Cert: installing certificates into the stores and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class CertStoreTest {
    @Before
    public void start() {
        // Every test reaches the modules through Start, so it is launched again before each one.
        Start.launch();
    }

    static String b64(Certificate cert) throws Exception {
        // Module arguments carry certificates as Base64 of their DER encoding inside JSON strings,
        // so every call below goes through this.
        return TestPki.b64(cert.getEncoded());
    }

    /** A key in MY under a new alias whose PKCS#10 request waits in REQUEST_WITH_KEY.json, as CertRequest leaves it. */
    static String pending(KeyPair keys) throws Exception {
        // The nanoTime suffix gives each call its own alias, so several pending keys can sit in MY
        // and in the request file at once.
        String alias = "req" + System.nanoTime();
        // setKeyEntry needs a chain, so a certificate on the same pair with subject CN=alias is
        // stored as a placeholder until the real one is saved.
        KeyStoreImpl.MY.setKeyEntry(alias, keys.getPrivate(), new Certificate[]{new TestPki.Cert("CN=" + alias).keys(keys).build()});
        File file = new File(Constants.REQUEST_WITH_KEY);
        file.getParentFile().mkdirs();
        // A missing or empty file has length 0 and starts a new array; otherwise earlier requests
        // are read and kept, and the new one is appended.
        JSONArray requests = file.length() > 0 ? new JSONArray(new String(Files.readAllBytes(file.toPath()))) : new JSONArray();
        // Each entry pairs the PEM request with its alias; the deletion test later searches the
        // raw file text for that alias.
        requests.put(new JSONObject().put("request", TestPki.csrPem(keys, "CN=" + alias)).put("alias", alias));
        Files.write(file.toPath(), requests.toString().getBytes());
        return alias;
    }

    @Test
    public void savesCertWithIssuerDownload() throws Exception {
        // try-with-resources stops the server when the test ends, even when an assertion fails.
        try (FileServer files = new FileServer()) {
            // The id works both as a path prefix and as a subject suffix: for id "/123" the root
            // is served at "/123/root.cer" and named "CN=Root/123".
            String id = "/" + System.nanoTime();
            KeyPair rootKeys = TestPki.keyPair(), caKeys = TestPki.keyPair();
            X509Certificate root = new TestPki.Cert("CN=Root" + id).ca().keys(rootKeys).build();
            // files.put returns the address under which the bytes are served, so the CA's
            // caIssuers entry points at the root's DER file.
            X509Certificate ca = new TestPki.Cert("CN=CA" + id).ca().issuer(root, rootKeys.getPrivate()).keys(caKeys)
                    .caIssuers(files.put(id + "/root.cer", root.getEncoded())).build();
            // Only the user certificate is passed to the module, so the CA and root can reach the
            // CA and ROOT stores only by following these two addresses in turn.
            X509Certificate user = new TestPki.Cert("CN=User" + id).issuer(ca, caKeys.getPrivate())
                    .caIssuers(files.put(id + "/ca.cer", ca.getEncoded())).build();
            // Arguments are the Base64 certificate, true to download issuers, and the target
            // category; {null, true} means no error and success.
            assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "saveCertToStoreWithDownloadIssuerCerts", "[\"" + b64(user) + "\", true, \"ADDRESSBOOK\"]"));
            assertNotNull(KeyStoreImpl.ADDRESSBOOK.getCertificateAlias(user));
            assertNotNull(KeyStoreImpl.CA.getCertificateAlias(ca));
            assertNotNull(KeyStoreImpl.ROOT.getCertificateAlias(root));

            // the address serves the CA's certificate with a new key: it did not sign the user's, so it is not installed
            X509Certificate rekeyed = new TestPki.Cert("CN=CA" + id).ca().issuer(root, rootKeys.getPrivate()).build();
            // older is signed with the original caKeys, so its signature does not verify against
            // the public key of the rekeyed certificate served for it.
            X509Certificate older = new TestPki.Cert("CN=User2" + id).issuer(ca, caKeys.getPrivate())
                    .caIssuers(files.put(id + "/ca2.cer", rekeyed.getEncoded())).build();
            // The save still succeeds: the refused issuer does not stop the user certificate
            // itself from going in.
            assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "saveCertToStoreWithDownloadIssuerCerts", "[\"" + b64(older) + "\", true, \"ADDRESSBOOK\"]"));
            assertNull(KeyStoreImpl.CA.getCertificateAlias(rekeyed));
        }
    }

    @Test
    public void savesCertByCategory() throws Exception {
        String id = " " + System.nanoTime();
        KeyPair rootKeys = TestPki.keyPair(), keys = TestPki.keyPair();
        X509Certificate root = new TestPki.Cert("CN=Root" + id).ca().keys(rootKeys).build();
        // Each row holds a certificate, the category string sent, and the store it must land in.
        // With CAorROOT the module chooses: the issuer-less Root2 goes to ROOT, like root, while
        // the root-signed CA2 goes to CA. An end-entity certificate sent as "chain" goes to
        // ADDRESSBOOK.
        Object[][] cases = {
                {new TestPki.Cert("CN=CA" + id).ca().issuer(root, rootKeys.getPrivate()).build(), "CA", KeyStoreImpl.CA},
                {root, "ROOT", KeyStoreImpl.ROOT},
                {new TestPki.Cert("CN=Root2" + id).ca().build(), "CAorROOT", KeyStoreImpl.ROOT},
                {new TestPki.Cert("CN=CA2" + id).ca().issuer(root, rootKeys.getPrivate()).build(), "CAorROOT", KeyStoreImpl.CA},
                {new TestPki.Cert("CN=Peer" + id).issuer(root, rootKeys.getPrivate()).build(), "chain", KeyStoreImpl.ADDRESSBOOK},
        };
        for (Object[] c : cases) {
            // false switches off issuer downloads; the category string is the assertion message,
            // so a failure names its row.
            assertArrayEquals((String) c[1], new Object[]{null, true}, Start.call("Cert", "saveCertToStoreWithDownloadIssuerCerts", "[\"" + b64((Certificate) c[0]) + "\", false, \"" + c[1] + "\"]"));
            assertNotNull((String) c[1], ((KeyStoreImpl) c[2]).getCertificateAlias((Certificate) c[0]));
        }
        // MY: bound to the key of the pending request
        String alias = pending(keys);
        // Same subject and same key pair as the pending entry, which is what ties the certificate
        // to that key.
        X509Certificate mine = new TestPki.Cert("CN=" + alias).issuer(root, rootKeys.getPrivate()).keys(keys).build();
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "saveCertToStoreWithDownloadIssuerCerts", "[\"" + b64(mine) + "\", false, \"MY\"]"));
        // The certificate is found under the pending alias itself, so it was bound to the existing
        // key entry and not stored under a new alias.
        assertEquals(alias, KeyStoreImpl.MY.getCertificateAlias(mine));
        // This removes the key and its request so they do not linger; the answer is not checked
        // here.
        Start.call("Cert", "deleteCert", "[\"" + alias + "\", \"MY\", \"HDIMAGE\"]");
        // nothing is installed under an unknown category
        assertArrayEquals(new Object[]{"The certificate could not be installed.", null}, Start.call("Cert", "saveCertToStoreWithDownloadIssuerCerts", "[\"" + b64(root) + "\", false, \"OTHER\"]"));
    }

    @Test
    public void savesCertFromBase64AndDeletes() throws Exception {
        KeyPair rootKeys = TestPki.keyPair(), keys = TestPki.keyPair();
        X509Certificate root = new TestPki.Cert("CN=Root " + System.nanoTime()).ca().keys(rootKeys).build();
        String alias = pending(keys);
        X509Certificate mine = new TestPki.Cert("CN=" + alias).issuer(root, rootKeys.getPrivate()).keys(keys).build();
        // A certificate matching a pending key lands in MY, and the answer carries an empty string
        // as its second element.
        assertArrayEquals(new Object[]{null, ""}, Start.call("Cert", "saveCertFromBase64", "[\"" + b64(mine) + "\"]"));
        // Comparing DER bytes proves the stored entry is exactly mine, not the placeholder that
        // pending() stored.
        assertArrayEquals(mine.getEncoded(), KeyStoreImpl.MY.getKeyStore().getCertificate(alias).getEncoded());

        X509Certificate peer = new TestPki.Cert("CN=Peer " + alias).issuer(root, rootKeys.getPrivate()).build();
        Object[] answer = Start.call("Cert", "saveCertFromBase64", "[\"" + b64(peer) + "\"]");
        // For a certificate with no matching key, the second element is JSON naming the store it
        // went to.
        assertEquals("ADDRESSBOOK", new JSONObject((String) answer[1]).getString("store"));
        String peerAlias = KeyStoreImpl.ADDRESSBOOK.getCertificateAlias(peer);
        // ADDRESSBOOK entries are aliased by the thumbprint of their DER bytes, and the JSON
        // answer repeats that alias.
        assertEquals(Utils.getThumbPrint(peer.getEncoded()), peerAlias);
        assertEquals(peerAlias, new JSONObject((String) answer[1]).optString("alias"));
        // root is a CA certificate with no pending key; unlike the end-entity peer, it is refused
        // with this message and false.
        assertArrayEquals(new Object[]{"Not find private key.", false}, Start.call("Cert", "saveCertFromBase64", "[\"" + b64(root) + "\"]"));

        // deleting the container also drops its request from REQUEST_WITH_KEY.json
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "deleteCert", "[\"" + alias + "\", \"MY\", \"HDIMAGE\"]"));
        assertFalse(KeyStoreImpl.MY.getKeyStore().containsAlias(alias));
        assertFalse(new String(Files.readAllBytes(new File(Constants.REQUEST_WITH_KEY).toPath())).contains(alias));
        // For ADDRESSBOOK the second argument is empty and the store name goes third.
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "deleteCert", "[\"" + peerAlias + "\", \"\", \"ADDRESSBOOK\"]"));
        assertFalse(KeyStoreImpl.ADDRESSBOOK.getKeyStore().containsAlias(peerAlias));
        // An unknown second argument gives "Incorrect input data." with a null result, before
        // anything is deleted.
        assertArrayEquals(new Object[]{"Incorrect input data.", null}, Start.call("Cert", "deleteCert", "[\"" + alias + "\", \"NONE\", \"HDIMAGE\"]"));

        // REQUEST_WITH_KEY.json cut short cannot be rewritten: the callback answers that error, and only once
        String other = pending(keys = TestPki.keyPair());
        File requests = new File(Constants.REQUEST_WITH_KEY);
        // The full contents are kept so the file can be put back afterwards.
        byte[] kept = Files.readAllBytes(requests.toPath());
        // Only the first 20 bytes remain, far short of one PEM request, so the array no longer
        // parses.
        Files.write(requests.toPath(), Arrays.copyOf(kept, 20));
        List<Object[]> answers = new ArrayList<>();
        try {
            ((Cert) Start.module("Cert")).deleteCert(other, "MY", "HDIMAGE", answers::add);
        } finally {
            // Restoring in finally keeps valid JSON on disk for later pending() calls, even if
            // deleteCert throws.
            Files.write(requests.toPath(), kept);
        }
        assertEquals(1, answers.size());
        // The single answer carries an error in its first element.
        assertNotNull(answers.get(0)[0]);
    }

    @Test
    public void servicesCerts() throws Exception {
        X509Certificate service = new TestPki.Cert("CN=Service " + System.nanoTime()).build();
        String alias = "svc" + System.nanoTime();
        // Here the caller picks the alias and passes it as the second argument.
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "saveServicesCert", "[\"" + b64(service) + "\", \"" + alias + "\"]"));
        assertTrue(KeyStoreImpl.SERVICES.getKeyStore().containsAlias(alias));
        // The save is also recorded in the list from Constants.importFromJSON, with store
        // "services" and the alias as container.
        assertTrue(Constants.importFromJSON().stream().anyMatch(d -> "services".equals(d.store) && alias.equals(d.container)));
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "deleteServicesCert", "[\"" + alias + "\"]"));
        assertFalse(KeyStoreImpl.SERVICES.getKeyStore().containsAlias(alias));
        // Unlike the check above, this one ignores the store, so no record with that container may
        // remain in any store.
        assertFalse(Constants.importFromJSON().stream().anyMatch(d -> alias.equals(d.container)));

        // a DSS certificate goes into SERVICES under its thumbprint
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "installDssCert", "[\"" + b64(service) + "\", {}]"));
        String thumbprint = Utils.getThumbPrint(service.getEncoded());
        assertTrue(KeyStoreImpl.SERVICES.getKeyStore().containsAlias(thumbprint));
        // The general deleteCert also removes SERVICES entries, with an empty second argument as
        // for ADDRESSBOOK.
        assertArrayEquals(new Object[]{null, true}, Start.call("Cert", "deleteCert", "[\"" + thumbprint + "\", \"\", \"SERVICES\"]"));
        assertFalse(KeyStoreImpl.SERVICES.getKeyStore().containsAlias(thumbprint));
    }
}
