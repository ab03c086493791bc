package com.allevia;

import android.util.Base64;

import com.allevia.IHelper.KeyCertificateHandlerDescriptor;
import com.allevia.IHelper.WrapperJson;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ZalteVio.AdES.tools.AdESUtility;
import ru.ZalteVio.JCP.Key.PrivateKeyInterface;
import ru.ZalteVio.JCP.KeyStore.JCPPrivateKeyEntry;
import ru.ZalteVio.JCP.params.JCPProtectionParameter;

public class Cert extends ReactContextBaseJavaModule {
    private ReactContext mReactContext;
    private static final int BUFFER_SIZE = 1024;
    private Utils utils = new Utils();


    public Cert(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    /**
     * Return module name.
     */
    @Override
    public String getName() {
        return "Cert";
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------THE BEGINNING OF PUBLIC FUNCTIONS--------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Delete certificate from store.
     *
     * @param containerName - alias of certificate.
     * @param mode          - path of store (store name).
     * @param repository    - path of file.
     *                      1. HDIMAGE - path is "containerName/nameCert".
     * @param callback      - callback function(error, success)
     */
    @ReactMethod
    public void deleteCert(String containerName, String mode, String repository, Callback callback) {
        try {
            if ("HDIMAGE".equals(repository)) {
                KeyStoreImpl keyStoreImplementation = KeyStoreImpl.valueOf(mode);
                keyStoreImplementation.deleteEntry(containerName);
                keyStoreImplementation.save();

                if (keyStoreImplementation == KeyStoreImpl.MY)
                    deleteContainerFromJSON(containerName, callback);
            } else {
                KeyStoreImpl keyStoreImplementation = KeyStoreImpl.valueOf(repository);
                keyStoreImplementation.deleteEntry(containerName);
                keyStoreImplementation.save();
            }
            callback.invoke(null, true);
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException)
                callback.invoke("Incorrect input data.", null);
            else
                callback.invoke(e.toString(), null);
        }
    }

    /**
     * Save certificate to file (format: CER or BASE64).
     *
     * @param base64Cert - certificate in format base64.
     * @param path       - save path.
     * @param format     - format of saving ("" save in format CER, "BASE64" save in format BASE64).
     * @param callback   - callback function(error, success).
     */
    @ReactMethod
    public void saveToFile(String base64Cert, String path, String format, Callback callback) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] base64Bytes = Base64.decode(base64Cert, Base64.DEFAULT);
            InputStream certFactoryInputStream = new ByteArrayInputStream(base64Bytes);
            Certificate cert = certFactory.generateCertificate(certFactoryInputStream);
            X509Certificate x509Certificate = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            if (x509Certificate != null) {
                if (format.equals("")) {
                    FileOutputStream out = new FileOutputStream(path);
                    out.write(cert.getEncoded());
                    out.close();
                } else if (format.equals("BASE64")) {
                    byte[] bytesCert = Base64.encode(cert.getEncoded(), Base64.DEFAULT);
                    String base64Body = new String(bytesCert);
                    String pemCert = "-----BEGIN CERTIFICATE-----\n";
                    pemCert += base64Body;
                    pemCert += "-----END CERTIFICATE-----";
                    FileOutputStream out = new FileOutputStream(path);
                    out.write(pemCert.getBytes());
                    out.close();
                } else
                    throw new Exception("Incorrect format.");
            }
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Service function determines the category for certificate.
     *
     * @param base64Cert - certificate in format base64.
     * @param callback   - callback function(error, result).
     */
    @ReactMethod
    public void validateCateforyForCert(String base64Cert, Callback callback) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] base64Bytes = Base64.decode(base64Cert, Base64.DEFAULT);
            InputStream certFactoryInputStream = new ByteArrayInputStream(base64Bytes);
            Certificate cert = certFactory.generateCertificate(certFactoryInputStream);

            if (cert == null) {
                callback.invoke("The input file can not be converted to a Certificate.", null);
                return;
            }
            boolean addressbook = false;
            boolean ca = false;
            boolean root = false;
            PublicKey publicKey = cert.getPublicKey();
            try {
                cert.verify(publicKey);
                root = true;
            } catch (Exception e) {
            }
            try {
                byte[] bytes = ((X509Certificate) cert).getExtensionValue(Extension.basicConstraints.getId());
                if (bytes == null) {
                    addressbook = true;
                } else {
                    ASN1Primitive obj = X509ExtensionUtil.fromExtensionValue(bytes);
                    BasicConstraints bc = BasicConstraints.getInstance(obj);
                    if (bc.isCA()) {
                        ca = true;
                    } else {
                        addressbook = true;
                    }
                }
            } catch (Exception e) {

            }
            JSONObject result = new JSONObject();
            result.put("ADDRESSBOOK", addressbook);
            result.put("CA", ca);
            result.put("ROOT", root);
            callback.invoke(null, result.toString());
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Function that: download issuer certificates, install certificate to store in depend on category.
     *
     * @param base64Cert      - certificate in format base64.
     * @param loadIssuerCerts - flag for download issuer certificates.
     * @param category        - category for certificate.
     * @param callback        - callback function(error, result).
     */
    @ReactMethod
    public void saveCertToStoreWithDownloadIssuerCerts(String base64Cert, boolean loadIssuerCerts, String category, Callback callback) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] base64Bytes = Base64.decode(base64Cert, Base64.DEFAULT);
            InputStream certFactoryInputStream = new ByteArrayInputStream(base64Bytes);
            Certificate cert = certFactory.generateCertificate(certFactoryInputStream);
            if (cert == null) {
                callback.invoke("The input file can not be converted to a Certificate.", null);
                return;
            }
            boolean resultInstallCert = utils.saveCertToStore((X509Certificate) cert, category);
            if (!resultInstallCert) {
                callback.invoke("The certificate could not be installed.", null);
                return;
            }
            if(loadIssuerCerts){
                utils.downloadIssuerCerts(cert);
            }
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Function that import certificate in format pfx.
     *
     * @param base64Pfx - pfx file in format base64.
     * @param password  - password to pfx file.
     * @param callback  - callback function(error, result).
     */
    @ReactMethod
    public void pfxImport(String base64Pfx, String password, Callback callback) {
        try {
            byte[] base64Bytes = Base64.decode(base64Pfx, Base64.DEFAULT);
            utils.pfxImport(base64Bytes, password);
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Function that export certificate in pfx.
     *
     * @param alias      - alias of certificate.
     * @param mode       - path of store (store name).
     * @param isoStore   - not use (for compatibility with Windows), needed as a spacer.
     * @param password   - certificates will be exported in PFX format.
     * @param exportPath - export path.
     * @param callback   - callback function(error, result).
     */
    @ReactMethod
    public void pfxExport(String alias, String mode, String isoStore, String password, String exportPath, Callback callback) {
        try {
            KeyStoreImpl keyStoreImpl = KeyStoreImpl.valueOf(mode);
            KeyStore rsKeyStore = keyStoreImpl.getKeyStore();

            JCPPrivateKeyEntry rsKeyEntry = (JCPPrivateKeyEntry) rsKeyStore.getEntry(alias, new JCPProtectionParameter(null));
            PrivateKey rsPrivKey = rsKeyEntry.getPrivateKey();
            Certificate rsCertificate = rsKeyStore.getCertificate(alias);
            KeyFactory keyFactory = KeyFactory.getInstance(rsPrivKey.getAlgorithm(), "JCSP");

            PrivateKeyInterface jcpKey = keyFactory.getKeySpec(rsPrivKey, PrivateKeyInterface.class);
            boolean exportFlag = jcpKey.isExportable();
            if (!exportFlag) {
                callback.invoke("Ключ задан как не экспортируемый.", false);
                return;
            }

            Certificate chain[] = new Certificate[]{rsCertificate};
            KeyStore localpfxKeyStore = KeyStore.getInstance("PFXSTORE", "JCSP");
            localpfxKeyStore.load(null, null);
            localpfxKeyStore.setKeyEntry(alias + "", rsPrivKey, null, chain);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            localpfxKeyStore.store(out, password.toCharArray());
            out.close();
            FileOutputStream fos = new FileOutputStream(exportPath);
            fos.write(out.toByteArray());
            fos.close();
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), false);
        }
    }

    /**
     * Get certificate in format base64 from store.
     *
     * @param alias       - alias of certificate.
     * @param mode        - path of store (store name)
     * @param repository  - path of file.
     *                    1. HDIMAGE - path is "containerName/nameCert".
     * @param callback    - callback function(error, base64Cert).
     */
    @ReactMethod
    public void getBase64Cert(String alias, String mode, String repository, Callback callback) {
        try {
            Certificate cert = getCert(alias, mode, repository);
            X509Certificate x509Certificate = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            if (x509Certificate != null) {
                byte[] encoded = Base64.encode(cert.getEncoded(), Base64.DEFAULT);
                String base64Cert = new String(encoded);
                callback.invoke(null, base64Cert);
            } else {
                callback.invoke("Certificate is null", null);
            }
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Save certificate from base64 string. Installation of the certificate in store depending on the presence of a private key
     *     1. If there is a private key matching the certificate - install in MY.
     *     2. If the certificate is self-signed - error "Not find private key.".
     *     3. Otherwise - install in ADDRESSBOOK.
     *
     * @param base64Cert - certificate in format base64.
     * @param callback   - callback function(error, result) - result contain JSON with keys ("alias" - alias and "store" - category) or "" if the certificate was bound to a private key.
     */
    @ReactMethod
    public void saveCertFromBase64(String base64Cert, Callback callback) {
        Certificate cert;
        JSONObject json = new JSONObject();
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] base64Bytes = Base64.decode(base64Cert, Base64.DEFAULT);
            InputStream certFactoryInputStream = new ByteArrayInputStream(base64Bytes);
            cert = certFactory.generateCertificate(certFactoryInputStream);

            // check certificate in MY (certificate+key) or not.
            String alias = KeyStoreImpl.MY.getCertificateAlias(cert);
            String modeName = KeyStoreImpl.MY.getName();
            if (alias == null) {
                alias = KeyStoreImpl.ADDRESSBOOK.getCertificateAlias(cert);
                modeName = KeyStoreImpl.ADDRESSBOOK.getName();
            }
            json.put("alias", alias);
            json.put("store", modeName);

            X509Certificate x509Certificate = (X509Certificate) cert;
            JcaX509CertificateHolder jcaX509CertificateHolder = new JcaX509CertificateHolder(x509Certificate);
            X500Name issuer = jcaX509CertificateHolder.getIssuer();
            String sn = issuer.toString().replace("\\", "");

            if (cert == null) {
                callback.invoke("The input file can not be converted to a Certificate.", null);
                return;
            }

            //проверка есть ли уже такой сертификат в хранилище
            try {
                for (KeyCertificateHandlerDescriptor keyCertificateHandlerDescriptor : Constants.importFromJSON()) {
                    String serialFromJSON = keyCertificateHandlerDescriptor.serial.toUpperCase();
                    String snFromJSON = keyCertificateHandlerDescriptor.SN.toUpperCase().replace("\\", "");
                    if (x509Certificate.getSerialNumber().toString(16).toUpperCase().equals(serialFromJSON) && snFromJSON.equals(sn.toUpperCase())) {
                        callback.invoke(null, json.toString());
                        return;
                    }
                }
            } catch (Exception e) {
            }

            // check certificate in JSON file
            try {
                File file = new File(Constants.REQUEST_WITH_KEY);
                if (!new File(Constants.REQUEST_WITH_KEY).exists()) {
                    file.createNewFile();
                }
                WrapperJson[] wrapperJsons = null;
                if (file.length() != 0) {
                    try (BufferedReader br = new BufferedReader(new FileReader(Constants.REQUEST_WITH_KEY))) {
                        Gson gson = new Gson();
                        wrapperJsons = gson.fromJson(br, WrapperJson[].class);
                    }
                }
                if (wrapperJsons.length > 0) {
                    for (WrapperJson wrapperJson : wrapperJsons) {
                        try {
                            PKCS10CertificationRequest selectedPkcs10 = utils.convertPemToPKCS10CertificationRequest(wrapperJson.request);
                            if (selectedPkcs10.getSubjectPublicKeyInfo().equals(new SubjectPublicKeyInfo(ASN1Sequence.getInstance(cert.getPublicKey().getEncoded())))) {
                                String keyAlias = wrapperJson.alias;
                                PrivateKey privateKey = (PrivateKey) KeyStoreImpl.MY.getKey(keyAlias);
                                KeyStoreImpl.MY.setKeyEntry(keyAlias, privateKey, new Certificate[]{cert});
                                callback.invoke(null, "");
                                return;
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            } catch (Exception e) {

            }

            // a self-signed certificate without private key is rejected
            try {
                cert.verify(cert.getPublicKey());
                callback.invoke("Not find private key.", false);
                return;
            } catch (Exception e) {
                // otherwise install to ADDRESSBOOK
                boolean resultInstallCert = utils.writeToStore("ADDRESSBOOK", cert);
                if (!resultInstallCert) {
                    callback.invoke("The certificate could not be installed.", null);
                    return;
                }
                if (alias == null) // the alias it has now in ADDRESSBOOK
                    json.put("alias", KeyStoreImpl.ADDRESSBOOK.getCertificateAlias(cert));
                callback.invoke(null, json.toString());
            }
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Save services certificate.
     *
     * @param base64Cert - certificate in format base64.
     * @param alias      - certificate is saved under this name.
     * @param callback   - callback function(error, result).
     */
    @ReactMethod
    public void saveServicesCert(String base64Cert, String alias, Callback callback) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] base64Bytes = Base64.decode(base64Cert, Base64.DEFAULT);
            InputStream certFactoryInputStream = new ByteArrayInputStream(base64Bytes);
            Certificate cert = certFactory.generateCertificate(certFactoryInputStream);
            if (cert == null) {
                callback.invoke("The input file can not be converted to a Certificate.", null);
                return;
            }

            // saving cert to store services
            KeyStoreImpl.SERVICES.setCertificateEntry(alias, cert);
            KeyStoreImpl.SERVICES.save();

            // registration service cert in JSON file KeyCertHandlerDescriptor
            addServicesCertToJsonFileKeyCertHandlerDescriptor((X509Certificate) cert, alias);

            utils.downloadIssuerCerts(cert);
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Delete services certificate.
     *
     * @param alias    - alias of certificate
     * @param callback - callback function(error, result)
     */
    @ReactMethod
    public void deleteServicesCert(String alias, Callback callback) {
        try {
            // delete services cert from store
            KeyStoreImpl.SERVICES.deleteEntry(alias);
            KeyStoreImpl.SERVICES.save();
            // delete services cert to  JSON file KeyCertHandlerDescriptor
            deleteServicesCertToJsonFileKeyCertHandlerDescriptor(alias);
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Saving crl to Crls folder of current user.
     *
     * @param path     - path of crl file.
     * @param callback - callback function(error, result).
     */
    @ReactMethod
    public void loadToCrlsFolder(String path, Callback callback) {
        try {
            if (!Utils.isExistDir(Constants.USER_CRLS_DIR)) {
                new File(Constants.USER_CRLS_DIR).mkdir();
            }
            FileInputStream fis = new FileInputStream(path);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509CRL x509CRL = (X509CRL) certFactory.generateCRL(fis);
            fis.close();
            String pathtocrl = Constants.USER_CRLS_DIR + File.separator + Utils.getThumbPrint(x509CRL.getEncoded()) + "";
            try (FileOutputStream outStream = new FileOutputStream(pathtocrl);) {
                outStream.write(x509CRL.getEncoded());
            }
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Save request to folder _REQUESTS.
     *
     * @param path     - path of request file.
     * @param base64   - not used.
     * @param callback - callback function(error, result).
     */
    @ReactMethod
    public void loadToRequestsFolder(String path, String base64, Callback callback) {
        try {
            if (!Utils.isExistDir(Constants.REQUESTS_DIR)) {
                new File(Constants.REQUESTS_DIR).mkdir();
            }
            String reqpem = utils.readFile(path);
            if (reqpem.charAt(0) != '-' || reqpem.charAt(1) != '-') {
                byte[] bytesreq = Base64.encode(reqpem.getBytes(), Base64.DEFAULT);
                String base64Body = new String(bytesreq);
                String pemRequest = "-----BEGIN CERTIFICATE REQUEST-----\n";
                pemRequest += base64Body;
                pemRequest += "-----END CERTIFICATE REQUEST-----";
                reqpem = pemRequest;
            }
            PKCS10CertificationRequest pkcs10 = utils.convertPemToPKCS10CertificationRequest(reqpem);
            String cn = pkcs10.getSubject().toString();
            cn = cn.substring(cn.indexOf("CN=") + 3);
            if (cn.indexOf(",") != -1)
                cn = cn.substring(0, cn.indexOf(","));
            String fullfilenamenotformat = Constants.REQUESTS_DIR + File.separator + cn;
            File requestsDir = new File(Constants.REQUESTS_DIR).getCanonicalFile();
            File requestFile = new File(fullfilenamenotformat).getCanonicalFile();
            if (!requestsDir.equals(requestFile.getParentFile())) {
                callback.invoke("Incorrect file name.", null);
                return;
            }
            String fullfilename = fullfilenamenotformat;
            int copyNumber = 0;
            // pick a free file name, numbering duplicates
            while (new File(fullfilename + "").exists()) {
                if (utils.readFile(fullfilename + "").equals(reqpem)) {
                    callback.invoke("Such file exists.", null);
                    return;
                }
                fullfilename = fullfilenamenotformat + " (" + copyNumber + ")";
                copyNumber++;
            }
            FileChannel src = new FileInputStream(path).getChannel();
            FileChannel dest = new FileOutputStream((fullfilename + "")).getChannel();
            dest.transferFrom(src, 0, src.size());
            src.close();
            dest.close();
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Function determine existing chain of certificates.
     *
     * @param alias        - alias of certificate.
     * @param mode         - path of store (store name).
     * @param repository   - path of file.
     *                     1. HDIMAGE - path is "containerName/nameCert".
     * @param isCertInRepo - flag determines where is certificate (in store or in file).
     * @param callback     - callback function(error, result).
     */
    @ReactMethod
    public void getChainCerts(String alias, String mode, String repository, boolean isCertInRepo, Callback callback) {
        try {
            Certificate cert = null;
            if (isCertInRepo) {
                KeyStore keyStore;
                if (repository.equals("HDIMAGE")) {
                    try {
                        KeyStoreImpl keyStoreImpl = KeyStoreImpl.valueOf(mode);
                        keyStore = keyStoreImpl.getKeyStore();
                    } catch (IllegalArgumentException e) {
                        callback.invoke("The category is not defined.", null);
                        return;
                    }
                } else {
                    keyStore = KeyStore.getInstance(repository);
                    keyStore.load(null, null);
                }
                cert = keyStore.getCertificate(alias);
            } else {
                byte[] base64Bytes = Base64.decode(alias, Base64.DEFAULT);
                InputStream certFactoryInputStream = new ByteArrayInputStream(base64Bytes);
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                cert = certificateFactory.generateCertificate(certFactoryInputStream);
            }
            if (cert == null) {
                callback.invoke("A certificate with such an " + alias + " is not found in the repository " + mode, null);
                return;
            }
            JSONArray chain = utils.getChainCerts(cert, alias, mode, mReactContext);
            callback.invoke(null, chain.toString());
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Function return algorithm name of certificate.
     *
     * @param signatureAlgorithm - algorithm of certificate.
     */
    private String getSignAlgName(String signatureAlgorithm) throws Exception {
        try {
            if (signatureAlgorithm.equals("GOST3410_2012_512")) {
                return "";
            } else if (signatureAlgorithm.equals("GOST3410_2012_256")) {
                return "";
            } else if (signatureAlgorithm.equals("")) {
                return "";
            } else
                throw new Exception("The algorithm is not supported.");
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Function return JSON Object that contain: alias, certificate in base64, certificate properties.
     *
     * @param alias      - alias of certificate.
     * @param category   - category of certificate (must be empty).
     * @param repository - path of file.
     *                   1. HDIMAGE - path is "containerName/nameCert".
     * @param callback   - callback function (error, result)
     */
    @ReactMethod
    public void getCertInfoFromContainer(String alias, String category, String repository, Callback callback) {
        try {
            if (!category.equals("")) {
                callback.invoke("Category incorrect.", null);
                return;
            }
            JSONArray jsonArray = new JSONArray();
            KeyStore keyStore;
            if (repository.equals("HDIMAGE")) {
                keyStore = KeyStoreImpl.MY.getKeyStore();
            } else {
                keyStore = KeyStore.getInstance(repository);
                keyStore.load(null, null);
            }

            Certificate cert = keyStore.getCertificate(alias);
            if (cert != null) {
                X509Certificate x509Certificate = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
                JSONObject jsonObject = utils.convertX509CertificateToJSONObject(x509Certificate, alias, category, repository, mReactContext);
                jsonArray.put(jsonObject);
                callback.invoke(null, jsonArray.toString());
                return;
            } else {
                callback.invoke("Container don't have certificate.", null);
            }
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Function return JSON array that contain: alias, base64Cert, certificate properties.
     *
     * @param base64Cert - certificate in base64.
     * @param alias      - alias of certificate.
     * @param category   - category of certificate.
     * @param repository - repository of certificate.
     * @param callback   - callback function (error, result)
     */
    @ReactMethod
    public void getJsonCertInfoFromBase64CertString(String base64Cert, String alias, String category, String repository, Callback callback) {
        try {
            JSONArray jsonArray = new JSONArray();
            byte[] base64CertBytes = Base64.decode(base64Cert, Base64.DEFAULT);
            InputStream certFactoryInputStream = new ByteArrayInputStream(base64CertBytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(certFactoryInputStream);
            JSONObject jsonObject = utils.convertX509CertificateToJSONObject(cert, alias, category, repository, mReactContext);
            jsonArray.put(jsonObject);

            callback.invoke(null, jsonArray.toString());
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------THE END OF PUBLIC FUNCTIONS--------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------THE BEGINNING OF PRIVATE FUNCTIONS-------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Delete container from JSON file.
     *
     * @param alias    - alias of certificate
     * @param callback not used: an error is thrown to the caller, which answers the callback once.
     */
    @ReactMethod
    private void deleteContainerFromJSON(String alias, Callback callback) throws Exception {
        try {
            File file = new File(Constants.REQUEST_WITH_KEY);
            if (!new File(Constants.REQUEST_WITH_KEY).exists()) {
                file.createNewFile();
            }
            JSONArray jsonArray = new JSONArray();
            WrapperJson[] wrapperJsons;
            try (BufferedReader br = new BufferedReader(new FileReader(Constants.REQUEST_WITH_KEY))) {
                Gson gson = new Gson();
                wrapperJsons = gson.fromJson(br, WrapperJson[].class);
            }

            if (wrapperJsons != null) {
                for (int i = 0; i < wrapperJsons.length; i++) {
                    if (!alias.equals(wrapperJsons[i].alias)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("request", wrapperJsons[i].request);
                        jsonObject.put("alias", wrapperJsons[i].alias);
                        jsonArray.put(jsonObject);
                    }
                }
                FileWriter writer = new FileWriter(Constants.REQUEST_WITH_KEY, false);
                try {
                    writer.write(jsonArray.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Registration services certificate in JSON file KeyCertHandlerDescriptor
     *
     * @param cert  - certificate.
     * @param alias - alias of certificate.
     */
    private void addServicesCertToJsonFileKeyCertHandlerDescriptor(X509Certificate cert, String alias) throws Exception {
        try {
            ArrayList<KeyCertificateHandlerDescriptor> keyCertificateHandlerDescriptorList = utils.readJsonFileKeyCertHandlerDescriptor();
            // check if the cert is already registered in JSON file
            for (int i = 0; i < keyCertificateHandlerDescriptorList.size(); i++) {
                if (keyCertificateHandlerDescriptorList.get(i).store.equals("services") && keyCertificateHandlerDescriptorList.get(i).container.equals(alias)) {
                    // remove certificate from descriptor.
                    keyCertificateHandlerDescriptorList.remove(i);
                }
            }

            JcaX509CertificateHolder jcaX509CertificateHolder = new JcaX509CertificateHolder(cert);
            X500Name issuer = jcaX509CertificateHolder.getIssuer();
            KeyCertificateHandlerDescriptor keyCertificateHandlerDescriptor = new KeyCertificateHandlerDescriptor();
            keyCertificateHandlerDescriptor.store = "services";
            keyCertificateHandlerDescriptor.serial = cert.getSerialNumber().toString(16).toUpperCase();
            keyCertificateHandlerDescriptor.SN = issuer.toString();
            keyCertificateHandlerDescriptor.container = alias;

            // add new certificate in descriptor and write JSON file.
            keyCertificateHandlerDescriptorList.add(keyCertificateHandlerDescriptor);
            utils.writeJsonFileKeyCertHandlerDescriptor(keyCertificateHandlerDescriptorList);
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Delete services certificate to JSON file KeyCertHandlerDescriptor
     *
     * @param alias - alias of certificate.
     */
    private void deleteServicesCertToJsonFileKeyCertHandlerDescriptor(String alias) throws Exception {
        try {
            ArrayList<KeyCertificateHandlerDescriptor> keyCertificateHandlerDescriptorList = utils.readJsonFileKeyCertHandlerDescriptor();
            for (int i = 0; i < keyCertificateHandlerDescriptorList.size(); i++) {
                if (keyCertificateHandlerDescriptorList.get(i).store.equals("services") && keyCertificateHandlerDescriptorList.get(i).container.equals(alias)) {
                    keyCertificateHandlerDescriptorList.remove(i);
                }
            }
            utils.writeJsonFileKeyCertHandlerDescriptor(keyCertificateHandlerDescriptorList);
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Copy container from folder to every user folder in cprocsp/keys.
     * Container folders do not contain nested folders or files.
     *
     * @param fromUri  - from where (path).
     * @param callback - callback function(error, result).
     */
    @ReactMethod
    public void copyContainer(String fromUri, Callback callback) {
        try {
            ArrayList<String> containerFiles = new ArrayList<>();
            containerFiles.add("header.key");
            containerFiles.add("masks.key");
            containerFiles.add("masks2.key");
            containerFiles.add("name.key");
            containerFiles.add("primary.key");
            containerFiles.add("primary2.key");
            File keysFolder = new File("cprocsp/keys");
            File inputFile = new File(fromUri);
            if (!inputFile.isDirectory()) {
                throw new Exception(inputFile + " this is not folder.");
            }
            File[] userFolders = keysFolder.listFiles();
            if (userFolders == null) // no cprocsp/keys here
                throw new Exception("Not find user folder");
            for (File file : userFolders) {
                if (file.isDirectory()) {
                    File containerFolder = new File(file + "/" + inputFile.getName());
                    if (!containerFolder.exists())
                        if (!containerFolder.mkdir())
                            throw new Exception("Could not create container folder.");
                    for (String fileName : containerFiles)
                        copyFile(fromUri + "/" + fileName, file + "/" + inputFile.getName() + "/" + fileName); // copy to folder key.
                } else {
                    throw new Exception("Not find user folder");
                }
            }
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Function copy file to folder
     *
     * @param inputUri  - path of file.
     * @param outputUri - path of folder.
     */
    private boolean copyFile(String inputUri, String outputUri) throws Exception {
        try {
            File inputFile = new File(inputUri);
            File outputFile = new File(outputUri);
            if (!inputFile.exists() || !inputFile.isFile() || outputFile.exists()) {
                return false;
            }
            try (InputStream fis = new FileInputStream(inputFile);) {
                try (OutputStream out = new FileOutputStream(outputFile);) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len;
                    while (true) {
                        if (!((len = fis.read(buffer)) > 0)) break;
                        out.write(buffer, 0, len);
                    }
                }
            } catch (Exception e) {
                throw new Exception(e.toString());
            }
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
        return true;

    }

    /**
     * Function return certificate from store.
     *
     * @param alias      - alias of certificate.
     * @param mode       - path of store (store name).
     * @param repository - path of file.
     *                   1. HDIMAGE - path is "containerName/nameCert".
     * @return certificate.
     */
    private Certificate getCert(String alias, String mode, String repository) throws Exception {
        try {
            if ("HDIMAGE".equals(repository)) {
                KeyStoreImpl keyStoreImpl;
                try {
                    keyStoreImpl = KeyStoreImpl.valueOf(mode);
                    KeyStore rsKeyStore = keyStoreImpl.getKeyStore();
                    return rsKeyStore.getCertificate(alias);
                } catch (IllegalArgumentException e) {
                    throw new Exception("Incorrect input data.");
                }
            } else if ("MEGAFON".equals(repository)) {
                KeyStoreImpl keyStoreImpl = KeyStoreImpl.SERVICES;
                KeyStore rsKeyStore = keyStoreImpl.getKeyStore();
                return rsKeyStore.getCertificate(alias);
            } else {
                KeyStore rsKeyStore = KeyStoreImpl.valueOf(repository).getKeyStore();
                return rsKeyStore.getCertificate(alias);
            }
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------THE END OF PRIVATE FUNCTIONS-------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Install DSS certificate to services store under its thumbprint.
     */
    @ReactMethod
    public void installDssCert(String base64Cert, ReadableMap params, Callback callback) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] base64Bytes = Base64.decode(base64Cert, Base64.DEFAULT);
            InputStream certFactoryInputStream = new ByteArrayInputStream(base64Bytes);
            Certificate cert = certFactory.generateCertificate(certFactoryInputStream);
            if (cert == null) {
                callback.invoke("The input file can not be converted to a Certificate.", null);
                return;
            }
            String alias = Utils.getThumbPrint(cert.getEncoded());
            KeyStoreImpl keyStoreImplementation = KeyStoreImpl.SERVICES;
            keyStoreImplementation.setCertificateEntry(alias, cert);
            keyStoreImplementation.save();
            utils.downloadIssuerCerts(cert);
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }
}
