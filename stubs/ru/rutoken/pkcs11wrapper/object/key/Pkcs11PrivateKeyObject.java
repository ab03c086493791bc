// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.object.key;

public class Pkcs11PrivateKeyObject extends Pkcs11KeyObject {
    public Pkcs11PrivateKeyObject(long handle) {
        super(handle);
    }
}
