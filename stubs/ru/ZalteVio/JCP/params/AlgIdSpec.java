// Stand-in for CryptoPro JCP ru.CryptoPro.JCP.params.AlgIdSpec: the default key parameter sets (CryptoPro-A / XchA for 256-bit, TC26 512 A / B for 512-bit).
package ru.ZalteVio.JCP.params;

public class AlgIdSpec {
    public static final OID OID_PARAMS_SIG_2012_256 = new OID("1.2.643.2.2.35.1");
    public static final OID OID_PARAMS_EXC_2012_256 = new OID("1.2.643.2.2.36.0");
    public static final OID OID_PARAMS_SIG_2012_512 = new OID("1.2.643.7.1.2.1.2.1");
    public static final OID OID_PARAMS_EXC_2012_512 = new OID("1.2.643.7.1.2.1.2.2");
}
