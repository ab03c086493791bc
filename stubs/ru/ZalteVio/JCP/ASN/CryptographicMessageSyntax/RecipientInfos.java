// Stand-in for the CryptoPro JCP ASN.1 type CryptographicMessageSyntax.RecipientInfos (SET OF RecipientInfo).
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;

import java.io.IOException;

public class RecipientInfos extends Asn1Type {
    public RecipientInfo[] elements;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        ASN1Set set = ASN1Set.getInstance(primitive);
        elements = new RecipientInfo[set.size()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = new RecipientInfo();
            elements[i].fromBC(set.getObjectAt(i).toASN1Primitive());
        }
    }
}
