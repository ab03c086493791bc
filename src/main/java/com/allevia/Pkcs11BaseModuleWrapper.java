/*
 * Subclasses the PKCS#11 base module so that it also keeps the RtPkcs11 binding alongside the API
 * and high-level factory given to the superclass, exposing it through getPkcs.
 */
package com.allevia;

import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.main.IPkcs11Api;
import ru.rutoken.pkcs11wrapper.main.IPkcs11HighLevelFactory;
import ru.rutoken.pkcs11wrapper.main.Pkcs11BaseModule;

public class Pkcs11BaseModuleWrapper extends Pkcs11BaseModule {
    /**
     * Assigned only in the constructor.
     */
    private RtPkcs11 mPkcs;

    public Pkcs11BaseModuleWrapper(RtPkcs11 pkcs, IPkcs11Api api, IPkcs11HighLevelFactory highLevelFactory) {
        super(api, highLevelFactory);
        mPkcs = pkcs;
    }

    public RtPkcs11 getPkcs() {
        return mPkcs;
    }
}
