// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1OctetString).
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class Asn1OctetString extends Asn1Type {
    public byte[] value;

    public Asn1OctetString() {
    }

    public Asn1OctetString(byte[] value) {
        this.value = value;
    }

    public void fromBC(ASN1Primitive primitive) {
        value = ASN1OctetString.getInstance(primitive).getOctets();
    }
}
