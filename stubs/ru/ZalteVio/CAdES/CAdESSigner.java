// Stand-in for the CryptoPro CAdES signer (ru.CryptoPro.CAdES.CAdESSigner): one SignerInfo of a read signature, its type, certificates and CRLs, verified with BouncyCastle's CMS, TSP, OCSP and ESF classes.
package ru.ZalteVio.CAdES;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.ZalteVio.CAdES.exception.CAdESException;

/**
 * Wraps one SignerInformation together with the certificates and CRLs of its signed data, adding
 * any carried in its certValues and revocationValues unsigned attributes. getSignatureType picks a
 * CAdES level from which attributes are present, checked from A down to BES. verify checks, in
 * order: the signature value, the signing-certificate hash, and the time-stamp imprints. For X
 * Long Type 1 it also checks the references against their values and the first OCSP answer. Last,
 * it checks the certificate's validity at the signature time stamp's time (or now) and looks for
 * revocation in the CRLs from the same issuer.
 */
public class CAdESSigner {
    private static final ASN1ObjectIdentifier ARCHIVE_TIMESTAMP = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
    private static final ASN1ObjectIdentifier ARCHIVE_TIMESTAMP_V2 = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.48");

    private final SignerInformation signerInfo;
    private final Set<X509Certificate> certificates = new LinkedHashSet<>();
    private final Set<X509CRL> crls = new LinkedHashSet<>();

    CAdESSigner(SignerInformation signerInfo, Collection<X509Certificate> signedDataCertificates, Collection<X509CRL> signedDataCrls) throws Exception {
        this.signerInfo = signerInfo;
        this.certificates.addAll(signedDataCertificates);
        this.crls.addAll(signedDataCrls);

        Attribute values = unsigned(PKCSObjectIdentifiers.id_aa_ets_certValues);
        if (values != null) {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(CAdESSignature.BC);
            for (ASN1Encodable certificate : ASN1Sequence.getInstance(values.getAttrValues().getObjectAt(0))) {
                certificates.add(converter.getCertificate(new X509CertificateHolder(Certificate.getInstance(certificate))));
            }
        }
        RevocationValues revocation = revocationValues();
        if (revocation != null && revocation.getCrlVals() != null) {
            JcaX509CRLConverter converter = new JcaX509CRLConverter().setProvider(CAdESSignature.BC);
            for (CertificateList crl : revocation.getCrlVals()) {
                crls.add(converter.getCRL(new X509CRLHolder(crl)));
            }
        }
    }

    public SignerInformation getSignerInfo() {
        return signerInfo;
    }

    /** The signer's certificate among those of the signature, or null. */
    public X509Certificate getSignerCertificate() {
        return findSignerCertificate(certificates);
    }

    public Set<X509Certificate> getSignatureCertificates() {
        return new LinkedHashSet<>(certificates);
    }

    public Set<X509CRL> getSignatureCRLs() {
        return new LinkedHashSet<>(crls);
    }

    /** The CAdES type that the attributes show, or null for a plain CMS signature. */
    public Integer getSignatureType() {
        if (unsigned(ARCHIVE_TIMESTAMP) != null || unsigned(PKCSObjectIdentifiers.id_aa_ets_archiveTimestamp) != null
                || unsigned(ARCHIVE_TIMESTAMP_V2) != null) {
            return CAdESParameters.CAdES_A;
        }
        if (unsigned(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp) != null && unsigned(PKCSObjectIdentifiers.id_aa_ets_certValues) != null
                && unsigned(PKCSObjectIdentifiers.id_aa_ets_revocationValues) != null) {
            return CAdESParameters.CAdES_X_Long_Type_1;
        }
        if (unsigned(PKCSObjectIdentifiers.id_aa_ets_certificateRefs) != null && unsigned(PKCSObjectIdentifiers.id_aa_ets_revocationRefs) != null) {
            return CAdESParameters.CAdES_C;
        }
        if (unsigned(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null) {
            return CAdESParameters.CAdES_T;
        }
        if (signed(PKCSObjectIdentifiers.id_aa_signingCertificateV2) != null || signed(PKCSObjectIdentifiers.id_aa_signingCertificate) != null) {
            return CAdESParameters.CAdES_BES;
        }
        return null;
    }

    /**
     * Verifies the signature value and the signing certificate attribute, the time stamps (content, signature,
     * CAdES-C), the references and values of CAdES-X Long Type 1 (the OCSP answer says the signer's certificate is
     * good), the certificate's validity at the signature time stamp (or now) and that no CRL given revokes it.
     */
    public void verify(Set<X509Certificate> certificates, Set<X509CRL> crls) throws CAdESException {
        Set<X509Certificate> known = new LinkedHashSet<>(this.certificates);
        if (certificates != null) known.addAll(certificates);
        X509Certificate signerCert = findSignerCertificate(known);
        if (signerCert == null) {
            throw new CAdESException("The signer's certificate is not found", 0);
        }
        try {
            if (!signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CAdESSignature.BC)
                    .build(new X509CertificateHolder(signerCert.getEncoded())))) {
                throw new CAdESException("The signature is not valid", 0);
            }
            checkSigningCertificate(signerCert);

            Date time = new Date();
            Attribute contentTimeStamp = signed(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
            if (contentTimeStamp != null) {
                TimeStampToken token = token(contentTimeStamp);
                if (token.getTimeStampInfo().getMessageImprintAlgOID().equals(signerInfo.getDigestAlgorithmID().getAlgorithm())
                        && !Arrays.equals(token.getTimeStampInfo().getMessageImprintDigest(), signerInfo.getContentDigest())) {
                    throw new CAdESException("The content time stamp does not match the content", 0);
                }
            }
            Attribute signatureTimeStamp = unsigned(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            if (signatureTimeStamp != null) {
                TimeStampToken token = token(signatureTimeStamp);
                checkImprint(token, signerInfo.getSignature(), "signature");
                time = token.getTimeStampInfo().getGenTime();
            }
            Attribute escTimeStamp = unsigned(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);
            if (escTimeStamp != null) {
                checkImprint(token(escTimeStamp), CAdESSignature.escData(signerInfo.getSignature(), signatureTimeStamp,
                        unsigned(PKCSObjectIdentifiers.id_aa_ets_certificateRefs), unsigned(PKCSObjectIdentifiers.id_aa_ets_revocationRefs)), "CAdES-C");
            }
            Integer type = getSignatureType();
            if (type != null && type == CAdESParameters.CAdES_X_Long_Type_1) {
                checkLongValues(signerCert, known);
            }

            signerCert.checkValidity(time);
            List<X509CRL> allCrls = new ArrayList<>(this.crls);
            if (crls != null) allCrls.addAll(crls);
            for (X509CRL crl : allCrls) {
                if (crl.getIssuerX500Principal().equals(signerCert.getIssuerX500Principal()) && crl.isRevoked(signerCert)) {
                    throw new CAdESException("The signer's certificate is revoked by CRL", 0);
                }
            }
        } catch (CAdESException e) {
            throw e;
        } catch (Exception e) {
            throw new CAdESException("The signature is not valid: " + e.getMessage(), e, 0);
        }
    }

    private X509Certificate findSignerCertificate(Collection<X509Certificate> candidates) {
        for (X509Certificate candidate : candidates) {
            try {
                if (signerInfo.getSID().match(new X509CertificateHolder(candidate.getEncoded()))) {
                    return new JcaX509CertificateConverter().setProvider(CAdESSignature.BC)
                            .getCertificate(new X509CertificateHolder(candidate.getEncoded()));
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** The signing-certificate(-v2) attribute must name the certificate that verified the signature. */
    private void checkSigningCertificate(X509Certificate signerCert) throws Exception {
        Attribute v2 = signed(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        Attribute v1 = signed(PKCSObjectIdentifiers.id_aa_signingCertificate);
        byte[] expected;
        byte[] actual;
        if (v2 != null) {
            ESSCertIDv2 id = SigningCertificateV2.getInstance(v2.getAttrValues().getObjectAt(0)).getCerts()[0];
            expected = id.getCertHash();
            actual = CAdESSignature.hash(id.getHashAlgorithm().getAlgorithm(), signerCert.getEncoded());
        } else if (v1 != null) {
            ESSCertID id = SigningCertificate.getInstance(v1.getAttrValues().getObjectAt(0)).getCerts()[0];
            expected = id.getCertHash();
            actual = CAdESSignature.hash(OIWObjectIdentifiers.idSHA1, signerCert.getEncoded());
        } else {
            return;
        }
        if (!Arrays.equals(expected, actual)) {
            throw new CAdESException("The signing certificate attribute does not match the signer's certificate", 0);
        }
    }

    /** CAdES-X Long Type 1: every reference has its value, and the OCSP answer is valid and says the certificate is good. */
    private void checkLongValues(X509Certificate signerCert, Set<X509Certificate> known) throws Exception {
        for (ASN1Encodable ref : ASN1Sequence.getInstance(unsigned(PKCSObjectIdentifiers.id_aa_ets_certificateRefs).getAttrValues().getObjectAt(0))) {
            OtherCertID id = OtherCertID.getInstance(ref);
            boolean found = false;
            for (X509Certificate certificate : certificates) {
                found |= Arrays.equals(id.getCertHash(), CAdESSignature.hash(id.getAlgorithmHash().getAlgorithm(), certificate.getEncoded()));
            }
            if (!found) {
                throw new CAdESException("A certificate reference has no certificate value", 0);
            }
        }

        BasicOCSPResponse[] ocspValues = revocationValues().getOcspVals();
        if (ocspValues == null || ocspValues.length == 0) {
            throw new CAdESException("The revocation values have no OCSP answer", 0);
        }
        CompleteRevocationRefs refs = CompleteRevocationRefs.getInstance(unsigned(PKCSObjectIdentifiers.id_aa_ets_revocationRefs).getAttrValues().getObjectAt(0));
        for (BasicOCSPResponse value : ocspValues) {
            boolean referenced = false;
            for (CrlOcspRef ref : refs.getCrlOcspRefs()) {
                if (ref.getOcspids() == null) continue;
                for (OcspResponsesID id : ref.getOcspids().getOcspResponses()) {
                    ASN1ObjectIdentifier algorithm = id.getOcspRepHash().getHashAlgorithm().getAlgorithm();
                    referenced |= Arrays.equals(id.getOcspRepHash().getHashValue(), CAdESSignature.hash(algorithm, value.getEncoded()));
                }
            }
            if (!referenced) {
                throw new CAdESException("An OCSP answer is not referenced", 0);
            }
        }
        X509Certificate issuer = CAdESSignature.findIssuer(signerCert, known);
        CAdESSignature.checkOcsp(new BasicOCSPResp(ocspValues[0]), signerCert, issuer);
    }

    private static void checkImprint(TimeStampToken token, byte[] data, String what) throws Exception {
        byte[] expected = CAdESSignature.hash(token.getTimeStampInfo().getMessageImprintAlgOID(), data);
        if (!Arrays.equals(expected, token.getTimeStampInfo().getMessageImprintDigest())) {
            throw new CAdESException("The " + what + " time stamp does not match the signature", 0);
        }
    }

    /** The time-stamp token of the attribute, its signature checked with the TSA certificate it carries. */
    private static TimeStampToken token(Attribute attribute) throws Exception {
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
        Collection<X509CertificateHolder> tsaCerts = token.getCertificates().getMatches(token.getSID());
        if (tsaCerts.isEmpty()) {
            throw new CAdESException("The time stamp carries no TSA certificate", 0);
        }
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CAdESSignature.BC).build(tsaCerts.iterator().next()));
        return token;
    }

    private RevocationValues revocationValues() {
        Attribute attribute = unsigned(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
        return attribute == null ? null : RevocationValues.getInstance(attribute.getAttrValues().getObjectAt(0));
    }

    private Attribute signed(ASN1ObjectIdentifier oid) {
        AttributeTable table = signerInfo.getSignedAttributes();
        return table == null ? null : table.get(oid);
    }

    private Attribute unsigned(ASN1ObjectIdentifier oid) {
        AttributeTable table = signerInfo.getUnsignedAttributes();
        return table == null ? null : table.get(oid);
    }
}
