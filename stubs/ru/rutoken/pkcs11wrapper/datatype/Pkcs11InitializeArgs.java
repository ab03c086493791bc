// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.datatype;

public class Pkcs11InitializeArgs {
    private final boolean mOsLockingOk;

    private Pkcs11InitializeArgs(boolean osLockingOk) {
        mOsLockingOk = osLockingOk;
    }

    public boolean isOsLockingOk() {
        return mOsLockingOk;
    }

    public static class Builder {
        private boolean mOsLockingOk;

        public Builder setOsLockingOk(boolean osLockingOk) {
            mOsLockingOk = osLockingOk;
            return this;
        }

        public Pkcs11InitializeArgs build() {
            return new Pkcs11InitializeArgs(mOsLockingOk);
        }
    }
}
