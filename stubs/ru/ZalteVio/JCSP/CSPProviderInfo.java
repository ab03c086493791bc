// Stand-in for CryptoPro JCSP ru.CryptoPro.JCSP.CSPProviderInfo: gives the provider's integrity check.
package ru.ZalteVio.JCSP;

public class CSPProviderInfo {

    public CSPIntegrity getIntegrity() {
        return new CSPIntegrity();
    }
}
