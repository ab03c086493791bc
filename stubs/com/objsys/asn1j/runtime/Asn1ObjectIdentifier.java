// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1ObjectIdentifier).
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class Asn1ObjectIdentifier extends Asn1Type {
    public int[] value;

    public Asn1ObjectIdentifier() {
    }

    public Asn1ObjectIdentifier(int[] value) {
        this.value = value;
    }

    /** Dotted form, e.g. "2.5.4.3". */
    public String toDotted() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < value.length; i++) s.append(i == 0 ? "" : ".").append(value[i]);
        return s.toString();
    }

    public ASN1Primitive toBC() {
        return new ASN1ObjectIdentifier(toDotted());
    }

    public void fromBC(ASN1Primitive primitive) {
        String[] arcs = ASN1ObjectIdentifier.getInstance(primitive).getId().split("\\.");
        value = new int[arcs.length];
        for (int i = 0; i < arcs.length; i++) value[i] = Integer.parseInt(arcs[i]);
    }

    /** ASN1C's form: "{ 2 5 4 3 }". */
    public String toString() {
        StringBuilder s = new StringBuilder("{ ");
        for (int arc : value) s.append(arc).append(' ');
        return s.append('}').toString();
    }
}
