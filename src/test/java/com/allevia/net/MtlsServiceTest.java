/*
 * Sends MtlsService.mtlsRequest calls to a local MtlsServer that asks for a client certificate.
 * setUp stores a new key pair and certificate under a unique alias in KeyStoreImpl.MY and gives
 * the same certificate to the server. request returns only the first answer slot. That slot is
 * either a ReadableMap with statusCode and body, or an Exception whose message starts with
 * MTLS_REQUEST_ERROR.
 */
package com.allevia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allevia.IKeyStore.KeyStoreImpl;
import com.allevia.Start;
import com.allevia.TestPki;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import servers.MtlsServer;

/** Issue 8: MtlsService.mtlsRequest against servers.MtlsServer, which requires a client certificate. */
@RunWith(RobolectricTestRunner.class)
public class MtlsServiceTest {
    private MtlsServer server;
    /**
     * A nanoTime suffix keeps each test's entry in the shared MY store apart from the entries of
     * earlier runs.
     */
    private final String alias = "mtls" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        Start.launch();
        ServicesTest.trustServers();
        KeyPair keys = TestPki.keyPair();
        X509Certificate cert = new TestPki.Cert("CN=" + alias + ",O=Test").keys(keys).build();
        KeyStoreImpl.MY.setKeyEntry(alias, keys.getPrivate(), new Certificate[]{cert});
        // The server gets the certificate that the tests expect it to accept, so only this alias
        // passes.
        server = new MtlsServer(cert);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object request(String path, String method, String alias) throws Exception {
        return Start.callWith("MtlsService", "mtlsRequest", server.url() + path, method, alias)[0];
    }

    @Test
    public void getAndPostShowTheContainerCertificate() throws Exception {
        ReadableMap get = (ReadableMap) request("/whoami", "GET", alias);
        assertEquals(200, get.getInt("statusCode"));
        assertTrue(get.getString("body"), get.getString("body").contains("\"method\":\"GET\"") && get.getString("body").contains("CN=" + alias));
        // The lowercase "post" still comes back as POST, so the job upper-cases the method before
        // it sends.
        ReadableMap post = (ReadableMap) request("/whoami", "post", alias);
        assertEquals(200, post.getInt("statusCode"));
        assertTrue(post.getString("body"), post.getString("body").contains("\"method\":\"POST\""));
        ReadableMap missing = (ReadableMap) request("/missing", "GET", alias);
        assertEquals(404, missing.getInt("statusCode"));
        assertTrue(missing.getString("body").contains("Not found"));
        // PUT is refused before any request goes out, and the answer is an Exception instead of a
        // map.
        assertEquals("MTLS_REQUEST_ERROR: Unsupported HTTP method: PUT", ((Exception) request("/whoami", "PUT", alias)).getMessage());
    }

    @Test
    public void untrustedOrMissingClientKeyRejects() throws Exception {
        String other = "mtls" + System.nanoTime();
        KeyPair keys = TestPki.keyPair();
        // This key and certificate are in MY but unknown to the server, so the handshake fails and
        // an MTLS_REQUEST_ERROR comes back.
        KeyStoreImpl.MY.setKeyEntry(other, keys.getPrivate(), new Certificate[]{new TestPki.Cert("CN=" + other).keys(keys).build()});
        Object untrusted = request("/whoami", "GET", other);
        assertTrue(String.valueOf(untrusted), untrusted instanceof Exception && ((Exception) untrusted).getMessage().startsWith("MTLS_REQUEST_ERROR"));
        // An alias with no entry at all fails locally with "No key with a certificate".
        Object none = request("/whoami", "GET", "none" + System.nanoTime());
        assertTrue(String.valueOf(none), ((Exception) none).getMessage().contains("No key with a certificate"));
    }
}
