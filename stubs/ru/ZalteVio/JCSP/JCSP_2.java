// Stand-in for the CryptoPro JCSP provider's key-container part (JCSP_2): lists the KeyStore types HDIMAGE and the readers.
package ru.ZalteVio.JCSP;

public final class JCSP_2 extends ContainerProvider {

    public JCSP_2() {
        super("JCSP_2", "CryptoPro JCSP key containers stand-in");
        putKeyStores();
    }
}
