// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.datatype;

import ru.rutoken.pkcs11jna.CK_VERSION;

public class Pkcs11Version {
    private final int mMajor;
    private final int mMinor;

    public Pkcs11Version(CK_VERSION version) {
        mMajor = version.major & 0xFF;
        mMinor = version.minor & 0xFF;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }
}
