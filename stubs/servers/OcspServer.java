// Stand-in server for tests and tries: an OCSP responder (BouncyCastle's BasicOCSPRespBuilder) for the certificates of one issuer, signed with the issuer's key, on 127.0.0.1, a free port.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Answers POSTed OCSP requests: good, revoked (after revoke) or unknown for certificates of another issuer. */
public class OcspServer implements AutoCloseable {
    private static final Provider BC = new BouncyCastleProvider();

    private final HttpServer server;
    private final X509CertificateHolder issuer;
    private final PrivateKey issuerKey;
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();

    private OcspServer(X509Certificate issuer, PrivateKey issuerKey) throws Exception {
        this.issuer = new X509CertificateHolder(issuer.getEncoded());
        this.issuerKey = issuerKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ocsp", this::handle);
        server.start();
    }

    public static OcspServer start(X509Certificate issuer, PrivateKey issuerKey) throws Exception {
        return new OcspServer(issuer, issuerKey);
    }

    /** The address to put in the AIA OCSP extension of the certificates the issuer makes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
    }

    public void revoke(BigInteger serial) {
        revoked.put(serial, new Date());
    }

    private byte[] answer(byte[] body) throws Exception {
        OCSPReq request;
        try {
            request = new OCSPReq(body);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(issuer.getSubject()));
        Date now = new Date();
        for (Req single : request.getRequestList()) {
            CertificateID id = single.getCertID();
            CertificateStatus status;
            if (!id.matchesIssuer(issuer, digests)) {
                status = new UnknownStatus();
            } else if (revoked.containsKey(id.getSerialNumber())) {
                // Every revoked serial is reported with reason keyCompromise and the time revoke
                // was called, whatever the certificate, whereas an OCSP responder gives the reason
                // and time recorded for that certificate.
                status = new RevokedStatus(revoked.get(id.getSerialNumber()), CRLReason.keyCompromise);
            } else {
                status = CertificateStatus.GOOD;
            }
            // thisUpdate is the moment of the request and nextUpdate a fixed 24 hours later (24 ×
            // 3,600,000 ms), with no per-entry extensions.
            builder.addResponse(id, status, now, new Date(now.getTime() + 24 * 3_600_000L), null);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        // The algorithm is picked only from the key's field size: above 256 bits GOST 2012-512,
        // otherwise GOST 2012-256. The cast needs an ECKey, and any other key ends in a bare HTTP
        // 500.
        String algorithm = ((ECKey) issuerKey).getParams().getCurve().getField().getFieldSize() > 256
                ? "GOST3411-2012-512WITHECGOST3410-2012-512" : "GOST3411-2012-256WITHECGOST3410-2012-256";
        BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(issuerKey),
                new X509CertificateHolder[]{issuer}, now);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] answer = answer(exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
