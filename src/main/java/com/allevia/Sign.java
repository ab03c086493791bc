/*
 * Exposes document signing and signature checks to the React Native JavaScript side under the
 * module name "Sign". sign and coSign run the same pipeline: check the license, require the
 * certificate category "MY", apply an optional proxy from props, open the named key store, and
 * fetch the private key and certificate by alias. They then build the chain, compute signed
 * attributes (signing time plus an optional content timestamp), load CRLs and hand a CAdESConfig
 * to SignManager. The other bridge methods delegate to VerifyManager. Every bridge method answers
 * through its callback as (error, result).
 */
package com.allevia;

import androidx.annotation.NonNull;

import com.auth0.android.jwt.JWT;
import com.allevia.Crls.CrlUtils;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.allevia.sign.CAdESConfig;
import com.allevia.sign.SignAttributeHelper;
import com.allevia.sign.SignHelper;
import com.allevia.sign.SignManager;
import com.allevia.sign.TimeStampService;
import com.allevia.verify.VerifyManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.CollectionStore;

import ru.ZalteVio.JCP.KeyStore.JCPPrivateKeyEntry;

/**
 * The helper objects are created once per module instance and shared by every bridge call made on
 * it.
 */
public class Sign extends ReactContextBaseJavaModule {
    private final Utils utils = new Utils();
    private final SignHelper signHelper = new SignHelper();
    private final SignManager signManager = new SignManager();
    private final VerifyManager verifyManager = new VerifyManager();
    private final SignAttributeHelper signAttributeHelper = new SignAttributeHelper();
    /**
     * Kept so chain building and verification receive the React context.
     */
    private final ReactContext mReactContext;

    public Sign(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "Sign";
    }

    /**
     * Returns false for a null or empty token. Otherwise it parses the JWT and requires four
     * things: expiry after now, issued-at before now, and fixed subject and issuer strings. A
     * token without exp or iat makes requireNonNull throw. Any failure, including a malformed
     * token, is rethrown as a new Exception that carries only the original's toString.
     */
    private boolean checkJWTLicense(String signedLicense) throws Exception {
        try {
            if ("".equals(signedLicense) || signedLicense == null) {
                return false;
            }

            Date currentDate = Calendar.getInstance().getTime();
            JWT jwt = new JWT(signedLicense);
            return Objects.requireNonNull(jwt.getExpiresAt()).compareTo(currentDate) > 0 &&
                    Objects.requireNonNull(jwt.getIssuedAt()).compareTo(currentDate) < 0 &&
                    "AlleVia GOST".equals(jwt.getSubject()) && "ООО \"Пример\"".equals(jwt.getIssuer());

        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Tries the JWT first and treats any exception from it as a failed check. It falls back to
     * License.validateAppLicense only when the JWT does not pass, so a valid token skips the app
     * license check entirely.
     */
    private boolean checkLicenses(String signedLicense) {
        boolean jwtLicense = false;

        try {
            jwtLicense = checkJWTLicense(signedLicense);
        } catch (Exception ignored) {
        }

        if(!jwtLicense) {
            jwtLicense = License.validateAppLicense();
        }

        return jwtLicense;
    }


    /**
     * Signs sourceFile into signatureFile. It reads from props: signCert (alias, category, store),
     * signEncoding, addressOfTsp, isDetached, signTimestamp, signTimestampData, signStandart and
     * password. On success the callback gets (null, true); on failure it gets (error text, null).
     */
    @ReactMethod
    public void sign(String signedLicense, String sourceFile, String signatureFile, ReadableMap props, Callback callback) {
        AppLogManager.getInstance().write(LogLevel.INFO, "Start signature", "");
        String aliasCert = props.getMap("signCert").getString("alias");
        String categoryCert = props.getMap("signCert").getString("category");
        String nameStore = props.getMap("signCert").getString("store");
        String encodingFormat = props.getString("signEncoding");
        String addressOfTsp = props.getString("addressOfTsp");
        boolean isDetachedMessage = props.getBoolean("isDetached");
        boolean signTimestamp = props.getBoolean("signTimestamp");
        boolean signTimestampData = props.getBoolean("signTimestampData");
        String signatureStandardsFormat = props.getString("signStandart");

        // An empty password string selects the getKey branch below; anything else goes through
        // getEntry with PasswordProtection.
        char[] password = props.getString("password").toCharArray();

        try {
            boolean verifiedLicense = checkLicenses(signedLicense);

            // The license is checked before any key store or network work, so an unlicensed call
            // touches no key material.
            if (!verifiedLicense) {
                String msg = "A license error has occurred. Please check if the license is installed.";
                AppLogManager.getInstance().write(LogLevel.ERROR, msg, "");
                throw new Exception(msg);
            }

            if (categoryCert == null || !categoryCert.equals("MY")) {
                String msg = "The certificate is not in the store 'MY'.";
                AppLogManager.getInstance().write(LogLevel.ERROR, msg, "");
                throw new Exception(msg);
            }

            // The proxy set here lasts only for this call, because the finally block clears it
            // whether signing succeeds or fails.
            enableProxy(props);

            KeyStore keyStore;

            // The name "HDIMAGE" maps to the app's KeyStoreImpl.MY store. Any other name is used
            // as a JCA key store type and loaded with null stream and password.
            if ("HDIMAGE".equals(nameStore)) {
                keyStore = KeyStoreImpl.MY.getKeyStore();
            } else {
                keyStore = KeyStore.getInstance(nameStore);
                keyStore.load(null, null);
            }

            Key privateKey;
            if (password.length == 0) {
                privateKey = keyStore.getKey(aliasCert, password);
            } else {
                KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(password);
                // With a password, the entry is fetched and cast to the JCP private key entry type
                // to get its key.
                JCPPrivateKeyEntry keyEntry = (JCPPrivateKeyEntry) keyStore.getEntry(aliasCert, protParam);
                privateKey = keyEntry.getPrivateKey();
            }

            AppLogManager.getInstance().write(LogLevel.INFO, "Key found", "");

            Certificate mainCert = keyStore.getCertificate(aliasCert);
            // Pairs the certificate's public key with the fetched private key for the CAdES
            // builder.
            KeyPair keyPair = signHelper.getKeyPair(mainCert, privateKey);

            AppLogManager.getInstance().write(LogLevel.INFO, "KeyPair create", "");

            // The digest OID comes from the signer certificate so the timestamp request hashes
            // with the same family as the signature.
            String digestOID = signHelper.getDigestOID(mainCert);
            File sourceFileObject = new File(sourceFile);

            List<Certificate> chainCert = utils.buildChainCerts(mainCert, mReactContext);

            AppLogManager.getInstance().write(LogLevel.INFO, "CertificateChain create", "");

            CollectionStore<X509CertificateHolder> certs = signHelper.getCollectionStore(chainCert);

            // The signing-time attribute is always requested. A content-timestamp OID is appended
            // only when the helper returns one for this standard and pair of timestamp flags.
            ASN1ObjectIdentifier oidSigningTime = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
            List<ASN1ObjectIdentifier> listOid = new ArrayList<>();
            listOid.add(oidSigningTime);

            ASN1ObjectIdentifier oidContentTimestamp = signAttributeHelper.getContentTimestampOid(signatureStandardsFormat, signTimestamp, signTimestampData);

            if (oidContentTimestamp != null) {
                listOid.add(oidContentTimestamp);
            }

            TimeStampService tsp = new TimeStampService(addressOfTsp, digestOID, true);

            // Signed attributes are computed over the source file, so a requested content
            // timestamp covers the bytes being signed.
            AttributeTable signedAttrs = signAttributeHelper.addSigningTimeAttributeCades(listOid, tsp, sourceFileObject);
            ConcurrentHashMap crlHashMap = CrlUtils.loadCrlStore(Constants.USER_CRLS_DIR);
            // The CRLs loaded from the user CRL directory are copied into a set, which is embedded
            // in the signature through the config.
            HashSet crls = new HashSet<>(crlHashMap.values());
            String digAlg = signHelper.getDigestAlgorithm(mainCert);
            String signAlg = signHelper.getEncryptionAlgorithm(mainCert);

            // The CAdES type is derived from the same three inputs as the content-timestamp OID,
            // so the type and the attributes agree.
            int signatureType = signAttributeHelper.getCAdESType(signatureStandardsFormat, signTimestamp, signTimestampData);

            // Unlike coSign, no signedFile is given, and unsigned attributes are left null.
            CAdESConfig cades = new CAdESConfig.Builder()
                    .sourceFile(sourceFileObject)
                    .type(signatureType)
                    .collectionStore(certs)
                    .chain(chainCert)
                    .keyPair(keyPair)
                    .tspAddress(addressOfTsp)
                    .detach(isDetachedMessage)
                    .signedAttributes(signedAttrs)
                    .unsignedAttributes(null)
                    .digestAlgorithm(digAlg)
                    .encryptionAlgorithm(signAlg)
                    .crls(crls)
                    .build();

            // Writes the result to signatureFile in the requested encoding.
            signManager.createCadESSignedFile(cades, signatureFile, encodingFormat);

            AppLogManager.getInstance().write(LogLevel.INFO, "Signature file created", "");
            AppLogManager.getInstance().write(LogLevel.INFO, "End signature", "");

            callback.invoke(null, true);

        } catch (Exception e) {
            // The full stack trace goes to the log, while JavaScript receives only e.toString().
            String err = Common.convertStackTraceToString(e);

            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), err);

            callback.invoke(e.toString(), null);
        }finally {
            ProxySettings.disableProxy();
        }
    }

    /**
     * Adds a signer to the existing signature in signedFile and writes it back to the same path.
     * Options come from props as in sign, except that encoding and attachment are passed as
     * arguments.
     */
    @ReactMethod
    public void coSign(String signedLicense, String sourceFile, String signedFile, String signEncoding, boolean isAttached, ReadableMap props, Callback callback) {
        String aliasCert = props.getMap("signCert").getString("alias");
        String categoryCert = props.getMap("signCert").getString("category");
        String nameStore = props.getMap("signCert").getString("store");
        String signatureStandardsFormat = props.getString("signStandart");
        String addressOfTsp = props.getString("addressOfTsp");
        boolean signTimestamp = props.getBoolean("signTimestamp");
        boolean signTimestampData = props.getBoolean("signTimestampData");
        char[] password = props.getString("password").toCharArray();

        try {
            boolean verifiedLicense = checkLicenses(signedLicense);
            if (!verifiedLicense) {
                throw new Exception("A license error has occurred. Please check if the license is installed.");
            }

            if (!("MY".equals(categoryCert))) {
                throw new Exception("The certificate is not in the store 'MY'.");
            }

            // For an attached request the source file must exist before any key or network work
            // starts.
            if (isAttached) {
                if (!utils.isExistFile(sourceFile)) {
                    throw new Exception("Source file not found");
                }
            }
            enableProxy(props);

            KeyStore keyStore;

            if ("HDIMAGE".equals(nameStore)) {
                keyStore = KeyStoreImpl.MY.getKeyStore();
            } else {
                keyStore = KeyStore.getInstance(nameStore);
                keyStore.load(null, null);
            }

            // Detached or attached is read from the existing signature, not from props, so the new
            // signer matches the current structure.
            boolean isDetachedMessage = verifyManager.isDetachedMessage(signedFile, signEncoding);
            Key privateKey;

            if (password.length == 0) {
                privateKey = keyStore.getKey(aliasCert, password);
            } else {
                KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(password);
                JCPPrivateKeyEntry keyEntry = (JCPPrivateKeyEntry) keyStore.getEntry(aliasCert, protParam);
                privateKey = keyEntry.getPrivateKey();
            }

            Certificate mainCert = keyStore.getCertificate(aliasCert);
            KeyPair keyPair = signHelper.getKeyPair(mainCert, privateKey);
            String digestOID = signHelper.getDigestOID(mainCert);
            List<Certificate> chainCert = utils.buildChainCerts(mainCert, mReactContext);
            CollectionStore<X509CertificateHolder> certs = signHelper.getCollectionStore(chainCert);
            File sourceFileObject = new File(sourceFile);
            File signedFileObject = new File(signedFile);

            ASN1ObjectIdentifier oidSigningTime = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
            List<ASN1ObjectIdentifier> listOid = new ArrayList<>();
            listOid.add(oidSigningTime);
            ASN1ObjectIdentifier oidContentTimestamp = signAttributeHelper.getContentTimestampOid(signatureStandardsFormat, signTimestamp, signTimestampData);

            if (oidContentTimestamp != null) {
                listOid.add(oidContentTimestamp);
            }

            TimeStampService tsp = new TimeStampService(addressOfTsp, digestOID, true);
            // By default the timestamp attributes are computed over sourceFile.
            File contentFile = sourceFileObject;
            // For an attached signature that needs a data timestamp, the signed content is first
            // extracted into a temp file, and the timestamp is computed over it.
            if (signTimestampData && !isDetachedMessage) {
                contentFile = File.createTempFile("cosign_content_", ".bin");
                // deleteOnExit is a backup; the explicit delete below removes the file as soon as
                // the attributes are built.
                contentFile.deleteOnExit();
                verifyManager.unSign(signedFile, contentFile.getAbsolutePath(), signEncoding);
            }
            AttributeTable signedAttrs = signAttributeHelper.addSigningTimeAttributeCades(listOid, tsp, contentFile);
            // The reference comparison tells the temp file apart from the caller's source file, so
            // only the temp file is deleted.
            if (contentFile != sourceFileObject) {
                contentFile.delete();
            }

            ConcurrentHashMap crlHashMap = CrlUtils.loadCrlStore(Constants.USER_CRLS_DIR);
            HashSet crls = new HashSet<>(crlHashMap.values());
            String digAlg = signHelper.getDigestAlgorithm(mainCert);
            String signAlg = signHelper.getEncryptionAlgorithm(mainCert);

            int signatureType = signAttributeHelper.getCAdESType(signatureStandardsFormat, signTimestamp, signTimestampData);

            CAdESConfig cades = new CAdESConfig.Builder()
                    .sourceFile(sourceFileObject)
                    .signedFile(signedFileObject)
                    .type(signatureType)
                    .collectionStore(certs)
                    .chain(chainCert)
                    .keyPair(keyPair)
                    .tspAddress(addressOfTsp)
                    .detach(isDetachedMessage)
                    .signedAttributes(signedAttrs)
                    .unsignedAttributes(null)
                    .digestAlgorithm(digAlg)
                    .encryptionAlgorithm(signAlg)
                    .crls(crls)
                    .build();

            // Writes the co-signed result over signedFile in signEncoding.
            signManager.createCadESCosignedFile(cades, signedFile, signEncoding);
            AppLogManager.getInstance().write(LogLevel.INFO, "add signer successfully", "");
            AppLogManager.getInstance().write(LogLevel.INFO, "End signature", "");

            callback.invoke(null, true);

        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }finally {
            ProxySettings.disableProxy();
        }
    }

    /**
     * Passes VerifyManager's verification result straight to the callback, or (error text, null)
     * on any exception.
     */
    @ReactMethod
    public void verify(String sourceFile, String signedFile, String signEncoding, Callback callback) {
        try {
            callback.invoke(null, verifyManager.verify(sourceFile, signedFile, signEncoding, mReactContext));

        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Extracts the signed content into the folder argument, which is passed as VerifyManager's
     * output path.
     */
    @ReactMethod
    public void unSign(String signedFile, String signEncoding, String folder, Callback callback) {
        try {
            verifyManager.unSign(signedFile, folder, signEncoding);
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * The signature info object is returned to JavaScript as its toString text.
     */
    @ReactMethod
    public void getSignInfo(String sourceFile, String signedFile, String signEncoding, Callback callback) {
        try {
            callback.invoke(null, verifyManager.getSignInfo(sourceFile, signedFile, signEncoding, mReactContext).toString());
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Reports whether the signature in signedFile is detached.
     */
    @ReactMethod
    public void isDetachedSignMessage(String signedFile, String signEncoding, Callback callback) {
        try {
            boolean result = verifyManager.isDetachedMessage(signedFile, signEncoding);
            callback.invoke(null, result);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Sets a proxy from a full URL: protocol, host and port come from the URL, and login and
     * password from the arguments. For a URL with no explicit port, getPort gives -1, so port
     * becomes "-1". A malformed URL lands in the catch, and the callback gets (message, false).
     */
    @ReactMethod
    public void setProxy(String url, String login, String password, Callback callback) {
        try {
            URL proxyUrl = new URL(url);
            String host = proxyUrl.getHost();
            String port = String.valueOf(proxyUrl.getPort());

            if ((host != null && port != null) || login != null || password != null) {
                String protocol =  proxyUrl.getProtocol();

                ProxySettings.setProxySettings(protocol, host, port, login, password);

                callback.invoke(null, true);
            } else {
                callback.invoke("Error", false);
            }
        } catch (Exception e) {
            callback.invoke(e.getMessage(), false);
        }
    }

    /**
     * Reads proxyServerUrl from props, and an empty value means no proxy. A malformed URL throws
     * MalformedURLException to the caller, which then fails the whole signing call.
     */
    private void enableProxy(ReadableMap props) throws MalformedURLException {
        String proxyUrl = props.getString("proxyServerUrl");

        if(!proxyUrl.isEmpty()) {
            URL proxyUrlObject = new URL(proxyUrl);
            String protocol = proxyUrlObject.getProtocol();
            String host = proxyUrlObject.getHost();
            String port = String.valueOf(proxyUrlObject.getPort());
            String login = props.getString("login");
            // proxyPassword is optional and becomes null when absent.
            String password = props.hasKey("proxyPassword") ? props.getString("proxyPassword") : null;

            // Because && binds tighter than ||, and the second group repeats the first, the
            // settings apply exactly when host and port are non-empty. In that case login and
            // password are never dereferenced, so a null password reaches setProxySettings
            // unchanged. A URL without a port gives "-1", which still counts as non-empty.
            if (!host.equals("") && !port.equals("") || !host.equals("") && !port.equals("") && !login.equals("") && !password.equals("")) {
                ProxySettings.setProxySettings(protocol, host, port, login, password);
            }
        }
    }
}
