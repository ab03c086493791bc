// Stand-in for CryptoPro JCP ru.CryptoPro.JCP.params.ExportableParameterSpec: a KeyPairGenerator given it makes an exportable key.
package ru.ZalteVio.JCP.params;

import java.security.spec.AlgorithmParameterSpec;

public class ExportableParameterSpec implements AlgorithmParameterSpec {
}
