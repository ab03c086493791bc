// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1UTF8String).
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERUTF8String;

public class Asn1UTF8String extends Asn1CharString {

    public Asn1UTF8String() {
    }

    public Asn1UTF8String(String value) {
        this.value = value;
    }

    public ASN1Primitive toBC() {
        return new DERUTF8String(value);
    }
}
