// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1Integer).
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class Asn1Integer extends Asn1Type {
    public long value;

    public Asn1Integer() {
    }

    public Asn1Integer(long value) {
        this.value = value;
    }

    public ASN1Primitive toBC() {
        return new ASN1Integer(value);
    }

    public void fromBC(ASN1Primitive primitive) {
        value = ASN1Integer.getInstance(primitive).getValue().longValueExact();
    }
}
