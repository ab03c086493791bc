// Stand-in for the CryptoPro JCP ASN.1 type CryptographicMessageSyntax.RecipientInfo (CHOICE): ktri decoded, kari/kekri/pwri/ori kept open.
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1OpenType;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;

import java.io.IOException;

public class RecipientInfo extends Asn1Choice {
    public static final int _KTRI = 1;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        if (primitive instanceof ASN1TaggedObject) {
            Asn1OpenType other = new Asn1OpenType();
            other.fromBC(primitive);
            setElement(((ASN1TaggedObject) primitive).getTagNo() + 1, other);
        } else {
            KeyTransRecipientInfo ktri = new KeyTransRecipientInfo();
            ktri.fromBC(primitive);
            setElement(_KTRI, ktri);
        }
    }
}
