// Stand-in for the CryptoPro JCP ASN.1 type PKIX1Explicit88._commonName_Type (DirectoryString CHOICE).
// Teletex, universal and BMP strings are read as their text into an Asn1UTF8String (only decoding is used).
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1CharString;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1PrintableString;
import com.objsys.asn1j.runtime.Asn1UTF8String;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTF8String;

import java.io.IOException;

public class _commonName_Type extends Asn1Choice {
    public static final int _TELETEXSTRING = 1;
    public static final int _PRINTABLESTRING = 2;
    public static final int _UNIVERSALSTRING = 3;
    public static final int _UTF8STRING = 4;
    public static final int _BMPSTRING = 5;

    public void fromBC(ASN1Primitive primitive) throws IOException {
        Asn1CharString text = primitive instanceof DERPrintableString ? new Asn1PrintableString() : new Asn1UTF8String();
        text.fromBC(primitive);
        // Any string type outside these four, not only UniversalString, gets _UNIVERSALSTRING; a
        // strict DirectoryString decoder rejects types outside the choice.
        int id = primitive instanceof DERT61String ? _TELETEXSTRING
                : primitive instanceof DERPrintableString ? _PRINTABLESTRING
                : primitive instanceof DERUTF8String ? _UTF8STRING
                : primitive instanceof DERBMPString ? _BMPSTRING : _UNIVERSALSTRING;
        setElement(id, text);
    }
}
