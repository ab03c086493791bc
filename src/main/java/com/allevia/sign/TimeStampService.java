/*
 * Gets a time-stamp token for a file. The file is hashed with the configured digest algorithm, and
 * a request with a time-based nonce is posted over HTTP to the TSA. The response is parsed and
 * validated against the request before its token is returned. One request generator is shared by
 * all calls, and its certificate-request flag is set once in the constructor.
 */
package com.allevia.sign;

import com.allevia.digest.DigestManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public class TimeStampService {

    private final String tsaAddress;
    private final String digestAlgorithm;
    private final DigestManager digestManager = new DigestManager();
    TimeStampRequestGenerator tsRequestGenerator = new TimeStampRequestGenerator();

    public TimeStampService(String tsaAddress, String digestAlgorithm, boolean certReq) {
        // A null or empty address falls back to a built-in default TSA address.
        this.tsaAddress = tsaAddress == null || tsaAddress.isEmpty() ? "http://www.zaltevio.ru:80/tsp/" : tsaAddress;
        this.digestAlgorithm = digestAlgorithm;
        tsRequestGenerator.setCertReq(certReq);
    }

    private TimeStampResponse sendTimeStampRequest(byte[] hash) throws Exception {
        // The nonce is the current time in milliseconds; the TSA echoes it back, and validate
        // checks it.
        BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
        TimeStampRequest timeStampRequest = tsRequestGenerator.generate(digestAlgorithm, hash, nonce);
        try (InputStream stream = sendRequest(timeStampRequest.getEncoded())) {
            TimeStampResponse timeStampResponse = new TimeStampResponse(stream);
            // validate compares the response with this request, e.g. its nonce and message
            // imprint, and throws if they do not match or the request was rejected.
            timeStampResponse.validate(timeStampRequest);

            return timeStampResponse;
        }
    }

    private InputStream sendRequest(byte[] encoded) throws Exception {
        URL url = new URL(tsaAddress);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setRequestMethod("POST");

        con.setRequestProperty("Content-type", "application/timestamp-query");
        con.setRequestProperty("Content-length", String.valueOf(encoded.length));

        try (OutputStream out = con.getOutputStream()) {
            out.write(encoded);
            out.flush();
        }

        // Any status other than 200 throws with the code and message, after the connection is
        // disconnected.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String message = String.format("TSA returned HTTP %d %s", con.getResponseCode(), con.getResponseMessage());
            con.disconnect();
            throw new Exception(message);
        }

        // The caller must close the returned stream; sendTimeStampRequest does so with
        // try-with-resources.
        return new BufferedInputStream(con.getInputStream());
    }

    public TimeStampToken getTimeStampToken(File file) throws Exception {
        byte[] hash = digestManager.digest(file, digestAlgorithm);

        return sendTimeStampRequest(hash).getTimeStampToken();
    }
}
