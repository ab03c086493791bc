// Stand-in for the CryptoPro JCP ASN.1 type CryptographicMessageSyntax.ContentInfo (RFC 5652); EnvelopedData content is decoded, other content stays open.
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

import java.io.IOException;

public class ContentInfo extends Asn1Type {
    private static final String ENVELOPED_DATA = "1.2.840.113549.1.7.3";

    public Asn1ObjectIdentifier contentType;
    public Asn1Type content;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(primitive);
        contentType = new Asn1ObjectIdentifier();
        contentType.fromBC(seq.getObjectAt(0).toASN1Primitive());
        content = null;
        if (seq.size() > 1) {
            content = ENVELOPED_DATA.equals(contentType.toDotted()) ? new EnvelopedData() : new Asn1OpenType();
            content.fromBC(ASN1TaggedObject.getInstance(seq.getObjectAt(1)).getObject());
        }
    }
}
