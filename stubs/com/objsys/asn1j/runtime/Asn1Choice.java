// Stand-in for the Objective Systems ASN1C Java runtime (com.objsys.asn1j.runtime.Asn1Choice).
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

public abstract class Asn1Choice extends Asn1Type {
    private int choiceID;
    private Asn1Type element;

    public int getChoiceID() {
        return choiceID;
    }

    public Asn1Type getElement() {
        return element;
    }

    public void setElement(int choiceID, Asn1Type element) {
        this.choiceID = choiceID;
        this.element = element;
    }

    public ASN1Primitive toBC() throws IOException {
        return element.toBC();
    }
}
