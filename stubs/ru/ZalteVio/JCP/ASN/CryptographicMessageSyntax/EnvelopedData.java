// Stand-in for the CryptoPro JCP ASN.1 type CryptographicMessageSyntax.EnvelopedData (RFC 5652): version and recipientInfos decoded.
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Integer;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;

import java.io.IOException;

public class EnvelopedData extends Asn1Type {
    public Asn1Integer version;
    public RecipientInfos recipientInfos;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(primitive);
        int i = 0;
        version = new Asn1Integer();
        version.fromBC(seq.getObjectAt(i++).toASN1Primitive());
        // Unlike the full RFC 5652 type, originatorInfo is stepped over unread, and
        // encryptedContentInfo and unprotectedAttrs are never read.
        if (seq.getObjectAt(i) instanceof ASN1TaggedObject) i++;
        recipientInfos = new RecipientInfos();
        recipientInfos.fromBC(ASN1Set.getInstance(seq.getObjectAt(i)).toASN1Primitive());
    }
}
