// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.datatype;

import java.nio.charset.StandardCharsets;

import ru.rutoken.pkcs11jna.CK_SLOT_INFO;
import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class Pkcs11SlotInfo {
    private final String mSlotDescription;
    private final long mFlags;

    public Pkcs11SlotInfo(CK_SLOT_INFO info) {
        mSlotDescription = new String(info.slotDescription, StandardCharsets.UTF_8);
        mFlags = info.flags.longValue();
    }

    public String getSlotDescription() {
        return mSlotDescription;
    }

    public boolean isTokenPresent() {
        return (mFlags & Pkcs11Constants.CKF_TOKEN_PRESENT) != 0;
    }
}
