/*
 * Enumerates five certificate stores, each opened once when the enum is initialized. MY is the
 * JCSP "HDIMAGE" store, loaded in memory without a stream. The others are BKS files in the
 * CSPConfig trust-store directory, created empty on first use. The wrapper methods forward to the
 * loaded KeyStore, using the store's own password for key entries, and save() writes the
 * file-backed stores back.
 */
package com.allevia.IKeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import ru.ZalteVio.JCSP.CSPConfig;
import ru.ZalteVio.JCSP.support.BKSTrustStore;

public enum KeyStoreImpl {
    MY("MY"),
    ADDRESSBOOK("ADDRESSBOOK"),
    CA("CA"),
    ROOT("ROOT"),
    SERVICES("SERVICES");

    /**
     * Stays null if construction fails, since the constructor only prints the exception;
     * getKeyStore() then returns null and the other methods throw NullPointerException.
     */
    private KeyStore mKeyStore;
    private char[] password;
    private String path;
    private String name;

    KeyStoreImpl(String storeName) {
        name = storeName;
        try {

            if (storeName.equals("MY")) {
                password = "".toCharArray();
                mKeyStore = KeyStore.getInstance("HDIMAGE", "JCSP");
                mKeyStore.load(null, password);
            } else {
                // path is set only in this branch and stays null for MY.
                switch (storeName) {
                    case "ROOT":
                        path = CSPConfig.getBksTrustStore() + File.separator + "cacerts";
                        password = BKSTrustStore.STORAGE_PASSWORD;
                        break;
                    case "ADDRESSBOOK":
                        path = CSPConfig.getBksTrustStore() + File.separator + "addressBook" + ".bks";
                        password = "12345678".toCharArray();
                        break;
                    case "SERVICES":
                        path = CSPConfig.getBksTrustStore() + File.separator + "services" + ".bks";
                        password = "12345678".toCharArray();
                        break;
                    case "CA":
                        path = CSPConfig.getBksTrustStore() + File.separator + "ca" + ".bks";
                        password = "12345678".toCharArray();
                        break;
                }
                mKeyStore = loadKeyStore(path, password);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public KeyStore getKeyStore() {
        return mKeyStore;
    }

    public String getName() {
        return name;
    }

    public void save() throws Exception {
        // MY is skipped because it has no file path.
        if (this != MY) {
            try (FileOutputStream fos = new FileOutputStream(path)) {
                mKeyStore.store(fos, password);
            }
        }
    }

    public void deleteEntry(String alias) throws KeyStoreException {
        mKeyStore.deleteEntry(alias);
    }

    public void setKeyEntry(String alias, Key key, Certificate[] certificateChain) throws KeyStoreException {
        // Key entries are protected with the same password as the store.
        mKeyStore.setKeyEntry(alias, key, password, certificateChain);
    }

    public Key getKey(String alias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        return mKeyStore.getKey(alias, password);
    }


    public String getCertificateAlias(Certificate cert) throws KeyStoreException {
        return mKeyStore.getCertificateAlias(cert);
    }

    public void setCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        mKeyStore.setCertificateEntry(alias, cert);
    }

    /**
     * A missing file is created and the store starts empty, a zero-length file also gives an empty
     * store, and only a non-empty file is read with pwd. A newly created file stays zero bytes
     * until save() writes it.
     */
    private static KeyStore loadKeyStore(String path, char[] pwd) throws Exception {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            File file = new File(path);
            if (!file.exists()) {
                if (file.createNewFile()) {
                    keyStore.load(null, null);
                } else {
                    throw new Exception("Could not create storage.");
                }
            }

            else if (file.length() == 0){
                keyStore.load(null, null);
            }

            else {
                try (FileInputStream input = new FileInputStream(path)) {
                    keyStore.load(input, pwd);
                }
            }
            return keyStore;
        } catch (Exception e) {
            // Any failure, such as a wrong password or a corrupt file, is rethrown as a plain
            // Exception whose message is the original's toString().
            throw new Exception(e.toString());
        }
    }
}
