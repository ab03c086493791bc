// Part of the CryptoPro JCSP stand-in: KeyStore "PFXSTORE", PKCS#12 through BouncyCastle's "PKCS12" store.
// BouncyCastle has no GOST PFX password protection, so the file is protected with BouncyCastle's PBE (3DES/RC2, SHA-1 MAC).
package ru.ZalteVio.JCSP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;

class PfxStore extends KeyStoreSpi {
    private final KeyStore pkcs12;

    PfxStore() {
        try {
            pkcs12 = KeyStore.getInstance("PKCS12", GostKeys.BC);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Certificate reparse(Certificate cert) {
        if (cert == null) return null;
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        } catch (CertificateException e) {
            return cert;
        }
    }

    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            Key key = pkcs12.getKey(alias, password);
            return key instanceof PrivateKey ? GostKeys.toJcsp((PrivateKey) key) : key;
        } catch (KeyStoreException | java.security.spec.InvalidKeySpecException e) {
            throw new UnrecoverableKeyException(e.toString());
        }
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            Certificate[] chain = pkcs12.getCertificateChain(alias);
            if (chain == null) return null;
            Certificate[] result = new Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) result[i] = reparse(chain[i]);
            return result;
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public Certificate engineGetCertificate(String alias) {
        try {
            return reparse(pkcs12.getCertificate(alias));
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public Date engineGetCreationDate(String alias) {
        try {
            return pkcs12.getCreationDate(alias);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        pkcs12.setKeyEntry(alias, key, password, chain);
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        pkcs12.setKeyEntry(alias, key, chain);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        pkcs12.setCertificateEntry(alias, cert);
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        pkcs12.deleteEntry(alias);
    }

    public Enumeration<String> engineAliases() {
        try {
            return pkcs12.aliases();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineContainsAlias(String alias) {
        try {
            return pkcs12.containsAlias(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    public int engineSize() {
        try {
            return pkcs12.size();
        } catch (KeyStoreException e) {
            return 0;
        }
    }

    public boolean engineIsKeyEntry(String alias) {
        try {
            return pkcs12.isKeyEntry(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    public boolean engineIsCertificateEntry(String alias) {
        try {
            return pkcs12.isCertificateEntry(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return pkcs12.getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            pkcs12.store(stream, password);
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        pkcs12.load(stream, password);
    }
}
