/*
 * Maps an integer signature-level code onto the CAdESType enum, whose constants print as readable
 * labels. A null code, or one equal to none of the five checked constants, yields CMS.
 */
package com.allevia.verify;

import ru.ZalteVio.CAdES.CAdESParameters;

public final class CAdESAnalyzer {
    private CAdESAnalyzer() {}

    public static CAdESType detectCadesType(Integer cadesType) {
        if (cadesType == null) {
            return CAdESType.CMS;
        }

        // Values are compared with equals, so whether the Integer objects are the same instance
        // does not matter. Branches run in this order and the first equal constant wins.
        if (cadesType.equals(CAdESParameters.CAdES_A)) {
            return CAdESType.CAdES_A;
        } else if (cadesType.equals(CAdESParameters.CAdES_X_Long_Type_1)) {
            return CAdESType.CAdES_X_Long_Type_1;
        } else if (cadesType.equals(CAdESParameters.CAdES_C)) {
            return CAdESType.CAdES_C;
        } else if (cadesType.equals(CAdESParameters.CAdES_T)) {
            return CAdESType.CAdES_T;
        } else if (cadesType.equals(CAdESParameters.CAdES_BES)) {
            return CAdESType.CAdES_BES;
        } else {
            return CAdESType.CMS;
        }
    }

    public enum CAdESType {
        //      CMS (Cryptographic Message Syntax)
        CMS("CMS"),

        //      CAdES-BES (Basic Electronic Signature)
        CAdES_BES("CAdES-BES"),

        //      CAdES-T (Timestamp)
        CAdES_T("CAdES-T"),

        //      CAdES-C (Complete)
        CAdES_C("CAdES-C"),

        //      CAdES-X Long Type 1 (Extended Long)
        CAdES_X_Long_Type_1("CAdES-X Long Type 1"),

        //      CAdES-A (Archival)
        CAdES_A("CAdES-A");

        private final String value;

        CAdESType(String value) {
            this.value = value;
        }

        /**
         * Returns the label rather than the constant name, so CAdES_X_Long_Type_1 prints as
         * CAdES-X Long Type 1.
         */
        public String toString() {
            return value;
        }
    }
}
