// Stand-in for the CryptoPro JCP ASN.1 type CA_Definitions.CertificateTemplate (Microsoft szOID_CERTIFICATE_TEMPLATE value).
package ru.ZalteVio.JCP.ASN.CA_Definitions;

import com.objsys.asn1j.runtime.Asn1Integer;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;

public class CertificateTemplate extends Asn1Type {
    public Asn1ObjectIdentifier templateID;
    public Asn1Integer templateMajorVersion;
    public Asn1Integer templateMinorVersion;

    public CertificateTemplate(Asn1ObjectIdentifier templateID, Asn1Integer templateMajorVersion, Asn1Integer templateMinorVersion) {
        this.templateID = templateID;
        this.templateMajorVersion = templateMajorVersion;
        this.templateMinorVersion = templateMinorVersion;
    }

    public ASN1Primitive toBC() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(templateID.toBC());
        v.add(templateMajorVersion.toBC());
        if (templateMinorVersion != null) v.add(templateMinorVersion.toBC());
        return new DERSequence(v);
    }
}
