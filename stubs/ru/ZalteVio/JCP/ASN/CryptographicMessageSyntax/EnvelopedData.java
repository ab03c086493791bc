// Stand-in for the CryptoPro JCP ASN.1 type CryptographicMessageSyntax.EnvelopedData (RFC 5652): version and recipientInfos decoded, the rest kept as read.
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Integer;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERSequence;

import java.io.IOException;

public class EnvelopedData extends Asn1Type {
    public Asn1Integer version;
    public RecipientInfos recipientInfos;
    private ASN1Encodable originatorInfo;
    private ASN1Encodable[] rest = new ASN1Encodable[0];

    public ASN1Primitive toBC() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version.toBC());
        if (originatorInfo != null) v.add(originatorInfo);
        v.add(recipientInfos.toBC());
        v.addAll(rest);
        return new BERSequence(v);
    }

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(primitive);
        int i = 0;
        version = new Asn1Integer();
        version.fromBC(seq.getObjectAt(i++).toASN1Primitive());
        originatorInfo = null;
        if (seq.getObjectAt(i) instanceof ASN1TaggedObject) originatorInfo = seq.getObjectAt(i++);
        recipientInfos = new RecipientInfos();
        recipientInfos.fromBC(ASN1Set.getInstance(seq.getObjectAt(i++)).toASN1Primitive());
        rest = new ASN1Encodable[seq.size() - i];
        for (int j = 0; j < rest.length; j++) rest[j] = seq.getObjectAt(i + j);
    }
}
