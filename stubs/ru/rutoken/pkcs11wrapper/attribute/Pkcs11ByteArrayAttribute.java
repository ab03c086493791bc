// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.attribute;

public class Pkcs11ByteArrayAttribute {
    private final byte[] mValue;

    public Pkcs11ByteArrayAttribute(byte[] value) {
        mValue = value;
    }

    public byte[] getByteArrayValue() {
        return mValue;
    }
}
