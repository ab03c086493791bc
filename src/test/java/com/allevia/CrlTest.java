/*
 * Tests the user CRL store of the CrlViewModel module and the revocation check that
 * Utils.buildChain makes through CRL distribution points. Each test builds a root with TestPki (a
 * CA too for the store test) and writes it into ROOT or CA via Utils.writeToStore, so chains can
 * end in the stores. CRLs are signed with TestPki.crl and served by a local FileServer. Taking an
 * address from files.url before calling files.put lets a certificate name its distribution point
 * first, and the CRL revoking that certificate's serial be posted afterwards. Module calls go
 * through Start.call with JSON arguments, and direct Utils calls take Start.context().
 */
package com.allevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import servers.FileServer;

/** CrlViewModel's user CRL store, and revocation found through the certificates' CRL distribution points. */
@RunWith(RobolectricTestRunner.class)
public class CrlTest {
    @Before
    public void start() {
        Start.launch();
    }

    @Test
    public void userCrlStore() throws Exception {
        String id = " " + System.nanoTime();
        KeyPair rootKeys = TestPki.keyPair(), caKeys = TestPki.keyPair();
        X509Certificate root = new TestPki.Cert("CN=Root" + id).ca().keys(rootKeys).build();
        X509Certificate ca = new TestPki.Cert("CN=CRL CA" + id).ca().issuer(root, rootKeys.getPrivate()).keys(caKeys).build();
        new Utils().writeToStore("ROOT", root);
        new Utils().writeToStore("CA", ca);
        // The CRL lists the serial one above the CA's own, so the CA itself is not revoked by it.
        X509CRL crl = TestPki.crl(ca, caKeys.getPrivate(), ca.getSerialNumber().add(java.math.BigInteger.ONE));
        // base64 is the JSON argument array holding one string, and hash is the thumbprint of the
        // CRL's DER bytes, which also names the stored file.
        String base64 = "[\"" + TestPki.b64(crl.getEncoded()) + "\"]", hash = Utils.getThumbPrint(crl.getEncoded());

        JSONObject info = new JSONObject((String) Start.call("CrlViewModel", "getCrlInfoFromBase64", base64)[1]);
        // The friendly name is the issuer's CN value without the "CN=" prefix.
        assertEquals("CRL CA" + id, info.getString("issuerFriendlyName"));
        assertEquals(hash, info.getString("hash"));
        // The test expects status true for a CRL signed by a CA already written to the stores.
        assertTrue(info.getBoolean("status"));

        // saveCrlToStore answers with one element, false, yet the file still appears under
        // USER_CRLS_DIR named hash.crl.
        assertArrayEquals(new Object[]{false}, Start.call("CrlViewModel", "saveCrlToStore", base64));
        String path = Constants.USER_CRLS_DIR + File.separator + hash + ".crl";
        assertTrue(new File(path).isFile());
        // The store is loaded again before listing, so getUserCrls sees the file just written.
        assertArrayEquals(new Object[]{null, true}, Start.call("CrlViewModel", "loadUserLoadedJsonCrlStore", "[]"));
        JSONArray crls = new JSONArray((String) Start.call("CrlViewModel", "getUserCrls", "[]")[1]);
        // JSONArray.toString writes no spaces, so the compact "hash":"…" pair is the exact text to
        // look for.
        assertTrue(crls.toString().contains("\"hash\":\"" + hash + "\""));

        assertArrayEquals(new Object[]{true}, Start.call("CrlViewModel", "deleteCrlFromStore", "[\"" + path + "\"]"));
        // The second delete answers false because the file is already gone.
        assertArrayEquals(new Object[]{false}, Start.call("CrlViewModel", "deleteCrlFromStore", "[\"" + path + "\"]"));
        // The listing drops the CRL right after deletion, with no reload in between.
        assertFalse(((String) Start.call("CrlViewModel", "getUserCrls", "[]")[1]).contains(hash));
    }

    @Test
    public void revokedCertificateFailsChain() throws Exception {
        try (FileServer files = new FileServer()) {
            String id = " " + System.nanoTime();
            KeyPair rootKeys = TestPki.keyPair();
            X509Certificate root = new TestPki.Cert("CN=Root" + id).ca().keys(rootKeys).build();
            new Utils().writeToStore("ROOT", root);
            // files.url only forms the address; nothing is served there until the put below.
            String url = files.url("/" + System.nanoTime() + ".crl");
            // Both certificates name the same distribution point, so a single CRL decides both.
            X509Certificate good = new TestPki.Cert("CN=Good" + id).issuer(root, rootKeys.getPrivate()).crl(url).build();
            X509Certificate revoked = new TestPki.Cert("CN=Revoked" + id).issuer(root, rootKeys.getPrivate()).crl(url).build();
            // substring from the last '/' keeps the leading slash: an address ending in "/123.crl"
            // gives the path "/123.crl".
            files.put(url.substring(url.lastIndexOf('/')), TestPki.crl(root, rootKeys.getPrivate(), revoked.getSerialNumber()).getEncoded());

            // buildChain returns a map, and chainBuilding is true for the certificate the CRL does
            // not list.
            assertTrue(Utils.buildChain(good, Start.context()).get("chainBuilding"));
            // A revoked certificate makes buildChain throw instead of returning false.
            Exception error = assertThrows(Exception.class, () -> Utils.buildChain(revoked, Start.context()));
            assertTrue(error.getMessage(), error.getMessage().contains("The certificate is revoked by CRL"));
            // as the certificate's JSON shows it
            String json = "[\"" + TestPki.b64(revoked.getEncoded()) + "\", \"\", \"ADDRESSBOOK\", \"HDIMAGE\"]";
            // The Cert module does not throw here; it reports chainBuilding as 0 in the first JSON
            // object of its answer.
            assertEquals(0, new JSONArray((String) Start.call("Cert", "getJsonCertInfoFromBase64CertString", json)[1]).getJSONObject(0).getInt("chainBuilding"));
        }
    }

    /** A CRL that cannot be had, or that the issuer did not sign, fails the check; the next distribution point is tried. */
    @Test
    public void revocationCheckFailsWithoutTheIssuersCrlAndTriesEachPoint() throws Exception {
        try (FileServer files = new FileServer()) {
            String id = " " + System.nanoTime();
            KeyPair rootKeys = TestPki.keyPair(), otherKeys = TestPki.keyPair();
            X509Certificate root = new TestPki.Cert("CN=Root" + id).ca().keys(rootKeys).build();
            X509Certificate other = new TestPki.Cert("CN=Other" + id).ca().keys(otherKeys).build();
            new Utils().writeToStore("ROOT", root);
            // Nothing is ever put at this address, so fetching it fails.
            String missing = files.url("/missing" + System.nanoTime() + ".crl");
            // This CRL is served, but it is signed by other and not by root, the issuer of the
            // certificates checked.
            String otherCrl = files.put("/other" + System.nanoTime() + ".crl", TestPki.crl(other, otherKeys.getPrivate()).getEncoded());
            // Each certificate has a single point: one unreachable, one on an LDAP address, and
            // one signed by the wrong issuer; each must make buildChain throw.
            for (String url : new String[]{missing, "ldap://ca.example/root.crl", otherCrl}) {
                X509Certificate cert = new TestPki.Cert("CN=User" + id).issuer(root, rootKeys.getPrivate()).crl(url).build();
                // The address is the assertion message, so a failure names its case.
                assertThrows(url, Exception.class, () -> Utils.buildChain(cert, Start.context()));
            }
            String url = files.url("/" + System.nanoTime() + ".crl");
            // The LDAP point comes first and fails; revocation can only be found if the second,
            // served point is tried next.
            X509Certificate revoked = new TestPki.Cert("CN=Revoked" + id).issuer(root, rootKeys.getPrivate()).crl("ldap://ca.example/root.crl", url).build();
            files.put(url.substring(url.lastIndexOf('/')), TestPki.crl(root, rootKeys.getPrivate(), revoked.getSerialNumber()).getEncoded());
            Exception error = assertThrows(Exception.class, () -> Utils.buildChain(revoked, Start.context()));
            assertTrue(error.getMessage(), error.getMessage().contains("The certificate is revoked by CRL"));
        }
    }
}
