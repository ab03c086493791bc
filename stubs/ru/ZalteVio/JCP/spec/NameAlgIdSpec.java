// Stand-in for CryptoPro JCP ru.CryptoPro.JCP.spec.NameAlgIdSpec: key parameter set OID and the container name ("\\.\HDIMAGE\alias").
package ru.ZalteVio.JCP.spec;

import java.security.spec.AlgorithmParameterSpec;

import ru.ZalteVio.JCP.params.OID;

public class NameAlgIdSpec implements AlgorithmParameterSpec {
    private final OID oid;
    private final String name;

    public NameAlgIdSpec(OID oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    public OID getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }
}
