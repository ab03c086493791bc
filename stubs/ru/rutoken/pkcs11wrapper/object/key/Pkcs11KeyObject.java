// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.object.key;

import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11ByteArrayAttribute;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

public class Pkcs11KeyObject extends Pkcs11Object {
    public Pkcs11KeyObject(long handle) {
        super(handle);
    }

    public Pkcs11ByteArrayAttribute getIdAttributeValue(Pkcs11Session session) {
        return getByteArrayAttributeValue(session, Pkcs11Constants.CKA_ID);
    }
}
