// Stand-in for CryptoPro reprov ru.CryptoPro.reprov.x509.X509CRLImpl: an X509CRL with getCRLNumber() and an X500Name issuer.
package ru.ZalteVio.reprov.x509;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

public class X509CRLImpl extends X509CRL {
    private final X509CRL crl;

    private X509CRLImpl(X509CRL crl) {
        this.crl = crl;
    }

    public static X509CRLImpl toImpl(X509CRL crl) {
        return crl instanceof X509CRLImpl ? (X509CRLImpl) crl : new X509CRLImpl(crl);
    }

    /** The CRL number extension, or null. */
    public BigInteger getCRLNumber() throws IOException {
        byte[] value = crl.getExtensionValue(Extension.cRLNumber.getId());
        return value == null ? null : ASN1Integer.getInstance(X509ExtensionUtil.fromExtensionValue(value)).getValue();
    }

    public Principal getIssuerDN() {
        return new X500Name(crl.getIssuerX500Principal().getEncoded());
    }

    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key, sigProvider);
    }

    public int getVersion() {
        return crl.getVersion();
    }

    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return crl.getRevokedCertificate(serialNumber);
    }

    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return crl.getRevokedCertificates();
    }

    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    public byte[] getSignature() {
        return crl.getSignature();
    }

    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    public String toString() {
        return crl.toString();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }
}
