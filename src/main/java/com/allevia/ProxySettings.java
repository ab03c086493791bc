/*
 * Sets or clears the JVM-wide proxy through the standard system properties and the default
 * Authenticator, affecting every connection in the process.
 */
package com.allevia;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Настройки прокси-сервера для соединений приложения (системные свойства JVM).
 */
public class ProxySettings {
    private static final String[] PROPERTIES = {
            "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "socksProxyHost", "socksProxyPort"
    };

    public static void setProxySettings(String protocol, String host, String port, String login, String password) {
        // Old settings go first, so an empty port or login does not inherit a previous value.
        disableProxy();

        // A port of zero or below is skipped; text that is not a number throws
        // NumberFormatException after the old settings are cleared.
        boolean hasPort = port != null && !port.isEmpty() && Integer.parseInt(port) > 0;

        System.setProperty("http.proxyHost", host);
        System.setProperty("https.proxyHost", host);
        if (hasPort) {
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        }

        if (login != null && !login.isEmpty()) {
            final PasswordAuthentication authentication =
                    new PasswordAuthentication(login, password == null ? new char[0] : password.toCharArray());
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Credentials answer only proxy challenges, never a server asking for its own
                    // login.
                    return getRequestorType() == RequestorType.PROXY ? authentication : null;
                }
            });
        }
    }

    public static void disableProxy() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        Authenticator.setDefault(null);
    }
}
