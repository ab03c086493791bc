// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.datatype;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.*;

import java.nio.charset.StandardCharsets;

import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;

public class Pkcs11TokenInfo {
    private final CK_TOKEN_INFO mInfo;

    public Pkcs11TokenInfo(CK_TOKEN_INFO info) {
        mInfo = info;
    }

    public String getLabel() {
        return new String(mInfo.label, StandardCharsets.UTF_8);
    }

    public String getModel() {
        return new String(mInfo.model, StandardCharsets.UTF_8);
    }

    public String getSerialNumber() {
        return new String(mInfo.serialNumber, StandardCharsets.UTF_8);
    }

    public Pkcs11Version getHardwareVersion() {
        return new Pkcs11Version(mInfo.hardwareVersion);
    }

    public Pkcs11Version getFirmwareVersion() {
        return new Pkcs11Version(mInfo.firmwareVersion);
    }

    public long getTotalPublicMemory() {
        return mInfo.ulTotalPublicMemory.longValue();
    }

    public long getFreePublicMemory() {
        return mInfo.ulFreePublicMemory.longValue();
    }

    public boolean isUserPinLocked() {
        return hasFlag(CKF_USER_PIN_LOCKED);
    }

    public boolean isUserPinFinalTry() {
        return hasFlag(CKF_USER_PIN_FINAL_TRY);
    }

    public boolean isSoPinLocked() {
        return hasFlag(CKF_SO_PIN_LOCKED);
    }

    public boolean isSoPinFinalTry() {
        return hasFlag(CKF_SO_PIN_FINAL_TRY);
    }

    private boolean hasFlag(long flag) {
        return (mInfo.flags.longValue() & flag) != 0;
    }
}
