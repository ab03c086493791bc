// Stand-in for an HTTPS service that requires a client certificate (MtlsService's peer).
package servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

/**
 * Requires a client certificate reaching one of the CAs given (see TlsServer). /whoami answers, for GET and
 * POST, the method, the client certificate's subject and the length of the body; other paths: 404.
 */
public class MtlsServer extends TlsServer {
    public MtlsServer(X509Certificate... clientCas) throws Exception {
        super(2);
        for (X509Certificate ca : clientCas) trustClientCa(ca);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        JsonObject answer = new JsonObject();
        int length = read(exchange).length;
        if (!exchange.getRequestURI().getPath().equals("/whoami")) {
            answer.addProperty("error", "Not found");
            send(exchange, 404, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer.addProperty("method", exchange.getRequestMethod());
        answer.addProperty("client", client(exchange).getSubjectX500Principal().getName());
        answer.addProperty("length", length);
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
