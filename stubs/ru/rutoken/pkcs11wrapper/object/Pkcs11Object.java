// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.object;

import static ru.rutoken.pkcs11wrapper.main.Pkcs11Exception.throwIfNotOk;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11ByteArrayAttribute;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

public class Pkcs11Object {
    private final long mHandle;

    public Pkcs11Object(long handle) {
        mHandle = handle;
    }

    public long getHandle() {
        return mHandle;
    }

    /** C_GetAttributeValue twice: for the length, then for the value. */
    protected Pkcs11ByteArrayAttribute getByteArrayAttributeValue(Pkcs11Session session, long type) {
        RtPkcs11 pkcs = session.getApi().getLowLevelApi();
        NativeLong sessionHandle = new NativeLong(session.getSessionHandle());
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
        template[0].setAttr(type, null, 0);
        throwIfNotOk(pkcs.C_GetAttributeValue(sessionHandle, new NativeLong(mHandle), template, new NativeLong(1)), "C_GetAttributeValue");
        int length = template[0].ulValueLen.intValue();
        byte[] value = new byte[length];
        if (length > 0) {
            Memory memory = new Memory(length);
            template[0].setAttr(type, memory, length);
            throwIfNotOk(pkcs.C_GetAttributeValue(sessionHandle, new NativeLong(mHandle), template, new NativeLong(1)), "C_GetAttributeValue");
            memory.read(0, value, 0, length);
        }
        return new Pkcs11ByteArrayAttribute(value);
    }
}
