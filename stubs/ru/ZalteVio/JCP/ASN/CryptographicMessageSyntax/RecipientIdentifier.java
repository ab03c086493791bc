// Stand-in for the CryptoPro JCP ASN.1 type CryptographicMessageSyntax.RecipientIdentifier (CHOICE issuerAndSerialNumber | [0] subjectKeyIdentifier).
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1OctetString;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;

import java.io.IOException;

public class RecipientIdentifier extends Asn1Choice {
    public static final int _ISSUERANDSERIALNUMBER = 1;
    public static final int _SUBJECTKEYIDENTIFIER = 2;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        // Any tagged value becomes subjectKeyIdentifier; unlike a strict decoder of this choice,
        // the tag number goes unchecked.
        if (primitive instanceof ASN1TaggedObject) {
            Asn1OctetString ski = new Asn1OctetString();
            ski.fromBC(DEROctetString.getInstance((ASN1TaggedObject) primitive, false));
            setElement(_SUBJECTKEYIDENTIFIER, ski);
        } else {
            IssuerAndSerialNumber iasn = new IssuerAndSerialNumber();
            iasn.fromBC(primitive);
            setElement(_ISSUERANDSERIALNUMBER, iasn);
        }
    }
}
