/*
 * Builds signed CAdES attributes and maps a signature standard name to a CAdESParameters type. The
 * OID returned by getContentTimestampOid is the one addSigningTimeAttributeCades looks for in its
 * list before it asks the timestamp service for a token over the file.
 */
package com.allevia.sign;

import com.allevia.verify.CAdESAnalyzer;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import ru.ZalteVio.CAdES.CAdESParameters;

/**
 * Подписываемые атрибуты и тип подписи CAdES.
 */
public class SignAttributeHelper {

    /**
     * Candidate types, checked in this order by getCAdESType; the first one whose name matches
     * wins.
     */
    private static final int[] CADES_TYPES = {
            CAdESParameters.CAdES_BES,
            CAdESParameters.CAdES_T,
            CAdESParameters.CAdES_C,
            CAdESParameters.CAdES_X_Long_Type_1,
            CAdESParameters.CAdES_A
    };

    /**
     * OID дополнительного подписываемого атрибута: штамп времени на данные,
     * если он запрошен, иначе null.
     */
    public ASN1ObjectIdentifier getContentTimestampOid(String signStandart, boolean signTimestamp, boolean signTimestampData) {
        // Only the data-timestamp flag decides the result.
        if (signTimestampData) {
            return PKCSObjectIdentifiers.id_aa_ets_contentTimestamp;
        }
        return null;
    }

    /**
     * Таблица подписываемых атрибутов: время подписи и, если запрошен,
     * штамп времени на данные от службы штампов времени.
     */
    public AttributeTable addSigningTimeAttributeCades(List<ASN1ObjectIdentifier> listOid, TimeStampService tsp, File file) throws Exception {
        ASN1EncodableVector attributes = new ASN1EncodableVector();

        for (ASN1ObjectIdentifier oid : listOid) {
            if (PKCSObjectIdentifiers.pkcs_9_at_signingTime.equals(oid)) {
                // Signing time is the current clock at the moment the table is built.
                attributes.add(new Attribute(oid, new DERSet(new Time(new Date()))));
            } else if (PKCSObjectIdentifiers.id_aa_ets_contentTimestamp.equals(oid)) {
                // The service's token is stored as its CMS SignedData structure; tsp is used only
                // in this branch, so it is not touched when the list lacks this OID.
                attributes.add(new Attribute(oid,
                        new DERSet(tsp.getTimeStampToken(file).toCMSSignedData().toASN1Structure())));
            }
        }

        // OIDs other than these two are skipped, so an empty or unrelated list gives an empty
        // table.
        return new AttributeTable(attributes);
    }

    /**
     * Тип подписи CAdESParameters, названный стандартом (обратное к CAdESAnalyzer.detectCadesType).
     * CAdES-BES со штампом времени на подпись есть CAdES-T.
     */
    public int getCAdESType(String signStandart, boolean signTimestamp, boolean signTimestampData) throws Exception {
        // Null is treated as an empty name, and surrounding spaces are ignored.
        String standard = signStandart == null ? "" : signStandart.trim();

        for (int type : CADES_TYPES) {
            CAdESAnalyzer.CAdESType named = CAdESAnalyzer.detectCadesType(type);
            // Matches either the type's toString or its enum constant name, ignoring case.
            if (named.toString().equalsIgnoreCase(standard) || named.name().equalsIgnoreCase(standard)) {
                // Example: a standard naming the CAdES_BES type gives CAdES_T when signTimestamp
                // is true and CAdES_BES when it is false.
                if (type == CAdESParameters.CAdES_BES && signTimestamp) {
                    return CAdESParameters.CAdES_T;
                }
                return type;
            }
        }

        throw new Exception("Unknown signature standard: " + signStandart);
    }
}
