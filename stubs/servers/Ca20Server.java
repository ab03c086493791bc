// Stand-in for the CryptoPro CA 2.0 web API (/ui/api/..., the paths of CA20API) over HTTPS, issuing certificates with a GOST CA made here (BouncyCastle).
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One registration folder (`folder`) asks for the attributes of /userattr; a registration request
 * registers a user (its Token/Password, or generated ones) at once. Users authenticate with HTTP Basic or,
 * once they have a certificate of this CA, with it as TLS client certificate. A certificate request
 * (PKCS#10, PEM or DER) is checked and answered at once with a certificate for its subject, key and
 * requested extensions, signed by the CA's GOST R 34.10-2012 key (`caCert`): status C, ids 1, 2, ...; the user
 * confirms the installation with Status=K. Once ocsp and caIssuers are set, issued certificates name them (AIA).
 */
public class Ca20Server extends TlsServer {
    public final String folder = UUID.randomUUID().toString().replace("-", "");
    public final X509Certificate caCert;
    public final KeyPair caKeys;
    public String ocsp, caIssuers;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final String[][] ATTRIBUTES = {
            {"2.5.4.3", "Common name", "true"},
            {"2.5.4.10", "Organization", "false"},
            {"1.2.840.113549.1.9.1", "E-mail", "false"}};

    static final class User {
        String id, login, password;
        JsonObject oids;
    }

    static final class Request {
        String id, status;
        User user;
        X509Certificate cert;
    }

    public Ca20Server() throws Exception {
        super(1);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        generator.initialize(new ECNamedCurveGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        caKeys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=CA 2.0 stand-in " + folder.substring(0, 8) + ",O=servers");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 3600_000L), new Date(now + 365L * 24 * 3600_000), name, caKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(caKeys.getPublic()));
        caCert = x509(builder.build(signer()).getEncoded());
        trustClientCa(caCert);
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("GOST3411-2012-256WITHECGOST3410-2012-256").setProvider(BC).build(caKeys.getPrivate());
    }

    private static X509Certificate x509(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    private static void json(HttpExchange exchange, int code, JsonObject body) throws Exception {
        send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("Error", message);
        return error;
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    /** The user of Basic credentials or of a client certificate issued here, or null. */
    private User user(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            User user = users.get(pair[0]);
            return user != null && pair.length == 2 && user.password.equals(pair[1]) ? user : null;
        }
        X509Certificate cert = client(exchange);
        if (cert == null) return null;
        for (Request request : requests.values()) {
            if (request.cert != null && Arrays.equals(request.cert.getEncoded(), cert.getEncoded())) return request.user;
        }
        return null;
    }

    private JsonObject regRequest(User user) {
        JsonObject reg = new JsonObject();
        reg.addProperty("RegRequestId", user.id);
        reg.addProperty("Status", "C");
        reg.addProperty("Token", user.login);
        reg.addProperty("Password", user.password);
        return wrap("RegRequest", reg);
    }

    private static JsonObject certRequest(Request request) {
        JsonObject req = new JsonObject();
        req.addProperty("CertRequestId", request.id);
        req.addProperty("Status", request.status);
        req.addProperty("SerialNumber", request.cert.getSerialNumber().toString(16));
        return wrap("CertRequest", req);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!path.startsWith("/ui/api/")) {
            json(exchange, 404, error("Not found"));
            return;
        }
        List<String> p = Arrays.asList(path.substring("/ui/api/".length()).split("/"));
        if (p.size() == 2 && p.get(0).equals(folder) && p.get(1).equals("userattr") && method.equals("GET")) {
            JsonArray attributes = new JsonArray();
            for (String[] a : ATTRIBUTES) {
                JsonObject attribute = new JsonObject();
                attribute.addProperty("Oid", a[0]);
                attribute.addProperty("Name", a[1]);
                attribute.addProperty("Required", Boolean.parseBoolean(a[2]));
                attributes.add(attribute);
            }
            json(exchange, 200, wrap("Attributes", attributes));
            return;
        }
        if (p.size() == 2 && p.get(0).equals(folder) && p.get(1).equals("regrequest") && method.equals("POST")) {
            JsonObject body;
            try {
                body = JsonParser.parseString(new String(read(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                json(exchange, 400, error("A JSON object is expected"));
                return;
            }
            JsonObject oids = body.has("Oids") ? body.getAsJsonObject("Oids") : new JsonObject();
            for (String[] a : ATTRIBUTES) {
                if (Boolean.parseBoolean(a[2]) && !oids.has(a[0])) {
                    json(exchange, 400, error("Attribute " + a[0] + " is required"));
                    return;
                }
            }
            User user = new User();
            user.id = UUID.randomUUID().toString();
            user.login = body.has("Token") ? body.get("Token").getAsString() : "user" + new BigInteger(32, random).toString(16);
            user.password = body.has("Password") ? body.get("Password").getAsString() : new BigInteger(64, random).toString(36);
            user.oids = oids;
            if (users.putIfAbsent(user.login, user) != null) {
                json(exchange, 409, error("Token " + user.login + " is taken"));
                return;
            }
            json(exchange, 200, regRequest(user));
            return;
        }
        User user = user(exchange);
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"CA\"");
            json(exchange, 401, error("Unauthorized"));
            return;
        }
        if (p.size() == 2 && p.get(0).equals(folder) && p.get(1).equals("regrequest") && method.equals("GET")) {
            json(exchange, 200, regRequest(user));
        } else if (path.equals("/ui/api/regrequest/profile") && method.equals("GET")) {
            JsonObject profile = new JsonObject();
            profile.addProperty("Token", user.login);
            profile.addProperty("RegRequestId", user.id);
            profile.add("Oids", user.oids);
            json(exchange, 200, wrap("Profile", profile));
        } else if (path.equals("/ui/api/certtemplate") && method.equals("GET")) {
            JsonArray templates = new JsonArray();
            JsonObject template = new JsonObject();
            template.addProperty("Name", "User");
            JsonArray ekus = new JsonArray();
            ekus.add("1.3.6.1.5.5.7.3.2");
            ekus.add("1.3.6.1.5.5.7.3.4");
            template.add("Eku", ekus);
            templates.add(template);
            json(exchange, 200, wrap("Template", templates));
        } else if (path.equals("/ui/api/certificate") && method.equals("GET")) {
            JsonArray certs = new JsonArray();
            for (Request request : requests.values()) {
                if (request.user != user) continue;
                JsonObject cert = new JsonObject();
                cert.addProperty("CertRequestId", request.id);
                cert.addProperty("SerialNumber", request.cert.getSerialNumber().toString(16));
                cert.addProperty("Subject", request.cert.getSubjectX500Principal().getName());
                cert.addProperty("NotAfter", request.cert.getNotAfter().getTime());
                certs.add(cert);
            }
            json(exchange, 200, wrap("Certificate", certs));
        } else if (path.equals("/ui/api/certrequest") && method.equals("POST")) {
            issue(exchange, user);
        } else if (p.size() >= 2 && p.get(0).equals("certrequest") && requests.containsKey(p.get(1))
                && requests.get(p.get(1)).user == user) {
            Request request = requests.get(p.get(1));
            if (p.size() == 3 && p.get(2).equals("rawcert") && method.equals("GET")) {
                send(exchange, 200, "application/octet-stream", request.cert.getEncoded());
            } else if (p.size() == 2 && method.equals("GET")) {
                json(exchange, 200, certRequest(request));
            } else if (p.size() == 2 && method.equals("POST")) {
                String body = new String(read(exchange), StandardCharsets.UTF_8).trim();
                String status = body.startsWith("{")
                        ? JsonParser.parseString(body).getAsJsonObject().get("Status").getAsString()
                        : URLDecoder.decode(body.replaceFirst("^Status=", ""), "UTF-8");
                if (!status.equals("K") || !(request.status.equals("C") || request.status.equals("K"))) {
                    json(exchange, 400, error("Status " + status + " cannot follow " + request.status));
                    return;
                }
                request.status = status;
                json(exchange, 200, certRequest(request));
            } else {
                json(exchange, 404, error("Not found"));
            }
        } else {
            json(exchange, 404, error("Not found"));
        }
    }

    /** Issues a certificate for the PKCS#10 in the body. */
    private synchronized void issue(HttpExchange exchange, User user) throws Exception {
        PKCS10CertificationRequest pkcs10;
        try {
            String text = new String(read(exchange), StandardCharsets.US_ASCII);
            byte[] der = text.contains("-----BEGIN")
                    ? Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""))
                    : Base64.getMimeDecoder().decode(text);
            pkcs10 = new PKCS10CertificationRequest(der);
            if (!pkcs10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(pkcs10.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("bad signature");
            }
        } catch (Exception e) {
            json(exchange, 400, error("Not a valid PKCS#10 request: " + e.getMessage()));
            return;
        }
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, random), new Date(now - 60_000), new Date(now + 365L * 24 * 3600_000),
                pkcs10.getSubject(), pkcs10.getSubjectPublicKeyInfo());
        for (org.bouncycastle.asn1.pkcs.Attribute attribute : pkcs10.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            for (ASN1Encodable value : attribute.getAttrValues()) {
                Extensions extensions = Extensions.getInstance(value);
                for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                    builder.addExtension(extensions.getExtension(oid));
                }
            }
        }
        if (!builder.hasExtension(Extension.authorityKeyIdentifier)) {
            builder.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
        }
        if (ocsp != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[]{
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp)),
                    new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, caIssuers))}));
        }
        Request request = new Request();
        request.id = String.valueOf(requests.size() + 1);
        request.user = user;
        request.status = "C";
        request.cert = x509(builder.build(signer()).getEncoded());
        requests.put(request.id, request);
        json(exchange, 200, certRequest(request));
    }
}
