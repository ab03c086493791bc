// Stand-in for CryptoPro reprov ru.CryptoPro.reprov.x509.X500Name (a copy of the JDK's X500Name): a DN read from its encoding.
package ru.ZalteVio.reprov.x509;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class X500Name implements Principal {
    private final X500Principal principal;

    public X500Name(byte[] encoded) {
        principal = new X500Principal(encoded);
    }

    public String getName() {
        return principal.getName();
    }

    /** The first common name, or null. */
    public String getCommonName() {
        RDN[] cn = org.bouncycastle.asn1.x500.X500Name.getInstance(principal.getEncoded()).getRDNs(BCStyle.CN);
        return cn.length == 0 ? null : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }

    /** "CN=..., O=..." as the JDK writes it. */
    public String toString() {
        return principal.toString();
    }
}
