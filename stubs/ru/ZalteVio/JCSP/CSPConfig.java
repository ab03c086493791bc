// Stand-in for CryptoPro JCSP ru.CryptoPro.JCSP.CSPConfig: where the BKS trust stores live and the provider's self-check.
package ru.ZalteVio.JCSP;

import java.io.File;

public class CSPConfig {
    private static final File BKS_TRUST_STORE = new File("cprocsp" + File.separator + "users" + File.separator + "stores");

    /** The folder of the BKS stores (cacerts, addressBook.bks, ca.bks, services.bks); made if missing. */
    public static String getBksTrustStore() {
        BKS_TRUST_STORE.mkdirs();
        return BKS_TRUST_STORE.getPath();
    }

    public static CSPProviderInfo getCSPProviderInfo() {
        return new CSPProviderInfo();
    }
}
