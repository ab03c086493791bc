// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.main;

import com.sun.jna.NativeLong;

import java.lang.reflect.Field;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class Pkcs11Exception extends RuntimeException {
    public Pkcs11Exception(long code, String method) {
        super(method + " failed: " + codeName(code));
    }

    public static void throwIfNotOk(NativeLong rv, String method) {
        if (rv.longValue() != Pkcs11Constants.CKR_OK) throw new Pkcs11Exception(rv.longValue(), method);
    }

    private static String codeName(long code) {
        for (Field field : Pkcs11Constants.class.getFields()) {
            try {
                if (field.getName().startsWith("CKR_") && field.getLong(null) == code) return field.getName();
            } catch (IllegalAccessException ignored) {
            }
        }
        return "0x" + Long.toHexString(code);
    }
}
