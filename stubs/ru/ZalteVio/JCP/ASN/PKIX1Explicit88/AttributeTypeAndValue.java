// Stand-in for the CryptoPro JCP ASN.1 type PKIX1Explicit88.AttributeTypeAndValue: commonName values decode to _commonName_Type, others stay open.
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

import java.io.IOException;

public class AttributeTypeAndValue extends Asn1Type {
    public Asn1ObjectIdentifier type;
    public Asn1Type value;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(primitive);
        type = new Asn1ObjectIdentifier();
        type.fromBC(seq.getObjectAt(0).toASN1Primitive());
        value = "2.5.4.3".equals(type.toDotted()) ? new _commonName_Type() : new Asn1OpenType();
        value.fromBC(seq.getObjectAt(1).toASN1Primitive());
    }
}
