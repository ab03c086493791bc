/*
 * Drives the Services jobs through callWith against a local Ca20Server. Each answer is an Object[]
 * with an error string, or null, first and the response body second. setUp launches the app,
 * trusts the servers' TLS root and starts the server under the API base path. Tests register a
 * user first and then use login and password, or later an issued certificate held in
 * KeyStoreImpl.MY, to reach profile, template, certificate request and download endpoints. A last
 * test checks that a server certificate issued for another host name is refused.
 */
package com.allevia.net;

import static com.allevia.Start.callWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allevia.IKeyStore.KeyStoreImpl;
import com.allevia.Start;
import com.allevia.TestPki;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import servers.Ca20Server;
import servers.TlsServer;

/** Issue 8: Services jobs (CA 2.0 web API over the JTLS stand-in) against servers.Ca20Server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Ca20Server server;
    private String api;
    /**
     * Login and password are unique per test instance, so registrations left on the server from
     * other tests do not clash.
     */
    private final String login = "u" + System.nanoTime();
    private final String password = "p" + System.nanoTime();

    /** Trusts the TLS root of the server stand-ins through the app: installed in ROOT. */
    static void trustServers() throws Exception {
        // Static and package-private so the other service tests can call it too. A null first slot
        // means the root was stored without error.
        assertNull(callWith("Cert", "saveCertToStoreWithDownloadIssuerCerts", TestPki.b64(TlsServer.TLS_ROOT.getEncoded()), false, "ROOT")[0]);
    }


    @Before
    public void setUp() throws Exception {
        Start.launch();
        trustServers();
        server = new Ca20Server();
        api = server.url() + "/ui/api/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fails with the job's error text as the message whenever the first slot is not null, then
     * returns the body.
     */
    private static String body(Object[] answer) {
        assertNull(String.valueOf(answer[0]), answer[0]);
        return (String) answer[1];
    }

    /**
     * Parses the body and returns the object under the given key, for example "RegRequest".
     */
    private static JSONObject ok(Object[] answer, String name) throws Exception {
        return new JSONObject(body(answer)).getJSONObject(name);
    }

    private void register() throws Exception {
        String body = "{\"Oids\":{\"2.5.4.3\":\"Иван\"},\"Token\":\"" + login + "\",\"Password\":\"" + password + "\"}";
        // Status "C" is the status these tests expect right after registration.
        assertEquals("C", ok(callWith("Services", "regRequest", api + server.folder + "/regrequest", body), "RegRequest").getString("Status"));
    }

    private String request(String alias) throws Exception {
        String file = Start.context().getFilesDir() + "/" + alias + ".req";
        // The alias names the key container and the request file, alias.req in the app files dir.
        // downloadCert later answers this alias and finds the key entry it created.
        assertNull(callWith("CertRequest", "generateRequest", "GOST R 34.10-2012 256-bit", alias, 0, false, true, false, false, false,
                "Ivan " + alias, "Org", "", "", "", "", "", "", "", "RU", "", file, "", "", "0",
                "2026-01-01T00:00:00.000Z", "2036-01-01T00:00:00.000Z", "")[0]);
        return file;
    }

    @Test
    public void registrationProfileAndTemplates() throws Exception {
        // Unlike the jobs that follow, user attributes are fetched without credentials.
        Object[] attributes = callWith("Services", "getUserAttr", api + server.folder + "/userattr");
        assertNull(attributes[0]);
        assertTrue((String) attributes[1], attributes[1].toString().contains("\"2.5.4.3\""));
        register();
        JSONObject reg = ok(callWith("Services", "regRequestStatus", api + server.folder + "/regrequest", login, password), "RegRequest");
        assertEquals(login, reg.getString("Token"));
        assertEquals(login, ok(callWith("Services", "getProfile", api + "regrequest/profile", "?type=json", login, password), "Profile").getString("Token"));
        assertTrue(body(callWith("Services", "getCertTemplate", api + "certtemplate", login, password)).contains("1.3.6.1.5.5.7.3.2"));
    }

    @Test
    public void errorStatusReachesTheCallback() throws Exception {
        register();
        Object[] wrong = callWith("Services", "getProfile", api + "regrequest/profile", "?type=json", login, "wrong");
        // An HTTP failure comes back as the IOException's text with the status line in the first
        // slot and a null body.
        assertEquals("java.io.IOException: HTTP/1.1 401 Unauthorized", wrong[0]);
        assertNull(wrong[1]);
        assertEquals("java.io.IOException: HTTP/1.1 400 Bad Request",
                callWith("Services", "regRequest", api + server.folder + "/regrequest", "{\"Oids\":{}}")[0]);
    }

    @Test
    public void certificateIssuedInstalledAndUsedAsClientCertificate() throws Exception {
        register();
        String alias = "net" + System.nanoTime();
        String file = request(alias);
        String id = ok(callWith("Services", "certRequest", api + "certrequest", login, password, file), "CertRequest").getString("CertRequestId");
        assertEquals("C", ok(callWith("Services", "certRequestStatus", api + "certrequest/" + id, login, password), "CertRequest").getString("Status"));
        // downloadCert answers a null error and the alias under which it installed the
        // certificate.
        assertEquals(Arrays.asList(null, alias), Arrays.asList(callWith("Services", "downloadCert", api + "certrequest/" + id + "/rawcert", login, password)));
        X509Certificate cert = (X509Certificate) KeyStoreImpl.MY.getKeyStore().getCertificate(alias);
        // The issuer is the server's CA certificate, which shows the installed certificate was
        // issued by the server.
        assertEquals(server.caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // A key entry means the certificate was joined to the private key that generateRequest
        // created.
        assertTrue(KeyStoreImpl.MY.getKeyStore().isKeyEntry(alias));
        // Confirming with Status "K" changes the request to that status, which the server echoes
        // back.
        assertEquals("K", ok(callWith("Services", "certRequestConfirm", api + "certrequest/" + id, "{\"Status\":\"K\"}", login, password), "CertRequest").getString("Status"));

        // the issued certificate and its container key authenticate the ...WithCert jobs
        assertEquals(login, ok(callWith("Services", "getProfileWithCert", api + "regrequest/profile", "?type=json", alias), "Profile").getString("Token"));
        assertTrue(body(callWith("Services", "getCertTemplateWithCert", api + "certtemplate", alias)).contains("1.3.6.1.5.5.7.3.2"));
        assertTrue(body(callWith("Services", "getCertsWithCert", api + "certificate", alias)).contains(id));
        String alias2 = "net" + System.nanoTime();
        // The second request is sent by the user authenticated with the first certificate, and its
        // certificate lands under alias2.
        String id2 = ok(callWith("Services", "certRequestWithCert", api + "certrequest", alias, request(alias2)), "CertRequest").getString("CertRequestId");
        assertEquals("C", ok(callWith("Services", "certRequestStatusWithCert", api + "certrequest/" + id2, alias), "CertRequest").getString("Status"));
        assertEquals(Arrays.asList(null, alias2), Arrays.asList(callWith("Services", "downloadCertWithCert", api + "certrequest/" + id2 + "/rawcert", alias)));
        assertEquals("K", ok(callWith("Services", "certRequestConfirmWithCert", api + "certrequest/" + id2, "{\"Status\":\"K\"}", alias), "CertRequest").getString("Status"));

        // a request file with CRLF line endings goes as it is, as long as its Content-Length says
        Path crlf = Paths.get(request("net" + System.nanoTime()));
        // Each LF becomes CRLF, so a 4-byte line "abc\n" becomes 5 bytes "abc\r\n". US_ASCII keeps
        // the bytes of the request text one for one.
        Files.write(crlf, new String(Files.readAllBytes(crlf), StandardCharsets.US_ASCII).replace("\n", "\r\n").getBytes(StandardCharsets.US_ASCII));
        assertEquals("C", ok(callWith("Services", "certRequest", api + "certrequest", login, password, crlf.toString()), "CertRequest").getString("Status"));

        // a container without a certificate cannot authenticate
        Object[] none = callWith("Services", "getProfileWithCert", api + "regrequest/profile", "?type=json", "none" + System.nanoTime());
        // An alias with no entry fails before any request is sent.
        assertTrue(String.valueOf(none[0]), String.valueOf(none[0]).contains("No key with a certificate"));
    }

    @Test
    public void serverCertificateForAnotherHostIsRefused() throws Exception {
        // a server at 127.0.0.1 whose certificate, trusted through ROOT, is issued for another host
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // The key is a 256-bit EC key, matching the SHA256withECDSA signature below.
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=other.example");
        // The certificate is self-issued, valid from an hour ago to an hour ahead, and its only
        // DNS name is other.example.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 3600_000L), new Date(System.currentTimeMillis() + 3600_000L), name, keys.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "other.example")))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        assertNull(callWith("Cert", "saveCertToStoreWithDownloadIssuerCerts", TestPki.b64(cert.getEncoded()), false, "ROOT")[0]);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The empty password given here must match the one passed to KeyManagerFactory.init below.
        store.setKeyEntry("tls", keys.getPrivate(), new char[0], new Certificate[]{cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 takes any free port, and the actual port is read back from getAddress.
        HttpsServer other = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.setHttpsConfigurator(new HttpsConfigurator(context));
        other.createContext("/", exchange -> {
            // The length 2 is the byte count of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        other.start();
        try {
            Object[] answer = callWith("Services", "getUserAttr", "https://127.0.0.1:" + other.getAddress().getPort() + "/userattr");
            // The first slot starts with the exception's class name, so the refusal happens in the
            // TLS handshake.
            assertTrue(String.valueOf(answer[0]), String.valueOf(answer[0]).startsWith("javax.net.ssl.SSLHandshakeException"));
            assertNull(answer[1]);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            other.stop(0);
        }
    }
}
