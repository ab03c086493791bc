/*
 * Imports a PFX container sent as one or more QR codes. Each code is a URI whose path holds a
 * version, the chunk count, a zero-based chunk index and a base32 slice of the data. A
 * single-chunk code is decoded and passed to Utils.pfxImport at once. With several chunks, each
 * non-final slice is saved through PFXInfoStore, its order is checked against the slices already
 * saved, and the final chunk joins them all before import. Every outcome is returned as a Message
 * with a success flag and text.
 */
package com.allevia.PFX;

import android.net.Uri;

import com.allevia.Message;
import com.allevia.Utils;
import com.facebook.react.bridge.ReactContext;
import com.google.common.io.BaseEncoding;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PFXImporter {
    /**
     * parseQrCode overwrites these fields on every importPfx call.
     */
    private int pfxVersion;
    private int totalChunk;
    private int currentChunk;
    private String encodedData;
    private String scheme;
    private String host;
    private String path;

    private ConcurrentHashMap<String, String> pfxChunkStore;
    private Utils utils = new Utils();

    private String ANDROID_SCHEME_CONST = "CRYPTOARMGOST";
    private String ANDROID_HOST_CONST = "CERT";
    private String PFX_INDEX = "PFXINDEX";

    public Message importPfx(String encodedQrCode, String password, ReactContext reactContext) {
        if (encodedQrCode != null) {
            try {
                parseQrCode(encodedQrCode);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                return new Message(false, "Импортировать сертификат не удалось");
            }
            // A count of zero or less matches neither branch and falls through to the generic
            // failure.
            if (totalChunk > 1) {
                PFXInfoStore pfxInfoStore = new PFXInfoStore(reactContext);
                pfxChunkStore = pfxInfoStore.unArchivePfxChunks();

                // Including the count keeps sequences of different lengths apart; chunk 1 of 3 is
                // stored as PFXINDEX_3_1.
                String indexKey = PFX_INDEX + "_" + totalChunk + "_" + currentChunk;

                if (checkSequenceChunkQrCode()) {
                    if (currentChunk == totalChunk - 1) {
                        byte[] fullData;
                        try {
                            fullData = appendQrCode();
                        } catch (IllegalArgumentException e) {
                            clearImportedPfxData(pfxInfoStore);
                            return new Message(false, e.getMessage());
                        }
                        try {
                            utils.pfxImport(fullData, password);
                            clearImportedPfxData(pfxInfoStore);
                            return new Message(true, "Сертификат успешно импортирован");
                        } catch (Exception e) {
                            return new Message(false, e.getMessage());
                        }
                    } else {
                        // Scanning the same chunk again overwrites its saved slice.
                        pfxChunkStore.put(indexKey, encodedData); // Сохраняем текущую часть
                        pfxInfoStore.archivePfxChunks(pfxChunkStore);
                        return new Message(true, "Содержимое QR кода сохранено. Загрузите оставшиеся части");
                    }
                } else {
                    // All saved slices for this chunk count are discarded, so the sequence
                    // restarts from chunk 0.
                    clearImportedPfxData(pfxInfoStore);
                    return new Message(false, "Содержимое QR кода не сохранено. Нарушена последовательность QR кода. Попробуйте снова");
                }

            } else if (totalChunk == 1) {
                try {
                    byte[] decodedData = decodeData(encodedData);
                    utils.pfxImport(decodedData, password);
                    return new Message(true, "Сертификат успешно импортирован");
                } catch (Exception e) {
                    return new Message(false, e.getMessage());
                }
            }
        }

        return new Message(false, "Импортировать сертификат не удалось");
    }


    private void parseQrCode(String encodedQrCode) {
        // The whole URI is lowercased; the data segment is uppercased again below because Guava's
        // standard base32 alphabet is uppercase.
        Uri qrCodeUri = Uri.parse(encodedQrCode.toLowerCase());
        scheme = qrCodeUri.getScheme();
        host = qrCodeUri.getHost();
        List<String> segments = qrCodeUri.getPathSegments();
        path = segments.get(0) + segments.get(1);
        pfxVersion = Integer.parseInt(segments.get(2));
        totalChunk = Integer.parseInt(segments.get(3));
        currentChunk = Integer.parseInt(segments.get(4));
        encodedData = segments.get(5).toUpperCase();
    }

    private byte[] decodeData(String encodedData) {
        // Throws IllegalArgumentException on characters outside the alphabet or bad padding, which
        // the last-chunk path catches.
        return BaseEncoding.base32().decode(encodedData);
    }

    /**
     * Index 0 always starts a sequence; index n passes only if indices 0 to n-1 are all saved, so
     * with a count of 3, chunk 2 needs PFXINDEX_3_0 and PFXINDEX_3_1.
     */
    private boolean checkSequenceChunkQrCode() {
        if (currentChunk == 0) {
            // Если номер чанка 0, то подразумевается первый qr code
            return true;
        } else {
            for (int i = 0; i < currentChunk; i++) {
                String totalIndexChunk = PFX_INDEX + "_" + totalChunk + "_" + i;
                if (pfxChunkStore.get(totalIndexChunk) == null) {
                    return false;
                }
            }
            return true;
        }
    }

    private void clearImportedPfxData(PFXInfoStore pfxInfoStore){
        for (int i = 0; i < totalChunk; i++) {
            String currentIndexChunk = PFX_INDEX + "_" + totalChunk + "_" + i;
            pfxChunkStore.remove(currentIndexChunk);
        }
        pfxInfoStore.archivePfxChunks(pfxChunkStore);
    }

    /**
     * Joins saved slices 0 to totalChunk-2 in order and appends the current slice; the sequence
     * check has already confirmed each saved key exists.
     */
    private byte[] appendQrCode() {
        String fullQrCode = "";
        for (int i = 0; i < totalChunk - 1; i++) {
            String currentIndexChunk = PFX_INDEX + "_" + totalChunk + "_" + i;
            fullQrCode += pfxChunkStore.get(currentIndexChunk);
        }
        fullQrCode += encodedData;
        return decodeData(fullQrCode);
    }
}
