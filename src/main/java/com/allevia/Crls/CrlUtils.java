/*
 * Fetches CRLs from distribution-point URLs, reads those URLs out of a certificate, loads CRL
 * files from a folder, and turns CRLs into JSON records for the React Native side. Each record's
 * status comes from finding a certificate, first in the CA key store and then in the root store,
 * whose subject equals the CRL issuer and whose key verifies the CRL signature. Utils.buildChain
 * is then asked whether a chain builds from that certificate. User-supplied CRLs are written to
 * the user folder under their thumbprint and converted in the same way.
 */
package com.allevia.Crls;

import com.allevia.Constants;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.allevia.Utils;
import com.facebook.react.bridge.ReactContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.json.JSONObject;

import ru.ZalteVio.AdES.tools.AdESUtility;
import ru.ZalteVio.reprov.x509.X500Name;
import ru.ZalteVio.reprov.x509.X509CRLImpl;

public class CrlUtils {

    public static X509CRL downloadCRL(String crlURL) throws Exception {
        // Any other scheme fails with text carrying the revocation-failure code that
        // CrlLoader.handleCrlException looks for.
        if (crlURL.startsWith("http://") || crlURL.startsWith("https://") || crlURL.startsWith("ftp://")) {
            return downloadCRLFromWeb(crlURL);
        }
        throw new Exception("CERT_E_REVOCATION_FAILURE (0x800B010E). Distribution point: " + crlURL);
    }

    private static X509CRL downloadCRLFromWeb(String crlURL) throws Exception {
        URL url = new URL(crlURL);
        InputStream crlStream = url.openStream();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509CRL) cf.generateCRL(crlStream);
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            crlStream.close();
        }
    }

    /**
     * getExtensionValue returns the extension wrapped in an OCTET STRING, so the bytes are parsed
     * twice: once to unwrap the octets and once to read the CRLDistPoint structure. Only full-name
     * points are used, and from each only URI general names; a certificate without the extension
     * gives an empty list.
     */
    public static List<String> getCrlDistributionPoints(X509Certificate cert) throws Exception {
        byte[] crldpExt = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
        if (crldpExt == null) {
            return new ArrayList<>();
        }
        ASN1InputStream oct = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
        DEROctetString dosStr = (DEROctetString) oct.readObject();
        byte[] octets = dosStr.getOctets();
        ASN1InputStream oct2 = new ASN1InputStream(new ByteArrayInputStream(octets));
        CRLDistPoint distPoint = CRLDistPoint.getInstance(oct2.readObject());
        List<String> crlUrls = new ArrayList<>();

        DistributionPoint[] distributionPoints = distPoint.getDistributionPoints();
        for (DistributionPoint distributionPoint : distributionPoints) {
            DistributionPointName distributionPointName = distributionPoint.getDistributionPoint();
            if (distributionPointName == null || distributionPointName.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            GeneralNames generalNames = GeneralNames.getInstance(distributionPointName.getName());
            GeneralName[] names = generalNames.getNames();
            for (int j = 0; j < names.length; j++) {
                if (names[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
                    String url = DERIA5String.getInstance(names[j].getName()).getString();
                    crlUrls.add(url);
                }
            }
        }
        return crlUrls;
    }
    /**
     * mkdir creates only the last directory level, so the parent of the user folder must already
     * exist. Saving the same CRL again overwrites the file of the same thumbprint name. The result
     * is a single-entry map keyed by that file path.
     */
    static ConcurrentHashMap<String, JSONObject> saveCrlToStorage(X509CRL crl, ReactContext context) throws Exception {

        if (!Utils.isExistDir(Constants.USER_CRLS_DIR)) {
            File userCrlsDir = new File(Constants.USER_CRLS_DIR);
            userCrlsDir.mkdir();
        }

        String path = Constants.USER_CRLS_DIR + File.separator + Utils.getThumbPrint(crl.getEncoded())+".crl";
        File file = new File(path);
        file.createNewFile();

        try(FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(crl.getEncoded());
        }

        List<X509Certificate> caCertList = getCertList(KeyStoreImpl.CA.getKeyStore());
        List<X509Certificate> trustedCertList = getCertList(KeyStoreImpl.ROOT.getKeyStore());

        ConcurrentHashMap<String, JSONObject>x509CrlHashMap = new ConcurrentHashMap<>();
        JSONObject crlAsJSON = validateCrlAndConvertToJson(crl, path, caCertList, trustedCertList, context);
        x509CrlHashMap.put(path, crlAsJSON);
        return x509CrlHashMap;
    }

    /**
     * Keys are file paths. A file that does not parse as a CRL is skipped after its stack trace is
     * printed, and a missing folder gives an empty map.
     */
    public static ConcurrentHashMap<String, X509CRL> loadCrlStore(String path) {
        ConcurrentHashMap<String, X509CRL> x509CRLs = new ConcurrentHashMap<>();
        try {
            File crlStoreDir = new File(path);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            if (crlStoreDir.exists()) {
                for (File crlFile: crlStoreDir.listFiles()){
                    try(InputStream crlStream = new FileInputStream(crlFile.getPath())) {
                        X509CRL crl = (X509CRL) cf.generateCRL(crlStream);
                        x509CRLs.put(crlFile.getPath(), crl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x509CRLs;
    }

    public static ConcurrentHashMap<String, JSONObject> getCrlsInfoAsJson(ConcurrentHashMap<String, X509CRL> crlConcurrentHashMap, ReactContext context) {
        ConcurrentHashMap<String, JSONObject> jsonConcurrentHashMap = new ConcurrentHashMap<>();
        // Both key stores are read once and reused for every entry in the loop.
        List<X509Certificate> caCertList = getCertList(KeyStoreImpl.CA.getKeyStore());
        List<X509Certificate> trustedCertList = getCertList(KeyStoreImpl.ROOT.getKeyStore());

        try {
            for (Map.Entry<String, X509CRL> entry: crlConcurrentHashMap.entrySet()){
                JSONObject crlAsJSON = validateCrlAndConvertToJson(entry.getValue(), entry.getKey(), caCertList, trustedCertList, context);
                jsonConcurrentHashMap.put(entry.getKey(), crlAsJSON);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonConcurrentHashMap;
    }

    public static JSONObject convertCrlToJson(X509CRL crl, ReactContext context){
        List<X509Certificate> caCertList = getCertList(KeyStoreImpl.CA.getKeyStore());
        List<X509Certificate> trustedCertList = getCertList(KeyStoreImpl.ROOT.getKeyStore());

      // The path field is empty because this CRL has no stored file.
      return validateCrlAndConvertToJson(crl, "", caCertList, trustedCertList, context);
    }

    /**
     * CA candidates are tried before root ones. The status is false when no candidate verifies the
     * CRL, when buildChain reports false, or when anything throws, including a missing
     * "chainBuilding" value; otherwise it is that Boolean.
     */
    private static JSONObject validateCrlAndConvertToJson(
            X509CRL x509CRL, String pathToCrl, List<X509Certificate> caCertsList, List<X509Certificate> rootCertList, ReactContext context)
    {

        Boolean verifyChain = false;
        JSONObject rJsonObj;
        Boolean verifyCrl = false;

        List<X509Certificate> filteredCaCertsList = filterCertsForIssuerName(caCertsList, x509CRL.getIssuerDN());
        List<X509Certificate> filteredRootCertsList = filterCertsForIssuerName(rootCertList, x509CRL.getIssuerDN());

        X509Certificate rIssuer = getIssuerCert(filteredCaCertsList, x509CRL);

        try {
            if (rIssuer == null) {
                rIssuer = getIssuerCert(filteredRootCertsList, x509CRL);
                if (rIssuer == null) {
                    //Не смогли найти корневой СА, следовательно неизвестен ни один сертификат в цепочке строить нельзя.
                    //Храним его как недоверенный.
                    rJsonObj = getCrlAsJson(x509CRL, verifyCrl, pathToCrl);
                    return rJsonObj;
                } else {
                    verifyChain = (Boolean) Utils.buildChain(rIssuer, context).get("chainBuilding");
                    rJsonObj = getCrlAsJson(x509CRL, verifyChain, pathToCrl);
                    return rJsonObj;
                }
            } else {
                verifyChain = (Boolean) Utils.buildChain(rIssuer, context).get("chainBuilding");
                rJsonObj = getCrlAsJson(x509CRL, verifyChain, pathToCrl);
                return rJsonObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rJsonObj = getCrlAsJson(x509CRL, false, pathToCrl);
            return rJsonObj;
        }
    }

    /**
     * Fields are set one by one, so an exception partway returns a partial object instead of
     * failing. Both dates are epoch milliseconds, a missing CRL number becomes 0 and a missing
     * nextUpdate becomes JSON null.
     */
    private static JSONObject getCrlAsJson(X509CRL x509CRL, Boolean verifyCrl, String pathToCrl){
        JSONObject crlAsJSON = new JSONObject();
        try {
            X509CRLImpl crlImpl = X509CRLImpl.toImpl(x509CRL);
            crlAsJSON.put("number", crlImpl.getCRLNumber() != null ? crlImpl.getCRLNumber() : 0);
            crlAsJSON.put("hash", Utils.getThumbPrint(crlImpl.getEncoded()));
            crlAsJSON.put("nextUpdate", crlImpl.getNextUpdate() != null ? crlImpl.getNextUpdate().getTime() : JSONObject.NULL);
            crlAsJSON.put("issuerName", crlImpl.getIssuerDN().toString());
            // The cast requires the issuer principal to be an X500Name of the imported provider;
            // if it is not, the fields after this one stay unset.
            crlAsJSON.put("issuerFriendlyName", ((X500Name)crlImpl.getIssuerDN()).getCommonName());
            crlAsJSON.put("version", crlImpl.getVersion());
            crlAsJSON.put("thisUpdate", crlImpl.getThisUpdate().getTime());
            // A new random key is drawn on every call, so two conversions of the same CRL get
            // different keys.
            crlAsJSON.put("key", UUID.randomUUID().getMostSignificantBits());
            crlAsJSON.put("signatureAlgorithm", crlImpl.getSigAlgName());
            crlAsJSON.put("status", verifyCrl);
            crlAsJSON.put("path", pathToCrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crlAsJSON;
    }

    /**
     * Each certificate is re-encoded and parsed through AdESUtility.CERT_FACTORY, and aliases
     * without a certificate are skipped. Any exception returns an empty list and discards what was
     * gathered.
     */
    private static List<X509Certificate> getCertList(KeyStore kStore){
        try {
            List<X509Certificate> x509CertList = new ArrayList<X509Certificate>();
            for (Enumeration e = kStore.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement().toString();
                Certificate cert = kStore.getCertificate(alias);
                if (cert != null) {
                    x509CertList.add((X509Certificate) AdESUtility.CERT_FACTORY
                            .generateCertificate(new ByteArrayInputStream(cert.getEncoded())));
                }
            }
            return x509CertList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<X509Certificate>();
    }

    /**
     * Matches on subject name only; the key is checked afterwards in getIssuerCert.
     */
    private static List<X509Certificate> filterCertsForIssuerName(List<X509Certificate> certList, Principal crlIssuerDN){
        List<X509Certificate> filteredCerts = new ArrayList<X509Certificate>();
        for (X509Certificate cert: certList) {
            if (cert.getSubjectDN().equals(crlIssuerDN)) {
                filteredCerts.add(cert);
            }
        }
        return  filteredCerts;
    }

    /**
     * Returns the first certificate whose public key verifies the CRL signature, or null when none
     * does.
     */
    private static X509Certificate getIssuerCert(List<X509Certificate> issuerCertList, X509CRL crl){
        for (X509Certificate cert: issuerCertList) {
            try {
                crl.verify(cert.getPublicKey());
                return cert;
            } catch (Exception ignored) {}
        }
        return null;
    }
}
