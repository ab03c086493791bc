// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.constant.standard;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public enum Pkcs11UserType {
    CKU_USER(Pkcs11Constants.CKU_USER);

    private final long mValue;

    Pkcs11UserType(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }
}
