// Part of the CryptoPro JCSP stand-in: KeyStore "PFXSTORE" (PKCS#12) and "BKS" (the trust stores), BouncyCastle's
// "PKCS12" and "BKS" stores underneath; keys and certificates come out as JCSP gives them (GOST keys under JCSP names,
// certificates read by CertificateFactory "X.509"). BouncyCastle has no GOST PFX password protection, so a PFX is
// protected with BouncyCastle's PBE (3DES/RC2, SHA-1 MAC).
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

class BcKeyStore extends KeyStoreSpi {
    private final KeyStore store;

    /** bcType: "PKCS12" or "BKS". */
    BcKeyStore(String bcType) {
        try {
            store = KeyStore.getInstance(bcType, GostKeys.BC);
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
            Key key = store.getKey(alias, password);
            return key instanceof PrivateKey ? GostKeys.toJcsp((PrivateKey) key) : key;
        } catch (KeyStoreException | java.security.spec.InvalidKeySpecException e) {
            throw new UnrecoverableKeyException(e.toString());
        }
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            Certificate[] chain = store.getCertificateChain(alias);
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
            return reparse(store.getCertificate(alias));
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public Date engineGetCreationDate(String alias) {
        try {
            return store.getCreationDate(alias);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, password, chain);
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, chain);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        store.setCertificateEntry(alias, cert);
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        store.deleteEntry(alias);
    }

    public Enumeration<String> engineAliases() {
        try {
            return store.aliases();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineContainsAlias(String alias) {
        try {
            return store.containsAlias(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    public int engineSize() {
        try {
            return store.size();
        } catch (KeyStoreException e) {
            return 0;
        }
    }

    public boolean engineIsKeyEntry(String alias) {
        try {
            return store.isKeyEntry(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    public boolean engineIsCertificateEntry(String alias) {
        try {
            return store.isCertificateEntry(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return store.getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            store.store(stream, password);
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        store.load(stream, password);
    }
}
