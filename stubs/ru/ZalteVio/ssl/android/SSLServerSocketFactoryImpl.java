// Stand-in for ru.CryptoPro.ssl.android.SSLServerSocketFactoryImpl: the default server socket factory ("ssl.ServerSocketFactory.provider") of the JTLS GostTLS context.
package ru.ZalteVio.ssl.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/** Server sockets of a GostTLS context with its default trust (the CSP's cacerts) and no key of its own. */
public class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {
    private final SSLServerSocketFactory factory;

    public SSLServerSocketFactoryImpl() throws Exception {
        SSLContext context = SSLContext.getInstance("GostTLS", "JTLS");
        context.init(null, null, null);
        factory = context.getServerSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return factory.createServerSocket();
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return factory.createServerSocket(port);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return factory.createServerSocket(port, backlog);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        return factory.createServerSocket(port, backlog, ifAddress);
    }
}
