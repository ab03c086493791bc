// Stand-in for the JTLS socket factory: the platform's TLS sockets, answering the GOST cipher suite names and TLS 1.0 with their own suites and versions.
package ru.ZalteVio.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiFunction;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The GOST cipher suites (TLS_CIPHER_2012, TLS_CIPHER_2001, SSL3_CK_GVO_KB2) over TLS 1.0 are listed as
 * supported and enabled, as JTLS lists them; enabling them (or TLSv1) enables the platform TLS socket's
 * default suites (or its default versions, TLS 1.2/1.3) instead, and the handshake is that socket's.
 */
public class GostSocketFactory extends SSLSocketFactory {
    static final String[] GOST_SUITES = {"TLS_CIPHER_2012", "TLS_CIPHER_2001", "SSL3_CK_GVO_KB2"};
    static final String GOST_PROTOCOL = "TLSv1";

    private final SSLSocketFactory jdk;

    public GostSocketFactory(SSLSocketFactory jdk) {
        this.jdk = jdk;
    }

    static String[] plus(String[] names, String... more) {
        Set<String> all = new LinkedHashSet<>(Arrays.asList(names));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The GOST names are only appended to the platform's list. The platform socket cannot
        // negotiate them, whereas JTLS offers them for real.
        return plus(jdk.getDefaultCipherSuites(), GOST_SUITES);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return plus(jdk.getSupportedCipherSuites(), GOST_SUITES);
    }

    @Override
    public Socket createSocket() throws IOException {
        return new GostSocket((SSLSocket) jdk.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return new GostSocket((SSLSocket) jdk.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new GostSocket((SSLSocket) jdk.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return new GostSocket((SSLSocket) jdk.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return new GostSocket((SSLSocket) jdk.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new GostSocket((SSLSocket) jdk.createSocket(address, port, localAddress, localPort));
    }

    /** A platform TLS socket that takes the GOST names. */
    static final class GostSocket extends SSLSocket {
        private final SSLSocket d;
        private final String[] jdkSuites;
        private final String[] jdkProtocols;

        GostSocket(SSLSocket d) {
            this.d = d;
            this.jdkSuites = d.getEnabledCipherSuites();
            this.jdkProtocols = d.getEnabledProtocols();
        }

        private static String[] map(String[] names, String[] gost, String[] jdk) {
            Set<String> out = new LinkedHashSet<>();
            for (String name : names) {
                if (Arrays.asList(gost).contains(name)) out.addAll(Arrays.asList(jdk));
                else out.add(name);
            }
            return out.toArray(new String[0]);
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return plus(d.getSupportedCipherSuites(), GOST_SUITES);
        }

        @Override
        public String[] getEnabledCipherSuites() {
            // The GOST names are always reported as enabled, even after setEnabledCipherSuites
            // left them out, while JTLS reports only what is actually enabled.
            return plus(d.getEnabledCipherSuites(), GOST_SUITES);
        }

        @Override
        public void setEnabledCipherSuites(String[] suites) {
            // Any GOST name is replaced by the suites this socket had enabled when it was wrapped,
            // and other names pass through unchanged. For example, {TLS_CIPHER_2012,
            // TLS_CIPHER_2001} becomes that default list once, because the set drops repeats, and
            // a name the platform does not know still fails there.
            d.setEnabledCipherSuites(map(suites, GOST_SUITES, jdkSuites));
        }

        @Override
        public String[] getSupportedProtocols() {
            return plus(d.getSupportedProtocols(), GOST_PROTOCOL);
        }

        @Override
        public String[] getEnabledProtocols() {
            return plus(d.getEnabledProtocols(), GOST_PROTOCOL);
        }

        @Override
        public void setEnabledProtocols(String[] protocols) {
            // TLSv1 is swapped for the versions that were enabled when the socket was wrapped, so
            // a request for TLS 1.0 gets those versions rather than the GOST TLS 1.0 that JTLS
            // speaks.
            d.setEnabledProtocols(map(protocols, new String[]{GOST_PROTOCOL}, jdkProtocols));
        }

        @Override
        public SSLSession getSession() {
            // The session names the suite and version the platform negotiated, which is a platform
            // suite rather than the GOST suite JTLS would report.
            return d.getSession();
        }

        @Override
        public SSLSession getHandshakeSession() {
            return d.getHandshakeSession();
        }

        @Override
        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
            d.addHandshakeCompletedListener(listener);
        }

        @Override
        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
            d.removeHandshakeCompletedListener(listener);
        }

        @Override
        public void startHandshake() throws IOException {
            d.startHandshake();
        }

        @Override
        public void setUseClientMode(boolean mode) {
            d.setUseClientMode(mode);
        }

        @Override
        public boolean getUseClientMode() {
            return d.getUseClientMode();
        }

        @Override
        public void setNeedClientAuth(boolean need) {
            d.setNeedClientAuth(need);
        }

        @Override
        public boolean getNeedClientAuth() {
            return d.getNeedClientAuth();
        }

        @Override
        public void setWantClientAuth(boolean want) {
            d.setWantClientAuth(want);
        }

        @Override
        public boolean getWantClientAuth() {
            return d.getWantClientAuth();
        }

        @Override
        public void setEnableSessionCreation(boolean flag) {
            d.setEnableSessionCreation(flag);
        }

        @Override
        public boolean getEnableSessionCreation() {
            return d.getEnableSessionCreation();
        }

        @Override
        public SSLParameters getSSLParameters() {
            return d.getSSLParameters();
        }

        @Override
        public void setSSLParameters(SSLParameters params) {
            if (params.getCipherSuites() != null) params.setCipherSuites(map(params.getCipherSuites(), GOST_SUITES, jdkSuites));
            if (params.getProtocols() != null) params.setProtocols(map(params.getProtocols(), new String[]{GOST_PROTOCOL}, jdkProtocols));
            d.setSSLParameters(params);
        }

        @Override
        public String getApplicationProtocol() {
            return d.getApplicationProtocol();
        }

        @Override
        public String getHandshakeApplicationProtocol() {
            return d.getHandshakeApplicationProtocol();
        }

        @Override
        public void setHandshakeApplicationProtocolSelector(BiFunction<SSLSocket, java.util.List<String>, String> selector) {
            d.setHandshakeApplicationProtocolSelector(selector);
        }

        @Override
        public BiFunction<SSLSocket, java.util.List<String>, String> getHandshakeApplicationProtocolSelector() {
            return d.getHandshakeApplicationProtocolSelector();
        }

        @Override
        public void connect(SocketAddress endpoint) throws IOException {
            d.connect(endpoint);
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            d.connect(endpoint, timeout);
        }

        @Override
        public void bind(SocketAddress bindpoint) throws IOException {
            d.bind(bindpoint);
        }

        @Override
        public InetAddress getInetAddress() {
            return d.getInetAddress();
        }

        @Override
        public InetAddress getLocalAddress() {
            return d.getLocalAddress();
        }

        @Override
        public int getPort() {
            return d.getPort();
        }

        @Override
        public int getLocalPort() {
            return d.getLocalPort();
        }

        @Override
        public SocketAddress getRemoteSocketAddress() {
            return d.getRemoteSocketAddress();
        }

        @Override
        public SocketAddress getLocalSocketAddress() {
            return d.getLocalSocketAddress();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return d.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return d.getOutputStream();
        }

        @Override
        public void setTcpNoDelay(boolean on) throws SocketException {
            d.setTcpNoDelay(on);
        }

        @Override
        public boolean getTcpNoDelay() throws SocketException {
            return d.getTcpNoDelay();
        }

        @Override
        public void setSoLinger(boolean on, int linger) throws SocketException {
            d.setSoLinger(on, linger);
        }

        @Override
        public int getSoLinger() throws SocketException {
            return d.getSoLinger();
        }

        @Override
        public void setSoTimeout(int timeout) throws SocketException {
            d.setSoTimeout(timeout);
        }

        @Override
        public int getSoTimeout() throws SocketException {
            return d.getSoTimeout();
        }

        @Override
        public void setKeepAlive(boolean on) throws SocketException {
            d.setKeepAlive(on);
        }

        @Override
        public boolean getKeepAlive() throws SocketException {
            return d.getKeepAlive();
        }

        @Override
        public void close() throws IOException {
            d.close();
        }

        @Override
        public void shutdownInput() throws IOException {
            d.shutdownInput();
        }

        @Override
        public void shutdownOutput() throws IOException {
            d.shutdownOutput();
        }

        @Override
        public boolean isConnected() {
            return d.isConnected();
        }

        @Override
        public boolean isBound() {
            return d.isBound();
        }

        @Override
        public boolean isClosed() {
            return d.isClosed();
        }

        @Override
        public boolean isInputShutdown() {
            return d.isInputShutdown();
        }

        @Override
        public boolean isOutputShutdown() {
            return d.isOutputShutdown();
        }

        @Override
        public String toString() {
            return "GostSocket[" + d + "]";
        }
    }
}
