// Stand-in for the CryptoPro JCP ASN.1 type PKIX1Explicit88.Extension (RFC 5280 Extension), encoded through BouncyCastle.
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;

public class Extension extends Asn1Type {
    public Asn1ObjectIdentifier extnID;
    public boolean critical;
    public Asn1OctetString extnValue;

    public Extension() {
    }

    public Extension(Asn1ObjectIdentifier extnID, Asn1OctetString extnValue) {
        this.extnID = extnID;
        this.extnValue = extnValue;
    }

    public ASN1Primitive toBC() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(extnID.toBC());
        if (critical) v.add(ASN1Boolean.TRUE);
        v.add(extnValue.toBC());
        return new DERSequence(v);
    }

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(primitive);
        extnID = new Asn1ObjectIdentifier();
        extnID.fromBC(seq.getObjectAt(0).toASN1Primitive());
        critical = seq.size() == 3 && ASN1Boolean.getInstance(seq.getObjectAt(1)).isTrue();
        extnValue = new Asn1OctetString();
        extnValue.fromBC(seq.getObjectAt(seq.size() - 1).toASN1Primitive());
    }
}
