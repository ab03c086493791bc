// Part of the CryptoPro JCSP stand-in: CertPathBuilder and CertPathValidator "CPPKIX", BouncyCastle's PKIX underneath.
package ru.ZalteVio.JCSP;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;

final class CPPKIX {
    private CPPKIX() {
    }

    static final class Builder extends CertPathBuilderSpi {
        public CertPathBuilderResult engineBuild(CertPathParameters params) throws CertPathBuilderException, InvalidAlgorithmParameterException {
            try {
                return CertPathBuilder.getInstance("PKIX", GostKeys.BC).build(params);
            } catch (NoSuchAlgorithmException e) {
                throw new CertPathBuilderException(e);
            }
        }
    }

    static final class Validator extends CertPathValidatorSpi {
        public CertPathValidatorResult engineValidate(CertPath certPath, CertPathParameters params) throws CertPathValidatorException, InvalidAlgorithmParameterException {
            try {
                return CertPathValidator.getInstance("PKIX", GostKeys.BC).validate(certPath, params);
            } catch (NoSuchAlgorithmException e) {
                throw new CertPathValidatorException(e);
            }
        }
    }
}
