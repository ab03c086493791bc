// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1OpenType): any value, kept as its encoding.
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

public class Asn1OpenType extends Asn1Type {
    public byte[] value;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        value = primitive.getEncoded(ASN1Encoding.DER);
    }
}
