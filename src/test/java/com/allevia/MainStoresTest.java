/*
 * Checks the Main module's store readers against entries the tests create. These are a key with
 * its certificate in MY, a certificate in ADDRESSBOOK, a key with its chain and a root on a token
 * key store, and a CRL file in the user CRL folder. Each test uses nanoTime-based names and
 * removes its entries in finally, so the shared stores end as they began. The test also checks
 * that readCertsOfAllStores leaves no worker threads running. poolThreads finds such threads by
 * comparing live threads with a snapshot taken before the call.
 */
package com.allevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allevia.Crls.CrlFolderStore;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Main's store readers: HDIMAGE stores, the token reader stores, the CRL folder. */
@RunWith(RobolectricTestRunner.class)
public class MainStoresTest {
    @Before
    public void start() {
        Start.launch();
    }

    @Test
    public void readsStoresAndContainers() throws Exception {
        // The nanoTime suffix keeps the alias unique among entries already in the shared stores.
        String alias = "main" + System.nanoTime();
        KeyPair keys = TestPki.keyPair();
        // The certificate is built on the same key pair, so the container counts as having a
        // certificate.
        KeyStoreImpl.MY.setKeyEntry(alias, keys.getPrivate(), new Certificate[]{new TestPki.Cert("CN=" + alias).keys(keys).build()});
        KeyStoreImpl.ADDRESSBOOK.setCertificateEntry(alias, new TestPki.Cert("CN=Book " + alias).build());
        // Saved before the read; the finally block saves ADDRESSBOOK again after the removal.
        KeyStoreImpl.ADDRESSBOOK.save();
        // Threads alive before the call, so new ones can be told apart.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        try {
            JSONObject stores = new JSONObject((String) Start.call("Main", "readCertsOfAllStores", "[]")[0]);
            // One entry per store read, five in all, keyed by store name.
            assertEquals(5, stores.length());
            // the reading threads end with the call
            for (int i = 0; i < 100 && !poolThreads(threads).isEmpty(); i++) Thread.sleep(50);
            assertEquals(Collections.emptySet(), poolThreads(threads));
            assertTrue(stores.getString("MY").contains("\"subjectFriendlyName\":\"" + alias + "\""));
            assertTrue(stores.getString("ADDRESSBOOK").contains("Book " + alias));
            assertTrue(stores.getString("CA").startsWith("["));

            String containers = (String) Start.call("Main", "readContainers", "[]")[0];
            // The test key shows up as an HDIMAGE container that has its certificate.
            assertTrue(containers.contains("{\"container\":\"" + alias + "\",\"store\":\"HDIMAGE\",\"isHaveCert\":true"));
            assertArrayEquals(new Object[]{null, true}, Start.call("Main", "loadAllKeyStore", "[]"));
        } finally {
            // Runs even when an assertion fails, so later tests do not find these aliases.
            KeyStoreImpl.MY.deleteEntry(alias);
            KeyStoreImpl.ADDRESSBOOK.deleteEntry(alias);
            KeyStoreImpl.ADDRESSBOOK.save();
        }
    }

    /** The executor threads started since the given ones and alive. */
    static Set<Thread> poolThreads(Set<Thread> before) {
        // Copied into a new set so it can be edited.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeAll(before);
        // Only threads named with the default executor prefix count; other threads started
        // meanwhile are ignored.
        threads.removeIf(thread -> !thread.getName().startsWith("pool-"));
        return threads;
    }

    @Test
    public void readsReaderStores() throws Exception {
        // The reader list comes back in slot 1, with HDIMAGE first.
        JSONArray readers = new JSONArray((String) Start.call("Main", "getSupportedReaders", "[]")[1]);
        assertEquals("HDIMAGE", readers.getJSONObject(0).getString("type"));
        assertTrue(readers.toString().contains("\"Aktiv Rutoken ECP NFC 2\""));

        // a token holding a key with its certificate
        String type = "Aktiv Rutoken ECP 1", alias = "tok" + System.nanoTime();
        KeyStore token = KeyStore.getInstance(type, "JCSP");
        // Loaded with no stream and no password, giving the token store as it stands.
        token.load(null, null);
        KeyPair keys = TestPki.keyPair();
        // The key with its own certificate fills MY and the separate root entry fills ROOT, so CA
        // is expected to be empty.
        token.setKeyEntry(alias, keys.getPrivate(), null, new Certificate[]{new TestPki.Cert("CN=" + alias).keys(keys).build()});
        token.setCertificateEntry(alias + "root", new TestPki.Cert("CN=Root " + alias).build());
        try {
            // Here the answer is a map in slot 0: a string status and the certs as JSON text keyed
            // by reader type.
            ReadableMap certs = (ReadableMap) Start.call("Main", "readCertsFromPortableDevices", "[]")[0];
            assertEquals("true", certs.getString("status"));
            JSONObject stores = new JSONObject(certs.getString("certs")).getJSONObject(type);
            assertTrue(stores.getString("MY").contains("\"subjectFriendlyName\":\"" + alias + "\""));
            assertTrue(stores.getString("ROOT").contains("Root " + alias));
            assertEquals("[]", stores.getString("CA"));
            // the token's certificates stay registered as services, beside the reader's key
            assertTrue(Constants.importFromJSON().stream().anyMatch(d -> "services".equals(d.store) && alias.equals(d.container)));
            assertTrue(Constants.importFromJSON().stream().anyMatch(d -> type.equals(d.store) && alias.equals(d.container)));

            ReadableMap conts = (ReadableMap) Start.call("Main", "readContainersFromPortableDevices", "[]")[0];
            assertEquals("true", conts.getString("status"));
            // The container listing marks the token key as having its certificate.
            assertTrue(conts.getString("conts").contains("{\"container\":\"" + alias + "\",\"store\":\"" + type + "\",\"isHaveCert\":true"));
        } finally {
            token.deleteEntry(alias);
            token.deleteEntry(alias + "root");
            // Reading the token registers its certificates in SERVICES, so they are removed and
            // saved there as well.
            KeyStoreImpl.SERVICES.deleteEntry(alias);
            KeyStoreImpl.SERVICES.deleteEntry(alias + "root");
            KeyStoreImpl.SERVICES.save();
        }
    }

    @Test
    public void loadsCrlFolder() throws Exception {
        KeyPair keys = TestPki.keyPair();
        X509Certificate ca = new TestPki.Cert("CN=Folder CA " + System.nanoTime()).ca().keys(keys).build();
        // Written straight into the user CRL folder; the folder is created if it does not exist
        // yet.
        File file = new File(Constants.USER_CRLS_DIR, "main" + System.nanoTime() + ".crl");
        file.getParentFile().mkdirs();
        // A CRL signed by the CA key made above.
        Files.write(file.toPath(), TestPki.crl(ca, keys.getPrivate()).getEncoded());
        try {
            Start.call("Main", "appToLoadFolderCrl", "[]");
            // Loaded CRLs are keyed by file path, both in the CRL store and in the JSON store.
            assertTrue(CrlFolderStore.getInstance().getUserLoadedCrlStore().containsKey(file.getPath()));
            assertEquals(file.getPath(), CrlFolderStore.getInstance().getUserLoadedJsonCrlStore().get(file.getPath()).getString("path"));
        } finally {
            file.delete();
        }
    }
}
