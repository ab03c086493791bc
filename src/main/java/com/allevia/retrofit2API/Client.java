/*
 * Base for Retrofit API clients: a subclass supplies its API through getApi, and init builds the
 * Retrofit instance over an OkHttp client whose TLS socket factory, trust manager and single
 * connection spec all come from the given TlsConnectionSettings.
 */
package com.allevia.retrofit2API;

import java.util.Collections;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public abstract class Client<T> {
    /**
     * Stays null until init runs.
     */
    protected Retrofit retrofit;

    public abstract T getApi();

    /**
     * @param baseUrl  - адрес сервера
     * @param settings - фабрика сокетов и доверенные сертификаты
     * @param isDef    - true: стандартные наборы шифров; false: наборы из TlsConnectionSettings.getSpec(false)
     */
    public void init(String baseUrl, TlsConnectionSettings settings, boolean isDef) {
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(settings.getSocketFactory(), settings.getTrustManager())
                .connectionSpecs(Collections.singletonList(settings.getSpec(isDef)))
                .build();
        // Scalars is registered before Gson, so Retrofit tries it first and plain String bodies
        // skip JSON conversion.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
