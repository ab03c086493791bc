// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1DerEncodeBuffer): DER encoding.
package com.objsys.asn1j.runtime;

public class Asn1DerEncodeBuffer extends Asn1BerEncodeBuffer {
}
