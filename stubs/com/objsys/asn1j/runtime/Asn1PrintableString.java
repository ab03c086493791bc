// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1PrintableString).
package com.objsys.asn1j.runtime;

public class Asn1PrintableString extends Asn1CharString {
}
