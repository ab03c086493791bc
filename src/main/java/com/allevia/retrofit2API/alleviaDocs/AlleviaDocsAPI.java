/*
 * Declares the Retrofit endpoints for document transfer. Each one takes its target url per call
 * and sends command and id as query parameters; for example, command "get" and id "7" add
 * ?command=get&id=7.
 */
package com.allevia.retrofit2API.alleviaDocs;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface AlleviaDocsAPI {
    //загрузить один документ
    //с авторицацией (accessTokenJWT)
    @GET
    Call<ResponseBody> downloadDocuments(@Url String url, @Query("command") String command, @Query("id") String docId, @Query("accessToken") String accessTokenJWT);

    /**
     * The document goes in the request body rather than a query parameter, which keeps large
     * base64 content out of the url.
     */
    @POST
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> uploadDocuments(@Url String url, @Query("command") String command, @Query("id") String docId, @Body String base64Doc);

    /**
     * Unlike the other POST methods here, this one declares only Content-Type and no Accept
     * header.
     */
    @POST
    @Headers({"Content-Type: application/json"})
    Call<ResponseBody> getParamsOperations (@Url String url, @Query("command") String command, @Query("id") String docId, @Body String base64Cert);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST
    Call<ResponseBody> sendRequestToServer(@Url String url, @Query("command") String command, @Query("id") String docId, @Body String password);

}
