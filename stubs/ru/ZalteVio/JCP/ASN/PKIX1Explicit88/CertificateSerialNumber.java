// Stand-in for the CryptoPro JCP ASN.1 type PKIX1Explicit88.CertificateSerialNumber.
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BigInteger;

public class CertificateSerialNumber extends Asn1BigInteger {
}
