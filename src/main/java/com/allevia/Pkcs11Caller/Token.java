/*
 * Wraps one PKCS#11 slot: construction reads the token's descriptive fields and retry counter,
 * opens a session, then fills a map of certificates keyed by certificate id. Certificates come
 * from two readers run in parallel: one matches session certificate objects to KeyStore aliases
 * containing "pkcs", and the other takes the remaining KeyStore aliases. The two results are
 * merged, and CSP entries win over PKCS#11 entries with the same fingerprint. Signing and
 * decryption both go through the shared session and look certificates up in that map. Login state
 * lives in a guard object that logout closes.
 */
package com.allevia.Pkcs11Caller;

import com.allevia.Pkcs11Caller.bcprovider.CmsSigner;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.sun.jna.NativeLong;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.cert.X509CertificateHolder;

import ru.rutoken.pkcs11jna.CK_TOKEN_INFO_EXTENDED;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11UserType;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11TokenInfo;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Exception;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11X509PublicKeyCertificateObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;

public class Token {
    private final String mStore;
    private final boolean mIsNfc;
    private final boolean mIsBluetooth;
    private final Pkcs11Slot mSlot;
    private Pkcs11Session mSession;

    private String mId;
    private String mLabel;
    private String mModel;
    private String mSerialNumber;
    private String mHardwareVersion;
    private boolean mUserPinLocked;
    private boolean mUserPinFinalTry;
    private boolean mSoPinLocked;
    private boolean mSoPinFinalTry;
    private long mTotalMemory;
    private long mFreeMemory;
    private int mUserRetryCountLeft;

    /**
     * Null while no user is logged in; loginUser stores the guard and logout closes it and resets
     * it to null.
     */
    private Pkcs11Session.LoginGuard mLoginGuard = null;

    /**
     * Two threads, so the PKCS#11 and CSP readers run at the same time. readCerts shuts this pool
     * down at the end of every call and replaces it at the start of the next call.
     */
    private ExecutorService mReadCertsService = Executors.newFixedThreadPool(2);

    /**
     * Keys are Certificate.id() values, as put by both readers; readCerts clears and refills this
     * map.
     */
    private final HashMap<String, CertificateKeyPairInfo> mCertificateMap = new HashMap<>();

    Token(
            Pkcs11Slot slot,
            boolean isNfc,
            boolean isBluetooth,
            String storeName
    ) throws Exception {
        mIsNfc = isNfc;
        mIsBluetooth = isBluetooth;
        mStore = storeName;
        mSlot = slot;

        // Order matters: readCerts' PKCS#11 reader uses mSession, so the session must be open
        // first. readCerts logs its own failures, so a failure there still yields a Token,
        // possibly with no certificates.
        initTokenInfo();
        openSession();
        readCerts();
    }

    public boolean isNfc() {
        return mIsNfc;
    }

    public boolean isBluetooth() {
        return mIsBluetooth;
    }

    public String getStore() {
        return mStore;
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getModel() {
        return mModel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public boolean getUserPinLocked() {
        return mUserPinLocked;
    }

    public boolean getSoPinLocked() {
        return mSoPinLocked;
    }

    public boolean getUserPinFinalTry() {
        return mUserPinFinalTry;
    }

    public boolean getSoPinFinalTry() {
        return mSoPinFinalTry;
    }

    public long getTotalMemory() {
        return mTotalMemory;
    }

    public long getFreeMemory() {
        return mFreeMemory;
    }

    public int getUserRetryCountLeft() {
        return mUserRetryCountLeft;
    }

    /**
     * The live key set of the map, so a later readCerts changes what a caller holding it sees.
     */
    public Set<String> enumerateCertificates() {
        return mCertificateMap.keySet();
    }

    public Certificate getCertificate(String id) {
        // An unknown id throws NullPointerException rather than returning null.
        return Objects.requireNonNull(mCertificateMap.get(id)).getCertificate();
    }

    public CertificateKeyPairInfo getCertificateKeyPairInfo(String id) {
        return Objects.requireNonNull(mCertificateMap.get(id));
    }

    public Pkcs11Session getSession() {
        // Throws NullPointerException if no session has been opened.
        return Objects.requireNonNull(mSession);
    }

    /**
     * Refreshes only the retry counter through the native extended token-info call; the
     * structure's own size is written into it before the call.
     */
    public void updateUserRetryCountLeft() throws Pkcs11Exception {
        CK_TOKEN_INFO_EXTENDED tokenInfoEx = new CK_TOKEN_INFO_EXTENDED();
        tokenInfoEx.ulSizeofThisStructure = new NativeLong(tokenInfoEx.size());
        RtPkcs11Library.getInstance().getPkcs().C_EX_GetTokenInfoExtended(new NativeLong(mSlot.getId()), tokenInfoEx);
        tokenInfoEx.ulSizeofThisStructure = new NativeLong(tokenInfoEx.size());
        mUserRetryCountLeft = tokenInfoEx.ulUserRetryCountLeft.intValue();
    }

    public void login(String password) {
        // For NFC tokens a fresh session is opened and replaces mSession before logging in.
        if (mIsNfc) {
            openSession();
        }
        loginUser(password);
    }

    public void logout() {
        // Calling this again when not logged in does nothing.
        if (null != mLoginGuard) {
            mLoginGuard.close();
            mLoginGuard = null;
        }
    }

    public void openSession() {
        mSession = mSlot.getToken().openSession(false);
    }


    public void closeSession() {
        // Any failure, including a null session, is logged and not rethrown.
        try {
            mSession.close();
        } catch (Exception exception) {
            String traceString = Common.convertStackTraceToString(exception);
            AppLogManager.getInstance().write(LogLevel.ERROR, exception.getMessage(), traceString);
        }
    }

    /**
     * Streams the file into the CMS signer in 2048-byte chunks and returns the encoded result. The
     * detached flag is passed to initSignature unchanged. Any failure, including an unknown
     * certificate id (NullPointerException), is logged and rethrown as a RuntimeException.
     */
    public byte[] sign(String certificateId, String filePath, Boolean detached) throws IOException {
        Pkcs11Session session = getSession();
        AppLogManager.getInstance().write(LogLevel.INFO, "Start sign function", "");
        FileInputStream fis = null;
        BufferedInputStream bfs = null;
        byte[] signature;
        try {
            File file = new File(filePath);
            CertificateKeyPairInfo keyPairInfo = getCertificateKeyPairInfo(certificateId);
            AppLogManager.getInstance().write(LogLevel.INFO, "keyPairInfo created", "");
            X509CertificateHolder x509CertificateHolder = keyPairInfo.getCertificate().getCertificateHolder();
            AppLogManager.getInstance().write(LogLevel.INFO, "X509CertificateHolder created", "");
            CmsSigner cmsSigner = new CmsSigner(keyPairInfo.getGostKeyPair().getKeyType(), session);
            AppLogManager.getInstance().write(LogLevel.INFO, "CmsSigner created", "");
            Pkcs11GostPrivateKeyObject privateKeyObject = keyPairInfo.getPrivateKey(session);
            AppLogManager.getInstance().write(LogLevel.INFO, "privateKeyObject created", "");
            // try-with-resources closes the signer's output stream before finishSignature is
            // called.
            try (OutputStream os = cmsSigner.initSignature(privateKeyObject, x509CertificateHolder, detached)) {
                fis = new FileInputStream(file);
                bfs = new BufferedInputStream(fis);
                final int bufferSize = 2048;
                int bytesRead;
                byte[] buffer = new byte[bufferSize];
                // read returns -1 at end of file, which ends the loop; with a non-empty buffer it
                // never returns 0.
                while ((bytesRead = bfs.read(buffer)) > 0) {
                    os.write(buffer, 0, bytesRead);
                }
            } catch (Exception ex) {
                String traceString = Common.convertStackTraceToString(ex);
                AppLogManager.getInstance().write(LogLevel.ERROR, ex.getMessage(), traceString);
                // This exception is caught again by the outer catch, so the caller gets it wrapped
                // twice.
                throw new RuntimeException("IO error", ex);
            }
            signature = cmsSigner.finishSignature();
        } catch (Exception ex) {
            String traceString = Common.convertStackTraceToString(ex);
            AppLogManager.getInstance().write(LogLevel.ERROR, ex.getMessage(), traceString);
            throw new RuntimeException(ex);
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (bfs != null) {
                bfs.close();
            }
        }
        AppLogManager.getInstance().write(LogLevel.INFO, "End sign function", "");
        return signature;
    }

    /**
     * Returns an empty array on any failure, which decrypt treats as "try the next certificate".
     */
    public byte[] cmsDecrypt(
            Pkcs11Session session,
            byte[] cmsContainer,
            Pkcs11PrivateKeyObject privateKeyObject,
            List<X509Certificate> certificateChain
    ) {
        try {
            return new CmsDecryptor(session).decrypt(cmsContainer, privateKeyObject.getHandle(), certificateChain);
        } catch (
                Exception exception) {
            String traceString = Common.convertStackTraceToString(exception);
            AppLogManager.getInstance().write(LogLevel.ERROR, exception.getMessage(), traceString);
        }
        return new byte[0];
    }

    /**
     * A lookup that throws counts as no private key.
     */
    public boolean havePrivateKey(Pkcs11Session session, CertificateKeyPairInfo certificateKeyPairInfo) {
        boolean result = false;
        try {
            result = certificateKeyPairInfo.getPrivateKey(session) != null;
        } catch (
                Exception exception) {
            String traceString = Common.convertStackTraceToString(exception);
            AppLogManager.getInstance().write(LogLevel.ERROR, exception.getMessage(), traceString);
        }
        return result;
    }

    /**
     * Tries each certificate with a private key, in the map's iteration order, and returns the
     * first non-empty plaintext. It returns an empty array if no key yields one, for example when
     * the map is empty.
     */
    public byte[] decrypt(byte[] cmsContainer) throws Exception {
        try {
            byte[] result = new byte[0];
            Pkcs11Session session = getSession();

            for (String certificateId :
                    this.enumerateCertificates()) {
                // The map key and Certificate.id() are the same value here, because both readers
                // store entries under certificate.id().
                CertificateKeyPairInfo keyPairInfo =
                        getCertificateKeyPairInfo(getCertificate(certificateId).id());
                X509CertificateHolder x509CertificateHolder = keyPairInfo.getCertificate().getCertificateHolder();
                if (havePrivateKey(session, keyPairInfo)) {
                    result =
                            cmsDecrypt(
                                    session,
                                    cmsContainer,
                                    keyPairInfo.getPrivateKey(session),
                                    Collections.singletonList(UtilsPkcs11.getX509Certificate(x509CertificateHolder)));
                    if (result.length!=0){
                        return result;
                    }
                }


            }
            return result;

        } catch (Exception e) {
            String traceString = Common.convertStackTraceToString(e);
            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), traceString);
            throw new RuntimeException(e);
        }

    }

    /**
     * The pool is shut down in the finally block, so it is recreated here on every call after the
     * first.
     */
    public void readCerts() {
        if (mReadCertsService.isShutdown()) {
            mReadCertsService = Executors.newFixedThreadPool(2);
        }

        try {
            AppLogManager.getInstance().write(
                    LogLevel.INFO,
                    "Start to read certificates from token",
                    "");

            // This KeyStore pass only logs the aliases and their count; the readers below load
            // their own instances.
            KeyStore keyStore = KeyStore.getInstance(mStore);
            keyStore.load(null, null);

            Enumeration<String> aliases = keyStore.aliases();
            int size = 0;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                AppLogManager.getInstance().write(
                        LogLevel.INFO,
                        "Aliases in KeyStore: " + alias,
                        "");
                size++;
            }
            AppLogManager.getInstance().write(
                    LogLevel.INFO,
                    "Number of keys in KeyStore: " + size,
                    "");

            // invokeAll blocks until both tasks finish and returns futures in list order, so index
            // 0 is the PKCS#11 result and index 1 is the CSP result.
            List<Future<Map<String, CertificateKeyPairInfo>>> futures = mReadCertsService.invokeAll(Arrays.asList(
                    this::getPkcs11Certificates,
                    this::getCspCertificates));

            // Both readers catch their own exceptions and return partial maps. If get still fails,
            // the catch below runs before the clear, and the previous map contents stay.
            Map<String, CertificateKeyPairInfo> pkcs11Certificates = futures.get(0).get();
            Map<String, CertificateKeyPairInfo> cspCertificates = futures.get(1).get();

            // Collect fingerprints of CSP certificates to skip PKCS#11 duplicates of them.
            Set<String> cspFingerprints = new HashSet<>();
            for (CertificateKeyPairInfo csp : cspCertificates.values()) {
                cspFingerprints.add(csp.getCertificate().fingerprint());
            }

            // First add CSP certificates, in place of those read before.
            mCertificateMap.clear();
            mCertificateMap.putAll(cspCertificates);
            // For example, if the same certificate appears under a CSP alias and a "pkcs" alias,
            // both fingerprints match and only the CSP entry, which has no key pair, stays.
            for (Map.Entry<String, CertificateKeyPairInfo> pkcs11Certificate : pkcs11Certificates.entrySet()) {
                if (cspFingerprints.contains(pkcs11Certificate.getValue().getCertificate().fingerprint())) {
                    AppLogManager.getInstance().write(LogLevel.INFO,
                            "Skip PKCS#11 duplicate (available via CSP container): "
                                    + pkcs11Certificate.getValue().getCertificate().alias(), "");
                    continue;
                }
                mCertificateMap.put(pkcs11Certificate.getKey(), pkcs11Certificate.getValue());
            }

            AppLogManager.getInstance().write(
                    LogLevel.INFO,
                    "End to read certificates from token",
                    "");
        } catch (InterruptedException exception) {
            String traceString = Common.convertStackTraceToString(exception);
            AppLogManager.getInstance().write(LogLevel.ERROR, exception.getMessage(), traceString);
            Thread.currentThread().interrupt();

        } catch (Exception exception) {
            String traceString = Common.convertStackTraceToString(exception);
            AppLogManager.getInstance().write(LogLevel.ERROR, exception.getMessage(), traceString);
        }
        finally {
            mReadCertsService.shutdown();

        }

    }


    /**
     * Builds a map from Certificate.calculateHash of each "pkcs" alias's encoded certificate to
     * that alias. It then hashes each session certificate object's value and keeps only those with
     * a matching alias. If two aliases hash the same, the later alias wins. A failure on one
     * object skips it; an earlier failure returns an empty map.
     */
    private Map<String, CertificateKeyPairInfo> getPkcs11Certificates() {
        Map<String, CertificateKeyPairInfo> certificateMap = new HashMap<>();
        HashMap<String, String> hashedKeyAliasMap = new HashMap<>();

        try {
            AppLogManager.getInstance().write(LogLevel.INFO, "Start to read pkcs11 certificates from token", "");
            List<Pkcs11X509PublicKeyCertificateObject> certificateObjects =
                    mSession.getObjectManager().findObjectsAtOnce(Pkcs11X509PublicKeyCertificateObject.class);

            KeyStore keyStore = KeyStore.getInstance(mStore);
            keyStore.load(null, null);
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!alias.contains("pkcs") || null == keyStore.getCertificate(alias)) {
                    continue;
                }
                String hash = Certificate.calculateHash(keyStore.getCertificate(alias).getEncoded());
                hashedKeyAliasMap.put(hash, alias);
            }

            for (Pkcs11X509PublicKeyCertificateObject certificateObject : certificateObjects) {
                try {
                    String hash = Certificate.calculateHash(certificateObject.getValueAttributeValue(mSession).getByteArrayValue());
                    String alias = hashedKeyAliasMap.get(hash);
                    if (null == alias) {
                        continue;
                    }
                    AppLogManager.getInstance().write(LogLevel.INFO, "Reading a certificate with an alias: " + alias, "");

                    // Each PKCS#11 entry gets a GostKeyPair built from the session and
                    // certificate, unlike CSP entries.
                    Certificate certificate = new Certificate(certificateObject, mSession, mStore, alias);
                    GostKeyPair gostKeyPair = new GostKeyPair(mSession, certificate.getCertificateHolder());
                    CertificateKeyPairInfo certificateKeyPairInfo = new CertificateKeyPairInfo(certificate, gostKeyPair);
                    certificateMap.put(certificate.id(), certificateKeyPairInfo);
                } catch (Exception exception) {
                    String traceString = Common.convertStackTraceToString(exception);
                    AppLogManager.getInstance().write(LogLevel.ERROR, exception.getMessage(), traceString);
                }
            }
            AppLogManager.getInstance().write(LogLevel.INFO, "End to read pkcs11 certificates from token. Added '" + certificateMap.size() + "' cert.", "");

        } catch (Exception exception) {
            String traceString = Common.convertStackTraceToString(exception);
            AppLogManager.getInstance().write(LogLevel.ERROR, exception.getMessage(), traceString);

        }
        return certificateMap;
    }

    /**
     * Takes every alias without "pkcs" that has a certificate; these entries have a null key pair.
     * A failure stops the loop and returns what was collected so far.
     */
    private Map<String, CertificateKeyPairInfo> getCspCertificates() {
        Map<String, CertificateKeyPairInfo> certificateMap = new HashMap<>();


        try {
            AppLogManager.getInstance().write(LogLevel.INFO, "Start to read CSP certificates from token.", "");

            KeyStore keyStore = KeyStore.getInstance(mStore);
            keyStore.load(null, null);
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.contains("pkcs") || null == keyStore.getCertificate(alias)) {
                    continue;
                }
                AppLogManager.getInstance().write(LogLevel.INFO, "Reading a certificate with an alias: " + alias, "");
                Certificate certificate = new Certificate(keyStore.getCertificate(alias).getEncoded(), alias, mStore);
                CertificateKeyPairInfo certificateKeyPairInfo = new CertificateKeyPairInfo(certificate, null);
                certificateMap.put(certificate.id(), certificateKeyPairInfo);
                // This runs once per certificate, so it logs the running count each time.
                AppLogManager.getInstance().write(LogLevel.INFO, "End to read CSP certificates from token. Added '" + certificateMap.size() + "' cert.", "");
            }

        } catch (Exception exception) {
            String traceString = Common.convertStackTraceToString(exception);
            AppLogManager.getInstance().write(LogLevel.ERROR, exception.getMessage(), traceString);

        }
        return certificateMap;
    }

    /**
     * Fills every descriptive field from the standard token info and the retry counter from the
     * extended native call. Then it derives mId, so mId depends on the final serial string.
     */
    private void initTokenInfo() throws NoSuchAlgorithmException {
        CK_TOKEN_INFO_EXTENDED tokenInfoEx = new CK_TOKEN_INFO_EXTENDED();
        tokenInfoEx.ulSizeofThisStructure = new NativeLong(tokenInfoEx.size());
        RtPkcs11Library.getInstance().getPkcs().C_EX_GetTokenInfoExtended(new NativeLong(mSlot.getId()), tokenInfoEx);

        Pkcs11TokenInfo tokenInfo = mSlot.getToken().getTokenInfo();

        mLabel = tokenInfo.getLabel().trim();
        mModel = tokenInfo.getModel().trim();
        mSerialNumber = tokenInfo.getSerialNumber().trim();
        // Convert the hexadecimal serial number to decimal when it can be parsed.
        try {
            // The trimmed serial is parsed as hex, for example "0A1B" becomes "2587". Non-hex
            // text, or a value above Long.MAX_VALUE, throws. That is logged, and the trimmed
            // string is kept.
            mSerialNumber = String.valueOf(Long.parseLong(mSerialNumber, 16));
        } catch (NumberFormatException exception) {
            String traceString = Common.convertStackTraceToString(exception);
            AppLogManager.getInstance().write(LogLevel.ERROR, exception.getMessage(), traceString);

        }

        mHardwareVersion = String.format(
                "%d.%d.%d.%d",
                tokenInfo.getHardwareVersion().getMajor(),
                tokenInfo.getHardwareVersion().getMinor(),
                tokenInfo.getFirmwareVersion().getMajor(),
                tokenInfo.getFirmwareVersion().getMinor()
        );

        mTotalMemory = tokenInfo.getTotalPublicMemory();
        mFreeMemory = tokenInfo.getFreePublicMemory();
        mUserPinLocked = tokenInfo.isUserPinLocked();
        mUserPinFinalTry = tokenInfo.isUserPinFinalTry();
        mSoPinLocked = tokenInfo.isSoPinLocked();
        mSoPinFinalTry = tokenInfo.isSoPinFinalTry();
        mUserRetryCountLeft = tokenInfoEx.ulUserRetryCountLeft.intValue();

        // Synthetic ID derived from the model and serial number.
        mId = sha1Digest(mModel + " " + mSerialNumber);
    }


    /**
     * Returns 40 lowercase hex characters for the 20-byte SHA-1 digest of the UTF-8 text. For
     * example, byte 0xAB gives v=171, so hexArray[10]='A' and hexArray[11]='B'; these become "ab"
     * after lowercasing.
     */
    private String sha1Digest(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] dataBytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = md.digest(dataBytes);
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toLowerCase(Locale.ROOT);
    }

    /**
     * Logs in as the normal user on the current session and keeps the guard for logout.
     */
    private void loginUser(String password) {
        mLoginGuard = mSession.login(Pkcs11UserType.CKU_USER, password);
    }
}
