package com.allevia.provider;

import android.content.Context;

import java.security.Security;

import ru.ZalteVio.JCSP.JCSP;

/**
 * Регистрация криптопровайдеров: JCSP (контейнеры, ключи и подписи ГОСТ) и JTLS (ГОСТ TLS); BouncyCastle регистрирует MainActivity.
 * Вызывается из MainActivity.onCreate до первого обращения к KeyStoreImpl.
 */
public class CspProvider {
    private static CspProvider mInstance;

    public static synchronized CspProvider getInstance() {
        if (mInstance == null) {
            mInstance = new CspProvider();
        }
        return mInstance;
    }

    private CspProvider() {
    }

    /**
     * Добавляет провайдеры, которых ещё нет: JCSP, JTLS.
     */
    public synchronized void initProviders(Context context) {
        if (Security.getProvider(JCSP.PROVIDER_NAME) == null) {
            Security.addProvider(new JCSP());
        }
        if (Security.getProvider("JTLS") == null) {
            Security.addProvider(new ru.ZalteVio.ssl.Provider());
        }
    }
}
