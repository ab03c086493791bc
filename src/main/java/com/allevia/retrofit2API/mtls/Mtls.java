/*
 * Builds an HTTPS client with client-certificate authentication and offers asynchronous GET and
 * POST of text to one host. The constructor creates a GOST trust manager over the ROOT store, an
 * SSL context that presents the container named alias, and an OkHttp client using both, then
 * generates the Retrofit interface. Requests are enqueued and answered through the given callback.
 */
package com.allevia.retrofit2API.mtls;

import com.allevia.provider.KeyStoreProvider;

import java.io.File;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;
import ru.ZalteVio.JCSP.CSPConfig;
import ru.ZalteVio.JCSP.support.BKSTrustStore;
import ru.ZalteVio.ssl.util.TLSContext;

/**
 * Клиент mTLS: предъявляет серверу сертификат и ключ контейнера alias (HDIMAGE), сервер проверяется по хранилищу ROOT.
 */
public class Mtls {
    private final MtlsApi api;

    public Mtls(String host, String alias) throws Exception {
        // The same factory supplies trust managers to the SSL context and to OkHttp, so both check
        // the server against one store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("GostX509", "JTLS");
        tmf.init(KeyStoreProvider.getInstance().getKeyStore());
        SSLContext context = TLSContext.initAuthClientSSL(
                "JTLS",
                null,
                "JCSP",
                "HDIMAGE",
                alias,
                null,
                "BKS",
                CSPConfig.getBksTrustStore() + File.separator + "cacerts",
                String.valueOf(BKSTrustStore.STORAGE_PASSWORD),
                tmf.getTrustManagers());
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(context.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
                .build();
        // Each call's url is resolved against the base URL, which must end with a slash, and an
        // absolute url replaces it; the scalars converter lets a plain String be the POST body.
        api = new Retrofit.Builder()
                .baseUrl("https://" + host + "/")
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(MtlsApi.class);
    }

    public void get(String url, Callback<ResponseBody> callback) {
        api.get(url).enqueue(callback);
    }

    public void post(String url, String body, Callback<ResponseBody> callback) {
        api.post(url, body).enqueue(callback);
    }

    interface MtlsApi {
        @GET
        Call<ResponseBody> get(@Url String url);

        @POST
        Call<ResponseBody> post(@Url String url, @Body String body);
    }
}
