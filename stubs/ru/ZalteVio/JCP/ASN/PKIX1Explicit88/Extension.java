// Stand-in for the CryptoPro JCP ASN.1 type PKIX1Explicit88.Extension (RFC 5280 Extension): the fields that GostCertificateRequest.addExtension reads.
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

public class Extension extends Asn1Type {
    public Asn1ObjectIdentifier extnID;
    public boolean critical;
    public Asn1OctetString extnValue;

    public Extension(Asn1ObjectIdentifier extnID, Asn1OctetString extnValue) {
        this.extnID = extnID;
        this.extnValue = extnValue;
    }
}
