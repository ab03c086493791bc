// Stand-in for the AlleviaDocs API (the calls of AlleviaDocsAPI: ?command=..&id=..) over HTTPS: a document store made here.
package servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Commands (query "command", document "id"): GET download (query accessToken must be `accessToken`) answers the
 * document's bytes; POST upload stores the base64 body as the document; POST params takes a base64
 * certificate and answers what the signer is to sign: the document digest (GOST R 34.11-2012 for a GOST
 * key, else SHA-256) and the signer's names; POST confirm takes `password` as body. Unknown ids: 404.
 */
public class AlleviaDocsServer extends TlsServer {
    public final String accessToken = UUID.randomUUID().toString();
    public final String password = UUID.randomUUID().toString();
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();

    public AlleviaDocsServer() throws Exception {
        super(0);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** The body as text; a JSON string is unquoted. */
    private static String text(HttpExchange exchange) throws Exception {
        String body = new String(read(exchange), StandardCharsets.UTF_8).trim();
        return body.startsWith("\"") ? JsonParser.parseString(body).getAsString() : body;
    }

    private static void json(HttpExchange exchange, int code, JsonObject body) throws Exception {
        send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject message(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String command = String.valueOf(query.get("command"));
        String id = query.get("id");
        String method = exchange.getRequestMethod();
        if (id == null) {
            json(exchange, 400, message("error", "id is missing"));
        } else if (command.equals("download") && method.equals("GET")) {
            if (!accessToken.equals(query.get("accessToken"))) {
                json(exchange, 401, message("error", "bad access token"));
            } else if (!documents.containsKey(id)) {
                json(exchange, 404, message("error", "no document " + id));
            } else {
                send(exchange, 200, "application/octet-stream", documents.get(id));
            }
        } else if (command.equals("upload") && method.equals("POST")) {
            byte[] document;
            try {
                document = Base64.getMimeDecoder().decode(text(exchange));
            } catch (IllegalArgumentException e) {
                json(exchange, 400, message("error", "the body is not base64"));
                return;
            }
            documents.put(id, document);
            JsonObject answer = message("id", id);
            answer.addProperty("size", document.length);
            json(exchange, 200, answer);
        } else if (command.equals("params") && method.equals("POST")) {
            X509Certificate cert;
            try {
                cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(exchange))));
            } catch (Exception e) {
                json(exchange, 400, message("error", "the body is not a base64 certificate"));
                return;
            }
            if (!documents.containsKey(id)) {
                json(exchange, 404, message("error", "no document " + id));
                return;
            }
            String keyOid = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getAlgorithm().getAlgorithm().getId();
            boolean gost = keyOid.startsWith("1.2.643.");
            String digestOid = keyOid.equals("1.2.643.7.1.1.1.2") ? "1.2.643.7.1.1.2.3" : gost ? "1.2.643.7.1.1.2.2" : "2.16.840.1.101.3.4.2.1";
            MessageDigest digest = MessageDigest.getInstance(digestOid.equals("1.2.643.7.1.1.2.3") ? "GOST3411-2012-512"
                    : gost ? "GOST3411-2012-256" : "SHA-256", BC);
            JsonObject answer = message("id", id);
            answer.addProperty("signer", cert.getSubjectX500Principal().getName());
            answer.addProperty("issuer", cert.getIssuerX500Principal().getName());
            answer.addProperty("serial", cert.getSerialNumber().toString(16));
            answer.addProperty("digestAlgorithm", digestOid);
            answer.addProperty("digest", Base64.getEncoder().encodeToString(digest.digest(documents.get(id))));
            json(exchange, 200, answer);
        } else if (command.equals("confirm") && method.equals("POST")) {
            if (!documents.containsKey(id)) {
                json(exchange, 404, message("error", "no document " + id));
            } else if (!password.equals(text(exchange))) {
                json(exchange, 403, message("error", "wrong password"));
            } else {
                json(exchange, 200, message("id", id));
            }
        } else {
            json(exchange, 400, message("error", "unknown command " + command + " for " + method));
        }
    }
}
