/*
 * Turns a timestamp attribute of a CMS signature into a JSON object for the React side.
 * getTimestampCmsInfo maps the attribute's OID to a TimestampType, gets the TimeStampToken through
 * CmsTimestampHelper, and copies its time, serial, accuracy and policy. It then looks for the TSA
 * certificate among the signer's CertValues and the token's certificate store, checks the token
 * signature with it, and attaches the certificate and its chain as built by the shared Utils.
 * Failures are logged and leave defaults in place instead of propagating, so callers may get a
 * partly filled object.
 */
package com.allevia.verify;

import com.allevia.Utils;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.facebook.react.bridge.ReactContext;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmsTimestampProcessor {
    // OIDs for timestamp types
    // 1.2.840.113549.1.9.16.2.20 - timestamp_content
    private static final String OID_TIMESTAMP_CONTENT = "1.2.840.113549.1.9.16.2.20";
    // 1.2.840.113549.1.9.16.2.14 - timestamp_signature
    private static final String OID_TIMESTAMP_SIGNATURE = "1.2.840.113549.1.9.16.2.14";
    // 1.2.840.113549.1.9.16.2.25 - timestamp_esc
    private static final String OID_TIMESTAMP_ESC = "1.2.840.113549.1.9.16.2.25";
    // 0.4.0.1733.2.4 - timestamp_archive
    private static final String OID_ARCHIVE_TIMESTAMP = "0.4.0.1733.2.4";

    /**
     * One Utils instance is shared by every call and is used only to turn the TSA certificate and
     * its chain into JSON.
     */
    private static final Utils utils = new Utils();

    // Enum для типов меток времени
    public enum TimestampType {
        CONTENT("CONTENT"),
        SIGNATURE("SIGNATURE"),
        ESC("ESC"),
        ARCHIVE("ARCHIVE"),
        /**
         * NONE is the fallback for any OID other than the four constants, and the string value is
         * what goes into the "type" field.
         */
        NONE("NONE");

        private final String value;

        TimestampType(String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }
    }

    /**
     * Извлекает информацию о метке времени из атрибута.
     */
    public static JSONObject getTimestampCmsInfo(Attribute timestampAttr, String currentOid, ReactContext reactContext) {
        // Returns null only when the attribute is null; in every other normal case an object comes
        // back, holding at least "type".
        JSONObject timestampJSONObject = new JSONObject();
        // The labelled block lets a missing token break straight to the return, so the caller gets
        // an object with "type" but no "status" or certificate keys.
        tokenInfo: {
        X509Certificate cert = null;
        boolean certStatus = false;
        if (timestampAttr == null) {
            return null;
        }
        // currentOid must be non-null: switching on a null String throws NullPointerException, and
        // only JSONException is caught below.
        try {
            // Определяем тип временной метки
            timestampJSONObject.put("type", getTimestampType(currentOid).toString());
            // Извлекаем информацию о метке времени
            TimeStampToken tst = CmsTimestampHelper.extractTimeStampToken(timestampAttr);
            if (tst == null) {
                break tokenInfo;
            }
            TimeStampTokenInfo tstInfo = tst.getTimeStampInfo();
            // verifyTime is the device clock when processing happens, as epoch milliseconds in a
            // string, recorded before any signature check.
            timestampJSONObject.put("verifyTime", String.valueOf(new Date().getTime()));
            Date genTime = tstInfo.getGenTime();
            if (genTime == null) {
                // время не доступно
                timestampJSONObject.put("time", "");
            } else {
                // преобразуем в UTC и конвертируем в миллисекунды от начала эпохи
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTime(genTime);
                // Epoch milliseconds do not depend on the calendar's zone, so this equals
                // genTime.getTime(); a genTime one second after the epoch gives "1000".
                timestampJSONObject.put("time", String.valueOf(cal.getTimeInMillis()));
            }
            if (tstInfo.getSerialNumber() == null) {
                timestampJSONObject.put("serialNumber", "");
            } else {
                // toByteArray is two's-complement and adds a leading 0x00 when the top bit is set:
                // serial 128 becomes {0x00, 0x80}, is cut to {0x80} and written as "80", and the
                // sign-1 constructor reads the rest as unsigned.
                byte[] serialBytes = tstInfo.getSerialNumber().toByteArray();
                // если первый байт == 0x00, это знаковый нулевой байт — обрезаем его
                if (serialBytes[0] == 0x00) {
                    serialBytes = Arrays.copyOfRange(serialBytes, 1, serialBytes.length);
                }
                BigInteger clean = new BigInteger(1, serialBytes);
                timestampJSONObject.put("serialNumber", clean.toString(16).toLowerCase());
            }
            // A missing accuracy or policy becomes an empty string, so both keys are present
            // whenever a token was found.
            timestampJSONObject.put("accuracy", tstInfo.getAccuracy() == null ? "" : formatAccuracy(tstInfo.getAccuracy()));
            timestampJSONObject.put("policyID", tstInfo.getPolicy() == null ? "" : tstInfo.getPolicy().getId());
            // Пытаемся найти сертификат TSA в токене метки времени
            JSONObject timestampCertificateJSONObject = new JSONObject();
            JSONArray timestampCertificateChainJSONArray = new JSONArray();
            // Извлекаем подписанные данные (CMSSignedData) из метки времени
            try {
                CMSSignedData cmsSignedData = tst.toCMSSignedData();
                // Получаем TSA подпись из CMS структуры
                Collection<SignerInformation> signers = cmsSignedData.getSignerInfos().getSigners();
                // Only the first signer of the token is considered; with no signers cert stays
                // null and status is false.
                if (!signers.isEmpty()) {
                    SignerInformation signerInfo = signers.iterator().next();
                    // The list starts with certificates from the signer's unsigned CertValues
                    // attribute, so when the same certificate appears twice the CertValues copy is
                    // matched first.
                    SignerId signerId = signerInfo.getSID();
                    // создаем коллекцию из всех доступных сертификатов
                    List<X509Certificate> certList = CmsTimestampHelper.getCertValuesFromUnsignedAttributes(signerInfo.getUnsignedAttributes());
                    // CertValues проверяются первыми, затем сертификаты
                    // из certificate store
                    certList.addAll(CmsTimestampHelper.getCertsFromCMSSignedData(cmsSignedData));
                    // найдем нужный сертификат в коллекции
                    for (X509Certificate certificate : certList) {
                        // Matching needs the issuer-and-serial form of SignerId; an id given only
                        // by subject key identifier has a null serial, nothing matches, and the
                        // token is reported without a certificate.
                        if (signerId.getSerialNumber() != null && signerId.getIssuer() != null) {
                            // The issuer is re-parsed as an X500Name so both sides of equals are
                            // the same BouncyCastle type.
                            X500Name issuerAsX500Name = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
                            if (signerId.getSerialNumber().equals(certificate.getSerialNumber()) &&
                                    issuerAsX500Name.equals(signerId.getIssuer())) {
                                cert = certificate;
                                break;
                            }
                        }
                    }
                    // Проверяем подпись метки времени.
                    if (cert != null) {
                        try {
                            // validate throws when the token signature or its link to cert fails,
                            // so certStatus turns true only when it returns normally.
                            tst.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
                            certStatus = true;
                        }
                        catch (Exception e) {
                            String exceptionStack = Common.convertStackTraceToString(e);
                            AppLogManager.getInstance().write(LogLevel.ERROR,
                                    "TSA certificate not found in token", exceptionStack);
                        }
                    }
                }
            } catch (Exception e) {
                String exceptionStack = Common.convertStackTraceToString(e);
                AppLogManager.getInstance().write(LogLevel.ERROR,
                        "Failed to extract TSA certificate: " + e.getMessage(), exceptionStack);
            }
            // Conversion runs even if validation failed, so a certificate can be reported with
            // status false; if it throws, the empty object and array created above are kept.
            if (cert != null) {
                try {
                    timestampCertificateJSONObject = utils.convertX509CertificateToJSONObject(cert,
                            "", "", "", reactContext);
                    timestampCertificateChainJSONArray = utils.getChainCerts(cert,
                            "", "", reactContext);
                } catch (Exception e) {
                    String exceptionStack = Common.convertStackTraceToString(e);
                    AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), exceptionStack);
                }
            }
            // status reflects only the token signature check, not the certificate chain.
            timestampJSONObject.put("status", certStatus);
            timestampJSONObject.put("certificate", timestampCertificateJSONObject);
            timestampJSONObject.put("certificateChain", timestampCertificateChainJSONArray);
        } catch (JSONException e) {
            // A JSONException leaves the object with whatever keys were put before it.
            String exceptionStack = Common.convertStackTraceToString(e);
            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), exceptionStack);
        }
        }
        return timestampJSONObject;
    }

    /**
     * These getters expose the same OID strings that getTimestampType recognises, so callers can
     * pick out timestamp attributes with them.
     */
    public static String getContentTimestampOid() {
        return OID_TIMESTAMP_CONTENT;
    }

    public static String getSignatureTimestampOid() {
        return OID_TIMESTAMP_SIGNATURE;
    }

    public static String getEscTimestampOid() {
        return OID_TIMESTAMP_ESC;
    }

    public static String getArchiveTimestampOid() {
        return OID_ARCHIVE_TIMESTAMP;
    }

    private static TimestampType getTimestampType(String oid) {
        // A String switch compares with equals; any OID other than the four constants maps to
        // NONE.
        switch (oid) {
            case OID_TIMESTAMP_CONTENT:
                return TimestampType.CONTENT;
            case OID_TIMESTAMP_SIGNATURE:
                return TimestampType.SIGNATURE;
            case OID_TIMESTAMP_ESC:
                return TimestampType.ESC;
            case OID_ARCHIVE_TIMESTAMP:
                return TimestampType.ARCHIVE;
            default:
                return TimestampType.NONE;
        }
    }

    /**
     * Форматирует точность временной метки.
     */
    private static String formatAccuracy(Accuracy accuracy) {
        // Each present field is appended with its unit and a trailing space that trim removes:
        // seconds 1 and millis 500 give "1 с 500 мс", and no fields give an empty string.
        StringBuilder sb = new StringBuilder();
        if (accuracy.getSeconds() != null) {
            sb.append(accuracy.getSeconds().getValue().intValue()).append(" с ");
        }
        if (accuracy.getMillis() != null) {
            sb.append(accuracy.getMillis().getValue().intValue()).append(" мс ");
        }
        if (accuracy.getMicros() != null) {
            sb.append(accuracy.getMicros().getValue().intValue()).append(" мкс");
        }
        return sb.toString().trim();
    }
}
