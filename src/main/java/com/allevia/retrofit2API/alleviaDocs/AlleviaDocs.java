/*
 * Thin wrapper over AlleviaDocsAPI. It sets up the client once in the constructor, then forwards
 * each call's url, command, id and payload unchanged and enqueues it, so the result reaches the
 * given callback asynchronously.
 */
package com.allevia.retrofit2API.alleviaDocs;

import com.allevia.retrofit2API.Settings;

import okhttp3.ResponseBody;

import retrofit2.Callback;

public class AlleviaDocs extends Settings<AlleviaDocsAPI> {

    /**
     * isDef goes to the base class first and is read back in initClient when the client is
     * initialised.
     */
    public AlleviaDocs(String url, String rootTLSCert, boolean isDef) {
        super(url, rootTLSCert, isDef);
        initClient(url, rootTLSCert);

    }

    @Override
    protected void initClient(String url, String rootTLSCert) {
        AlleviaDocsClient client = AlleviaDocsClient.getInstance();
        client.init(url, getConnectionSettings(rootTLSCert), isDef);
        api = client.getApi();
    }

    public void downloadDocuments(String url, String command, String id, String accessToken, Callback<ResponseBody> callback) {
        api.downloadDocuments(url, command, id, accessToken).enqueue(callback);
    }

    public void uploadDocuments(String url, String command, String id, String base64, Callback<ResponseBody> callback) {
        api.uploadDocuments(url, command, id, base64).enqueue(callback);
    }

    public void getParamsOperations(String url, String command, String id, String certBase64, Callback<ResponseBody> callback) {
        api.getParamsOperations(url, command, id, certBase64).enqueue(callback);
    }

    public void sendRequestToServer(String url, String command, String id, String password, Callback<ResponseBody> callback) {
        api.sendRequestToServer(url, command, id, password).enqueue(callback);
    }

}
