/*
 * Wraps the CA20 Retrofit API so callers pass plain strings and a callback instead of building
 * calls. The constructor hands the url and root certificate to the base class, then initClient
 * sets up the client and stores its api, which every later method uses. Most methods turn a login
 * and password into a Basic authorization value, and every method enqueues its call
 * asynchronously, so results and failures arrive only through the callback.
 */
package com.allevia.retrofit2API.CA20;

import com.allevia.retrofit2API.Settings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import retrofit2.Callback;

public class CA20 extends Settings<CA20API> {

    /**
     * isDef is not passed here, so initClient uses whatever value the base class holds; api is
     * usable only after this constructor returns.
     */
    public CA20(String url, String rootTLSCert) {
        super(url, rootTLSCert);
        initClient(url, rootTLSCert);

    }

    /**
     * запускаем клиент с данными клиента
     */
    @Override
    protected void initClient(String url, String rootTLSCert) {
        CA20Client client = CA20Client.getInstance();
        // init must run before getApi so that the returned api reflects this url, these
        // certificate settings and isDef.
        client.init(url, getConnectionSettings(rootTLSCert), isDef);
        api = client.getApi();
    }

    public void downloadCert(String requestId, String userId, String password, Callback<ResponseBody> callback) {
        // Credentials.basic encodes userId:password as a Basic header value, e.g. user "a" and
        // password "b" give "Basic YTpi".
        String credentials = Credentials.basic(userId, password);
        api.downloadCert(credentials, requestId).enqueue(callback);
    }

    public void getUserAttr(String hash, Callback<JsonObject> callback) {
        api.getUserAttr(hash).enqueue(callback);
    }

    public void regRequest(String hash, String userAttr, Callback<JsonObject> callback) {
        // Parsing runs on the caller's thread before enqueue, so malformed JSON, or JSON that is
        // not an object, throws here instead of reaching the callback.
        JsonObject object = new JsonParser().parse(userAttr).getAsJsonObject();
        api.regRequest(hash, object).enqueue(callback);
    }

    public void regRequestStatus(String regRequestGUID, String login, String password, Callback<JsonObject> callback){
        String credentials = Credentials.basic(login, password);
        api.regRequestStatus(credentials, regRequestGUID).enqueue(callback);
    }

    public void getProfile(String login, String password, Callback<JsonObject> callback) {
        String credentials = Credentials.basic(login, password);
        api.getProfile(credentials).enqueue(callback);
    }

    public void getCertTemplate(String login, String password, Callback<JsonObject> callback) {
        String credentials = Credentials.basic(login, password);
        api.getCertTemplate(credentials).enqueue(callback);
    }

    public void getCert(String login, String password, Callback<JsonObject> callback) {
        String credentials = Credentials.basic(login, password);
        api.getCert(credentials).enqueue(callback);
    }

    public void certRequest(String login, String password, String request, Callback<JsonObject> callback){
        String credentials = Credentials.basic(login, password);
        api.certRequest(credentials, request).enqueue(callback);
    }

    public void certRequestStatus(String login, String password, String certRequestGUID, Callback<JsonObject> callback){
        String credentials = Credentials.basic(login, password);
        api.certRequestStatus(credentials, certRequestGUID).enqueue(callback);
    }

    public void certRequestConfirm(String login, String password, String certRequestGUID, Callback<JsonObject> callback){
        String credentials = Credentials.basic(login, password);
        // The third argument is always the fixed string "K"; callers cannot choose it.
        api.certRequestConfirm(credentials, certRequestGUID, "K").enqueue(callback);
    }
}
