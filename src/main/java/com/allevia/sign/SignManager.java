/*
 * Creates CAdES signatures over a source file and adds a further signer to an existing signature.
 * The cosigning path parses the signed file and copies any embedded content to a temporary file.
 * It signs that content into a temporary signature, then gathers the signers, certificates and
 * CRLs of both signatures into shared collections. Those collections replace the signers, and then
 * the certificates and CRLs, of the original signature through two more temporary files. The
 * result is written in the requested encoding, and the temporary files are deleted in finally
 * blocks.
 */
package com.allevia.sign;

import android.util.Base64InputStream;

import com.allevia.cms.Base64FilterInputStream;
import com.allevia.cms.CmsManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.CollectionStore;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.exception.CAdESException;

/**
 * Предоставляется возможность создавать и совместно подписывать данные в формате CAdES.
 * Подпись записывается в файл подписи.
 */
public class SignManager extends CmsManager {

    /**
     * Streams the source file through the signature in buffered chunks, so the whole file is never
     * held in memory. The signer and certificate store are configured before open, and close is
     * called in finally, so it runs even when a read throws.
     */
    public void createCadESSignedFile(CAdESConfig config, String signatureFileName, String encoding)
            throws CAdESException, IOException {
        String tspAddress = config.getTspAddress();
        PrivateKey key = config.getKeyPair().getPrivate();

        try (FileInputStream inputFs = new FileInputStream(config.getSourceFile());
             BufferedInputStream bis = new BufferedInputStream(inputFs)) {
            try (OutputStream outputStream = createOutputStream(new File(signatureFileName), encoding)) {
                CAdESSignature signature = new CAdESSignature(config.isDetach());

                List<X509Certificate> certificates = new ArrayList<>();
                // Every chain entry is cast to X509Certificate, so a certificate of any other type
                // makes this throw ClassCastException.
                for (Certificate certificate : config.getChainCert())
                    certificates.add((X509Certificate) certificate);

                // An empty address is turned into null, so a blank value and a missing value reach
                // addSigner in the same form.
                tspAddress = (tspAddress == null || tspAddress.isEmpty())? null: tspAddress;

                signature.addSigner(
                        "JCSP",
                        config.getDigestAlgorithm(),
                        config.getEncryptionAlgorithm(),
                        key,
                        certificates,
                        config.getType(),
                        tspAddress,
                        false,
                        config.getSignAttrTable(),
                        config.getUnsignAttrTable(),
                        config.getCRLs()
                );

                signature.setCertificateStore(config.getCollectionStore());

                // Opened only after the signer and store are set; the update calls below feed data
                // only after this point.
                signature.open(outputStream);

                try {
                    final byte[] buffer = new byte[BYTE_BUFFER_SIZE];
                    int length;

                    // read returns -1 at end of file. Each chunk passes only its length, so a
                    // short final read, e.g. 100 bytes into a larger buffer, adds no stale bytes
                    // from the previous read.
                    while ((length = bis.read(buffer)) != -1)
                        signature.update(buffer, 0, length);
                } finally {
                    signature.close();
                }
            }
        }
    }

    /**
     * Добавляет новую подпись к уже подписанному файлу (совместная подпись).
     * <p>
     * Если подписанный файл содержит данные, они сохраняются во временный файл
     * и подписываются заново. Подписанты, сертификаты и списки отзыва исходной и новой
     * подписи объединяются и записываются в файл совместной подписи.
     *
     * @param config              параметры подписи, включая подписанный файл
     * @param cosignatureFileName путь  к файлу совместной подписи
     * @param encoding            кодировка подписи: base64 или DER
     * @throws Exception          при ошибке доступа к файлам или создания подписи
     */
    public void createCadESCosignedFile(CAdESConfig config, String cosignatureFileName, String encoding) throws Exception {


        // Собираем подписантов, сертификаты и списки отзыва исходной и новой подписи
        List<SignerInformation> signers = new ArrayList<>();
        // Sets drop certificates and CRLs that appear in both the original and the new signature.
        // For example, a signer who cosigns with the same chain adds no duplicate entries, while
        // the signers list keeps every entry.
        Set<X509Certificate> certificates = new HashSet<>();
        Set<X509CRLHolder> crls = new HashSet<>();

        // Holds the temporary content file only when one was created, so the finally block deletes
        // that file and never the caller's source file.
        File fileContent = null;
        // Парсим поданный файл. Если в нем есть подписанный контент,
        // сохраняем его во временный файл для дальнейшей подписи
        File fileSignatureToCosignature =  null;
        try {
            CAdESConfig signConfig = withCmsParser(config.getSignedFile(), encoding, (CMSSignedDataParser parser) -> {
                CAdESConfig contentConfig = config;
                CMSTypedStream signedContent = parser.getSignedContent();

                // With embedded content, the data is saved to a temporary file and a copy of the
                // config points at it with detach off, so the new signature carries the content.
                // Without embedded content, the caller's config and its source file are used
                // unchanged.
                if (signedContent != null) {
                    File dataFile = saveContentToFile(signedContent, null);

                    contentConfig = new CAdESConfig.Builder()
                            .sourceFile(dataFile)
                            .signedFile(contentConfig.getSignedFile())
                            .type(contentConfig.getType())
                            .collectionStore(contentConfig.getCollectionStore())
                            .chain(contentConfig.getChainCert())
                            .keyPair(contentConfig.getKeyPair())
                            .tspAddress(contentConfig.getTspAddress())
                            .detach(false)
                            .signedAttributes(contentConfig.getSignAttrTable())
                            .unsignedAttributes(contentConfig.getUnsignAttrTable())
                            .digestAlgorithm(contentConfig.getDigestAlgorithm())
                            .encryptionAlgorithm(contentConfig.getEncryptionAlgorithm())
                            .crls(contentConfig.getCRLs())
                            .build();
                }

                try {
                    // The original signature's signers, certificates and CRLs are collected while
                    // its parser is still open; getMatches(null) selects every CRL in the store.
                    signers.addAll(parser.getSignerInfos().getSigners());
                    certificates.addAll(extractCertificates(parser.getCertificates()));
                    crls.addAll(parser.getCRLs().getMatches(null));
                } catch (Exception e) {
                    // Временный файл с данными ещё не передан в fileContent
                    if (contentConfig != config) deleteQuietly(contentConfig.getSourceFile());
                    throw e;
                }
                return contentConfig;
            });

            // This is a reference comparison: a different source file means the lambda built a
            // temporary content file, which is then recorded for deletion.
            if (signConfig.getSourceFile() != config.getSourceFile())
                fileContent = signConfig.getSourceFile();
            else
                fileContent = null;

            // Создаем подпись в файл
            fileSignatureToCosignature = File.createTempFile("temp_cosign_", ".sig");

            // Signs the content into the temporary file with the caller's key, chain and
            // algorithms, which signConfig still carries.
            createCadESSignedFile(signConfig, fileSignatureToCosignature.getAbsolutePath(), "");

            // Читаем временную подпись и добавляем её подписантов, сертификаты и списки отзыва
            withCmsParser(
                    fileSignatureToCosignature,
                    null,
                    (CMSSignedDataParser parser) -> {
                        // The signed content is read through before the signer infos are taken,
                        // because a streaming parser reaches the signer infos only after the
                        // content.
                        onlyReadStream(parser.getSignedContent());

                        signers.addAll(parser.getSignerInfos().getSigners());
                        certificates.addAll(extractCertificates(parser.getCertificates()));
                        crls.addAll(parser.getCRLs().getMatches(null));
                        return null;
                    }
            );

            // The original signed file, not the temporary one, is the base of the result. Its
            // content is kept, while its signers, certificates and CRLs are swapped for the merged
            // sets.
            mergeSignersAndCertificates(config.getSignedFile(), signers, certificates, crls, new File(cosignatureFileName), encoding);
        }

        finally {
            deleteQuietly(fileContent);
            deleteQuietly(fileSignatureToCosignature);
        }
    }

    /**
     * Rewrites the signature in three passes through two temporary files: replace the signers,
     * replace the certificates and CRLs, then copy out in the requested encoding. Each pass reads
     * the file the one before it wrote, so the order is fixed.
     */
    private void mergeSignersAndCertificates(File signature,
                                             List<SignerInformation> signers,
                                             Set<X509Certificate> certificates,
                                             Set<X509CRLHolder> crls,
                                             File cosignature,
                                             String encoding) throws Exception {
        // Замещаем подписантов исходной подписи объединённым списком подписантов
        File replacedSigner = null;
        File replacedSignerCerts = null;


        try {
            replacedSigner      = File.createTempFile("replaced_signer_", ".bin");
            replacedSignerCerts = File.createTempFile("replaced_certs_", ".bin");


            try (FileInputStream resultStream = new FileInputStream(signature)) {
                try (FileOutputStream outSigner = new FileOutputStream(replacedSigner)) {
                    // The original file is base64-decoded on the fly when encoding equals
                    // BASE64_FORMAT, ignoring case; any other value reads it as raw bytes.
                    CMSSignedDataParser.replaceSigners(BASE64_FORMAT.equalsIgnoreCase(encoding)
                            ? new Base64InputStream(new Base64FilterInputStream(resultStream), android.util.Base64.DEFAULT)
                            : resultStream, new SignerInformationStore(signers), outSigner);
                }
            }
            catch (Exception e) {
                // The failure is wrapped with a message naming the step; the finally block still
                // removes both temporary files.
                throw new CAdESException("Failed to replace signers", e, 0);
            }

            try (FileInputStream replaceSignerStream = new FileInputStream(replacedSigner)) {
                try (FileOutputStream outCerts = new FileOutputStream(replacedSignerCerts)) {
                    // Замещаем исходные наборы сертификатов и списков отзыва объединёнными наборами
                    CMSSignedDataParser.replaceCertificatesAndCRLs(
                            replaceSignerStream,
                            new JcaCertStore(certificates),
                            new CollectionStore<>(crls),
                            null,
                            outCerts
                    );
                }
            }
            catch (Exception e) {
                throw new CAdESException("Failed to replace certificates", e, 0);
            }

            // Записываем результат в файл совместной подписи
            try (FileInputStream in = new FileInputStream(replacedSignerCerts)) {
                try (BufferedInputStream bufferedInput = new BufferedInputStream(in, BYTE_BUFFER_SIZE)) {
                    // The output of the replace steps goes through createOutputStream with the
                    // caller's encoding, so the result uses the same encoding that was used to
                    // read the original.
                    try (OutputStream outputStream = createOutputStream(cosignature, encoding)) {
                        copyStream(bufferedInput, outputStream);
                    }
                }
            }

        }
        finally {
            deleteQuietly(replacedSigner);
            deleteQuietly(replacedSignerCerts);
        }
    }
}
