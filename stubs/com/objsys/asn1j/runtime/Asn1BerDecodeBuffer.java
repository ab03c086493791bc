// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1BerDecodeBuffer): reads BER/DER with BouncyCastle's ASN1InputStream.
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class Asn1BerDecodeBuffer {
    private final byte[] data;
    private ByteArrayInputStream in;

    public Asn1BerDecodeBuffer(byte[] data) {
        this.data = data;
        this.in = new ByteArrayInputStream(data);
    }

    ASN1Primitive readObject() throws IOException {
        return new ASN1InputStream(in, data.length).readObject();
    }

    /** Back to the start of the data. */
    public void reset() {
        in = new ByteArrayInputStream(data);
    }
}
