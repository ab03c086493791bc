// Part of the CryptoPro JCSP stand-in: GOST R 34.10-2012/2001 key pairs made by BouncyCastle on the parameter set
// that NameAlgIdSpec names; with a container name the private key is put in that container at once.
package ru.ZalteVio.JCSP;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.ExportableParameterSpec;
import ru.ZalteVio.JCP.spec.NameAlgIdSpec;

class GostKeyPairGenerator extends KeyPairGeneratorSpi {
    private final String keyName;
    private String paramsOid;
    private String container;
    private boolean exportable;
    private SecureRandom random = new SecureRandom();

    /** keyName: GOST3410_2012_256, GOST3410_2012_512 or GOST3410EL; exchange: the DH generator of that kind. */
    GostKeyPairGenerator(String keyName, boolean exchange) {
        this.keyName = keyName;
        if (GostKeys.GOST_2012_512.equals(keyName)) {
            paramsOid = (exchange ? AlgIdSpec.OID_PARAMS_EXC_2012_512 : AlgIdSpec.OID_PARAMS_SIG_2012_512).toString();
        } else {
            paramsOid = (exchange ? AlgIdSpec.OID_PARAMS_EXC_2012_256 : AlgIdSpec.OID_PARAMS_SIG_2012_256).toString();
        }
    }

    public void initialize(int keysize, SecureRandom random) {
        if (random != null) this.random = random;
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (params instanceof NameAlgIdSpec) {
            NameAlgIdSpec spec = (NameAlgIdSpec) params;
            if (spec.getOID() != null) paramsOid = spec.getOID().toString();
            container = spec.getName();
        } else if (params instanceof ExportableParameterSpec) {
            exportable = true;
        } else {
            throw new InvalidAlgorithmParameterException("Unsupported parameters: " + params);
        }
        if (random != null) this.random = random;
    }

    public KeyPair generateKeyPair() {
        try {
            String curve = ECGOST3410NamedCurves.getName(new ASN1ObjectIdentifier(paramsOid));
            if (curve == null) throw new ProviderException("Unknown GOST R 34.10 parameter set " + paramsOid);
            int fieldSize = ECGOST3410NamedCurves.getByNameX9(curve).getCurve().getFieldSize();
            if ((fieldSize > 256) != GostKeys.GOST_2012_512.equals(keyName)) {
                throw new ProviderException("The parameter set " + paramsOid + " does not fit " + keyName);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(GostKeys.GOST_2001.equals(keyName) ? "ECGOST3410" : "ECGOST3410-2012", GostKeys.BC);
            generator.initialize(new ECNamedCurveGenParameterSpec(curve), random);
            KeyPair bc = generator.generateKeyPair();
            KeyPair pair = new KeyPair(GostKeys.toJcsp(bc.getPublic()), GostKeys.toJcsp(bc.getPrivate()));
            GostKeys.setExportable(pair.getPrivate(), exportable);
            if (container != null) ContainerStore.createContainer(container, pair.getPrivate(), exportable);
            return pair;
        } catch (ProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderException(e.toString(), e);
        }
    }
}
