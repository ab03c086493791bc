// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1CharString): the text of a character string.
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

import java.io.IOException;

public abstract class Asn1CharString extends Asn1Type {
    public String value;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        if (!(primitive instanceof ASN1String)) throw new IOException("Not a character string: " + primitive);
        value = ((ASN1String) primitive).getString();
    }

    public String toString() {
        return value;
    }
}
