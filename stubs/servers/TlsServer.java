// Base of the HTTPS server stand-ins (CA 2.0, AlleviaDocs, mTLS): a JDK HttpsServer on 127.0.0.1, port 0, with a TLS key and certificates made here.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * TLS is the platform's (SSLContext "TLS": SunJSSE, or Conscrypt under Robolectric), which cannot do GOST
 * keys: an ECDSA P-256 root (TLS_ROOT, made once per JVM, which the client must trust through its ROOT
 * store) certifies an ECDSA key for 127.0.0.1/localhost. Client certificates
 * are checked with BouncyCastle: a chain is accepted when it reaches a CA given to trustClientCa (or such a
 * certificate itself), each link verified by signature and dates. A first certificate that the next one's
 * subject issued for an ECDSA key (how the JTLS stand-in shows a GOST container key) is taken as that
 * subject's, and client() answers the GOST certificate.
 */
public abstract class TlsServer {
    protected static final BouncyCastleProvider BC = new BouncyCastleProvider();
    public static final X509Certificate TLS_ROOT;
    private static final PrivateKey TLS_KEY;
    private static final X509Certificate TLS_CERT;

    static {
        try {
            KeyPair root = ecKeyPair();
            KeyPair leaf = ecKeyPair();
            X500Name rootName = new X500Name("CN=Stand-in TLS Root " + System.nanoTime() + ",O=servers");
            TLS_ROOT = issue(rootName, root, rootName, root.getPublic(), true);
            TLS_CERT = issue(rootName, root, new X500Name("CN=127.0.0.1,O=servers"), leaf.getPublic(), false);
            TLS_KEY = leaf.getPrivate();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, getClass().getSimpleName());
        t.setDaemon(true);
        return t;
    });
    private final List<X509Certificate> clientCas = new CopyOnWriteArrayList<>();

    /**
     * @param clientAuth 0: no client certificate, 1: asked for, 2: required
     */
    protected TlsServer(int clientAuth) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{new ServerKey()}, new TrustManager[]{new ClientTrust()}, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                if (clientAuth == 2) ssl.setNeedClientAuth(true);
                else if (clientAuth == 1) ssl.setWantClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                // A handler failure becomes a 500 whose body is the exception's text, so tests see
                // the cause directly.
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** https://127.0.0.1:port, without a final slash. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Accepts client certificates issued by ca (or ca itself). */
    public void trustClientCa(X509Certificate ca) {
        clientCas.add(ca);
    }

    protected abstract void handle(HttpExchange exchange) throws Exception;

    private static KeyPair ecKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static X509Certificate issue(X500Name issuer, KeyPair issuerKeys, X500Name subject, java.security.PublicKey key, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                new Date(now - 3600_000L), new Date(now + 30L * 24 * 3600_000), subject, key);
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                    new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        }
        byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA256withECDSA")
                .build(issuerKeys.getPrivate())).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    protected static X509CertificateHolder holder(X509Certificate cert) throws Exception {
        return new X509CertificateHolder(cert.getEncoded());
    }

    protected static boolean signedBy(X509CertificateHolder cert, X509CertificateHolder issuer) {
        try {
            return cert.getIssuer().equals(issuer.getSubject())
                    && cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(issuer));
        } catch (Exception e) {
            return false;
        }
    }

    /** A certificate that the next one's subject issued for an ECDSA key: the JTLS stand-in's form of a GOST key. */
    private static boolean proxy(X509Certificate[] chain) throws Exception {
        if (chain.length < 2) return false;
        X509CertificateHolder first = holder(chain[0]);
        X509CertificateHolder next = holder(chain[1]);
        // The OID is id-ecPublicKey. The subject test is a prefix match, so the proxy's subject
        // must begin with the next certificate's full subject string.
        return first.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId().equals("1.2.840.10045.2.1")
                && first.getSubject().toString().startsWith(next.getSubject().toString())
                && signedBy(first, next);
    }

    /** The client's certificate (the GOST one behind a JTLS proxy certificate), or null without one. */
    protected static X509Certificate client(HttpExchange exchange) {
        try {
            X509Certificate[] chain = Arrays.stream(((HttpsExchange) exchange).getSSLSession().getPeerCertificates())
                    .map(c -> (X509Certificate) c).toArray(X509Certificate[]::new);
            return proxy(chain) ? chain[1] : chain[0];
        } catch (Exception e) {
            return null;
        }
    }

    protected static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    protected static byte[] read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static final class ServerKey extends X509ExtendedKeyManager {
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            // Only the "EC" key type gets the alias, so cipher suites that need an RSA server key
            // cannot be negotiated.
            return "EC".equals(keyType) ? new String[]{"tls"} : null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return "EC".equals(keyType) ? "tls" : null;
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return "EC".equals(keyType) ? "tls" : null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{TLS_CERT, TLS_ROOT};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return TLS_KEY;
        }
    }

    private final class ClientTrust extends X509ExtendedTrustManager {
        private void check(X509Certificate[] chain) throws CertificateException {
            try {
                Date now = new Date();
                int start = proxy(chain) ? 1 : 0;
                // The proxy certificate's signature by chain[1] was already checked in proxy, so
                // only its dates are checked here.
                if (start == 1 && !holder(chain[0]).isValidOn(now)) throw new CertificateException("TLS certificate out of date");
                for (int i = start; i < chain.length; i++) {
                    X509CertificateHolder cert = holder(chain[i]);
                    if (!cert.isValidOn(now)) throw new CertificateException("Out of date: " + cert.getSubject());
                    for (X509Certificate ca : clientCas) {
                        if (Arrays.equals(ca.getEncoded(), chain[i].getEncoded()) || signedBy(cert, holder(ca))) return;
                    }
                    // Walking stops at the first link that is not a CA certificate signed by the
                    // next one. Unlike the platform's PKIX trust manager, this check looks at no
                    // key usage, path length or name constraints. Example: leaf, intermediate,
                    // root with only root trusted: the leaf is not trusted, so the intermediate is
                    // tried, then the root, which matches.
                    if (i + 1 >= chain.length || chain[i + 1].getBasicConstraints() < 0 || !signedBy(cert, holder(chain[i + 1]))) break;
                }
                throw new CertificateException("Client certificate not trusted: " + chain[start].getSubjectX500Principal());
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            check(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Server side only");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            throw new CertificateException("Server side only");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            throw new CertificateException("Server side only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // With an empty list, the CertificateRequest names no acceptable CAs, so clients are
            // not steered to any issuer and acceptance rests on check alone.
            return new X509Certificate[0];
        }
    }
}
