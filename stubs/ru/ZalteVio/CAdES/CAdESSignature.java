// Stand-in for the CryptoPro CAdES signature (ru.CryptoPro.CAdES.CAdESSignature): builds CAdES-BES, CAdES-T and CAdES-X Long Type 1 (attached or detached, streamed) with BouncyCastle's CMSSignedDataStreamGenerator, RFC 3161 time stamps and OCSP answers, and reads signatures with CMSSignedDataParser.
package ru.ZalteVio.CAdES;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

import ru.ZalteVio.CAdES.exception.CAdESException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CAdESSignature {
    static final Provider BC = new BouncyCastleProvider();

    private final boolean detached;
    private final List<SignerParameters> signerParameters = new ArrayList<>();
    private Store<X509CertificateHolder> certificateStore;
    private OutputStream signedStream;

    private CMSSignedDataParser parser;
    private CAdESSigner[] signers;

    /** A new signature, attached or detached, written with open/update/close. */
    public CAdESSignature(boolean detached) {
        this.detached = detached;
    }

    /** Reads a signature; data is the content of a detached signature (or null). */
    public CAdESSignature(InputStream signature, InputStream data, Integer type) throws CAdESException {
        // Objects read from a stream count as not detached, and this stub never reads the type
        // argument, so it accepts a signature of any type. The CryptoPro class takes that argument
        // as the type the signature is expected to have.
        this.detached = false;
        try {
            DigestCalculatorProvider digests = digestProvider();
            parser = data == null
                    ? new CMSSignedDataParser(digests, new BufferedInputStream(signature))
                    : new CMSSignedDataParser(digests, new CMSTypedStream(new BufferedInputStream(data)), new BufferedInputStream(signature));
        } catch (Exception e) {
            throw new CAdESException("Failed to read the signature: " + e.getMessage(), e, 0);
        }
    }

    /**
     * Adds a signer: the signature of the provider named for the digest (GOST R 34.11 OID) and key (GOST R 34.10 OID),
     * chain[0] the signer's certificate, type CAdES-BES, CAdES-T or CAdES-X Long Type 1 (the last two need the TSP
     * address; X Long Type 1 also asks the OCSP responder named in the signer's certificate). Only signers of the
     * content are made (the callers pass countersignature false).
     */
    public void addSigner(String provider, String digestAlgorithm, String encryptionAlgorithm, PrivateKey privateKey,
                          List<X509Certificate> chain, Integer signatureType, String tspAddress, boolean countersignature,
                          AttributeTable signedAttributes, AttributeTable unsignedAttributes, Set<X509CRL> crls)
            throws CAdESException {
        if (privateKey == null) {
            throw new CAdESException("The private key is not set", 0);
        }
        if (chain == null || chain.isEmpty()) {
            throw new CAdESException("The signer certificate chain is empty", 0);
        }
        int type = signatureType == null ? CAdESParameters.CAdES_BES : signatureType;
        if (type != CAdESParameters.CAdES_BES && type != CAdESParameters.CAdES_T && type != CAdESParameters.CAdES_X_Long_Type_1) {
            throw new CAdESException("Unsupported signature type: " + type, 0);
        }
        if (type != CAdESParameters.CAdES_BES && tspAddress == null) {
            throw new CAdESException("The TSP address is not set", 0);
        }
        SignerParameters parameters = new SignerParameters();
        parameters.provider = provider;
        parameters.algorithm = GostAlgorithm.byDigest(digestAlgorithm);
        if (encryptionAlgorithm != null && !parameters.algorithm.keyOid.getId().equals(encryptionAlgorithm)) {
            throw new CAdESException("The encryption algorithm " + encryptionAlgorithm + " does not fit the digest " + digestAlgorithm, 0);
        }
        parameters.privateKey = privateKey;
        parameters.chain = new ArrayList<>(chain);
        parameters.type = type;
        parameters.tspAddress = tspAddress;
        parameters.signedAttributes = signedAttributes;
        parameters.unsignedAttributes = unsignedAttributes;
        parameters.crls = crls == null ? new HashSet<>() : new HashSet<>(crls);
        signerParameters.add(parameters);
    }

    public void setCertificateStore(Store<X509CertificateHolder> store) {
        this.certificateStore = store;
    }

    public void open(OutputStream out) throws CAdESException {
        try {
            CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
            Set<X509CertificateHolder> certificates = new LinkedHashSet<>();
            for (SignerParameters parameters : signerParameters) {
                X509CertificateHolder signerCert = new X509CertificateHolder(parameters.chain.get(0).getEncoded());
                generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digestProvider())
                        .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes(parameters, signerCert)))
                        .setUnsignedAttributeGenerator(new UnsignedAttributes(parameters))
                        .build(new GostContentSigner(parameters), signerCert));
                if (certificateStore == null) {
                    for (X509Certificate certificate : parameters.chain) {
                        certificates.add(new X509CertificateHolder(certificate.getEncoded()));
                    }
                }
            }
            if (certificateStore != null) {
                generator.addCertificates(certificateStore);
            } else {
                generator.addCertificates(new CollectionStore<>(certificates));
            }
            signedStream = generator.open(out, !detached);
        } catch (CAdESException e) {
            throw e;
        } catch (Exception e) {
            throw new CAdESException("Failed to open the signature: " + e.getMessage(), e, 0);
        }
    }

    public void update(byte[] data, int offset, int length) throws CAdESException {
        try {
            signedStream.write(data, offset, length);
        } catch (IOException e) {
            throw new CAdESException("Failed to sign the data: " + e.getMessage(), e, 0);
        }
    }

    /** Ends the signature being written (signing it), or releases the signature being read. */
    public void close() throws CAdESException {
        try {
            if (signedStream != null) {
                OutputStream stream = signedStream;
                signedStream = null;
                stream.close();
            }
            if (parser != null) {
                parser.close();
            }
        } catch (Exception e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof CAdESException) throw (CAdESException) cause;
            }
            throw new CAdESException("Failed to create the signature: " + e.getMessage(), e, 0);
        }
    }

    /** The content of an attached signature (null for a detached one read without its data). */
    public CMSTypedStream getSignedContent() {
        return parser == null ? null : parser.getSignedContent();
    }

    public CAdESSigner[] getCAdESSignerInfos() throws CAdESException {
        if (signers == null) {
            try {
                CMSTypedStream content = parser.getSignedContent();
                if (content != null) {
                    content.drain();
                }
                JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(BC);
                List<X509Certificate> certificates = new ArrayList<>();
                for (Object holder : parser.getCertificates().getMatches(null)) {
                    certificates.add(converter.getCertificate((X509CertificateHolder) holder));
                }
                JcaX509CRLConverter crlConverter = new JcaX509CRLConverter().setProvider(BC);
                List<X509CRL> crls = new ArrayList<>();
                for (Object holder : parser.getCRLs().getMatches(null)) {
                    crls.add(crlConverter.getCRL((X509CRLHolder) holder));
                }
                Collection<SignerInformation> infos = parser.getSignerInfos().getSigners();
                List<CAdESSigner> result = new ArrayList<>();
                for (SignerInformation info : infos) {
                    result.add(new CAdESSigner(info, certificates, crls));
                }
                signers = result.toArray(new CAdESSigner[0]);
            } catch (Exception e) {
                throw new CAdESException("Failed to read the signers: " + e.getMessage(), e, 0);
            }
        }
        return signers;
    }

    /** Verifies every signer; the certificates given are used with those in the signature. */
    public void verify(Set<X509Certificate> certificates) throws CAdESException {
        CAdESSigner[] all = getCAdESSignerInfos();
        if (all.length == 0) {
            throw new CAdESException("The signature has no signers", 0);
        }
        for (CAdESSigner signer : all) {
            Set<X509Certificate> known = new HashSet<>(signer.getSignatureCertificates());
            if (certificates != null) known.addAll(certificates);
            signer.verify(known, signer.getSignatureCRLs());
        }
    }

    // ---------------------------------------------------------------- signing

    private static final class SignerParameters {
        String provider;
        GostAlgorithm algorithm;
        PrivateKey privateKey;
        List<X509Certificate> chain;
        int type;
        String tspAddress;
        AttributeTable signedAttributes;
        AttributeTable unsignedAttributes;
        Set<X509CRL> crls;
    }

    /** The signed attributes given, with the signing-certificate-v2 (ESSCertIDv2) of the signer. */
    private static AttributeTable signedAttributes(SignerParameters parameters, X509CertificateHolder signerCert) throws Exception {
        AttributeTable table = parameters.signedAttributes == null ? new AttributeTable(new ASN1EncodableVector()) : parameters.signedAttributes;
        AlgorithmIdentifier digest = new AlgorithmIdentifier(parameters.algorithm.digestOid);
        ESSCertIDv2 certId = new ESSCertIDv2(digest, hash(parameters.algorithm.digestOid, signerCert.getEncoded()),
                new IssuerSerial(new GeneralNames(new GeneralName(signerCert.getIssuer())), signerCert.getSerialNumber()));
        return table.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(new ESSCertIDv2[]{certId}));
    }

    /** Signs with the provider and key that the caller names (the GOST signature of the key). */
    private static final class GostContentSigner implements ContentSigner {
        private final Signature signature;
        private final AlgorithmIdentifier algorithmIdentifier;
        private final OutputStream stream;

        GostContentSigner(SignerParameters parameters) throws Exception {
            signature = parameters.provider == null
                    ? Signature.getInstance(parameters.algorithm.signatureName)
                    : Signature.getInstance(parameters.algorithm.signatureName, parameters.provider);
            signature.initSign(parameters.privateKey);
            algorithmIdentifier = new AlgorithmIdentifier(parameters.algorithm.signatureOid);
            stream = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    try {
                        signature.update(b, off, len);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            };
        }

        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return algorithmIdentifier;
        }

        public OutputStream getOutputStream() {
            return stream;
        }

        public byte[] getSignature() {
            try {
                return signature.sign();
            } catch (Exception e) {
                throw new IllegalStateException("Failed to sign: " + e.getMessage(), e);
            }
        }
    }

    /** Unsigned attributes: the signature time stamp (CAdES-T), and for CAdES-X Long Type 1 the references, values and CAdES-C time stamp. */
    private static final class UnsignedAttributes implements CMSAttributeTableGenerator {
        private final SignerParameters parameters;

        UnsignedAttributes(SignerParameters parameters) {
            this.parameters = parameters;
        }

        public AttributeTable getAttributes(Map parameterMap) {
            try {
                AttributeTable table = parameters.unsignedAttributes == null ? new AttributeTable(new ASN1EncodableVector()) : parameters.unsignedAttributes;
                if (parameters.type == CAdESParameters.CAdES_BES) {
                    return table;
                }
                byte[] signatureValue = (byte[]) parameterMap.get(CMSAttributeTableGenerator.SIGNATURE);
                ASN1ObjectIdentifier digestOid = parameters.algorithm.digestOid;

                Attribute signatureTimeStamp = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(timeStamp(parameters.tspAddress, digestOid, hash(digestOid, signatureValue)).toCMSSignedData().toASN1Structure()));
                table = table.add(signatureTimeStamp.getAttrType(), signatureTimeStamp.getAttrValues().getObjectAt(0));
                if (parameters.type == CAdESParameters.CAdES_T) {
                    return table;
                }

                X509Certificate signerCert = parameters.chain.get(0);
                X509Certificate issuerCert = findIssuer(signerCert, parameters.chain);
                BasicOCSPResp ocsp = ocsp(signerCert, issuerCert);

                // Certificates used to check the signer: the chain without the signer and the OCSP responder's certificates
                Set<X509CertificateHolder> certificates = new LinkedHashSet<>();
                for (X509Certificate certificate : parameters.chain.subList(1, parameters.chain.size())) {
                    certificates.add(new X509CertificateHolder(certificate.getEncoded()));
                }
                certificates.addAll(Arrays.asList(ocsp.getCerts()));
                certificates.remove(new X509CertificateHolder(signerCert.getEncoded()));

                AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier(digestOid);
                ASN1EncodableVector certRefs = new ASN1EncodableVector();
                ASN1EncodableVector certValues = new ASN1EncodableVector();
                for (X509CertificateHolder certificate : certificates) {
                    certRefs.add(new OtherCertID(hashAlgorithm, hash(digestOid, certificate.getEncoded()),
                            new IssuerSerial(new GeneralNames(new GeneralName(certificate.getIssuer())), certificate.getSerialNumber())));
                    certValues.add(certificate.toASN1Structure());
                }

                // CRLs of the chain's issuers that the caller gave
                Set<X500Name> issuers = new HashSet<>();
                for (X509Certificate certificate : parameters.chain) {
                    issuers.add(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()));
                }
                List<CertificateList> crlValues = new ArrayList<>();
                List<CrlValidatedID> crlRefs = new ArrayList<>();
                for (X509CRL crl : parameters.crls) {
                    CertificateList list = CertificateList.getInstance(crl.getEncoded());
                    if (!issuers.contains(list.getIssuer())) continue;
                    crlValues.add(list);
                    crlRefs.add(new CrlValidatedID(new OtherHash(new OtherHashAlgAndValue(hashAlgorithm, new DEROctetString(hash(digestOid, crl.getEncoded())))),
                            new CrlIdentifier(list.getIssuer(), new ASN1UTCTime(list.getThisUpdate().getDate()))));
                }

                BasicOCSPResponse ocspValue = BasicOCSPResponse.getInstance(ocsp.getEncoded());
                OcspResponsesID ocspRef = new OcspResponsesID(
                        new OcspIdentifier(ocspValue.getTbsResponseData().getResponderID(), new ASN1GeneralizedTime(ocsp.getProducedAt())),
                        new OtherHash(new OtherHashAlgAndValue(hashAlgorithm, new DEROctetString(hash(digestOid, ocsp.getEncoded())))));
                CrlOcspRef revocationRef = new CrlOcspRef(
                        crlRefs.isEmpty() ? null : new CrlListID(crlRefs.toArray(new CrlValidatedID[0])),
                        new OcspListID(new OcspResponsesID[]{ocspRef}), null);

                Attribute certificateRefs = new Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, new DERSet(new DERSequence(certRefs)));
                Attribute revocationRefs = new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationRefs,
                        new DERSet(new CompleteRevocationRefs(new CrlOcspRef[]{revocationRef})));
                Attribute certificateValues = new Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSet(new DERSequence(certValues)));
                Attribute revocationValues = new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues, new DERSet(new RevocationValues(
                        crlValues.isEmpty() ? null : crlValues.toArray(new CertificateList[0]), new BasicOCSPResponse[]{ocspValue}, null)));

                byte[] escImprint = hash(digestOid, escData(signatureValue, signatureTimeStamp, certificateRefs, revocationRefs));
                Attribute escTimeStamp = new Attribute(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp,
                        new DERSet(timeStamp(parameters.tspAddress, digestOid, escImprint).toCMSSignedData().toASN1Structure()));

                for (Attribute attribute : new Attribute[]{certificateRefs, revocationRefs, certificateValues, revocationValues, escTimeStamp}) {
                    table = table.add(attribute.getAttrType(), attribute.getAttrValues().getObjectAt(0));
                }
                return table;
            } catch (CAdESException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } catch (Exception e) {
                throw new IllegalStateException(new CAdESException("Failed to make the unsigned attributes: " + e.getMessage(), e, 0));
            }
        }
    }

    // ---------------------------------------------------------------- shared with CAdESSigner

    /** The GOST R 34.10 algorithms: digest, key and signature OIDs and the provider's signature name. */
    enum GostAlgorithm {
        GOST_2012_256(RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256, RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256,
                RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_256, "GOST3411_2012_256withGOST3410_2012_256"),
        GOST_2012_512(RosstandartObjectIdentifiers.id_tc26_gost_3411_12_512, RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512,
                RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_512, "GOST3411_2012_512withGOST3410_2012_512"),
        GOST_2001(CryptoProObjectIdentifiers.gostR3411, CryptoProObjectIdentifiers.gostR3410_2001,
                CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001, "GOST3411withGOST3410EL");

        final ASN1ObjectIdentifier digestOid;
        final ASN1ObjectIdentifier keyOid;
        final ASN1ObjectIdentifier signatureOid;
        final String signatureName;

        GostAlgorithm(ASN1ObjectIdentifier digestOid, ASN1ObjectIdentifier keyOid, ASN1ObjectIdentifier signatureOid, String signatureName) {
            this.digestOid = digestOid;
            this.keyOid = keyOid;
            this.signatureOid = signatureOid;
            this.signatureName = signatureName;
        }

        static GostAlgorithm byDigest(String digestOid) throws CAdESException {
            for (GostAlgorithm algorithm : values()) {
                if (algorithm.digestOid.getId().equals(digestOid)) return algorithm;
            }
            throw new CAdESException("Unsupported digest algorithm: " + digestOid, 0);
        }
    }

    static DigestCalculatorProvider digestProvider() throws CAdESException {
        try {
            return new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        } catch (Exception e) {
            throw new CAdESException("No digest provider: " + e.getMessage(), e, 0);
        }
    }

    static byte[] hash(ASN1ObjectIdentifier digestOid, byte[] data) throws Exception {
        DigestCalculator calculator = digestProvider().get(new AlgorithmIdentifier(digestOid));
        try (OutputStream out = calculator.getOutputStream()) {
            out.write(data);
        }
        return calculator.getDigest();
    }

    /** The data that the CAdES-C time stamp covers: the signature value and the attributes before it, each as type and values. */
    static byte[] escData(byte[] signatureValue, Attribute... attributes) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(signatureValue);
        for (Attribute attribute : attributes) {
            if (attribute == null) continue;
            data.write(attribute.getAttrType().getEncoded(ASN1Encoding.DER));
            data.write(attribute.getAttrValues().getEncoded(ASN1Encoding.DER));
        }
        return data.toByteArray();
    }

    /** Asks the time-stamp server for a token on the imprint (RFC 3161 over HTTP). */
    static TimeStampToken timeStamp(String tspAddress, ASN1ObjectIdentifier digestOid, byte[] imprint) throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(digestOid, imprint, new BigInteger(64, new SecureRandom()));
        TimeStampResponse response = new TimeStampResponse(post(tspAddress, "application/timestamp-query", request.getEncoded()));
        try {
            response.validate(request);
        } catch (Exception e) {
            throw new CAdESException("The TSP answer is not valid: " + e.getMessage(), e, 0);
        }
        if (response.getTimeStampToken() == null) {
            throw new CAdESException("The TSP refused the time stamp: " + response.getStatusString(), 0);
        }
        return response.getTimeStampToken();
    }

    /** The issuer of the certificate among the chain (itself for a self-signed one). */
    static X509Certificate findIssuer(X509Certificate certificate, Collection<X509Certificate> candidates) throws CAdESException {
        List<X509Certificate> all = new ArrayList<>(candidates);
        all.add(certificate);
        for (X509Certificate candidate : all) {
            if (!candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) continue;
            try {
                X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
                if (holder.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                        .build(new X509CertificateHolder(candidate.getEncoded())))) {
                    return candidate;
                }
            } catch (Exception ignored) {
            }
        }
        throw new CAdESException("The issuer of the certificate " + certificate.getSubjectX500Principal() + " is not found", 0);
    }

    /** Asks the OCSP responder named in the certificate's AIA extension for its status; a revoked certificate is an error. */
    static BasicOCSPResp ocsp(X509Certificate certificate, X509Certificate issuer) throws Exception {
        X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
        String address = null;
        AuthorityInformationAccess access = AuthorityInformationAccess.fromExtensions(holder.getExtensions());
        if (access != null) {
            for (AccessDescription description : access.getAccessDescriptions()) {
                if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                        && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                    address = description.getAccessLocation().getName().toString();
                }
            }
        }
        if (address == null) {
            throw new CAdESException("The certificate " + certificate.getSubjectX500Principal() + " names no OCSP responder", 0);
        }

        CertificateID id = new CertificateID(digestProvider().get(CertificateID.HASH_SHA1),
                new X509CertificateHolder(issuer.getEncoded()), certificate.getSerialNumber());
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        OCSPReq request = new OCSPReqBuilder().addRequest(id)
                .setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce))))
                .build();
        OCSPResp response = new OCSPResp(post(address, "application/ocsp-request", request.getEncoded()));
        if (response.getStatus() != OCSPResp.SUCCESSFUL) {
            throw new CAdESException("The OCSP responder answered status " + response.getStatus(), 0);
        }
        BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        Extension echoed = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (echoed != null && !Arrays.equals(echoed.getExtnValue().getOctets(), new DEROctetString(nonce).getOctets())) {
            throw new CAdESException("The OCSP answer does not carry the nonce of the request", 0);
        }
        checkOcsp(basic, certificate, issuer);
        return basic;
    }

    /** Checks the OCSP answer's signature (its own certificate or the issuer's) and that the certificate is not revoked. */
    static void checkOcsp(BasicOCSPResp basic, X509Certificate certificate, X509Certificate issuer) throws Exception {
        X509CertificateHolder signer = basic.getCerts().length > 0 ? basic.getCerts()[0] : new X509CertificateHolder(issuer.getEncoded());
        if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(signer))) {
            throw new CAdESException("The OCSP answer's signature is not valid", 0);
        }
        for (SingleResp single : basic.getResponses()) {
            if (!single.getCertID().getSerialNumber().equals(certificate.getSerialNumber())) continue;
            if (single.getCertStatus() == null) return;
            if (single.getCertStatus() instanceof RevokedStatus) {
                throw new CAdESException("The certificate " + certificate.getSubjectX500Principal() + " is revoked (OCSP)", 0);
            }
            throw new CAdESException("The OCSP responder does not know the certificate " + certificate.getSubjectX500Principal(), 0);
        }
        throw new CAdESException("The OCSP answer has no status of the certificate", 0);
    }

    private static InputStream post(String address, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new CAdESException(address + " answered HTTP " + connection.getResponseCode(), 0);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) answer.write(buffer, 0, n);
            return new java.io.ByteArrayInputStream(answer.toByteArray());
        }
    }
}
