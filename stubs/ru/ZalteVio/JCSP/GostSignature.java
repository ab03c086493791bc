// Part of the CryptoPro JCSP stand-in: GOST R 34.10-2012/2001 signatures, BouncyCastle's signature underneath.
package ru.ZalteVio.JCSP;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.InvalidKeySpecException;

class GostSignature extends SignatureSpi {
    private final Signature bc;

    /** bcName: BouncyCastle's name of the same signature, e.g. GOST3411-2012-256WITHECGOST3410-2012-256. */
    GostSignature(String bcName) {
        try {
            bc = Signature.getInstance(bcName, GostKeys.BC);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        bc.initVerify(publicKey);
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        try {
            bc.initSign(GostKeys.toJcsp(privateKey), appRandom == null ? new java.security.SecureRandom() : appRandom);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.toString(), e);
        }
    }

    protected void engineUpdate(byte b) throws SignatureException {
        bc.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        bc.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        return bc.sign();
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return bc.verify(sigBytes);
    }

    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("No parameters");
    }

    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("No parameters");
    }
}
