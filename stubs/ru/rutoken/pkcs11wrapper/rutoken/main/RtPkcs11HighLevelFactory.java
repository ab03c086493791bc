// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.rutoken.main;

import ru.rutoken.pkcs11wrapper.main.IPkcs11HighLevelFactory;
import ru.rutoken.pkcs11wrapper.main.Pkcs11BaseModule;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Token;

public class RtPkcs11HighLevelFactory implements IPkcs11HighLevelFactory {
    @Override
    public Pkcs11Slot makeSlot(Pkcs11BaseModule module, long id) {
        return new Pkcs11Slot(module, id);
    }

    @Override
    public Pkcs11Token makeToken(Pkcs11Slot slot) {
        return new Pkcs11Token(slot);
    }

    @Override
    public Pkcs11Session makeSession(Pkcs11Token token, long handle) {
        return new Pkcs11Session(token, handle);
    }
}
