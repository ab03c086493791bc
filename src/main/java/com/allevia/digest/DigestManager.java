/*
 * Computes a message digest of a file, a byte array or a stream, using an algorithm the caller
 * names. The file and array overloads open a stream and pass it to the stream overload, which does
 * the hashing.
 */
package com.allevia.digest;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestManager {

    //region Digest
    private static final int BYTE_BUFFER_SIZE = 8192;

    public byte[] digest(File file, String algorithm) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                DigestInputStream digestStream = new DigestInputStream(bis, digest)
        ) {
            return digest(digestStream, algorithm);
        }
    }

    public byte[] digest(byte[] inputData, String algorithm) throws NoSuchAlgorithmException, IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(inputData)) {
            return digest(bais, algorithm);
        }
    }

    /**
     * Reads the stream to its end in 8192-byte chunks, adding only the bytes each read returned to
     * a fresh MessageDigest, then finishes the digest. The stream is left open for the caller to
     * close. An empty stream yields the digest of zero bytes.
     */
    public byte[] digest(InputStream inputStream, String algorithm) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] byteBuffer = new byte[BYTE_BUFFER_SIZE];
        int length;

        while ((length = inputStream.read(byteBuffer)) != -1) {
            digest.update(byteBuffer, 0, length);
        }

        return digest.digest();
    }

    //endregion
}
