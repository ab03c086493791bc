// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.main;

import static ru.rutoken.pkcs11wrapper.main.Pkcs11Exception.throwIfNotOk;

import com.sun.jna.NativeLong;

import ru.rutoken.pkcs11jna.CK_SLOT_INFO;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11SlotInfo;

public class Pkcs11Slot {
    private final Pkcs11BaseModule mModule;
    private final long mId;

    public Pkcs11Slot(Pkcs11BaseModule module, long id) {
        mModule = module;
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public Pkcs11BaseModule getModule() {
        return mModule;
    }

    public Pkcs11SlotInfo getSlotInfo() {
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        throwIfNotOk(mModule.getApi().getLowLevelApi().C_GetSlotInfo(new NativeLong(mId), info), "C_GetSlotInfo");
        return new Pkcs11SlotInfo(info);
    }

    public Pkcs11Token getToken() {
        return mModule.getHighLevelFactory().makeToken(this);
    }
}
