// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.main;

import static ru.rutoken.pkcs11wrapper.main.Pkcs11Exception.throwIfNotOk;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11TokenInfo;

public class Pkcs11Token {
    private final Pkcs11Slot mSlot;

    public Pkcs11Token(Pkcs11Slot slot) {
        mSlot = slot;
    }

    public Pkcs11TokenInfo getTokenInfo() {
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        throwIfNotOk(api().getLowLevelApi().C_GetTokenInfo(new NativeLong(mSlot.getId()), info), "C_GetTokenInfo");
        return new Pkcs11TokenInfo(info);
    }

    public Pkcs11Session openSession(boolean isReadWrite) {
        long flags = Pkcs11Constants.CKF_SERIAL_SESSION | (isReadWrite ? Pkcs11Constants.CKF_RW_SESSION : 0);
        NativeLongByReference handle = new NativeLongByReference();
        throwIfNotOk(api().getLowLevelApi().C_OpenSession(new NativeLong(mSlot.getId()), new NativeLong(flags), null, null, handle),
                "C_OpenSession");
        return mSlot.getModule().getHighLevelFactory().makeSession(this, handle.getValue().longValue());
    }

    IPkcs11Api api() {
        return mSlot.getModule().getApi();
    }
}
