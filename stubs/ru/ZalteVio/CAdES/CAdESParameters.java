// Stand-in for the CryptoPro CAdES signature types (ru.CryptoPro.CAdES.CAdESType): the type codes of the CAdES API.
package ru.ZalteVio.CAdES;

public final class CAdESParameters {
    public static final int CAdES_BES = 0x01;
    public static final int CAdES_T = 0x05;
    public static final int CAdES_C = 0x1d;
    public static final int CAdES_X_Long_Type_1 = 0x5d;
    public static final int CAdES_A = 0xdd;

    private CAdESParameters() {
    }
}
