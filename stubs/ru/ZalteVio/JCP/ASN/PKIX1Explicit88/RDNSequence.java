// Stand-in for the CryptoPro JCP ASN.1 type PKIX1Explicit88.RDNSequence.
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

import java.io.IOException;

public class RDNSequence extends Asn1Type {
    public RelativeDistinguishedName[] elements;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(primitive);
        elements = new RelativeDistinguishedName[seq.size()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = new RelativeDistinguishedName();
            elements[i].fromBC(seq.getObjectAt(i).toASN1Primitive());
        }
    }
}
