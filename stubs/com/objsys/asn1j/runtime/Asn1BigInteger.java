// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1BigInteger).
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

import java.math.BigInteger;

public class Asn1BigInteger extends Asn1Type {
    public BigInteger value;

    public void fromBC(ASN1Primitive primitive) {
        value = ASN1Integer.getInstance(primitive).getValue();
    }
}
