// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.object.key;

import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11ByteArrayAttribute;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

public class Pkcs11GostPublicKeyObject extends Pkcs11KeyObject {
    public Pkcs11GostPublicKeyObject(long handle) {
        super(handle);
    }

    /** The public key point, 64 or 128 bytes little-endian. */
    public Pkcs11ByteArrayAttribute getValueAttributeValue(Pkcs11Session session) {
        return getByteArrayAttributeValue(session, Pkcs11Constants.CKA_VALUE);
    }
}
