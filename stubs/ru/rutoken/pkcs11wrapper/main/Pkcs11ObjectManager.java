// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.main;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.*;
import static ru.rutoken.pkcs11wrapper.main.Pkcs11Exception.throwIfNotOk;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11X509PublicKeyCertificateObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPublicKeyObject;

public class Pkcs11ObjectManager {
    private static final Map<Class<?>, long[][]> TEMPLATES = new HashMap<>();
    private final Pkcs11Session mSession;

    static {
        TEMPLATES.put(Pkcs11X509PublicKeyCertificateObject.class, new long[][]{{CKA_CLASS, CKO_CERTIFICATE}, {CKA_CERTIFICATE_TYPE, CKC_X_509}});
        TEMPLATES.put(Pkcs11GostPublicKeyObject.class, new long[][]{{CKA_CLASS, CKO_PUBLIC_KEY}, {CKA_KEY_TYPE, CKK_GOSTR3410}});
        TEMPLATES.put(Pkcs11GostPrivateKeyObject.class, new long[][]{{CKA_CLASS, CKO_PRIVATE_KEY}, {CKA_KEY_TYPE, CKK_GOSTR3410}});
    }

    Pkcs11ObjectManager(Pkcs11Session session) {
        mSession = session;
    }

    /** Finds every object of the class given (its template: class and type attributes). */
    public <T extends Pkcs11Object> List<T> findObjectsAtOnce(Class<T> objectClass) {
        RtPkcs11 pkcs = mSession.getApi().getLowLevelApi();
        NativeLong session = new NativeLong(mSession.getSessionHandle());
        long[][] pairs = TEMPLATES.get(objectClass);
        if (pairs == null) throw new IllegalArgumentException(objectClass.getName());
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(pairs.length);
        for (int i = 0; i < pairs.length; i++) template[i].setAttr(pairs[i][0], pairs[i][1]);
        throwIfNotOk(pkcs.C_FindObjectsInit(session, template, new NativeLong(template.length)), "C_FindObjectsInit");
        List<T> objects = new ArrayList<>();
        try {
            NativeLong[] handles = new NativeLong[16];
            NativeLongByReference count = new NativeLongByReference();
            do {
                throwIfNotOk(pkcs.C_FindObjects(session, handles, new NativeLong(handles.length), count), "C_FindObjects");
                for (int i = 0; i < count.getValue().intValue(); i++) {
                    objects.add(objectClass.getConstructor(long.class).newInstance(handles[i].longValue()));
                }
            } while (count.getValue().intValue() == handles.length);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(objectClass.getName(), e);
        } finally {
            throwIfNotOk(pkcs.C_FindObjectsFinal(session), "C_FindObjectsFinal");
        }
        return objects;
    }
}
