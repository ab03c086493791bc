// Stand-in for the CryptoPro JCP ASN.1 type CryptographicMessageSyntax.IssuerAndSerialNumber (RFC 5652).
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.CertificateSerialNumber;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Name;

public class IssuerAndSerialNumber extends Asn1Type {
    public Name issuer;
    public CertificateSerialNumber serialNumber;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(primitive);
        issuer = new Name();
        issuer.fromBC(seq.getObjectAt(0).toASN1Primitive());
        serialNumber = new CertificateSerialNumber();
        serialNumber.fromBC(seq.getObjectAt(1).toASN1Primitive());
    }
}
