// Part of the CryptoPro JCSP stand-in: the key-container KeyStore ("HDIMAGE" and the reader types), kept in files.
// A container is a folder <store>/<8 hex>.000 with name.key (the alias), primary.key (PKCS#8 of the private key) and
// header.key (DER SEQUENCE { BOOLEAN exportable, SEQUENCE OF Certificate }); a certificate entry has no primary.key. Every call reads the disk and every change
// is written at once, so all KeyStore objects of one type see the same containers; load() and store() write nothing.
// Container passwords are not kept (no caller sets one). A reader store also shows the key pairs of the software Rutoken
// in that reader as "pkcs11_<SHA-1 of the certificate>" entries, as CSP shows PKCS#11 keys (the key stays on the token).
package ru.ZalteVio.JCSP;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ZalteVio.JCP.KeyStore.JCPPrivateKeyEntry;

class ContainerStore extends KeyStoreSpi {
    static final String HDIMAGE = "HDIMAGE";
    static final String[] READERS = {"Aktiv Rutoken ECP BT 1", "Aktiv Rutoken ECP BT 2", "Aktiv Rutoken ECP 1",
            "Aktiv Rutoken ECP 2", "Aktiv Rutoken ECP NFC 1", "Aktiv Rutoken ECP NFC 2"};
    /** Full container name: \\.\READER\alias */
    private static final Pattern FULL_NAME = Pattern.compile("^\\\\\\\\\\.\\\\([^\\\\]+)\\\\(.+)$");
    private static final Object LOCK = new Object();

    private final File root;
    private final String type;

    ContainerStore(String type) {
        root = folderOf(type);
        this.type = type;
    }

    /** The key pairs of a Rutoken in this reader, as CSP shows PKCS#11 keys: "pkcs11_<SHA-1 of the certificate>". */
    private Certificate tokenCertificate(String alias) {
        for (Certificate cert : tokenCertificates()) if (tokenAlias(cert).equals(alias)) return cert;
        return null;
    }

    private List<Certificate> tokenCertificates() {
        return HDIMAGE.equals(type) ? new ArrayList<>() : new ArrayList<>(ru.rutoken.softtoken.SoftToken.certificatesInReader(type));
    }

    private static String tokenAlias(Certificate cert) {
        try {
            return "pkcs11_" + Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        } catch (Exception e) {
            throw new ProviderException(e);
        }
    }

    static File folderOf(String type) {
        return HDIMAGE.equals(type) ? new File("cprocsp" + File.separator + "keys" + File.separator + "user")
                : new File("cprocsp" + File.separator + "readers" + File.separator + type);
    }

    /** Makes the container that KeyPairGenerator names ("\\.\HDIMAGE\alias" or a bare alias for HDIMAGE). */
    static void createContainer(String fullName, PrivateKey key, boolean exportable) {
        Matcher m = FULL_NAME.matcher(fullName);
        String type = m.matches() ? m.group(1) : HDIMAGE;
        String alias = m.matches() ? m.group(2) : fullName;
        ContainerStore store = new ContainerStore(type);
        synchronized (LOCK) {
            if (store.find(alias) != null) throw new ProviderException("The container already exists: " + fullName);
            try {
                store.write(store.newFolder(alias), alias, key, exportable, new Certificate[0]);
            } catch (IOException e) {
                throw new ProviderException("Could not create the container " + fullName + ": " + e, e);
            }
        }
    }

    // ---- files

    private File[] folders() {
        File[] files = root.listFiles(f -> f.isDirectory() && new File(f, "name.key").isFile());
        return files == null ? new File[0] : files;
    }

    private static String aliasOf(File folder) throws IOException {
        return new String(Files.readAllBytes(new File(folder, "name.key").toPath()), StandardCharsets.UTF_8);
    }

    private File find(String alias) {
        for (File folder : folders()) {
            try {
                if (aliasOf(folder).equals(alias)) return folder;
            } catch (IOException e) {
                // an unreadable container is skipped
            }
        }
        return null;
    }

    private File newFolder(String alias) throws IOException {
        try {
            String hex = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(alias.getBytes(StandardCharsets.UTF_8))).substring(0, 8);
            for (int i = 0; i < 1000; i++) {
                File folder = new File(root, hex + String.format(".%03d", i));
                if (!folder.exists()) return folder;
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        throw new IOException("No free container folder for " + alias);
    }

    private void write(File folder, String alias, PrivateKey key, boolean exportable, Certificate[] chain) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Could not create " + folder);
        ASN1Encodable[] certs = new ASN1Encodable[chain.length];
        try {
            for (int i = 0; i < chain.length; i++) certs[i] = ASN1Primitive.fromByteArray(chain[i].getEncoded());
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IOException(e);
        }
        byte[] header = new DERSequence(new ASN1Encodable[]{ASN1Boolean.getInstance(exportable), new DERSequence(certs)}).getEncoded(ASN1Encoding.DER);
        // The private key goes into primary.key as plain PKCS#8 in this stub, unlike CryptoPro CSP
        // containers, which keep the key masked and store the mask in a separate masks.key file.
        if (key != null) Files.write(new File(folder, "primary.key").toPath(), key.getEncoded());
        Files.write(new File(folder, "header.key").toPath(), header);
        Files.write(new File(folder, "name.key").toPath(), alias.getBytes(StandardCharsets.UTF_8));
        if (key != null) GostKeys.setExportable(key, exportable);
    }

    private static ASN1Sequence header(File folder) throws IOException {
        return ASN1Sequence.getInstance(Files.readAllBytes(new File(folder, "header.key").toPath()));
    }

    private static boolean exportable(File folder) throws IOException {
        return ASN1Boolean.getInstance(header(folder).getObjectAt(0)).isTrue();
    }

    private static Certificate[] chain(File folder) throws IOException {
        try {
            ASN1Sequence certs = ASN1Sequence.getInstance(header(folder).getObjectAt(1));
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Certificate[] chain = new Certificate[certs.size()];
            for (int i = 0; i < chain.length; i++) {
                chain[i] = factory.generateCertificate(new ByteArrayInputStream(certs.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER)));
            }
            return chain;
        } catch (CertificateException e) {
            throw new IOException(e);
        }
    }

    private static boolean hasKey(File folder) {
        return folder != null && new File(folder, "primary.key").isFile();
    }

    /** The container's private key, or null for a certificate entry. */
    private static PrivateKey key(File folder) throws IOException {
        if (!hasKey(folder)) return null;
        try {
            PrivateKey key = GostKeys.privateKey(Files.readAllBytes(new File(folder, "primary.key").toPath()));
            GostKeys.setExportable(key, exportable(folder));
            return key;
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new IOException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    // ---- KeyStoreSpi

    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        synchronized (LOCK) {
            File folder = find(alias);
            if (folder == null) return null;
            try {
                return key(folder);
            } catch (IOException e) {
                throw new UnrecoverableKeyException("The container " + alias + " cannot be read: " + e);
            }
        }
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate tokenCert = tokenCertificate(alias);
        if (tokenCert != null) return new Certificate[]{tokenCert};
        synchronized (LOCK) {
            File folder = find(alias);
            try {
                Certificate[] chain = folder == null ? null : chain(folder);
                return chain == null || chain.length == 0 ? null : chain;
            } catch (IOException e) {
                return null;
            }
        }
    }

    public Certificate engineGetCertificate(String alias) {
        Certificate[] chain = engineGetCertificateChain(alias);
        return chain == null ? null : chain[0];
    }

    public Date engineGetCreationDate(String alias) {
        File folder = find(alias);
        return folder == null ? null : new Date(new File(folder, "name.key").lastModified());
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof PrivateKey)) throw new KeyStoreException("A container holds a private key, not " + key);
        PrivateKey privateKey = (PrivateKey) key;
        synchronized (LOCK) {
            try {
                File folder = find(alias);
                boolean exportable = GostKeys.isExportable(privateKey);
                if (folder == null) {
                    folder = newFolder(alias);
                } else if (privateKey instanceof ECPrivateKey && key(folder) instanceof ECPrivateKey
                        && ((ECPrivateKey) key(folder)).getS().equals(((ECPrivateKey) privateKey).getS())) {
                    exportable = exportable(folder);
                }
                write(folder, alias, privateKey, exportable, chain == null ? new Certificate[0] : chain);
            } catch (IOException e) {
                throw new KeyStoreException("Could not write the container " + alias + ": " + e, e);
            }
        }
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Protected keys are not accepted; give the PrivateKey");
    }

    /** Sets the certificate of a key container, or makes / replaces a certificate entry. */
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        synchronized (LOCK) {
            try {
                File folder = find(alias);
                if (folder == null) folder = newFolder(alias);
                write(folder, alias, key(folder), hasKey(folder) && exportable(folder), new Certificate[]{cert});
            } catch (IOException e) {
                throw new KeyStoreException("Could not write the container " + alias + ": " + e, e);
            }
        }
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (LOCK) {
            File folder = find(alias);
            if (folder != null) delete(folder);
        }
    }

    public Enumeration<String> engineAliases() {
        List<String> aliases = new ArrayList<>();
        synchronized (LOCK) {
            for (File folder : folders()) {
                try {
                    aliases.add(aliasOf(folder));
                } catch (IOException e) {
                    // an unreadable container is skipped
                }
            }
        }
        for (Certificate cert : tokenCertificates()) aliases.add(tokenAlias(cert));
        return Collections.enumeration(aliases);
    }

    public boolean engineContainsAlias(String alias) {
        return find(alias) != null || tokenCertificate(alias) != null;
    }

    public int engineSize() {
        return Collections.list(engineAliases()).size();
    }

    public boolean engineIsKeyEntry(String alias) {
        return hasKey(find(alias)) || tokenCertificate(alias) != null;
    }

    public boolean engineIsCertificateEntry(String alias) {
        File folder = find(alias);
        return folder != null && !hasKey(folder);
    }

    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : Collections.list(engineAliases())) {
            if (cert.equals(engineGetCertificate(alias))) return alias;
        }
        return null;
    }

    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws UnrecoverableKeyException {
        PrivateKey key = (PrivateKey) engineGetKey(alias, null);
        if (key != null) return new JCPPrivateKeyEntry(key);
        Certificate cert = engineIsCertificateEntry(alias) ? engineGetCertificate(alias) : null;
        return cert == null ? null : new KeyStore.TrustedCertificateEntry(cert);
    }

    public void engineStore(OutputStream stream, char[] password) {
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Could not create " + root);
    }
}
