// Stand-in server for tests and tries: an RFC 3161 time-stamp server (BouncyCastle's TimeStampResponseGenerator, GOST R 34.10-2012 signed) on 127.0.0.1, a free port.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/** Answers POSTed time-stamp requests with tokens signed by its own GOST R 34.10-2012 256-bit TSA certificate. */
public class TspServer implements AutoCloseable {
    private static final Provider BC = new BouncyCastleProvider();
    private static final String SIGNATURE = "GOST3411-2012-256WITHECGOST3410-2012-256";

    private final HttpServer server;
    private final X509Certificate certificate;
    private final TimeStampResponseGenerator generator;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    /**
     * The signing key and the self-signed TSA certificate are made anew on each start, so a token
     * from one run does not verify against the certificate of another; the certificate is valid
     * from an hour before start for 365 days.
     */
    private TspServer() throws Exception {
        KeyPairGenerator keys = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        keys.initialize(new ECNamedCurveGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair keyPair = keys.generateKeyPair();
        X500Name name = new X500Name("CN=Test TSA,O=Allevia Test");
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                new Date(now.getTime() - 3_600_000L), new Date(now.getTime() + 365L * 24 * 3_600_000L), name, keyPair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder(SIGNATURE).setProvider(BC).build(keyPair.getPrivate()));
        certificate = new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder);

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build(SIGNATURE, keyPair.getPrivate(), certificate),
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()
                        .get(new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256)),
                new ASN1ObjectIdentifier("2.999.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        tokens.setAccuracySeconds(1);
        generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tsp", this::handle);
        server.start();
    }

    public static TspServer start() throws Exception {
        return new TspServer();
    }

    /** The address to give as addressOfTsp. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tsp";
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] answer;
            int code = 200;
            try (InputStream in = exchange.getRequestBody()) {
                TimeStampRequest request = new TimeStampRequest(in.readAllBytes());
                TimeStampResponse response;
                synchronized (generator) {
                    response = generator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
                }
                answer = response.getEncoded();
            } catch (Exception e) {
                // A request that cannot be parsed or answered gets HTTP 400 with the exception
                // text as text/plain, where an RFC 3161 service answers with a time-stamp response
                // that carries a failure status.
                code = 400;
                answer = String.valueOf(e).getBytes("UTF-8");
            }
            exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/timestamp-reply" : "text/plain");
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
