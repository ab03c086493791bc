/*
 * A React Native module whose one method makes a GET or an empty-body POST through Mtls with a
 * client key alias, then resolves the JavaScript promise with the status code and body. Utils is
 * switched to the CSP manager factory before the request and back to the default factory on every
 * ending: response, failure, unsupported method or thrown exception.
 */
package com.allevia;

import com.allevia.retrofit2API.mtls.Mtls;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.net.URL;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MtlsService extends ReactContextBaseJavaModule {
    private final Utils utils = new Utils();

    public MtlsService(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "MtlsService";
    }

    @ReactMethod
    public void mtlsRequest(String urlString, String requestType, String myAlias, Promise promise) {
        try {

            utils.initCSPManagerFactory();

            URL url = new URL(urlString);
            String domain = url.getHost();
            // Example: a URL with host h and port 8443 gives "h:8443"; with no explicit port
            // getPort() is -1, so host is just "h".
            String port = (url.getPort() != -1) ? ":" + url.getPort() : "";
            String host = domain + port;

            Mtls mtls = new Mtls(host, myAlias);

            // Обработка ответа
            Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String responseBody = "";

                        // Non-2xx responses also resolve rather than reject, so the caller must
                        // check statusCode; the body stays empty if neither body is present.
                        if (response.isSuccessful() && response.body() != null) {
                            responseBody = response.body().string();
                        } else if (response.errorBody() != null) {
                            responseBody = response.errorBody().string();
                        }
                        WritableMap responseMap = Arguments.createMap();
                        responseMap.putInt("statusCode", response.code()); // добавляем код состояния
                        responseMap.putString("body", responseBody);
                        promise.resolve(responseMap); // Возвращаем карту с кодом состояния и телом ответа
                    } catch (Exception e) {
                        promise.reject("MTLS_REQUEST_ERROR", e.getMessage(), e);
                    }
                    // Runs after either resolve or reject, so the factory is restored even when
                    // reading the body fails.
                    utils.initDefaultManagerFactory();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Ошибка подключения
                    promise.reject("MTLS_REQUEST_ERROR", t.getMessage());
                    utils.initDefaultManagerFactory();
                }
            };

            // Выполняем запрос в зависимости от типа
            if (requestType.equalsIgnoreCase("GET")) {
                mtls.get(urlString, callback);
            } else if (requestType.equalsIgnoreCase("POST")) {
                // POST отправляется с пустым телом
                String requestBody = "";
                mtls.post(urlString, requestBody, callback);
            } else {
                promise.reject("MTLS_REQUEST_ERROR", "Unsupported HTTP method: " + requestType);
                utils.initDefaultManagerFactory();
            }
        } catch (Exception e) {
            // Covers a malformed URL and errors while building Mtls, which happen before any
            // callback can restore the factory.
            promise.reject("MTLS_REQUEST_ERROR", e.getMessage(), e);
            utils.initDefaultManagerFactory();
        }
    }
}
