/*
 * Extracts timestamp tokens and X.509 certificates from CMS signature structures with Bouncy
 * Castle. extractTimeStampToken builds a TimeStampToken from the first value of a timestamp
 * attribute; on any failure it logs and returns null. The two certificate methods read either the
 * certValues unsigned attribute or the SignedData certificate store and convert entries through
 * the BC provider. They skip entries that fail and return a list that may be empty. All methods
 * are static and share no state.
 */
package com.allevia.verify;

import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

/**
 * Вспомогательный класс для работы с метками времени CMS.
 */
public class CmsTimestampHelper {
    private CmsTimestampHelper() {
    }

    /**
     * Извлекает токен метки времени из атрибута.
     */
    public static TimeStampToken extractTimeStampToken(Attribute timestampAttr) {
        TimeStampToken token;
        // A null attribute, an empty value set, or contents that are not a valid timestamp all
        // throw inside this block and end in the logged null return below.
        try {
            ContentInfo contentInfo;
            // Only the first value is read; any further values in the attribute are ignored.
            ASN1Encodable openValue = timestampAttr.getAttrValues().getObjectAt(0);
            if (openValue instanceof ContentInfo) {
                contentInfo = (ContentInfo) openValue;
            } else if (openValue instanceof ASN1OctetString) {
                ASN1OctetString octetString = (ASN1OctetString) openValue;
                // The octet string's bytes are decoded as an encoded ContentInfo.
                contentInfo = ContentInfo.getInstance(octetString.getOctets());
            } else {
                contentInfo = ContentInfo.getInstance(openValue);
            }
            token = new TimeStampToken(contentInfo);
        } catch (Exception e) {
            String exceptionStack = Common.convertStackTraceToString(e);
            // Failure is logged at ERROR with the message and stack text, then null is returned,
            // so callers must check for null.
            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), exceptionStack);
            return null;
        }
        return token;
    }

    /**
     * Извлекает сертификаты CertValues из unsigned attributes.
     */
    public static List<X509Certificate> getCertValuesFromUnsignedAttributes(AttributeTable unsignedAttrs) {
        // This list is never null: every early return below hands it back empty.
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();

        if (unsignedAttrs == null) {
            return certificates;
        }

        Attribute certValuesAttr = unsignedAttrs.get(PKCSObjectIdentifiers.id_aa_ets_certValues);
        if (certValuesAttr == null) {
            return certificates;
        }

        ASN1Set certValuesSet = certValuesAttr.getAttrValues();
        if (certValuesSet == null || certValuesSet.size() == 0) {
            return certificates;
        }

        // Сертификаты могут быть в разных форматах:
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("BC");

        // One converter bound to the BC provider is reused for every value. A value that fails at
        // any step is skipped by the outer catch without affecting the rest.
        for (int i = 0; i < certValuesSet.size(); i++) {
            try {
                ASN1Encodable certEncodable = certValuesSet.getObjectAt(i);
                // Normalising to the primitive lets the instanceof checks see the underlying
                // SEQUENCE or SET.
                ASN1Primitive certPrimitive = certEncodable.toASN1Primitive();

                // Попробуем несколько вариантов парсинга
                if (certPrimitive instanceof ASN1Sequence) {
                    // Формат 1: SEQUENCE of Certificate
                    ASN1Sequence certSequence = (ASN1Sequence) certPrimitive;
                    // Each element is parsed on its own, so an unreadable element drops only
                    // itself and the certificates already added stay in the list.
                    for (int j = 0; j < certSequence.size(); j++) {
                        try {
                            ASN1Encodable certObj = certSequence.getObjectAt(j);
                            Certificate certStruct = Certificate.getInstance(certObj);
                            certificates.add(converter.getCertificate(new X509CertificateHolder(certStruct)));
                        } catch (Exception e) {
                            // пропускаем сертификат, который не удалось разобрать
                        }
                    }
                } else if (certPrimitive instanceof ASN1Set) {
                    // Формат 2: SET of Certificate
                    ASN1Set certSet = (ASN1Set) certPrimitive;
                    for (int j = 0; j < certSet.size(); j++) {
                        try {
                            ASN1Encodable certObj = certSet.getObjectAt(j);
                            Certificate certStruct = Certificate.getInstance(certObj);
                            certificates.add(converter.getCertificate(new X509CertificateHolder(certStruct)));
                        } catch (Exception e) {
                            // пропускаем сертификат, который не удалось разобрать
                        }
                    }
                } else {
                    // Формат 3: Самостоятельный Certificate (OCTET STRING или напрямую)
                    Certificate certStruct = Certificate.getInstance(certEncodable);
                    // If this single value cannot be read as a certificate, the outer catch skips
                    // it.
                    certificates.add(converter.getCertificate(new X509CertificateHolder(certStruct)));
                }
            } catch (Exception e) {
                // пропускаем значение, которое не удалось разобрать
            }
        }

        return certificates;
    }

    /**
     * Извлекает сертификаты из CMSSignedData (certificate store).
     */
    public static List<X509Certificate> getCertsFromCMSSignedData(CMSSignedData cmsData) {
        // cmsData must not be null: the call below is outside any try and would throw.
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();

        Store certStore = cmsData.getCertificates();
        if (certStore == null) {
            return certificates;
        }

        // A null selector asks the store for every certificate it holds.
        @SuppressWarnings("unchecked") // Store используется без параметра типа
        Collection<X509CertificateHolder> certHolders = certStore.getMatches(null);

        if (certHolders == null || certHolders.isEmpty()) {
            return certificates;
        }

        for (X509CertificateHolder certHolder : certHolders) {
            try {
                // A fresh BC-bound converter is built for each holder; a conversion failure skips
                // only that certificate.
                certificates.add(new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder));
            } catch (Exception e) {
                // пропускаем сертификат, который не удалось преобразовать
            }
        }

        // Order follows the store's iteration order. An empty list means there is no store or no
        // certificate could be converted.
        return certificates;
    }
}
