/*
 * Holds the one process-wide PKCS#11 module, loaded through JNA or, when a system property names a
 * class, created by reflection, and initialized once with OS locking allowed so several threads
 * may use it.
 */
package com.allevia.Pkcs11Caller;

import com.allevia.Pkcs11BaseModuleWrapper;
import com.sun.jna.Native;

import java.lang.reflect.InvocationTargetException;

import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11HighLevelFactory;

/**
 * Библиотека Rutoken PKCS#11 (rtpkcs11ecp), загруженная через JNA и инициализированная.
 * Системное свойство {@link #PKCS11_CLASS_PROPERTY} может назвать класс, реализующий RtPkcs11,
 * который берётся вместо библиотеки (программный токен).
 */
public class RtPkcs11Library extends Pkcs11BaseModuleWrapper {
    public static final String PKCS11_CLASS_PROPERTY = "rtpkcs11";
    private static final String LIBRARY_NAME = "rtpkcs11ecp";
    private static volatile RtPkcs11Library instance;

    private RtPkcs11Library(RtPkcs11 pkcs) {
        super(pkcs, new RtPkcs11Api(pkcs), new RtPkcs11HighLevelFactory());
    }

    public static synchronized RtPkcs11Library getInstance() {
        if (instance == null) {
            RtPkcs11Library library = new RtPkcs11Library(loadPkcs());
            // The instance is published only after initialization succeeds, so a failed load or
            // init leaves it null and the next call tries again.
            library.initializeModule(new Pkcs11InitializeArgs.Builder().setOsLockingOk(true).build());
            instance = library;
        }
        return instance;
    }

    private static RtPkcs11 loadPkcs() {
        String className = System.getProperty(PKCS11_CLASS_PROPERTY, "");
        try {
            if (!className.isEmpty()) {
                // The named class needs an accessible no-argument constructor and must implement
                // RtPkcs11.
                return (RtPkcs11) Class.forName(className).getDeclaredConstructor().newInstance();
            }
            return Native.load(LIBRARY_NAME, RtPkcs11.class);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot load " + className + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException | UnsatisfiedLinkError e) {
            throw new IllegalStateException("Cannot load " + (className.isEmpty() ? LIBRARY_NAME : className) + ": " + e, e);
        }
    }
}
