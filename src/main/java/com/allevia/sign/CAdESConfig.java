/*
 * Holds every parameter of one CAdES signing run in final fields, filled in through the nested
 * Builder. A caller chains Builder setters in any order and ends with build, which passes the
 * builder to the private constructor so it can copy each of the thirteen values across. Nothing is
 * checked or defaulted, so a value that was never set reads back as null, 0 or false. SignHelper
 * derives several of these values from the signer's certificate: the key pair, both algorithm OIDs
 * and the certificate store.
 */
package com.allevia.sign;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.CollectionStore;

/**
 * Параметры создания подписи CAdES: файлы, тип подписи, ключи, сертификаты,
 * адрес службы штампов времени, атрибуты и списки отзыва.
 */
public class CAdESConfig {
    private final File sourceFile;
    private final File signedFile;
    private final int type;
    /**
     * The certificates in BouncyCastle holder form; SignHelper.getCollectionStore builds such a
     * store from a list of the same kind that chainCert holds, so the two fields can describe the
     * same certificates in two forms.
     */
    private final CollectionStore<X509CertificateHolder> collectionStore;
    private final List<Certificate> chainCert;
    private final KeyPair keyPair;
    private final String tspAddress;
    private final boolean detach;
    private final AttributeTable signAttrTable;
    private final AttributeTable unsignAttrTable;
    /**
     * These are dotted OID strings of the kind SignHelper.getDigestAlgorithm and
     * getEncryptionAlgorithm return; nothing here checks that they match the key in keyPair.
     */
    private final String digestAlgorithm;
    private final String encryptionAlgorithm;
    private final Set<X509CRL> crls;

    /**
     * Only references are copied, so the list, set, tables and key pair stay shared with whoever
     * passed them to the builder; changing such a collection after build changes this config too.
     */
    private CAdESConfig(Builder builder) {
        this.sourceFile = builder.sourceFile;
        this.signedFile = builder.signedFile;
        this.type = builder.type;
        this.collectionStore = builder.collectionStore;
        this.chainCert = builder.chainCert;
        this.keyPair = builder.keyPair;
        this.tspAddress = builder.tspAddress;
        this.detach = builder.detach;
        this.signAttrTable = builder.signAttrTable;
        this.unsignAttrTable = builder.unsignAttrTable;
        this.digestAlgorithm = builder.digestAlgorithm;
        this.encryptionAlgorithm = builder.encryptionAlgorithm;
        this.crls = builder.crls;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public File getSignedFile() {
        return signedFile;
    }

    public int getType() {
        return type;
    }

    public CollectionStore<X509CertificateHolder> getCollectionStore() {
        return collectionStore;
    }

    /**
     * Returns the list that was given to the builder's chain method, not a copy.
     */
    public List<Certificate> getChainCert() {
        return chainCert;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public String getTspAddress() {
        return tspAddress;
    }

    public boolean isDetach() {
        return detach;
    }

    public AttributeTable getSignAttrTable() {
        return signAttrTable;
    }

    public AttributeTable getUnsignAttrTable() {
        return unsignAttrTable;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public Set<X509CRL> getCRLs() {
        return crls;
    }

    /**
     * Each setter overwrites the previous value and returns the same builder for chaining. Fields
     * that are never set keep Java's defaults, and build checks none of them, so a missing file or
     * key only shows up where the config is used.
     */
    public static class Builder {
        private File sourceFile;
        private File signedFile;
        private int type;
        private CollectionStore<X509CertificateHolder> collectionStore;
        private List<Certificate> chainCert;
        private KeyPair keyPair;
        private String tspAddress;
        private boolean detach;
        private AttributeTable signAttrTable;
        private AttributeTable unsignAttrTable;
        private String digestAlgorithm;
        private String encryptionAlgorithm;
        private Set<X509CRL> crls;

        public Builder sourceFile(File sourceFile) {
            this.sourceFile = sourceFile;
            return this;
        }

        public Builder signedFile(File signedFile) {
            this.signedFile = signedFile;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder collectionStore(CollectionStore<X509CertificateHolder> collectionStore) {
            this.collectionStore = collectionStore;
            return this;
        }

        public Builder chain(List<Certificate> chainCert) {
            this.chainCert = chainCert;
            return this;
        }

        public Builder keyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            return this;
        }

        public Builder tspAddress(String tspAddress) {
            this.tspAddress = tspAddress;
            return this;
        }

        public Builder detach(boolean detach) {
            this.detach = detach;
            return this;
        }

        public Builder signedAttributes(AttributeTable signAttrTable) {
            this.signAttrTable = signAttrTable;
            return this;
        }

        public Builder unsignedAttributes(AttributeTable unsignAttrTable) {
            this.unsignAttrTable = unsignAttrTable;
            return this;
        }

        public Builder digestAlgorithm(String digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
            return this;
        }

        public Builder encryptionAlgorithm(String encryptionAlgorithm) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            return this;
        }

        public Builder crls(Set<X509CRL> crls) {
            this.crls = crls;
            return this;
        }

        /**
         * Can be called more than once: each call makes a new config from the builder's current
         * values, so setter calls made later do not alter configs that were already built.
         */
        public CAdESConfig build() {
            return new CAdESConfig(this);
        }
    }
}
