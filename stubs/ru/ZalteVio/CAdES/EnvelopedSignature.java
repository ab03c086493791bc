// Stand-in for CryptoPro CAdES EnvelopedSignature: CMS EnvelopedData with GOST R 34.10-2012 key transport, done by BouncyCastle 1.70's CMS.
// BouncyCastle 1.70 has no CMS content encryption with Magma or Kuznyechik (ГОСТ Р 34.12-2015, CTR-ACPKM):
// ekaDefault uses ГОСТ 28147-89 CFB (1.2.643.2.2.21) with the CryptoPro-A S-box; ekaMagma and ekaKuznechik use
// ГОСТ 28147-89 CFB with the tc26 Z S-box (the S-box of Magma) instead. Recipients are KeyTransRecipientInfo
// with IssuerAndSerialNumber (GostR3410-KeyTransport, key wrapped with the CryptoPro key wrap); output is DER.
package ru.ZalteVio.CAdES;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jcajce.spec.GOST28147ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

public class EnvelopedSignature {
    private static final Provider BC = new BouncyCastleProvider();

    private final CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
    private EncryptionKeyAlgorithm algorithm = EncryptionKeyAlgorithm.ekaDefault;
    private CMSEnvelopedData envelopedData;
    private ByteArrayOutputStream content;
    private OutputStream out;

    public EnvelopedSignature(EncryptionKeyAlgorithm algorithm) {
        if (algorithm != null) this.algorithm = algorithm;
    }

    /** Reads an enveloped message (DER or BER ContentInfo). */
    public EnvelopedSignature(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) buf.write(b, 0, n);
        envelopedData = new CMSEnvelopedData(buf.toByteArray());
    }

    public void addKeyTransRecipient(X509Certificate cert) throws Exception {
        // the public key is read by BouncyCastle whatever provider parsed the certificate
        X509Certificate bcCert = new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(new X509CertificateHolder(cert.getEncoded()));
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(bcCert).setProvider(BC));
    }

    public void open(OutputStream out) {
        this.out = out;
        this.content = new ByteArrayOutputStream();
    }

    public void update(byte[] data, int offset, int length) {
        content.write(data, offset, length);
    }

    public void close() throws Exception {
        ASN1ObjectIdentifier sBox = algorithm == EncryptionKeyAlgorithm.ekaDefault
                ? CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet
                : RosstandartObjectIdentifiers.id_tc26_gost_28147_param_Z;
        byte[] iv = new byte[8];
        new SecureRandom().nextBytes(iv);
        AlgorithmParameters params = AlgorithmParameters.getInstance("GOST28147", BC);
        params.init(new GOST28147ParameterSpec(sBox, iv));
        CMSEnvelopedData data = generator.generate(new CMSProcessableByteArray(content.toByteArray()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.GOST28147_GCFB).setAlgorithmParameters(params).setProvider(BC).build());
        out.write(data.toASN1Structure().getEncoded(ASN1Encoding.DER));
        out.flush();
        content = null;
    }

    /** Decrypts the content for the recipient named by cert with its private key. */
    public void decrypt(X509Certificate cert, PrivateKey key, OutputStream out) throws Exception {
        RecipientInformation recipient = envelopedData.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
        if (recipient == null) throw new IOException("The certificate is not a recipient of the message.");
        out.write(recipient.getContent(new JceKeyTransEnvelopedRecipient(toBc(key)).setProvider(BC)));
        out.flush();
    }

    private static PrivateKey toBc(PrivateKey key) throws Exception {
        if (key.getClass().getName().startsWith("org.bouncycastle.")) return key;
        return BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(key.getEncoded()));
    }
}
