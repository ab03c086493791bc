// Stand-in for Rutoken pkcs11wrapper (not served): just the members that the project calls, done through pkcs11jna's RtPkcs11 C_ functions.
package ru.rutoken.pkcs11wrapper.main;

import ru.rutoken.pkcs11jna.RtPkcs11;

public interface IPkcs11Api {
    RtPkcs11 getLowLevelApi();
}
