// Stand-in for CryptoPro CAdES EncryptionKeyAlgorithm (content encryption of EnvelopedSignature); see EnvelopedSignature for what BouncyCastle 1.70 uses for each.
package ru.ZalteVio.CAdES;

public enum EncryptionKeyAlgorithm {
    /** ГОСТ 28147-89. */
    ekaDefault,
    /** ГОСТ Р 34.12-2015 Магма. */
    ekaMagma,
    /** ГОСТ Р 34.12-2015 Кузнечик. */
    ekaKuznechik
}
