// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.main;

public interface IPkcs11HighLevelFactory {
    Pkcs11Slot makeSlot(Pkcs11BaseModule module, long id);

    Pkcs11Token makeToken(Pkcs11Slot slot);

    Pkcs11Session makeSession(Pkcs11Token token, long handle);
}
