// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1PrintableString).
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERPrintableString;

public class Asn1PrintableString extends Asn1CharString {

    public ASN1Primitive toBC() {
        return new DERPrintableString(value);
    }
}
