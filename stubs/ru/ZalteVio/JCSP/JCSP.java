// Stand-in for the CryptoPro JCSP provider ("JCSP"): key containers, GOST R 34.10 keys and signatures and CPPKIX,
// the work done by BouncyCastle (see GostKeys, ContainerStore, BcKeyStore, GostKeyPairGenerator, GostSignature, CPPKIX).
package ru.ZalteVio.JCSP;

public final class JCSP extends ContainerProvider {
    public static final String PROVIDER_NAME = "JCSP";

    public JCSP() {
        super(PROVIDER_NAME, "CryptoPro JCSP stand-in (BouncyCastle underneath)");
        putKeyStores();
        service("KeyStore", "PFXSTORE", BcKeyStore.class, () -> new BcKeyStore("PKCS12"));
        service("KeyStore", "BKS", BcKeyStore.class, () -> new BcKeyStore("BKS"));

        service("KeyPairGenerator", "GOST3410_2012_256", GostKeyPairGenerator.class, () -> new GostKeyPairGenerator(GostKeys.GOST_2012_256, false));
        service("KeyPairGenerator", "GOST3410_2012_512", GostKeyPairGenerator.class, () -> new GostKeyPairGenerator(GostKeys.GOST_2012_512, false));
        service("KeyPairGenerator", "GOST3410EL", GostKeyPairGenerator.class, () -> new GostKeyPairGenerator(GostKeys.GOST_2001, false));
        service("KeyPairGenerator", "GOST3410DH_2012_256", GostKeyPairGenerator.class, () -> new GostKeyPairGenerator(GostKeys.GOST_2012_256, true));
        service("KeyPairGenerator", "GOST3410DH_2012_512", GostKeyPairGenerator.class, () -> new GostKeyPairGenerator(GostKeys.GOST_2012_512, true));
        service("KeyPairGenerator", "GOST3410DHEL", GostKeyPairGenerator.class, () -> new GostKeyPairGenerator(GostKeys.GOST_2001, true));

        service("KeyFactory", "GOST3410_2012_256", GostKeyFactory.class, GostKeyFactory::new,
                "GOST3410DH_2012_256", "OID.1.2.643.7.1.1.1.1", "1.2.643.7.1.1.1.1");
        service("KeyFactory", "GOST3410_2012_512", GostKeyFactory.class, GostKeyFactory::new,
                "GOST3410DH_2012_512", "OID.1.2.643.7.1.1.1.2", "1.2.643.7.1.1.1.2");
        service("KeyFactory", "GOST3410EL", GostKeyFactory.class, GostKeyFactory::new,
                "GOST3410DHEL", "OID.1.2.643.2.2.19", "1.2.643.2.2.19");

        service("Signature", "GOST3411_2012_256withGOST3410_2012_256", GostSignature.class,
                () -> new GostSignature("GOST3411-2012-256WITHECGOST3410-2012-256"), "OID.1.2.643.7.1.1.3.2", "1.2.643.7.1.1.3.2");
        service("Signature", "GOST3411_2012_512withGOST3410_2012_512", GostSignature.class,
                () -> new GostSignature("GOST3411-2012-512WITHECGOST3410-2012-512"), "OID.1.2.643.7.1.1.3.3", "1.2.643.7.1.1.3.3");
        service("Signature", "GOST3411withGOST3410EL", GostSignature.class,
                () -> new GostSignature("GOST3411WITHECGOST3410"), "OID.1.2.643.2.2.3", "1.2.643.2.2.3");

        service("CertPathBuilder", "CPPKIX", CPPKIX.Builder.class, CPPKIX.Builder::new);
        service("CertPathValidator", "CPPKIX", CPPKIX.Validator.class, CPPKIX.Validator::new);
    }
}
