package com.allevia.provider;

import android.content.Context;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

import ru.ZalteVio.JCSP.JCSP;

/**
 * Регистрация криптопровайдеров: JCSP (контейнеры, ключи и подписи ГОСТ), JTLS (ГОСТ TLS) и BouncyCastle.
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
     * Добавляет провайдеры, которых ещё нет: JCSP, JTLS, BC.
     */
    public synchronized void initProviders(Context context) {
        if (Security.getProvider(JCSP.PROVIDER_NAME) == null) {
            Security.addProvider(new JCSP());
        }
        if (Security.getProvider("JTLS") == null) {
            Security.addProvider(new ru.ZalteVio.ssl.Provider());
        }
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
