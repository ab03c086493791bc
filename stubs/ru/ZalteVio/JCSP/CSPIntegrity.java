// Stand-in for CryptoPro JCSP ru.CryptoPro.JCSP.CSPIntegrity: a known-answer self-test of the registered JCSP provider
// (GOST R 34.11-2012 test vector of RFC 6986 through BouncyCastle; with full, a JCSP key pair signs and verifies).
package ru.ZalteVio.JCSP;

import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

public class CSPIntegrity {
    public static final int OK = 0;
    public static final int NOT_REGISTERED = 1;
    public static final int DIGEST_FAILED = 2;
    public static final int SIGNATURE_FAILED = 3;

    /** 0 when the provider passes; otherwise the code of the failed part. */
    public int check(boolean full) {
        Provider provider = Security.getProvider(JCSP.PROVIDER_NAME);
        if (provider == null || !JCSP.class.getName().equals(provider.getClass().getName())) return NOT_REGISTERED;
        byte[] message = "012345678901234567890123456789012345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
        GOST3411_2012_256Digest digest = new GOST3411_2012_256Digest();
        digest.update(message, 0, message.length);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        if (!Arrays.equals(hash, Hex.decode("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500"))) return DIGEST_FAILED;
        if (!full) return OK;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410_2012_256", provider);
            KeyPair pair = generator.generateKeyPair();
            Signature signer = Signature.getInstance("GOST3411_2012_256withGOST3410_2012_256", provider);
            signer.initSign(pair.getPrivate());
            signer.update(message);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance("GOST3411_2012_256withGOST3410_2012_256", provider);
            verifier.initVerify(pair.getPublic());
            verifier.update(message);
            return verifier.verify(signature) ? OK : SIGNATURE_FAILED;
        } catch (Exception e) {
            return SIGNATURE_FAILED;
        }
    }
}
