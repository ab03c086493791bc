/*
 * Exposes document-service HTTP calls, device information and a server certificate check to React
 * Native under the module name "AlleviaDocsService". Each document call first installs a manager
 * factory through the shared Utils instance, selecting CSP or default by isGost. It then builds an
 * AlleviaDocs client and reports to the JS callback with a status code first. That code is the
 * HTTP code, -1 for a transport or write failure, or the exception text when setup throws. When
 * isGost is true, every outcome path reinstalls the default factory afterwards, so calls made
 * later start from default state.
 */
package com.allevia;

import com.allevia.retrofit2API.alleviaDocs.AlleviaDocs;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class AlleviaDocsService extends ReactContextBaseJavaModule {
    private ReactContext mReactContext;
    /**
     * Shared by every call on this module, so a factory installed by one request stays in effect
     * until another call replaces it.
     */
    private Utils utils = new Utils();

    public AlleviaDocsService(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        mReactContext = reactApplicationContext;
    }

    @Override
    public String getName() {
        return "AlleviaDocsService";
    }

    @ReactMethod
    public void getParamsOperation(String baseUrl, String url, String command, String id, String certBase64, final Boolean isGost, final com.facebook.react.bridge.Callback cb) {
        try {
            // Must run before the client is built so the request uses the chosen factory; the
            // third constructor argument is passed as the negation of isGost.
            initManagerFactory(isGost);
            new AlleviaDocs(baseUrl, null, !isGost).getParamsOperations(url, command, id, certBase64, new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // For a 404, for example, this reports (404, error-body text), because
                    // successResponse reads the error body for any code other than 200.
                    cb.invoke(response.code(), successResponse(response));
                    if (isGost) initManagerFactory(false);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    cb.invoke(-1, t.toString());
                    if (isGost) initManagerFactory(false);
                }
            });
        } catch (Exception e) {
            // Here the first argument is the exception text rather than a number, so JS callers
            // must handle both types in that slot.
            cb.invoke(e.toString(), null);
            if (isGost) initManagerFactory(false);
        }
    }

    @ReactMethod
    public void downloadDocuments(String baseUrl, String url, String command, String id, String accessToken, final String filePath, final Boolean isGost, final com.facebook.react.bridge.Callback cb) {
        try {
            initManagerFactory(isGost);
            new AlleviaDocs(baseUrl, null, !isGost).downloadDocuments(url, command, id, accessToken, new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only a 200 is written to disk; any other code, 201 included, reports -1 with
                    // a fixed not-found message and leaves filePath untouched.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        boolean writeResult = writeFile(response, filePath);
                        if (writeResult)
                            cb.invoke(response.code(), filePath);
                        else
                            cb.invoke(-1, "Не удалось записать файл");
                    } else {
                        cb.invoke(-1, "Файл не найден");
                    }
                    if (isGost) initManagerFactory(false);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    cb.invoke(-1, t.toString());
                    if (isGost) initManagerFactory(false);
                }
            });
        } catch (Exception e) {
            cb.invoke(e.toString(), null);
            if (isGost) initManagerFactory(false);
        }
    }

    @ReactMethod
    public void uploadDocuments(String baseUrl, String url, String command, String id, String base64, Boolean isGost, final com.facebook.react.bridge.Callback cb) {
        try {
            initManagerFactory(isGost);
            new AlleviaDocs(baseUrl, null, !isGost).uploadDocuments(url, command, id, base64, new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    cb.invoke(response.code(), successResponse(response));
                    if (isGost) initManagerFactory(false);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    cb.invoke(-1, t.toString());
                    if (isGost) initManagerFactory(false);
                }
            });
        } catch (Exception e) {
            cb.invoke(e.toString(), null);
            if (isGost) initManagerFactory(false);
        }
    }

    @ReactMethod
    public void sendRequestToServer(String baseUrl, String url, String command, String id, String password, Boolean isGost, final com.facebook.react.bridge.Callback cb) {
        try {
            initManagerFactory(isGost);
            new AlleviaDocs(baseUrl, null, !isGost).sendRequestToServer(url, command, id, password, new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only the status code is reported; the response body is never read here.
                    cb.invoke(response.code(), null);
                    if (isGost) initManagerFactory(false);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    cb.invoke(-1, t.toString());
                    if (isGost) initManagerFactory(false);
                }
            });
        } catch (Exception e) {
            cb.invoke(e.toString(), null);
            if (isGost) initManagerFactory(false);
        }
    }

    @ReactMethod
    public void getSystemInfo(Callback callback) {
        try {
            ObjectMapper oMapper = new ObjectMapper();
            ObjectNode node = oMapper.createObjectNode();
            // os.name and os.arch come from the JVM system properties, while platform and
            // packageType are fixed strings.
            node.put("type", System.getProperty("os.name"));
            node.put("arch", System.getProperty("os.arch"));
            node.put("platform", "android");
            node.put("packageType", "apk");


            try {
                // The node is serialised as pretty-printed JSON, so the JS side receives (true,
                // jsonString) and must parse it itself.
                callback.invoke(true, oMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                callback.invoke(false, e.toString());
            }
        } catch (Exception e) {
            callback.invoke(false, e.toString());
        }
    }

    @ReactMethod
    public void getCertificateInfo(String hostname, Callback callback) {
        try {
            URL siteUrl = new URL(hostname);
            // The cast fails for a non-HTTPS URL; the resulting ClassCastException is caught below
            // and reported as (false, message).
            HttpsURLConnection conn = (HttpsURLConnection) siteUrl.openConnection();

            // connect() completes the handshake, which getServerCertificates needs before it can
            // return the peer chain.
            conn.connect();
            Certificate cert = findCert(conn.getServerCertificates());

            callback.invoke(true, checkCert(cert));
        } catch (Exception e) {
            callback.invoke(false, e.toString());
        }
    }

    /**
     * A one-element array is returned as is. Otherwise a candidate is chosen when no certificate's
     * issuer is the same DN object as the candidate's subject and no self-signed test hits. If no
     * candidate passes, the last one examined is returned. An empty array returns null.
     */
    private Certificate findCert(Certificate[] certificates) {
        if (certificates.length == 1) return certificates[0];

        Certificate tempCert = null;
        for (int i = 0; i < certificates.length; i++) {
            tempCert = certificates[i];

            X509Certificate candidate = (X509Certificate) tempCert;

            Boolean isRoot = true;

            // The self-signed test compares the two DN objects with ==, which checks reference
            // identity and not DN content.
            Boolean isSelfSigned = candidate.getIssuerDN() == candidate.getSubjectDN();

            for (int j = 0; j < certificates.length; j++) {
                X509Certificate other = (X509Certificate) certificates[j];
                Boolean isOtherSelfSigned = other.getIssuerDN() == other.getSubjectDN();

                // The inner loop also visits the candidate itself, and any self-signed certificate
                // in the array rejects the candidate.
                if (candidate.getSubjectDN() == other.getIssuerDN() || isSelfSigned || isOtherSelfSigned) {
                    isRoot = false;
                    break;
                }
            }
            if (isRoot) return tempCert;
        }
        return tempCert;
    }

    private boolean checkCert(Certificate cert) {
        try {
            // The verdict is the "chainBuilding" entry of the map built by Utils.buildChain; any
            // exception, including a failed cast or a null entry, yields false.
            return (Boolean) Utils.buildChain(cert, mReactContext).get("chainBuilding");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams the response body to filePath in 4 KB chunks and returns false on an IOException
     * during the copy or while closing.
     */
    private boolean writeFile(Response<ResponseBody> response, String filePath) {

        try {
            File destinationFile = new File(filePath);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[4096];

                inputStream = response.body().byteStream();
                // FileOutputStream creates the file or truncates an existing one, so a failed copy
                // can leave a partial file behind.
                outputStream = new FileOutputStream(destinationFile);

                while (true) {
                    int read = inputStream.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);
                }

                // Flushing before returning true ensures the buffered bytes are handed to the file
                // before the streams are closed.
                outputStream.flush();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the body text for a 200 and the error-body text for any other code. A null body
     * gives "", and a read failure falls back to the body object's toString.
     */
    private String successResponse(Response<ResponseBody> response) {
        if (response.code() == HttpURLConnection.HTTP_OK) {
            try {
                if (response.body() == null) return "";
                // string() consumes the body, so it can be read only once per response.
                return response.body().string();
            } catch (Exception e) {
                if (response.body() != null) return response.body().toString();
                return "";
            }
        } else {
            try {
                if (response.errorBody() == null) return "";
                return response.errorBody().string();
            } catch (Exception e) {
                if (response.errorBody() != null) return response.errorBody().toString();
                return "";
            }
        }
    }

    /**
     * Switches the shared Utils between the CSP factory and the default factory; the document
     * calls use it to set up a request and to reset afterwards.
     */
    private void initManagerFactory(Boolean isGost) {
        if (isGost) {
            utils.initCSPManagerFactory();
        } else {
            utils.initDefaultManagerFactory();
        }
    }
}
