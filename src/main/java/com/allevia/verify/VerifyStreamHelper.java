/*
 * Opens a CMS/CAdES signature file, raw or base64, and first works out whether its content is
 * detached. If it is, the signature is reopened together with the separate content file. verify
 * then checks the whole signature against the signers' certificates and packs the detached flag,
 * the outcome and the signers into a CAdESVerifyResponse. It returns whatever the caller's
 * callback makes of that response. The signature object is closed once the callback finishes or
 * once any step after a successful open fails.
 */
package com.allevia.verify;

import android.util.Base64;
import android.util.Base64InputStream;

import com.allevia.Pkcs11Caller.exception.MessageException;
import com.allevia.cms.Base64FilterInputStream;
import com.allevia.cms.CAdESVerifyCallback;
import com.allevia.cms.CAdESVerifyResponse;
import com.allevia.log.AppLogManager;
import com.allevia.log.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.CAdESSigner;

public class VerifyStreamHelper {
    /**
     * Compared case-insensitively; any other encoding value reads the file's bytes as they are.
     */
    private static final String BASE64_FORMAT = "base64";

    private VerifyStreamHelper() {
    }

    public static <T> T verify(
            String filePathToVerify,
            String filePathReceivedSignedMessage,
            String signedMessageInEncoding,
            CAdESVerifyCallback<T> callback
    ) throws Exception {
        File cmsFile = new File(filePathReceivedSignedMessage);
        File contentFile = new File(filePathToVerify);
        CAdESSignature cadesSignature = null;
        boolean detached;

        // First opening has no content file; its only job is to learn whether the signature is
        // detached. If this fails, the partly opened signature is closed and the error is
        // rethrown.
        try {
            cadesSignature = openCadesSignature(cmsFile, signedMessageInEncoding, null);
            detached = isDetached(cadesSignature);
        } catch (Exception e) {
            closeQuietly(cadesSignature);
            throw e;
        }

        // The first instance was opened without content, so a detached signature is reopened with
        // the content file. A missing content file raises MessageException.
        if (detached) {
            closeQuietly(cadesSignature);
            if (!contentFile.exists()) {
                throw new MessageException("Detached signature verification failed. Error: [Content file not found].");
            }
            cadesSignature = openCadesSignature(cmsFile, signedMessageInEncoding, contentFile);
        }

        try {
            CAdESSigner[] signers = cadesSignature.getCAdESSignerInfos();
            Set<X509Certificate> verificationCerts = new HashSet<>();
            boolean verifyStatus = false;

            // Null signers and signers without a certificate are skipped; the set removes
            // duplicate certificates.
            for (CAdESSigner signer : signers) {
                if (signer != null) {
                    X509Certificate signerCert = signer.getSignerCertificate();
                    if (signerCert != null) {
                        verificationCerts.add(signerCert);
                    }
                }
            }

            // A failed whole-signature check is logged and recorded as verifyStatus false, not
            // thrown, so the callback still runs.
            try {
                cadesSignature.verify(verificationCerts);
                verifyStatus = true;
            } catch (Exception e) {
                AppLogManager.getInstance().write(
                        LogLevel.ERROR,
                        e.getLocalizedMessage(),
                        ""
                );
            }

            CAdESVerifyResponse response = new CAdESVerifyResponse();
            response.isDetached = detached;
            response.verifyStatus = verifyStatus;
            response.signers = signers;

            // The callback runs before the finally block closes the signature.
            return callback.process(response);
        } finally {
            closeQuietly(cadesSignature);
        }
    }

    /**
     * If construction fails, any stream opened here is closed before the error is rethrown. On
     * success, the streams are handed to the CAdESSignature and are not closed here.
     */
    private static CAdESSignature openCadesSignature(File cmsFile, String signedMessageInEncoding, File contentFile) throws Exception {
        InputStream cmsInput = null;
        InputStream contentInput = null;
        try {
            cmsInput = openCmsStream(cmsFile, signedMessageInEncoding);
            if (contentFile != null) {
                contentInput = new FileInputStream(contentFile);
            }

            return new CAdESSignature(cmsInput, contentInput, null);
        } catch (Exception e) {
            if (cmsInput != null) {
                try {
                    cmsInput.close();
                } catch (Exception ignored) {
                }
            }
            if (contentInput != null) {
                try {
                    contentInput.close();
                } catch (Exception ignored) {
                }
            }
            throw e;
        }
    }

    private static InputStream openCmsStream(File cmsFile, String signedMessageInEncoding) throws Exception {
        // Base64 input passes through Base64FilterInputStream and is then decoded by Android's
        // Base64InputStream.
        if (BASE64_FORMAT.equalsIgnoreCase(signedMessageInEncoding)) {
            return new Base64InputStream(
                    new Base64FilterInputStream(new FileInputStream(cmsFile)),
                    Base64.DEFAULT
            );
        }
        return new FileInputStream(cmsFile);
    }

    /**
     * A null signature, missing signed content, or an exception while reading it all count as
     * detached.
     */
    private static boolean isDetached(CAdESSignature cadesSignature) {
        try {
            return cadesSignature == null || cadesSignature.getSignedContent() == null;
        } catch (Exception ignore) {
            return true;
        }
    }

    /**
     * Errors from close are ignored, so cleanup never hides the original exception.
     */
    private static void closeQuietly(CAdESSignature cadesSignature) {
        if (cadesSignature != null) {
            try {
                cadesSignature.close();
            } catch (Exception ignore) {
            }
        }
    }
}
