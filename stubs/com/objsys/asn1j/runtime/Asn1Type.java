// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1Type): DER/BER through BouncyCastle's ASN.1.
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

public abstract class Asn1Type {

    /** The value as a BouncyCastle ASN.1 object; only the types that the code encodes have it. */
    public ASN1Primitive toBC() throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + " is not encoded here");
    }

    /** Takes the value from a BouncyCastle ASN.1 object; only the types that the code decodes have it. */
    public void fromBC(ASN1Primitive primitive) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + " is not decoded here");
    }

    public int encode(Asn1BerEncodeBuffer buffer) throws IOException {
        byte[] encoded = toBC().getEncoded(buffer instanceof Asn1DerEncodeBuffer ? ASN1Encoding.DER : ASN1Encoding.BER);
        buffer.prepend(encoded);
        return encoded.length;
    }

    public void decode(Asn1BerDecodeBuffer buffer) throws IOException {
        ASN1Primitive primitive = buffer.readObject();
        if (primitive == null) throw new IOException("End of data");
        fromBC(primitive);
    }
}
