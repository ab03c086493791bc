// Stand-in for the CryptoPro JCP ASN.1 type CryptographicMessageSyntax.KeyTransRecipientInfo (RFC 5652).
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Integer;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

import java.io.IOException;

public class KeyTransRecipientInfo extends Asn1Type {
    public Asn1Integer version;
    public RecipientIdentifier rid;
    /**
     * Kept as an undecoded open type, whereas the full type decodes it into an algorithm
     * identifier.
     */
    public Asn1OpenType keyEncryptionAlgorithm;
    public Asn1OctetString encryptedKey;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(primitive);
        version = new Asn1Integer();
        version.fromBC(seq.getObjectAt(0).toASN1Primitive());
        rid = new RecipientIdentifier();
        rid.fromBC(seq.getObjectAt(1).toASN1Primitive());
        keyEncryptionAlgorithm = new Asn1OpenType();
        keyEncryptionAlgorithm.fromBC(seq.getObjectAt(2).toASN1Primitive());
        encryptedKey = new Asn1OctetString();
        encryptedKey.fromBC(seq.getObjectAt(3).toASN1Primitive());
    }
}
