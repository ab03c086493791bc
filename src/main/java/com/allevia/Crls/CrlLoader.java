/*
 * Collects the CRLs for every certificate of a chain and throws as soon as an applicable CRL lists
 * a certificate as revoked. For each certificate it first tries cached CRLs, found through the
 * thumbprint-to-path map kept by CrlInfoStore and the in-memory CRLs of CrlFolderStore. If none is
 * cached or none is current, it downloads from the certificate's distribution points, verifies
 * each CRL with the issuer key, writes the files and records them in both stores.
 */
package com.allevia.Crls;

import com.allevia.Constants;
import com.allevia.Utils;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CrlLoader {



    public static List<X509CRL> loadCrlsChainAndVerify(List<X509Certificate> certificates, CrlFolderStore crlFolderStore, ReactContext context) throws Exception {

        List<String> crlPathsArray;
        List<X509CRL> ret = new ArrayList<>();
        X509CRL crl;
        String certThumb;

        final Date now = new Date();

        ConcurrentHashMap<String, X509CRL> autoLoadedCrlStore = crlFolderStore.getAutoLoadedCrlStore();

        CrlInfoStore crlInfoStore = new CrlInfoStore(context);

        // The map is read once here and mutated by the download path, so entries added for one
        // certificate are seen by the ones after it.
        ConcurrentHashMap<String, String> crlCertsPaths = crlInfoStore.unArchiveCrlCertInfo();

        for (X509Certificate cert : certificates) {
            certThumb = Utils.getThumbPrint(cert.getEncoded());
            // the chain runs from the certificate up to its root: each one's issuer follows it, the root issues itself
            X509Certificate issuer = certificates.get(Math.min(certificates.indexOf(cert) + 1, certificates.size() - 1));

            crlPathsArray = collectCrlPaths(certThumb, crlCertsPaths);

            if (crlPathsArray.isEmpty()) {
                ret.addAll(loadCrlFromDistPoints(cert, issuer, crlCertsPaths, crlInfoStore, crlFolderStore));
            } else {
                boolean added = false;
                for (String crlStorePath : crlPathsArray) {
                    crl = autoLoadedCrlStore.get(crlStorePath);
                    // A cached CRL counts only if it is still in memory and current; otherwise its
                    // file is deleted, but its path stays in the map unless clearCrlChain runs.
                    if ((crl != null) && isCrlActual(crl, now)) {
                        if(crl.isRevoked(cert)) {
                            throw new Exception("The certificate is revoked by CRL");
                        }
                        ret.add(crl);
                        added = true;
                    } else {
                        deleteFileSilently(crlStorePath);
                    }
                }
                // When no cached CRL was usable, every recorded path for this thumbprint is
                // removed and deleted first, so the new files are numbered again from the bare
                // thumbprint.
                if (!added){
                    clearCrlChain(certThumb, crlCertsPaths);
                    ret.addAll(loadCrlFromDistPoints(cert, issuer, crlCertsPaths, crlInfoStore, crlFolderStore));
                }
            }
        }
        return  ret;
    }

    /**
     * Skips distribution points whose download or verification fails, and rethrows the last such
     * error only if no CRL was accepted. A revoked or out-of-date CRL aborts at once. Every error
     * passes through handleCrlException, which can absorb a revocation-failure error and return
     * the CRLs collected so far.
     */
    private static List<X509CRL> loadCrlFromDistPoints(X509Certificate cert, X509Certificate issuer,
            ConcurrentHashMap<String, String> crlCertsPaths, CrlInfoStore crlInfoStore,
            CrlFolderStore crlFolderStore) throws Exception {
        List<X509CRL> ret = new ArrayList<>();
        final Date now = new Date();

        String certThumb = Utils.getThumbPrint(cert.getEncoded());
        ConcurrentHashMap<String, X509CRL> autoLoadedCrlStore = crlFolderStore.getAutoLoadedCrlStore();

        try {
            List<String> crlDistPoints = CrlUtils.getCrlDistributionPoints(cert);
            CrlLoader.ensureDirExists(Constants.CRLS_DIR);
            int i = 0;
            Exception failure = null;
            for (String crlUrl : crlDistPoints) {
                X509CRL x509CRL;
                try {
                    x509CRL = CrlUtils.downloadCRL(crlUrl);
                    x509CRL.verify(issuer.getPublicKey());
                } catch (Exception e) {
                    failure = e;
                    continue;
                }
                if (x509CRL.isRevoked(cert)) {
                    throw new Exception("The certificate is revoked by CRL");
                }
                if (!isCrlActual(x509CRL, now)) {
                    throw new Exception("invalid CRL");
                }
                ret.add(x509CRL);
                // With two accepted CRLs for thumbprint T the files are T.crl and T1.crl; i counts
                // only accepted CRLs, so skipped points leave no gap for collectCrlPaths.
                String fileName = "" + certThumb + (i == 0 ? "" : i);
                String crlStorePath = Constants.CRLS_DIR + File.separator + fileName + ".crl";
                crlCertsPaths.put(fileName, crlStorePath);
                autoLoadedCrlStore.put(crlStorePath, x509CRL);
                try (FileOutputStream out = new FileOutputStream(crlStorePath)) {
                    out.write(x509CRL.getEncoded());
                }
                i++;
            }
            if (ret.isEmpty() && failure != null) {
                throw failure;
            }
            // The map, including entries for earlier certificates, is saved only if the loop
            // finishes without throwing.
            crlInfoStore.archiveCrlCertInfo(crlCertsPaths);
            crlFolderStore.setAutoLoadedCrlStore(autoLoadedCrlStore);

        } catch (Exception e) {
            handleCrlException(crlFolderStore, cert, issuer, e);
        }
        return ret;
    }

    /**
     * Reads the keys thumbprint, thumbprint+"1", thumbprint+"2" and so on, and stops at the first
     * missing key; with no bare-thumbprint entry the list is empty.
     */
    private static List<String> collectCrlPaths(String certThumb,
            ConcurrentHashMap<String, String> mapPathCerts) {
        List<String> res = new ArrayList<>();
        String crlPath = mapPathCerts.get(certThumb);
        if (crlPath == null) {
            return res;
        } else {
            res.add(crlPath);
        }
        int crlNumber = 1;
        while ((crlPath = mapPathCerts.get(certThumb+crlNumber)) != null) {
            res.add(crlPath);
            crlNumber++;
        }
        return res;
    }
    private static boolean isCrlActual(X509CRL crl, Date now) {
        // A CRL without nextUpdate never expires by this test.
        return (crl.getThisUpdate().before(now) && (crl.getNextUpdate() == null || now.before(crl.getNextUpdate())));
    }

    private static void clearCrlChain(String certThumb,
            ConcurrentHashMap<String, String> mapPathCerts) {
        String crlPath;
        int crlNumber = 0;
        // Removes the keys in the order collectCrlPaths reads them, deleting each file, and stops
        // at the first gap.
        while ((crlPath = mapPathCerts.remove(crlNumber == 0 ?certThumb : certThumb+crlNumber)) != null) {
           deleteFileSilently(crlPath);
           crlNumber++;
        }
    }

    private static void deleteFileSilently(String filePath) {
        try {
            File file = new File(filePath);
            file.delete();
        } catch (Exception ignore) { }
    }

    private static void ensureDirExists(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new RuntimeException("Failed to create CRL directory: " + dirPath);
            }
        }
    }

    /**
     * Only an error whose text holds the revocation-failure code gets a fallback, which uses the
     * first user-loaded CRL whose issuer name matches. If that CRL verifies and does not list the
     * certificate, nothing is thrown. A failed verification or a revocation throws, and any other
     * error, or no match, is rethrown unchanged.
     */
    private static void handleCrlException(CrlFolderStore crlFolderStore, X509Certificate cert,
            X509Certificate issuer, Exception e) throws Exception {
        String errorText = e.toString();
        if (errorText.contains("CERT_E_REVOCATION_FAILURE")) {
            ConcurrentHashMap<String, X509CRL> manualLoadedCrlStore = crlFolderStore.getUserLoadedCrlStore();
            for (X509CRL x509CRL : manualLoadedCrlStore.values()) {
                if (cert.getIssuerDN().equals(x509CRL.getIssuerDN())) {
                    x509CRL.verify(issuer.getPublicKey());
                    if (x509CRL.isRevoked(cert)) {
                        throw new Exception("The certificate is revoked by CRL");
                    }
                    return;
                }
            }
        }
        throw e;
    }
}
