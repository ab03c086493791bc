// Stand-in for CryptoPro AdES ru.CryptoPro.AdES.tools.AdESUtility: the shared X.509 CertificateFactory.
package ru.ZalteVio.AdES.tools;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class AdESUtility {
    public static final CertificateFactory CERT_FACTORY;

    static {
        try {
            CERT_FACTORY = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
