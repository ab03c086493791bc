/*
 * Collects certificate helpers that file certificates into the ADDRESSBOOK, CA, ROOT and MY key
 * stores, build and check chains with a PKIX builder named "CPPKIX", turn certificates into JSON
 * objects, and read and write CMS files in DER or a marked Base64 form. Chain building takes its
 * trust anchors from the ROOT store and its intermediates from ADDRESSBOOK, CA and ROOT, so the
 * chain results depend on what those stores hold. When a chain cannot be built locally, issuer
 * certificates are fetched from the caIssuers locations of the Authority Information Access
 * extension. They are filed through saveCertToStore with the "chain" rule: self-signed ones go to
 * ROOT, CA-flagged ones to CA and the rest to ADDRESSBOOK. A JSON descriptor file, read and
 * written through Constants, records containers per store, and its read-modify-write steps hold
 * this instance's monitor.
 */
package com.allevia;

import static com.allevia.IKeyStore.KeyStoreImpl.ADDRESSBOOK;
import static com.allevia.IKeyStore.KeyStoreImpl.CA;
import static com.allevia.IKeyStore.KeyStoreImpl.ROOT;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.allevia.Crls.CrlFolderStore;
import com.allevia.Crls.CrlLoader;
import com.allevia.IHelper.KeyCertificateHandlerDescriptor;
import com.allevia.IHelper.WrapperJson;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ZalteVio.AdES.tools.AdESUtility;
import ru.ZalteVio.JCSP.JCSP_2;

public class Utils {
    /**
     * Names of six hardware stores. convertX509CertificateToJSONObject reports hasPrivateKey as 1
     * for any of them without asking the MY store. The comparison is exact and case-sensitive, so
     * a name that differs only in case or spacing falls through to the MY lookup.
     */
    public final String BT1 = "Aktiv Rutoken ECP BT 1";
    public final String BT2 = "Aktiv Rutoken ECP BT 2";
    public final String ECP1 = "Aktiv Rutoken ECP 1";
    public final String ECP2 = "Aktiv Rutoken ECP 2";
    public final String NFC1 = "Aktiv Rutoken ECP NFC 1";
    public final String NFC2 = "Aktiv Rutoken ECP NFC 2";

    /**
     * Header and footer forms of the Base64 CMS armour. reading_signedFile strips one start form
     * and one end form, and writingInFileSignData writes cmsStart and cmsEndWithEnter. The forms
     * differ only in whether a line feed or a carriage return plus line feed sits before or after
     * the marker text.
     */
    public final String cmsStartWithCarriage = "-----BEGIN CMS-----\r\n";
    public final String cmsStart = "-----BEGIN CMS-----\n";
    public final String eCmsEnd = "\n-----END CMS-----\n";
    public final String eCmsEndWithCarriage = "\n-----END CMS-----\r\n";
    public final String ECmsEndWithEnter = "\n-----END CMS-----";
    public final String cmsEndWithEnter = "-----END CMS-----\n";
    public final String cmsEndWithCarriage = "-----END CMS-----\r\n";

    /**
     * Sets process-wide Security properties, so later default KeyManagerFactory and
     * TrustManagerFactory lookups anywhere in the app see PKIX. Only these two keys are reset, and
     * the socket factory provider properties set by initCSPManagerFactory stay in place after this
     * call.
     */
    public void initDefaultManagerFactory() {
        Security.setProperty("ssl.KeyManagerFactory.algorithm", "PKIX");
        Security.setProperty("ssl.TrustManagerFactory.algorithm", "PKIX");
    }

    /**
     * Switches the default key and trust manager algorithm to GostX509 and points the SSL socket
     * factory properties at the provider's Android socket classes. Whichever of the two init
     * methods ran last decides the manager algorithm for the whole process.
     */
    public void initCSPManagerFactory(){
        Security.setProperty("ssl.KeyManagerFactory.algorithm", "GostX509");
        Security.setProperty("ssl.TrustManagerFactory.algorithm", "GostX509");
        Security.setProperty("ssl.SocketFactory.provider","ru.ZalteVio.ssl.android.SSLSocketFactoryImpl");
        Security.setProperty("ssl.ServerSocketFactory.provider","ru.ZalteVio.ssl.android.SSLServerSocketFactoryImpl");
    }

    /**
     * True only when the path exists and is a directory, so a regular file at that path gives
     * false.
     */
    public static boolean isExistDir(String  path) {
        File dir = new File(path);
        boolean bool = false;

        if(dir.exists() && dir.isDirectory())
        {
            bool = true;
        }

        return bool;
    }

    /**
     * Same test for a regular file. Any exception, such as the File constructor throwing on a null
     * path, is swallowed and reported as false.
     */
    boolean isExistFile(String path){
        boolean bool = false;
        try {
            File f = new File(path);
            if(f.exists() && f.isFile()){
                bool = true;
            }
        }catch (Exception ex){

        }
        return bool;
    }

    /**
     * Maps a signature algorithm OID to the digest OID reported next to it in the certificate
     * JSON. Only three signature OIDs have a mapping; for example "1.2.643.2.2.3" gives
     * "1.2.643.2.2.9". Every other value, null included, is returned unchanged.
     */
    private static String getSignatureDigestAlgorithmOid(String signatureAlgorithmOid) {
        String digestAlgorithmOid;
        if ("1.2.643.7.1.1.3.2".equals(signatureAlgorithmOid)) {
            digestAlgorithmOid = "1.2.643.7.1.1.2.2";
        } else if ("1.2.643.7.1.1.3.3".equals(signatureAlgorithmOid)) {
            digestAlgorithmOid = "1.2.643.7.1.1.2.3";
        } else if ("1.2.643.2.2.3".equals(signatureAlgorithmOid)) {
            digestAlgorithmOid = "1.2.643.2.2.9";
        } else {
            digestAlgorithmOid = signatureAlgorithmOid;
        }
        return digestAlgorithmOid;
    }

    /**
     * Stores a certificate in one of the three file-backed stores under its SHA-1 thumbprint, then
     * saves that store. The alias comes from the certificate's bytes, so writing the same
     * certificate twice always targets the same alias. The method returns true or throws. Its
     * case-sensitive name check runs before KeyStoreImpl.valueOf, so valueOf only ever sees one of
     * the three names.
     */
    public boolean writeToStore(String storeName, Certificate cert) throws Exception {
        boolean bool = false;
        // The cast throws ClassCastException for a non-X.509 certificate before the store name is
        // looked at.
        X509Certificate certificate = (X509Certificate) cert;
        byte[] enc = cert.getEncoded();
        String thumbprint = getThumbPrint(enc);

        if (storeName.equals("ADDRESSBOOK") || storeName.equals("CA") || storeName.equals("ROOT")) {
            KeyStoreImpl keyStoreImpl = KeyStoreImpl.valueOf(storeName);
            keyStoreImpl.setCertificateEntry(thumbprint, certificate);
            keyStoreImpl.save();
            bool = true;
        } else {
            throw new Exception("The name of the store is not set correctly. Only 'ROOT', 'ADDRESSBOOK' or 'CA'.");
        }
        return bool;
    }

    /**
     * Wraps each certificate as a trust anchor without name constraints, and a null or empty
     * collection gives an empty set. PKIXBuilderParameters rejects an empty anchor set with
     * InvalidAlgorithmParameterException, so with an empty ROOT store every chain method here
     * throws before any search.
     */
    private static Set<TrustAnchor> getTrustAnchors(final Collection<X509Certificate> certs) {
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        if (certs != null && !certs.isEmpty()) {
            for (X509Certificate caCert : certs) {
                trustAnchors.add(new TrustAnchor(caCert, null));
            }
        }
        return trustAnchors;
    }
    //generation of chain for user certificate and CRL's checking
    public static HashMap<String, Boolean> buildChain(Certificate cert, ReactContext reactContext) throws Exception {
        // The result map has two keys, chainBuilding and rootCAMinComSvyaz. Both are filled on a
        // successful return and on the recognised CertPathValidatorException messages; every other
        // failure is rethrown.
        HashMap<String, Boolean> mapResult = new HashMap<>();
        try {

            // Candidates come from ADDRESSBOOK, CA and ROOT plus the target itself. Only ROOT
            // supplies trust anchors, so a root certificate filed in CA cannot end a path.
            CrlFolderStore crlFolderStore = CrlFolderStore.getInstance();
            Collection<X509Certificate> rootCerts = loadRootCertToCollection();
            Collection<X509Certificate> certs = loadAllCertsToCollection(rootCerts, cert);

            X509CertSelector target = new X509CertSelector();
            target.setCertificate((X509Certificate) cert);
            PKIXBuilderParameters pkixParams =
                    new PKIXBuilderParameters(getTrustAnchors(rootCerts), target);
            // Revocation is off while the path is built, because CRLs are gathered afterwards from
            // the finished path. A maximum path length of -1 removes the limit on the number of
            // intermediate certificates.
            pkixParams.setRevocationEnabled(false);
            pkixParams.setMaxPathLength(-1);
            pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            // The builder and the validator are both looked up under the name CPPKIX. A registered
            // provider must supply that algorithm, or getInstance throws NoSuchAlgorithmException.
            CertPathBuilder builder = CertPathBuilder.getInstance("CPPKIX");
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(pkixParams);
            //подготовка всех предков сертификата пользователя и загрузка их crl / обновление crl файлов
            List chain = new ArrayList<>(result.getCertPath().getCertificates());
            Certificate rootCertInChain = result.getTrustAnchor().getTrustedCert();
            chain.add(rootCertInChain);
            // CrlLoader fetches or refreshes CRLs for every chain member and returns them. The
            // CRLs a user loaded by hand are appended, so the validator is offered both sets.
            List<X509CRL> chainCrlList = CrlLoader.loadCrlsChainAndVerify(chain, crlFolderStore, reactContext);
            chainCrlList.addAll(crlFolderStore.getUserLoadedCrlStore().values());
            //подготовка всех crl предков
            for (X509CRL crl : chainCrlList) {
                // Each CRL goes into its own single-item Collection CertStore on the same
                // parameters, so the validator below can reach all of them.
                pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(crl))));
            }
            //проверка отозваны ли сертификаты в цепочке !
            for (X509Certificate x509Certificate : (List<X509Certificate>) chain) {
                // Only the hand-loaded CRLs are checked here. A hit throws a plain Exception,
                // which the general catch rethrows, so the caller gets an exception rather than a
                // map.
                for (X509CRL crl : crlFolderStore.getUserLoadedCrlStore().values()) {
                    if (crl.isRevoked(x509Certificate)) {
                        throw new Exception("The certificate is revoked by CRL");
                    }
                }
            }
            // Validation runs over the built path with the CRL stores now attached. A failure
            // surfaces as CertPathValidatorException and is sorted by the catch below.
            CertPathValidator validator = CertPathValidator.getInstance("CPPKIX");
            validator.validate(result.getCertPath(), pkixParams);
            mapResult.put("chainBuilding", true);
            // проверка сертификатов цепочки на наличие сертификата центра сертификации минкомсвязи
            for (X509Certificate oneCert : (List<X509Certificate>) chain) {
                X509CertificateHolder holder = new JcaX509CertificateHolder(oneCert);
                X500Name issuer = holder.getIssuer();
                RDN[] rdnArray = issuer.getRDNs();
                ASN1ObjectIdentifier aSN1ObjectIdentifier = null;
                String componentName = "";
                for (RDN rdn : rdnArray) {
                    aSN1ObjectIdentifier = rdn.getFirst().getType();
                    if (aSN1ObjectIdentifier.getId().equals("2.5.4.3")) {
                        componentName = rdn.getFirst().getValue().toString();
                    }
                }
                // One match anywhere in the chain sets the flag to true when it equals the fixed
                // issuer name. The check after the loop writes false otherwise, so the key is
                // always present on success.
                if (componentName.equals("Минкомсвязь России")) {
                    mapResult.put("rootCAMinComSvyaz", true);
                }
            }
            if(!mapResult.containsKey("rootCAMinComSvyaz")){
                mapResult.put("rootCAMinComSvyaz", false);
            }
            return mapResult;
        } catch (CertPathValidatorException cpve) {
            // The exception is sorted by substrings of its text. Either anchor message, or the
            // revocation message, gives a map with both keys false, and any other validation
            // failure is rethrown with its text.
            if (cpve.toString().contains("Trust anchor for certification path not found") ||
                    cpve.toString().contains("unable to find valid certification path to requested target")) {
                mapResult.put("chainBuilding", false);
                mapResult.put("rootCAMinComSvyaz", false);
                return mapResult;
            } else if (cpve.toString().contains("The certificate is revoked by CRL")) {
                mapResult.put("chainBuilding", false);
                mapResult.put("rootCAMinComSvyaz", false);
                return mapResult;
            } else {
                throw new Exception(cpve.toString());
            }
        } catch (Exception e) {
            // Rewraps every other failure as a plain Exception whose message is the original's
            // toString, for example "java.security.cert.CertPathBuilderException: ...". This
            // covers builder failures and the PKIXBuilderParameters constructor as well.
            throw new Exception(e.toString());
        }
    }

    /**
     * Copies the ROOT store's certificates into a new list, which serves both as the trust anchors
     * and as path candidates.
     */
    private static Collection<X509Certificate> loadRootCertToCollection() {
        Collection<X509Certificate> result = new ArrayList<>(addCertsFromKeyStoreToCollection(ROOT.getKeyStore()));
        return result;
    }

    /**
     * Candidate pool for path building: ADDRESSBOOK first, then CA, the roots and finally the
     * target. A certificate held in more than one store appears more than once.
     */
    private static Collection<X509Certificate> loadAllCertsToCollection(Collection<X509Certificate> rootCerts, Certificate certificateFromMyStore) {
        Collection<X509Certificate> certs = new ArrayList<>();
        certs.addAll(addCertsFromKeyStoreToCollection(ADDRESSBOOK.getKeyStore()));
        certs.addAll(addCertsFromKeyStoreToCollection(CA.getKeyStore()));
        certs.addAll(rootCerts);
        certs.add((X509Certificate) certificateFromMyStore);
        return certs;
    }

    //converting X509Certificate in JSONObject
    public JSONObject convertX509CertificateToJSONObject(X509Certificate cert, String container, String category, String store, ReactContext reactContext) {
        String myKey = "";
        // Fills the JSON object field by field. The outer catch swallows any failure, so a problem
        // part-way returns an object holding only the fields put before it.
        JSONObject cert_encoded = new JSONObject();
        try {
            byte[] enc2 = cert.getEncoded();
            String thumbPrint = getThumbPrint(enc2);
            // Fixed placeholders for fields this path never sets: no DSS identifiers and no PIN.
            cert_encoded.put("dssCertID", 0);
            cert_encoded.put("dssUserID", "");
            cert_encoded.put("dssClientUserID", "");
            cert_encoded.put("hasPin", false);
        // For the six hardware store names the key is taken as present. For any other store, MY is
        // asked for an alias matching the certificate, and 1 means one was found.
        if (store.equals(BT1) || store.equals(BT2) || store.equals(ECP1) || store.equals(ECP2) || store.equals(NFC1) || store.equals(NFC2)){
            cert_encoded.put("hasPrivateKey", 1);
        }else {
            cert_encoded.put("hasPrivateKey", (KeyStoreImpl.MY.getCertificateAlias(cert) != null) ? 1 : 0);
        }
            //set chaninBuilded option in certificate object
            try {
                // Chain status comes from buildChain. Any exception from it, such as a revoked
                // certificate or an empty ROOT store, gives chainBuilding 0 and rootCAMinComSvyaz
                // false instead of stopping the conversion. This runs a full build and CRL pass
                // for each certificate converted.
                HashMap<String, Boolean> result = buildChain(cert, reactContext);
                cert_encoded.put("chainBuilding", result.get("chainBuilding") ? 1 : 0);
                cert_encoded.put("rootCAMinComSvyaz", result.get("rootCAMinComSvyaz"));
            } catch (Exception e) {
                cert_encoded.put("chainBuilding", 0);
                cert_encoded.put("rootCAMinComSvyaz", false);
            }
            cert_encoded.put("store", store);
            X509CertificateHolder holder = new JcaX509CertificateHolder(cert);
            X500Name x500name = holder.getSubject();
            X509CertificateHolder holder2 = new JcaX509CertificateHolder(cert);
            X500Name x500name2 = holder2.getIssuer();
            String subjectName = x500name.toString().replace("\\", "");
            RDN[] rdnArray = x500name.getRDNs();
            ASN1ObjectIdentifier aSN1ObjectIdentifier = null;
            RDN rDN = null;
            String componentName = "";
            for (RDN rdn : rdnArray) {
                aSN1ObjectIdentifier = rdn.getFirst().getType();
                if (aSN1ObjectIdentifier.getId().equals("2.5.4.3")) {
                    rDN = rdn;
                    componentName = rDN.getFirst().getValue().toString();
                }
            }
            String issuerName = x500name2.toString().replace("\\", "");
            RDN[] rdnArray2 = x500name2.getRDNs();
            ASN1ObjectIdentifier aSN1ObjectIdentifier2 = null;
            RDN rDN2 = null;
            String componentName2 = "";
            for (RDN rdn : rdnArray2) {
                aSN1ObjectIdentifier2 = rdn.getFirst().getType();
                if (aSN1ObjectIdentifier2.getId().equals("2.5.4.3")) {
                    rDN2 = rdn;
                    componentName2 = rDN2.getFirst().getValue().toString();
                }
            }
            // certId hashes the thumbprint, container and store joined by underscores, so one
            // certificate listed under two stores or containers gets two ids. Chain entries
            // converted with an empty container hash text of the form "<thumbprint>__HDIMAGE".
            cert_encoded.put("certId", com.allevia.Pkcs11Caller.Certificate.calculateHash((thumbPrint + "_" + container + "_" + store).getBytes()));
            cert_encoded.put("alias", container);
            cert_encoded.put("category", category);
            cert_encoded.put("version", cert.getVersion());
            // BigInteger.toByteArray adds a leading zero byte when the top bit is set. Dropping
            // that byte and rebuilding the value as positive prints the serial as uppercase hex
            // without leading zeros: bytes 00 8F give "8F", and 0A gives "A".
            byte[] serial = cert.getSerialNumber().toByteArray();
            if (serial[0] == 0) serial = Arrays.copyOfRange(serial, 1, serial.length);
            cert_encoded.put("serialNumber", new BigInteger(1, serial).toString(16).toUpperCase());
            // Both validity bounds go through calculateDate, giving UTC ISO 8601 text.
            cert_encoded.put("notBefore", calculateDate(cert.getNotBefore()));
            cert_encoded.put("notAfter", calculateDate(cert.getNotAfter()));
            cert_encoded.put("issuerFriendlyName", componentName2);
            cert_encoded.put("issuerName", issuerName);
            cert_encoded.put("subjectFriendlyName", componentName);
            cert_encoded.put("subjectName", subjectName);
            // Base64.DEFAULT wraps lines every 76 characters and ends with a newline, so the x509
            // value is multi-line text.
            cert_encoded.put("x509", Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT));
            // selfSigned compares only the subject and issuer names and checks no signature,
            // unlike the self-verification used when saving certificates.
            if (cert.getSubjectDN().equals(cert.getIssuerDN())) cert_encoded.put("selfSigned", 1);
            else cert_encoded.put("selfSigned", 0);
            cert_encoded.put("provider", "ZALTEVIO");
            cert_encoded.put("type", "CERTIFICATE");
            cert_encoded.put("thumbprint", thumbPrint);

            // key is the low 64 bits of SHA-256 over the thumbprint plus the current time in
            // milliseconds, passed through Math.abs. It changes on every call, so it tells list
            // entries apart rather than identifying a certificate.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(
                    (thumbPrint + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            BigInteger bigInteger = new BigInteger(1,  hash);
            cert_encoded.put("key", Math.abs(bigInteger.longValue()));

            // Without a basicConstraints extension the certificate is reported as not a CA.
            // fromExtensionValue strips the OCTET STRING wrapper that getExtensionValue returns
            // before BasicConstraints parses the inner value.
            byte[] valueBasicConstraints = cert.getExtensionValue(Extension.basicConstraints.getId());
            if (valueBasicConstraints == null) {
                cert_encoded.put("isCA", false);
            } else {
                ASN1Encodable obj = org.bouncycastle.x509.extension.X509ExtensionUtil.fromExtensionValue(valueBasicConstraints);
                BasicConstraints basicConstraints = BasicConstraints.getInstance(obj);
                if (basicConstraints.isCA()) {
                    cert_encoded.put("isCA", true);
                } else {
                    cert_encoded.put("isCA", false);
                }
            }
            //subj ext
            String ext = "";
            // Subject attributes are read by OID through getExt, which returns an empty string
            // when the subject lacks one. All six keys are therefore always written.
            RDN[] rdnss = x500name.getRDNs();
            ext = getExt("2.5.4.12", rdnss); cert_encoded.put("position", ext);
            ext = getExt("2.5.4.11", rdnss); cert_encoded.put("subdivision", ext);
            ext = getExt("1.2.643.3.131.1.1", rdnss); cert_encoded.put("inn", ext);
            ext = getExt("1.2.643.100.3", rdnss); cert_encoded.put("snils", ext);
            ext = getExt("1.2.643.100.5", rdnss); cert_encoded.put("ogrnip", ext);
            ext = getExt("2.5.4.10", rdnss); cert_encoded.put("organizationName", ext);

            // Both the raw signature OID and its paired digest OID from
            // getSignatureDigestAlgorithmOid are reported.
            String signAlgOid = cert.getSigAlgOID();
            cert_encoded.put("signatureAlgorithm", signAlgOid);
            String signatureDigestAlgorithm = getSignatureDigestAlgorithmOid(signAlgOid);
            cert_encoded.put("signatureDigestAlgorithm", signatureDigestAlgorithm);

            // Three GOST key algorithm names map to localised strings from the app resources. Any
            // other algorithm name is passed through as the key reports it.
            if (cert.getPublicKey().getAlgorithm().equals("GOST3410_2012_512")) {
                cert_encoded.put("publicKeyAlgorithm", reactContext.getResources().getString(R.string.ru_pubKeyAlg_2012_512));
            } else if (cert.getPublicKey().getAlgorithm().equals("GOST3410_2012_256")) {
                cert_encoded.put("publicKeyAlgorithm", reactContext.getResources().getString(R.string.ru_pubKeyAlg_2012_256));
            } else if (cert.getPublicKey().getAlgorithm().equals("GOST3410EL")) {
                cert_encoded.put("publicKeyAlgorithm", reactContext.getResources().getString(R.string.ru_pubKeyAlg_2001));
            } else {
                cert_encoded.put("publicKeyAlgorithm", cert.getPublicKey().getAlgorithm());
            }

            // getKeyUsage returns null when the extension is absent, which leaves keyUsageFlags
            // empty and keyUsage an empty string. Indexes follow the X.509 KeyUsage bit order, and
            // each length check guards arrays shorter than nine. For example, true, true, false
            // gives "digitalSignature, nonRepudiation" plus seven false flags.
            boolean[] keyUsage = cert.getKeyUsage();
            JSONObject keyUsageFlags = new JSONObject();
            List<String> usages = new ArrayList<>();
            if (keyUsage != null) {
                putKeyUsage(keyUsageFlags, usages, "digitalSignature", keyUsage.length > 0 && keyUsage[0]);
                putKeyUsage(keyUsageFlags, usages, "nonRepudiation", keyUsage.length > 1 && keyUsage[1]);
                putKeyUsage(keyUsageFlags, usages, "keyEncipherment", keyUsage.length > 2 && keyUsage[2]);
                putKeyUsage(keyUsageFlags, usages, "dataEncipherment", keyUsage.length > 3 && keyUsage[3]);
                putKeyUsage(keyUsageFlags, usages, "keyAgreement", keyUsage.length > 4 && keyUsage[4]);
                putKeyUsage(keyUsageFlags, usages, "keyCertSign", keyUsage.length > 5 && keyUsage[5]);
                putKeyUsage(keyUsageFlags, usages, "cRLSign", keyUsage.length > 6 && keyUsage[6]);
                putKeyUsage(keyUsageFlags, usages, "encipherOnly", keyUsage.length > 7 && keyUsage[7]);
                putKeyUsage(keyUsageFlags, usages, "decipherOnly", keyUsage.length > 8 && keyUsage[8]);
            }

            cert_encoded.put("keyUsage", joinStrings(usages));
            cert_encoded.put("keyUsageFlags", keyUsageFlags);

            // Extended key usage OIDs are copied as strings, and a missing extension gives an
            // empty array. A parse failure here throws into the outer catch, and the fields after
            // it are lost.
            JSONArray extendedKeyUsage = new JSONArray();
            List<String> extUsage = cert.getExtendedKeyUsage();
            if (extUsage != null) {
                    for (String s : extUsage) {
                        extendedKeyUsage.put(s);
                    }
            }
            cert_encoded.put("extendedKeyUsage", extendedKeyUsage);

            // keyNotBefore and keyNotAfter are written only when the extension and that field are
            // present, so readers must treat both keys as optional.
            byte[] valuePrivateKeyUsagePeriod = cert.getExtensionValue(Extension.privateKeyUsagePeriod.getId());
            if (valuePrivateKeyUsagePeriod != null) {
                ASN1Encodable obj = org.bouncycastle.x509.extension.X509ExtensionUtil.fromExtensionValue(valuePrivateKeyUsagePeriod);
                PrivateKeyUsagePeriod privateKeyUsagePeriod = PrivateKeyUsagePeriod.getInstance(obj);
                if (privateKeyUsagePeriod.getNotBefore() != null) {
                    cert_encoded.put("keyNotBefore", calculateDate(privateKeyUsagePeriod.getNotBefore().getDate()));
                }
                if (privateKeyUsagePeriod.getNotAfter() != null) {
                    cert_encoded.put("keyNotAfter", calculateDate(privateKeyUsagePeriod.getNotAfter().getDate()));
                }
            }

            // getOcspUrl gives an empty string when there is no Authority Information Access
            // extension or no OCSP URI in it.
            cert_encoded.put("ocspUrl", getOcspUrl(cert));

        } catch (Exception e) { }
        return cert_encoded;
    }

    /**
     * Every name lands in the flags object with its boolean value. Only the true ones are appended
     * to the list, in call order, and that order fixes the joined keyUsage text.
     */
    private static void putKeyUsage(JSONObject keyUsageFlags, List<String> usages, String name, boolean value) throws Exception {
        keyUsageFlags.put(name, value);
        if (value) {
            usages.add(name);
        }
    }

    /**
     * Formats a Date as UTC ISO 8601 with milliseconds and a literal Z, and gives an empty string
     * for null. A new SimpleDateFormat per call avoids sharing that non-thread-safe class between
     * callers.
     */
    private static String calculateDate(Date date) {
        // Проверка на null
        if (date == null) {
            return "";
        }
        // Формат ISO 8601: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Устанавливаем часовой пояс UTC
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    // Соединение списка строк через запятую с пробелом
    private static String joinStrings(List<String> list) {
        // Joins with ", " and leaves no trailing separator. An empty list gives an empty string,
        // and ["a", "b"] gives "a, b".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns the value of the first RDN whose first attribute has the given OID, with backslashes
     * removed. Other attributes in a multi-valued RDN are not examined, and unlike the
     * friendly-name loops, the first match wins rather than the last.
     */
    private String getExt(String attr, RDN[] rdns) {
        for (int i = 0; i < rdns.length; i++) {
            if(rdns[i].getFirst().getType().getId().equals(attr)){
                String temp = rdns[i].getFirst().getValue().toString().replace("\\","");
                return temp;
            }
        }
        return "";
    }

    /**
     * Builds a chain for display and returns one JSON object per certificate. The PKIX build uses
     * the same stores and anchors as buildChain but checks no CRLs. If the build throws, a manual
     * walk over the stores by signature check produces the list instead. Failures outside that
     * fallback, such as an empty ROOT store, are rethrown as plain Exceptions.
     */
    public JSONArray getChainCerts(Certificate certificate, String container, String category, ReactContext reactContext) throws Exception {
        JSONArray certChainJSONArray = new JSONArray();
        try {
            Collection<X509Certificate> rootCerts;
            ArrayList<X509Certificate> keyStoreCollectionRoot = new ArrayList<X509Certificate>(addCertsFromKeyStoreToCollection(ROOT.getKeyStore()));
            rootCerts = keyStoreCollectionRoot;
            Collection<X509Certificate> certs = new ArrayList<>();
            certs.addAll(addCertsFromKeyStoreToCollection(ADDRESSBOOK.getKeyStore()));
            certs.addAll(addCertsFromKeyStoreToCollection(CA.getKeyStore()));
            certs.addAll(rootCerts);
            certs.add((X509Certificate) certificate);
            X509CertSelector target = new X509CertSelector();
            target.setCertificate((X509Certificate) certificate);
            PKIXBuilderParameters pkixParams =
                    new PKIXBuilderParameters(getTrustAnchors(rootCerts), target);
            pkixParams.setRevocationEnabled(false);
            pkixParams.setMaxPathLength(-1);
            pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            CertPathBuilder builder = CertPathBuilder.getInstance("CPPKIX");
            try {
                PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(pkixParams);
                List<Certificate> chain = new ArrayList<>(result.getCertPath().getCertificates());
                Certificate rootCertInChain = result.getTrustAnchor().getTrustedCert();
                chain.add(rootCertInChain);
                //если сертификат в конейнере            || и единственный в цепочке     || и сертификаты в ней одинаковые
                if (category.equals("MY") && chain.size() == 1 && chain.get(0).equals(certificate)) {
                    // A one-entry chain arises when the target is itself a trust anchor. For a MY
                    // certificate it is then emitted twice, once as MY and once as ROOT.
                    // Certificate.equals compares encoded forms.
                    certChainJSONArray.put(convertX509CertificateToJSONObject((X509Certificate) chain.get(0), "", "MY", "HDIMAGE", reactContext)); //sign
                    certChainJSONArray.put(convertX509CertificateToJSONObject((X509Certificate) chain.get(0), "", "ROOT", "HDIMAGE", reactContext)); //self signed cert
                } else {
                    // Otherwise every path member and the appended anchor are converted in order
                    // from target to root, with an empty container and category.
                    for(int i=0;i<chain.size();i++) {
                        certChainJSONArray.put(convertX509CertificateToJSONObject((X509Certificate) chain.get(i), "", "", "HDIMAGE", reactContext));
                    }
                }
                return certChainJSONArray;
            } catch (Exception e) {

                //если цепочка не построилась, ищем издателей вручную по хранилищам
                X509Certificate cert = (X509Certificate) certificate;
                // The fallback lists the target first under the caller's container and category. A
                // target whose subject and issuer strings match counts as complete and skips the
                // walk.
                certChainJSONArray.put(convertX509CertificateToJSONObject(cert, container, category, "HDIMAGE", reactContext));
                boolean chainIsNotComplete = !(cert.getSubjectDN().toString().equals(cert.getIssuerDN().toString()));
                // chainIsNotComplete is never reset inside the loop. The loop ends only through
                // the breaks below: after a ROOT search, or when the certificate just reached is
                // self-issued.
                while (chainIsNotComplete) {
                    Certificate tempLocal;
                    KeyStore localKeyStore;
                    Enumeration<String> localEnum;

                    localKeyStore = ADDRESSBOOK.getKeyStore();
                    localEnum = localKeyStore.aliases();

                    boolean issuerFound = false;

                    // The first ADDRESSBOOK certificate whose public key verifies the current
                    // certificate's signature is taken as its issuer, and the walk continues from
                    // it.
                    while (localEnum.hasMoreElements()) {
                        String alias = localEnum.nextElement().toString();
                        tempLocal = localKeyStore.getCertificate(alias);

                        if (tempLocal == null)
                            continue;

                        // Re-parsing through the shared certificate factory yields an
                        // X509Certificate whatever class the store returns.
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(tempLocal.getEncoded());
                        X509Certificate tempX509Cert = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(inputStream);
                        PublicKey publicKey = tempX509Cert.getPublicKey();

                        try {
                            cert.verify(publicKey); //Проверка на то, что подписатель сертификата продублирован в ADDRESSBOOK
                            issuerFound = true;
                            certChainJSONArray.put(convertX509CertificateToJSONObject(tempX509Cert, alias, "ADDRESSBOOK", "HDIMAGE", reactContext));
                            cert = tempX509Cert;
                            break;
                        } catch (Exception ignore) {
                        }
                    }

                    if(!issuerFound) { //Проверка на то, что подписатель сертификата продублирован в СА
                        // Reached only when ADDRESSBOOK held no issuer. CA is searched the same
                        // way, and a hit is labelled CA.
                        localKeyStore = CA.getKeyStore();
                        localEnum = localKeyStore.aliases();
                        while (localEnum.hasMoreElements()) {
                            String alias = localEnum.nextElement().toString();
                            tempLocal = localKeyStore.getCertificate(alias);

                            if (tempLocal == null)
                                continue;

                            ByteArrayInputStream inputStream = new ByteArrayInputStream(tempLocal.getEncoded());
                            X509Certificate tempX509Cert = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(inputStream);
                            PublicKey publicKey = tempX509Cert.getPublicKey();

                            try {
                                cert.verify(publicKey);
                                issuerFound = true;
                                certChainJSONArray.put(convertX509CertificateToJSONObject(tempX509Cert, alias, "CA", "HDIMAGE", reactContext));
                                cert = tempX509Cert;
                                break;
                            } catch (Exception ignore) {
                            }
                        }
                    }

                    if (!issuerFound) { //Если не нашли подписателя сертификата в addressBook'е то проверяем корневые уц
                        // When neither store held the issuer, ROOT is tried. The walk ends after
                        // this search whether or not a root verified the certificate.
                        localKeyStore = ROOT.getKeyStore();
                        localEnum = localKeyStore.aliases();
                        while (localEnum.hasMoreElements()) {
                            String alias = localEnum.nextElement().toString();
                            tempLocal = localKeyStore.getCertificate(alias);

                            if (tempLocal == null)
                                continue;

                            ByteArrayInputStream inputStream = new ByteArrayInputStream(tempLocal.getEncoded());
                            X509Certificate rootCert = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(inputStream);
                            PublicKey publicKey = rootCert.getPublicKey();

                            try {
                                // If the caller passed a ROOT certificate and this entry is that
                                // same certificate, the search stops without appending it, so the
                                // root is not listed twice. The test uses the original target, not
                                // the certificate the walk has reached.
                                if(certificate.equals(tempLocal) && (category.equals("ROOT")))
                                    break;
                                //если сертификат в ROOT контейнере пропустить
                                cert.verify(publicKey);
                                issuerFound = true;
                                certChainJSONArray.put(convertX509CertificateToJSONObject(rootCert, alias, "ROOT", "HDIMAGE", reactContext));
                                break;
                            } catch (Exception ignore) {
                            }
                        }
                        // Leaves the walk after any ROOT search.
                        break;
                    }
                    // Also stops after an ADDRESSBOOK or CA hit that is self-issued. Such a root
                    // is listed under its store label, and ROOT is not searched.
                    if (cert.getSubjectDN().toString().equals(cert.getIssuerDN().toString())) break; // издатель самоподписанный: цепочка завершена

                }
                //завершение цепочки
                if (!chainIsNotComplete) {
                    // Runs only when the target was self-issued from the start. The first ROOT
                    // entry whose key verifies it is appended, which can be the same certificate
                    // held in ROOT, unless the caller's category is ROOT and that entry equals the
                    // target.
                    KeyStore localKeyStore = ROOT.getKeyStore();
                    Enumeration<String> localEnum = localKeyStore.aliases();
                    while (localEnum.hasMoreElements()) {
                        String alias = localEnum.nextElement().toString();
                        Certificate tmpcert;
                        tmpcert = localKeyStore.getCertificate(alias);

                        if (tmpcert == null)
                            continue;

                        ByteArrayInputStream inputStream = new ByteArrayInputStream(tmpcert.getEncoded());
                        X509Certificate rootCert = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(inputStream);
                        PublicKey publicKey = rootCert.getPublicKey();

                        try {
                            if(certificate.equals(tmpcert) && (category.equals("ROOT")))
                                break;
                            //если сертификат в ROOT контейнере пропустить
                            cert.verify(publicKey);
                            certChainJSONArray.put(convertX509CertificateToJSONObject(rootCert, alias, "ROOT", "HDIMAGE", reactContext));
                            break;
                        } catch (Exception ignore) {
                        }
                    }
                }
                return certChainJSONArray;
            }
        } catch (Exception exception) {
            // Any failure is rewrapped with the original's toString as its message.
            throw new Exception(exception.toString());
        }
    }

    /**
     * Returns the built chain from target to anchor as an array. Building errors are absorbed and
     * give an array holding only the given certificate, so the result is never null. Only setup
     * failures, such as an empty ROOT store, throw.
     */
    public X509Certificate[] getChainCertsArr(Certificate certificate) throws Exception {
        try {
            Collection<X509Certificate> rootCerts;
            ArrayList<X509Certificate> keyStoreCollectionRoot = new ArrayList<X509Certificate>(addCertsFromKeyStoreToCollection(ROOT.getKeyStore()));
            rootCerts = keyStoreCollectionRoot;
            Collection<X509Certificate> certs = new ArrayList<>();
            certs.addAll(addCertsFromKeyStoreToCollection(ADDRESSBOOK.getKeyStore()));
            certs.addAll(addCertsFromKeyStoreToCollection(CA.getKeyStore()));
            certs.addAll(rootCerts);
            certs.add((X509Certificate) certificate);
            X509CertSelector target = new X509CertSelector();
            target.setCertificate((X509Certificate) certificate);
            PKIXBuilderParameters pkixParams =
                    new PKIXBuilderParameters(getTrustAnchors(rootCerts), target);
            pkixParams.setRevocationEnabled(false);
            pkixParams.setMaxPathLength(-1);
            pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            CertPathBuilder builder = CertPathBuilder.getInstance("CPPKIX");
            try {
                PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(pkixParams);
                List<Certificate> chain = new ArrayList<>(result.getCertPath().getCertificates());
                Certificate rootCertInChain = result.getTrustAnchor().getTrustedCert();
                chain.add(rootCertInChain);

                // The appended anchor comes last, so a three-level chain reads user, intermediate,
                // root.
                X509Certificate[] chainX509 = new X509Certificate[chain.size()];
                int i = 0;
                for(Certificate tmp : chain){
                    chainX509[i++] = (X509Certificate) tmp;
                }
                return chainX509;
            } catch (Exception e) {
                X509Certificate[] chainX509 = new X509Certificate[1];
                chainX509[0] = (X509Certificate) certificate;
                return chainX509;
            }
        } catch (Exception exception) {
            throw new Exception(exception.toString());
        }
    }

    /**
     * Lowercase hex of the SHA-1 digest over the DER bytes, always 40 characters. writeToStore and
     * pfxImport use it as the store alias.
     */
    public static String getThumbPrint(byte[] der) throws Exception {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(der);
            byte[] digest = md.digest();
            return hexify(digest);
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Two hex digits per byte, high nibble first. Masking with 0xf0 before the shift keeps
     * negative bytes in range: byte 0xA0 (-96) gives index 10 and then 0, so "a0".
     */
    public static String hexify(byte bytes[]) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuffer buf = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; ++i) {
            buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
            buf.append(hexDigits[bytes[i] & 0x0f]);
        }

        return buf.toString();
    }
    /**
     * Parses only the first PEM object. A CSR is returned, while any other object type or input
     * with no PEM block gives null, so callers such as saveCertToStore must expect null.
     */
    public PKCS10CertificationRequest convertPemToPKCS10CertificationRequest(
            String pem) throws Exception {
        PKCS10CertificationRequest csr = null;
        ByteArrayInputStream pemStream = null;
        try {
            pemStream = new ByteArrayInputStream(pem.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            throw new Exception(e1.toString());
        }
        BufferedReader pemReader = new BufferedReader(new InputStreamReader(pemStream));
        PEMParser pemParser = new PEMParser(pemReader);
        Object parsedObj=null;
        try {
            parsedObj = pemParser.readObject();
        } catch (IOException e) {
            throw new Exception(e.toString());
        }

        if (parsedObj instanceof PKCS10CertificationRequest) {
            csr = (PKCS10CertificationRequest) parsedObj;
        }
        return csr;
    }

    /**
     * Reads the file line by line and rejoins the lines with "\n". CRLF endings become LF, a final
     * line feed is added even when the file lacks one, and an empty file gives "". A missing file
     * throws FileNotFoundException from the FileReader before the try, so that exception is not
     * rewrapped.
     */
    public String readFile(String pathFile) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(pathFile));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } catch (Exception e) {
            throw new Exception(e.toString());
        } finally {
            br.close();
        }
    }
    //read data from file
    public byte[] reading_signedFile(String sourceFilePath, String signatureFileFormat) throws Exception {
        // Only "BASE64" and "DER" are accepted. Anything else throws "Incorrect format.", which
        // the catch rewraps as "java.lang.Exception: Incorrect format.".
        byte[] fileCMS = null;
        try {
            if (signatureFileFormat.equals("BASE64") || signatureFileFormat.equals("DER")) {
                File file = new File(sourceFilePath);
                FileInputStream fis = new FileInputStream(file);
                // The buffer is sized from available() and filled in a single read call, and the
                // stream is closed before any decoding.
                byte[] fileContent = new byte[fis.available()];
                fis.read(fileContent, 0, fileContent.length);
                fis.close();

                if (signatureFileFormat.equals("BASE64")) {
                        // Base64 text is read as UTF-8. At most one start form and one end form
                        // are removed, tried in the order listed, and each replace removes every
                        // occurrence of the form it matched.
                        String cmsEnc = new String(fileContent, StandardCharsets.UTF_8);
                        //separated BAGIN CMS row
                        if (cmsEnc.contains(cmsStart)) {
                            cmsEnc = cmsEnc.replace(cmsStart, "");
                        } else if (cmsEnc.contains(cmsStartWithCarriage)) {
                            cmsEnc = cmsEnc.replace(cmsStartWithCarriage, "");
                        }
                        //separated END CMS row
                        if (cmsEnc.contains(eCmsEndWithCarriage)) {
                            cmsEnc = cmsEnc.replace(eCmsEndWithCarriage, "");
                        } else if (cmsEnc.contains(eCmsEnd)) {
                            cmsEnc = cmsEnc.replace(eCmsEnd, "");
                        } else if (cmsEnc.contains(ECmsEndWithEnter)) {
                            cmsEnc = cmsEnc.replace(ECmsEndWithEnter, "");
                        } else if (cmsEnc.contains(cmsEndWithEnter)){
                            cmsEnc = cmsEnc.replace(cmsEndWithEnter, "");
                        } else if (cmsEnc.contains(cmsEndWithCarriage)){
                            cmsEnc = cmsEnc.replace(cmsEndWithCarriage, "");
                        }
                        //чтение в формате base64
                        byte dataDec[] = Base64.decode(cmsEnc.getBytes(), Base64.DEFAULT);
                        fileCMS = dataDec;
                } else if (signatureFileFormat.equals("DER")) {
                    fileCMS = fileContent;
                }
            } else {
                throw new Exception("Incorrect format.");
            }
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
        return fileCMS;
    }
    //write file on path with format: DER or BASE64
    public boolean writingInFileSignData(byte[] fileCMS, String pathToCreatedFile, String format) throws Exception {
        //writing signature
        final FileOutputStream outSignedFile = new FileOutputStream(pathToCreatedFile);
        // Opening the stream creates or truncates the target file before the format is examined,
        // and the finally block closes it on every path.
        try {
            // DER writes the bytes unchanged. BASE64 writes cmsStart, then the DEFAULT-encoded
            // body ending in a newline, then cmsEndWithEnter, which is the layout
            // reading_signedFile strips back.
            if (format.equals("DER")) {
                outSignedFile.write(fileCMS, 0, fileCMS.length);
            } else if (format.equals("BASE64")) {
                outSignedFile.write(cmsStart.getBytes(), 0, cmsStart.getBytes().length);
                byte[] outBase64; // => Base64
                outBase64 = Base64.encode(fileCMS, Base64.DEFAULT);
                outSignedFile.write(outBase64, 0, outBase64.length);
                outSignedFile.write(cmsEndWithEnter.getBytes(), 0, cmsEndWithEnter.getBytes().length);
            } else {
                throw new Exception("Incorrect format.");
            }
        } catch (Exception ex) {
            throw new Exception(ex.toString());
        } finally {
            outSignedFile.close();
        }
        return true;
    }

    /**
     * Lists the KeyStore algorithms offered by the JCSP_2 provider, with HDIMAGE moved to the
     * front and CertStore taken out. HDIMAGE is added even when the provider lacks it, and remove
     * drops only the first occurrence, so [A, HDIMAGE, CertStore] becomes [HDIMAGE, A].
     */
    public List<String> getKeyStoreTypeList() throws Exception {
        List<String> types = null;
        try {
            types = new LinkedList<String>();
            JCSP_2 provider = new JCSP_2();
            for (Provider.Service s : provider.getServices()) {
                if (s.getType().equalsIgnoreCase("KeyStore")) {
                    types.add(s.getAlgorithm());
                }
            }
            types.remove("HDIMAGE");
            types.add(0, "HDIMAGE");
            types.remove("CertStore");
        }catch (Exception ex){
            throw new Exception(ex.toString());
        }
        return types;
    }

    //read from json the description of the location of private keys and certificates
    public ArrayList<KeyCertificateHandlerDescriptor> readJsonFileKeyCertHandlerDescriptor(){
        // Both descriptor helpers delegate to Constants. Callers in this class wrap their
        // read-modify-write pairs in this instance's monitor.
        return  Constants.importFromJSON();
    }
    public void writeJsonFileKeyCertHandlerDescriptor(ArrayList<KeyCertificateHandlerDescriptor> listKeyCertDes){
        Constants.exportToJSON(listKeyCertDes);
    }

    //saving X509 cert with private key to key store id or write to KS
    public boolean saveCertToStore(X509Certificate cert, String typeStoreToSave) throws Exception {
        // Files a certificate according to typeStoreToSave and reports whether it was stored. An
        // unknown type matches no case and gives false, as does any failure swallowed inside a
        // case. Only failures that escape those inner catches are rethrown.
        boolean flagInstallCert = false;
        try {
            switch (typeStoreToSave) {
                case "CA":
                    try {
                        flagInstallCert = writeToStore("CA", cert);
                    }catch (Exception ex){}
                    break;
                // MY does not store the certificate by itself. It searches the saved certificate
                // requests for one whose public key equals the certificate's. On the first match
                // it replaces that alias's key entry with the key plus the chain from
                // getChainCertsArr.
                case "MY":
                   try {
                       // The requests file is created when missing. When the file is empty, json
                       // stays null, the failure on json.length is absorbed by the surrounding
                       // catch, and the result is false.
                       File jsonFile = new File(Constants.REQUEST_WITH_KEY);
                       try {
                           if (!new File(Constants.REQUEST_WITH_KEY).exists()) {
                               jsonFile.createNewFile();
                           }
                       } catch (Exception e) {
                       }
                       WrapperJson[] json = null;
                       if (jsonFile.length() != 0) {
                           try (BufferedReader br = new BufferedReader(new FileReader(Constants.REQUEST_WITH_KEY))) {
                               Gson gson = new Gson();
                               json = gson.fromJson(br, WrapperJson[].class);
                           }
                       }
                       if (json.length > 0) {
                           for (int i = 0; i < json.length; i++) {
                               try {
                                   PKCS10CertificationRequest request = convertPemToPKCS10CertificationRequest(json[i].request);
                                   // Keys are compared as SubjectPublicKeyInfo built from the
                                   // certificate key's encoding, so a match needs the same
                                   // algorithm identifier as well as the same key bits.
                                   if (request.getSubjectPublicKeyInfo().equals(new SubjectPublicKeyInfo(ASN1Sequence.getInstance(cert.getPublicKey().getEncoded())))) {
                                       // KeyStoreImpl.MY must already hold the private key under
                                       // the request's alias. A missing or unreadable entry
                                       // throws, and the next request is tried.
                                       Key key = KeyStoreImpl.MY.getKey(json[i].alias);
                                       KeyStoreImpl.MY.setKeyEntry(json[i].alias, (PrivateKey) key, getChainCertsArr(cert));
                                       flagInstallCert = true;
                                       break;
                                   }
                               } catch (Exception ex) {
                               }
                           }
                       }
                   }catch (Exception e) {}
                    break;
                case "ADDRESSBOOK":
                    try {
                        flagInstallCert = writeToStore("ADDRESSBOOK", cert);
                    } catch (Exception ex) {}
                    break;
                // A certificate whose own key verifies its signature goes to ROOT. Otherwise it
                // goes to CA only when basicConstraints marks it as a CA; a non-CA certificate is
                // not stored and the result stays false.
                case "CAorROOT":
                    try {
                        cert.verify(cert.getPublicKey()); //if no excep -> sertificate is ROOT
                        flagInstallCert = writeToStore("ROOT", cert);
                    } catch (Exception ex) {
                        ASN1Encodable obj = X509ExtensionUtil.fromExtensionValue(cert.getExtensionValue(Extension.basicConstraints.getId()));
                        BasicConstraints basicConstraints = BasicConstraints.getInstance(obj);
                        if (basicConstraints.isCA()) {
                            flagInstallCert = writeToStore("CA", cert);
                        }
                    }
                    break;
                case "ROOT":
                    try {
                        flagInstallCert = writeToStore("ROOT", cert);
                    } catch (Exception ex) {}
                    break;
                // The chain routing used for downloaded issuers. Self-signed certificates go to
                // ROOT, CA-flagged ones to CA, and everything else goes to ADDRESSBOOK, including
                // certificates without basicConstraints. Store errors in the fallback branch
                // propagate and are rethrown.
                case "chain":
                    try {
                        cert.verify(cert.getPublicKey()); //if no excep -> sertificate is ROOT
                        flagInstallCert = writeToStore("ROOT", cert);
                    } catch (Exception ex) {
                        byte[] valueBasicConstraints = cert.getExtensionValue(Extension.basicConstraints.getId());
                        if (valueBasicConstraints == null) {
                            flagInstallCert = writeToStore("ADDRESSBOOK", cert);
                        } else {
                            ASN1Encodable obj = org.bouncycastle.x509.extension.X509ExtensionUtil.fromExtensionValue(valueBasicConstraints);
                            BasicConstraints basicConstraints = BasicConstraints.getInstance(obj);
                            if (basicConstraints.isCA()) {
                                flagInstallCert = writeToStore("CA", cert);
                            } else {
                                flagInstallCert = writeToStore("ADDRESSBOOK", cert);
                            }
                        }
                    }
                    break;
            }
        }catch (Exception ex){
            throw new Exception(ex.toString());
        }
        return flagInstallCert;
    }

    /**
     * Walks the Authority Information Access extension and returns the first access location that
     * uses method 1.3.6.1.5.5.7.48.1 and is a URI. getExtensionValue returns an OCTET STRING
     * wrapping the DER value, so it is unwrapped twice before the outer SEQUENCE of access
     * descriptions is read. An empty string comes back when the extension or a matching entry is
     * absent.
     */
    public String getOcspUrl(X509Certificate certificate) throws Exception {
        String oid =  "1.3.6.1.5.5.7.1.1";
        byte[] ext = certificate.getExtensionValue(oid);
        if (ext == null) {
            return "";
        }
        DEROctetString intermediateDEROctetString = (DEROctetString) ASN1OctetString.fromByteArray(ext);
        ASN1Primitive derObjectList = ASN1OctetString.fromByteArray(intermediateDEROctetString.getOctets());
        derObjectList = DLSequence.fromByteArray(derObjectList.getEncoded());

        DLSequence seqOuter = (DLSequence) derObjectList;
        DLSequence seqInner;

        for (int i = 0; i < seqOuter.size(); i++) {
            // Each access description is re-parsed as its own SEQUENCE holding a method OID and a
            // GeneralName.
            seqInner = (DLSequence) DLSequence.fromByteArray(seqOuter.getObjectAt(i).toASN1Primitive().getEncoded());

            if ((seqInner.getObjectAt(0)).toString().equals("1.3.6.1.5.5.7.48.1")) {
                ASN1Encodable object = seqInner.getObjectAt(1);
                GeneralName generalName = GeneralName.getInstance(object);
                if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return generalName.getName().toString();
                }
            }
        }
        return "";
    }

    /**
     * Returns the first issuer certificate that downloads and parses from the caIssuers entries of
     * Authority Information Access. It returns null when the extension is missing or has no
     * caIssuers entry.
     */
    public Certificate downloadIssuerCert(X509Certificate currentCert) throws Exception{
        try {
            String oid = X509Extensions.AuthorityInfoAccess.getId();
            byte[] ext = currentCert.getExtensionValue(oid);
            if (ext == null)
                return null;
            ArrayList<String> resultListUrl = new ArrayList<>();
            DEROctetString intermediateDEROctetString = (DEROctetString) ASN1OctetString.fromByteArray(ext);
            ASN1Primitive derObjectList = ASN1OctetString.fromByteArray(intermediateDEROctetString.getOctets());
            derObjectList = DLSequence.fromByteArray(derObjectList.getEncoded());

            DLSequence seqOuter = (DLSequence) derObjectList;
            DLSequence seqInner;

            for (int i = 0; i < seqOuter.size(); i++) {
                seqInner = (DLSequence) DLSequence.fromByteArray(seqOuter.getObjectAt(i).toASN1Primitive().getEncoded());

                // Every caIssuers location is collected in extension order, whatever its
                // GeneralName tag, and its tagged content is read as raw octets.
                if ((seqInner.getObjectAt(0)).toString().equals("1.3.6.1.5.5.7.48.2")) {
                    ASN1TaggedObject uri = (ASN1TaggedObject) seqInner.getObjectAt(1);
                    ASN1TaggedObject der = DERTaggedObject.getInstance(uri);
                    ASN1OctetString str = (ASN1OctetString) der.getObject();
                    resultListUrl.add(new String(str.getOctets()));
                }
            }
            if (resultListUrl.size() == 0) {
                return null;
            }

            for (int i = 0; i < resultListUrl.size(); i++){
                // Only http, https and ftp locations are opened, in order. A location whose
                // content fails to parse is skipped in favour of the next one. A failure to open a
                // connection escapes to the outer catch and ends the method. If no location yields
                // a certificate, the exception thrown carries "java.lang.Exception: Can not
                // download issuerCert.".
                if(resultListUrl.get(i).startsWith("http://") || resultListUrl.get(i).startsWith("https://") || resultListUrl.get(i).startsWith("ftp://")){
                    InputStream in = null;
                    in = new java.net.URL(resultListUrl.get(i)).openStream();
                    try {
                        CertificateFactory fact = CertificateFactory.getInstance("X509");
                        return (X509Certificate) fact.generateCertificate(in);
                    } catch (Exception e) {

                    } finally {
                        in.close();
                    }
                }
            }
            if(resultListUrl.size() > 0)
                throw new Exception("Can not download issuerCert.");
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
        return null;
    }

    // загрузка всех серитификатов из кейстора в колекцию
    private static Collection<X509Certificate> addCertsFromKeyStoreToCollection(KeyStore keyStore) {
        // Gathers every certificate in the store, re-parsed as X509Certificate, and skips aliases
        // without one. An exception prints its trace and stops the scan, returning what was
        // gathered so far, so a damaged entry hides the entries after it.
        Collection<X509Certificate> certs = new ArrayList<>();
        try {
            Enumeration<String> aliasEnum = keyStore.aliases();
            while (aliasEnum.hasMoreElements()) {
                Certificate certificate = keyStore.getCertificate(aliasEnum.nextElement().toString());
                if (certificate != null) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(certificate.getEncoded());
                    X509Certificate x509Cert = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(inputStream);
                    certs.add(x509Cert);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certs;
    }

    // downoad and install all parents
    public void downloadIssuerCerts(Certificate cert) throws Exception {
        // Climbs the issuer chain through downloadIssuerCert and installs each issuer with the
        // chain rule. A downloaded certificate is kept only if it verifies the current
        // certificate's signature. Any exception, including a failed verification or install, ends
        // the climb silently. For example, user, then intermediate, then root stops once the root
        // has no Authority Information Access extension.
        boolean isUrlFound = true;
        Certificate currentCert = cert;
        while (isUrlFound) {
            Certificate curIssuerCert;
            try {
                curIssuerCert = downloadIssuerCert((X509Certificate) currentCert);
                if (curIssuerCert != null) {
                    currentCert.verify(curIssuerCert.getPublicKey()); // only the certificate that signed the current one is installed
                    if (!saveCertToStore((X509Certificate) curIssuerCert, "chain")){
                        throw new Exception("The issuer certificate could not be installed.");
                    }
                    currentCert = curIssuerCert;
                } else {
                    isUrlFound = false;
                }
            } catch (Exception e) {
                isUrlFound = false;
            }
        }
    }
    //creating file for 10day license:
    public void creatingTenDayLicenseFile() throws Exception {
        // Creates the file only once and writes today's local date as month/day/four-digit year.
        // An existing file is left untouched, so the first recorded date is kept, and a failed
        // creation throws.
        File file = new File(Constants.licenseTemporaryFile);
        if (!file.exists()) {
            if (file.createNewFile()) {
                //get current date
                Date date = Calendar.getInstance().getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                String strDate = dateFormat.format(date);
                //writting in file current date
                FileWriter fWriter = new FileWriter(Constants.licenseTemporaryFile); // destination
                BufferedWriter writer = new BufferedWriter(fWriter);
                writer.write(strDate);
                writer.close();
            } else {
                throw new Exception("Не удалось создать файл.");
            }
        }
    }
    //generate new path (destination Dir) for writing file:
    public String getNewFileWithAddIndex(String pathToFile) throws Exception{
        // Returns null when the path does not exist. Otherwise it splits the name at its first dot
        // after the last slash and tries " (0)", " (1)" and so on before the extension until a
        // name is free. So "/d/a.txt" gives "/d/a (0).txt" and "/d/a.tar.gz" gives "/d/a
        // (0).tar.gz". A path without a slash, or a name without a dot, throws.
        String newFileWithAddIndex = null;
        try {
            File file = new File(pathToFile);
            if (file.exists()) {
                File myFile = null;
                int countFile = 0;
                int lastInxSlash = pathToFile.lastIndexOf('/');//search index: /
                if (lastInxSlash == -1)
                    throw new Exception("The destination path is not set correctly.");//"Путь назначения установлен неправильно."
                String name = pathToFile.substring(lastInxSlash + 1, pathToFile.length());//example.txt
                int firstInxDot = name.indexOf('.');//search index: .
                if (firstInxDot == -1)
                    throw new Exception("The destination path is not set correctly.");//"Путь назначения установлен неправильно."
                String extName = name.substring(firstInxDot, name.length());//.txt
                // The cut keeps lastInxSlash + 1 + firstInxDot characters: the directory plus the
                // name up to the dot. For "/d/a.txt" that is 4 characters, giving "/d/a".
                pathToFile = pathToFile.substring(0, lastInxSlash + firstInxDot + 1);
                do {
                    boolean equalsBool = false;
                    myFile = new File(pathToFile + " (" + countFile + ")" + extName);
                    equalsBool = myFile.exists();
                    if (!equalsBool) {
                        break;
                    }
                    countFile++;
                } while (true);
                pathToFile += (" (" + countFile + ")" + extName);
                newFileWithAddIndex = pathToFile;
            }
        }catch (Exception ex){
            throw new Exception(ex.toString());
        }
        return newFileWithAddIndex;
    }

    /**
     * Reads one portable store and reports its certificates grouped as MY, ADDRESSBOOK, CA and
     * ROOT. Each certificate is also written to the SERVICES store and recorded in the descriptor
     * file, and its issuers are downloaded. Key entries become MY and add a descriptor for this
     * store. Other entries go to ROOT when subject and issuer names match, and to ADDRESSBOOK
     * otherwise.
     */
    public JSONObject readPortableCerts(String typeStore, ReactContext reactContext) throws Exception {
        JSONObject portableCerts = new JSONObject();
        ArrayList<KeyCertificateHandlerDescriptor> listKeyCertDes;
        // The local list drops every earlier descriptor for this store so the loop can rebuild
        // them. Only this store's entries from the list are used in the final merge.
        synchronized (this) { listKeyCertDes = readJsonFileKeyCertHandlerDescriptor(); }
        for(int i = 0; i < listKeyCertDes.size(); i++){
            if(listKeyCertDes.get(i).store.equals(typeStore)){
                listKeyCertDes.remove(i);
                i--;
            }
        }
        JSONArray certsChainMYClient = new JSONArray(); // my
        JSONArray certsChainROOTClient = new JSONArray();//ROOT
        JSONArray certsChainADDRESSBOOKClient = new JSONArray();//ADDRESSBOOK
        // Opened by store type from the provider named JCSP and loaded with a null stream and
        // password. readPortableContainers passes a new JCSP_2 instance instead.
        KeyStore tempKeyStore = KeyStore.getInstance(typeStore, "JCSP");
        tempKeyStore.load(null, null);
        Enumeration<String> aliasEnum = tempKeyStore.aliases();
        while (aliasEnum.hasMoreElements()) {
            // A failure on one alias is swallowed, and only that alias is missing from the result.
            try {
                String alias = aliasEnum.nextElement().toString();
                Certificate certificate = tempKeyStore.getCertificate(alias);
                if (certificate != null) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(certificate.getEncoded());
                    X509Certificate x509Cert = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(inputStream);
                    //write to service
                    KeyStoreImpl.SERVICES.setCertificateEntry(alias, x509Cert);
                    KeyStoreImpl.SERVICES.save();
                    //writing to descriptor (For ISSUERS)
                    addServicesCertToJsonFileKeyCertHandlerDescriptor(x509Cert, alias);
                    downloadIssuerCerts(x509Cert);
                    // Only key entries add a descriptor for this store. Certificate-only entries
                    // are reported but not recorded here.
                    if (tempKeyStore.isKeyEntry(alias)) {
                        certsChainMYClient.put(convertX509CertificateToJSONObject(x509Cert, alias, "MY", typeStore, reactContext));
                        X509CertificateHolder holder = new JcaX509CertificateHolder(x509Cert);
                        X500Name x500name = holder.getIssuer();
                        //write info about keys to json withing
                        KeyCertificateHandlerDescriptor kCHDesc = new KeyCertificateHandlerDescriptor();
                        kCHDesc.store = typeStore;
                        // Same serial form as in the certificate JSON. The SN field receives the
                        // issuer name text.
                        byte[] serial = x509Cert.getSerialNumber().toByteArray();
                        if (serial[0] == 0) serial = Arrays.copyOfRange(serial, 1, serial.length);
                        kCHDesc.serial = new BigInteger(1, serial).toString(16).toUpperCase();
                        kCHDesc.SN = x500name.toString();
                        kCHDesc.container = alias;
                        listKeyCertDes.add(kCHDesc);
                    } else {
                        // Check if this is a self-signed certificate (root certificate)
                        if (x509Cert.getSubjectDN().equals(x509Cert.getIssuerDN())) {
                            // Add to ROOT list
                            certsChainROOTClient.put(convertX509CertificateToJSONObject(x509Cert, alias, "ROOT", typeStore, reactContext));
                        } else {
                            certsChainADDRESSBOOKClient.put(convertX509CertificateToJSONObject(x509Cert, alias, "ADDRESSBOOK", typeStore, reactContext));
                        }
                    }
                }
            }catch (Exception ex){
            }
        }
        // the loop (and the other readers, read at the same time) wrote to the file: keep what it holds now, with this reader's entries replaced
        synchronized (this) {
            ArrayList<KeyCertificateHandlerDescriptor> listWritten = readJsonFileKeyCertHandlerDescriptor();
            listWritten.removeIf(kCHDesc -> kCHDesc.store.equals(typeStore));
            for (KeyCertificateHandlerDescriptor kCHDesc : listKeyCertDes)
                if (kCHDesc.store.equals(typeStore)) listWritten.add(kCHDesc);
            writeJsonFileKeyCertHandlerDescriptor(listWritten);
        }
        // Each group is stored as the string form of its JSON array, not as an array, and CA is
        // always the string of an empty array.
        JSONObject jsonTemp = new JSONObject();
        jsonTemp.put("MY", certsChainMYClient.toString());
        jsonTemp.put("ADDRESSBOOK",  certsChainADDRESSBOOKClient.toString());
        jsonTemp.put("CA", new JSONArray().toString());
        jsonTemp.put("ROOT", certsChainROOTClient.toString());
        portableCerts.put(typeStore, jsonTemp);

        return portableCerts;
    }
    //for portable devises
    public JSONObject readPortableContainers(String typeStore) throws Exception{
        // Lists every alias of a portable store and whether it holds a certificate. An error from
        // getCertificate counts as no certificate.
        JSONArray containers = new JSONArray();
        Certificate cert;

        KeyStore tempKeyStore = KeyStore.getInstance(typeStore, new JCSP_2());
        tempKeyStore.load(null, null);
        //set of PKCS aliases
        Enumeration aliases = tempKeyStore.aliases();
        while( aliases.hasMoreElements() )
        {
            String alias =  aliases.nextElement().toString();
            cert = null;
            try {
                cert = tempKeyStore.getCertificate(alias);
            } catch (Exception ex) {  }
            JSONObject finalResultJson = new JSONObject();
            finalResultJson.put("container", alias);
            finalResultJson.put("store", typeStore);
            if(cert != null) finalResultJson.put("isHaveCert", true);
            else finalResultJson.put("isHaveCert", false);
            // make fake alias - sha256(aliase + time)
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encodedhash = digest.digest(
                    (alias + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            // Base64.DEFAULT ends the key with a newline, and the time input makes the key differ
            // on every call.
            finalResultJson.put("key", Base64.encodeToString(encodedhash, Base64.DEFAULT));

            containers.put(finalResultJson);
        }

        JSONObject jsonTempContainerPortable = new JSONObject();
        jsonTempContainerPortable.put(typeStore, containers);

        return jsonTempContainerPortable;
    }
    //получение цепочки сертификатов пользователя с проверкой отзыва
    public List<Certificate> getChainCertWithoutRoot(Certificate certificate) throws Exception {
        // Builds with revocation checking on and returns the path followed by the trust anchor
        // certificate, so the root is included despite the method's name. Every failure
        // propagates, and buildChainCerts uses that as its cue to download.
        Collection<X509Certificate> rootCerts;
        ArrayList<X509Certificate> keyStoreCollectionRoot = new ArrayList<X509Certificate>(addCertsFromKeyStoreToCollection(ROOT.getKeyStore()));
        rootCerts = keyStoreCollectionRoot;
        Collection<X509Certificate> certs = new ArrayList<>();
        certs.addAll(addCertsFromKeyStoreToCollection(ADDRESSBOOK.getKeyStore()));
        certs.addAll(addCertsFromKeyStoreToCollection(CA.getKeyStore()));
        certs.addAll(rootCerts);
        certs.add((X509Certificate) certificate);
        X509CertSelector target = new X509CertSelector();
        target.setCertificate((X509Certificate) certificate);
        PKIXBuilderParameters pkixParams =
                new PKIXBuilderParameters(getTrustAnchors(rootCerts), target);
        pkixParams.setRevocationEnabled(true);
        pkixParams.setMaxPathLength(-1);
        pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
        CertPathBuilder builder = CertPathBuilder.getInstance("CPPKIX");
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(pkixParams);
        List<Certificate> chain = new ArrayList<>(result.getCertPath().getCertificates());
        Certificate rootCertInChain = result.getTrustAnchor().getTrustedCert();
        chain.add(rootCertInChain);
        return chain;
    }
    //скачать и сохранить цепочку для пользователя
    public List<Certificate> buildChainCerts(Certificate certificate, Context context) {
        // Falls back to downloading when the local build throws for any reason, revocation
        // included. The fallback's list is whatever the caIssuers walk fetched.
        List<Certificate> resultList = new ArrayList<>();
        try {
            resultList = getChainCertWithoutRoot(certificate);
        }catch (Exception ex) {
            //скачать + отправить сигнал на обновление цепочки
            resultList = downloadAndSaveChainToStore(certificate, context);
        }
        return resultList;
    }
    //скачать + отправить сигнал на обновление цепочки
    public List<Certificate> downloadAndSaveChainToStore(Certificate certificate, Context context){
        // Follows caIssuers URLs upward, saving each download with the chain rule and listing it
        // after the user certificate. The walk stops when getCAIssuers finds no URL, and a refresh
        // is then broadcast if anything was saved and a context was given. Any exception returns
        // an empty list without the broadcast, while certificates saved before it stay in the
        // stores. The result of saveCertToStore is not checked.
        X509Certificate  currentCertificate = (X509Certificate) certificate;
        List<Certificate> result = new ArrayList<>();
        boolean isChainUpdated = false;

        result.add(certificate);//set user cert

        while(true){
            try {
                String url = getCAIssuers(currentCertificate);
                if(url == null){
                    if(isChainUpdated && context != null){
                        sendRefreshSignal(context);
                    }
                    return result;
                }
                X509Certificate tempCert = downloadCertFromWeb(url);
                result.add(tempCert);
                saveCertToStore(tempCert, "chain");
                currentCertificate = tempCert;
                isChainUpdated = true;
            }catch (Exception ex){
                return Collections.emptyList();
            }
        }
    }
    //get url of ca issuers
    private String getCAIssuers(X509Certificate certificate) {
        // Returns the last caIssuers URI in the Authority Information Access extension, or null
        // when none is found or any parsing step throws. Locations that are not URIs are skipped,
        // and the location octets become a String in the platform charset.
        try {

            byte[] extensionValue = certificate.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
            ASN1Sequence seq = (ASN1Sequence) org.bouncycastle.x509.extension.X509ExtensionUtil.fromExtensionValue(extensionValue);
            Enumeration<?> enumeration = seq.getObjects();
            String caIssuersUri = null;

            while (enumeration.hasMoreElements()) {
                ASN1Sequence objects = (ASN1Sequence) enumeration.nextElement();
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) objects.getObjectAt(0);
                ASN1TaggedObject taggedObject = (ASN1TaggedObject) objects.getObjectAt(1);
                if (taggedObject.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    DEROctetString octetString = (DEROctetString) taggedObject.getObject();
                    String uri = new String(octetString.getOctets());
                    if (oid.equals(X509ObjectIdentifiers.id_ad_caIssuers)) {
                        caIssuersUri = uri;
                    }
                }
            }

            return caIssuersUri;


        } catch (Exception e) {
            return null;
        }

    }
    //скачать сертификат
    private static X509Certificate downloadCertFromWeb(String url) throws Exception {
        // Opens the URL, parses one X.509 certificate from the stream and closes it. Failures to
        // open or to parse propagate.
        InputStream in = null;
        in = new java.net.URL(url).openStream();
        try {
            CertificateFactory fact = CertificateFactory.getInstance("X509");
            return (X509Certificate) fact.generateCertificate(in);
        } finally {
            in.close();
        }
    }
    //отослать обновление
    public void sendRefreshSignal(Context context){
        // Receivers registered for this action get refreshCerts set to true.
        Intent intent = new Intent("com.example.REFRESH_STRING");
        intent.putExtra("refreshCerts", true);
        context.sendBroadcast(intent); // Sends the broadcast signal
    }

    /**
     * Imports a PFX buffer. Key entries go to MY under their certificate's thumbprint together
     * with a chain. Certificate-only entries are filed by self-signature and basicConstraints.
     * Issuers of every imported certificate are then downloaded, and a certificate that cannot be
     * installed throws, so the remaining aliases are skipped.
     */
    public void pfxImport(byte[] pfxBuf, String password) throws Exception {
        String CONTAINER_PASSWORD = ""; // new keystore has the empty password
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pfxBuf);
        // Reading file
        KeyStore sourceKeyStore = KeyStore.getInstance("PFXSTORE", "JCSP");
        sourceKeyStore.load(byteArrayInputStream, password.toCharArray());
        // Iterating file aliases
        Enumeration<String> aliasEnum = sourceKeyStore.aliases();
        while(aliasEnum.hasMoreElements()) {
            String alias = aliasEnum.nextElement();
            boolean isKeyEntry = sourceKeyStore.isKeyEntry(alias);
            X509Certificate cert = (X509Certificate )sourceKeyStore.getCertificate(alias);
            if(cert != null) { //if key and cert is exist
                String saveInWhichStore = "";
                if(isKeyEntry){  //its key
                    // Keys are read with an empty password, whatever password opened the file.
                    Key key = sourceKeyStore.getKey(alias, CONTAINER_PASSWORD.toCharArray());
                    // getChainCertsArr yields the built chain, or just the certificate when
                    // building fails.
                    X509Certificate[] chain = getChainCertsArr(cert);
                    if (chain != null) {
                        //writting to store
                        String thumbprint = getThumbPrint(cert.getEncoded());
                        KeyStoreImpl.MY.setKeyEntry(thumbprint, key, chain);
                    } else {
                        //writting to store
                        String thumbprint = getThumbPrint(cert.getEncoded());
                        KeyStoreImpl.MY.setKeyEntry(thumbprint, key, new X509Certificate[]{cert});
                    }
                }else { //its sertificate
                    try {
                        //determine which container: ROOT or ADDRESBOOK or CA
                        cert.verify(cert.getPublicKey());
                        saveInWhichStore = "ROOT";
                    } catch (Exception ex) {
                    }
                    // If classification throws, saveInWhichStore stays empty. saveCertToStore then
                    // matches no case and returns false, and the import throws.
                    try {
                        if(!saveInWhichStore.equals("ROOT")){ //saveInWhichStore didn't changed if sert is ROOT
                            byte[] valueBasicConstraints = cert.getExtensionValue(Extension.basicConstraints.getId());
                            if (valueBasicConstraints == null) {
                                saveInWhichStore = "ADDRESSBOOK";
                            } else {
                                ASN1Encodable obj = org.bouncycastle.x509.extension.X509ExtensionUtil.fromExtensionValue(valueBasicConstraints);
                                BasicConstraints basicConstraints = BasicConstraints.getInstance(obj);
                                if (basicConstraints.isCA()) {
                                    saveInWhichStore = "CA";
                                }else {
                                    saveInWhichStore = "ADDRESSBOOK";
                                }
                            }
                        }
                    }catch (Exception ex){
                    }
                    if(!saveCertToStore(cert, saveInWhichStore)){
                        throw new Exception("The certificate could not be installed.");
                    }
                }
                //-----------------загрузить чейн издателей
                downloadIssuerCerts(cert);
            }
        }
    }
    /**
     * Replaces the services descriptor for this alias. Every existing entry with store services
     * and the same container is removed, then one new entry with the hex serial and issuer name
     * text is added and the list is written back. It is synchronized on this instance, so its
     * read-modify-write cannot interleave with readPortableCerts' blocks on the same Utils object.
     */
    private synchronized void addServicesCertToJsonFileKeyCertHandlerDescriptor(X509Certificate cert, String alias) throws Exception {
        try {
            ArrayList<KeyCertificateHandlerDescriptor> listKeyCertDes = readJsonFileKeyCertHandlerDescriptor();
            for (int i = 0; i < listKeyCertDes.size(); i++) {
                if (listKeyCertDes.get(i).store.equals("services") && listKeyCertDes.get(i).container.equals(alias)) {
                    listKeyCertDes.remove(i);
                    i--;
                }
            }
            X509CertificateHolder holder = new JcaX509CertificateHolder(cert);
            X500Name x500name = holder.getIssuer();
            //write info about keys to json withing
            KeyCertificateHandlerDescriptor kCHDesc = new KeyCertificateHandlerDescriptor();
            kCHDesc.store = "services";
            byte[] serial = cert.getSerialNumber().toByteArray();
            if (serial[0] == 0) serial = Arrays.copyOfRange(serial, 1, serial.length);
            kCHDesc.serial = new BigInteger(1, serial).toString(16).toUpperCase();
            kCHDesc.SN = x500name.toString();
            kCHDesc.container = alias;
            listKeyCertDes.add(kCHDesc);
            writeJsonFileKeyCertHandlerDescriptor(listKeyCertDes);
        }catch (Exception ex){
            throw new Exception(ex.toString());
        }
    }
}
