// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1BerEncodeBuffer): encodings are put in front, as ASN1C does.
package com.objsys.asn1j.runtime;

public class Asn1BerEncodeBuffer {
    private byte[] data = new byte[0];

    void prepend(byte[] encoded) {
        byte[] joined = new byte[encoded.length + data.length];
        System.arraycopy(encoded, 0, joined, 0, encoded.length);
        System.arraycopy(data, 0, joined, encoded.length, data.length);
        data = joined;
    }

    public byte[] getMsgCopy() {
        return data.clone();
    }
}
