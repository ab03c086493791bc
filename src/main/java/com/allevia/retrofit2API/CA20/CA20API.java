/*
 * Declares the Retrofit calls to the CA server's /ui/api endpoints: registration requests
 * addressed by a folder path segment, then certificate requests tracked by GUID, which are
 * checked, confirmed and downloaded. Most calls take an Authorization header value from the
 * caller, but submitting a registration request and reading user attributes under a folder send
 * none.
 */
package com.allevia.retrofit2API.CA20;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CA20API {
    /**
     * Returns the raw response body instead of parsed JSON, so the certificate content reaches the
     * caller unconverted.
     */
    @GET("/ui/api/certrequest/{GUID}/rawcert")
    Call<ResponseBody> downloadCert(@Header("Authorization") String authorization, @Path("GUID") String requestId);

    @POST("/ui/api/{folder}/regrequest")
    Call<JsonObject> regRequest(@Path("folder") String folderHash, @Body JsonObject userAttr);

    @GET("/ui/api/{folder}/regrequest")
    Call<JsonObject> regRequestStatus(@Header("Authorization") String authorization, @Path("folder") String folderHash);

    @GET("/ui/api/certrequest/{GUID}")
    Call<JsonObject> certRequestStatus(@Header("Authorization") String authorization, @Path("GUID") String transactGUID);

    /**
     * Status travels as a URL-encoded form field in the body, while the GUID in the path selects
     * which request it applies to.
     */
    @POST("/ui/api/certrequest/{GUID}")
    @FormUrlEncoded
    Call<JsonObject> certRequestConfirm(@Header("Authorization") String authorization, @Path("GUID") String transactGUID, @Field("Status") String status);

    @GET("/ui/api/{folder}/userattr")
    Call<JsonObject> getUserAttr(@Path("folder") String folderHash);

    /**
     * The query type=json is fixed in the path, so every call asks for the profile in JSON form.
     */
    @GET("/ui/api/regrequest/profile?type=json")
    Call<JsonObject> getProfile(@Header("Authorization") String authorization);

    @GET("/ui/api/certtemplate")
    Call<JsonObject> getCertTemplate(@Header("Authorization") String authorization);

    @GET("/ui/api/certificate")
    Call<JsonObject> getCert(@Header("Authorization") String authorization);

    /**
     * The fixed header labels the string body as octet-stream regardless of its content.
     */
    @POST("/ui/api/certrequest")
    @Headers("Content-Type: application/octet-stream")
    Call<JsonObject> certRequest(@Header("Authorization") String authorization, @Body String request);
}
