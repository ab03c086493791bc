// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.main;

import static ru.rutoken.pkcs11wrapper.main.Pkcs11Exception.throwIfNotOk;

import com.sun.jna.NativeLong;

import java.nio.charset.StandardCharsets;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11UserType;

public class Pkcs11Session implements AutoCloseable {
    private final Pkcs11Token mToken;
    private final long mHandle;
    private final Pkcs11ObjectManager mObjectManager = new Pkcs11ObjectManager(this);

    public Pkcs11Session(Pkcs11Token token, long handle) {
        mToken = token;
        mHandle = handle;
    }

    public long getSessionHandle() {
        return mHandle;
    }

    public IPkcs11Api getApi() {
        return mToken.api();
    }

    public Pkcs11ObjectManager getObjectManager() {
        return mObjectManager;
    }

    public LoginGuard login(Pkcs11UserType userType, String pin) {
        byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
        throwIfNotOk(getApi().getLowLevelApi().C_Login(new NativeLong(mHandle), new NativeLong(userType.getValue()), pinBytes,
                new NativeLong(pinBytes.length)), "C_Login");
        return new LoginGuard();
    }

    @Override
    public void close() {
        throwIfNotOk(getApi().getLowLevelApi().C_CloseSession(new NativeLong(mHandle)), "C_CloseSession");
    }

    /** Logs out when closed. */
    public class LoginGuard implements AutoCloseable {
        @Override
        public void close() {
            throwIfNotOk(getApi().getLowLevelApi().C_Logout(new NativeLong(mHandle)), "C_Logout");
        }
    }
}
