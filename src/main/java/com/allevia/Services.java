/*
 * Exposes HTTPS calls to React Native JavaScript, each sent over a raw SSL socket with hand-built
 * HTTP/1.0. Every @ReactMethod builds a URL and a header list, authenticating with either a Basic
 * Authorization header or a client certificate alias, then calls requestToCA. requestToCA works on
 * a new thread: it builds an SSL context with createSSLContext, writes the request, then reads the
 * reply with readHeader, parseAnswer and readBody in that order. The body goes back to the
 * callback as text, or is parsed as an X.509 certificate and saved to the MY store. Errors reach
 * the callback as its first argument.
 */
package com.allevia;

import android.util.Base64;

import com.allevia.IKeyStore.KeyStoreImpl;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import ru.ZalteVio.JCSP.CSPConfig;
import ru.ZalteVio.JCSP.support.BKSTrustStore;
import ru.ZalteVio.ssl.util.TLSContext;

public class Services extends ReactContextBaseJavaModule {
    /**
     * Blank line that ends an HTTP header block; readHeader reads until it sees these four bytes.
     */
    static final String HTTP_SEPARATOR = "\r\n\r\n";

    /**
     * Helper used only to save a downloaded certificate into the MY store.
     */
    private Utils utils;

    public Services(ReactApplicationContext reactContext) {
        super(reactContext);
        utils = new Utils();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name.
        return "Services";
    }

    /**
     * Builds a client TLS context whose trust managers come from the ROOT key store, using the
     * provider names given here. A non-empty certAlias selects initAuthClientSSL, which adds that
     * alias from the JCSP HDIMAGE store for client authentication. Either branch also points at
     * the cacerts BKS trust store, with its storage password. Any failure propagates to
     * requestToCA's catch, which reports it to the callback.
     */
    private SSLContext createSSLContext(String certAlias) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("GostX509", "JTLS");
        tmf.init(KeyStoreImpl.ROOT.getKeyStore());
        if (certAlias.equals("")) {
            return TLSContext.initClientSSL(
                    "JTLS",
                    null,
                    null,
                    "BKS",
                    CSPConfig.getBksTrustStore() + File.separator + "cacerts",
                    String.valueOf(BKSTrustStore.STORAGE_PASSWORD),
                    tmf.getTrustManagers());
        } else {
            return TLSContext.initAuthClientSSL(
                    "JTLS",
                    null,
                    "JCSP",
                    "HDIMAGE",
                    certAlias,
                    null,
                    "BKS",
                    CSPConfig.getBksTrustStore() + File.separator + "cacerts",
                    String.valueOf(BKSTrustStore.STORAGE_PASSWORD),
                    tmf.getTrustManagers());
        }
    }

    /**
     * URL.getPort returns -1 when the URL names no port. Only http and https get default ports of
     * 80 and 443. For any other scheme the result stays -1, which InetSocketAddress rejects, so
     * the error reaches the callback.
     */
    private int getPort(URL url) {
        int port = url.getPort();
        String protocol = url.getProtocol();
        if (port == -1) {
            if (protocol.equals("http")) {
                port = 80;
            } else if (protocol.equals("https")) {
                port = 443;
            }
        }

        return port;
    }

    /**
     * Reads one byte at a time until the last bytes read equal endOfHeaderSequence, and returns
     * everything read, the separator included. Reading byte by byte leaves the stream positioned
     * at the first body byte, which readBody depends on.
     */
    private byte[] readHeader(InputStream in, byte[] endOfHeaderSequence) throws IOException {

        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();

        // number of bytes of the end-of-header sequence matched so far
        int headerSequenceLength = 0;

        while (true) {

            // End of stream before the separator means the reply never finished its headers, so
            // this counts as an error.
            int currentByte = in.read();
            if (currentByte == -1) {
                throw new IOException(" Client: Error reading HTTP header");
            }
            headerStream.write((byte) currentByte);

            // For "\r\n\r\n" the counter climbs 1, 2, 3, 4 across the four bytes, then the loop
            // stops. Any byte that breaks the run resets the counter to 0.
            if (currentByte == endOfHeaderSequence[headerSequenceLength]) {
                headerSequenceLength += 1;
            } else {
                headerSequenceLength = 0;
            }

            if (headerSequenceLength == endOfHeaderSequence.length) {
                break;
            }
        }

        return headerStream.toByteArray();
    }

    /**
     * Returns the Content-Length value, or -1 when there is no such header. Any status line other
     * than a 200 OK for HTTP/1.0 or 1.1 is thrown as an IOException carrying that line. For
     * example, "HTTP/1.1 404 Not Found" reaches the callback as "java.io.IOException: HTTP/1.1 404
     * Not Found".
     */
    private int parseAnswer(String answer) throws IOException {
        int contentLength = -1;
        String[] lines = answer.split("\r\n");

        // The match ignores case but is otherwise exact, so a different reason phrase after 200 is
        // treated as a failure.
        if (lines[0].equalsIgnoreCase("HTTP/1.0 200 OK") ||
                lines[0].equalsIgnoreCase("HTTP/1.1 200 OK")) {

            for (int i = 1; i < lines.length; ++i) {
                // The header name check is case-sensitive, and only the first matching line
                // counts.
                if (lines[i].startsWith("Content-Length:")) {
                    // "Content-Length: 128" yields " 128", which trims to 128. A value that is not
                    // a number makes parseInt throw NumberFormatException, which also ends up in
                    // the callback.
                    String length = lines[i].substring("Content-Length:".length()).trim();
                    contentLength = Integer.parseInt(length);
                    break;
                }
            }
        } else {
            throw new IOException(lines[0]);
        }

        return contentLength;
    }

    /**
     * With a known length, reads exactly that many bytes, so 0 gives an empty array and a short
     * stream throws. With -1, reads until the server closes the connection. This works because the
     * request is HTTP/1.0, where closing the connection marks the end of the reply.
     */
    private byte[] readBody(InputStream in, int contentLength) throws IOException {
        byte[] body;

        if (contentLength >= 0) {

            ByteArrayOutputStream fixedStream = new ByteArrayOutputStream();
            for (int i = 0; i != contentLength; ++i) {
                int currentByte = in.read();
                if (currentByte == -1) {
                    throw new IOException(" Error reading HTTP body");
                }
                fixedStream.write((byte) currentByte);
            }
            body = fixedStream.toByteArray();
        } else {
            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
            while (true) {
                int currentByte = in.read();
                if (currentByte == -1) {
                    // In read-to-close mode, a reply with no body bytes at all is an error rather
                    // than an empty result.
                    if (bodyStream.size() == 0) {
                        throw new IOException(" Error reading HTTP body");
                    }
                    break;
                }
                bodyStream.write((byte) currentByte);
            }
            body = bodyStream.toByteArray();
        }

        return body;
    }

    /**
     * Runs the whole exchange on a new thread so the React Native caller is not blocked, and
     * reports through callback from that thread. Arguments are captured by the lambda, so they
     * must not be reassigned. The callback gets either the result or ex.toString().
     */
    private void requestToCA(URL url, String postfix, String method, ArrayList<String> headers, String certAlias, String requestBody, File file, Boolean downloadCert, Callback callback) {
        final Thread thread = new Thread(() -> {
            OutputStream out = null;
            InputStream in = null;
            SSLSocket socket = null;
            try {
                String path = url.getPath();

                socket = (SSLSocket) createSSLContext(certAlias).getSocketFactory().createSocket();
                SSLParameters parameters = socket.getSSLParameters();
                // Asks the TLS layer to check that the server certificate matches the host name,
                // using the HTTPS rules.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
                InetAddress addr = InetAddress.getByName(url.getHost());
                // Times out after 30 seconds if the TCP connection cannot be made.
                socket.connect(new InetSocketAddress(addr, getPort(url)), 30000);
                out = socket.getOutputStream();

                // postfix is appended directly after the URL path, and any query string of the URL
                // is not sent.
                out.write((method + " " + path + postfix + " HTTP/1.0\r\n").getBytes());
                for (String header : headers) {
                    out.write((header + "\r\n").getBytes());
                }
                // The empty line ends the headers. Any body must come after it, and callers supply
                // a matching Content-Length when they send one.
                out.write(("\r\n").getBytes());
                if (!requestBody.equals("")) {
                    out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
                // File.length returns 0 for a missing file, so callers that pass no upload file
                // send no file bytes.
                if (file.length() > 0) {
                    out.write(Files.toByteArray(file));
                }
                out.flush();

                in = socket.getInputStream();
                // Must run before readBody, since it consumes the header bytes from the same
                // stream.
                byte[] bytes = readHeader(in, HTTP_SEPARATOR.getBytes());
                String responseHeaders = new String(bytes);

                int len = parseAnswer(responseHeaders);
                byte[] body = readBody(in, len);
                // In certificate mode the body must be a single X.509 certificate. Either way the
                // callback's second argument is the alias that the MY key store reports for the
                // certificate, which can be null.
                if (downloadCert) {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(body));
                    Boolean status = utils.saveCertToStore(certificate, "MY");
                    if (status) {
                        callback.invoke(null, KeyStoreImpl.MY.getKeyStore().getCertificateAlias(certificate));
                    } else {
                        callback.invoke("The certificate could not be installed.", KeyStoreImpl.MY.getKeyStore().getCertificateAlias(certificate));
                    }
                } else {
                    // Decodes the body with the platform default charset.
                    callback.invoke(null, new String(body));
                }
            } catch (Exception ex) {
                callback.invoke(ex.toString(), null);
            } finally {
                // Closing the socket also closes the streams taken from it, so out and in need no
                // separate close.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
        });

        thread.start();
    }

    @ReactMethod
    public void getUserAttr(String urlServer, Callback callback) {
        try {
            URL url = new URL(urlServer);

            ArrayList<String> headers = new ArrayList<String>();
            headers.add("Content-Type: application/json");

            // Errors thrown before requestToCA, such as a malformed URL, are reported on the
            // caller's thread. Later errors arrive from the worker thread.
            requestToCA(url, "", "GET", headers, "", "", new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    @ReactMethod
    public void regRequest(String urlServer, String body, Callback callback) {
        try {
            URL url = new URL(urlServer);

            ArrayList<String> headers = new ArrayList<>();
            // Counts bytes in the default charset, while requestToCA writes the body as UTF-8.
            headers.add("Content-Length: " + body.getBytes().length);
            headers.add("Content-Type: application/json");

            requestToCA(url, "", "POST", headers, "", body, new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Sends a GET with Basic credentials: "login:password" in UTF-8, Base64-encoded on a single
     * line.
     */
    @ReactMethod
    public void getCertTemplate(String urlServer, String login, String password, Callback callback) {
        try {
            URL url = new URL(urlServer);
            byte[] credentials = (login + ":" + password).getBytes(StandardCharsets.UTF_8);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");
            headers.add("Authorization: Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));

            requestToCA(url, "", "GET", headers, "", "", new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Same request as getCertTemplate, but authenticates with the client certificate named by
     * certId instead of a password.
     */
    @ReactMethod
    public void getCertTemplateWithCert(String urlServer, String certId, Callback callback) {
        try {
            URL url = new URL(urlServer);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");

            requestToCA(url, "", "GET", headers, certId, "", new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * postfix is added to the URL path, and the request is authenticated with Basic credentials.
     */
    @ReactMethod
    public void getProfile(String urlServer, String postfix, String login, String password, Callback callback) {
        try {
            URL url = new URL(urlServer);
            byte[] credentials = (login + ":" + password).getBytes(StandardCharsets.UTF_8);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");
            headers.add("Authorization: Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));

            requestToCA(url, postfix, "GET", headers, "", "", new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Client-certificate version of getProfile. certId becomes the TLS alias.
     */
    @ReactMethod
    public void getProfileWithCert(String urlServer, String postfix, String certId, Callback callback) {
        try {
            URL url = new URL(urlServer);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");

            requestToCA(url, postfix, "GET", headers, certId, "", new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Uploads the file at filePath as a raw octet-stream POST. Content-Length is taken from
     * file.length before the thread reads the file.
     */
    @ReactMethod
    public void certRequest(String urlServer, String login, String password, String filePath, Callback callback) {
        try {
            URL url = new URL(urlServer);
            byte[] credentials = (login + ":" + password).getBytes(StandardCharsets.UTF_8);
            File file = new File(filePath);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Length: " + file.length());
            headers.add("Content-Type: application/octet-stream");
            headers.add("Authorization: Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));

            requestToCA(url, "", "POST", headers, "", "", file, false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Client-certificate version of certRequest, which sends no Authorization header.
     */
    @ReactMethod
    public void certRequestWithCert(String urlServer, String certId, String filePath, Callback callback) {
        try {
            URL url = new URL(urlServer);
            File file = new File(filePath);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Length: " + file.length());
            headers.add("Content-Type: application/octet-stream");

            requestToCA(url, "", "POST", headers, certId, "", file, false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * GET with Basic credentials. The reply body is returned as text.
     */
    @ReactMethod
    public void regRequestStatus(String urlServer, String login, String password, Callback callback) {
        try {
            URL url = new URL(urlServer);
            byte[] credentials = (login + ":" + password).getBytes(StandardCharsets.UTF_8);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");
            headers.add("Authorization: Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));

            requestToCA(url, "", "GET", headers, "", "", new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Certificate-authenticated GET that returns the body as text.
     */
    @ReactMethod
    public void getCertsWithCert(String urlServer, String certId, Callback callback) {
        try {
            URL url = new URL(urlServer);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");

            requestToCA(url, "", "GET", headers, certId, "", new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Built the same way as regRequestStatus, so only the URL passed in differs.
     */
    @ReactMethod
    public void certRequestStatus(String urlServer, String login, String password, Callback callback) {
        try {
            URL url = new URL(urlServer);
            byte[] credentials = (login + ":" + password).getBytes(StandardCharsets.UTF_8);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");
            headers.add("Authorization: Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));

            requestToCA(url, "", "GET", headers, "", "", new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Certificate-authenticated GET for status, returning the body as text.
     */
    @ReactMethod
    public void certRequestStatusWithCert(String urlServer, String certId, Callback callback) {
        try {
            URL url = new URL(urlServer);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");

            requestToCA(url, "", "GET", headers, certId, "", new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Passes true for downloadCert, so the reply is installed as a certificate instead of being
     * returned as text.
     */
    @ReactMethod
    public void downloadCert(String urlServer, String login, String password, Callback callback) {
        try {
            URL url = new URL(urlServer);
            byte[] credentials = (login + ":" + password).getBytes(StandardCharsets.UTF_8);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");
            headers.add("Authorization: Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));

            requestToCA(url, "", "GET", headers, "", "", new File(""), true, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Client-certificate version of downloadCert. The reply is also installed in the MY store.
     */
    @ReactMethod
    public void downloadCertWithCert(String urlServer, String certId, Callback callback) {
        try {
            URL url = new URL(urlServer);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Type: application/json");

            requestToCA(url, "", "GET", headers, certId, "", new File(""), true, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Appends CRLF to the JSON body, and Content-Length includes those two bytes. For example,
     * "{}" is sent as 4 bytes.
     */
    @ReactMethod
    public void certRequestConfirm(String urlServer, String body, String login, String password, Callback callback) {
        try {
            URL url = new URL(urlServer);
            String requestBody = body + "\r\n";
            byte[] credentials = (login + ":" + password).getBytes(StandardCharsets.UTF_8);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Length: " + requestBody.getBytes().length);
            headers.add("Content-Type: application/json");
            headers.add("Authorization: Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));

            requestToCA(url, "", "POST", headers, "", requestBody, new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Certificate-authenticated version of certRequestConfirm, with the same trailing CRLF and
     * length rule.
     */
    @ReactMethod
    public void certRequestConfirmWithCert(String urlServer, String body, String certId, Callback callback) {
        try {
            URL url = new URL(urlServer);
            String requestBody = body + "\r\n";

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Content-Length: " + requestBody.getBytes().length);
            headers.add("Content-Type: application/json");

            requestToCA(url, "", "POST", headers, certId, requestBody, new File(""), false, callback);
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }
}
