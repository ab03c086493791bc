// Stand-in for the CryptoPro JCP ASN.1 type PKIX1Explicit88.RelativeDistinguishedName (SET OF AttributeTypeAndValue).
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;

import java.io.IOException;

public class RelativeDistinguishedName extends Asn1Type {
    public AttributeTypeAndValue[] elements;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Set set = ASN1Set.getInstance(primitive);
        elements = new AttributeTypeAndValue[set.size()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = new AttributeTypeAndValue();
            elements[i].fromBC(set.getObjectAt(i).toASN1Primitive());
        }
    }
}
