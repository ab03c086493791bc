/*
 * Reads the OCSP response embedded in a CMS signer's unsigned revocation-values attribute and
 * reports it as JSON. getOcspInfoFromSigner takes the first OCSP response and picks the single
 * response whose serial matches the signer's. It records that entry's status and update time,
 * whether the response signature verifies with the first embedded certificate, and that
 * certificate with its chain from the shared Utils. With no attribute, no OCSP values or no
 * matching entry the object stays empty, and any exception is logged and the object is returned as
 * filled so far.
 */
package com.allevia.verify;

import com.allevia.Utils;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.facebook.react.bridge.ReactContext;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class OcspResponseProcessor {
    /**
     * Private constructor, because the class holds only static members.
     */
    private OcspResponseProcessor() {}
    /**
     * Attribute type used as the key when looking up the signer's unsigned attributes.
     */
    public static final String OID_REVOCATION_VALUES = "1.2.840.113549.1.9.16.2.24";

    /**
     * Shared Utils instance used to turn the responder certificate and its chain into JSON.
     */
    private static final Utils utils = new Utils();


    public static JSONObject getOcspInfoFromSigner(
            SignerInformation signer,
            ReactContext reactContext
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Unsigned attributes can be absent, so a null table skips straight to the empty
            // result.
            AttributeTable attributeTable = signer.getUnsignedAttributes();
            Attribute attribute;
            if (
                    attributeTable != null &&
                    (attribute = attributeTable.get(new ASN1ObjectIdentifier(OID_REVOCATION_VALUES))) != null
            ) {
                ASN1Set asn1Set = attribute.getAttrValues();
                // Only the first value of the attribute is read, and within it only the first OCSP
                // response.
                RevocationValues revocationValues = RevocationValues.getInstance(asn1Set.getObjectAt(0));
                BasicOCSPResponse[] basicOCSPResponses = revocationValues.getOcspVals();
                if (basicOCSPResponses != null && basicOCSPResponses.length != 0) {
                    BasicOCSPResp basicOCSPResponse = new BasicOCSPResp(basicOCSPResponses[0]);
                    SingleResp[] singleResponses = basicOCSPResponse.getResponses();
                    SingleResp singleResponse = null;
                    // берём ответ о сертификате подписанта, а не первый в списке
                    for (SingleResp response : singleResponses) {
                        // The match is on serial number alone, with no issuer comparison; if the
                        // signer id has no serial, equals returns false for every entry.
                        if (response.getCertID().getSerialNumber().equals(signer.getSID().getSerialNumber())) {
                            singleResponse = response;
                            break;
                        }
                    }
                    if (singleResponse != null) {
                        // BouncyCastle represents a good status as CertificateStatus.GOOD, which
                        // is null, so the identity test works; revoked and unknown both give
                        // false.
                        jsonObject.put("SRStatus", (singleResponse.getCertStatus() == CertificateStatus.GOOD));
                        Date thisUpdate = singleResponse.getThisUpdate();
                        if (thisUpdate != null) {
                            jsonObject.put("time", String.valueOf(thisUpdate.getTime()));
                            // Both time keys are set only when thisUpdate exists.
                            jsonObject.put("verifyTime", String.valueOf(new Date().getTime()));
                        }
                        boolean signStatus;
                        try {
                            if (
                                    basicOCSPResponse.getCerts() != null &&
                                    basicOCSPResponse.getCerts().length > 0
                            ) {
                                // The signature is checked against the first embedded
                                // certificate's public key; no embedded certificates, or any
                                // exception in conversion or verification, yields false.
                                X509Certificate ocspCert = new JcaX509CertificateConverter()
                                        .setProvider("BC")
                                        .getCertificate(basicOCSPResponse.getCerts()[0]);
                                signStatus = basicOCSPResponse
                                        .isSignatureValid(
                                                new JcaContentVerifierProviderBuilder()
                                                        .setProvider("BC")
                                                        .build(ocspCert.getPublicKey())
                                                );
                            } else {
                                signStatus = false;
                            }
                        } catch (Exception e) {
                            signStatus = false;
                        }
                        jsonObject.put("signStatus", signStatus);
                        X509Certificate cert;
                        boolean certStatus = false;
                        // certJSONObject stays null when the response carries no certificates.
                        JSONObject certJSONObject = null;
                        JSONArray certChainJSONArray = new JSONArray();

                        try {
                            JcaX509CertificateConverter converter =
                                    new JcaX509CertificateConverter().setProvider("BC");

                            // Берём сертификат ответчика: первый в ответе, им выше проверена подпись ответа
                            for (X509CertificateHolder certHolder :
                                    basicOCSPResponse.getCerts()) {

                                // The break below means only the first certificate is converted,
                                // the same one used for the signature check.
                                cert = converter.getCertificate(certHolder);

                                // по нему строим цепочку
                                certJSONObject =
                                        utils.convertX509CertificateToJSONObject(cert, "", "","", reactContext);

                                certChainJSONArray = utils.getChainCerts(cert, "","", reactContext);

                                // certStatus reads the chainBuilding field that the Utils
                                // conversion put into certJSONObject; only the value 1 counts, and
                                // a missing field reads as 0.
                                certStatus = certJSONObject.optInt("chainBuilding", 0) == 1;
                                break;
                            }

                        } catch (Exception e) {
                            String exceptionStack = Common.convertStackTraceToString(e);
                            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), exceptionStack);
                        }

                        // These keys are written even if conversion failed, with false and the
                        // initial null or empty array.
                        jsonObject.put("certStatus", certStatus);
                        jsonObject.put("certificate", certJSONObject);
                        jsonObject.put("certificateChain", certChainJSONArray);
                    }
                }
            }
        } catch (Exception e) {
            String exceptionStack = Common.convertStackTraceToString(e);
            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), exceptionStack);
        }
        return jsonObject;
    }

}
