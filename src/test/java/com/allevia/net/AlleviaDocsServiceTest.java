/*
 * Runs the AlleviaDocsService jobs through Start.callWith against a local AlleviaDocsServer and
 * reads each answer as an Object[] whose first slot is a status and whose second is a body. setUp
 * launches the app, installs the servers' TLS root through ServicesTest.trustServers and then
 * starts a fresh server, which tearDown stops. The main test runs upload, parameters, download and
 * confirm in that order for one document id, once with gost false and once with gost true. Further
 * tests cover error statuses and the system and server certificate info jobs.
 */
package com.allevia.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allevia.Start;
import com.allevia.TestPki;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import servers.AlleviaDocsServer;

/** Issue 8: AlleviaDocsService jobs against servers.AlleviaDocsServer, with the JDK's and the GOST (JTLS) settings. */
@RunWith(RobolectricTestRunner.class)
public class AlleviaDocsServiceTest {
    private AlleviaDocsServer server;
    private String base;
    private String api;

    @Before
    public void setUp() throws Exception {
        Start.launch();
        // Has to follow Start.launch, because it installs the root through the app's own Cert job,
        // and has to come before any job connects to the server.
        ServicesTest.trustServers();
        server = new AlleviaDocsServer();
        // Every job gets both URLs plus an action name such as "upload" or "confirm".
        base = server.url() + "/";
        api = server.url() + "/api/docs";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Object[] call(String method, Object... args) throws Exception {
        return Start.callWith("AlleviaDocsService", method, args);
    }

    @Test
    public void uploadParamsDownloadAndConfirm() throws Exception {
        // The same assertions run for both TLS settings, so each setting sees the whole
        // upload-to-confirm flow.
        for (boolean gost : new boolean[]{false, true}) {
            // A new nanoTime id on each pass keeps the second pass from meeting the document
            // stored by the first.
            String id = "doc" + System.nanoTime();
            byte[] doc = ("document " + id).getBytes(StandardCharsets.UTF_8);
            Object[] up = call("uploadDocuments", base, api, "upload", id, TestPki.b64(doc), gost);
            assertEquals(200, up[0]);
            // The server reports the decoded length, so "size" equals the raw byte count and not
            // the length of the base64 text.
            assertEquals(doc.length, new JSONObject((String) up[1]).getInt("size"));

            Object[] params = call("getParamsOperation", base, api, "params", id, TestPki.b64(new TestPki.Cert("CN=Signer").build().getEncoded()), gost);
            assertEquals(200, params[0]);
            // The expected digest is GOST R 34.11-2012 256-bit over the raw bytes, computed
            // locally with BouncyCastle and compared in base64 with the server's "digest".
            byte[] digest = MessageDigest.getInstance("GOST3411-2012-256", new BouncyCastleProvider()).digest(doc);
            assertEquals(TestPki.b64(digest), new JSONObject((String) params[1]).getString("digest"));

            String path = Start.context().getFilesDir() + "/" + id + ".bin";
            assertEquals(200, call("downloadDocuments", base, api, "download", id, server.accessToken, path, gost)[0]);
            assertArrayEquals(doc, Files.readAllBytes(Paths.get(path)));

            Object[] sent = call("sendRequestToServer", base, api, "confirm", id, server.password, gost);
            assertEquals(200, sent[0]);
            // A successful confirm has no body, so the second slot is null.
            assertNull(sent[1]);
        }
    }

    @Test
    public void errorStatusesReachTheCallback() throws Exception {
        String id = "doc" + System.nanoTime();
        // A rejected token on download answers -1 in the status slot rather than an HTTP status.
        assertEquals(-1, call("downloadDocuments", base, api, "download", id, "bad token", Start.context().getFilesDir() + "/x.bin", true)[0]);
        Object[] up = call("uploadDocuments", base, api, "upload", id, "not base64!", false);
        assertEquals(400, up[0]);
        assertTrue((String) up[1], up[1].toString().contains("not base64"));
        // Confirming an id that was never uploaded gives 404.
        assertEquals(404, call("sendRequestToServer", base, api, "confirm", id, server.password, true)[0]);
    }

    @Test
    public void systemAndServerCertificateInfo() throws Exception {
        Object[] info = call("getSystemInfo");
        assertEquals(true, info[0]);
        assertEquals("android", new JSONObject((String) info[1]).getString("platform"));
        Start.callWith("Main", "initCSPManagerFactory");
        // Comparing as lists checks that exactly two values came back and that both are true.
        assertEquals(java.util.Arrays.asList(true, true), java.util.Arrays.asList(call("getCertificateInfo", server.url())));
    }
}
