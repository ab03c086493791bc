/*
 * Gives subclasses shared helpers for parsing CMS signed data with Bouncy Castle. withCmsParser is
 * the entry point: it can decode a Base64 body cut from between CMS markers, builds a
 * CMSSignedDataParser with a BC digest provider, and passes that parser to a callback. The other
 * helpers handle what the callback gets from the parser: detached-signature detection, certificate
 * conversion, and saving or draining the signed content. Any format other than "base64" in any
 * case, null included, means raw binary input.
 */
package com.allevia.cms;

import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public abstract class CmsManager {

    /**
     * Used for both digest lookup and certificate conversion, so the BC provider must be
     * registered in java.security.Security.
     */
    protected static final String PROVIDER_BC = "BC";
    protected static final String BASE64_FORMAT = "base64";
    protected static final int BYTE_BUFFER_SIZE = 8192;

    protected DigestCalculatorProvider createDigestCalculatorProvider() throws OperatorCreationException {
        return new JcaDigestCalculatorProviderBuilder()
                .setProvider(PROVIDER_BC)
                .build();
    }

    /**
     * An exception from the parser is also reported as detached, so callers cannot tell the two
     * cases apart.
     */
    protected boolean isDetachedSignature(CMSSignedDataParser parser) {
        try {
            return parser.getSignedContent() == null;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A null selector makes a Bouncy Castle store return every entry, so each certificate is
     * converted; one bad certificate aborts the whole call with CertificateException.
     */
    protected Collection<X509Certificate> extractCertificates(Store<X509CertificateHolder> certStore) throws CertificateException {
        Collection<X509Certificate> certificates = new ArrayList<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(PROVIDER_BC);

        Collection<X509CertificateHolder> certHolders = certStore.getMatches(null);
        for (X509CertificateHolder certHolder : certHolders) {
            certificates.add(converter.getCertificate(certHolder));
        }

        return certificates;
    }

    /**
     * Returns null when there is no content, as with a detached signature. A null path creates a
     * temp file that the caller owns and must remove, for example with deleteQuietly. Resources
     * close in reverse order, so the buffer is flushed before the file closes.
     */
    protected File saveContentToFile(CMSTypedStream typedStream, String contentFilePath) throws IOException {
        if (typedStream == null) {
            return null;
        }

        File contentFile = contentFilePath == null
                ? File.createTempFile("cms_content_", ".bin")
                : new File(contentFilePath);

        try (InputStream contentStream = typedStream.getContentStream();
             OutputStream fileOutputStream = new FileOutputStream(contentFile);
             BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream, BYTE_BUFFER_SIZE)) {
            copyStream(contentStream, outputStream);
        }

        return contentFile;
    }

    /**
     * With CMSSignedDataParser, the content has to be read to its end before signer digests can be
     * checked.
     */
    protected void onlyReadStream(CMSTypedStream typedStream) throws IOException {
        if (typedStream == null) {
            return;
        }

        try (InputStream contentStream = typedStream.getContentStream()) {
            byte[] buffer = new byte[BYTE_BUFFER_SIZE];
            while (contentStream.read(buffer) != -1) {
                // Читаем содержимое для обработки
            }
        }
    }

    protected void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BYTE_BUFFER_SIZE];
        int len;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
    }

    /**
     * The caller must close the result, because the Base64 encoder writes its final bytes on
     * close.
     */
    protected OutputStream createOutputStream(File file, String format) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        return BASE64_FORMAT.equalsIgnoreCase(format)
                ? new Base64OutputStream(fileOutputStream, android.util.Base64.DEFAULT)
                : fileOutputStream;
    }

    /**
     * Only IOException is swallowed; runtime exceptions still propagate.
     */
    protected void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }


    protected void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            try {
                file.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The file stream closes when the callback returns, so the parser is unusable afterwards.
     */
    protected <T> T withCmsParser(File signatureFile, String format, CmsParserCallback<T> callback) throws Exception {
        try (FileInputStream signatureStream = new FileInputStream(signatureFile)) {
            return withCmsParser(signatureStream, format, callback);
        }
    }


    /**
     * All work with the parser must happen inside process, because the wrapping streams are closed
     * in finally.
     */
    protected <T> T withCmsParser(InputStream signatureStream, String format, CmsParserCallback<T> callback) throws Exception {
        Base64FilterInputStream base64FilterInputStream = null;
        InputStream base64Stream = null;

        try {
            if (BASE64_FORMAT.equalsIgnoreCase(format)) {
                base64FilterInputStream = new Base64FilterInputStream(signatureStream);
                base64Stream = new Base64InputStream(base64FilterInputStream, android.util.Base64.DEFAULT);
                signatureStream = base64Stream;
            }

            DigestCalculatorProvider digestCalculatorProvider = createDigestCalculatorProvider();
            CMSSignedDataParser signedDataParser = new CMSSignedDataParser(digestCalculatorProvider, signatureStream);

            return callback.process(signedDataParser);
        } finally {
            // Closing the wrappers also closes the stream that was passed in, since
            // Base64FilterInputStream inherits FilterInputStream.close; in binary mode that stream
            // stays open for the caller.
            closeQuietly(base64Stream);
            closeQuietly(base64FilterInputStream);
        }
    }
}
