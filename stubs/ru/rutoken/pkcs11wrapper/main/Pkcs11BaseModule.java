// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.main;

import static ru.rutoken.pkcs11wrapper.main.Pkcs11Exception.throwIfNotOk;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import ru.rutoken.pkcs11jna.CK_C_INITIALIZE_ARGS;
import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs;

public class Pkcs11BaseModule {
    private final IPkcs11Api mApi;
    private final IPkcs11HighLevelFactory mHighLevelFactory;

    public Pkcs11BaseModule(IPkcs11Api api, IPkcs11HighLevelFactory highLevelFactory) {
        mApi = api;
        mHighLevelFactory = highLevelFactory;
    }

    public IPkcs11Api getApi() {
        return mApi;
    }

    public IPkcs11HighLevelFactory getHighLevelFactory() {
        return mHighLevelFactory;
    }

    public void initializeModule(Pkcs11InitializeArgs args) {
        CK_C_INITIALIZE_ARGS ckArgs = new CK_C_INITIALIZE_ARGS();
        ckArgs.flags = new NativeLong(args.isOsLockingOk() ? Pkcs11Constants.CKF_OS_LOCKING_OK : 0);
        throwIfNotOk(mApi.getLowLevelApi().C_Initialize(ckArgs), "C_Initialize");
    }

    /** The slot of the next insertion or removal; null if dontBlock and nothing happened. */
    public Pkcs11Slot waitForSlotEvent(boolean dontBlock) {
        NativeLongByReference slotId = new NativeLongByReference();
        NativeLong rv = mApi.getLowLevelApi().C_WaitForSlotEvent(
                new NativeLong(dontBlock ? Pkcs11Constants.CKF_DONT_BLOCK : 0), slotId, null);
        if (dontBlock && rv.longValue() == Pkcs11Constants.CKR_NO_EVENT) return null;
        throwIfNotOk(rv, "C_WaitForSlotEvent");
        return mHighLevelFactory.makeSlot(this, slotId.getValue().longValue());
    }
}
