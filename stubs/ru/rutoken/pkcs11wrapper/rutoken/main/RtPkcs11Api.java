// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.rutoken.main;

import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.main.IPkcs11Api;

public class RtPkcs11Api implements IPkcs11Api {
    private final RtPkcs11 mLowLevelApi;

    public RtPkcs11Api(RtPkcs11 lowLevelApi) {
        mLowLevelApi = lowLevelApi;
    }

    @Override
    public RtPkcs11 getLowLevelApi() {
        return mLowLevelApi;
    }
}
