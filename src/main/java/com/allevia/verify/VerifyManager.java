/*
 * Checks CMS/CAdES signatures stored in files and reports the results, either as a JSON report per
 * signer or as one yes/no answer. getSignInfo and verify both hand file opening and
 * detached-content handling to VerifyStreamHelper.verify, then pass it a callback that walks the
 * signers it found. getSignInfo gathers each signer's certificate, chain, signing time,
 * timestamps, OCSP data and status flags. verify stops at the first signer that fails. unSign and
 * isDetachedMessage use the inherited CMS parser helper instead. Only CMS, CAdES-BES and CAdES-C
 * signatures must also have a valid certificate chain.
 */
package com.allevia.verify;

import com.allevia.Utils;
import com.allevia.cms.CmsManager;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ZalteVio.CAdES.CAdESSigner;

public class VerifyManager extends CmsManager {

    /**
     * One Utils instance serves every call; it turns certificates into JSON and fetches their
     * chains.
     */
    private final Utils utils = new Utils();

    /**
     * Returns one JSON object per entry of the response's signers array, in that order.
     */
    public JSONArray getSignInfo(
            String filePathToVerify,
            String filePathReceivedSignedMessage,
            String signedMessageInEncoding,
            ReactContext reactContext
    ) throws Exception {
        return VerifyStreamHelper.verify(
                filePathToVerify,
                filePathReceivedSignedMessage,
                signedMessageInEncoding,
                cAdESVerifyResponse -> {
                    JSONArray result = new JSONArray();
                    for (CAdESSigner signer : cAdESVerifyResponse.signers) {
                        JSONObject sign = new JSONObject();

                        SignerInformation signerInformation = signer.getSignerInfo();
                        X509Certificate x509Certificate = getSignerCertificate(signer);
                        JSONObject signStatus = new JSONObject();
                        JSONObject signerCertificate = utils.convertX509CertificateToJSONObject(x509Certificate, "", "", "",
                                reactContext);
                        sign.put("certificate", signerCertificate);

                        // If the chain lookup fails, the chain becomes an empty array, so the
                        // signer's report is still built.
                        JSONArray signerCertificateChain;
                        try {
                            signerCertificateChain = this.utils.getChainCerts(x509Certificate, "", "", reactContext);
                        } catch (Exception e) {
                            signerCertificateChain = new JSONArray();
                        }
                        sign.put("certificateChain", signerCertificateChain);

                        // The detected type decides below whether chain validity counts toward
                        // isValid.
                        CAdESAnalyzer.CAdESType signType = CAdESAnalyzer.detectCadesType(signer.getSignatureType());

                        // Either epoch milliseconds as a string, or an empty string when no
                        // signing time can be read.
                        String signingTime = getSigningTime(signerInformation);
                        signStatus.put("signingTime", signingTime);

                        // certIsValid becomes true only if signer.verify, using the signature's
                        // embedded certificates and CRLs, completes without throwing; any
                        // exception leaves it false.
                        boolean certIsValid = false;
                        try {
                            signer.verify(signer.getSignatureCertificates(), signer.getSignatureCRLs());
                            certIsValid = true;
                        } catch (Exception ignored) {
                        }

                        // A separate cryptographic check of the signer information. It is reported
                        // as isValidSign but does not affect isValid.
                        boolean mathSignatureIsValid = this.verifyMathSignature(signerInformation, x509Certificate);

                        JSONArray timestamps = this.getTimestampInfo(signerInformation, reactContext);
                        sign.put("timestamp", timestamps);

                        JSONObject ocspInfo = OcspResponseProcessor.getOcspInfoFromSigner(signerInformation,
                                reactContext);
                        sign.put("ocsp", ocspInfo);

                        // Chain validity starts from the certificate JSON's chainBuilding value
                        // being 1. OCSP data replaces it only when SRStatus is present and both
                        // signStatus and certStatus are true. For example, chainBuilding 0 with
                        // all three OCSP flags true gives true.
                        boolean isCertChainValid = signerCertificate.optInt("chainBuilding", 0) == 1;
                        if (ocspInfo.has("SRStatus") && ocspInfo.optBoolean("signStatus", false)
                                && ocspInfo.optBoolean("certStatus", false)) {
                            isCertChainValid = ocspInfo.optBoolean("SRStatus", false);
                        }

                        boolean needVerifyChain = this.needToVerifyChain(signType);

                        signStatus.put("isValidSign", mathSignatureIsValid);
                        signStatus.put("isCertChainValid", isCertChainValid);
                        // For CMS, CAdES-BES and CAdES-C, both checks must pass; other types
                        // depend only on certIsValid. For example, a CAdES_BES signer with
                        // certIsValid true and an invalid chain gets isValid false.
                        boolean isValid;
                        if (needVerifyChain) {
                            isValid = certIsValid && isCertChainValid;
                        } else {
                            isValid = certIsValid;
                        }
                        signStatus.put("isValid", isValid);
                        signStatus.put("certificateStatus", isCertChainValid);

                        sign.put("signStatus", signStatus);
                        // The verification moment is recorded as current epoch milliseconds, in
                        // string form.
                        sign.put("verifyTime", String.valueOf(new Date().getTime()));
                        sign.put("type", signType.toString());
                        sign.put("isDetached", cAdESVerifyResponse.isDetached);

                        result.put(sign);
                    }
                    return result;
                }
        );
    }

    /**
     * Returns false at the first signer whose check fails. If the signers array is empty, the loop
     * never runs and the result is true.
     */
    public boolean verify(String filePathToVerify, String filePathReceivedSignedMessage, String signedMessageInEncoding, ReactContext reactContext) throws Exception {
        return (boolean) VerifyStreamHelper.verify(
                filePathToVerify,
                filePathReceivedSignedMessage,
                signedMessageInEncoding,
                cAdESVerifyResponse -> {
                    for (CAdESSigner signer : cAdESVerifyResponse.signers) {
                        CAdESAnalyzer.CAdESType signType = CAdESAnalyzer.detectCadesType(signer.getSignatureType());

                        try {
                            signer.verify(signer.getSignatureCertificates(), signer.getSignatureCRLs());
                        } catch (Exception e) {
                            return false;
                        }

                        if (this.needToVerifyChain(signType)) {
                            X509Certificate x509Certificate = getSignerCertificate(signer);
                            // Builds the chain afresh and reads chainBuilding as a Boolean. A
                            // missing key fails the same way as false.
                            Boolean isChainValid = (Boolean) Utils.buildChain(x509Certificate, reactContext).get(
                                    "chainBuilding");
                            if (isChainValid == null || isChainValid.equals(false)) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
        );
    }

    /**
     * Writes the encapsulated content without its signature. A detached signature has no content
     * inside it, so it is rejected.
     */
    public void unSign(String filePathToSigned, String filePathToSave, String inEncoding) throws Exception {
        this.withCmsParser(new File(filePathToSigned), inEncoding, cmsSignedDataParser -> {
            if (this.isDetachedSignature(cmsSignedDataParser)) {
                throw new Exception("It is impossible to remove the signature with the detached signature.");
            }
            this.saveContentToFile(cmsSignedDataParser.getSignedContent(), filePathToSave);
            return null;
        });
    }

    public boolean isDetachedMessage(String filePathToSigned, String inEncoding) throws Exception {
        return (boolean) this.withCmsParser(new File(filePathToSigned), inEncoding, this::isDetachedSignature);
    }

    /**
     * Reads the first value of the signing-time signed attribute. It returns an empty string when
     * there are no signed attributes, no such attribute, an empty value set, or any parse error.
     */
    private String getSigningTime(SignerInformation signerInfo) {
        String signingTimeMillis = "";
        try {
            AttributeTable table = signerInfo.getSignedAttributes();
            if (table == null) {
                return signingTimeMillis;
            }
            Attribute signingTime = table.get(CMSAttributes.signingTime);
            if (signingTime == null) {
                return signingTimeMillis;
            }
            ASN1Set attributesData = signingTime.getAttrValues();
            if (attributesData == null || attributesData.size() == 0) {
                return signingTimeMillis;
            }
            Time time = Time.getInstance(attributesData.getObjectAt(0));
            signingTimeMillis = String.valueOf(time.getDate().getTime());
        } catch (Exception ignore) {
        }
        return signingTimeMillis;
    }

    /**
     * Prefers the certificate the signer already holds. Otherwise it searches the embedded
     * certificates for the issuer and serial number in the signer ID, and then falls back to the
     * first certificate the set yields. If none is found, the result is null.
     */
    private X509Certificate getSignerCertificate(CAdESSigner signer) throws Exception {
        X509Certificate cert = signer.getSignerCertificate();

        if (cert == null) {
            Set<X509Certificate> certs = signer.getSignatureCertificates();
            SignerInformation signerInfo = signer.getSignerInfo();
            SignerId sid = signerInfo != null ? signerInfo.getSID() : null;
            if (sid != null && sid.getSerialNumber() != null && sid.getIssuer() != null) {
                for (X509Certificate candidate : certs) {
                    // The certificate's issuer is re-encoded as an X500Name so it can be compared
                    // with the signer ID's issuer, which has that type.
                    X500Name certIssuer = X500Name.getInstance(
                            candidate.getIssuerX500Principal().getEncoded()
                    );
                    if (sid.getSerialNumber().equals(candidate.getSerialNumber())
                            && sid.getIssuer().equals(certIssuer)) {
                        return candidate;
                    }
                }
            }
            // Reached when the signer ID is incomplete or matches no certificate. Which
            // certificate comes first depends on the set's iteration order.
            if (!certs.isEmpty()) {
                cert = certs.iterator().next();
            }
        }

        return cert;
    }

    /**
     * Returns false for null inputs and for any exception, including a missing "BC" provider. True
     * means the signature over the signed attributes or content verifies with this certificate's
     * key.
     */
    private boolean verifyMathSignature(SignerInformation signerInformation, X509Certificate x509Certificate) {
        try {
            if (signerInformation != null && x509Certificate != null) {
                SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder()
                        .setProvider("BC").build(x509Certificate);
                return signerInformation.verify(verifier);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists the signature types whose validity also depends on the certificate chain.
     */
    private boolean needToVerifyChain(CAdESAnalyzer.CAdESType signType) {
        return signType == CAdESAnalyzer.CAdESType.CMS
                || signType == CAdESAnalyzer.CAdESType.CAdES_BES
                || signType == CAdESAnalyzer.CAdESType.CAdES_C;
    }

    /**
     * Collects up to four timestamps in a fixed order: the content timestamp from the signed
     * attributes, then the signature, ESC and archive timestamps from the unsigned attributes.
     * Each one is added only if the processor returns a non-null object.
     */
    private JSONArray getTimestampInfo(SignerInformation signerInformation, ReactContext reactContext) {
        JSONArray tss = new JSONArray();
        try {
            AttributeTable attributeTable = signerInformation.getSignedAttributes();

            if (attributeTable != null) {
                String contentTimestampOid = CmsTimestampProcessor.getContentTimestampOid();
                Attribute contentTimestamp = attributeTable.get(new ASN1ObjectIdentifier(contentTimestampOid));

                if (contentTimestamp != null) {
                    JSONObject tsInfo = CmsTimestampProcessor.getTimestampCmsInfo(
                            contentTimestamp,
                            contentTimestampOid,
                            reactContext
                    );
                    if (tsInfo != null) {
                        tss.put(tsInfo);
                    }
                }
            }

            // The same variable is reused for the unsigned attributes; all three remaining
            // timestamp types are looked up here.
            attributeTable = signerInformation.getUnsignedAttributes();

            if (attributeTable != null) {
                String signatureTsOid = CmsTimestampProcessor.getSignatureTimestampOid();
                Attribute signatureTimestamp = attributeTable.get(new ASN1ObjectIdentifier(signatureTsOid));
                if (signatureTimestamp != null) {
                    JSONObject tsInfo = CmsTimestampProcessor.getTimestampCmsInfo(
                            signatureTimestamp,
                            signatureTsOid,
                            reactContext
                    );
                    if (tsInfo != null) {
                        tss.put(tsInfo);
                    }
                }

                String escTimestampOid = CmsTimestampProcessor.getEscTimestampOid();
                Attribute escTimestamp = attributeTable.get(new ASN1ObjectIdentifier(escTimestampOid));
                if (escTimestamp != null) {
                    JSONObject tsInfo = CmsTimestampProcessor.getTimestampCmsInfo(
                            escTimestamp,
                            escTimestampOid,
                            reactContext
                    );
                    if (tsInfo != null) {
                        tss.put(tsInfo);
                    }
                }

                String archiveTimestampOid = CmsTimestampProcessor.getArchiveTimestampOid();
                Attribute archiveTimestamp = attributeTable.get(new ASN1ObjectIdentifier(archiveTimestampOid));
                if (archiveTimestamp != null) {
                    JSONObject tsInfo = CmsTimestampProcessor.getTimestampCmsInfo(
                            archiveTimestamp,
                            archiveTimestampOid,
                            reactContext
                    );
                    if (tsInfo != null) {
                        tss.put(tsInfo);
                    }
                }
            }
        } catch (Exception e) {
            String traceLog = Common.convertStackTraceToString(e);
            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), traceLog);
        }
        return tss;
    }
}
