// Stand-in for the CryptoPro JCP ASN.1 type PKIX1Explicit88.Name (CHOICE { rdnSequence }).
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Choice;

import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

public class Name extends Asn1Choice {
    public static final int _RDNSEQUENCE = 1;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        RDNSequence rdnSequence = new RDNSequence();
        rdnSequence.fromBC(primitive);
        setElement(_RDNSEQUENCE, rdnSequence);
    }
}
